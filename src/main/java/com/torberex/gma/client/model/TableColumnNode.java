/*
 * Models one table column as a set of typed attribute fields, each paired with a flag that records
 * whether the attribute has been assigned. Values arrive as strings through setAttribute, which
 * parses them by kind (integers, 0/non-zero flags, named values through fromDvmName, a
 * VariableType) and then always passes the same pair on to AbstractNode. getAttribute turns the
 * fields back into strings and hasAttribute reports the flags; both defer to the superclass for
 * attribute types not handled here. onSetAttributes relays attribute notifications to the value
 * nodes under the first ValueListNode child, and getWidth derives a width from the grid-layoutable
 * children.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

import java.util.List;

public final class TableColumnNode extends AbstractNode implements IValueContainerNode {

	/**
	 * Shared by every instance and handed out directly by getAttributeTypes, so a caller changing
	 * it would change it for all columns. Each of its 31 entries has a matching case in
	 * hasAttribute, getAttribute and setAttribute; a type added here without those cases would
	 * fall through to the superclass.
	 */
	private final static AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.ACTIVE,
			AttributeType.AGGREGATE_TEXT, AttributeType.AGGREGATE_TYPE, AttributeType.AGGREGATE_VALUE,
			AttributeType.COL_NAME, AttributeType.CURSOR, AttributeType.CURSOR2, AttributeType.DEFAULT_VALUE,
			AttributeType.DIALOG_TYPE, AttributeType.DIRTY, AttributeType.FIELD_ID, AttributeType.HIDDEN,
			AttributeType.IMAGE_COLUMN, AttributeType.INCLUDE, AttributeType.NAME, AttributeType.NO_ENTRY,
			AttributeType.NOT_NULL, AttributeType.NUM_ALIGN, AttributeType.REQUIRED, AttributeType.SQL_TAB_NAME,
			AttributeType.SQL_TYPE, AttributeType.TAB_INDEX, AttributeType.TAB_INDEX_RT, AttributeType.TAG,
			AttributeType.TEXT, AttributeType.TOUCHED, AttributeType.UNHIDABLE, AttributeType.UNMOVABLE,
			AttributeType.UNSIZABLE, AttributeType.UNSORTABLE, AttributeType.VAR_TYPE, };

	/**
	 * Current values, starting at these defaults. The getters and getAttribute return them whether
	 * or not the attribute was ever set, so before any set getAttribute(CURSOR) yields "0" and
	 * getAttribute(HIDDEN) yields the name of Visibility.VISIBLE.
	 */
	private boolean mAuiActive = false;
	private String mAuiAggregateText = "";
	private AggregateType mAuiAggregateType = AggregateType.SUM;
	private String mAuiAggregateValue = "";
	private String mAuiColName = "";
	private int mAuiCursor = 0;
	private int mAuiCursor2 = 0;
	private String mAuiDefaultValue = "";
	private DialogType mAuiDialogType = DialogType.NONE;
	private boolean mAuiDirty = false;
	private int mAuiFieldId = 0;
	private Visibility mAuiHidden = Visibility.VISIBLE;
	private String mAuiImageColumn = "";
	private String mAuiInclude = "";
	private String mAuiName = "";
	private boolean mAuiNoEntry = false;
	private boolean mAuiNotNull = false;
	private boolean mAuiNumAlign = false;
	private boolean mAuiRequired = false;
	private String mAuiSqlTabName = "";
	private String mAuiSqlType = "";
	private int mAuiTabIndex = 0;
	private int mAuiTabIndexRt = 0;
	private String mAuiTag = "";
	private String mAuiText = "";
	private boolean mAuiTouched = false;
	private boolean mAuiUnhidable = false;
	private boolean mAuiUnmovable = false;
	private boolean mAuiUnsizable = false;
	private boolean mAuiUnsortable = false;
	private VariableType mAuiVarType = new VariableType();

	/**
	 * Presence flags: each turns true only when setAttribute parses a value for its attribute
	 * without throwing, and nothing here clears it. This is how callers tell an assigned value
	 * that equals the default from an unassigned one.
	 */
	private boolean mHasAuiActive = false;
	private boolean mHasAuiAggregateText = false;
	private boolean mHasAuiAggregateType = false;
	private boolean mHasAuiAggregateValue = false;
	private boolean mHasAuiColName = false;
	private boolean mHasAuiCursor = false;
	private boolean mHasAuiCursor2 = false;
	private boolean mHasAuiDefaultValue = false;
	private boolean mHasAuiDialogType = false;
	private boolean mHasAuiDirty = false;
	private boolean mHasAuiFieldId = false;
	private boolean mHasAuiHidden = false;
	private boolean mHasAuiImageColumn = false;
	private boolean mHasAuiInclude = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiNoEntry = false;
	private boolean mHasAuiNotNull = false;
	private boolean mHasAuiNumAlign = false;
	private boolean mHasAuiRequired = false;
	private boolean mHasAuiSqlTabName = false;
	private boolean mHasAuiSqlType = false;
	private boolean mHasAuiTabIndex = false;
	private boolean mHasAuiTabIndexRt = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiTouched = false;
	private boolean mHasAuiUnhidable = false;
	private boolean mHasAuiUnmovable = false;
	private boolean mHasAuiUnsizable = false;
	private boolean mHasAuiUnsortable = false;
	private boolean mHasAuiVarType = false;

	/**
	 * Starts with every attribute at its default and every presence flag false; the parent and id
	 * reference are handed to AbstractNode.
	 */
	public TableColumnNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public TableColumnNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.TABLE_COLUMN;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}

	/**
	 * Reports presence, not value: for ACTIVE it answers whether a value was assigned, while
	 * isAuiActive gives the value itself. Types outside this class's list are answered by
	 * AbstractNode.
	 */
	@Override
	public final boolean hasAttribute(AttributeType attr) {
		switch (attr) {
		case ACTIVE:
			return mHasAuiActive;
		case AGGREGATE_TEXT:
			return mHasAuiAggregateText;
		case AGGREGATE_TYPE:
			return mHasAuiAggregateType;
		case AGGREGATE_VALUE:
			return mHasAuiAggregateValue;
		case COL_NAME:
			return mHasAuiColName;
		case CURSOR:
			return mHasAuiCursor;
		case CURSOR2:
			return mHasAuiCursor2;
		case DEFAULT_VALUE:
			return mHasAuiDefaultValue;
		case DIALOG_TYPE:
			return mHasAuiDialogType;
		case DIRTY:
			return mHasAuiDirty;
		case FIELD_ID:
			return mHasAuiFieldId;
		case HIDDEN:
			return mHasAuiHidden;
		case IMAGE_COLUMN:
			return mHasAuiImageColumn;
		case INCLUDE:
			return mHasAuiInclude;
		case NAME:
			return mHasAuiName;
		case NO_ENTRY:
			return mHasAuiNoEntry;
		case NOT_NULL:
			return mHasAuiNotNull;
		case NUM_ALIGN:
			return mHasAuiNumAlign;
		case REQUIRED:
			return mHasAuiRequired;
		case SQL_TAB_NAME:
			return mHasAuiSqlTabName;
		case SQL_TYPE:
			return mHasAuiSqlType;
		case TAB_INDEX:
			return mHasAuiTabIndex;
		case TAB_INDEX_RT:
			return mHasAuiTabIndexRt;
		case TAG:
			return mHasAuiTag;
		case TEXT:
			return mHasAuiText;
		case TOUCHED:
			return mHasAuiTouched;
		case UNHIDABLE:
			return mHasAuiUnhidable;
		case UNMOVABLE:
			return mHasAuiUnmovable;
		case UNSIZABLE:
			return mHasAuiUnsizable;
		case UNSORTABLE:
			return mHasAuiUnsortable;
		case VAR_TYPE:
			return mHasAuiVarType;
		default:
			return super.hasAttribute(attr);
		}
	}

	/**
	 * Serialises the typed fields back to strings: flags as "1" or "0", integers in decimal,
	 * enumerated values and the variable type by getDvmName, text as stored. Because setAttribute
	 * treats any non-zero number as true, the round trip is not literal: setting NOT_NULL to "7"
	 * reads back as "1".
	 */
	@Override
	public final String getAttribute(AttributeType attr) {
		switch (attr) {
		case ACTIVE:
			return mAuiActive ? "1" : "0";
		case AGGREGATE_TEXT:
			return mAuiAggregateText;
		case AGGREGATE_TYPE:
			return mAuiAggregateType.getDvmName();
		case AGGREGATE_VALUE:
			return mAuiAggregateValue;
		case COL_NAME:
			return mAuiColName;
		case CURSOR:
			return Integer.toString(mAuiCursor);
		case CURSOR2:
			return Integer.toString(mAuiCursor2);
		case DEFAULT_VALUE:
			return mAuiDefaultValue;
		case DIALOG_TYPE:
			return mAuiDialogType.getDvmName();
		case DIRTY:
			return mAuiDirty ? "1" : "0";
		case FIELD_ID:
			return Integer.toString(mAuiFieldId);
		case HIDDEN:
			return mAuiHidden.getDvmName();
		case IMAGE_COLUMN:
			return mAuiImageColumn;
		case INCLUDE:
			return mAuiInclude;
		case NAME:
			return mAuiName;
		case NO_ENTRY:
			return mAuiNoEntry ? "1" : "0";
		case NOT_NULL:
			return mAuiNotNull ? "1" : "0";
		case NUM_ALIGN:
			return mAuiNumAlign ? "1" : "0";
		case REQUIRED:
			return mAuiRequired ? "1" : "0";
		case SQL_TAB_NAME:
			return mAuiSqlTabName;
		case SQL_TYPE:
			return mAuiSqlType;
		case TAB_INDEX:
			return Integer.toString(mAuiTabIndex);
		case TAB_INDEX_RT:
			return Integer.toString(mAuiTabIndexRt);
		case TAG:
			return mAuiTag;
		case TEXT:
			return mAuiText;
		case TOUCHED:
			return mAuiTouched ? "1" : "0";
		case UNHIDABLE:
			return mAuiUnhidable ? "1" : "0";
		case UNMOVABLE:
			return mAuiUnmovable ? "1" : "0";
		case UNSIZABLE:
			return mAuiUnsizable ? "1" : "0";
		case UNSORTABLE:
			return mAuiUnsortable ? "1" : "0";
		case VAR_TYPE:
			return mAuiVarType.getDvmName();
		default:
			return super.getAttribute(attr);
		}
	}

	/**
	 * Parses str according to the attribute's kind and sets the presence flag only after parsing
	 * succeeds. For numeric and flag attributes Integer.parseInt throws NumberFormatException on
	 * text such as "yes" or an empty string, leaving the old value, the flag and the superclass
	 * untouched. Flags treat every non-zero integer as true, so "-1" and "1" both set it and "0"
	 * clears it. Text attributes store str as given.
	 */
	@Override
	public void setAttribute(AttributeType attr, String str) {
		Log.v("public void setAttribute(attr='", attr, "', value='", str, "')");
		switch (attr) {
		case ACTIVE:
			mAuiActive = Integer.parseInt(str) != 0;
			mHasAuiActive = true;
			break;
		case AGGREGATE_TEXT:
			mAuiAggregateText = str;
			mHasAuiAggregateText = true;
			break;
		case AGGREGATE_TYPE:
			mAuiAggregateType = AggregateType.fromDvmName(str);
			mHasAuiAggregateType = true;
			break;
		case AGGREGATE_VALUE:
			mAuiAggregateValue = str;
			mHasAuiAggregateValue = true;
			break;
		case COL_NAME:
			mAuiColName = str;
			mHasAuiColName = true;
			break;
		case CURSOR:
			mAuiCursor = Integer.parseInt(str);
			mHasAuiCursor = true;
			break;
		case CURSOR2:
			mAuiCursor2 = Integer.parseInt(str);
			mHasAuiCursor2 = true;
			break;
		case DEFAULT_VALUE:
			mAuiDefaultValue = str;
			mHasAuiDefaultValue = true;
			break;
		case DIALOG_TYPE:
			mAuiDialogType = DialogType.fromDvmName(str);
			mHasAuiDialogType = true;
			break;
		case DIRTY:
			mAuiDirty = Integer.parseInt(str) != 0;
			mHasAuiDirty = true;
			break;
		case FIELD_ID:
			mAuiFieldId = Integer.parseInt(str);
			mHasAuiFieldId = true;
			break;
		case HIDDEN:
			mAuiHidden = Visibility.fromDvmName(str);
			mHasAuiHidden = true;
			break;
		case IMAGE_COLUMN:
			mAuiImageColumn = str;
			mHasAuiImageColumn = true;
			break;
		case INCLUDE:
			mAuiInclude = str;
			mHasAuiInclude = true;
			break;
		case NAME:
			mAuiName = str;
			mHasAuiName = true;
			break;
		case NO_ENTRY:
			mAuiNoEntry = Integer.parseInt(str) != 0;
			mHasAuiNoEntry = true;
			break;
		case NOT_NULL:
			mAuiNotNull = Integer.parseInt(str) != 0;
			mHasAuiNotNull = true;
			break;
		case NUM_ALIGN:
			mAuiNumAlign = Integer.parseInt(str) != 0;
			mHasAuiNumAlign = true;
			break;
		case REQUIRED:
			mAuiRequired = Integer.parseInt(str) != 0;
			mHasAuiRequired = true;
			break;
		case SQL_TAB_NAME:
			mAuiSqlTabName = str;
			mHasAuiSqlTabName = true;
			break;
		case SQL_TYPE:
			mAuiSqlType = str;
			mHasAuiSqlType = true;
			break;
		case TAB_INDEX:
			mAuiTabIndex = Integer.parseInt(str);
			mHasAuiTabIndex = true;
			break;
		case TAB_INDEX_RT:
			mAuiTabIndexRt = Integer.parseInt(str);
			mHasAuiTabIndexRt = true;
			break;
		case TAG:
			mAuiTag = str;
			mHasAuiTag = true;
			break;
		case TEXT:
			mAuiText = str;
			mHasAuiText = true;
			break;
		case TOUCHED:
			mAuiTouched = Integer.parseInt(str) != 0;
			mHasAuiTouched = true;
			break;
		case UNHIDABLE:
			mAuiUnhidable = Integer.parseInt(str) != 0;
			mHasAuiUnhidable = true;
			break;
		case UNMOVABLE:
			mAuiUnmovable = Integer.parseInt(str) != 0;
			mHasAuiUnmovable = true;
			break;
		case UNSIZABLE:
			mAuiUnsizable = Integer.parseInt(str) != 0;
			mHasAuiUnsizable = true;
			break;
		case UNSORTABLE:
			mAuiUnsortable = Integer.parseInt(str) != 0;
			mHasAuiUnsortable = true;
			break;
		case VAR_TYPE:
			// Each assignment replaces the VariableType object rather than changing the existing
			// one, so a reference obtained earlier from getAuiVarType keeps the old type.
			mAuiVarType = new VariableType(str);
			mHasAuiVarType = true;
			break;
		// Types not handled by this class change no local state but still reach the superclass
		// call below.
		default:
			break;
		}
		// Runs for every attribute, including the ones handled above, after the local field and
		// flag are updated, so the superclass sees each assignment too.
		super.setAttribute(attr, str);
	}

	/**
	 * Typed getters return the stored field directly with no check of the presence flag; pair them
	 * with the matching hasAui method to tell an assigned value from a default.
	 */
	@Override
	public final boolean isAuiActive() {
		return mAuiActive;
	}

	public final String getAuiAggregateText() {
		return mAuiAggregateText;
	}

	public final AggregateType getAuiAggregateType() {
		return mAuiAggregateType;
	}

	public final String getAuiAggregateValue() {
		return mAuiAggregateValue;
	}

	@Override
	public final String getAuiColName() {
		return mAuiColName;
	}

	@Override
	public final int getAuiCursor() {
		return mAuiCursor;
	}

	@Override
	public final int getAuiCursor2() {
		return mAuiCursor2;
	}

	@Override
	public final String getAuiDefaultValue() {
		return mAuiDefaultValue;
	}

	@Override
	public final DialogType getAuiDialogType() {
		return mAuiDialogType;
	}

	@Override
	public final boolean isAuiDirty() {
		return mAuiDirty;
	}

	@Override
	public final int getAuiFieldId() {
		return mAuiFieldId;
	}

	@Override
	public final Visibility getAuiHidden() {
		return mAuiHidden;
	}

	public final String getAuiImageColumn() {
		return mAuiImageColumn;
	}

	@Override
	public final String getAuiInclude() {
		return mAuiInclude;
	}

	@Override
	public final String getAuiName() {
		return mAuiName;
	}

	@Override
	public final boolean isAuiNoEntry() {
		return mAuiNoEntry;
	}

	@Override
	public final boolean isAuiNotNull() {
		return mAuiNotNull;
	}

	@Override
	public final boolean isAuiNumAlign() {
		return mAuiNumAlign;
	}

	@Override
	public final boolean isAuiRequired() {
		return mAuiRequired;
	}

	@Override
	public final String getAuiSqlTabName() {
		return mAuiSqlTabName;
	}

	@Override
	public final String getAuiSqlType() {
		return mAuiSqlType;
	}

	@Override
	public final int getAuiTabIndex() {
		return mAuiTabIndex;
	}

	@Override
	public final int getAuiTabIndexRt() {
		return mAuiTabIndexRt;
	}

	@Override
	public final String getAuiTag() {
		return mAuiTag;
	}

	@Override
	public final String getAuiText() {
		return mAuiText;
	}

	@Override
	public final boolean isAuiTouched() {
		return mAuiTouched;
	}

	@Override
	public final boolean isAuiUnhidable() {
		return mAuiUnhidable;
	}

	@Override
	public final boolean isAuiUnmovable() {
		return mAuiUnmovable;
	}

	@Override
	public final boolean isAuiUnsizable() {
		return mAuiUnsizable;
	}

	@Override
	public final boolean isAuiUnsortable() {
		return mAuiUnsortable;
	}

	@Override
	public VariableType getAuiVarType() {
		return mAuiVarType;
	}

	/**
	 * Presence getters return the same flags that hasAttribute reports for the corresponding
	 * attribute types.
	 */
	@Override
	public final boolean hasAuiActive() {
		return mHasAuiActive;
	}

	public final boolean hasAuiAggregateText() {
		return mHasAuiAggregateText;
	}

	public final boolean hasAuiAggregateType() {
		return mHasAuiAggregateType;
	}

	public final boolean hasAuiAggregateValue() {
		return mHasAuiAggregateValue;
	}

	@Override
	public final boolean hasAuiColName() {
		return mHasAuiColName;
	}

	@Override
	public final boolean hasAuiCursor() {
		return mHasAuiCursor;
	}

	@Override
	public final boolean hasAuiCursor2() {
		return mHasAuiCursor2;
	}

	@Override
	public final boolean hasAuiDefaultValue() {
		return mHasAuiDefaultValue;
	}

	@Override
	public final boolean hasAuiDialogType() {
		return mHasAuiDialogType;
	}

	@Override
	public final boolean hasAuiDirty() {
		return mHasAuiDirty;
	}

	@Override
	public final boolean hasAuiFieldId() {
		return mHasAuiFieldId;
	}

	@Override
	public final boolean hasAuiHidden() {
		return mHasAuiHidden;
	}

	public final boolean hasAuiImageColumn() {
		return mHasAuiImageColumn;
	}

	@Override
	public final boolean hasAuiInclude() {
		return mHasAuiInclude;
	}

	@Override
	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	@Override
	public final boolean hasAuiNoEntry() {
		return mHasAuiNoEntry;
	}

	@Override
	public final boolean hasAuiNotNull() {
		return mHasAuiNotNull;
	}

	@Override
	public final boolean hasAuiNumAlign() {
		return mHasAuiNumAlign;
	}

	@Override
	public final boolean hasAuiRequired() {
		return mHasAuiRequired;
	}

	@Override
	public final boolean hasAuiSqlTabName() {
		return mHasAuiSqlTabName;
	}

	@Override
	public final boolean hasAuiSqlType() {
		return mHasAuiSqlType;
	}

	@Override
	public final boolean hasAuiTabIndex() {
		return mHasAuiTabIndex;
	}

	@Override
	public final boolean hasAuiTabIndexRt() {
		return mHasAuiTabIndexRt;
	}

	@Override
	public final boolean hasAuiTag() {
		return mHasAuiTag;
	}

	@Override
	public final boolean hasAuiText() {
		return mHasAuiText;
	}

	@Override
	public final boolean hasAuiTouched() {
		return mHasAuiTouched;
	}

	@Override
	public final boolean hasAuiUnhidable() {
		return mHasAuiUnhidable;
	}

	@Override
	public final boolean hasAuiUnmovable() {
		return mHasAuiUnmovable;
	}

	@Override
	public final boolean hasAuiUnsizable() {
		return mHasAuiUnsizable;
	}

	@Override
	public final boolean hasAuiUnsortable() {
		return mHasAuiUnsortable;
	}

	@Override
	public final boolean hasAuiVarType() {
		return mHasAuiVarType;
	}

	/**
	 * Only the first ValueListNode child is consulted; when there is none, the notification goes
	 * nowhere. Each ValueNode from that list receives the same attribute list and is passed itself
	 * as the first argument.
	 */
	@Override
	public void onSetAttributes(List<AttributeType> attrs) {
		Log.v("public void onSetAttributes(attributes='", attrs, "')");
		final ValueListNode lv = getFirstChild(ValueListNode.class);
		if (lv != null) {
			for (ValueNode v : lv.getChildren(ValueNode.class)) {
				v.onSetAttributes(v, attrs);
			}
		}
	}

	/**
	 * Takes the largest numeric width among the AbstractGridLayoutableNode children together with
	 * that child's unit; only the numbers are compared and units are not converted. With children
	 * of widths 8 and 12 the result is 12 in the second child's unit; with no such children, or
	 * only negative widths, the result is 0 characters.
	 */
	public SizeAttribute getWidth() {
		int width = 0;
		SizeAttribute.Unit unit = SizeAttribute.Unit.CHARACTER;
		for (AbstractGridLayoutableNode child : getChildren(AbstractGridLayoutableNode.class)) {
			final SizeAttribute size = child.getWidth();
			// The >= comparison lets a later child with an equal width replace the unit, so with
			// widths 12 and 12 the second child's unit is returned.
			if (size.getValue() >= width) {
				width = size.getValue();
				unit = size.getUnit();
			}
		}
		return new SizeAttribute(width, unit);
	}
}
