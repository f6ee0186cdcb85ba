package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.core.android.Log;

import java.util.List;

/**
 * Base of the widget nodes of a field (Edit, Label, CheckBox, ...). Each subclass holds its layout
 * attributes (position and size in the grid) and its text attributes (color, bold, justify, ...),
 * and builds its widget controller in createController, which the field's container calls with
 * itself and the node holding the value: a FormField, or null for a standalone widget. In a table
 * column the widget gets no controller of its own; its attribute changes go to the line
 * controllers of the column's rows.
 */
public abstract class AbstractDecorationNode extends AbstractGridLayoutableNode implements IWidgetNode {

	public AbstractDecorationNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);

		Log.v("public AbstractDecorationNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	/**
	 * Whether the field holding this widget may take the whole screen. Only widgets that fill the
	 * screen on their own (a web component alone in its form) say yes.
	 */
	public boolean canFormFieldTakeFullScreen() {
		return false;
	}

	/**
	 * The widget of a field is driven by the controller it built for its field, so its own
	 * attribute changes (text, items, bounds...) reach that controller too.
	 */
	@Override
	public AbstractController getController() {
		return (getParent() instanceof IValueContainerNode) ? getParent().getController() : null;
	}

	/**
	 * In a table column, the changes are handed to every row of the column: each Value of the
	 * column's value list passes them, with this node, to its line controller. Elsewhere the
	 * grid-layoutable handling applies.
	 */
	@Override
	public void onSetAttributes(List<AttributeType> attributes) {
		Log.v("public void onSetAttributes(attributes='", attributes, "')");

		final AbstractNode parent = getParent();

		if (parent instanceof TableColumnNode) {
			final ValueListNode valueListNode = parent.getFirstChild(ValueListNode.class);

			if (valueListNode != null) {
				for (ValueNode valueNode : valueListNode.getChildren(ValueNode.class)) {
					valueNode.onSetAttributes(this, attributes);
				}
			}
		} else {
			super.onSetAttributes(attributes);
		}
	}
}
