/*
 * Flashes a node's view green for two seconds and then restores its earlier background. Starting
 * from the node for idRef, it walks up through the parents to the first one with a controller; a
 * form field uses its form-field controller's view. A runnable kept in a view tag marks a
 * highlight in progress, and a repeat request reuses it, so the timer restarts and the first saved
 * background is kept.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class DebugHighlightController {
	public DebugHighlightController(Application app, int idRef) {
		Log.v("public DebugHighlightController(app='", app, "', idRef='", idRef, "')");
		AbstractNode abstractNode = app.getNodesManager().getNode(idRef);
		if (abstractNode != null) {
			while (abstractNode != null && abstractNode.getController() == null) {
				abstractNode = abstractNode.getParent();
			}
		}
		if (abstractNode != null) {
			final View viewToHighlight;
			if (abstractNode instanceof FormFieldNode && ((FormFieldNode) abstractNode).getFormFieldController() != null) {
				viewToHighlight = ((FormFieldNode) abstractNode).getFormFieldController().getView();
			} else {
				viewToHighlight = abstractNode.getController().getView(idRef);
			}
			if (viewToHighlight != null) {
				Runnable runnable = null;
				if (viewToHighlight.getTag(R.id.debug_service_highlight_runnable) == null) {
					final Drawable defaultBackground = viewToHighlight.getBackground();
					runnable = new Runnable() {
						@Override
						public void run() {
							viewToHighlight.setBackground(defaultBackground);
							viewToHighlight.setTag(R.id.debug_service_highlight_runnable, null);
						}
					};
					viewToHighlight.setTag(R.id.debug_service_highlight_runnable, runnable);
				} else {
					Object objectRunnable = viewToHighlight.getTag(R.id.debug_service_highlight_runnable);
					if (objectRunnable != null) {
						runnable = (Runnable) objectRunnable;
					}
				}
				if (runnable != null) {
					// Removing the pending runnable before posting it again restarts the
					// two-second delay rather than queueing a second restore.
					viewToHighlight.removeCallbacks(runnable);
					viewToHighlight.setBackgroundColor(Color.GREEN);
					viewToHighlight.postDelayed(runnable, 2000);
				}
			}
		}
	}
}
