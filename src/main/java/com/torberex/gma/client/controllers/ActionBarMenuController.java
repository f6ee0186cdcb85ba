/*
 * Shows an action container's actions in the app's ActionBar. The constructor derives an ordering
 * offset from the container's parent and saves the ActionBar's original background. Style updates
 * recolor the bar or restore that background. Changes to the ACTIVE attribute call
 * refreshActionsVisibility, which shows or hides each child action item unless a prompt is
 * involved.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.appcompat.app.ActionBar;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class ActionBarMenuController extends AbstractActionContainerController{

	// Order offsets of the action items, by the parent of the action container
	private static final int GLOBAL_TOOLBAR_DIALOG_ACTIONS = 1; // UI
	private static final int FORM_TOOLBAR_DIALOG_ACTIONS = 2500; // Form
	private static final int LEFT_DIALOG_ACTIONS = 5000; // Actions defined in left dialogs
	private static final int RIGHT_DIALOG_ACTIONS = 7500; // Actions defined in right dialogs and all others

	final private ActionBar mActionBar;
	final private Drawable mOriginalBackgroundDrawable;

	/**
	 * Stays 0 when the parent is none of the handled node types.
	 */
	private int mOrderOffset=0;
	private IActionContainerNode mActionContainerNode;

	public ActionBarMenuController(IActionContainerNode actionContainerNode) {
		super(actionContainerNode);
		Log.v("public ActionBarMenuController(actionContainerNode='", actionContainerNode, "')");
		mActionContainerNode=actionContainerNode;
		AbstractNode parent=actionContainerNode.getParent();
		if(parent instanceof UserInterfaceNode){
			mOrderOffset=GLOBAL_TOOLBAR_DIALOG_ACTIONS;
		} else if (parent instanceof FormNode) {
			mOrderOffset = FORM_TOOLBAR_DIALOG_ACTIONS;
		} else if(parent instanceof WindowNode){
			WindowNode window=(WindowNode) parent;
			if(window.getAuiWindowType()==AbstractNode.WindowType.LEFT){
				mOrderOffset=LEFT_DIALOG_ACTIONS;
			} else {
				// Every other window type, PROMPT included, uses the right order offset.
				mOrderOffset = RIGHT_DIALOG_ACTIONS;
			}
		}

		mActionBar=mActionContainerNode.getApplication().getActivity().getSupportActionBar();

		// Kept so a background style that does not resolve can restore the theme's background.
		mOriginalBackgroundDrawable = getActivity().getWindow().getDecorView().findViewById(R.id.action_bar_container).getBackground();
	}

	@Override
	public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
		super.onUpdateStyles(stylePseudoSelectors);

		getStylesManager().apply(new OnStyleChangedListener() {
			@Override
			public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, StyleHelper.From from) {
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='",colorId,"')");
				// The callback moves to the UI thread and then to the DVM input handler; nothing
				// changes if that handler is null or the activity is finishing.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final Handler dvmInputHandler = getActivity().getCurrentApplication().getDvmInputHandler();
						if (dvmInputHandler != null) {
							dvmInputHandler.post(new Runnable() {
								@Override
								public void run() {
									boolean isFinish = getActivity().isFinishing();
									if (!isFinish) {
										// Only an OK status applies the style color; any other
										// status restores the saved background.
										if (status == StylesManager.Status.OK) {
											mActionBar.setBackgroundDrawable(new ColorDrawable(colorId));
										} else {
											mActionBar.setBackgroundDrawable(mOriginalBackgroundDrawable);
										}
									}
								}
							});
						}
					}
				});
			}
		}, mActionContainerNode, mActionBar.getCustomView(),WindowNode.class,StylesManager.Style.BACKGROUND);
	}

	@Override
	public void onSetAttribute(AbstractNode.AttributeType attributeType) {
		super.onSetAttribute(attributeType);
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch(attributeType) {
			case ACTIVE:
				// Only ACTIVE changes affect this controller; other attributes are left to the
				// superclass.
				refreshActionsVisibility();
				break;
			default: break;
		}
	}

	/*
	 * Offset used to order the action items based on the windows hierarchy
	 */
	int getOrderOffset(){
		return mOrderOffset;
	}

	/*
	 * Refresh only the action items of this container,
	 * based on its active state and on whether its window can display actions.
	 */
	void refreshActionsVisibility(){
		Log.v("public void refreshActionsVisibility()");

		// Example: an active container in a window whose canDisplayActions is false hides its
		// items; an inactive container hides them in any window.
		boolean visible = mActionContainerNode.isActive();
		WindowNode windowNode = mActionContainerNode.getAncestor(WindowNode.class);
		UserInterfaceNode interfaceNode = mActionContainerNode.getAncestor(UserInterfaceNode.class);
		UserInterfaceController interfaceController = interfaceNode.getController();
		// Without a window ancestor, visibility follows the active state alone.
		if (visible && windowNode != null) {
			visible = windowNode.canDisplayActions();
		}
		// Prompts don't display their actions in the ActionBar
		if ((windowNode == null || !windowNode.isPromptWindow()) && !interfaceController.isChildrenPrompt()) {
			for (IMenuActionNode child : mActionContainerNode.getChildren(IMenuActionNode.class)) {
				// Each child's controller is cast to AbstractActionController, which is what sets
				// the item's visibility.
				AbstractActionController controller = (AbstractActionController) child.getController();
				controller.setItemVisible(visible);
			}
		}
	}
}
