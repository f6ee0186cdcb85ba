/*
 * Simulates a tap on one entry of a combo box's popup list. The first argument is a node id,
 * resolved either to a combo box node or to a form field whose first combo box child supplies the
 * controller; the second is the absolute item position. The matching row view is taken from the
 * popup's list view. Two runnables are then posted in order on the DVM input handler: the first
 * returns a single null result, the second clicks the row. An unknown node, a node without a combo
 * box, or a row with no current view ends in raiseError instead.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import androidx.appcompat.app.AlertDialog;
import android.widget.CheckedTextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.ComboBoxController;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ComboBoxNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ViewHelper;

public class PerformClickOnComboboxItemPosition extends AbstractFunctionCall {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");

		if (args.length != 2) {
			throwIllegalArgumentException(Arg.TWO);
		}
		final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
		Integer nodeId = (Integer)args[0];
		AbstractNode node = activity.getCurrentApplication().getNodesManager().getNode(nodeId);

		if (node != null) {
			ComboBoxController comboBoxController = null;
			if (node instanceof ComboBoxNode) {
				comboBoxController = ((ComboBoxNode)node).getController();
			} else
			if (node instanceof FormFieldNode){
				if (node.getFirstChild(ComboBoxNode.class) != null) {
					// A form field without a combo box child leaves the controller null, which
					// leads to the "isn't a combobox" error below.
					comboBoxController = node.getFirstChild(ComboBoxNode.class).getController();
				}
			}

			if (comboBoxController != null) {
				AlertDialog popup = comboBoxController.getPopup();
				Integer itemPosition = (Integer)args[1];
				// getChildAt indexes the list view's current child views, so the position is counted
				// from the first visible one, and a position outside them yields null.
				final CheckedTextView checkedTextView = (CheckedTextView) popup.getListView().getChildAt(
						itemPosition - popup.getListView().getFirstVisiblePosition());
				// For example, with first visible position 10, itemPosition 12 takes child 2,
				// while itemPosition 3 gives index -7 and therefore null.
				if (checkedTextView == null) {
					raiseError("combobox item isn't visible");
					return;
				}
				// Both runnables run later on that handler in the order posted, so the caller is
				// answered before the click's effects take place.
				activity.getCurrentApplication().getDvmInputHandler().post(new Runnable() {
					@Override
					public void run() {
						returnValues(new Object[] {null});
					}
				});
				activity.getCurrentApplication().getDvmInputHandler().post(new Runnable() {
					@Override
					public void run() {
						ViewHelper.clickOnView(checkedTextView);
					}
				});

			} else {
				raiseError("focused node isn't a combobox");
			}
		} else {
			raiseError("no focused node");
		}

	}
}
