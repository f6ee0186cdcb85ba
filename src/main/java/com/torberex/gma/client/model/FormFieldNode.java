/*
 * Holds the attribute state of one form field in a node tree, storing each attribute as a typed
 * value plus a flag that records whether it was ever set. setAttribute parses the incoming string
 * into the typed field and sets its flag, getAttribute turns the typed value back into a string,
 * and hasAttribute reads the flag; attribute types without a case here fall through to the base
 * class. Once the node is added, onAdded builds controllers from the first child decoration unless
 * the field sits inside a navigator window. onSetAttributes then forwards changed attribute lists
 * to the form field controller if one was built.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.FormFieldController;
import com.torberex.gma.core.android.Log;

import java.util.List;

/**
 * Form field node that is both a value container and a value node, so the same instance answers
 * the value getters declared by both interfaces.
 */
public final class FormFieldNode extends AbstractNode implements IValueContainerNode, IValueNode {

	/**
	 * The 29 attribute types returned by getAttributeTypes, each with a matching case in
	 * hasAttribute, getAttribute and setAttribute. It is one static array shared by every
	 * instance.
	 */
	private static final AttributeType[] mAttributeTypes = {
		AttributeType.ACTIVE,		AttributeType.COL_NAME,		AttributeType.CURSOR,
		AttributeType.CURSOR2, 		AttributeType.DEFAULT_VALUE,AttributeType.DIALOG_TYPE,
		AttributeType.DIRTY,		AttributeType.FIELD_ID, 	AttributeType.HIDDEN,
		AttributeType.INCLUDE,		AttributeType.NAME, 		AttributeType.NO_ENTRY,
		AttributeType.NOT_NULL, 	AttributeType.NUM_ALIGN, 	AttributeType.REQUIRED,
		AttributeType.SCREEN_RECORD,AttributeType.SQL_TAB_NAME,AttributeType.SQL_TYPE,
		AttributeType.TAB_INDEX,	AttributeType.TAB_INDEX_RT,	AttributeType.TAG,
		AttributeType.TEXT,			AttributeType.TOUCHED,		AttributeType.UNHIDABLE,
		AttributeType.UNMOVABLE,	AttributeType.UNSIZABLE,	AttributeType.UNSORTABLE,
		AttributeType.VALUE,		AttributeType.VAR_TYPE };

	/**
	 * Defaults that the getters report before any attribute arrives. Because a default such as
	 * false, 0 or an empty string looks like a real value, callers must consult the matching has
	 * flag to tell an unset attribute from one set to that value.
	 */
	private boolean		 mAuiActive 		= false;
	private String 		 mAuiColName 		= "";
	private int 		 mAuiCursor 		= 0;
	private int 		 mAuiCursor2 		= 0;
	private String 		 mAuiDefaultValue 	= "";
	private DialogType 	 mAuiDialogType 	= DialogType.NONE;
	private boolean 	 mAuiDirty 			= false;
	private int 		 mAuiFieldId 		= 0;
	private Visibility 	 mAuiHidden 		= Visibility.VISIBLE;
	private String 		 mAuiInclude 		= "";
	private String 		 mAuiName 			= "";
	private boolean		 mAuiNoEntry 		= false;
	private boolean 	 mAuiNotNull 		= false;
	private boolean		 mAuiNumAlign 		= false;
	private boolean		 mAuiRequired		= false;
	private String 		 mAuiScreenRecord 	= "";
	private String		 mAuiSqlTabName 	= "";
	private String		 mAuiSqlType 		= "";
	private int			 mAuiTabIndex		= 0;
	private int			 mAuiTabIndexRt 	= 0;
	private String 		 mAuiTag 			= "";
	private String 		 mAuiText 			= "";
	private boolean		 mAuiTouched 		= false;
	private boolean		 mAuiUnhidable		= false;
	private boolean		 mAuiUnmovable		= false;
	private boolean		 mAuiUnsizable		= false;
	private boolean		 mAuiUnsortable		= false;
	private String		 mAuiValue			= "";
	private VariableType mAuiVarType 		= new VariableType();

	/**
	 * Presence flags, one per attribute above. setAttribute turns a flag on after a successful
	 * parse, and no code in this class ever turns one back off.
	 */
	private boolean mHasAuiActive 		= false;
	private boolean mHasAuiColName 		= false;
	private boolean mHasAuiCursor		= false;
	private boolean mHasAuiCursor2		= false;
	private boolean mHasAuiDefaultValue = false;
	private boolean mHasAuiDialogType 	= false;
	private boolean mHasAuiDirty 		= false;
	private boolean mHasAuiFieldId 		= false;
	private boolean mHasAuiHidden 		= false;
	private boolean mHasAuiInclude		= false;
	private boolean mHasAuiName 		= false;
	private boolean mHasAuiNoEntry 		= false;
	private boolean mHasAuiNotNull 		= false;
	private boolean mHasAuiNumAlign		= false;
	private boolean mHasAuiRequired 	= false;
	private boolean mHasAuiScreenRecord = false;
	private boolean mHasAuiSqlTabName 	= false;
	private boolean mHasAuiSqlType 		= false;
	private boolean mHasAuiTabIndex		= false;
	private boolean mHasAuiTabIndexRt	= false;
	private boolean mHasAuiTag 			= false;
	private boolean mHasAuiText 		= false;
	private boolean mHasAuiTouched 		= false;
	private boolean mHasAuiUnhidable	= false;
	private boolean mHasAuiUnmovable	= false;
	private boolean mHasAuiUnsizable	= false;
	private boolean mHasAuiUnsortable	= false;
	private boolean mHasAuiValue		= false;
	private boolean mHasAuiVarType 		= false;

	/**
	 * Built in onAdded only for a field in a stacked layout, so it stays null in every other case.
	 */
	private FormFieldController mFormFieldController;
	/**
	 * Controller created by the child decoration in onAdded; it is null before onAdded runs,
	 * inside a navigator window, or when the node has no children.
	 */
	private AbstractController mFocusableController;
	/*
	 * CONSTRUCTORS
	 */
	public FormFieldNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public FormFieldNode(app='",app,"', idRef='",idRef,"', parent='",parent,"')");
	}

	/*
	 * OVERRIDE METHODS
	 */
    @Override
	public final NodeType getType() {
		return NodeType.FORM_FIELD;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		// Returns the shared static array itself rather than a copy, so a caller that writes into
		// it changes the list seen by every form field node.
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(AttributeType attr) {
        // The answer comes from the presence flag, not from the value, so an attribute explicitly
        // set to "0" still reports true.
        switch(attr) {
	        case ACTIVE: 		return mHasAuiActive;
			case COL_NAME: 		return mHasAuiColName;
			case CURSOR:		return mHasAuiCursor;
			case CURSOR2:		return mHasAuiCursor2;
	        case DEFAULT_VALUE: return mHasAuiDefaultValue;
	        case DIALOG_TYPE:	return mHasAuiDialogType;
	        case DIRTY:			return mHasAuiDirty;
	        case FIELD_ID: 		return mHasAuiFieldId;
	        case HIDDEN:		return mHasAuiHidden;
			case INCLUDE:		return mHasAuiInclude;
	        case NAME: 			return mHasAuiName;
			case NO_ENTRY:		return mHasAuiNoEntry;
	        case NOT_NULL:		return mHasAuiNotNull;
			case NUM_ALIGN:		return mHasAuiNumAlign;
	        case REQUIRED:		return mHasAuiRequired;
	        case SCREEN_RECORD: return mHasAuiScreenRecord;
	        case SQL_TAB_NAME: 	return mHasAuiSqlTabName;
	        case SQL_TYPE: 		return mHasAuiSqlType;
			case TAB_INDEX:		return mHasAuiTabIndex;
			case TAB_INDEX_RT:	return mHasAuiTabIndexRt;
	        case TAG: 			return mHasAuiTag;
	        case TEXT: 			return mHasAuiText;
	        case TOUCHED:		return mHasAuiTouched;
	        case UNHIDABLE:		return mHasAuiUnhidable;
	        case UNMOVABLE:		return mHasAuiUnmovable;
	        case UNSIZABLE:		return mHasAuiUnsizable;
			case UNSORTABLE:	return mHasAuiUnsortable;
			case VALUE: 		return mHasAuiValue;
	        case VAR_TYPE: 		return mHasAuiVarType;
        }
        // Attribute types not listed in this class, such as ones held by the base node, are
        // answered by the parent implementation.
        return super.hasAttribute(attr);
	}

	@Override
	public final String getAttribute(AttributeType attr) {
	    switch(attr) {
	        // Values are rendered in the same string forms setAttribute accepts: booleans as "1"
	        // or "0", integers in decimal (a cursor of 12 gives "12"), and enum-like types through
	        // getDvmName.
	        case ACTIVE: 		return mAuiActive ? "1" : "0";
			case COL_NAME: 		return mAuiColName;
			case CURSOR:		return Integer.toString(mAuiCursor);
			case CURSOR2:		return Integer.toString(mAuiCursor2);
	        case DEFAULT_VALUE: return mAuiDefaultValue;
	        case DIALOG_TYPE: 	return mAuiDialogType.getDvmName();
	        case DIRTY: 		return mAuiDirty ? "1" : "0";
	        case FIELD_ID: 		return Integer.toString(mAuiFieldId);
	        case HIDDEN:		return mAuiHidden.getDvmName();
			case INCLUDE:		return mAuiInclude;
	        case NAME: 			return mAuiName;
			case NO_ENTRY:		return mAuiNoEntry ? "1" : "0";
			case NOT_NULL:		return mAuiNotNull ? "1" : "0";
			case NUM_ALIGN:		return mAuiNumAlign ? "1" : "0";
			case REQUIRED:		return mAuiRequired ? "1" : "0";
			case SCREEN_RECORD:	return mAuiScreenRecord;
	        case SQL_TAB_NAME: 	return mAuiSqlTabName;
	        case SQL_TYPE: 		return mAuiSqlType;
			case TAB_INDEX:		return Integer.toString(mAuiTabIndex);
			case TAB_INDEX_RT:	return Integer.toString(mAuiTabIndexRt);
	        case TAG: 			return mAuiTag;
			case TEXT: 			return mAuiText;
	        case TOUCHED: 		return mAuiTouched ? "1" : "0";
			case UNHIDABLE:		return mAuiUnhidable ? "1" : "0";
			case UNMOVABLE:		return mAuiUnmovable ? "1" : "0";
			case UNSIZABLE:		return mAuiUnsizable ? "1" : "0";
			case UNSORTABLE:	return mAuiUnsortable ? "1" : "0";
			case VALUE: 		return mAuiValue;
	        case VAR_TYPE: 		return mAuiVarType.getDvmName();
	    }
	    // Reached only for attribute types without a case above.
	    return super.getAttribute(attr);
	}

	@Override
	public void setAttribute(AttributeType attr, String value) {
		// Each case parses the string into the typed field first and sets the presence flag
		// second.
		Log.v("public void setAttribute(attr='",attr,"', value='",value,"')");
        switch(attr) {
	        // Any nonzero integer counts as true, so "2" or "-1" both store true and getAttribute
	        // later returns "1", not the original text. A value that is not an integer makes
	        // Integer.parseInt throw NumberFormatException before the flag is set, and the call to
	        // the parent setAttribute below is then skipped as well.
	        case ACTIVE: 		mAuiActive = (Integer.parseInt(value) != 0);
	        					mHasAuiActive = true;
	        					break;
	        case COL_NAME: 		mAuiColName = value;
	        					mHasAuiColName = true;
	        					break;
	        // Cursor positions are taken as given, with no check against the text length; a
	        // negative number is stored unchanged.
	        case CURSOR:		mAuiCursor = Integer.parseInt(value);
	        					mHasAuiCursor = true;
	        					break;
	        case CURSOR2:		mAuiCursor2 = Integer.parseInt(value);
	        					mHasAuiCursor2 = true;
	        					break;
	        case DEFAULT_VALUE: mAuiDefaultValue = value;
	        					mHasAuiDefaultValue = true;
	        					break;
	        // Conversion is left to DialogType.fromDvmName; whatever it returns for an unknown
	        // name is what getAuiDialogType later reports.
	        case DIALOG_TYPE: 	mAuiDialogType = DialogType.fromDvmName(value);
	        					mHasAuiDialogType = true;
	        					break;
	        case DIRTY:			mAuiDirty = (Integer.parseInt(value) != 0);
								mHasAuiDirty = true;
	        					break;
	        case FIELD_ID: 		mAuiFieldId = Integer.parseInt(value);
	        					mHasAuiFieldId = true;
								break;
	        // The hidden state is kept as a Visibility rather than a boolean, and getAttribute
	        // writes it back with getDvmName.
	        case HIDDEN:		mAuiHidden = Visibility.fromDvmName(value);
	        					mHasAuiHidden = true;
								break;
	        case INCLUDE:		mAuiInclude = value;
	        					mHasAuiInclude = true;
								break;
	        // String attributes are stored by reference with no trimming or null check, so a null
	        // value makes the flag true while the stored value is null.
	        case NAME: 			mAuiName = value;
	        					mHasAuiName = true;
	        					break;
			case NO_ENTRY:		mAuiNoEntry = Integer.parseInt(value) != 0;
	        					mHasAuiNoEntry = true;
								break;
			case NOT_NULL:		mAuiNotNull = Integer.parseInt(value) != 0;
	        					mHasAuiNotNull = true;
								break;
			case NUM_ALIGN:		mAuiNumAlign = Integer.parseInt(value) != 0;
	        					mHasAuiNumAlign = true;
								break;
	        case REQUIRED:		mAuiRequired = (Integer.parseInt(value) != 0);
	        					mHasAuiRequired = true;
	        					break;
	        case SCREEN_RECORD:	mAuiScreenRecord = value;
								mHasAuiScreenRecord = true;
	        					break;
	        case SQL_TAB_NAME: 	mAuiSqlTabName = value;
	        					mHasAuiSqlTabName = true;
	        					break;
			case SQL_TYPE: 		mAuiSqlType = value;
	        					mHasAuiSqlType = true;
	        					break;
			case TAB_INDEX:		mAuiTabIndex = Integer.parseInt(value);
	        					mHasAuiTabIndex = true;
								break;
			case TAB_INDEX_RT:	mAuiTabIndexRt = Integer.parseInt(value);
	        					mHasAuiTabIndexRt = true;
								break;
	        case TAG: 			mAuiTag = value;
	        					mHasAuiTag = true;
	        					break;
			case TEXT: 			mAuiText = value;
	        					mHasAuiText = true;
	        					break;
	        case TOUCHED:		mAuiTouched = Integer.parseInt(value) != 0;
	        					mHasAuiTouched = true;
	        					break;
	        case UNHIDABLE:		mAuiUnhidable = Integer.parseInt(value) != 0;
	        					mHasAuiUnhidable = true;
								break;
	        case UNMOVABLE:		mAuiUnmovable = Integer.parseInt(value) != 0;
	        					mHasAuiUnmovable = true;
								break;
	        case UNSIZABLE:		mAuiUnsizable = Integer.parseInt(value) != 0;
	        					mHasAuiUnsizable = true;
								break;
			case UNSORTABLE:	mAuiUnsortable = Integer.parseInt(value) != 0;
	        					mHasAuiUnsortable = true;
								break;
			case VALUE: 		mAuiValue = value;
	        					mHasAuiValue = true;
	        					break;
	        // A new VariableType is built from the string each time, replacing the previous
	        // instance instead of updating it.
	        case VAR_TYPE: 		mAuiVarType = new VariableType(value);
	        					mHasAuiVarType = true;
	        					break;
	    }

	    // The parent is called for every attribute, including the ones handled above, and only
	    // after the local fields are updated, so base-class handling already sees the new local
	    // state.
	    super.setAttribute(attr, value);
	}

	/*
	 * GETTERS
	 */
	@Override
	public final boolean isAuiActive() {
		return mAuiActive;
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

	public final String getAuiScreenRecord() {
		return mAuiScreenRecord;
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
	public final String getAuiValue() {
		// The field's current value as a raw string; unlike the boolean and integer attributes, it
		// is never parsed.
		return mAuiValue;
	}

	@Override
	public VariableType getAuiVarType() {
		// Returns the stored VariableType object itself, so changes made through the returned
		// reference show up in later calls on this node.
		return mAuiVarType;
	}

	/*
	 * HAS METHODS
	 */
	@Override
	public final boolean hasAuiActive() {
		// Presence check for the active attribute; the has methods below all mirror the flags that
		// hasAttribute reads.
		return mHasAuiActive;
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

	public final boolean hasAuiScreenRecord() {
		return mHasAuiScreenRecord;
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
	public final boolean hasAuiValue() {
		return mHasAuiValue;
	}

	@Override
	public final boolean hasAuiVarType() {
		return mHasAuiVarType;
	}

	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");
		// A null result means no window ancestor was found, and the field is then treated like one
		// outside a navigator, so controllers are still built.
		WindowNode window = getAncestor(WindowNode.class);
		// Fields inside a navigator window get no controllers
		if ((window == null) || (window.getAuiWindowType() != WindowType.NAVIGATOR)) {
	        // Without at least one child, neither controller is created and getController returns
	        // null.
	        if (this.getChildCount() > 0) {
				// The form field controller is created before the child type check below, so if
				// that check throws, this field has already been assigned.
				if (this.isInStackedLayout()) {
					mFormFieldController = new FormFieldController(this);
				}
	            // Only the first child is used as the decoration; any later children play no part
	            // in building controllers.
	            AbstractNode child = this.getChild(0);
	            if (!(child instanceof AbstractDecorationNode)) {
	                // Fails loudly instead of casting, and names the offending class in the
	                // message so a wrong tree shape is easy to trace.
	                throw new java.lang.RuntimeException("Child node must inherit AbstractDecorationNode. Child node class is '" + child.getClass().getName() + "'");
	            }
	            AbstractDecorationNode decoration = (AbstractDecorationNode) child;
	            // This node is passed twice, as both arguments the decoration's createController
	            // takes, and the result becomes the controller that getController returns.
	            mFocusableController = decoration.createController(this, this);
	        }
		}
	}

	public FormFieldController getFormFieldController() {
		// May be null; see the field comment for when it is built.
		return mFormFieldController;
	}

	@Override
	public final AbstractController getController() {
		// Returns the decoration-built controller, not the form field controller; the two are
		// created separately in onAdded.
		return mFocusableController;
	}

	@Override
	public void onSetAttributes(List<AttributeType> attributes) {
		Log.v("public void onSetAttributes(attributes='",attributes,"')");
		// The controller is notified before the parent's handling runs, and nodes without a form
		// field controller skip straight to the parent.
		if (getFormFieldController() != null) {
			getFormFieldController().onSetAttributes(attributes);
		}
		super.onSetAttributes(attributes);
	}

	@Override
	public boolean canTakeFullScreen() {
		Log.v("public boolean canTakeFullScreen()");
		boolean canTakeFullScreen = false;
		// The cast runs before the null check, so a first child that is not a decoration raises
		// ClassCastException here. The null check only covers getChild returning null, in which
		// case the method answers false.
		AbstractDecorationNode decoration = (AbstractDecorationNode)getChild(0);
		if (decoration != null) {
			canTakeFullScreen = decoration.canFormFieldTakeFullScreen();
		}
		return canTakeFullScreen;
	}
}
