/*
 * Manages a list or table container's row taps, row-bound buttons and row deletion, and a filter
 * search item in the action bar. Each click handler records a pending line action. It runs that
 * action at once only when the clicked row is already the model's current row. Otherwise it sends
 * CURRENT_ROW, and the action stays pending until tryToExecuteTableLineAction runs, for example
 * when focus arrives through onFocusedChanged. invalidateFilterMenuItem creates or removes the
 * filter item and syncs its edit text with the model filter. Each edit then goes out as a FILTER
 * configure event.
 */
package com.torberex.gma.client.controllers;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.view.MenuItemCompat;

import com.torberex.gma.client.ActionBarManager;
import com.torberex.gma.client.model.AbstractMultipleValuesContainerNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.client.model.TableActionNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.GeneroListView;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

public abstract class AbstractLineActionsContainerController extends AbstractFocusableController {
	private static final String HIGHLIGHT_CURRENT_ROW_STYLE = "highlightCurrentRow";
	private static final String HIGHLIGHT_CURRENT_CELL_STYLE = "highlightCurrentCell";
	/**
	 * Style attribute read once in the constructor, default true; when false,
	 * invalidateFilterMenuItem never creates the filter item and removes one created earlier.
	 */
	private static final String REDUCE_FILTER = "reduceFilter";
	/**
	 * Ids passed to ActionBarManager to add, fetch and remove the single filter item of this
	 * container.
	 */
	private static final int FILTER_ACTION = 0;
	private static final int FILTER_MENU_ITEM_ID = -1;

	public enum LineAction {
		NONE, SINGLE_TAP, ROWBOUND_BUTTON, ROWBOUND_MENU_BUTTON, ROW_DELETION
	}
	
	private final AbstractMultipleValuesContainerNode mMultipleValuesContainerNode;
	/**
	 * Pending action set by a click handler; it stays until tryToExecuteTableLineAction runs and
	 * resets it to NONE, so a click on a non-current row can complete after the row change or
	 * focus arrives.
	 */
	private LineAction mDelayedLineAction = LineAction.NONE;
	/**
	 * Payload of the pending action: the TableActionNode for ROWBOUND_BUTTON, null for the other
	 * actions.
	 */
	private Object mDelayedLineActionObject;
	private final boolean mHighlightCurrentRow;
	private final boolean mReduceFilter;
	private MenuItem mFilterMenuItem = null;

	AbstractLineActionsContainerController(AbstractMultipleValuesContainerNode multipleValuesContainerNode) {
		super(multipleValuesContainerNode);
		Log.v("public AbstractLineActionsContainerController(multipleValuesContainerNode='", multipleValuesContainerNode, "')");
		mMultipleValuesContainerNode = multipleValuesContainerNode;
		// Read once here, unlike highlightCurrentCell, which is looked up on every call.
		mHighlightCurrentRow = mMultipleValuesContainerNode.getStyleAttributeBool(HIGHLIGHT_CURRENT_ROW_STYLE, false);
		mReduceFilter = mMultipleValuesContainerNode.getStyleAttributeBool(REDUCE_FILTER, true);
	}
	
	void setLineAction(LineAction lineAction) {
		Log.v("public void setLineAction(lineAction='", lineAction, "')");
		setLineAction(lineAction,null);
	}
	
	void setLineAction(LineAction lineAction,Object object) {
		mDelayedLineAction = lineAction;
		mDelayedLineActionObject = object;
	}
	
	LineAction getLineAction() {
		return mDelayedLineAction;
	}
	
	Object getLineActionObject() {
		return mDelayedLineActionObject;
	}

	void tryToExecuteTableLineAction(int position) {
		Log.v("public void tryToExecuteTableLineAction(position='", position, "')");
		// Captured before the reset at the end, because setLineAction(NONE) clears the stored
		// object before the posted ROWBOUND_BUTTON runnable runs.
		final Object actionObject = getLineActionObject();
		switch(getLineAction()) {
			case SINGLE_TAP:
				// Fires the container's own action, then lets the window's split view, if it has
				// one, run its implicit left action.
				new ActionEvent(mMultipleValuesContainerNode).fire();
				WindowSplitViewController splitViewController = mMultipleValuesContainerNode.getAncestor(WindowNode.class).getSplitViewController();
				if(splitViewController!=null){
					splitViewController.triggerImplicitLeftAction();
				}
				break;
			case ROWBOUND_BUTTON:
				// Deferred to the view's message queue; the action type and window ancestor are
				// checked again when it runs.
				getView().post(new Runnable() {
					@Override
					public void run() {
						final WindowNode windowNode = mMultipleValuesContainerNode.getAncestor(WindowNode.class);
						if (actionObject instanceof TableActionNode && windowNode != null) {
							new ActionEvent((IActionNode)actionObject).fire();
						}
					}
				});
				break;
			case ROW_DELETION:
				// Uses the container's action named delete; if it has none, the deletion is
				// dropped.
				final IActionNode deleteAction = mMultipleValuesContainerNode.getActionNode("delete");
				if (deleteAction != null) {
					new ActionEvent(deleteAction).fire();
				}
				break;
			case ROWBOUND_MENU_BUTTON:
			case NONE:
			default:
				break;
		}
		// Every path ends here, so a recorded action runs at most once.
		setLineAction(LineAction.NONE);
	}
	
	public void selectRow(AbstractNode currentRowNode, int rowPosition) {
		Log.v("public void selectRow(currentRowNode='", currentRowNode, "', rowPosition='",rowPosition,"')");
		new ConfigureEvent(currentRowNode).add(AbstractNode.AttributeType.CURRENT_ROW, Integer.toString(rowPosition))
				.fire();
	}

	void onItemClicked(AbstractNode currentRowNode, int position) {
		Log.v("public void onItemClicked(position='", position, "')");
		setLineAction(LineAction.SINGLE_TAP);
		if(!mMultipleValuesContainerNode.isFocused()) {
			sendFocusRequest(mMultipleValuesContainerNode, 0);
		}
		// Example: with current row 3, a tap on row 3 fires the action now and resends CURRENT_ROW
		// 3; a tap on row 5 fires nothing, leaves SINGLE_TAP pending and sends CURRENT_ROW 5.
		if(mMultipleValuesContainerNode.getAuiCurrentRow() == position) {
			tryToExecuteTableLineAction(position);
		}
		selectRow(currentRowNode,position);
	}

	void onItemLongClicked(AbstractNode currentRowNode, int position) {
		Log.v("public boolean onItemLongClicked(position='", position, "')");
		if(!mMultipleValuesContainerNode.isFocused()) {
			sendFocusRequest(mMultipleValuesContainerNode, 0);
		}
		// No line action is recorded, so a long click only moves focus and, if needed, the
		// selection.
		if(mMultipleValuesContainerNode.getAuiCurrentRow() != position) {
			selectRow(currentRowNode, position);
		}
	}
	
	public void onDeleteButtonClicked(AbstractNode currentRowNode, int position) {
		Log.v("public void onDeleteButtonClicked(position='", position, "')");
		setLineAction(LineAction.ROW_DELETION);
		// Unlike the other handlers, when unfocused this only requests focus and does not select
		// the row; the pending deletion then runs against the current row when onFocusedChanged
		// executes it.
		if(mMultipleValuesContainerNode.isFocused()) {
			if(mMultipleValuesContainerNode.getAuiCurrentRow() == position) {
				tryToExecuteTableLineAction(position);
			} else {
				selectRow(currentRowNode, position);
			}
		} else {
			sendFocusRequest(mMultipleValuesContainerNode, 0);
		}
	}

	void onRowBoundButtonClicked(AbstractNode currentRowNode, int position, TableActionNode tableActionNode) {
		Log.v("public void onRowBoundButtonClicked(position='", position, "')");
		setLineAction(LineAction.ROWBOUND_BUTTON, tableActionNode);
		if(!mMultipleValuesContainerNode.isFocused()) {
			sendFocusRequest(mMultipleValuesContainerNode, 0);
		}
		if(mMultipleValuesContainerNode.getAuiCurrentRow() == position) {
			tryToExecuteTableLineAction(position);
		} else {
			selectRow(currentRowNode, position);
		}
	}

	@Override
	public abstract GeneroListView getView();

	public abstract int getFirstVisiblePosition();

	public abstract boolean isViewHighlighted(View child, INode childNode);

	boolean shouldHighlightCurrentRow() {
		Log.v("public boolean shouldHighlightCurrentRow()");
		return mHighlightCurrentRow;
	}

	boolean shouldHighlightCurrentCell() {
		Log.v("public boolean shouldHighlightCurrentCell()");
		// Defaults to whether focus is on a field, and is looked up on each call so it follows
		// focus changes.
		return mMultipleValuesContainerNode.getStyleAttributeBool(HIGHLIGHT_CURRENT_CELL_STYLE, mMultipleValuesContainerNode.isFocusOnField());
	}

	private boolean shouldReduceFilter() {
		Log.v("public boolean shouldDisableFilter()");
		return mReduceFilter;
	}

	private void updateFilter(String filter) {
		Log.v("private void updateFilter(filter='", filter, "')");
		ConfigureEvent configureEvent = new ConfigureEvent(mMultipleValuesContainerNode);
		configureEvent.add(AbstractNode.AttributeType.FILTER, filter);
		configureEvent.fire();
	}

	public void typeInFilter(final KeyEvent keyEvent) {
		Log.v("public void typeInFilter(keyEvent='", keyEvent, "')");
		// Requires invalidateFilterMenuItem to have created the item first; the new text reaches
		// the VM through the TextWatcher attached there.
		final View menuItemView = mFilterMenuItem.getActionView();
		final EditText filterText = (EditText) menuItemView.findViewById(R.id.filter_edit);
		filterText.setText(keyEvent.getCharacters());
	}

	@Override
	public void onFocusedChanged(boolean polarity) {
		super.onFocusedChanged(polarity);
		Log.v("public void onFocused(polarity='", polarity, "')");
		if(polarity) {
			// Posted to the DVM input handler so it runs after the focus change is handled: it
			// refreshes the filter item, then runs any action left pending by a click made while
			// unfocused.
			getApplication().getDvmInputHandler().post(new Runnable() {
				@Override
				public void run() {
					if(mMultipleValuesContainerNode.isFilterEnabled()) {
						invalidateFilterMenuItem();
					}
					tryToExecuteTableLineAction(mMultipleValuesContainerNode.getAuiCurrentRow());
				}
			});
		}
	}
	@Override
	public void onRemoved() {
		Log.v("public void onRemoved()");
		// Only the menu entry is removed; mFilterMenuItem keeps its reference.
		if(mFilterMenuItem!=null){
			final Menu menu = getActivity().getMenu();
			menu.removeItem(mFilterMenuItem.getItemId());
		}
	}
	
	public boolean isFilterExpanded(){
		return mFilterMenuItem!=null && mFilterMenuItem.isActionViewExpanded();
	}
	
	public void expandFilter() {
		Log.v("public void expandFilter()");
		if(mMultipleValuesContainerNode.isFilterEnabled() && mFilterMenuItem!=null && !mFilterMenuItem.isActionViewExpanded()) {
			mFilterMenuItem.expandActionView();
		}
	}

	void refreshActionsVisibility() {
		Log.v("public void refreshActionsVisibility()");
		if(mFilterMenuItem!=null) {
			final WindowNode windowNode = mMultipleValuesContainerNode.getAncestor(WindowNode.class);
			// The item shows only while the container is active and its window allows actions.
			final boolean isVisible = mMultipleValuesContainerNode.isAuiActive() && windowNode.canDisplayActions();
			mFilterMenuItem.setVisible(isVisible);
		}
	}

	void postInvalidateFilterMenuItem(GeneroListView view) {
		view.post(new Runnable() {
			@Override
			public void run() {
				invalidateFilterMenuItem();
			}
		});
	}
	
	void invalidateFilterMenuItem() {
		Log.v("public void invalidateFilterMenuItem()");
		final boolean filterEnable = mMultipleValuesContainerNode.isFilterEnabled();
		final boolean reduceFilter = shouldReduceFilter();
		
		// The item is created or fetched only when the filter is enabled and the reduceFilter
		// style holds.
		if(filterEnable && reduceFilter) {
			final ActionBarManager.StaticMenuItem staticMenuItem = getApplication().getActionBarManager().addOrGetLeftStaticMenuItem(mMultipleValuesContainerNode, FILTER_MENU_ITEM_ID, FILTER_ACTION, "");
			mFilterMenuItem = staticMenuItem.getMenuItem();
			// Icon, titles and action view are set only on first creation; later calls reuse the
			// configured item.
			if(staticMenuItem.hasBeenCreated()) {
				final int menuItemColor = getActivity().getResources().getColor(R.color.action_bar_text);
				final float menuIconSize = getActivity().getResources().getDimension(R.dimen.menu_icon_size);
				IconicsDrawable fontDrawable = new GeneroIconicsDrawable(getActivity())
						.icon(MaterialDesignIconic.Icon.gmi_filter_list)
						.color(menuItemColor);
				fontDrawable.sizeDp(Math.round(menuIconSize));
				mFilterMenuItem.setIcon(fontDrawable);
				mFilterMenuItem.setTitleCondensed("Filter");
				mFilterMenuItem.setTitle("Filter");
				// MenuItem.setContentDescription exists only from API 26.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					mFilterMenuItem.setContentDescription("Filter");
				}
				mFilterMenuItem.setActionView(R.layout.gma_widget_filter);
			}

			final View menuItemView = mFilterMenuItem.getActionView();
			final EditText filterText = (EditText) menuItemView.findViewById(R.id.filter_edit);
			filterText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

			final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Replaced on every call; on expand it focuses the edit text and forces the soft
			// keyboard, and on collapse it hides the keyboard.
			MenuItemCompat.setOnActionExpandListener(mFilterMenuItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					Log.v("public boolean onMenuItemActionExpand(item='", item, "')");
					filterText.requestFocus();
					filterText.setCursorVisible(true);
					if (imm != null) {
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					Log.v("public boolean onMenuItemActionCollapse(item='", item, "')");
					filterText.clearFocus();
					if (imm != null) {
						imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
					}
					return true;
				}
			});

			final TextWatcher textWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='",before, "', count='",count,"')");
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='",count, "', after='",after,"')");
				}

				@Override
				public void afterTextChanged(Editable s) {
					Log.v("public void afterTextChanged(s='", s, "')");
					updateFilter(s.toString());
				}
			};
			// The previous call's watcher is kept in the edit text's tag and removed first, so
			// repeated calls leave one watcher and each edit sends one FILTER event.
			filterText.removeTextChangedListener((TextWatcher) filterText.getTag(R.id.lines_container_filter_watcher));
			// This sync runs while no watcher is attached. A non-empty model filter on a collapsed
			// item is copied into the edit text and the item expanded, with no echoed event;
			// otherwise local text that differs from the model, such as edit "ab" against model
			// "", is sent.
			if (!mFilterMenuItem.isActionViewExpanded() && !mMultipleValuesContainerNode.getAuiFilter().isEmpty()) {
				filterText.setText(mMultipleValuesContainerNode.getAuiFilter());
				expandFilter();
			} else {
				final String editFilterText = filterText.getText().toString();
				if (!mMultipleValuesContainerNode.getAuiFilter().equals(editFilterText)) {
					updateFilter(editFilterText);
				}
			}
			filterText.addTextChangedListener(textWatcher);
			filterText.setTag(R.id.lines_container_filter_watcher, textWatcher);
		}
		refreshActionsVisibility();
		// Takes down an item created earlier once the filter is disabled or reduceFilter is false.
		if((!filterEnable || !reduceFilter) && mFilterMenuItem != null) {
			getApplication().getActionBarManager().removeLeftStaticMenuItem(mMultipleValuesContainerNode, FILTER_MENU_ITEM_ID);
			mFilterMenuItem = null;
		}
	}
	
	@Override
	protected void sendFocusRequest(AbstractNode node, int position) {
		Log.v("protected void sendFocusRequest(node='", node, "', position='",position,"')");
		UserInterfaceNode userInterfaceNode = node.getAncestor(UserInterfaceNode.class);
		WindowNode windowNode = node.getAncestor(WindowNode.class);

		WindowNode currentWindowNode = userInterfaceNode.getCurrentWindowNode();
		AbstractNode focusedNode = userInterfaceNode.getFocusedNode();
		// A focused field first sends its modified value and cursors so they reach the VM before
		// focus moves; containers are skipped.
		if(focusedNode!=null && !(focusedNode instanceof AbstractMultipleValuesContainerNode)) {
			AbstractController controller = focusedNode.getController();
			if (controller instanceof AbstractFocusableController) {
				((AbstractFocusableController) controller).sendValueAndCursorsIfModified();
			}
		}
		// The current window is switched first when the container is in another window.
		if (windowNode != currentWindowNode) {
			new ConfigureEvent(userInterfaceNode).add(AbstractNode.AttributeType.CURRENT_WINDOW, Integer.toString(windowNode.getIdRef())).fire();
		}
		// The row sent is the model's current row, so focus arrives without changing the
		// selection; selectRow sends a clicked row separately.
		new ConfigureEvent(node).add(AbstractNode.AttributeType.CURRENT_ROW, Integer.toString(mMultipleValuesContainerNode.getAuiCurrentRow())).fire();
		// The scroll offset is sent only when the view has scrolled away from the model's offset.
		if(getView().getOffset() != mMultipleValuesContainerNode.getAuiOffset()) {
			new ConfigureEvent(node).add(AbstractNode.AttributeType.OFFSET, Integer.toString(getView().getOffset())).fire();
		}
	}

	@Override
	public void onNoVMResponse() {
		Log.v("public void onNoVMResponse()");
		// With no VM reply, the view is scrolled back to the model's offset so it matches the last
		// confirmed state.
		getView().scrollToOffset(mMultipleValuesContainerNode.getAuiOffset());
	}
}
