/*
 * Binds a TableNode to a GeneroListView that shows one child view per line controller. The
 * constructor builds the list view, makes this controller its callback and attaches it to the
 * parent. Node attribute changes arrive in onSetAttribute and are pushed to the view. View-side
 * page size and offset changes come back through the callback methods and are sent to the node as
 * ConfigureEvents. Row highlighting uses line-controller indices relative to the node's offset,
 * while mCurrentRowHighlited keeps the absolute row so the old row can be unhighlighted later.
 */
package com.torberex.gma.client.controllers;

import java.util.List;

import android.view.View;
import android.view.ViewParent;

import com.torberex.gma.client.model.AbstractLineController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.client.model.TableColumnNode;
import com.torberex.gma.client.model.TableNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.ValueListNode;
import com.torberex.gma.client.model.ValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.GeneroListView;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class TableController extends AbstractLineActionsContainerController implements
				IMultipleValuesContainerController, GeneroListView.Callback
{
	/**
	 * List view hosting the line controllers' views; it is also the target of style, size, offset
	 * and visibility changes.
	 */
	private GeneroListView							mGeneroListView;
	private final TableNode							mTableNode;

	/**
	 * Starts as View.GONE and is read and changed only through the package-private accessors
	 * below.
	 */
	private int										mDefaultPictureVisibility	= View.GONE;
	/**
	 * Absolute AUI row last applied by onSetAttribute(CURRENT_ROW), or -1 after the node reported
	 * no current row; it starts at 0 by Java default.
	 */
	private int										mCurrentRowHighlited;

	public TableController(TableNode node)
	{
		super(node);
		Log.v("public TableController(node='", node, "')");
		mTableNode = node;
		// The view is created and given its callback before addViewToParent and registerListeners,
		// so both receive a ready view.
		mGeneroListView = new GeneroListView(getApplication().getActivity());
		mGeneroListView.setCallback(this);
		addViewToParent(mTableNode, this, mGeneroListView);
		registerListeners(mTableNode, mGeneroListView);
	}

	@Override
	public void onUpdateStyles(AbstractNode.StylePseudoSelector... pseudoSelectors)
	{
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", pseudoSelectors, "')");
		super.onUpdateStyles(pseudoSelectors);

		// When the style status is not OK, the listener restores the background instead of keeping
		// a stale color.
		final OnStyleChangedListener colorListener = new OnStyleChangedListener()
		{
			@Override
			public void onBackgroundColorChanged(StylesManager.Status status, int color, StyleHelper.From from)
			{
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", color, "')");
				if (status == StylesManager.Status.OK)
					StyleHelper.applyBackgroundColor(mGeneroListView, color, from);
				else
					StyleHelper.restoreBackgroundColor(mGeneroListView, from);
			}
		};

		getStylesManager().apply(colorListener, mTableNode, mGeneroListView, StylesManager.Style.BACKGROUND);
	}

	@Override
	public TableNode getNode()
	{
		return mTableNode;
	}

	@Override
	public int getFirstVisiblePosition()
	{
		// Clamps to 0 so callers never see a negative position from the view.
		return Math.max(0, mGeneroListView.firstVisiblePosition());
	}

	@Override
	public GeneroListView getView()
	{
		return mGeneroListView;
	}

	@Override
	public int getGridExtraWidth()
	{
		return 0;
	}

	@Override
	public int getGridExtraHeight()
	{
		return 0;
	}

	@Override
	public boolean isViewHighlighted(View view, INode childNode)
	{
		// The line is looked up by the absolute AUI current row; a null result means there is
		// nothing to highlight.
		View currentView = mGeneroListView.getLineAtPosition(mTableNode.getAuiCurrentRow());

		if (currentView != null)
		{
			if (currentView != view)
			{
				// The view given is not the AUI table current row. Check if
				// one of the view parent is the current row.
				ViewParent parent = view.getParent();
				// Walks up from the given view and stops at the list view, so the search never
				// leaves this table; a cell nested two levels inside the current row view matches
				// on the second step.
				while (parent != null && parent != mGeneroListView)
				{
					// Check if the parent is the current row.
					if (parent == currentView)
					{
						return shouldHighlightCurrentRow();
					}
					parent = parent.getParent();
				}
				// The view is not in the current row, we do not need to
				// highlight it.
				return false;
			}

			return shouldHighlightCurrentRow();
		}
		// No view for the current row, nothing to highlight.
		return false;
	}

	public String getDisplayType()
	{
		return "fullscreen";
	}

	@Override
	protected final String getWidgetValue()
	{
		return null; // Table is a container and has no value.
	}

	@Override
	protected final String getNodeValue()
	{
		return null; // Table is a container and has no value.
	}

	@Override
	public void registerDialogTouchedListener()
	{
		//TODO: implement this function
		Log.v("public void registerDialogTouchedListener()");
	}

	@Override
	public View getView(String idRef, String subPart)
	{
		// Only the "Table_TableItem" id is resolved to a cell; any other id falls back to the
		// whole list view rather than null.
		if (!idRef.equals("Table_TableItem"))
		{
			Log.e("[CLIENT][CONTROLLER] Table node get view can only handle TableItem sub part");
			return getView();
		}
		// Sub part is "<column name>_<row index>"
		final String[] XidYiSubPart = subPart.split("_");
		if (XidYiSubPart.length != 2)
		{
			Log.e("[CLIENT][CONTROLLER] Sub parts should have a length of 2");
			return null;
		}
		else
		{
			final List<TableColumnNode> xList = mTableNode.getChildren(TableColumnNode.class);
			for (TableColumnNode tableColumn : xList)
			{
				if (tableColumn.getAuiColName().equals(XidYiSubPart[0]))
				{
					final ValueListNode valueListNode = tableColumn.getFirstChild(ValueListNode.class);
					// The index is checked only against the child count of the column's
					// ValueListNode; an index at or past that count leads to the final null.
					final int index = Integer.parseInt(XidYiSubPart[1]);
					if (valueListNode != null && index < valueListNode.getChildCount())
					{
						final ValueNode vNode = valueListNode.getChild(ValueNode.class, index);
						return vNode.getController().getViewForValueNode(vNode);
					}
				}
			}
		}
		return null;
	}

	@Override
	public void onLineControllerAdded(int linePosition, AbstractLineController lineController)
	{
		Log.v("public void onLineControllerAdded(index='", linePosition, "', lineController='", lineController, "')");

		// Swipe-to-delete is enabled only when the node exposes a "delete" action; the line is
		// invalidated before its view is added so it is up to date when first shown.
		IMenuActionNode actionNode = mTableNode.getActionNode("delete");
		if (actionNode != null)
		{
			lineController.enableSwipeToDelete(actionNode);
		}
		lineController.invalidate();
		mGeneroListView.addView(lineController.getView());
	}

	@Override
	public void onLineControllerRemoved(AbstractLineController lineController)
	{
		Log.v("public void onLineControllerRemoved(lineController='", lineController, "')");
		mGeneroListView.removeView(lineController.getView());
	}

	@Override
	public void onSetAttribute(AbstractNode.AttributeType attributeType)
	{
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType)
		{
		case ACTIVE:
			boolean enable = mTableNode.isAuiActive();
			mGeneroListView.setEnabled(enable);
			// The filter menu item is refreshed through a posted call, after the enabled state has
			// changed.
			postInvalidateFilterMenuItem(mGeneroListView);
			break;
		case CURRENT_ROW:
			// Example with offset 20: if row 25 was highlighted and the new current row is -1,
			// line controller 5 is unhighlighted; the offset check keeps that index from going
			// negative.
			int currentRow = mTableNode.getAuiCurrentRow();
			getView().setCurrentRow(currentRow);
			if (currentRow != -1)
			{
				// A pending line action, such as a row-bound menu, runs only when this table holds
				// the focus.
				if (isFocused())
					tryToExecuteTableLineAction(currentRow);
			}
			else if (mCurrentRowHighlited != -1 && mCurrentRowHighlited >= mTableNode.getAuiOffset())
			{
				// Do not highlight the row if its number is negative.
				changeHighLightLineController(mCurrentRowHighlited - mTableNode.getAuiOffset(), false);
			}
			mCurrentRowHighlited = currentRow; // Save number of current highlighted row.
			break;
		case SIZE:
			mGeneroListView.setSize(mTableNode.getAuiSize());
			mGeneroListView.invalidateLayout();
			break;
		case OFFSET:
			mGeneroListView.scrollToOffset(mTableNode.getAuiOffset());
			break;
		// Falls through into PAGE_SIZE so the layout is invalidated and the offset applied again
		// after the line count changes; a set height takes priority over the page size.
		case WANT_FIXED_PAGE_SIZE:
			mGeneroListView.setHasAuiWantFixedPageSize(mTableNode.hasAuiWantFixedPageSize());
			if (mTableNode.hasAuiHeight())
			{
				// Use the height as the line count if set, else the page size.
				mGeneroListView.setLinesCount(mTableNode.getAuiHeight().getValue());
			}
			else
			{
				mGeneroListView.setLinesCount(mTableNode.getAuiPageSize());
			}
			mGeneroListView.invalidateLayout();
			// Intentionally NO break!
		case PAGE_SIZE:
			mGeneroListView.invalidateLayout();
			mGeneroListView.scrollToOffset(mTableNode.getAuiOffset());
			break;
		case NO_FILTER:
			invalidateFilterMenuItem();
			break;
		case DOUBLE_CLICK:
			setDoubleClickActionVisibility(false);
			break;
		case FOCUS_ON_FIELD:
			// focusOnField is not supported, so raising this error closes the application with a
			// localized message naming the node type and the attribute.
			if (mTableNode.isAuiFocusOnField())
			{
				Log.d("[CLIENT][CONTROLLER] Close the application which has a table with the unsupported attribute focusOnField");
				getApplication().raiseError(getActivity().getString(R.string.application_has_been_closed_because, String.format(
								getActivity().getString(R.string.node_attribute_not_supported), mTableNode.getTypeString(),
								AbstractNode.AttributeType.FOCUS_ON_FIELD.getDvmName())));
			}
			break;
		case HIDDEN:
			// Any hidden state other than VISIBLE maps to GONE, so the table takes no layout
			// space.
			mGeneroListView.setVisibility(mTableNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageSizeChanged(int pageSize)
	{
		Log.v("public void onPageSizeChanged(pageSize='", pageSize, "')");
		// For a page size of 10, the requested buffer is 10 plus BUFFER_SIZE; only attributes that
		// differ from the node are added, and the event fires only if at least one was added.
		final int wantedBufferSize = pageSize + GeneroListView.BUFFER_SIZE;
		final ConfigureEvent configureEvent = new ConfigureEvent(mTableNode);
		if (pageSize != mTableNode.getAuiPageSize())
			configureEvent.add(AbstractNode.AttributeType.PAGE_SIZE, Integer.toString(pageSize));
		if (wantedBufferSize != mTableNode.getAuiBufferSize())
			configureEvent.add(AbstractNode.AttributeType.BUFFER_SIZE, Integer.toString(wantedBufferSize));
		if (configureEvent.getAttributes().size() > 0)
		{
			configureEvent.fire();
		}
	}

	@Override
	public void onOffsetChanged(int offset)
	{
		Log.v("public void onOffsetChanged(offset='", offset, "')");
		// The event is sent only when the view's offset differs from the node's, so an offset that
		// came from the node is not sent back to it.
		if (offset != mTableNode.getAuiOffset())
			new ConfigureEvent(mTableNode).add(AbstractNode.AttributeType.OFFSET, Integer.toString(offset)).fireUniq();
	}

	/**
	 * Takes an index into the node's line controllers (offset-relative); an index at or past the
	 * list size is ignored.
	 */
	private void changeHighLightLineController(int currentRow, boolean status)
	{
		Log.v("private void changeHighLightLineController(currentRowPosition='", currentRow, "', highlighted='", status, "')");
		if (currentRow < mTableNode.getLineControllers().size())
		{
			AbstractLineController lineController = mTableNode.getLineControllers().get(currentRow);
			lineController.highlight(status);
		}
	}

	@Override
	public void onCurrentRowPositionChanged(int position, boolean status)
	{
		Log.v("public void onCurrentRowPositionChanged(currentRowPosition='", position, "', highlighted='", status, "')");
		// The view reports positions relative to the offset, so they are passed on unchanged as
		// line-controller indices.
		changeHighLightLineController(position, status);
	}

	@Override
	public void onLineHeightChanged(int height)
	{
		Log.v("public void onLineHeightChanged(lineHeight='", height, "')");
		// The grid min height is used by table line elements without min height specified to use it as min height
		mTableNode.setGridMinimumHeight(height);
	}

	@Override
	public void onRemoved()
	{
		Log.v("public void onRemoved()");
		super.onRemoved();
		// Restores the double-click action's visibility, undoing the hiding done in
		// onSetAttribute(DOUBLE_CLICK), before the view is detached.
		setDoubleClickActionVisibility(true);
		removeViewFromParent(mTableNode, mGeneroListView);
	}

	int getDefaultPictureVisibility()
	{
		return mDefaultPictureVisibility;
	}

	void setDefaultPictureVisibility(int pictureVisibility)
	{
		Log.v("public void setDefaultPictureVisibility(visibility='", pictureVisibility, "')");
		mDefaultPictureVisibility = pictureVisibility;
	}

	private boolean isFocused()
	{
		// Requires the table to have a UserInterfaceNode ancestor; focus is tested by identity
		// with the focused node.
		final UserInterfaceNode userInterface = mTableNode.getAncestor(UserInterfaceNode.class);
		final AbstractNode focusedNode = userInterface.getFocusedNode();
		return focusedNode == mTableNode;
	}

	private void setDoubleClickActionVisibility(boolean status)
	{
		Log.v("protected void setDoubleClickActionVisibility(visible='", status, "')");
		// The action is looked up by the name held in the node's double-click attribute; only
		// controllers that are AbstractActionController are changed.
		final IMenuActionNode actionNode = mTableNode.getActionNode(mTableNode.getAuiDoubleClick());
		if (actionNode != null)
		{
			if (actionNode.getController() instanceof AbstractActionController)
				((AbstractActionController)actionNode.getController()).setItemVisiblePermanently(status);
		}
	}

	@Override
	void tryToExecuteTableLineAction(int currentTableLine)
	{
		Log.v("public void tryToExecuteTableLineAction(position='", currentTableLine, "')");
		switch (getLineAction())
		{
		case ROWBOUND_MENU_BUTTON:
			// Converts the absolute row to a line-controller index, for example row 23 with offset
			// 20 gives controller 3, which must be a TableColumnLineController.
			TableColumnLineController tableColumnlineController = (TableColumnLineController)mTableNode.getLineControllers().get(currentTableLine - mTableNode.getAuiOffset());
			tableColumnlineController.initAndShowPopupMenu();
			break;
		default:
			break;
		}
		// The parent class's handling still runs after any table-specific action.
		super.tryToExecuteTableLineAction(currentTableLine);
	}

	void onRowBoundMenuButtonClicked(AbstractNode tableColumn, int rowIndex)
	{
		Log.v("public void onRowBoundButtonClicked(position='", rowIndex, "')");
		// The line action is set first; if the clicked row is already current it runs at once,
		// otherwise the row is selected and the action stays set for onSetAttribute(CURRENT_ROW),
		// which runs it when the table is focused.
		setLineAction(LineAction.ROWBOUND_MENU_BUTTON);
		if (mTableNode.getAuiCurrentRow() == rowIndex)
		{
			tryToExecuteTableLineAction(rowIndex);
		}
		else
		{
			selectRow(tableColumn, rowIndex);
		}
	}
}
