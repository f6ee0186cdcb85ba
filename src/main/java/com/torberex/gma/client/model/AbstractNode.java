/*
 * Models one node of the user-interface tree the DVM describes, together with enums that turn the
 * DVM's full or abbreviated names into constants. createNode maps a NodeType to its subclass, and
 * the AbstractNode constructor attaches each new node to a non-null parent, which registers it
 * with the NodesManager of the parent's Application. Child and descendant queries walk the shared
 * mChildren lists. For styles, updateStylesMapping first fills mPseudoSelectorStyleNodes from the
 * StyleListNode under the UserInterfaceNode; getStyleAttributeString then reads that map and falls
 * back to ancestors. The same tree is saved to and restored from Android Bundles, and written as
 * XML through an XmlSerializer.
 */
package com.torberex.gma.client.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.NodesManager;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.core.android.FilteredIterator;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ColorHelper;
import com.torberex.gma.vm.DvmEvents;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Base of every node type in the tree. The base hasAttribute, getAttribute, setAttribute and
 * getController do nothing or return false or null. A subclass must override them before its
 * attributes can be saved, serialized or styled, and before its controller gets any of the events
 * forwarded below.
 */
@SuppressWarnings("ALL")
public abstract class AbstractNode implements INode {

	public static final int INTERNAL_NODE_ID_START = -1000000;

    //<editor-fold desc="Interfaces & Callbacks">
	public interface IConditionCallback {
		/**
		 * Used by getChildCountWithCondition, getChildWithCondition and
		 * getChildPositionWithConditions. A node passes only when every supplied callback returns
		 * true, so passing no callbacks accepts every node of the requested type.
		 */
		boolean check(AbstractNode node);
	}

    /**
     * Held in mOnChildrenChangedCallback from registerForChildrenChanges until
     * unregisterFromChildrenChanged, and exposed through getOnChildrenChangedCallback.
     */
    public interface OnChildrenChangedCallback {
        void onChanged();
    }
    //</editor-fold>

    //<editor-fold desc="Nested classes : Unknown">
	private class UnknownAttribute {
		/**
		 * Name/value pair for an attribute kept by name only. Pairs are kept in insertion order in
		 * mUnknownAttributes, and toXml and onSaveInstanceState write them out unchanged.
		 */
		private final String mName;
		private final String mValue;

		UnknownAttribute(String name, String value) {
			mName = name;
			mValue = value;
        }

        public final String getName() {
            return mName;
        }

        public final String getValue() {
            return mValue;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Enums : Definition — Generic">
    public enum NodeType {
        /**
         * Each constant pairs the DVM's full node name with its abbreviation, and both go into
         * mLookup, so fromDvmName accepts either spelling. UNKNOWN has neither and is only reached
         * as the fallback. Constants with a null abbreviation, such as CONNECTION and
         * DATE_TIME_EDIT, can be found only by their full name, and getDvmAbbrev reports that full
         * name.
         */
        UNKNOWN(null, null),
        ACTION("Action", "A"),
        ACTION_DEFAULT("ActionDefault", "AD"),
        ACTION_DEFAULT_LIST("ActionDefaultList", "ADL"),
        AGGREGATE("Aggregate", "Ag"),
        BUTTON("Button", "B"),
        BUTTON_EDIT("ButtonEdit", "BE"),
        CANVAS("Canvas", "Cv"),
        CANVAS_ARC("CanvasArc", "CA"),
        CANVAS_CIRCLE("CanvasCircle", "CC"),
        CANVAS_LINE("CanvasLine", "CL"),
        CANVAS_OVAL("CanvasOval", "CO"),
        CANVAS_POLYGON("CanvasPolygon", "CPo"),
        CANVAS_RECTANGLE("CanvasRectangle", "CR"),
        CANVAS_TEXT("CanvasText", "CT"),
        CHECK_BOX("CheckBox", "Ch"),
        COMBO_BOX("ComboBox", "Co"),
        CONFIG("Config", "Cfg"),
        CONNECTION("Connection", null),
        /**
         * When the full name and the abbreviation are the same text, the static block puts the
         * same key twice with the same constant, so the map holds a single entry.
         */
        COMPLETER("Completer", "Completer"),
        DATE_EDIT("DateEdit", "DE"),
        DATE_TIME_EDIT("DateTimeEdit", null),
        DEFAULT_ACTIONS("DefaultActions", "DA"),
        DIALOG("Dialog", "D"),
        DIALOG_EVENT("DialogEvent", "DEv"),
        DIALOG_INFO("DialogInfo", "DI"),
        DRAG_DROP_INFO("DragDropInfo", "DDI"),
        EDIT("Edit", "E"),
        FIELD_INFO("FieldInfo", "FI"),
        FOLDER("Folder", "Fl"),
        FORM("Form", "F"),
        FORM_FIELD("FormField", "FF"),
        FUNCTION_CALL("FunctionCall", "FC"),
        FUNCTION_CALL_PARAMETER("FunctionCallParameter", "FCP"),
        GRID("Grid", "Gi"),
        GROUP("Group", "G"),
        H_BOX("HBox", "HB"),
        H_LINE("HLine", "HL"),
        IDLE_ACTION("IdleAction", "IA"),
        IMAGE("Image", "Img"),
        IMAGE_FONTS("ImageFonts", "ImageFonts"),
        IMAGE_FONT("ImageFont", "ImageFont"),
        ITEM("Item", "I"),
        LABEL("Label", "L"),
        LINK("Link", "Li"),
        MATRIX("Matrix", "Ma"),
        MENU("Menu", "M"),
        MENU_ACTION("MenuAction", "MA"),
        MESSAGE("Message", "Msg"),
        PAGE("Page", "P"),
        PHANTOM_COLUMN("PhantomColumn", "PhC"),
        PHANTOM_EDIT("PhantomEdit", "PE"),
        PHANTOM_FORM_FIELD("PhantomFormField", "PFF"),
        PHANTOM_MATRIX("PhantomMatrix", "PMa"),
        PROGRESS_BAR("ProgressBar", "PB"),
        PROPERTY("Property", "Pr"),
        PROPERTY_ARRAY("PropertyArray", "PA"),
        PROPERTY_DICT("PropertyDict", "PD"),
        RADIO_GROUP("RadioGroup", "RG"),
        RECORD_VIEW("RecordView", "RV"),
        RECTANGLE("Rectangle", "Re"),
        ROW_INFO("RowInfo", "RI"),
        ROW_INFO_LIST("RowInfoList", "RIL"),
        SCREEN("Screen", "Scr"),
        SCROLL_AREA("ScrollArea", "SAr"),
        SCROLL_GRID("ScrollGrid", "SGi"),
        SLIDER("Slider", "Sli"),
        SPACER_ITEM("SpacerItem", "SI"),
        SPIN_EDIT("SpinEdit", "SE"),
        STACK("Stack", "Stack"),
        START_MENU("StartMenu", "SM"),
        START_MENU_COMMAND("StartMenuCommand", "SMC"),
        START_MENU_GROUP("StartMenuGroup", "SMG"),
        START_MENU_SEPARATOR("StartMenuSeparator", "SMS"),
        STYLE("Style", "S"),
        STYLE_ATTRIBUTE("StyleAttribute", "SA"),
        STYLE_LIST("StyleList", "SL"),
        TABLE("Table", "Ta"),
        TABLE_ACTION("TableAction", "RA"),
        TABLE_ACTIONS("TableActions", "RAs"),
        TABLE_COLUMN("TableColumn", "TC"),
        TEXT_EDIT("TextEdit", "TxE"),
        TIME_EDIT("TimeEdit", "TiE"),
        TOOL_BAR("ToolBar", "TB"),
        TOOL_BAR_ITEM("ToolBarItem", "TBI"),
        TOOL_BAR_SEPARATOR("ToolBarSeparator", "TBS"),
        TOP_MENU("TopMenu", "TM"),
        TOP_MENU_COMMAND("TopMenuCommand", "TMC"),
        TOP_MENU_GROUP("TopMenuGroup", "TMG"),
        TOP_MENU_SEPARATOR("TopMenuSeparator", "TMS"),
        TREE_INFO("TreeInfo", "TIn"),
        TREE_ITEM("TreeItem", "TIt"),
        USER_INTERFACE("UserInterface", "UI"),
        V_BOX("VBox", "VB"),
        VALUE("Value", "V"),
        VALUE_LIST("ValueList", "VL"),
        WEB_COMPONENT("WebComponent", "WC"),
        WINDOW("Window", "W"),
        XEDIT("XEdit", "XEdit");
        
		private final String mDvmName;
		private final String mDvmAbbrev;
		
        /**
         * Enum static fields are initialised only after all constants are built, so a constructor
         * cannot fill this map. The static block below fills it once the constants exist.
         */
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, NodeType> mLookup = new HashMap<>();

		static {
			// If one constant's full name ever equalled another's abbreviation, the later put in
			// declaration order would win, and the earlier constant could no longer be found by
			// that key.
			for (NodeType attr : values()) {
				if (attr.mDvmName != null) {
					mLookup.put(attr.mDvmName, attr);
				}
				if (attr.mDvmAbbrev != null) {
					mLookup.put(attr.mDvmAbbrev, attr);
				}
			}
		}
		
		NodeType(String name, String abbrev) {
			mDvmName = name;
			mDvmAbbrev = abbrev;
		}
		
		/**
		 * UNKNOWN reports "Unknown" instead of null, which keeps getTypeString and the XML tag
		 * names non-null for nodes of unrecognised type.
		 */
		public final String getDvmName() {
			return (mDvmName == null ? "Unknown" : mDvmName);
		}
		
		/**
		 * Falls back to the full name, then to "Unknown". onSaveInstanceState stores this value
		 * under "_type" and fromDvmName reads it back, so the round trip works whichever form is
		 * returned.
		 */
		public final String getDvmAbbrev() {
			if (mDvmAbbrev == null) {
				return (mDvmName == null ? "Unknown" : mDvmName);
			}
			
			return mDvmAbbrev;
		}
		
		/**
		 * Lookup is exact and case-sensitive: "Button" and "B" both give BUTTON, while "button" or
		 * a null name gives UNKNOWN.
		 */
		public static NodeType fromDvmName(String name) {
			NodeType type = mLookup.get(name);
			
			if (type == null) {
				return UNKNOWN;
			}
			
			return type;
		}
		
	}

	/**
	 * Same name/abbreviation scheme as NodeType, keyed by attribute name. Unlike NodeType, UNKNOWN
	 * keeps a null name here, so getDvmName and getDvmAbbrev both return null for it.
	 */
	public enum AttributeType {
		UNKNOWN(null, null),
		ACCELERATOR_KEY1("acceleratorKey1", "aK1"),
		ACCELERATOR_KEY3("acceleratorKey3", "aK3"),
		ACCELERATOR_NAME("acceleratorName", "aN"),
		ACCELERATOR_NAME2("acceleratorName2", "aN2"),
		ACCELERATOR_NAME3("acceleratorName3", "aN3"),
		ACCELERATOR_NAME4("acceleratorName4", "aN4"),
		ACCESSORY_TYPE("accessoryType", "at"),
		ACTION("action", "an"),
		ACTION_IMAGE("actionImage", "actionImage"),
		ACTION_TEXT("actionText", "actionText"),
		ACTION_ACTIVE("actionActive", "aa"),
		ACTION_ID_REF("actionIdRef", "actionIdRef"),
		ACTIVE("active", "a"),
		AGGREGATE_TEXT("aggregateText", "aTx"),
		AGGREGATE_TYPE("aggregateType", "aTp"),
		AGGREGATE_VALUE("aggregateValue", "aV"),
		ANCHOR("anchor", "anc"),
		AUTO_NEXT("autoNext", "auN"),
		AUTO_SCALE("autoScale", "auS"),
		BLINK("blink", "bl"),
		BOLD("bold", "bo"),
		BORDER("border", "bd"),
		BUFFER_SIZE("bufferSize", "bS"),
		/**
		 * An attribute with a null abbreviation, like this one, is matched on input and keyed in
		 * saved Bundles under its full name only.
		 */
		BUILD("build", null),
		BUTTON_TEXT_HIDDEN("buttonTextHidden", "bTH"),
		CENTURY("century", "cent"),
		CHAR_LENGTH_SEMANTICS("charLengthSemantics", null),
		CLASS_NAME("className", "cN"),
		CLICKED_CANVAS_ITEM_ID("clickedCanvasItemId", "cCII"),
		CLONE_COLUMNS("cloneColumns", "clCol"),
		CLONE_COUNT("cloneCount", "clCou"),
		COL_NAME("colName", "colN"),
		COLOR("color", "c"),
		COLOR_CONDITION("colorCondition", null),
		COLUMN_COUNT("columnCount", "colC"),
		COMMENT("comment", "cm"),
		COMMENT_LINE("commentLine", "cL"),
		COMMENT_LINE_HIDDEN("commentLineHidden", "cLH"),
		COMPONENT_TYPE("componentType", "cpT"),
		COMPRESS("compress", null),
		COMPRESSION("compression", null),
		CONFIG("config", "cfg"),
		CONTAINER("container", "cont"),
		CONTEXT_MENU("contextMenu", "cM"),
		COUNT("count", "cnt"),
		CURRENT_COLUMN("currentColumn", "cC"),
		CURRENT_PARENT_ROW("currentParentRow", "cPR"),
		CURRENT_ROW("currentRow", "cR"),
		CURRENT_WINDOW("currentWindow", "cW"),
		CURSOR("cursor", "cu"),
		CURSOR2("cursor2", "cu2"),
		DATA_TYPE("dataType", "dtT"),
		DB_CENTURY("dbCentury", "dbC"),
		DB_DATE("dbDate", "dbD"),
		DECIMAL_SEPARATOR("decimalSeparator", "dS"),
		DEFAULT_VALUE("defaultValue", null),
		DEFAULT_VIEW("defaultView", "dV"),
		DELIMITERS("delimiters", "dlim"),
		DETAIL_ACTION("detailAction", "detailAction"),
		DIALOG_EVENT_TYPE("dialogEventType", "dET"),
		DIALOG_TYPE("dialogType", "dT"),
		DIAMETER("diameter", "dia"),
		DIM("dim", null),
		DISCLOSURE_INDICATOR("disclosureIndicator", "dI"),
		DIRTY("dirty", null),
		DISABLED("disabled", "d"),
		DND_ACCEPTED("dndAccepted", "dnA"),
		DND_BUFFER("dndBuffer", "dnB"),
		DND_CAN_COPY("dndCanCopy", "dnCC"),
		DND_CAN_MOVE("dndCanMove", "dnCM"),
		DND_FEEDBACK("dndFeedback", "dnF"),
		DND_ID_REF("dndIdRef", "dnIR"),
		DND_MIME_TYPES("dndMimeTypes", "dnMT"),
		DND_OPERATION("dndOperation", "dnO"),
		DND_REQUIRED_MIME_TYPE("dndRequiredMimeType", "dnRMT"),
		DOUBLE_CLICK("doubleClick", "dblC"),
		ENCAPSULATION("encapsulation", null),
		ENCODING("encoding", null),
		END_X("endX", "eX"),
		END_Y("endY", "eY"),
		ERROR_LINE("errorLine", "eL"),
		EXEC("exec", null),
		EXPANDED("expanded", "ex"),
		EXPANDED_COLUMN("expandedColumn", "exC"),
		EXTENT_DEGREES("extentDegrees", "extDg"),
		FIELD_ID("fieldId", "fId"),
		FIELD_ID_REF("fieldIdRef", "fIdR"),
		FIELD_ORDER("fieldOrder", "fO"),
		FIELD_SELECTION("fieldSelection", "fS"),
		FILE_NAME("fileName", null),
		FILETRANSFER("filetransfer", null),
		FILL_COLOR("fillColor", "fC"),
		FILTER("filter", "filter"),
		FOCUS("focus", "foc"),
		FOCUS_ON_FIELD("focusOnField", "focusOnField"),
		FONT_PITCH("fontPitch", "fP"),
		FORM_LINE("formLine", "fL"),
		FORMAT("format", "fmt"),
		GRID_CHILDREN_IN_PARENT("gridChildrenInParent", "gCIP"),
		GRID_HEIGHT("gridHeight", "gH"),
		GRID_WIDTH("gridWidth", "gW"),
		HAS_CHILDREN("hasChildren", "hC"),
		HEIGHT("height", "h"),
		HELP_NUM("helpNum", "hNm"),
		HIDDEN("hidden", "hi"),
		HREF("href", "href"),
        ID_COLUMN("idColumn", "idC"),
		IMAGE("image", "im"),
		IMAGE_COLLAPSED("imageCollapsed", "imCp"),
		IMAGE_COLUMN("imageColumn", "imCm"),
		IMAGE_EXPANDED("imageExpanded", "imE"),
		IMAGE_LEAF("imageLeaf", "imL"),
		INCLUDE("include", "inc"),
		INITIALIZER("initializer", null),
		INPUT_WRAP("inputWrap", null),
		INTERFACE_VERSION("interfaceVersion", null),
		IS_HOT_KEY("isHotKey", "isHK"),
		IS_NODE_COLUMN("isNodeColumn", "iNC"),
        IS_NULL("isNull", "isN"),
		IS_PASSWORD("isPassword", "isPw"),
		IS_SYSTEM("isSystem", "isS"),
		IS_TREE("isTree", "iT"),
		IS_TIMER("isTimer", "isTimer"),
		JUSTIFY("justify", "j"),
		KEYBOARD_HINT("keyboardHint", "kh"),
		MAX_LENGTH("maxLength", "mxL"),
		MENU_LINE("menuLine", "menL"),
		MESSAGE_LINE("messageLine", "msgL"),
		MIN_HEIGHT("minHeight", "mnH"),
		MIN_WIDTH("minWidth", "mnW"),
		MODULE_NAME("moduleName", "modN"),
		MULTI_ROW_SELECTION("multiRowSelection", "mRS"),
		NAME("name", "n"),
		NO_ENTRY("noEntry", "nE"),
		NO_FILTER("noFilter", "noFilter"),
		NODE_ID_REF("nodeIdRef", "nId"),
		NOT_NULL("notNull", "nN"),
		NOT_EDITABLE("notEditable", "notEditable"),
		NUM_ALIGN("numAlign", "nA"),
		OFFSET("offset", "off"),
		ORIENTATION("orientation", "or"),
		PAGE_SIZE("pageSize", "pgS"),
		PARAM_COUNT("paramCount", "parC"),
		PARENT("parent", "pa"),
		PARENT_ID_COLUMN("parentIdColumn", "pIC"),
		PICTURE("picture", "pic"),
		PLACEHOLDER("placeholder", "ph"),
		POS_X("posX", "pX"),
		POS_Y("posY", "pY"),
		PROC_ID("procId", null),
		PROC_ID_PARENT("procIdParent", "procIdP"),
		PROC_ID_WAITING("procIdWaiting", null),
		PROGRAM("program", null),
		PROMPT_LINE("promptLine", "prL"),
		PROTOCOL_VERSION("protocolVersion", null),
		QUERY_EDITABLE("queryEditable", "quE"),
		REQUIRED("required", "req"),
		RENDERING("rendering", "rendering"),
		RETURN_COUNT("returnCount", "retC"),
		REVERSE("reverse", "r"),
		ROW("row", null),
		ROW_BOUND("rowBound", null),
		RUNTIME_STATUS("runtimeStatus", "rtS"),
		RUNTIME_VERSION("runtimeVersion", null),
		SAMPLE("sample", "sam"),
		SCREEN_RECORD("screenRecord", "sr"),
		SCROLL("scroll", "scr"),
		SCROLL_BARS("scrollBars", "scrB"),
		SELECTED("selected", "seld"),
		SELECTION("selection", "sel"),
		SHIFT("shift", "sh"),
		SIZE("size", "si"),
		SIZE_POLICY("sizePolicy", "sP"),
		SORT_COLUMN("sortColumn", "soC"),
		SORT_TYPE("sortType", "soT"),
		SPACING("spacing", "spac"),
		SPLITTER("splitter", "spl"),
		SQL_DB_NAME("sqlDbName", "sqD"),
		SQL_TAB_NAME("sqlTabName", "sqT"),
		SQL_TYPE("sqlType", "sqTy"),
		START_DEGREES("startDegrees", "stD"),
		START_X("startX", "sX"),
		START_Y("startY", "sY"),
		STEP("step", "st"),
		STEP_X("stepX", "stX"),
		STEP_Y("stepY", "stY"),
		STRETCH("stretch", "str"),
		STYLE("style", "s"),
		TAB_INDEX("tabIndex", "tI"),
		TAB_INDEX_RT("tabIndexRt", "tr"),
		TAB_NAME("tabName", "tN"),
		TAG("tag", "ta"),
		TEXT("text", "t"),
		THOUSANDS_SEPARATOR("thousandsSeparator", "thS"),
		TIMEOUT("timeout", "ti"),
		TOUCHED("touched", null),
		TTY_ATTR("ttyAttr", "ttA"),
		TYPE("type", "ty"),
		UI_MODE("uiMode", "uiM"),
		UNDERLINE("underline", "ul"),
		UNHIDABLE("unhidable", "uh"),
		UNHIDABLE_COLUMNS("unhidableColumns", "uhC"),
		UNMOVABLE("unmovable", "unm"),
		UNMOVABLE_COLUMNS("unmovableColumns", "unmC"),
		UNSIZABLE("unsizable", "unsz"),
		UNSIZABLE_COLUMNS("unsizableColumns", "unszC"),
		UNSORTABLE("unsortable", "unso"),
		UNSORTABLE_COLUMNS("unsortableColumns", "unsoC"),
		VALIDATE("validate", "vd"),
		VALUE("value", "v"),
		VALUE_CHECKED("valueChecked", "vC"),
		VALUE_MAX("valueMax", "vMax"),
		VALUE_MIN("valueMin", "vMin"),
		VALUE_UNCHECKED("valueUnchecked", "vU"),
		VAR_TYPE("varType", "vt"),
		VERIFY("verify", "vfy"),
		VERSION("version", "vers"),
		VISIBLE_ID("visibleId", "vI"),
		WAITING("waiting", null),
		WANT_FIXED_PAGE_SIZE("wantFixedPageSize", "wFP"),
		WANT_RETURNS("wantReturns", "wR"),
		WANT_TABS("wantTabs", "wT"),
		WIDTH("width", "w"),
		WINDOW_STYLE("windowStyle", "wS"),
		WINDOW_TYPE("windowType", "wt"),
		XY_LIST("xyList", "xyL"),
		FRONT_END_ID("frontEndID", null);
		
		private final String mDvmName;
		private final String mDvmAbbrev;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, AttributeType> mLookup = new HashMap<>();

		static {
			for (AttributeType attr : values()) {
				if (attr.mDvmName != null) {
					mLookup.put(attr.mDvmName, attr);
				}
				if (attr.mDvmAbbrev != null) {
					mLookup.put(attr.mDvmAbbrev, attr);
				}
			}
		}
			
		AttributeType(String name, String abbrev) {
			mDvmName = name;
			mDvmAbbrev = abbrev;
		}
		
		public final String getDvmName() {
			return (mDvmName);
		}
		
		/**
		 * The abbreviation is the Bundle key used by onSaveInstanceState and
		 * onRestoreInstanceState, so changing one changes where a saved value is written and
		 * looked for.
		 */
		public final String getDvmAbbrev() {
			if (mDvmAbbrev == null) {
				return (mDvmName);
			}
			
			return mDvmAbbrev;
		}
		
		/**
		 * For example "text" and "t" both give TEXT; an unmatched or null name gives UNKNOWN.
		 */
		public static AttributeType fromDvmName(String name) {
			AttributeType type = mLookup.get(name);

            if (type == null) {
                return UNKNOWN;
            }

            return type;
		}
		
	}

	/**
	 * This and every other enum here that has setDvmName follow one pattern: a static map from DVM
	 * text to constant, with fromDvmName returning UNKNOWN for text the map lacks.
	 */
	public enum AccessoryType {
		UNKNOWN(null),
		CHECKMARK("checkmark"),
		DETAIL_BUTTON("detailButton"),
		DISCLOSURE_INDICATOR("disclosureIndicator");
		
		private String mDvmName;

        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, AccessoryType> mLookup = new HashMap<>();

		static {
			// UNKNOWN's name is null at this point, so it is stored under the null key, which
			// HashMap allows; fromDvmName(null) therefore finds UNKNOWN directly in the map.
			for (AccessoryType attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}

        AccessoryType(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static AccessoryType fromDvmName(String name) {
			AccessoryType item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}

    /**
     * Has no lookup map or fromDvmName, so it only converts from constant to DVM text through
     * getDvmName; NONE gives the empty string.
     */
    public enum SelectionMode {
        UNKNOWN(null),
        NONE(""),
        SET("set"),
        UNSET("unset"),
        EXTEND("exset");

        private final String mDvmName;

        SelectionMode(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

    }

	public enum TextJustify {
		UNKNOWN(null),
		LEFT("left"),
		CENTER("center"),
		RIGHT("right");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, TextJustify> mLookup = new HashMap<>();

		static {
			for (TextJustify attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}

        TextJustify(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static TextJustify fromDvmName(String name) {
			TextJustify item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}

	}
	
	/**
	 * Each colour carries its DVM name and a "#rrggbb" value, and both are indexed. DEFAULT and
	 * BLACK share "#000000"; BLACK is put later, so it owns that RGB key and
	 * fromRGBStrict("#000000") gives BLACK. UNKNOWN sits under the null key in both maps.
	 */
	public enum Color {
        DEFAULT("", "#000000"),
        WHITE("white", "#ffffff"),
        BLACK("black", "#000000"),
        BLUE("blue", "#0000ff"),
        CYAN("cyan", "#00ffff"),
        DARKGRAY("darkgray", "#a9a9a9"),
        DARKBLUE("darkblue", "#00008b"),
        DARKCYAN("darkcyan", "#008b8b"),
        DARKMAGENTA("darkmagenta", "#8b008b"),
        DARKOLIVE("darkolive", "#505000"),
        DARKGREEN("darkgreen", "#006400"),
        DARKTEAL("darkteal", "#005050"),
        DARKRED("darkred", "#8b0000"),
        DARKORANGE("darkorange", "#ff8c00"),
        DARKYELLOW("darkyellow", "#aaaa00"),
        GREEN("green", "#008000"),
        GRAY("gray", "#808080"),
        LIGHTGRAY("lightgray", "#d3d3d3"),
        LIGHTBLUE("lightblue", "#add8e6"),
        LIGHTCYAN("lightcyan", "#e0ffff"),
        LIGHTMAGENTA("lightmagenta", "#ffc0ff"),
        LIGHTOLIVE("lightolive", "#aaaa44"),
        LIGHTGREEN("lightgreen", "#90ee90"),
        LIGHTTEAL("lightteal", "#33cccc"),
        LIGHTRED("lightred", "#ff8080"),
        LIGHTORANGE("lightorange", "#ffcc00"),
        LIGHTYELLOW("lightyellow", "#ffffe0"),
        MAGENTA("magenta", "#ff00ff"),
        OLIVE("olive", "#808000"),
        ORANGE("orange", "#ffa500"),
        RED("red", "#ff0000"),
        TEAL("teal", "#008080"),
        YELLOW("yellow", "#ffff00"),
        UNKNOWN(null, null);

        private final String mDvmName;
        public String mColorRGB;

        @SuppressLint("UseSparseArrays") private static final HashMap<String, Color> mLookupNames = new HashMap<>();
        @SuppressLint("UseSparseArrays") private static final HashMap<String, Color> mLookupRGB = new HashMap<>();

        static {
            for (Color attr : values()) {
                mLookupNames.put(attr.getDvmName(), attr);
                mLookupRGB.put(attr.getColorRGB(), attr);
            }
        }

        Color(String name, String textColorRgb) {
            mDvmName = name;
            mColorRGB = textColorRgb;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public String getColorRGB() {
            return mColorRGB;
        }

        /**
         * Lower-cases the name with the default locale before the lookup, so "RED" and "Red" both
         * give RED. An unmatched name gives null, and a null name throws NullPointerException from
         * toLowerCase.
         */
        public static Color fromDvmNameStrict(String name) {
            return mLookupNames.get(name.toLowerCase(Locale.getDefault()));
        }

        /**
         * The map holds lower-case hex text, so "#FF0000" matches RED once lower-cased; any other
         * text gives null.
         */
        public static Color fromRGBStrict(String rgb) {
            return mLookupRGB.get(rgb.toLowerCase(Locale.getDefault()));
        }

        /**
         * Resolution order is name, then RGB, then a free-form hex value, then BLACK. For example
         * "Blue" gives BLUE, "#00FFFF" gives CYAN through the RGB map, "#123456" gives UNKNOWN
         * carrying that text when ColorHelper.isHexColor accepts it, and "purple" gives BLACK. A
         * null name throws from fromDvmNameStrict.
         */
        public static Color fromDvmName(String name) {
            // Test in color names
            Color color = fromDvmNameStrict(name);

            if (color == null) {
                // Test in RGB format in case of the hex values are "#000000" for Black
                color = fromRGBStrict(name);
            }

            // Test if value is an unknown hex color
            if (color == null && ColorHelper.isHexColor(name)) {
                color = UNKNOWN;
                color.mColorRGB = name;
            }

            if (color == null) {
                // Default color
                color = Color.BLACK;
            }

            return color;
        }

        /**
         * Color.parseColor turns "#rrggbb" into an opaque ARGB int, so "#ff0000" gives 0xFFFF0000.
         * It throws IllegalArgumentException for text it cannot parse.
         */
        public int getColorId() {
            return android.graphics.Color.parseColor(getColorRGB());
        }

        /**
         * For StyleHelper.From.ATTRIBUTE, WHITE is drawn as black. Every other colour, and every
         * other source, uses the colour's own RGB value.
         */
        public int getColorId(StyleHelper.From from) {
            switch (from) {
                case ATTRIBUTE:
                    if (this == Color.WHITE) {
                        return android.graphics.Color.parseColor("#000000");
                    }
                    break;
                default:
                    return android.graphics.Color.parseColor(getColorRGB());
            }
            return android.graphics.Color.parseColor(getColorRGB());
        }
    }
	
	/**
	 * Each size is a multiplier on the device's default text size from ActivityHelper; DEFAULT,
	 * the empty name, is a factor of 1.
	 */
	public enum FontSize {
        DEFAULT("", 1.0f),
        XX_SMALL("xx-small", 0.6f),
        X_SMALL("x-small", 0.8f),
        SMALL("small", 0.9f),
        MEDIUM("medium", 1.1f),
        LARGE("large", 1.5f),
        X_LARGE("x-large", 2.0f),
        XX_LARGE("xx-large", 3.0f);

		private final String mDvmName;
		private final float mConstant;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, FontSize> mLookup = new HashMap<>();

		static {
			for (FontSize attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		FontSize(String name, float constant) {
			mDvmName = name;
			mConstant = constant;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public float getConstant() {
			return mConstant;
		}

		/**
		 * With a default size of 14, LARGE gives 1.5 × 14 = 21.0 and X_SMALL gives 0.8 × 14 ≈
		 * 11.2.
		 */
		public float getValue(Context context) {
			int defaultFontSize = ActivityHelper.getDefaultTextSize(context);

			return (mConstant * ((float) defaultFontSize));
		}

		/**
		 * Every constant has a non-null name, so an unknown or null name finds nothing and yields
		 * DEFAULT; this enum has no UNKNOWN constant.
		 */
		public static FontSize fromDvmName(String name) {
			FontSize fontSize = mLookup.get(name);
			
			if (fontSize != null) {
				return fontSize;
			}
			
			return FontSize.DEFAULT;
		}

		/**
		 * Inverts getValue by comparing value / default exactly against each factor. With a
		 * default of 10, 15 gives 1.5 and matches LARGE, while 16 gives 1.6 and falls back to
		 * DEFAULT. A default of 0 makes the ratio infinite or NaN, which matches nothing.
		 */
		public static FontSize fromValue(Context context, float value) {
			int defaultFontSize = ActivityHelper.getDefaultTextSize(context);

            for (FontSize fontSize : FontSize.values()) {
                if ((value / (float) defaultFontSize) == fontSize.getConstant()) {
                    return fontSize;
                }
            }

			return FontSize.DEFAULT;
		}

	}

    /**
     * The DVM sends visibility as the digit strings "0", "1" and "2", which this enum maps to
     * named states.
     */
    public enum Visibility {
        UNKNOWN(null),
        VISIBLE("0"),
        HIDDEN_BY_PROGRAM("1"),
        HIDDEN_BY_USER("2");

        private String mDvmName;

        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, Visibility> mLookup = new HashMap<>();

        static {
            for (Visibility attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        Visibility(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static Visibility fromDvmName(String name) {
            Visibility item = mLookup.get(name);

            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }

    }

    public enum FontPitch {
        UNKNOWN(null),
        DEFAULT("default"),
        FIXED("fixed"),
        VARIABLE("variable");

        private String mDvmName;

        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, FontPitch> mLookup = new HashMap<>();

        static {
            for (FontPitch attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        FontPitch(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static FontPitch fromDvmName(String name) {
            FontPitch item = mLookup.get(name);

            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }

    }

    /**
     * NONE is the empty string, so an empty sort attribute maps to NONE, while null or
     * unrecognised text maps to UNKNOWN.
     */
    public enum SortType {
        UNKNOWN(null),
        NONE(""),
        ASCENDING("asc"),
        DESCENDING("desc");

        private String mDvmName;

        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, SortType> mLookup = new HashMap<>();

        static {
            for (SortType attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        SortType(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static SortType fromDvmName(String name) {
            SortType item = mLookup.get(name);

            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

	/**
	 * Values of this enum are passed down the whole tree by onRuntimeStatusUpdated.
	 */
	public enum RuntimeStatus {
		UNKNOWN(null),
		INTERACTIVE("interactive"),
		PROCESSING("processing"),
		CHILD_START("childstart");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, RuntimeStatus> mLookup = new HashMap<>();
		
		static {
			for (RuntimeStatus attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		RuntimeStatus(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static RuntimeStatus fromDvmName(String name) {
			RuntimeStatus item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
	
	public enum Spacing {
		UNKNOWN(null),
		COMPACT("compact"),
		NORMAL("normal");

		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, Spacing> mLookup = new HashMap<>();
		
		static {
			for (Spacing attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		Spacing(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static Spacing fromDvmName(String name) {
			Spacing item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}

	}
	
	public enum Stretch {
		UNKNOWN(null),
		NONE("none"),
		X("x"),
		Y("y"),
		BOTH("both");
		
		private String mDvmName;
		
		@SuppressLint("UseSparseArrays")
        private static final HashMap<String, Stretch> mLookup = new HashMap<>();
		
		static {
			for (Stretch attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		Stretch(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static Stretch fromDvmName(String name) {
			Stretch item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}

	}
	
	public enum ScrollBars {
		UNKNOWN(null),
		NONE("none"),
		VERTICAL("vertical"),
		HORIZONTAL("horizontal"),
		BOTH("both");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, ScrollBars> mLookup = new HashMap<>();
		
		static {
			for (ScrollBars attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		ScrollBars(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static ScrollBars fromDvmName(String name) {
			ScrollBars item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
	
	public enum SizePolicy {
		UNKNOWN(null),
		INITIAL("initial"),
		FIXED("fixed"),
		DYNAMIC("dynamic");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, SizePolicy> mLookup = new HashMap<>();
		
		static {
			for (SizePolicy attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		SizePolicy(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static SizePolicy fromDvmName(String name) {
			SizePolicy item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
	
	public enum ViewType {
		UNKNOWN(null),
		SHOW_NEVER("no"),
		SHOW_ALWAYS("yes"),
		SHOW_IF_NO_EXPLICIT_VIEW("auto");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, ViewType> mLookup = new HashMap<>();
		
		static {
			for (ViewType attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		ViewType(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static ViewType fromDvmName(String name) {
			ViewType item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
	
	public enum UiMode {
		UNKNOWN(null),
		DEFAULT("default"),
		TRADITIONAL("traditional");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, UiMode> mLookup = new HashMap<>();
		
		static {
			for (UiMode attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		UiMode(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static UiMode fromDvmName(String name) {
			UiMode item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
	
	/**
	 * getStyleAttributeString treats CONSTRUCT as both QUERY and INPUT, DISPLAY_ARRAY as DISPLAY,
	 * and INPUT and INPUT_ARRAY as INPUT; NONE and DIALOG satisfy none of these pseudo-selectors.
	 */
	public enum DialogType {
		UNKNOWN(null),
		NONE(""),
		INPUT("Input"),
		CONSTRUCT("Construct"),
		DISPLAY_ARRAY("DisplayArray"),
		INPUT_ARRAY("InputArray"),
		DIALOG("Dialog");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, DialogType> mLookup = new HashMap<>();
		
		static {
			for (DialogType attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		DialogType(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static DialogType fromDvmName(String name) {
			DialogType item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
	
	public enum Shift {
		UNKNOWN(null),
		NONE("none"),
		UP("up"),
		DOWN("down");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, Shift> mLookup = new HashMap<>();
		
		static {
			for (Shift attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		Shift(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static Shift fromDvmName(String name) {
			Shift item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
	
	public enum DndOperation {
		UNKNOWN(null),
		COPY("copy"),
		MOVE("move"),
		NONE("none");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, DndOperation> mLookup = new HashMap<>();
		
		static {
			for (DndOperation attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		DndOperation(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static DndOperation fromDvmName(String name) {
			DndOperation item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
	
	/**
	 * createNode passes HORIZONTAL or VERTICAL to BoxNode. getDescendentFlexibleFlags reads width
	 * flags for HORIZONTAL and height flags for any other value.
	 */
	public enum Orientation {
		UNKNOWN(null),
		VERTICAL("vertical"),
		HORIZONTAL("horizontal");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, Orientation> mLookup = new HashMap<>();
		
		static {
			for (Orientation attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		Orientation(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static Orientation fromDvmName(String name) {
			Orientation item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
	
	public enum AggregateType {
		UNKNOWN(null),
		SUM("sum"),
		AVERAGE("avg"),
		MINIMUM("min"),
		MAXIMUM("max"),
		COUNT("count"),
		PROGRAM("program");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, AggregateType> mLookup = new HashMap<>();
		
		static {
			for (AggregateType attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		AggregateType(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static AggregateType fromDvmName(String name) {
			AggregateType item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
	
	public enum DndFeedback {
		UNKNOWN(null),
		INSERT("insert"),
		INSERT_AFTER("insert_after"),
		SELECT("select");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, DndFeedback> mLookup = new HashMap<>();
		
		static {
			for (DndFeedback attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		DndFeedback(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static DndFeedback fromDvmName(String name) {
			DndFeedback item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}

	/**
	 * As with Visibility, the DVM values are the digit strings "0" to "2".
	 */
	public enum FieldOrder {
		UNKNOWN(null),
		UNCONSTRAINED("0"),
		CONSTRAINED("1"),
		FORM("2");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, FieldOrder> mLookup = new HashMap<>();
		
		static {
			for (FieldOrder attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		FieldOrder(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static FieldOrder fromDvmName(String name) {
			FieldOrder item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
	}

    /**
     * Parses a DVM variable type string into a VarType, optional precisions and, for date-time
     * style text, two PrecisionType qualifiers. Fields the text does not supply keep UNKNOWN or
     * -1.
     */
    public static class VariableType {
        /**
         * Notes :
         *
         * Format is as follow :
         *  VarType(Size,Precision)
         *  In some case varType can be defined without parenthesis and size.
         *
         *  Special cases :
         *  DateTime is 4 words separate with space "DATETIME YEAR TO SECOND"
         *  Decimal is VarType(Size,Precision)
         */
        private PrecisionType mQual1 = PrecisionType.UNKNOWN;
        private PrecisionType mQual2 = PrecisionType.UNKNOWN;
        /**
         * -1 means no precision was given; the parsing constructor overwrites these only when the
         * text has digits in parentheses.
         */
        private int mIntegerPrecision = -1;
        private int mDecimalPrecision = -1;
        private VarType mVarType = VarType.UNKNOWN;
        private String mDvmName;

        /**
         * Gives an UNKNOWN type with an empty name, with every qualifier and precision at its
         * default.
         */
        public VariableType() {
            mVarType = VarType.UNKNOWN;
            mDvmName = "";
        }

        public VariableType(String typeFromDvm) {
            // The whole string is upper-cased with the default locale first, so input case does
            // not affect the later comparisons with constant names. A null argument throws
            // NullPointerException here.
            mDvmName = typeFromDvm.toUpperCase(Locale.getDefault());

            // Test different cases
            boolean matchSimpleTypeFormat = mDvmName.matches("^(\\w+)$");
            boolean matchSimpleTypeWithPrecisionFormat = mDvmName.matches("^(\\w+\\(\\d+\\))$");
            boolean matchDatetimeFormat = mDvmName.matches("^(\\w+\\s\\w+\\s\\w+\\s\\w+.*)$");
            boolean matchDecimalFormat = mDvmName.matches("^(\\w+\\(\\d+,\\d+\\))$");

            // Only one branch runs, and the plain-word form is tried first. "integer" gives
            // INTEGER, but "int" gives UNKNOWN, because VarType has no constant of that name.
            if (matchSimpleTypeFormat) {
                // Example, int
                mVarType = VarType.fromDvmName(mDvmName);
            } else if (matchSimpleTypeWithPrecisionFormat || matchDecimalFormat) {
                // Example, int(8) or Decimal(2,8)
                String[] stringSplit = mDvmName.split("\\W");
                // Splitting on non-word characters drops the parentheses and the comma: "CHAR(10)"
                // gives [CHAR, 10], and "DECIMAL(8,2)" gives [DECIMAL, 8, 2], since split discards
                // the trailing empty piece.
                mVarType = VarType.fromDvmName(stringSplit[0]);
                if (stringSplit.length >= 2) {
                    mIntegerPrecision = Integer.parseInt(stringSplit[1]);
                }
                if (stringSplit.length == 3) {
                    mDecimalPrecision = Integer.parseInt(stringSplit[2]);
                }
            } else if (matchDatetimeFormat) {
                // Date-time text is split on single spaces, so "DATETIME YEAR TO SECOND" gives
                // DATETIME with mQual1 YEAR; the fourth word carries mQual2.
                String[] stringSplit = mDvmName.split(" ");
                mVarType = VarType.fromDvmName(stringSplit[0]);
                mQual1 = PrecisionType.fromDvmName(stringSplit[1]);

                // Assign mQual2 and possible precision, then
                // Use precision to test to know if double, int or don't exist
                String tmpQual2 = stringSplit[3].replace("(", " ").replace(")", "");
                // Parentheses in the fourth word become a space so the precision splits off.
                // "FRACTION(3)" becomes "FRACTION 3", setting mQual2 to FRACTION and
                // mIntegerPrecision to 3, while "SECOND" stays one piece.
                String[] precisionSplit = tmpQual2.split(" ");
                if (precisionSplit.length == 1) {
                    // Case: No precision
                    mQual2 = PrecisionType.fromDvmName(stringSplit[3]);
                } else if (precisionSplit.length == 2) {
                    // Case: Unique precision
                    mQual2 = PrecisionType.fromDvmName(precisionSplit[0]);
                    mIntegerPrecision = Integer.valueOf(precisionSplit[1]);
                    // Case: Double precision not handled /!\
                }
            } else {
                // Text matching no form ends here with UNKNOWN, for example "INTERVAL HOUR(5) TO
                // SECOND", whose second word has parentheses; mDvmName still holds the upper-cased
                // text.
                mVarType = VarType.UNKNOWN;
            }
        }

        public PrecisionType getQual1() { return mQual1; }
        public PrecisionType getQual2() { return mQual2; }
        public int getIntegerPrecision() { return mIntegerPrecision; }
        public int getDecimalPrecision() { return mDecimalPrecision; }
        public VarType getVarType() { return mVarType; }
        public String getDvmName() { return mDvmName; }

    }

    public enum PrecisionType {
        UNKNOWN,
        YEAR,
        MONTH,
        DAY,
        HOUR,
        MINUTE,
        SECOND,
        FRACTION;

        /**
         * Compares the upper-cased text with the constant names, so "second" gives SECOND and no
         * match gives UNKNOWN. A null argument throws NullPointerException.
         */
        public static PrecisionType fromDvmName(String type) {
            type = type.toUpperCase(Locale.getDefault());

            for (PrecisionType bt: PrecisionType.values()) {
                if (type.equals(bt.name())) {
                    return bt;
                }
            }

            return PrecisionType.UNKNOWN;
        }

    }

    public enum VarType {
        UNKNOWN,
        CHAR,
        VARCHAR,
        STRING,
        DATE,
        DATETIME,
        INTERVAL,
        BIGINT,
        INTEGER,
        SMALLINT,
        TINYINT,
        FLOAT,
        SMALLFLOAT,
        DECIMAL,
        MONEY,
        BYTE,
        TEXT,
        BOOLEAN;

        /**
         * Same name matching as PrecisionType: apart from case, the input must spell a constant
         * name exactly.
         */
        public static VarType fromDvmName(String type) {
            type = type.toUpperCase(Locale.getDefault());

            for (VarType bt: VarType.values()) {
                if (type.equals(bt.name())) {
                    return bt;
                }
            }

            return VarType.UNKNOWN;
        }

    }
	
	/**
	 * Unlike the other lookup enums, UNKNOWN here is named "unknown", so that text maps to UNKNOWN
	 * and the null key is absent from the map.
	 */
	public enum KeyboardHint {
		UNKNOWN("unknown"),
		DEFAULT("default"),
		NUMBER("number"),
		PHONE("phone"),
		EMAIL("email"),
		URL("url");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, KeyboardHint> mLookup = new HashMap<>();
		
		static {
			for (KeyboardHint attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		KeyboardHint(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static KeyboardHint fromDvmName(String name) {
			KeyboardHint item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
	
	/**
	 * NORMAL is the empty string, so an empty window type selects NORMAL.
	 */
	public enum WindowType {
		UNKNOWN(null),
		NORMAL(""),
		LEFT("left"),
		RIGHT("right"),
		NAVIGATOR("navigator"),
		POPUP("popup");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, WindowType> mLookup = new HashMap<>();
		
		static {
			for (WindowType attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		WindowType(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static WindowType fromDvmName(String name) {
			WindowType item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}

			return item;
		}
		
	}

	/**
	 * Maps a parsed node type to its subclass. A String argument yields an UnknownNode, and a
	 * NodeType yields its own subclass; H_BOX and V_BOX share BoxNode and differ only in
	 * orientation. NodeType.UNKNOWN, and any argument of another class, fall through to null. With
	 * a non-null parent, the AbstractNode constructor appends and registers the new node.
	 */
	public static AbstractNode createNode(Object type, Application app, int idRef, AbstractNode parent) {
		if (type instanceof String) {
			// Unknown node type: kept with its raw type name
			return new UnknownNode((String) type, app, idRef, parent);
		} else if (type instanceof NodeType) {
			switch ((NodeType) type) {
				case ACTION:
					return new ActionNode(app, idRef, parent);
				case ACTION_DEFAULT:
					return new ActionDefaultNode(app, idRef, parent);
				case ACTION_DEFAULT_LIST:
					return new ActionDefaultListNode(app, idRef, parent);
				case AGGREGATE:
					return new AggregateNode(app, idRef, parent);
				case BUTTON:
					return new ButtonNode(app, idRef, parent);
				case BUTTON_EDIT:
					return new ButtonEditNode(app, idRef, parent);
				case CANVAS:
					return new CanvasNode(app, idRef, parent);
				case CANVAS_ARC:
					return new CanvasArcNode(app, idRef, parent);
				case CANVAS_CIRCLE:
					return new CanvasCircleNode(app, idRef, parent);
				case CANVAS_LINE:
					return new CanvasLineNode(app, idRef, parent);
				case CANVAS_OVAL:
					return new CanvasOvalNode(app, idRef, parent);
				case CANVAS_POLYGON:
					return new CanvasPolygonNode(app, idRef, parent);
				case CANVAS_RECTANGLE:
					return new CanvasRectangleNode(app, idRef, parent);
				case CANVAS_TEXT:
					return new CanvasTextNode(app, idRef, parent);
				case CHECK_BOX:
					return new CheckBoxNode(app, idRef, parent);
				case COMBO_BOX:
					return new ComboBoxNode(app, idRef, parent);
				case CONFIG:
					return new ConfigNode(app, idRef, parent);
				case CONNECTION:
					return new ConnectionNode(app, idRef, parent);
				case COMPLETER:
					return new CompleterNode(app, idRef, parent);
				case DATE_EDIT:
					return new DateEditNode(app, idRef, parent);
				case DATE_TIME_EDIT:
					return new DateTimeEditNode(app, idRef, parent);
				case DEFAULT_ACTIONS:
					return new DefaultActionsNode(app, idRef, parent);
				case DIALOG:
					return new DialogNode(app, idRef, parent);
				case DIALOG_EVENT:
					return new DialogEventNode(app, idRef, parent);
				case DIALOG_INFO:
					return new DialogInfoNode(app, idRef, parent);
				case DRAG_DROP_INFO:
					return new DragDropInfoNode(app, idRef, parent);
				case EDIT:
					return new EditNode(app, idRef, parent);
				case FIELD_INFO:
					return new FieldInfoNode(app, idRef, parent);
				case FOLDER:
					return new FolderNode(app, idRef, parent);
				case FORM:
					return new FormNode(app, idRef, parent);
				case FORM_FIELD:
					return new FormFieldNode(app, idRef, parent);
				case FUNCTION_CALL:
					return new FunctionCallNode(app, idRef, parent);
				case FUNCTION_CALL_PARAMETER:
					return new FunctionCallParameterNode(app, idRef, parent);
				case GRID:
					return new GridNode(app, idRef, parent);
				case GROUP:
					return new GroupNode(app, idRef, parent);
				case H_BOX:
					return new BoxNode(app, idRef, parent, Orientation.HORIZONTAL);
				case H_LINE:
					return new HLineNode(app, idRef, parent);
				case IDLE_ACTION:
					return new IdleActionNode(app, idRef, parent);
				case IMAGE:
					return new ImageNode(app, idRef, parent);
				case IMAGE_FONTS:
					return new ImageFontsNode(app, idRef, parent);
				case IMAGE_FONT:
					return new ImageFontNode(app, idRef, parent);
				case ITEM:
					return new ItemNode(app, idRef, parent);
				case LABEL:
					return new LabelNode(app, idRef, parent);
				case LINK:
					return new LinkNode(app, idRef, parent);
				case MATRIX:
					return new MatrixNode(app, idRef, parent);
				case MENU:
					return new MenuNode(app, idRef, parent);
				case MENU_ACTION:
					return new MenuActionNode(app, idRef, parent);
				case MESSAGE:
					return new MessageNode(app, idRef, parent);
				case PAGE:
					return new PageNode(app, idRef, parent);
				case PHANTOM_COLUMN:
					return new PhantomColumnNode(app, idRef, parent);
				case PHANTOM_EDIT:
					return new PhantomEditNode(app, idRef, parent);
				case PHANTOM_FORM_FIELD:
					return new PhantomFormFieldNode(app, idRef, parent);
				case PHANTOM_MATRIX:
					return new PhantomMatrixNode(app, idRef, parent);
				case PROGRESS_BAR:
					return new ProgressBarNode(app, idRef, parent);
				case PROPERTY:
					return new PropertyNode(app, idRef, parent);
				case PROPERTY_ARRAY:
					return new PropertyArrayNode(app, idRef, parent);
				case PROPERTY_DICT:
					return new PropertyDictNode(app, idRef, parent);
				case RADIO_GROUP:
					return new RadioGroupNode(app, idRef, parent);
				case RECORD_VIEW:
					return new RecordViewNode(app, idRef, parent);
				case RECTANGLE:
					return new RectangleNode(app, idRef, parent);
				case ROW_INFO:
					return new RowInfoNode(app, idRef, parent);
				case ROW_INFO_LIST:
					return new RowInfoListNode(app, idRef, parent);
				case SCREEN:
					return new ScreenNode(app, idRef, parent);
				case SCROLL_AREA:
					return new ScrollAreaNode(app, idRef, parent);
				case SCROLL_GRID:
					return new ScrollGridNode(app, idRef, parent);
				case SLIDER:
					return new SliderNode(app, idRef, parent);
				case SPACER_ITEM:
					return new SpacerItemNode(app, idRef, parent);
				case SPIN_EDIT:
					return new SpinEditNode(app, idRef, parent);
				case STACK:
					return new StackNode(app, idRef, parent);
				case START_MENU:
					return new StartMenuNode(app, idRef, parent);
				case START_MENU_COMMAND:
					return new StartMenuCommandNode(app, idRef, parent);
				case START_MENU_GROUP:
					return new StartMenuGroupNode(app, idRef, parent);
				case START_MENU_SEPARATOR:
					return new StartMenuSeparatorNode(app, idRef, parent);
				case STYLE:
					return new StyleNode(app, idRef, parent);
				case STYLE_ATTRIBUTE:
					return new StyleAttributeNode(app, idRef, parent);
				case STYLE_LIST:
					return new StyleListNode(app, idRef, parent);
				case TABLE:
					return new TableNode(app, idRef, parent);
				case TABLE_ACTION:
					return new TableActionNode(app, idRef, parent);
				case TABLE_ACTIONS:
					return new TableActionsNode(app, idRef, parent);
				case TABLE_COLUMN:
					return new TableColumnNode(app, idRef, parent);
				case TEXT_EDIT:
					return new TextEditNode(app, idRef, parent);
				case TIME_EDIT:
					return new TimeEditNode(app, idRef, parent);
				case TOOL_BAR:
					return new ToolBarNode(app, idRef, parent);
				case TOOL_BAR_ITEM:
					return new ToolBarItemNode(app, idRef, parent);
				case TOOL_BAR_SEPARATOR:
					return new ToolBarSeparatorNode(app, idRef, parent);
				case TOP_MENU:
					return new TopMenuNode(app, idRef, parent);
				case TOP_MENU_COMMAND:
					return new TopMenuCommandNode(app, idRef, parent);
				case TOP_MENU_GROUP:
					return new TopMenuGroupNode(app, idRef, parent);
				case TOP_MENU_SEPARATOR:
					return new TopMenuSeparatorNode(app, idRef, parent);
				case TREE_INFO:
					return new TreeInfoNode(app, idRef, parent);
				case TREE_ITEM:
					return new TreeItemNode(app, idRef, parent);
				case USER_INTERFACE:
					return new UserInterfaceNode(app, idRef, parent);
				case V_BOX:
					return new BoxNode(app, idRef, parent, Orientation.VERTICAL);
				case VALUE:
					return new ValueNode(app, idRef, parent);
				case VALUE_LIST:
					return new ValueListNode(app, idRef, parent);
				case WEB_COMPONENT:
					return new WebComponentNode(app, idRef, parent);
				case WINDOW:
					return new WindowNode(app, idRef, parent);
				case XEDIT:
					return new XEditNode(app, idRef, parent);
			}
		}

		return null;
	}

	/**
	 * Turns a '|'-separated list into Android Gravity flags, matching tokens case-insensitively
	 * via Locale.US. "LEFT|top" gives LEFT | START | TOP, because left and right also set the
	 * direction-relative START or END. Unrecognised tokens are ignored, and null text or text with
	 * no recognised token yields Gravity.FILL.
	 */
	public static int getGravityFromDvmValue(String flagsString) {
		int flags = 0;

		if (flagsString != null) {
			final TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
			splitter.setString(flagsString);
			for (String flagString : splitter) {
				flagString = flagString.toLowerCase(Locale.US);

				if (flagString.equals("left")) {
					flags |= Gravity.LEFT | Gravity.START;
				} else if (flagString.equals("right")) {
					flags |= Gravity.RIGHT | Gravity.END;
				} else if (flagString.equals("center_horizontal")) {
					flags |= Gravity.CENTER_HORIZONTAL;
				} else if (flagString.equals("fill_horizontal")) {
					flags |= Gravity.FILL_HORIZONTAL;
				} else if (flagString.equals("top")) {
					flags |= Gravity.TOP;
				} else if (flagString.equals("bottom")) {
					flags |= Gravity.BOTTOM;
				} else if (flagString.equals("center_vertical")) {
					flags |= Gravity.CENTER_VERTICAL;
				} else if (flagString.equals("fill_vertical")) {
					flags |= Gravity.FILL_VERTICAL;
				}
			}
		}

		if (flags == 0) {
			flags = Gravity.FILL;
		}

		return flags;
	}

	/**
	 * Names the suffixes after ':' in a style name, such as "focus" in "Edit:focus". UNDEFINED is
	 * the empty name, used by applyPseudoSelectorStyleNodes for a style with no suffix.
	 * getStyleAttributeString never returns attributes filed under EVEN, ODD, SUMMARY_LINE or
	 * UNKNOWN.
	 */
	public enum StylePseudoSelector {
		UNKNOWN(null),
		UNDEFINED(""),
		FOCUS("focus"),
		QUERY("query"),
		DISPLAY("display"),
		INPUT("input"),
		EVEN("even"),
		ODD("odd"),
		INACTIVE("inactive"),
		ACTIVE("active"),
		MESSAGE("message"),
		ERROR("error"),
		SUMMARY_LINE("summaryLine");
		
		private String mDvmName;
		
        @SuppressLint("UseSparseArrays")
        private static final HashMap<String, StylePseudoSelector> mLookup = new HashMap<>();
		
		static {
			for (StylePseudoSelector attr : values()) {
				mLookup.put(attr.getDvmName(), attr);
			}
		}
		
		StylePseudoSelector(String name) {
			mDvmName = name;
		}
		
		public String getDvmName() {
			return mDvmName;
		}
		
		public void setDvmName(String name) {
			mDvmName = name;
		}
		
		public static StylePseudoSelector fromDvmName(String name) {
			StylePseudoSelector item = mLookup.get(name);
			
			if (item == null) {
				item = UNKNOWN;
				item.setDvmName(name);
			}
			
			return item;
		}
		
	}
    //</editor-fold>

    //<editor-fold desc="Members">
	private final int mIdRef;
	/**
	 * Supplies the NodesManager used to register this node's children, and the UserInterfaceNode
	 * that style mapping searches.
	 */
	private final Application mApplication;
	/**
	 * Final, so a node keeps the parent it was built with; index, ancestor and style-inheritance
	 * walks all follow this link upward.
	 */
	private final AbstractNode mParent;
	/**
	 * Children in insertion order. getIndex, getSameTypeIndex and the numbered child keys in saved
	 * Bundles all depend on this order.
	 */
	private ArrayList<AbstractNode> mChildren = new ArrayList<AbstractNode>();
	/**
	 * Style attribute nodes grouped by pseudo-selector. updateStylesMapping rebuilds it from
	 * scratch and getStyleAttributeString reads it; while it is empty, only ancestors can supply a
	 * style value.
	 */
	private HashMap<StylePseudoSelector, List<StyleAttributeNode>> mPseudoSelectorStyleNodes = new HashMap<AbstractNode.StylePseudoSelector, List<StyleAttributeNode>>();
	/**
	 * Holds at most one callback, so a new registration replaces the previous one.
	 */
	private OnChildrenChangedCallback mOnChildrenChangedCallback;
	/**
	 * Each setUnknownAttribute call appends, so a repeated name gives several entries rather than
	 * replacing the old one.
	 */
	private ArrayList<UnknownAttribute> mUnknownAttributes = new ArrayList<UnknownAttribute>();
	//</editor-fold>

    //<editor-fold desc="Logics">
    public AbstractNode(Application app, int idRef, AbstractNode parent) {
        // The fields are set before the parent link is made, and addChild registers this node
        // through the parent's own Application. Registration therefore happens before any subclass
        // constructor body or field initialiser has run. A null parent marks a root node, which is
        // neither attached nor registered here.
        mApplication = app;
        mIdRef = idRef;
        mParent = parent;
        if (parent != null) {
            mParent.addChild(this);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Getters / Setters">
    public abstract NodeType getType();

    /**
     * Full DVM name of the subclass's type, or "Unknown" for UNKNOWN; it serves as the XML tag and
     * as the type part of style names.
     */
    public String getTypeString() {
        return getType().getDvmName();
    }

    @Override
    public int getIdRef() {
        return mIdRef;
    }

    @Override
    public Application getApplication() {
        return mApplication;
    }

    @Override
    public NodesManager getNodesManager() {
        return mApplication.getNodesManager();
    }

    @Override
    public AbstractNode getParent() {
        return mParent;
    }

    @Override
    public <T> T getAncestor(Class<T> type) {
		// Starts at the parent, so this node never matches itself. Returns the nearest ancestor
		// that is an instance of type, subclasses included, or null once the root is passed.
		for (AbstractNode p = mParent; p != null; p = p.getParent()) {
			if (type.isInstance(p)) {
                return type.cast(p);
            }
		}
		return null;
	}

    @Override
    public int getIndex() {
        return getIndexFrom(mParent);
    }

	/**
	 * Climbs until it finds the ancestor whose parent is rootNode, then returns that ancestor's
	 * position among rootNode's children. If this node sits under P and P is the third child of
	 * rootNode, the result is 2; when rootNode is the parent, it is this node's own index. A
	 * rootNode that is not an ancestor, a null rootNode, or a root node gives -1.
	 */
	public int getIndexFrom(AbstractNode rootNode) {
        if (mParent == null) {
            return -1;
        }
        AbstractNode parentNode = mParent;
        AbstractNode parentChildNode = this;

        while (parentNode != rootNode && parentNode != null) {
            parentChildNode = parentNode;
            parentNode = parentNode.mParent;
        }
        if (parentNode == null) {
            return -1;
        }
        int index = 0;
        for (AbstractNode sibling : parentNode.mChildren) {
            if (sibling == parentChildNode) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    @Override
    public int getSameTypeIndex() {
        if (mParent == null) {
            return -1;
        }
        Class<?> type = getClass();

        int index = 0;
        for (AbstractNode sibling : mParent.mChildren) {
            if (type.isInstance(sibling)) {
                if (sibling == this) {
                    return index;
                }
                ++index;
            }
        }
        return -1;
    }

    /**
     * Appends without checking for duplicates and registers the child with the NodesManager of
     * this node's Application.
     */
    public final void addChild(AbstractNode node) {
        mChildren.add(node);
        mApplication.getNodesManager().registerNode(node);
    }

	/**
	 * Removes the first occurrence and unregisters only that node; its descendants and its
	 * controller are left untouched, and onRecursiveRemoved is the path that reaches them.
	 */
	public final void removeChild(AbstractNode node) {
        mChildren.remove(node);
        mApplication.getNodesManager().unregisterNode(node);
    }

    public <T> int getChildCount(Class<T> type) {
        int count = 0;

        for (AbstractNode node : mChildren) {
            if (type.isInstance(node)) {
                ++count;
            }
        }

        return count;
    }

    /**
     * A child counts when it is an instance of type and every callback accepts it; checking stops
     * at the first rejecting callback. With no callbacks this equals getChildCount(type).
     */
    public <T> int getChildCountWithCondition(Class<T> type, IConditionCallback... conditionCallbacks) {
        int count = 0;

        for (AbstractNode node : mChildren) {
            if (type.isInstance(node)) {
                boolean conditionsResult = true;
                for (IConditionCallback conditionCallback : conditionCallbacks) {
                    if (!conditionCallback.check(node)) {
                        conditionsResult = false;
                        break;
                    }
                }
                if (conditionsResult) {
                    ++count;
                }
            }
        }

        return count;
    }

    public final int getChildCount() {
		return mChildren.size();
	}

    /**
     * DO NOT USE getChild METHODS IN LOOPS -> use nested iterators or setup a mapping
     */

    public final AbstractNode getChild(int position) {
        // A negative position, or one past the end, gives null instead of throwing.
        try {
            return mChildren.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * position counts only children of the given type. For [Label, Edit, Edit],
     * getChild(Edit.class, 1) returns the second Edit, the third child overall; a position that is
     * too large gives null.
     */
    public <T> T getChild(Class<T> type, int position) {
        int count = 0;

        for (AbstractNode node : mChildren) {
            if (type.isInstance(node)) {
                if (count == position) {
                    return type.cast(node);
                }
                ++count;
            }
        }

        return null;
    }

    /**
     * Indexes like getChild(type, position), but counts only children that pass every callback.
     */
    public <T> T getChildWithCondition(Class<T> type, int position, IConditionCallback... conditionCallbacks) {
        int count = 0;

        for (AbstractNode node : mChildren) {
            if (type.isInstance(node)) {
                boolean conditionsResult = true;
                for (IConditionCallback conditionCallback : conditionCallbacks) {
                    if (!conditionCallback.check(node)) {
                        conditionsResult = false;
                        break;
                    }
                }
                if (conditionsResult) {
                    if (count == position) {
                        return type.cast(node);
                    }
                    ++count;
                }
            }
        }

        return null;
    }

	/**
	 * Position of childNode among the children that are instances of its runtime class, found by
	 * identity.
	 */
	public int getChildPosition(AbstractNode childNode) {
		int index = 0;
		for (AbstractNode node : getChildren(childNode.getClass())) {
			if (node == childNode) {
				break;
			}
			++index;
		}

        return index;
    }

    /**
     * Identity check over direct children only.
     */
    public boolean hasChild(AbstractNode childNode) {
        for (AbstractNode node : getChildren()) {
            if (node == childNode) {
                return true;
            }
        }

        return false;
    }

    /**
     * Depth-first identity search through the whole subtree, checking each level's direct children
     * before descending.
     */
    public boolean hasChildRecursively(AbstractNode childNode) {
        if (hasChild(childNode)) {
            return true;
        }

        for (AbstractNode node : getChildren()) {
            if (node.hasChildRecursively(childNode)) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Filters the children of childNode's class through every callback, then returns childNode's
	 * position in that filtered list. The result is -1 when childNode is not a child or a callback
	 * rejects it.
	 */
	public int getChildPositionWithConditions(AbstractNode childNode, IConditionCallback... conditionCallbacks) {
		List<AbstractNode> nodesWithValidatedConditions = new ArrayList<AbstractNode>();
		for (AbstractNode node : getChildren(childNode.getClass())) {
			boolean conditionsResult = true;
			for (IConditionCallback conditionCallback : conditionCallbacks) {
				if (!conditionCallback.check(node)) {
					conditionsResult = false;
					break;
				}
			}

			if (conditionsResult) {
				nodesWithValidatedConditions.add(node);
			}
		}

		//Find the given node position in the list
		if (!nodesWithValidatedConditions.isEmpty() && nodesWithValidatedConditions.contains(childNode)) {
			int index = 0;
			for (AbstractNode node : nodesWithValidatedConditions) {
				if (node == childNode) {
					break;
				}
				++index;
			}

			return index;
		}

		return -1;
	}

	/**
	 * Lazy view: the filter runs against the live mChildren list on each iteration and calls
	 * getController per child, so later additions are seen. A child whose controller is null never
	 * matches, since isInstance(null) is false.
	 */
	@Override
	public final <C> Iterable<AbstractNode> getChildrenWithControllerType(Class<C> type) {
		return new Iterable<AbstractNode>() {
            @Override
            public Iterator<AbstractNode> iterator() {
                return new FilteredIterator<AbstractNode>(mChildren.iterator(), new FilteredIterator.Filter() {
                    @Override
                    public boolean matches(Object value) {
                        return type.isInstance(((AbstractNode) value).getController());
                    }
                });
            }
        };
    }

	/**
	 * Collects in pre-order: a matching child comes before its own matching descendants, and
	 * children that do not match are still searched.
	 */
	@Override
	public final <C> List<AbstractNode> getDescendantsWithControllerType(Class<C> type) {
		ArrayList<AbstractNode> descendants = new ArrayList<AbstractNode>();
        populateDescendantsWithControllerType(type, descendants);
        return descendants;
    }

    private <C> void populateDescendantsWithControllerType(Class<C> type, ArrayList<AbstractNode> descendants) {
        for (AbstractNode descendant : getChildren()) {
            if (type.isInstance(descendant.getController())) {
                descendants.add(descendant);
            }
            descendant.populateDescendantsWithControllerType(type, descendants);
        }
    }

    /**
     * Returns the live list, not a copy. Changes made through it bypass NodesManager registration,
     * and adding children while iterating it raises ConcurrentModificationException.
     */
    @Override
    public final ArrayList<AbstractNode> getChildren() {
        return mChildren;
    }

	@Override
	public final <T> List<T> getChildren(Class<T> type) {
		// A list of the matching children at the time of the call; callers keep it as a List.
		ArrayList<T> children = new ArrayList<T>();
		for (AbstractNode child : mChildren) {
			if (type.isInstance(child)) {
				children.add(type.cast(child));
			}
		}
		return children;
	}

	/**
	 * Lazy view over the live children, keeping only those that are not instances of type.
	 */
	public final <T> Iterable<AbstractNode> getChildrenNot(Class<T> type) {
		return new Iterable<AbstractNode>() {
			@Override
			public Iterator<AbstractNode> iterator() {
				return new FilteredIterator<AbstractNode>(mChildren.iterator(), new FilteredIterator.Filter() {
					@Override
					public boolean matches(Object value) {
						return (!type.isInstance(value));
					}
				});
			}
		};
	}

	/**
     * Find child from the given type recursively.
     * It will only searched for a single occurrence trough children.
     * @param type The child's class type of the researched child node instance.
     * @return Return a unique instance if found, otherwise return null.
     */
    public final <T> T getChildRecursively(Class<T> type) {
        // Gives null both when no descendant matches and when two or more do.
        ArrayList<T> children = getChildrenRecursively(type);
        if (children.size() == 1) {
            return children.get(0);
        }
        return null;
    }

    /**
     * Find all children from the given type recursively.
     * It will search for multiple occurrence trough children.
     * @param type The child's class type of the researched child node instance.
     * @return Return a list of instance if found, otherwise return an empty list.
     */
    public final <T> ArrayList<T> getChildrenRecursively(Class<T> type) {
        // Collects this level's matches before descending. For matching children A and B, where A
        // has a matching child A1, the result is [A, B, A1], whereas getDescendants(type) gives
        // [A, A1, B].
        ArrayList<T> matchChildren = new ArrayList<T>();
        for (T child : getChildren(type)) {
            matchChildren.add(child);
        }

        for (AbstractNode childNode : getChildren()) {
			matchChildren.addAll(childNode.getChildrenRecursively(type));
        }
        return matchChildren;
    }

	/**
	 * Same level-first order as the typed version, without a type filter.
	 */
	public final ArrayList<AbstractNode> getChildrenRecursively() {
        ArrayList<AbstractNode> matchChildren = new ArrayList<AbstractNode>();
        matchChildren.addAll(getChildren());

        for (AbstractNode childNode : getChildren()) {
            matchChildren.addAll(childNode.getChildrenRecursively());
        }
        return matchChildren;
    }

    @Override
    public final ArrayList<AbstractNode> getDescendants() {
        ArrayList<AbstractNode> descendants = new ArrayList<AbstractNode>();
        populateDescendants(descendants);
        return descendants;
    }

    private void populateDescendants(ArrayList<AbstractNode> descendants) {
        for (AbstractNode descendant : getChildren()) {
            descendants.add(descendant);
            descendant.populateDescendants(descendants);
        }
    }

    /**
     * Returns a list filled at call time and typed as Iterable, so it does not follow later
     * changes to the tree.
     */
    @Override
    public final <T> Iterable<T> getDescendants(Class<T> type) {
        ArrayList<T> descendants = new ArrayList<T>();
        populateDescendants(type, descendants);
        return descendants;
    }

    @SuppressWarnings("unchecked")
	private <T> void populateDescendants(Class<T> type, ArrayList<T> descendants) {
		for (AbstractNode descendant : getChildren()) {
			if (type.isInstance(descendant)) {
				descendants.add((T) descendant);
			}
			descendant.populateDescendants(type, descendants);
		}
	}

	/**
	 * First matching child in list order, or null.
	 */
	@Override
	public final <T> T getFirstChild(Class<T> type) {
		for (AbstractNode child : mChildren) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
		}

		return null;
	}

	/**
	 * Scans backwards from the end with a ListIterator, returning the last matching child without
	 * a forward pass over the list.
	 */
	@Override
	public final <T> T getLastChild(Class<T> type) {
        ListIterator<AbstractNode> it = mChildren.listIterator(mChildren.size());
        AbstractNode node;

        while (it.hasPrevious()) {
            node = it.previous();
            if (type.isInstance(node)) {
                return type.cast(node);
            }
        }

        return null;
    }

    /**
     * Builds the full pre-order list, then takes its first element, which is the first match in
     * pre-order.
     */
    public final <T> T getFirstDescendant(Class<T> type) {
        Iterable<T> tmp = getDescendants(type);
        if (tmp.iterator().hasNext()) {
            return tmp.iterator().next();
        }

		return null;
	}

	public final <T> AbstractNode getFirstDescendantWithControllerType(Class<T> type) {
		List<AbstractNode> descendants = getDescendantsWithControllerType(type);
        if (descendants.size() > 0) {
            return descendants.get(0);
        }
		return null;
	}

    /**
     * Collects the flexible layout flags of the descendants in the given orientation.
     * @param orientation orientation
     * @return flags
     */
	protected int getDescendentFlexibleFlags(Orientation orientation) {
        int flags = 0;
		for (AbstractNode child : mChildren) {
			AbstractGridLayoutableNode layoutableNode = null;
			if (child instanceof AbstractGridLayoutableNode) {
				layoutableNode = (AbstractGridLayoutableNode) child;
			} else if (child instanceof IValueContainerNode) {
				// A value container contributes the flags of its first grid-layoutable child
				// instead of flags of its own.
				layoutableNode = child.getFirstChild(AbstractGridLayoutableNode.class);
			}
			if (layoutableNode != null) {
				int childFlags;
				if (orientation == Orientation.HORIZONTAL) {
					childFlags = layoutableNode.getGridWidthLayoutFlags();
				} else {
					childFlags = layoutableNode.getGridHeightLayoutFlags();
				}

				// A child with flag 0x10 ends the search
				if ((childFlags & 0x10) != 0) {
					return 0x10;
				// Flag 0x20 is accumulated and the search goes on
				} else if ((childFlags & 0x20) != 0) {
					flags |= 0x20;
				}
			}
			// Only a direct child's own flags can end the scan early; flags coming back from
			// recursion are simply OR-ed in. With child X having width flags 0x20 and child Y
			// whose grandchild has 0x10, X adds 0x20 and Y's recursion returns 0x10, so the result
			// is 0x30.
			flags |= child.getDescendentFlexibleFlags(orientation);
		}

        return flags;
    }

	public Bundle getRestoreInstanceStateBundle() {
		// Return the controller state bundle stored for this node when it has just been added.
		for (DvmEvents.NodeData nodeData : getNodesManager().getDvmEvents().mAddedNodes) {
			if (nodeData.mNode == this) {
				return nodeData.mControllerState;
			}
		}

        // Reached when this node is not among the DvmEvents added-node entries, so callers get no
        // saved controller state.
        return null;
	}

    /**
     * Recursive walk that starts at the parent, so an attribute set on this node itself is
     * ignored. Returns null when no ancestor reports the attribute through hasAttribute.
     */
    public AbstractNode getFirstParentWithAttributeSet(AttributeType attributeType) {
        AbstractNode parentNode = getParent();
        if (parentNode != null) {
            if (parentNode.hasAttribute(attributeType)) {
                return parentNode;
            } else {
                return parentNode.getFirstParentWithAttributeSet(attributeType);
            }
        }

        return null;
    }

	/**
	 * Notifies this node's controller before its children, depth-first through the whole subtree;
	 * nodes without a controller still pass the status on.
	 */
	public void onRuntimeStatusUpdated(RuntimeStatus status) {
		AbstractController controller = getController();
		if (controller != null) {
			controller.onRuntimeStatusUpdated(status);
		}
		for (AbstractNode child : mChildren) {
			child.onRuntimeStatusUpdated(status);
		}
	}

	/**
	 * True when any ancestor is a StackNode.
	 */
	boolean isInStackedLayout() {
		return getAncestor(StackNode.class) != null;
	}

	/**
	 * Compares against the focused node of the nearest UserInterfaceNode ancestor; nodes outside
	 * one, and the UserInterfaceNode itself, are never focused. A node inside a value container is
	 * judged by that container. A node is also focused when the focused node is a FormFieldNode
	 * whose first child is this node. In the final test && binds tighter than ||.
	 */
	@Override
	public boolean isFocused() {
		UserInterfaceNode uiNode = getAncestor(UserInterfaceNode.class);
        if (uiNode == null || this instanceof UserInterfaceNode) {
            return false;
        }

		AbstractNode focusedNode = uiNode.getFocusedNode();
		AbstractNode currentNode = this;

		if (getParent() instanceof IValueContainerNode) {
			currentNode = getParent();
		}

		return (focusedNode == currentNode || focusedNode instanceof FormFieldNode && focusedNode.getChild(0) == this);
	}

    @Override
    public String toString() {
        // For example "{ type: Button, idRef: 12 }".
        return "{ type: " + getTypeString() + ", idRef: " + String.valueOf(getIdRef()) + " }";
    }

    //<editor-fold desc="onXXXX()">
	public void onAdded() {
	}

	/**
	 * The controller is told first, while the node is still registered, and the node is then
	 * unregistered from the NodesManager; it stays in its parent's mChildren.
	 */
	public void onRemoved() {
		if (getController() != null) {
			getController().onRemoved();
		}

		getNodesManager().unregisterNode(this);
	}

	/**
	 * Post-order: every descendant runs onRemoved before this node does, so child controllers are
	 * torn down before the parent's controller.
	 */
	public final void onRecursiveRemoved() {
        for (AbstractNode child : mChildren) {
            child.onRecursiveRemoved();
        }
        onRemoved();
	}

	/**
	 * Updates the styles of the direct children's controllers.
	 */
	public void updateStylesChildren() {
		for (AbstractNode node : mChildren) {
			if (node.getController() != null) {
				node.getController().onUpdateStyles();
			}
		}
	}

    /**
     * Nothing happens without a controller. Per-attribute style refreshes run first, in list
     * order, and then the controller receives the whole list once.
     */
    public void onSetAttributes(List<AttributeType> attributes) {
        if (getController() != null) {
            for (AttributeType attributeType : attributes) {
                switch (attributeType) {
                    // The mapping must be rebuilt before the controller re-reads its styles;
                    // otherwise the controller would read attributes matched under the previous
                    // style value.
                    case STYLE:
                        // Update the pseudo-selector styles mapping when the style
                        // attribute has been set
                        updateStylesMapping();

                        // Update the style of the controller
                        getController().onUpdateStyles();

                        // Update the style of the children controllers
                        updateStylesChildren();
                        break;
                    case FOCUS:
                        getController().onUpdateStyles(AbstractNode.StylePseudoSelector.FOCUS);
                        break;
                    // Each of these attributes refreshes only the pseudo-selectors tied to it:
                    // getStyleAttributeString decides QUERY, DISPLAY and INPUT from DIALOG_TYPE,
                    // and ACTIVE and INACTIVE from ACTIVE.
                    case DIALOG_TYPE:
                        getController().onUpdateStyles(
                                AbstractNode.StylePseudoSelector.QUERY,
                                AbstractNode.StylePseudoSelector.DISPLAY,
                                AbstractNode.StylePseudoSelector.INPUT);
                        break;
                    case ACTIVE:
                        getController().onUpdateStyles(
                                AbstractNode.StylePseudoSelector.ACTIVE,
                                AbstractNode.StylePseudoSelector.INACTIVE);
                        break;
                }
            }

            getController().onSetAttributes(attributes);
        }
    }

    public void onUpdateStyles() {
		if (getController() != null) {
			getController().onUpdateStyles();
		}
	}

    /**
     * Reads the layout written by onSaveInstanceState: known attributes under their abbreviations,
     * unknown ones from "_unknown", then "_children" numbered child bundles. Attributes go through
     * NodesManager.setNodeAttribute before any child is rebuilt. state must contain the "_aui"
     * bundle, or a NullPointerException follows.
     */
    public void onRestoreInstanceState(Bundle state) {
        Bundle auiBundle = state.getBundle("_aui");

        for (AttributeType attr : getAttributeTypes()) {
            String value = auiBundle.getString(attr.getDvmAbbrev());

            if (value != null) {
                getNodesManager().setNodeAttribute(this, attr, value);
            }
        }

        Bundle unknownBundle = auiBundle.getBundle("_unknown");

        if (unknownBundle != null) {
            for (String attr : unknownBundle.keySet()) {
                getNodesManager().setNodeAttribute(this, attr, unknownBundle.getString(attr));
            }
        }

        // A missing count reads as 0, so no children are rebuilt.
        int children = auiBundle.getInt("_children");

        for (int i = 0; i < children; ++i) {
            Bundle childBundle = auiBundle.getBundle(Integer.toString(i));

            // The saved type is an abbreviation, which fromDvmName accepts as well as the full
            // name. The child is created through NodesManager.addNode with its saved controller
            // bundle, then restores its own attributes and children recursively.
            NodeType type = NodeType.fromDvmName(childBundle.getString("_type"));
            int idRef = childBundle.getInt("_idRef");

            AbstractNode node = getNodesManager().addNode(this, type, idRef, childBundle.getBundle("_controller"));
            node.onRestoreInstanceState(childBundle);
        }
    }

    /**
     * Writes a recursive Bundle. "_aui" holds attributes keyed by abbreviation, "_unknown",
     * "_children" and one bundle per child under "0", "1" and so on. Each child bundle holds
     * "_type", "_idRef" and the child's own "_aui" and "_controller". For two children,
     * "_children" is 2 and the keys "0" and "1" follow. The controller bundle sits beside "_aui",
     * which is why restore finds a child's controller state inside that child's bundle.
     */
    public void onSaveInstanceState(Bundle state) {
        Bundle auiBundle = new Bundle();

        for (AttributeType attr : getAttributeTypes()) {
            if (hasAttribute(attr)) {
                String value = getAttribute(attr);
                auiBundle.putString(attr.getDvmAbbrev(), value);
            }
        }

        Bundle unknownAttributes = new Bundle();

        for (UnknownAttribute attr : mUnknownAttributes) {
            unknownAttributes.putString(attr.getName(), attr.getValue());
        }

        auiBundle.putBundle("_unknown", unknownAttributes);

        auiBundle.putInt("_children", mChildren.size());
        int i = 0;
        for (AbstractNode node : mChildren) {
            Bundle childBundle = new Bundle();
            childBundle.putString("_type", node.getType().getDvmAbbrev());
            childBundle.putInt("_idRef", node.getIdRef());

            node.onSaveInstanceState(childBundle);

            auiBundle.putBundle(Integer.toString(i), childBundle);

            ++i;
        }

        state.putBundle("_aui", auiBundle);

        if (getController() != null) {
            Bundle controllerBundle = new Bundle();
            getController().onSaveInstanceState(controllerBundle);
            state.putBundle("_controller", controllerBundle);
        }
    }

    public void onOrientationChanged() {
        if (getController() != null) {
            getController().onOrientationChanged();
        }
    }

    public void onNoVMRespond() {
        Log.v("public void onNoVMRespond()");
    }
    //</editor-fold>

    //<editor-fold desc="Attributes">
    /**
     * If child needs to return a list of recognized attributes.
     * @return Attributes array.
     */
    public abstract AttributeType[] getAttributeTypes();

    /**
     * The base answer is false, so a subclass that does not override it saves, serializes and
     * re-applies none of its attributes.
     */
    @Override
    public boolean hasAttribute(AttributeType attr) {
        return false;
    }

    @Override
    public String getAttribute(AttributeType attr) {
        // The base version returns null for every attribute type.
        return null;
    }

    /**
     * The base version ignores the value.
     */
    public void setAttribute(AttributeType attr, String value) {
    }

    /**
     * Stores the pair as given; toXml writes it back under the same name, and onSaveInstanceState
     * saves it under "_unknown".
     */
    public void setUnknownAttribute(String attr, String value) {
        mUnknownAttributes.add(new UnknownAttribute(attr, value));
    }

    public void updateStylesMapping() {
        // Don't process style tags for nodes that comes inside a StyleList
        if (this instanceof StyleListNode || getAncestor(StyleListNode.class) != null) {
            return;
        }

        // Always refresh styles mapping, whenever there are modifications in DVM
        if (!mPseudoSelectorStyleNodes.isEmpty()) {
            // Clearing happens after the StyleList check but before the Application check, so a
            // node with no UserInterfaceNode ends up with an empty mapping.
            mPseudoSelectorStyleNodes.clear();
        }

        // But we can't do anything without required members
        if (mApplication == null || mApplication.getUserInterfaceNode() == null) {
            return;
        }

        // For an Edit node whose style attribute is "big red", the names searched are "Edit.big",
        // ".big", "Edit.red", ".red", then "Edit", "*" and "", and matches accumulate in that
        // order.
        String nodeType = getTypeString();
        StyleListNode styleList = mApplication.getUserInterfaceNode().getFirstChild(StyleListNode.class);

        if (styleList != null) {
            // Style names are matched as "<Type>.<style>" and ".<style>" for each entry
            // of the style attribute, then as "<Type>", "*" and "".

            String nodeStyleAttribute = getAttribute(AttributeType.STYLE);
            if (nodeStyleAttribute != null) {
                // Split the style attribute of the node if any
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
                splitter.setString(nodeStyleAttribute);

                // Process the node style with the style list and find all the matching items
                while (splitter.hasNext()) {
                    String nodeStyleName = splitter.next();
                    // Consecutive spaces yield empty tokens, which are skipped here.
                    if (!nodeStyleName.isEmpty()) {
                        applyPseudoSelectorStyleNodes(styleList, nodeType + "." + nodeStyleName,
                                "." + nodeStyleName);
                    }
                }
            }

            // Also add the type and wildcard matches for the style attributes
            applyPseudoSelectorStyleNodes(styleList, nodeType, "*", "");
        }
    }

    @Override
    public String getStyleAttributeString(String attributeName) {
        return getStyleAttributeString(attributeName, (Class<?>) null);
    }

    @Override
    public String getStyleAttributeString(String attributeName, Class<?> limitParentNode) {
        // Gathers every mapped style attribute named attributeName together with its
        // pseudo-selector. The map is keyed by attribute node, so an attribute filed under two
        // selectors keeps only the last one put.
        HashMap<StyleAttributeNode, StylePseudoSelector> stylePseudoSelectorMap = new HashMap<StyleAttributeNode, AbstractNode.StylePseudoSelector>();
        for (StylePseudoSelector pseudoSelector : mPseudoSelectorStyleNodes.keySet()) {
            List<StyleAttributeNode> styleAttributeNodes = mPseudoSelectorStyleNodes.get(pseudoSelector);
            for (StyleAttributeNode styleAttributeNode : styleAttributeNodes) {
                if (styleAttributeNode.getAuiName().equals(attributeName)) {
                    stylePseudoSelectorMap.put(styleAttributeNode, pseudoSelector);
                }
            }
        }

        // The first entry, in HashMap iteration order, whose pseudo-selector holds for this node
        // is returned; selectors are not ranked against each other.
        for (StyleAttributeNode styleAttributeNode : stylePseudoSelectorMap.keySet()) {
            boolean validPseudoSelector = false;
            AbstractNode queryNode, displayNode, inputNode, activeNode, inactiveNode;
            String dialogType, active, inactive, type;
            switch (stylePseudoSelectorMap.get(styleAttributeNode)) {
                case FOCUS:
                    validPseudoSelector = isFocused();
                    break;
                case QUERY:
                    queryNode = (getParent() instanceof IValueContainerNode) ? getParent() : this; // Read on the value container or directly on the node
                    dialogType = queryNode.getAttribute(AttributeType.DIALOG_TYPE);
                    validPseudoSelector = (dialogType != null && DialogType.fromDvmName(dialogType) == DialogType.CONSTRUCT);
                    break;
                case DISPLAY:
                    displayNode = (getParent() instanceof IValueContainerNode) ? getParent() : this; // Read on the value container or directly on the node
                    dialogType = displayNode.getAttribute(AttributeType.DIALOG_TYPE);
                    validPseudoSelector = (dialogType != null && DialogType.fromDvmName(dialogType) == DialogType.DISPLAY_ARRAY);
                    break;
                case INPUT:
                    inputNode = (getParent() instanceof IValueContainerNode) ? getParent() : this; // Read on the value container or directly on the node
                    dialogType = inputNode.getAttribute(AttributeType.DIALOG_TYPE);
                    // INPUT also holds for CONSTRUCT dialogs, so a CONSTRUCT node satisfies both
                    // QUERY and INPUT.
                    validPseudoSelector = (dialogType != null && (DialogType.fromDvmName(dialogType) == DialogType.INPUT_ARRAY ||
                            DialogType.fromDvmName(dialogType) == DialogType.INPUT || DialogType.fromDvmName(dialogType) == DialogType.CONSTRUCT));
                    break;
                case ACTIVE:
                    activeNode = (getParent() instanceof IValueContainerNode) ? getParent() : this; // Read on the value container or directly on the node
                    active = activeNode.getAttribute(AttributeType.ACTIVE);
                    if (active == null) {
                        active = activeNode.getAttribute(AttributeType.ACTION_ACTIVE);
                    }
                    // ACTIVE is read first, and ACTION_ACTIVE only when ACTIVE is absent. Any
                    // non-zero integer counts as active, and non-numeric text throws
                    // NumberFormatException.
                    validPseudoSelector = (active != null && Integer.parseInt(active) != 0);
                    break;
                case INACTIVE:
                    inactiveNode = (getParent() instanceof IValueContainerNode) ? getParent() : this; // Read on the value container or directly on the node
                    inactive = inactiveNode.getAttribute(AttributeType.ACTIVE);
                    if (inactive == null) {
                        inactive = inactiveNode.getAttribute(AttributeType.ACTION_ACTIVE);
                    }
                    validPseudoSelector = (inactive != null && Integer.parseInt(inactive) == 0);
                    break;
                case MESSAGE:
                    if (this instanceof MessageNode) {
                        type = getAttribute(AttributeType.TYPE);
                        // MESSAGE holds for any message type other than "error" and ERROR only for
                        // "error"; both need this node to be a MessageNode with a non-null type.
                        validPseudoSelector = (type != null && !type.equals("error"));
                    }
                    break;
                case ERROR:
                    if (this instanceof MessageNode) {
                        type = getAttribute(AttributeType.TYPE);
                        validPseudoSelector = (type != null && type.equals("error"));
                    }
                    break;
            }

            if (validPseudoSelector) {
                return styleAttributeNode.getAuiValue();
            }
        }

        // No matching pseudo-selector, fall back on the undefined ones
        String styleAttributeValue = null;
        StyleAttributeNode applicableStyleAttribute = null;
        if (stylePseudoSelectorMap.containsValue(StylePseudoSelector.UNDEFINED)) {
            // There is multiple undefined pseudo-selector mapping possible, and we should perform
            // a check only choose the biggest name to apply them accordingly, it's styleClassName or styleName
            for (StyleAttributeNode styleAttributeNode : stylePseudoSelectorMap.keySet()) {
                if (stylePseudoSelectorMap.get(styleAttributeNode) == StylePseudoSelector.UNDEFINED) {
                    if (applicableStyleAttribute == null) {
                        applicableStyleAttribute = styleAttributeNode;
                    } else {
                        StyleNode styleNode = (StyleNode) styleAttributeNode.getParent();
                        StyleNode applicableStyleNode = (StyleNode) applicableStyleAttribute.getParent();
                        // The length of the owning StyleNode's name decides: "Edit.big" (8
                        // characters) beats "Edit" (4), which beats "*" (1). On a tie, the entry
                        // met first in iteration stays.
                        if (styleNode.getAuiName().length() > applicableStyleNode.getAuiName().length()) {
                            applicableStyleAttribute = styleAttributeNode;
                        }
                    }
                }
            }
        }
        if (applicableStyleAttribute != null) {
            styleAttributeValue = applicableStyleAttribute.getAuiValue();
        }

        // If the value doesn't exist for this layer, try the nearest parent that has defined it
        if (styleAttributeValue == null) {
            // The search repeats on the parent unless the parent is an instance of
            // limitParentNode, in which case null is returned. With FormNode.class, the climb
            // stops just below the form, and the form itself is never consulted.
            AbstractNode parentNode = getParent();
            if (parentNode != null && (limitParentNode == null
                    || !limitParentNode.isInstance(parentNode))) {
                return getParent().getStyleAttributeString(attributeName, limitParentNode);
            } else {
                return null;
            }
        }

        // Otherwise, we return the found value
        return styleAttributeValue;
    }

    @Override
    public String getStyleAttributeString(String attributeName, String defaultValue) {
        String styleAttributeValue = getStyleAttributeString(attributeName);

        if (styleAttributeValue == null) {
            return defaultValue;
        }

        return styleAttributeValue;
    }

    // Typed accessors for style attribute values stored as strings.
    @Override
    public int getStyleAttributeInt(String attributeName, int defaultValue) {
        // Text that is not a plain integer, such as "12px", throws NumberFormatException instead
        // of giving defaultValue.
        String value = getStyleAttributeString(attributeName);

        if (value != null) {
            return Integer.parseInt(value);
        }

        return defaultValue;
    }

    @Override
    public boolean getStyleAttributeBool(String attributeName, boolean defaultValue) {
        // "True", "YES" and "1" give true. Any other non-null text, such as "0" or "no", gives
        // false rather than defaultValue.
        String value = getStyleAttributeString(attributeName);

        if (value != null) {
            return value.toLowerCase(Locale.getDefault()).equals("true")
                    || value.toLowerCase(Locale.getDefault()).equals("yes")
                    || value.equals("1");
        }

        return defaultValue;
    }

    /**
     * For each searched name in turn, scans every StyleNode in the list and compares the part
     * before the first ':' exactly. For the name "Edit", a style "Edit:focus:even" files its
     * attributes under both FOCUS and EVEN, while "Edit" or "Edit:" files them under UNDEFINED.
     */
    private void applyPseudoSelectorStyleNodes(StyleListNode styleListNode, String... styleNames) {
        // For the given styles names, if there are style nodes that matches, add
        // the style attributes they contain in the mapping of the node by pseudo-selector
        for (String styleName : styleNames) {
            for (StyleNode styleNode : styleListNode.getChildren(StyleNode.class)) {
                String styleAuiName = styleNode.getAuiName();

                // Extract prefix and suffix of the node name
                String[] splitStyleName = styleAuiName.split(":");
                // A style named "" splits to [""], so it matches the empty search name that
                // updateStylesMapping passes.
                if (splitStyleName.length >= 1) {
                    // If the prefix matches with the search
                    String name = splitStyleName[0];
                    if (name.equals(styleName)) {
                        // There's suffix set with the style node
                        if (splitStyleName.length > 1) {
                            for (int i = 1; i < splitStyleName.length; ++i) {
                                // Apply styles to matches keys and sub-keys for every pseudo-selectors inside the style node
                                StylePseudoSelector pseudoSelector = StylePseudoSelector.fromDvmName(splitStyleName[i]);
                                addPseudoSelectorAndStyleAttributes(pseudoSelector, styleNode);
                            }
                        } else {
                            // There's no suffix to match, everything goes in the undefined pseudo selector
                            addPseudoSelectorAndStyleAttributes(StylePseudoSelector.UNDEFINED, styleNode);
                        }
                    }
                }
            }
        }
    }

    private void addPseudoSelectorAndStyleAttributes(StylePseudoSelector pseudoSelector, StyleNode styleNode) {
        // Lists grow across calls within one mapping pass. Later matches append only attribute
        // nodes not yet present, compared with equals, so each attribute node appears once per
        // pseudo-selector and earlier matches stay ahead in the list.
        if (mPseudoSelectorStyleNodes.containsKey(pseudoSelector)) {
            // If the mapping contains the pseudo-selector already, we update it by
            // adding the style attributes of the new styleNode not yet in the list.
            List<StyleAttributeNode> styleAttributeNodes = mPseudoSelectorStyleNodes.get(pseudoSelector);
            for (StyleAttributeNode styleAttributeNode : styleNode.getChildren(StyleAttributeNode.class)) {
                if (!styleAttributeNodes.contains(styleAttributeNode)) {
                    styleAttributeNodes.add(styleAttributeNode);
                }
            }
        } else {
            // We create a new mapping for the specified pseudo-selector and
            // add the new style attributes into it
            List<StyleAttributeNode> styleAttributeNodes = new ArrayList<StyleAttributeNode>();
            for (StyleAttributeNode styleAttributeNode : styleNode.getChildren(StyleAttributeNode.class)) {
                if (!styleAttributeNodes.contains(styleAttributeNode)) {
                    styleAttributeNodes.add(styleAttributeNode);
                }
            }

            // When the new pseudo-selector mapping is ready, we add it to the mapping map
            mPseudoSelectorStyleNodes.put(pseudoSelector, styleAttributeNodes);
        }
    }

    @Override
    public final void resetAttributes() {
        ArrayList<AttributeType> appliedAttributes = new ArrayList<AttributeType>();
        for (AttributeType attributeType : getAttributeTypes()) {
            if (hasAttribute(attributeType)) {
                appliedAttributes.add(attributeType);
            }
        }
        if (!appliedAttributes.isEmpty()) {
            onSetAttributes(appliedAttributes);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Children">
	public void registerForChildrenChanges(OnChildrenChangedCallback onChildrenChangedCallback) {
		// Stores the callback and registers this node with the NodesManager; a second call
		// replaces the callback.
		mOnChildrenChangedCallback = onChildrenChangedCallback;
		getNodesManager().registerNodeForChildrenChanges(this);
	}

	public void unregisterFromChildrenChanged() {
		// Clears the callback before unregistering from the NodesManager.
		mOnChildrenChangedCallback = null;
		getNodesManager().unregisterNodeFromChildrenChanges(this);
	}

	public OnChildrenChangedCallback getOnChildrenChangedCallback() {
		return mOnChildrenChangedCallback;
	}
	//</editor-fold>

    //<editor-fold desc="Controllers">
    @Override
    public AbstractController getController() {
		// Base nodes have no controller, so every forwarding method in this class does nothing for
		// them unless a subclass overrides this.
		return null;
	}

    /**
     * Forwards a single attribute change to the controller, if any.
     */
    public void notifyAttributeChanged(AttributeType attributeType) {
        if (getController() != null) {
            getController().onSetAttribute(attributeType);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Serialization & layout">
	public String toXml() {
		XmlSerializer serializer = Xml.newSerializer();
		try {
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", false);
			serializer.startTag(null, "AuiTree");
				serializer.startTag(null, "NodesDefault");
					defaultToXml(serializer);
				serializer.endTag(null, "NodesDefault");

				serializer.startTag(null, "Nodes");
					toXml(serializer);
				serializer.endTag(null, "Nodes");
			serializer.endTag(null, "AuiTree");
			serializer.flush();

			writer.close();

			return writer.toString();
		} catch (IOException e) {
			Log.e("[CLIENT][MODEL] Unable to create an XML serializer", e);
		}

		return "";
	}

	/**
	 * Builds a throw-away instance of the same type through createNode with a null Application and
	 * no parent, so nothing is attached or registered, and writes every attribute type of that
	 * instance with its default value. Unlike toXml, the end tag comes before recursion, so
	 * children appear as siblings after their parent rather than nested inside it.
	 */
	public void defaultToXml(XmlSerializer serializer) {
		AbstractNode instance;
		try {
			Object type;
			// UNKNOWN nodes pass their type name as a String, so createNode rebuilds them as an
			// UnknownNode with that name.
			if (this.getType() == NodeType.UNKNOWN)
				type = getTypeString();
			else
				type = getType();

			// createNode is static, so invoke gets null as its target; reflection failures are
			// logged and end this node's output.
			instance = (AbstractNode) AbstractNode.class.getDeclaredMethod(
					"createNode",
					new Class[] {Object.class, Application.class, int.class, AbstractNode.class}
			).invoke(null, type, null, getIdRef(), null);

			assert instance != null;
			serializer.startTag(null, instance.getTypeString());
			serializer.attribute(null, "idRef", Integer.toString(instance.getIdRef()));

			for (AttributeType attr : instance.getAttributeTypes())
				serializer.attribute(null, attr.getDvmName(), instance.getAttribute(attr));

			serializer.endTag(null, instance.getTypeString());
			for (AbstractNode child : getChildren()) {
				child.defaultToXml(serializer);
			}
		} catch (IOException e) {
			Log.e("[CLIENT][MODEL] Unable to serialize a node", e);
		} catch (NoSuchMethodException e) {
			Log.e(e);
		} catch (InvocationTargetException e) {
			Log.e(e);
		} catch (IllegalAccessException e) {
			Log.e(e);
		}
	}

	/**
	 * Writes one nested element per node, such as <Button idRef="12" text="OK"> followed by its
	 * children. XmlSerializer accepts attributes only directly after startTag, so known and
	 * unknown attributes must come before any child. Only attributes that hasAttribute reports are
	 * written.
	 */
	public void toXml(XmlSerializer serializer) {
		try {
			serializer.startTag(null, getTypeString());
			serializer.attribute(null, "idRef", Integer.toString(mIdRef));

			for (AttributeType attr : getAttributeTypes()) {
				if (hasAttribute(attr)) {
					serializer.attribute(null, attr.getDvmName(), getAttribute(attr));
				}
			}

			for (UnknownAttribute attr : mUnknownAttributes) {
				serializer.attribute(null, attr.getName(), attr.getValue());
			}

			for (AbstractNode child : getChildren()) {
				child.toXml(serializer);
			}

			serializer.endTag(null, getTypeString());
		} catch (IOException e) {
			Log.e("[CLIENT][MODEL] Unable to serialize a node", e);
		}
	}

	/**
	 * Depth-first: returns true as soon as any descendant reports canTakeFullScreen. This node's
	 * own answer is not considered.
	 */
	public boolean containsFullScreenChild() {
		boolean returnedValue = false;
		boolean tmpReturnedValue = false;

		for (AbstractNode node : getChildren()) {
			tmpReturnedValue = node.canTakeFullScreen();
			if (tmpReturnedValue) {
				return true;
			} else {
				returnedValue = node.containsFullScreenChild();
			}
			if (returnedValue) break;
		}

		return returnedValue;
	}

	/**
	 * Base answer used by containsFullScreenChild; subclasses that can fill the screen override
	 * it.
	 */
	public boolean canTakeFullScreen() {
		return false;
	}

	/**
	 * Decides whether this node is the only grid-layoutable node, container types aside, in the
	 * region up to its enclosing PageNode or, outside pages, its FormNode. Inside a page, the
	 * page's parent must first pass the same test.
	 */
	public boolean isSingleLayoutableNode() {
		ArrayList<AbstractNode> nodes = new ArrayList<AbstractNode>();
		PageNode pageNode = getAncestor(PageNode.class);
		if (pageNode != null) {
			FolderNode folderNode = (FolderNode) pageNode.getParent();
			if (!folderNode.isSingleLayoutableNode()) {
				return false;
			}
			fillTypeNodesToTargetNode(this, this, AbstractGridLayoutableNode.class, PageNode.class, nodes);
		} else {
			fillTypeNodesToTargetNode(this, this, AbstractGridLayoutableNode.class, FormNode.class, nodes);
		}
		// The loop walks a clone so that container nodes can be removed from nodes without a
		// ConcurrentModificationException.
		for (AbstractNode node : (ArrayList<AbstractNode>) nodes.clone()) {
			if (node instanceof FormNode ||
				node instanceof BoxNode ||
				node instanceof GridNode ||
				node instanceof GroupNode ||
				node instanceof StackNode) {
				nodes.remove(node);
			}
		}

		// True only when exactly one node remains and it is this node itself.
		return (nodes.size() == 1 && nodes.get(0) == this);
	}

	/**
	 * Climbs from this node toward the first ancestor that is a targetNode and stops there without
	 * scanning it. At each level it adds every sibling of typeNode type, this node included. For
	 * siblings other than rootNode and the branch just climbed from, it also adds their matching
	 * descendants. From root A under G under form F, A's siblings and their subtrees are collected
	 * first. Then G's siblings under F are checked without rescanning G, and the climb ends at F.
	 */
	public <T, R> void fillTypeNodesToTargetNode(AbstractNode lastNode, AbstractNode rootNode, Class<T> typeNode, Class<R> targetNode, ArrayList<AbstractNode> nodesList) {
		if (!targetNode.isInstance(this)) {
			for (AbstractNode node : getParent().getChildren()) {
				if (node != rootNode && lastNode != null && lastNode.getParent() != node) {
					fillChildrenTypeNodes(node, typeNode, nodesList);
				}
				if (typeNode.isInstance(node)) {
					nodesList.add(node);
				}
			}
			getParent().fillTypeNodesToTargetNode(this, rootNode, typeNode, targetNode, nodesList);
		}
	}

	/**
	 * Pre-order: a matching child is added before its own matching descendants, and node itself is
	 * never added.
	 */
	public <T> void fillChildrenTypeNodes(AbstractNode node, Class<T> typeNode, ArrayList<AbstractNode> nodesList) {
		for (AbstractNode child : node.getChildren()) {
			if (typeNode.isInstance(child)) {
				nodesList.add(child);
			}
			fillChildrenTypeNodes(child, typeNode, nodesList);
		}
	}
    //</editor-fold>
}
