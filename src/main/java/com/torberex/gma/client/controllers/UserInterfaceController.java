/*
 * Drives the top-level screen for one user interface node. Each window's view becomes a page of a
 * ViewPager held inside a DrawerLayout. Attribute changes on the node update the action bar title
 * and icon, the focused widget, the drawer menus and the idle-action timers. Requests to show the
 * current window go through a private Handler message, so several requests made in a row collapse
 * into one page switch that runs later on the handler's looper. The drawer starts locked closed
 * and is unlocked only when a top menu has groups, and its open state is saved to and restored
 * from a Bundle.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.DialogNode;
import com.torberex.gma.client.model.FolderNode;
import com.torberex.gma.client.model.FormNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.client.model.PageNode;
import com.torberex.gma.client.model.TableNode;
import com.torberex.gma.client.model.ToolBarNode;
import com.torberex.gma.client.model.TopMenuGroupNode;
import com.torberex.gma.client.model.TopMenuNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.widgets.ViewPager;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;
import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Implements IDrawableRequester so the drawable factory can hand back the action bar icon, and
 * Handler.Callback so the handler built in the field initializer delivers window-change messages
 * to handleMessage.
 */
public class UserInterfaceController extends AbstractController implements IDrawableRequester, Handler.Callback
{
	/**
	 * Message code for the deferred current-window switch; handleMessage acts only on this code.
	 */
	private static final int     PROCESS_CHANGE_CURRENT_WINDOW = 1000;

	public static final String   ANDROID_KEEP_FOREGROUND_STYLE = "androidKeepForeground";

	/**
	 * Bundle key under which the open state of the start drawer is saved.
	 */
	private static final String IS_SHOWN = "IS_SHOWN";

	private final UserInterfaceNode  mUserInterfaceNode;
	private DrawerLayout mDrawerLayout;
	private NavigationView mNavigationView;
	private ViewPager        mViewPager;
	/**
	 * Runtime status stored at the last RUNTIME_STATUS change; it is null until the first such
	 * change.
	 */
	private AbstractNode.RuntimeStatus mLastRuntimeStatus;

	/**
	 * Records whether enableDrawer or disableDrawer ran last, and is exposed by isDrawerEnabled.
	 */
	private boolean         mDrawerEnabled = false;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Pending focus task returned by setFocus, held weakly so that a newer focus request can
	 * remove it from the input handler before it runs.
	 */
	private WeakReference<Runnable> mFocusRunnable;
	/**
	 * Node that received focus last, used to clear its focused state and to restyle it on FOCUS
	 * style updates.
	 */
	private AbstractNode    mLastFocusedNode;

	/**
	 * Built without an explicit looper, so it posts to the looper of the thread that constructs
	 * the controller.
	 */
	private final Handler   mHandler = new Handler(this);

	/**
	 * Wires the drawer, pager and navigation view from the activity layout when that layout
	 * contains the drawer. Without it, the drawer fields, the toggle and the pager stay null.
	 */
	public UserInterfaceController(UserInterfaceNode userInterfaceNode)
	{
		super(userInterfaceNode);
		Log.v("public UserInterfaceController(userInterfaceNode='", userInterfaceNode, "')");
		mUserInterfaceNode = userInterfaceNode;

		mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		if (mDrawerLayout != null)
		{
			// The toggle is given to the activity and registered as a drawer listener, so the home
			// button and the drawer state stay in step.
			mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, null, R.string.topmenu, R.string.topmenu);
			getActivity().setDrawerToggle(mDrawerToggle);
			mDrawerLayout.addDrawerListener(mDrawerToggle);

			// The drawer begins locked closed; invalidateDrawer unlocks it only when top menu
			// groups exist.
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			mDrawerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					Log.v("public void onLayoutChange(view='", view, "', left='", left, "', top='", top, "', right='", right, "', bottom='", bottom, "', oldLeft='", oldLeft, "', oldTop='", oldTop, "', oldRight='", oldRight, "', oldBottom='", oldBottom, "')");
					// Redraws only when the bounds actually moved, so a relayout with equal bounds
					// causes no extra invalidation.
					if ((left != oldLeft) || (right != oldRight) || (top != oldTop) || (bottom != oldBottom))
					{
						view.postInvalidate();
					}
				}
			});

			mViewPager = (ViewPager) mDrawerLayout.findViewById(R.id.content_frame);
			// Swiping is turned off so that pages change only through setCurrentItem in
			// handleMessage.
			mViewPager.setSwipeEnabled(false);

			mNavigationView = (NavigationView) mDrawerLayout.findViewById(R.id.navigation_view);
			// A null tint list keeps menu icons in their own colours instead of a uniform tint.
			mNavigationView.setItemIconTintList(null);
			mNavigationView.setLayoutTransition(new LayoutTransition());

		}
	}

	public Handler getHandler()
	{
		return mHandler;
	}

	/**
	 * Runs the deferred switch to the current window. It updates the title and icon, finds the
	 * pager index of the current window and moves the pager there, then refreshes the drawer, the
	 * screen orientation and the navigator's current item. A missing current window or a prompt
	 * window is ignored, and true is returned for every message.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		Log.v("public boolean handleMessage(msg='", msg, "')");
		switch (msg.what)
		{
			case PROCESS_CHANGE_CURRENT_WINDOW:
				final WindowNode currentWindow = mUserInterfaceNode.getCurrentWindowNode();

				if ((currentWindow != null) && !currentWindow.isPromptWindow())
				{
					updateWindowTitle();
					updateWindowIcon();

					// Need to do that to navigate onto the correct position
					int index = mUserInterfaceNode.getChildPositionWithConditions(currentWindow, new AbstractNode.IConditionCallback()
					{
						@Override
						public boolean check(AbstractNode node)
						{
							Log.v("public boolean check(node='", node, "')");
							WindowNode windowNode = (WindowNode) node;
							boolean hasController = (windowNode.getController() != null);
							boolean isSplitViewController = windowNode.isSplitViewFragment();
							boolean hasTypeLeft = windowNode.getAuiWindowType() == AbstractNode.WindowType.LEFT;
							boolean hasNoRightWindow = mUserInterfaceNode.getChild(WindowNode.class, mUserInterfaceNode.getChildPosition(windowNode) + 1) != currentWindow;
							boolean hasTypeRight = windowNode.getAuiWindowType() == AbstractNode.WindowType.RIGHT;
							boolean hasNoLeftWindow = mUserInterfaceNode.getChild(WindowNode.class, mUserInterfaceNode.getChildPosition(windowNode) - 1) != currentWindow;
							boolean isNormal = windowNode.getAuiWindowType() == AbstractNode.WindowType.NORMAL;
							boolean isPopup = windowNode.getAuiWindowType() == AbstractNode.WindowType.POPUP;

							boolean isSplitViewChild = isSplitViewController && ((hasTypeLeft && hasNoRightWindow) || (hasTypeRight && hasNoLeftWindow));
							return hasController && (isSplitViewChild || isNormal || isPopup);
						}
					});

					// The split view is refreshed before the pager moves to its page.
					if (index != -1) {
						if (currentWindow.isSplitViewFragment())
						{
							final WindowSplitViewController splitViewController = currentWindow.getSplitViewController();
							splitViewController.refreshLayout();
						}
						mViewPager.setCurrentItem(index);
					}

					// The drawer and orientation are updated only when the window was found among
					// the pager positions.
					if (index != -1)
					{
						if (currentWindow.getController() != null)
						{
							invalidateDrawer();
							currentWindow.getController().setScreenOrientationFromStyleAttribute();
						}

						final WindowNode navigatorWindow = mUserInterfaceNode.getNavigatorWindowNode();

						if (navigatorWindow != null)
						{
							IActionContainerNode currentActionContainerNode = navigatorWindow.getCurrentActionContainerNode();

							if (currentActionContainerNode != null)
							{
								// The navigator's current action container is cast to
								// NavigatorDialogController and told to update its current item
								// after the switch.
								NavigatorDialogController navigatorController = (NavigatorDialogController) currentActionContainerNode.getController();
								navigatorController.updateCurrentItem();
							}
						}
					}
				}
				break;

			default:
				break;
		}
		return true;
	}

	@Override
	public ViewPager getView()
	{
		return mViewPager;
	}

	public final DrawerLayout getDrawerLayout()
	{
		return mDrawerLayout;
	}

	public final NavigationView getNavigationView()
	{
		return mNavigationView;
	}

	public final AbstractNode.RuntimeStatus getLastRuntimeStatus()
	{
		return mLastRuntimeStatus;
	}

	@Override
	public void onOrientationChanged()
	{
		Log.v("public void onOrientationChanged()");
		refreshActions();
	}

	/**
	 * Brings to the front the folder tab that holds the node. The nearest PageNode ancestor is
	 * found, and its index among same-type siblings is passed to the parent folder's controller. A
	 * null node, or a node outside any page, leaves the tabs untouched.
	 */
	public void switchTabTo(AbstractNode node)
	{
		Log.v("public void switchTabTo(node='", node, "')");
		if (node != null)
		{
			PageNode pageNode = node.getAncestor(PageNode.class);
			if (pageNode != null)
				((FolderNode)pageNode.getParent()).getController().switchTabTo(pageNode.getSameTypeIndex());

		}
	}

	/**
	 * Dispatches changes to attributes of the user interface node; attribute types without a case
	 * are ignored.
	 */
	@Override
	public final void onSetAttribute(AbstractNode.AttributeType attributeType)
	{
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType)
		{
			case IMAGE:
				updateWindowIcon();
				break;

			case CURRENT_WINDOW:
				// A current-window change is deferred through the handler, while action visibility
				// is refreshed at once.
				showCurrentWindow();
				refreshActions();
				break;

			case FOCUS:
				AbstractNode node = mUserInterfaceNode.getFocusedNode();
				switchTabTo(node);
				AbstractController controller = node.getController();
				if (controller != null) {
					if (controller instanceof AbstractFocusableController)
					{
						// remove the previous runnable if not executed
						if (mFocusRunnable != null)
						{
							Runnable runnable = mFocusRunnable.get();
							if (runnable != null)
								getApplication().getDvmInputHandler().removeCallbacks(runnable);
						}

						// The previously focused controller is told it lost focus before the new
						// focus task is scheduled.
						if (mLastFocusedNode != null)
						{
							AbstractController lastFocusedNodeController = mLastFocusedNode.getController();
							if (lastFocusedNodeController instanceof AbstractFocusableController)
								((AbstractFocusableController)lastFocusedNodeController).onFocusedChanged(false);
						}

						// setFocus returns a task that is held weakly, so the next focus change
						// can remove it from the input handler if it has not run yet.
						mFocusRunnable = new WeakReference<Runnable>(((AbstractFocusableController) controller).setFocus(node));
					} else {
						Log.e("[CLIENT][CONTROLLER] Node '" + node.getTypeString() + "[" + node.getIdRef()
								+ "]' has no focusable controller");
					}
				} else {
					Log.e("[CLIENT][CONTROLLER] Node '" + node.getTypeString() + "[" + node.getIdRef()
							+ "]' has no focusable controller");
				}

				// Recorded whether or not focus could be set on this node.
				mLastFocusedNode = node;
				break;

			case RUNTIME_STATUS:
				// The new status goes to the idle-action timers and to the node first, and only
				// then is stored as the last status.
				onRuntimeStatusChanged(mUserInterfaceNode.getAuiRuntimeStatus());
				mUserInterfaceNode.onRuntimeStatusUpdated(mUserInterfaceNode.getAuiRuntimeStatus());
				mLastRuntimeStatus = mUserInterfaceNode.getAuiRuntimeStatus();
				break;

			case TEXT:
				updateWindowTitle();
				break;
		}
	}

	/**
	 * Places a window's view in the pager. A split-view window joins the first existing split
	 * controller that accepts it; if none does, a new split controller is created and its view
	 * becomes a new page. Any other non-prompt window gets its own page, prompt windows get none,
	 * and children that are not windows are ignored.
	 */
	@Override
	public final void addView(AbstractNode child, AbstractController childController, View view)
	{
		Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
		if (child instanceof WindowNode)
		{
			WindowNode addedWindow = (WindowNode)child;
			if (addedWindow.isSplitViewFragment())
			{
				for (WindowNode window : mUserInterfaceNode.getChildren(WindowNode.class))
				{
					WindowSplitViewController splitViewController = window.getSplitViewController();
					if (splitViewController != null && splitViewController.canAdd(addedWindow))
					{
						splitViewController.addWindow(addedWindow, view);
						break;
					}
				}

				// At this point, no splitView was found, we need to create a new one and add it to the pager
				if (addedWindow.getSplitViewController() == null)
				{
					WindowSplitViewController splitViewController = new WindowSplitViewController(mUserInterfaceNode);
					splitViewController.addWindow(addedWindow, view);
					mViewPager.appendView(splitViewController.getView());
				}
			}
			else if (!addedWindow.isPromptWindow())
			{
				mViewPager.appendView(view);
			}

			// Showing is requested when no current window is set yet or when the added window is
			// the current one. Because the request is deferred through the handler, the page
			// already exists by the time it runs.
			if (!mUserInterfaceNode.hasAuiCurrentWindow() || child.getIdRef() == mUserInterfaceNode.getAuiCurrentWindow()) {
				// If there is no window displayed, show it, otherwise just add the view, the current window is already displayed
				showCurrentWindow();
			}
		}
	}

	/**
	 * Detaches a window's view from its split controller when it has one, deletes the view from
	 * the pager, then refreshes the icon and title for whichever window is now current.
	 */
	@Override
	public final void removeView(AbstractNode child, View view)
	{
		Log.v("public void removeView(child='", child, "', view='", view, "')");
		if (child instanceof WindowNode)
		{
			WindowNode window = (WindowNode) child;
			WindowSplitViewController splitViewController = window.getSplitViewController();
			if (splitViewController != null)
			{
				splitViewController.removeWindow(window, view);
			}

			mViewPager.deleteView(view);
			updateWindowIcon();
			updateWindowTitle();
		}
	}

	/**
	 * Callback for the drawable requested in updateWindowIcon; the drawable becomes the action bar
	 * icon, and a null drawable or a missing activity is ignored.
	 */
	@Override
	public final void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy)
	{
		Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
		if ((drawable != null) && (getActivity() != null)) {
			ActionBar ab = getActivity().getSupportActionBar();
			if (ab != null)
				ab.setIcon(drawable);
		}
	}

	/**
	 * Tears down in order: the drawer is closed and locked first, then every idle action's timer
	 * is cancelled, and the application UI is finished last.
	 */
	@Override
	public final void onRemoved()
	{
		Log.v("public void onRemoved()");
		disableDrawer();

		// cancel the timers of all idle actions
		for (IdleActionNode idleActionNode : mUserInterfaceNode.getDescendants(IdleActionNode.class))
		{
			AbstractIdleActionController idleActionController = idleActionNode.getController();
			if (idleActionController != null)
				idleActionController.cancelTimer();
		}

		getApplication().finishUI();
	}

	/**
	 * Any pending switch is dropped before one new message is queued, so three calls in a row lead
	 * to a single handleMessage run.
	 */
	private void showCurrentWindow()
	{
		Log.v("private void showCurrentWindow()");
		// coalesce multiple requests into a single pending message
		if (getHandler().hasMessages(PROCESS_CHANGE_CURRENT_WINDOW))
			getHandler().removeMessages(PROCESS_CHANGE_CURRENT_WINDOW);
		getHandler().sendEmptyMessage(PROCESS_CHANGE_CURRENT_WINDOW);
	}

	/**
	 * Sets the action bar title from the user interface node. First, each navigator window's
	 * current container controller is asked to update its current item. A split-view window or a
	 * null title gives an empty title.
	 */
	void updateWindowTitle()
	{
		Log.v("public void updateWindowTitle()");
		ActionBar actionBar = getActivity().getSupportActionBar();
		if (actionBar == null) {
			Log.w("No action bar: cannot update window title");
			return;
		}

		for (WindowNode window : mUserInterfaceNode.getChildren(WindowNode.class))
		{
			if (window.getAuiWindowType() == AbstractNode.WindowType.NAVIGATOR)
			{
				IActionContainerNode actionContainerNode = window.getCurrentActionContainerNode();

				if (actionContainerNode != null)
				{
					NavigatorDialogController tabBarController = (NavigatorDialogController) actionContainerNode.getController();

					if (tabBarController != null)
						tabBarController.updateCurrentItem();
				}
			}
		}

		final WindowNode currentWindow = mUserInterfaceNode.getCurrentWindowNode();
		if ((currentWindow != null) && !currentWindow.isPromptWindow())
		{
			if (currentWindow.isSplitViewFragment())
			{
				actionBar.setTitle("");
				return;
			}

			String title = mUserInterfaceNode.getTitle();

			if (title == null)
			{
				actionBar.setTitle("");
				return;
			}

			// non-breaking space between the icon and the title
			if (mUserInterfaceNode.getImage() != null)
			{
				actionBar.setTitle("\u00A0" + title);
			}
			else
			{
				actionBar.setTitle(title);
			}
		}
	}

	//	Load window icon/image if applicable
	void updateWindowIcon() {
		// Chooses the action bar icon. If the first action container of a navigator window holds
		// an action with an image, the icon is made transparent. Otherwise the node's image, or a
		// default drawable when there is no image, is requested at menu icon size and delivered
		// later to onDrawableRetrieved.
		Log.v("public void updateWindowIcon()");
		final WindowNode currentWindow = mUserInterfaceNode.getCurrentWindowNode();
		if ((currentWindow != null) && !currentWindow.isPromptWindow())
		{
			ActionBar actionBar = getActivity().getSupportActionBar();
			if (actionBar == null) {
				Log.w("No action bar: cannot update window title");
				return;
			}

			for (WindowNode win : mUserInterfaceNode.getChildren(WindowNode.class))
			{
				if (win.getAuiWindowType() == AbstractNode.WindowType.NAVIGATOR)
				{
					Iterable<IActionContainerNode> actionContainerNodes = win.getChildren(IActionContainerNode.class);

					// Only the first action container of each navigator window is checked.
					if (actionContainerNodes.iterator().hasNext())
					{
						IActionContainerNode actionContainerNode = actionContainerNodes.iterator().next();
						if (actionContainerNode != null && actionContainerNode.containsActionWithImage())
						{
							actionBar.setIcon(android.R.color.transparent);
							return;
						}
					}
				}
			}


			String image = mUserInterfaceNode.getImage();

			// The same dimension is used for width and height, so the requested icon is square.
			float menuIconSize = mUserInterfaceNode.getApplication().getActivity().getResources().getDimension(R.dimen.menu_icon_size);
			if (image != null)
			{
				mUserInterfaceNode.getApplication().getDrawableFactory().build(this, mUserInterfaceNode)
						.setUri(UriHelper.parseAndCleanUri(image))
						.setWidth(menuIconSize)
						.setHeight(menuIconSize)
						.fire();
			}
			else //set default if image empty
			{
				mUserInterfaceNode.getApplication().getDrawableFactory().build(this, mUserInterfaceNode)
						.setResId(R.drawable.deploy_package_icon)
						.setWidth(menuIconSize)
						.setHeight(menuIconSize)
						.fire();
			}
		}
	}

	/**
	 * Saves whether the start drawer is open so that onRestoreInstanceState can reopen it.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		Log.v("public void onSaveInstanceState(state='", state, "')");
		state.putBoolean(IS_SHOWN, mDrawerLayout.isDrawerOpen(GravityCompat.START));
	}

	@Override
	public void onRestoreInstanceState(Bundle state)
	{
		Log.v("public void onRestoreInstanceState(state='", state, "')");
		// A missing key reads as false, which leaves the drawer closed.
		if (state.getBoolean(IS_SHOWN))
			mDrawerLayout.openDrawer(GravityCompat.START);
	}

	/**
	 * Recomputes action visibility for each action container of the node. Toolbars are refreshed
	 * only when their parent is a form, tables only through a TableController, and dialogs or
	 * menus only when their controller is an ActionBarMenuController. Nothing happens when the
	 * current window is absent or a prompt.
	 */
	private void refreshActions()
	{
		Log.v("private void refreshActions()");
		WindowNode currentWindowNode = mUserInterfaceNode.getCurrentWindowNode();

		if ((currentWindowNode != null) && !currentWindowNode.isPromptWindow())
		{
			for (IActionContainerNode node : mUserInterfaceNode.getActionContainerNodes())
			{
				if (node instanceof ToolBarNode)
				{
					ToolBarNode toolBar = (ToolBarNode)node;
					if (toolBar.getParent() instanceof FormNode)
					{
						ActionBarMenuController controller = (ActionBarMenuController) toolBar.getController();

						if (controller != null)
							controller.refreshActionsVisibility();
					}
				}
				else if (node instanceof TableNode)
				{
					AbstractController controller = node.getController();
					if (controller instanceof TableController)
						((TableController) controller).refreshActionsVisibility();
				}
				else
				{
					if ((node instanceof DialogNode || node instanceof MenuNode) && (node.getController() instanceof ActionBarMenuController))
						((ActionBarMenuController) node.getController()).refreshActionsVisibility();
				}
			}
		}
	}

	/**
	 * Decides whether the drawer is available. The global top menu, the first TopMenuNode child of
	 * the user interface node, enables it when it has at least one group; otherwise the drawer is
	 * disabled. Then every window's form-level top menu is hidden and only the current window's is
	 * shown again, which can re-enable the drawer even when the global menu has no groups.
	 */
	void invalidateDrawer()
	{
		Log.v("public void invalidateDrawer()");
		TopMenuNode globalTopMenuNode = mUserInterfaceNode.getFirstChild(TopMenuNode.class);
		if (globalTopMenuNode != null && globalTopMenuNode.getChildren(TopMenuGroupNode.class).iterator().hasNext())
		{
			enableDrawer();

			// When entering a new UserInterface, displays all TopMenus
			showDrawerGroupFromId(TopMenuController.ROOT_GROUP);
		}
		else
		{
			disableDrawer();
		}

		// We hide all the TopMenu that are opened
		for (WindowNode windowNode : mUserInterfaceNode.getChildren(WindowNode.class))
		{
			FormNode formNode = windowNode.getFirstChild(FormNode.class);

			if (formNode != null)
			{
				TopMenuNode topMenuNode = formNode.getFirstChild(TopMenuNode.class);

				if (topMenuNode != null)
				{
					topMenuNode.getController().hide();
				}
			}
		}

		// We show the current displayed TopMenu (if exists)
		WindowNode windowNode = mUserInterfaceNode.getCurrentWindowNode();

		if (windowNode != null)
		{
			FormNode formNode = windowNode.getFirstChild(FormNode.class);

			if (formNode != null)
			{
				TopMenuNode topMenuNode = formNode.getFirstChild(TopMenuNode.class);

				if (topMenuNode != null && topMenuNode.getChildren(TopMenuGroupNode.class).iterator().hasNext())
				{
					enableDrawer();
					showDrawerGroupFromId(TopMenuController.ROOT_GROUP);
				}
			}
		}
	}

	/**
	 * Applies the group id to every top menu at any depth under the node, global and per-form
	 * alike.
	 */
	void showDrawerGroupFromId(int groupId)
	{
		Log.v("public void showDrawerGroupFromId(groupId='", groupId, "')");
		for (TopMenuNode topMenuNode : mUserInterfaceNode.getDescendants(TopMenuNode.class))
		{
			topMenuNode.getController().showSubMenuFromGroupId(groupId);
		}
	}

	/**
	 * Unlocks the drawer and shows the home button. The toggle listener is removed before it is
	 * added, so repeated calls leave a single registration.
	 */
	private void enableDrawer()
	{
		Log.v("public void enableDrawer()");
		ActionBar actionBar = getActivity().getSupportActionBar();
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		mDrawerLayout.removeDrawerListener(mDrawerToggle);
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		if (actionBar != null)
		{
			//noinspection ConstantConditions
			actionBar.setDisplayHomeAsUpEnabled(true);
			//noinspection ConstantConditions
			actionBar.setHomeButtonEnabled(true);
		}

		// Brings the toggle's indicator in line with the drawer's current open state.
		mDrawerToggle.syncState();
		mDrawerEnabled = true;
	}

	/**
	 * Closes and locks the start drawer and hides the home button, undoing enableDrawer; the
	 * toggle stays registered as a listener.
	 */
	private void disableDrawer()
	{
		Log.v("public void disableDrawer()");
		ActionBar actionBar = getActivity().getSupportActionBar();
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerLayout.closeDrawer(GravityCompat.START);

		if (actionBar != null)
		{
			//noinspection ConstantConditions
			actionBar.setDisplayHomeAsUpEnabled(false);
			//noinspection ConstantConditions
			actionBar.setHomeButtonEnabled(false);
		}

		mDrawerToggle.syncState();
		mDrawerEnabled = false;
	}

	public boolean isDrawerEnabled()
	{
		return mDrawerEnabled;
	}

	/**
	 * For a FOCUS style update, both the last and the current focused nodes are restyled, skipping
	 * the user interface node itself and nodes without a controller. Other selectors get only the
	 * superclass handling.
	 */
	@Override
	public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors)
	{
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
		super.onUpdateStyles(stylePseudoSelectors);

		for (AbstractNode.StylePseudoSelector stylePseudoSelector : stylePseudoSelectors)
		{
			switch (stylePseudoSelector)
			{
				case FOCUS:
					//on refresh le focus sur le dernier node Focus
					if (mLastFocusedNode != null && mLastFocusedNode != mUserInterfaceNode && mLastFocusedNode.getController() != null)
						mLastFocusedNode.getController().onUpdateStyles(AbstractNode.StylePseudoSelector.FOCUS);

					//on reapplique le style sur le focus courant
					AbstractNode currentFocusedNode = mUserInterfaceNode.getFocusedNode();
					if (currentFocusedNode != null && currentFocusedNode != mUserInterfaceNode && currentFocusedNode.getController() != null)
						currentFocusedNode.getController().onUpdateStyles(AbstractNode.StylePseudoSelector.FOCUS);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Returns true as soon as any window at any depth below the node is a prompt window, and false
	 * when there is none.
	 */
	boolean isChildrenPrompt()
	{
		for (WindowNode windowNode : mUserInterfaceNode.getDescendants(WindowNode.class))
		{
			if (windowNode.isPromptWindow())
				return true;
		}
		return false;
	}

	/**
	 * While the application reports user activity, builds a map from idle-action id to flag for
	 * every non-timer idle action that has a controller: false under PROCESSING, true under
	 * INTERACTIVE, and no entry for other statuses. For example, ids 5 and 7 under INTERACTIVE
	 * give {5=true, 7=true}. The map is sent as a local broadcast with action
	 * BACKGROUND_TIMER_SERVICE_ADD_MAP, even when it is empty.
	 */
	public void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus)
	{
		Log.v("public void onRuntimeStatusChanged(runtimeStatus='", runtimeStatus, "')");
		if (getApplication().getIsUserActivity())
		{
			HashMap<Integer, Boolean> hashMap = new HashMap<Integer, Boolean>();
			for (IdleActionNode idleActionNode : mUserInterfaceNode.getDescendants(IdleActionNode.class))
			{
				if (!idleActionNode.isAuiTimer())
				{
					AbstractIdleActionController idleActionController = idleActionNode.getController();

					if (idleActionController != null)
					{
						if (runtimeStatus == AbstractNode.RuntimeStatus.PROCESSING)
							hashMap.put(idleActionNode.getIdRef(), false);
						else if (runtimeStatus == AbstractNode.RuntimeStatus.INTERACTIVE)
							hashMap.put(idleActionNode.getIdRef(), true);
					}
				}
			}

			Intent intent = new Intent("BACKGROUND_TIMER_SERVICE_ADD_MAP");
			intent.putExtra("map", hashMap);
			LocalBroadcastManager.getInstance(getApplication().getActivity()).sendBroadcast(intent);
		}
	}
}
