/*
 * Extends INode with the full attribute set of a value container. It covers field identity (name,
 * column name, field id, SQL table name and type, variable type), input state (cursors, dirty,
 * touched, active, no-entry, required, not-null, default value), tab order, visibility and the
 * unhidable, unmovable, unsizable and unsortable flags. Each getter is paired with a has-method.
 * In the node classes shown, such a flag turns true once setAttribute stores that attribute, so
 * callers can tell an explicit value from an initial default.
 */
package com.torberex.gma.client.model;

public interface IValueContainerNode extends INode {

	public abstract boolean isAuiActive();

	public abstract String getAuiColName();

	public abstract int getAuiCursor();

	public abstract int getAuiCursor2();

	public abstract String getAuiDefaultValue();

	public abstract AbstractNode.DialogType getAuiDialogType();

	public abstract boolean isAuiDirty();

	public abstract int getAuiFieldId();

	public abstract AbstractNode.Visibility getAuiHidden();

	public abstract String getAuiInclude();

	public abstract String getAuiName();

	public abstract boolean isAuiNoEntry();

	public abstract boolean isAuiNotNull();

	public abstract boolean isAuiNumAlign();

	public abstract boolean isAuiRequired();

	public abstract String getAuiSqlTabName();

	public abstract String getAuiSqlType();

	public abstract int getAuiTabIndex();

	public abstract int getAuiTabIndexRt();

	public abstract String getAuiTag();

	public abstract String getAuiText();

	public abstract AbstractNode.VariableType getAuiVarType();

	public abstract boolean isAuiTouched();

	public abstract boolean isAuiUnhidable();

	public abstract boolean isAuiUnmovable();

	public abstract boolean isAuiUnsizable();

	public abstract boolean isAuiUnsortable();

	/**
	 * Each getter above has a matching has-method below, so adding an attribute means adding both
	 * declarations and implementing both in every node class.
	 */
	public abstract boolean hasAuiActive();

	public abstract boolean hasAuiColName();

	public abstract boolean hasAuiCursor();

	public abstract boolean hasAuiCursor2();

	public abstract boolean hasAuiDefaultValue();

	public abstract boolean hasAuiDialogType();

	public abstract boolean hasAuiDirty();

	public abstract boolean hasAuiFieldId();

	public abstract boolean hasAuiHidden();

	public abstract boolean hasAuiInclude();

	public abstract boolean hasAuiName();

	public abstract boolean hasAuiNoEntry();

	public abstract boolean hasAuiNotNull();

	public abstract boolean hasAuiNumAlign();

	public abstract boolean hasAuiRequired();

	public abstract boolean hasAuiSqlTabName();

	public abstract boolean hasAuiSqlType();

	public abstract boolean hasAuiTabIndex();

	public abstract boolean hasAuiTabIndexRt();

	public abstract boolean hasAuiTag();

	public abstract boolean hasAuiText();

	public abstract boolean hasAuiTouched();

	public abstract boolean hasAuiUnhidable();

	public abstract boolean hasAuiUnmovable();

	public abstract boolean hasAuiUnsizable();

	public abstract boolean hasAuiUnsortable();

	public abstract boolean hasAuiVarType();

}
