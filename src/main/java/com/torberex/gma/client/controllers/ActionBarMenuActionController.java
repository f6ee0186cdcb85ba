/*
 * Represents one action node as an item in the activity's options menu. The constructor adds the
 * item with the node's id ref and an order of the parent controller's offset plus the node's
 * same-type index. It then sets how the item shows in the bar from style attributes.
 * onSetAttribute keeps the enabled state, visibility, icon and title in step with node attributes.
 * Icons are requested from the drawable factory and arrive later through onDrawableRetrieved.
 * onRemoved deletes the item and nulls mMenuItem, so methods that touch the item must not run
 * afterwards.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.UriHelper;

public final class ActionBarMenuActionController 
	extends AbstractActionController
	implements IDrawableRequester, MenuItem.OnMenuItemClickListener {

	private static final String STYLE_ACTION_POSITION = "androidActionPosition";
	private static final String STYLE_ACTION_WITH_TEXT = "androidActionWithText";
	private static final String STYLE_ACTION_WITH_ICON = "androidActionWithIcon";
	
	private final IMenuActionNode mActionNode;
	private MenuItem mMenuItem;

	/**
	 * A gate ANDed into every visibility change, so a permanent hide outlasts later
	 * setItemVisible(true) calls.
	 */
	private boolean mItemVisiblePermanently = true;
	
	public ActionBarMenuActionController(final IMenuActionNode actionNode) {
		super(actionNode);
		Log.v("public ActionBarMenuActionController(actionNode='", actionNode, "')");
		mActionNode = actionNode;
		
		// The parent's controller must be an ActionBarMenuController that already exists, since
		// its order offset is read here.
		final ActionBarMenuController parentController = (ActionBarMenuController)mActionNode.getParent().getController();
		final Menu menu = mActionNode.getApplication().getActivity().getMenu();
		final int orderOffset = parentController.getOrderOffset();
		// The title stays empty until a NAME or TEXT attribute arrives.
		mMenuItem = menu.add(Menu.NONE, mActionNode.getIdRef(), orderOffset + mActionNode.getSameTypeIndex(), "");
		mMenuItem.setOnMenuItemClickListener(this);

		int action = 0;

		// With default styles this gives SHOW_AS_ACTION_WITH_TEXT | SHOW_AS_ACTION_IF_ROOM. An
		// unrecognised position adds nothing, which behaves like overflow because
		// SHOW_AS_ACTION_NEVER is 0.
		action |= mActionNode.getStyleAttributeBool(STYLE_ACTION_WITH_TEXT, true) ? MenuItem.SHOW_AS_ACTION_WITH_TEXT : 0;
		switch (mActionNode.getStyleAttributeString(STYLE_ACTION_POSITION, "default")) {
			case "overflow": 	action |= MenuItem.SHOW_AS_ACTION_NEVER; break; 
			case "button": 		action |= MenuItem.SHOW_AS_ACTION_ALWAYS; break; 
			case "default": 	action |= MenuItem.SHOW_AS_ACTION_IF_ROOM; break; 
			default: 			break; 
		}
		
		mMenuItem.setShowAsAction(action);
	}

	@Override
	public final void onSetAttribute(final AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		
		switch (attributeType) {
			case ACTIVE:
			case ACTION_ACTIVE:
				// ACTIVE and ACTION_ACTIVE both read isActionActive, and the icon is dimmed to
				// match the enabled state.
				mMenuItem.setEnabled(mActionNode.isActionActive());
				toggleIconAlpha(mActionNode.isActionActive());
				break;
			case DEFAULT_VIEW:
			case HIDDEN:
				// Prompt windows skip the window check, so only the permanent flag and node
				// visibility decide.
				boolean isVisible = mItemVisiblePermanently && mActionNode.isVisible();
				WindowNode windowNode = mActionNode.getAncestor(WindowNode.class);
				if (windowNode != null && !windowNode.isPromptWindow()) {
					isVisible &= windowNode.canDisplayActions();
				}
				mMenuItem.setVisible(isVisible);
				break;
			case IMAGE:
				// The icon is set asynchronously through onDrawableRetrieved, and only when the
				// style allows icons.
				if (mActionNode.getStyleAttributeBool(STYLE_ACTION_WITH_ICON, true)) {
					mActionNode.getApplication().getDrawableFactory()
						.build(this, mActionNode)
						.setUri(UriHelper.parseAndCleanUri(mActionNode.getAuiImage()))
						.setWidth(Application.MENU_ICON_SIZE)
						.setHeight(Application.MENU_ICON_SIZE)
						.fire();
				}
				break;
			case NAME :
				// A name-based default icon is fetched only without an explicit image; control
				// then falls into TEXT so the title is refreshed too.
				if (!mActionNode.hasAuiImage() && mActionNode.getStyleAttributeBool(STYLE_ACTION_WITH_ICON, true)) {
					fetchDefaultActionImageWithName(mActionNode, mActionNode.getActionName());
				}
				//DO NOT ADD break; HERE
			case TEXT:
				String text;
				// The action text is preferred, with the action name as the fallback title.
				if (mActionNode.hasActionText()) {
					text = mActionNode.getActionText();
				} else {
					text = mActionNode.getActionName();
				}
				mMenuItem.setTitle(text);
				mMenuItem.setTitleCondensed(text);
				break;
			default:
		}
	}

	@Override
	public void onUpdateStyles(AbstractNode.StylePseudoSelector... states) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", states, "')");
		super.onUpdateStyles(states);

		final ActionBarMenuActionController actionBarMenuActionController = this;
		
		getStylesManager().apply(new OnStyleChangedListener() {

			@Override
			public void onDefaultTTFColorChanged(final StylesManager.Status status, final int color, final StyleHelper.From from) {
				
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", color, "')");
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						Handler inputHandler = getActivity().getCurrentApplication().getDvmInputHandler();
						
						if (inputHandler != null) {
							inputHandler.post(new Runnable() {
								
								@Override
								public void run() {
									
									boolean isFinishing = getActivity().isFinishing();
									
									if (!isFinishing && status == StylesManager.Status.OK) {
										
										String image = mActionNode.getAuiImage();
										
										// After a successful default TTF color change the icon is
										// requested again; nodes with an empty image path are
										// skipped.
										if (!image.isEmpty() && mActionNode.getStyleAttributeBool(STYLE_ACTION_WITH_ICON, true)) {
											
											ActionBarMenuActionController.this.onDrawableRetrieved(null, DrawableFactory.LoadedBy.INIT);
											
											mActionNode.getApplication().getDrawableFactory()
												.build(actionBarMenuActionController, mActionNode)
												.setUri(UriHelper.parseAndCleanUri(mActionNode.getAuiImage()))
												.setWidth(Application.MENU_ICON_SIZE)
												.setHeight(Application.MENU_ICON_SIZE)
												.fire();
										}
									}
								}
							});
						}
					}
				});
			}
		}, mActionNode, mMenuItem, IMenuActionNode.class, StylesManager.Style.DEFAULTTTF_COLOR);
	}
	
	@Override
	public final void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
		Log.v("public void onDrawableRetrieved(drawable='", drawable, "', loadedBy='", loadedBy, "')");
		// A null drawable, or a result arriving after onRemoved, is ignored.
		if (drawable != null && mMenuItem != null) {
			mMenuItem.setIcon(drawable);
			toggleIconAlpha(mMenuItem.isEnabled());
		}
	}

	@Override
	public void onRemoved() {
		Log.v("public void onRemoved()");
		mActionNode.getApplication().getActivity().getMenu().removeItem(mMenuItem.getItemId());
		mMenuItem.setOnMenuItemClickListener(null);
		mMenuItem = null;
	}
	
	private void toggleIconAlpha(boolean enabled) {
		Log.v("private void toggleIconAlpha(enabled='", enabled, "')");
		if (mMenuItem.getIcon() != null) {
			// Disabled icons are drawn at alpha 100 of 255, about 39% opacity.
			mMenuItem.getIcon().setAlpha(enabled ? 255 : 100);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		Log.v("public boolean onMenuItemClick(item='", menuItem, "')");
		new ActionEvent(mActionNode).fire();
		// Returning true tells the menu the click was handled.
		return true;
	}

	@Override
	public void onRuntimeStatusUpdated(AbstractNode.RuntimeStatus status) {
		Log.v("public void onRuntimeStatusChanged(status='", status, "')");
		// Only the "interrupt" action reacts here: it is shown exactly while processing, bypassing
		// the permanent flag and node visibility.
		if (mActionNode.getActionName().equals("interrupt")) {
			mMenuItem.setVisible(status == AbstractNode.RuntimeStatus.PROCESSING);
		}
	}

	@Override
	public void setItemVisible(boolean visible) {
		Log.v("public void setItemVisible(visible='", visible, "')");
		// All three conditions must hold, so setItemVisible(true) on a hidden node still leaves
		// the item hidden.
		mMenuItem.setVisible(mItemVisiblePermanently && visible && mActionNode.isVisible());
	}

	@Override
	public void setItemVisiblePermanently(boolean visible) {
		Log.v("public void setItemVisiblePermanently(visible='", visible, "')");
		// Passing false hides the item until this is called again with true.
		mItemVisiblePermanently = visible;
		setItemVisible(visible);
	}

	@Override
	public Object getComponent() {
		return mMenuItem;
	}

	@Override
	public int getFallBackColor() {
		// The color used when no style color applies, taken from the action_bar_text resource.
		return ActivityHelper.getColor(mActionNode.getApplication().getActivity(), R.color.action_bar_text);
	}

	@Override
	public Drawable getImageDrawable() {
		return mMenuItem.getIcon();
	}
}
