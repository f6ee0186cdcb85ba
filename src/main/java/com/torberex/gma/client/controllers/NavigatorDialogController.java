/*
 * Presents a dialog's visible actions as the action bar's list-navigation dropdown. The
 * constructor switches the action bar to list mode, installs an adapter that draws each row from
 * the visible actions, and fires an ActionEvent when an item is picked. ACTIVE updates switch
 * between list and standard modes and reselect the item that matches the current window or its
 * split view's left pane, and removal restores standard mode. Positions index a list of visible
 * actions that is rebuilt on every call.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.DialogNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.UriHelper;

import java.util.ArrayList;
import java.util.List;

public class NavigatorDialogController extends AbstractActionContainerController {
	private final DialogNode mDialog;
	/**
	 * Starts true so the first selection callback after the listener is installed is swallowed
	 * instead of firing an action; every later selection fires.
	 */
	private boolean mIgnoreItemSelectedEvent = true;

	public NavigatorDialogController(final DialogNode dialog) {
		super(dialog);
		Log.v("public NavigatorDialogController(dialog='", dialog, "')");
		mDialog = dialog;

		final ActionBar actionBar = enableListNavigationMode();

		// Computed once here from the actions visible at construction: if any has an image, every
		// row loads one, otherwise every row hides its image view.
		boolean hasImage = false;
		for (ActionNode action : getVisibleActionNodes()) {
			if (action.hasAuiImage()) {
				hasImage = true;
				break;
			}
		}

		final boolean finalHasImage = hasImage;

		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return getVisibleActionNodes().size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the position itself, not the action node, so callers get the index.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				// A recycled row is reused; otherwise a new row is inflated with no parent.
				if (convertView != null) {
					view = convertView;
				} else {
					view = mDialog.getApplication().getActivity().getLayoutInflater().inflate(R.layout.gma_widget_navigator_spinner_dropdown_item, null);
				}

				final ActionNode action = getVisibleActionNodes().get(position);
				TextView text = view.findViewById(R.id.navigatorSpinnerDropdownItemTextView);
				final ImageView image = view.findViewById(R.id.navigatorSpinnerDropdownItemImageView);

				// Falls back to the action's name when it has no text.
				text.setText(action.hasAuiText() ? action.getAuiText() : action.getAuiName());

				if (finalHasImage) {
					// The image is requested at the platform app icon size in both dimensions and
					// set when the drawable arrives, if the row still shows that action.
					final float imageSize = mDialog.getApplication().getActivity().getResources().getDimension(android.R.dimen.app_icon_size);
					// The tag records which action this row currently shows, because a recycled
					// row may be rebound before the drawable arrives.
					image.setTag(R.id.navigatorSpinnerDropdownItemImageView, action);
					// Clears the image left from a recycled row while the new drawable loads.
					image.setImageDrawable(null);

					mDialog.getApplication()
							.getDrawableFactory()
							.build(new IDrawableRequester() {
								public void onDrawableRetrieved(final Drawable drawable, final DrawableFactory.LoadedBy loadedBy) {
									Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
									// Identity check against the tag: a drawable that arrives
									// after the row has moved to another action is dropped.
									if (image.getTag(R.id.navigatorSpinnerDropdownItemImageView) == action) {
										image.setImageDrawable(drawable);
									}
								}
							}, mDialog)
							.setUri(UriHelper.parseAndCleanUri(action.getAuiImage()))
							.setWidth(imageSize)
							.setHeight(imageSize)
							.fire();
				} else {
					// Without images in any visible action, the image view takes no space.
					image.setVisibility(View.GONE);
				}

				return view;
			}
		};

		actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				Log.v("public boolean onNavigationItemSelected(itemPosition='", itemPosition, "', itemId='", itemId, "')");

				if (mIgnoreItemSelectedEvent) {
					mIgnoreItemSelectedEvent = false;
				} else {
					final UserInterfaceNode ui = mDialog.getAncestor(UserInterfaceNode.class);

					final WindowNode currentWindow = ui.getCurrentWindowNode();
					// With no current window the split-view check is skipped and the action fires.
					if (currentWindow != null) {

						ActionNode action = getVisibleActionNodes().get(itemPosition);

						WindowSplitViewController splitViewController = currentWindow.getSplitViewController();
						if (splitViewController != null) {
							WindowNode leftPane = splitViewController.getLeftPaneNode();
							// If the split view's left pane already shows a window with the
							// action's name, the selection is consumed without firing an event.
							if (leftPane != null && leftPane.getAuiName().equals(action.getAuiName())) {
								// The selected window is already shown in the left pane
								return true;
							}
						}
					}

					// Re-read at the same position from a freshly built visible list.
					ActionNode action = getVisibleActionNodes().get(itemPosition);
					new ActionEvent(action).fire();
				}

				return true;
			}
		});
	}

	@Override
	public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
		super.onSetAttribute(attributeType);
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

		switch (attributeType) {
			case ACTIVE:
				// Activation re-enters list mode and reselects the current item; deactivation
				// returns the action bar to standard mode.
				if (mDialog.isActive()) {
					enableListNavigationMode();
					updateCurrentItem();
				} else {
					disableListNavigationMode();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public final void onRemoved() {
		Log.v("public void onRemoved()");
		disableListNavigationMode();
	}

	public void updateCurrentItem() {
		Log.v("public void updateCurrentItem()");
		final ActionBar actionBar = ActivityHelper.getSupportActionBar(mDialog);

		// Only in list mode: selects the first visible action whose name equals the window's, or
		// the left pane's in a split view; no match or no window leaves the selection unchanged.
		if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
			UserInterfaceNode ui = mDialog.getAncestor(UserInterfaceNode.class);
			WindowNode window = ui.getCurrentWindowNode();
			if (window == null) {
				return;
			}

			WindowSplitViewController splitViewController = window.getSplitViewController();
			if (splitViewController != null) {
				window = splitViewController.getLeftPaneNode();
			}

			if (window != null) {
				int index = 0;
				for (ActionNode action : getVisibleActionNodes()) {
					if (action.getAuiName().equals(window.getAuiName())) {
						actionBar.setSelectedNavigationItem(index);
						break;
					}
					index++;
				}
			}
		}
	}

	public ActionBar enableListNavigationMode() {
		Log.v("public ActionBar enableListNavigationMode()");
		final ActionBar actionBar = ActivityHelper.getSupportActionBar(mDialog);
		// The window icon is updated before the mode switches here, and after it in
		// disableListNavigationMode.
		mDialog.getAncestor(UserInterfaceNode.class).getController().updateWindowIcon();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		return actionBar;
	}

	public ActionBar disableListNavigationMode() {
		Log.v("public ActionBar disableListNavigationMode()");
		final ActionBar actionBar = ActivityHelper.getSupportActionBar(mDialog);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mDialog.getAncestor(UserInterfaceNode.class).getController().updateWindowIcon();
		return actionBar;
	}

	private List<ActionNode> getVisibleActionNodes() {
		// Built anew each call from the dialog's ActionNode children in their order, keeping only
		// visible ones.
		List<ActionNode> actionNodes = new ArrayList<>();

		for (ActionNode actionNode : mDialog.getChildren(ActionNode.class)) {
			if (actionNode.isVisible()) {
				actionNodes.add(actionNode);
			}
		}

		return actionNodes;
	}
}
