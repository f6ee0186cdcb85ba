package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ProgressBarController;
import com.torberex.gma.core.android.Log;

/**
 * AUI node of a progress bar.
 */
public final class ProgressBarNode extends AbstractDecorationNode implements IStackLayoutableNode, IAttributeNode {

    /**
     * This list must match the cases in hasAttribute, getAttribute and setAttribute. It is one
     * array shared by all instances.
     */
    private static final AttributeType[] mAttributeTypes = { AttributeType.BLINK, AttributeType.BOLD,
            AttributeType.COLOR, AttributeType.COLOR_CONDITION, AttributeType.COMMENT, AttributeType.DIM,
            AttributeType.FONT_PITCH, AttributeType.GRID_HEIGHT, AttributeType.GRID_WIDTH, AttributeType.HEIGHT,
            AttributeType.HIDDEN, AttributeType.IS_PASSWORD, AttributeType.JUSTIFY, AttributeType.NAME,
            AttributeType.POS_X, AttributeType.POS_Y, AttributeType.REVERSE, AttributeType.SAMPLE,
            AttributeType.SIZE_POLICY, AttributeType.STYLE, AttributeType.TAG, AttributeType.TEXT,
            AttributeType.TTY_ATTR, AttributeType.UNDERLINE, AttributeType.VALUE_MAX, AttributeType.VALUE_MIN,
            AttributeType.WIDTH, };

    /** <AUI field name="blink">. */
    private boolean mAuiBlink = false;
    /** <AUI field name="bold">. */
    private boolean mAuiBold = false;
    /** <AUI field name="color">. */
    private Color mAuiColor = Color.BLACK;
    /** <AUI field name="colorcondition">. */
    private String mAuiColorCondition = "";
    /** <AUI field name="comment">. */
    private String mAuiComment = "";
    /** <AUI field name="dim">. */
    private boolean mAuiDim = false;
    /** <AUI field name="fontPitch">. */
    private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
    /** <AUI field name="gridHeight">. */
    private int mAuiGridHeight = 1;
    /** <AUI field name="gridWidth">. */
    private int mAuiGridWidth = 1;
    /** <AUI field name="height">. */
    private SizeAttribute mAuiHeight = new SizeAttribute();
    /** <AUI field name="hidden">. */
    private Visibility mAuiHidden = Visibility.VISIBLE;
    /** <AUI field name="isPassword">. */
    private boolean mAuiIsPassword = false;
    /** <AUI field name="justify">. */
    private TextJustify mAuiJustify = TextJustify.LEFT;
    /** <AUI field name="name">. */
    private String mAuiName = "";
    /** <AUI field name="posX">. */
    private int mAuiPosX = 0;
    /** <AUI field name="posY">. */
    private int mAuiPosY = 0;
    /** <AUI field name="reverse">. */
    private boolean mAuiReverse = false;
    /** <AUI field name="sample">. */
    private String mAuiSample = "";
    /** <AUI field name="sizePolicy">. */
    private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
    /** <AUI field name="style">. */
    private String mAuiStyle = "";
    /** <AUI field name="tag">. */
    private String mAuiTag = "";
    /** <AUI field name="text">. */
    private String mAuiText = "";
    /** <AUI field name="ttyattr">. */
    private String mAuiTtyAttr = "";
    /** <AUI field name="underline">. */
    private boolean mAuiUnderline = false;
    /** <AUI field name="valueMax">. */
    private int mAuiValueMax = 0;
    /** <AUI field name="valueMin">. */
    private int mAuiValueMin = 0;
    /** <AUI field name="width">. */
    private SizeAttribute mAuiWidth = new SizeAttribute();

    /**
     * Constructor.
     */
    public ProgressBarNode(final Application app, final int idRef, final AbstractNode parent) {
        // Field initializers of this class run only after this call returns, so a value stored
        // through the overridden setAttribute while the superclass constructor runs would be reset
        // to its default here.
        super(app, idRef, parent);
        Log.v("public ProgressBarNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    /**
     * @return the NodeType.
     */
    @Override
    public final NodeType getType() {
        // Always PROGRESS_BAR, whatever attributes are set.
        return NodeType.PROGRESS_BAR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeType[] getAttributeTypes() {
        // The shared static array itself is returned, so a caller that writes into it changes the
        // list for every progress bar node.
        return mAttributeTypes;
    }

    /**
     * Checks if an attribute is present
     *
     * @param attr the AUI attribute
     * @return true if present, false otherwise
     */
    @Override
    public final boolean hasAttribute(final AttributeType attr) {
        // Each flag turns true on the first setAttribute call for its attribute and is never
        // reset. Attributes not in this switch are answered by the base class.
        boolean result = false;
        switch (attr) {
            case BLINK:
                result = mHasAuiBlink;
                break;
            case BOLD:
                result = mHasAuiBold;
                break;
            case COLOR:
                result = mHasAuiColor;
                break;
            case COLOR_CONDITION:
                result = mHasAuiColorCondition;
                break;
            case COMMENT:
                result = mHasAuiComment;
                break;
            case DIM:
                result = mHasAuiDim;
                break;
            case FONT_PITCH:
                result = mHasAuiFontPitch;
                break;
            case GRID_HEIGHT:
                result = mHasAuiGridHeight;
                break;
            case GRID_WIDTH:
                result = mHasAuiGridWidth;
                break;
            case HEIGHT:
                result = mHasAuiHeight;
                break;
            case HIDDEN:
                result = mHasAuiHidden;
                break;
            case IS_PASSWORD:
                result = mHasAuiIsPassword;
                break;
            case JUSTIFY:
                result = mHasAuiJustify;
                break;
            case NAME:
                result = mHasAuiName;
                break;
            case POS_X:
                result = mHasAuiPosX;
                break;
            case POS_Y:
                result = mHasAuiPosY;
                break;
            case REVERSE:
                result = mHasAuiReverse;
                break;
            case SAMPLE:
                result = mHasAuiSample;
                break;
            case SIZE_POLICY:
                result = mHasAuiSizePolicy;
                break;
            case STYLE:
                result = mHasAuiStyle;
                break;
            case TAG:
                result = mHasAuiTag;
                break;
            case TEXT:
                result = mHasAuiText;
                break;
            case TTY_ATTR:
                result = mHasAuiTtyAttr;
                break;
            case UNDERLINE:
                result = mHasAuiUnderline;
                break;
            case VALUE_MAX:
                result = mHasAuiValueMax;
                break;
            case VALUE_MIN:
                result = mHasAuiValueMin;
                break;
            case WIDTH:
                result = mHasAuiWidth;
                break;
            default:
                // Lets the base class answer for attributes this node does not list.
                result = super.hasAttribute(attr);
                break;
        }
        // Values come only from the flags above or from the base class; nothing is computed here.
        return result;
    }

    /**
     * Returns an AUI attribute
     *
     * @param attr the AUI attribute
     * @return the value
     */
    @Override
    public final String getAttribute(final AttributeType attr) {
        // For attributes that were never set, the defaults from the field initializers are
        // returned, not null. Use hasAttribute to tell a received value from a default. Only
        // attributes passed on to the base class can return something else.
        String result = null;
        switch (attr) {
            case BLINK:
                // Booleans are always written back as "1" or "0", whatever was received, so a
                // value of "2" reads back as "1".
                result = mAuiBlink ? "1" : "0";
                break;
            case BOLD:
                result = mAuiBold ? "1" : "0";
                break;
            case COLOR:
                // The color is written back through its DVM name, so a value read back can differ
                // in form from the one received.
                result = mAuiColor.getDvmName();
                break;
            case COLOR_CONDITION:
                result = mAuiColorCondition;
                break;
            case COMMENT:
                result = mAuiComment;
                break;
            case DIM:
                result = mAuiDim ? "1" : "0";
                break;
            case FONT_PITCH:
                result = mAuiFontPitch.getDvmName();
                break;
            case GRID_HEIGHT:
                // Written back as a plain decimal string, for example 1 for the default grid
                // height.
                result = Integer.toString(mAuiGridHeight);
                break;
            case GRID_WIDTH:
                result = Integer.toString(mAuiGridWidth);
                break;
            case HEIGHT:
                result = mAuiHeight.toString();
                break;
            case HIDDEN:
                result = mAuiHidden.getDvmName();
                break;
            case IS_PASSWORD:
                result = mAuiIsPassword ? "1" : "0";
                break;
            case JUSTIFY:
                result = mAuiJustify.getDvmName();
                break;
            case NAME:
                result = mAuiName;
                break;
            case POS_X:
                result = Integer.toString(mAuiPosX);
                break;
            case POS_Y:
                result = Integer.toString(mAuiPosY);
                break;
            case REVERSE:
                result = mAuiReverse ? "1" : "0";
                break;
            case SAMPLE:
                result = mAuiSample;
                break;
            case SIZE_POLICY:
                result = mAuiSizePolicy.getDvmName();
                break;
            case STYLE:
                result = mAuiStyle;
                break;
            case TAG:
                result = mAuiTag;
                break;
            case TEXT:
                result = mAuiText;
                break;
            case TTY_ATTR:
                result = mAuiTtyAttr;
                break;
            case UNDERLINE:
                result = mAuiUnderline ? "1" : "0";
                break;
            case VALUE_MAX:
                // Written back without a '+', even if the value received had one.
                result = Integer.toString(mAuiValueMax);
                break;
            case VALUE_MIN:
                result = Integer.toString(mAuiValueMin);
                break;
            case WIDTH:
                result = mAuiWidth.toString();
                break;
            default:
                // Attributes this node does not list are read from the base class.
                result = super.getAttribute(attr);
                break;
        }
        // Returns the string form; enum-valued attributes are written back through their DVM
        // names.
        return result;
    }

    /**
     * Sets an AUI attribute
     *
     * @param attr the AUI attribute
     * @param value the value
     */
    @Override
    public void setAttribute(final AttributeType attr, final String value) {
        // Logs every call, including values that later fail to parse.
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        switch (attr) {
            case BLINK:
                // Any nonzero integer counts as true, so "2" sets blink. A non-integer value
                // throws before the flag is set. The other boolean attributes are parsed the same
                // way.
                mAuiBlink = Integer.parseInt(value) != 0;
                mHasAuiBlink = true;
                break;
            case BOLD:
                mAuiBold = Integer.parseInt(value) != 0;
                mHasAuiBold = true;
                break;
            case COLOR:
                // The stored color changes only through this call; the default stays black until a
                // color attribute arrives.
                mAuiColor = Color.fromDvmName(value);
                mHasAuiColor = true;
                break;
            case COLOR_CONDITION:
                // Text-valued attributes are stored exactly as received, including an empty
                // string, and still mark the attribute as set.
                mAuiColorCondition = value;
                mHasAuiColorCondition = true;
                break;
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            case DIM:
                mAuiDim = Integer.parseInt(value) != 0;
                mHasAuiDim = true;
                break;
            case FONT_PITCH:
                mAuiFontPitch = FontPitch.fromDvmName(value);
                mHasAuiFontPitch = true;
                break;
            case GRID_HEIGHT:
                // Grid sizes are stored as parsed, with no range check; zero or negative values
                // are kept.
                mAuiGridHeight = Integer.parseInt(value);
                mHasAuiGridHeight = true;
                break;
            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(value);
                mHasAuiGridWidth = true;
                break;
            case HEIGHT:
                // Each update stores a new SizeAttribute, so a reference obtained earlier from
                // getAuiHeight or getHeight keeps the old size.
                mAuiHeight = new SizeAttribute(value);
                mHasAuiHeight = true;
                break;
            case HIDDEN:
                // Visibility is converted from its DVM name; the flag is set only after the
                // conversion returns.
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;
            case IS_PASSWORD:
                mAuiIsPassword = Integer.parseInt(value) != 0;
                mHasAuiIsPassword = true;
                break;
            case JUSTIFY:
                mAuiJustify = TextJustify.fromDvmName(value);
                mHasAuiJustify = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case POS_X:
                // Positions are taken as parsed; a non-integer value throws and leaves the
                // previous position and flag unchanged.
                mAuiPosX = Integer.parseInt(value);
                mHasAuiPosX = true;
                break;
            case POS_Y:
                mAuiPosY = Integer.parseInt(value);
                mHasAuiPosY = true;
                break;
            case REVERSE:
                mAuiReverse = Integer.parseInt(value) != 0;
                mHasAuiReverse = true;
                break;
            case SAMPLE:
                mAuiSample = value;
                mHasAuiSample = true;
                break;
            case SIZE_POLICY:
                // Setting this flag is what lets getGridWidthLayoutFlags use the stored policy.
                mAuiSizePolicy = SizePolicy.fromDvmName(value);
                mHasAuiSizePolicy = true;
                break;
            case STYLE:
                mAuiStyle = value;
                mHasAuiStyle = true;
                break;
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            case TEXT:
                mAuiText = value;
                mHasAuiText = true;
                break;
            case TTY_ATTR:
                mAuiTtyAttr = value;
                mHasAuiTtyAttr = true;
                break;
            case UNDERLINE:
                mAuiUnderline = Integer.parseInt(value) != 0;
                mHasAuiUnderline = true;
                break;
            case VALUE_MAX:
                // Every '+' in the string is removed before parsing, so "+100" becomes 100. An
                // empty, null or non-numeric value throws NumberFormatException, and then neither
                // the field nor the flag changes.
                mAuiValueMax = Integer.parseInt(value.replace("+", ""));
                mHasAuiValueMax = true;
                break;
            case VALUE_MIN:
                // Parsed the same way as valueMax. Nothing here keeps valueMin at or below
                // valueMax; both are stored as received.
                mAuiValueMin = Integer.parseInt(value.replace("+", ""));
                mHasAuiValueMin = true;
                break;
            case WIDTH:
                // As with height, a new object replaces the old one, so earlier references to the
                // width are not updated.
                mAuiWidth = new SizeAttribute(value);
                mHasAuiWidth = true;
                break;
        }
        // The base class receives every attribute, including the ones handled above, and it runs
        // after the local field and its flag are updated. Attributes not listed in the switch
        // reach only the base class.
        super.setAttribute(attr, value);
    }

    /**
     * Accessor for the "blink" AUI attribute.
     */
    public final boolean isAuiBlink() {
        return mAuiBlink;
    }

    /**
     * Accessor for the "bold" AUI attribute.
     */
    @Override
    public final boolean isAuiBold() {
        return mAuiBold;
    }

    /**
     * Accessor for the "color" AUI attribute.
     */
    @Override
    public final Color getAuiColor() {
        return mAuiColor;
    }

    /**
     * Accessor for the "colorCondition" AUI attribute.
     */
    public final String getAuiColorCondition() {
        return mAuiColorCondition;
    }

    /**
     * Accessor for the "comment" AUI attribute.
     */
    public final String getAuiComment() {
        return mAuiComment;
    }

    /**
     * Accessor for the "dim" AUI attribute.
     */
    public final boolean isAuiDim() {
        return mAuiDim;
    }

    /**
     * Accessor for the "fontPitch" AUI attribute.
     */
    @Override
    public final FontPitch getAuiFontPitch() {
        return mAuiFontPitch;
    }

    /**
     * Accessor for the "gridHeight" AUI attribute.
     */
    @Override
    public final int getAuiGridHeight() {
        return mAuiGridHeight;
    }

    /**
     * Accessor for the "gridWidth" AUI attribute.
     */
    @Override
    public final int getAuiGridWidth() {
        return mAuiGridWidth;
    }

    /**
     * Accessor for the "height" AUI attribute.
     */
    @Override
    public final SizeAttribute getAuiHeight() {
        // Same object as getHeight returns.
        return mAuiHeight;
    }

    /**
     * Accessor for the "hidden" AUI attribute.
     */
    @Override
    public final Visibility getAuiHidden() {
        return mAuiHidden;
    }

    /**
     * Accessor for the "isPassword" AUI attribute.
     */
    @Override
    public final boolean isAuiIsPassword() {
        return mAuiIsPassword;
    }

    /**
     * Accessor for the "justify" AUI attribute.
     */
    @Override
    public final TextJustify getAuiJustify() {
        return mAuiJustify;
    }

    /**
     * Accessor for the "name" AUI attribute.
     */
    public final String getAuiName() {
        return mAuiName;
    }

    /**
     * Accessor for the "posX" AUI attribute.
     */
    @Override
    public final int getAuiPosX() {
        return mAuiPosX;
    }

    /**
     * Accessor for the "posY" AUI attribute.
     */
    @Override
    public final int getAuiPosY() {
        return mAuiPosY;
    }

    /**
     * Accessor for the "reverse" AUI attribute.
     */
    @Override
    public final boolean isAuiReverse() {
        return mAuiReverse;
    }

    /**
     * Accessor for the "sample" AUI attribute.
     */
    public final String getAuiSample() {
        return mAuiSample;
    }

    /**
     * Accessor for the "sizePolicy" AUI attribute.
     */
    public final SizePolicy getAuiSizePolicy() {
        // Defaults to INITIAL even when no size policy was received; check hasAuiSizePolicy to
        // tell the two apart.
        return mAuiSizePolicy;
    }

    /**
     * Accessor for the "style" AUI attribute.
     */
    public final String getAuiStyle() {
        return mAuiStyle;
    }

    /**
     * Accessor for the "tag" AUI attribute.
     */
    public final String getAuiTag() {
        return mAuiTag;
    }

    /**
     * Accessor for the "text" AUI attribute.
     */
    public final String getAuiText() {
        return mAuiText;
    }

    /**
     * Accessor for the "ttyAttr" AUI attribute.
     */
    public final String getAuiTtyAttr() {
        return mAuiTtyAttr;
    }

    /**
     * Accessor for the "underline" AUI attribute.
     */
    @Override
    public final boolean isAuiUnderline() {
        return mAuiUnderline;
    }

    /**
     * Accessor for the "valueMax" AUI attribute.
     */
    public final int getAuiValueMax() {
        // Zero until a valueMax attribute arrives.
        return mAuiValueMax;
    }

    /**
     * Accessor for the "valueMin" AUI attribute.
     */
    public final int getAuiValueMin() {
        // Zero until a valueMin attribute arrives.
        return mAuiValueMin;
    }

    /**
     * Accessor for the "width" AUI attribute.
     */
    @Override
    public final SizeAttribute getAuiWidth() {
        // Same object as getWidth returns.
        return mAuiWidth;
    }

    /**
     * Whether the "blink" AUI attribute was set.
     */
    public final boolean hasAuiBlink() {
        // True only after setAttribute received blink at least once.
        return mHasAuiBlink;
    }

    /**
     * Whether the "bold" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiBold() {
        return mHasAuiBold;
    }

    /**
     * Whether the "color" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiColor() {
        return mHasAuiColor;
    }

    /**
     * Whether the "colorCondition" AUI attribute was set.
     */
    public final boolean hasAuiColorCondition() {
        return mHasAuiColorCondition;
    }

    /**
     * Whether the "comment" AUI attribute was set.
     */
    public final boolean hasAuiComment() {
        return mHasAuiComment;
    }

    /**
     * Whether the "dim" AUI attribute was set.
     */
    public final boolean hasAuiDim() {
        return mHasAuiDim;
    }

    /**
     * Whether the "fontPitch" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiFontPitch() {
        return mHasAuiFontPitch;
    }

    /**
     * Whether the "gridHeight" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiGridHeight() {
        return mHasAuiGridHeight;
    }

    /**
     * Whether the "gridWidth" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiGridWidth() {
        return mHasAuiGridWidth;
    }

    /**
     * Whether the "height" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiHeight() {
        return mHasAuiHeight;
    }

    /**
     * Whether the "hidden" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }

    /**
     * Whether the "isPassword" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiIsPassword() {
        return mHasAuiIsPassword;
    }

    /**
     * Whether the "justify" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiJustify() {
        return mHasAuiJustify;
    }

    /**
     * Whether the "name" AUI attribute was set.
     */
    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    /**
     * Whether the "posX" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiPosX() {
        return mHasAuiPosX;
    }

    /**
     * Whether the "posY" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiPosY() {
        return mHasAuiPosY;
    }

    /**
     * Whether the "reverse" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiReverse() {
        return mHasAuiReverse;
    }

    /**
     * Whether the "sample" AUI attribute was set.
     */
    public final boolean hasAuiSample() {
        return mHasAuiSample;
    }

    /**
     * Whether the "sizePolicy" AUI attribute was set.
     */
    public final boolean hasAuiSizePolicy() {
        // Checked by getGridWidthLayoutFlags before the stored policy is used.
        return mHasAuiSizePolicy;
    }

    /**
     * Whether the "style" AUI attribute was set.
     */
    public final boolean hasAuiStyle() {
        return mHasAuiStyle;
    }

    /**
     * Whether the "tag" AUI attribute was set.
     */
    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    /**
     * Whether the "text" AUI attribute was set.
     */
    public final boolean hasAuiText() {
        return mHasAuiText;
    }

    /**
     * Whether the "ttyAttr" AUI attribute was set.
     */
    public final boolean hasAuiTtyAttr() {
        return mHasAuiTtyAttr;
    }

    /**
     * Whether the "underline" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiUnderline() {
        return mHasAuiUnderline;
    }

    /**
     * Whether the "valueMax" AUI attribute was set.
     */
    public final boolean hasAuiValueMax() {
        return mHasAuiValueMax;
    }

    /**
     * Whether the "valueMin" AUI attribute was set.
     */
    public final boolean hasAuiValueMin() {
        return mHasAuiValueMin;
    }

    /**
     * Whether the "width" AUI attribute was set.
     */
    @Override
    public final boolean hasAuiWidth() {
        return mHasAuiWidth;
    }

    /** <AUI field name="blink">. */
    private boolean mHasAuiBlink = false;
    /** <AUI field name="bold">. */
    private boolean mHasAuiBold = false;
    /** <AUI field name="color">. */
    private boolean mHasAuiColor = false;
    /** <AUI field name="colorcondition">. */
    private boolean mHasAuiColorCondition = false;
    /** <AUI field name="comment">. */
    private boolean mHasAuiComment = false;
    /** <AUI field name="dim">. */
    private boolean mHasAuiDim = false;
    /** <AUI field name="fontPitch">. */
    private boolean mHasAuiFontPitch = false;
    /** <AUI field name="gridHeight">. */
    private boolean mHasAuiGridHeight = false;
    /** <AUI field name="gridWidth">. */
    private boolean mHasAuiGridWidth = false;
    /** <AUI field name="height">. */
    private boolean mHasAuiHeight = false;
    /** <AUI field name="hidden">. */
    private boolean mHasAuiHidden = false;
    /** <AUI field name="isPassword">. */
    private boolean mHasAuiIsPassword = false;
    /** <AUI field name="justify">. */
    private boolean mHasAuiJustify = false;
    /** <AUI field name="name">. */
    private boolean mHasAuiName = false;
    /** <AUI field name="posX">. */
    private boolean mHasAuiPosX = false;
    /** <AUI field name="posY">. */
    private boolean mHasAuiPosY = false;
    /** <AUI field name="reverse">. */
    private boolean mHasAuiReverse = false;
    /** <AUI field name="sample">. */
    private boolean mHasAuiSample = false;
    /** <AUI field name="sizePolicy">. */
    private boolean mHasAuiSizePolicy = false;
    /** <AUI field name="style">. */
    private boolean mHasAuiStyle = false;
    /** <AUI field name="tag">. */
    private boolean mHasAuiTag = false;
    /** <AUI field name="text">. */
    private boolean mHasAuiText = false;
    /** <AUI field name="ttyattr">. */
    private boolean mHasAuiTtyAttr = false;
    /** <AUI field name="underline">. */
    private boolean mHasAuiUnderline = false;
    /** <AUI field name="valueMax">. */
    private boolean mHasAuiValueMax = false;
    /** <AUI field name="valueMin">. */
    private boolean mHasAuiValueMin = false;
    /** <AUI field name="width">. */
    private boolean mHasAuiWidth = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractController createController(final IValueContainerNode valueContainerNode, final IValueNode valueNode) {
        Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        // The controller gets this node along with both value nodes; this node does not keep a
        // reference to the controller it creates.
        return new ProgressBarController(this, valueContainerNode, valueNode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SizeAttribute getWidth() {
        // Returns the same object as getAuiWidth, so layout code and attribute readers always see
        // the same width.
        return mAuiWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SizeAttribute getHeight() {
        // Returns the same object as getAuiHeight.
        return mAuiHeight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStackHeightFlags() {
        // Fixed for every progress bar; it does not depend on any attribute.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStackMinimumHeight() {
        // The minimum height is always zero, whatever the height attribute holds.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGridWidthLayoutFlags() {
        // The value used when no size policy was received.
        int resizeMode = 8;

        // the size policy, when given, selects the resize mode
        if (hasAuiSizePolicy()) {
            // DYNAMIC is checked first; the order does not matter because a policy can match only
            // one branch.
            if (mAuiSizePolicy == SizePolicy.DYNAMIC) {
                resizeMode = 3;
            } else if (mAuiSizePolicy == SizePolicy.INITIAL) {
                resizeMode = 4;
            }
        }
        // One of 3, 4 or 8; no other value is returned.
        return resizeMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGridHeightLayoutFlags() {
        // Fixed for every progress bar; unlike the width flags, the size policy has no effect
        // here.
        return 7;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGridMinimumWidth() {
        // The minimum width is always zero; the width and sample attributes are not consulted.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGridMinimumHeight() {
        // The minimum height in the grid is always zero.
        return 0;
    }
}
