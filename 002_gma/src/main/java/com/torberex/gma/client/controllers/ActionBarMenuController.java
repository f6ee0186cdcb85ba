/*
 * Maps an action container's actions into the activity's support action bar. The constructor
 * chooses an order offset from the type of the container's parent: the global UI, a form, a left
 * window or any other window. ActionBarMenuActionController adds that offset to each item's index,
 * so each group sorts in its own band. Style updates recolor the bar background, or restore the
 * drawable captured at construction when the style status is not OK. A change to ACTIVE reruns
 * refreshActionsVisibility, which pushes one visibility flag to every child action controller.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.app.ActionBar;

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

public class ActionBarMenuController extends AbstractActionContainerController {
	
	/**
	 * Order bases are 2500 apart, so a form action with same-type index 3 gets order 2503 and
	 * sorts after all global actions, as long as indices stay below 2499.
	 */
	private static final int GLOBAL_TOOLBAR_DIALOG_ACTIONS	= 1;
	private static final int FORM_TOOLBAR_DIALOG_ACTIONS	= 2500;
	private static final int LEFT_DIALOG_ACTIONS			= 5000;
	private static final int RIGHT_DIALOG_ACTIONS			= 7500;
	
	private final ActionBar mActionBar;
	private final Drawable mOriginalBackgroundDrawable;
	
	private IActionContainerNode mActionContainerNode;
	private int mOrderOffset = 0;

	public ActionBarMenuController(IActionContainerNode actionContainerNode) {
		super(actionContainerNode);
		Log.v("public ActionBarMenuController(actionContainerNode='", actionContainerNode, "')");
		mActionContainerNode = actionContainerNode;
		
		// Only the direct parent's type is checked; a parent of any other type leaves the offset
		// at 0.
		final AbstractNode parent = actionContainerNode.getParent();
		
		if (parent instanceof UserInterfaceNode) {
			mOrderOffset = GLOBAL_TOOLBAR_DIALOG_ACTIONS;
		} else if (parent instanceof FormNode) {
			mOrderOffset = FORM_TOOLBAR_DIALOG_ACTIONS;
		} else if (parent instanceof WindowNode){
			// Every window type other than LEFT falls into the right-hand band.
			if (((WindowNode) parent).getAuiWindowType() == AbstractNode.WindowType.LEFT) { 
				mOrderOffset = LEFT_DIALOG_ACTIONS;
			} else {
				mOrderOffset = RIGHT_DIALOG_ACTIONS;
			}
		}
		
		mActionBar = mActionContainerNode.getApplication().getActivity().getSupportActionBar();
		// This is captured once so a failed style lookup can restore it, and the
		// action_bar_container view must already exist in the decor view at this point.
		mOriginalBackgroundDrawable = getActivity().getWindow().getDecorView().findViewById(R.id.action_bar_container).getBackground();
	}

	@Override
	public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
		super.onUpdateStyles(stylePseudoSelectors);
		
		getStylesManager().apply(new OnStyleChangedListener() {

			@Override
			public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, StyleHelper.From from) {
				
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
				
				// The change hops to the UI thread and is then posted to the handler from
				// getDvmInputHandler. If that handler is null, or the activity is finishing by
				// then, the background is left unchanged.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						Handler inputHandler = getActivity().getCurrentApplication().getDvmInputHandler();
						
						if (inputHandler != null) {
							inputHandler.post(new Runnable() {
								
								@Override
								public void run() {
									
									boolean isFinishing = getActivity().isFinishing();
									
									if (!isFinishing) {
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

		}, mActionContainerNode, mActionBar.getCustomView(), WindowNode.class, StylesManager.Style.BACKGROUND);
	}

	@Override
	public void onSetAttribute(AbstractNode.AttributeType attributeType) {
		super.onSetAttribute(attributeType);
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType) {
			case ACTIVE:
				refreshActionsVisibility();
				break;
			default:
		}
	}
	
	int getOrderOffset() {
		return mOrderOffset;
	}
	
	/**
	 * An item is shown only when the container is active and, if it sits inside a window, that
	 * window can display actions.
	 */
	void refreshActionsVisibility() {
		Log.v("public void refreshActionsVisibility()");
		boolean actionsVisible = mActionContainerNode.isActive();
		WindowNode window = mActionContainerNode.getAncestor(WindowNode.class);
		// The UserInterfaceNode ancestor is dereferenced without a check, so one must exist.
		UserInterfaceNode ui = mActionContainerNode.getAncestor(UserInterfaceNode.class);
		UserInterfaceController uiController = ui.getController();
		if (actionsVisible && window != null) {
			actionsVisible = window.canDisplayActions();
		}
		// Nothing is pushed while a prompt window or a prompting child is up, so items keep their
		// current visibility.
		if ((window == null || !window.isPromptWindow()) && !uiController.isChildrenPrompt()) {
			for (IMenuActionNode menuActionNode : mActionContainerNode.getChildren(IMenuActionNode.class)) {
				// This cast requires every child action's controller to extend
				// AbstractActionController.
				AbstractActionController actionController = (AbstractActionController) menuActionNode.getController();
				actionController.setItemVisible(actionsVisible);
			}
		}
	}
}
