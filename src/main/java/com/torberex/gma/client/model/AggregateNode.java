/*
 * Holds the attributes of an aggregate node as typed Java values, paired with flags that record
 * which attributes have been explicitly set. Incoming string values enter through setAttribute,
 * which parses each into its typed field, marks its flag, and then always forwards the same pair
 * to AbstractNode. Values go back out either as strings through getAttribute, where booleans
 * become "1"/"0" and enums their getDvmName form, or as typed values through the getAui and hasAui
 * accessors. Attribute types outside the 29 listed here are answered by the AbstractNode
 * implementations.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Each attribute this class knows is stored twice: once as a typed value that starts at a fixed
 * default, and once as a has-flag that starts false and turns true on the first successful
 * setAttribute for that type.
 */
public final class AggregateNode
        extends AbstractNode {

    /**
     * Lists exactly the attribute types covered by the three switches below. A new attribute needs
     * an entry here, a case in hasAttribute, getAttribute and setAttribute, a value field, a flag
     * field and its accessors, or the lookups will disagree.
     */
    private static final AttributeType[] mAttributeTypes;
    static {
        // Built once per class load and kept in the same alphabetical order as the switch cases,
        // which makes it easy to check the list and the switches against each other.
        mAttributeTypes = new AttributeType[] {
                AttributeType.AGGREGATE_TEXT,
                AttributeType.AGGREGATE_TYPE,
                AttributeType.BLINK,
                AttributeType.BOLD,
                AttributeType.COLOR,
                AttributeType.COLOR_CONDITION,
                AttributeType.COMMENT,
                AttributeType.DIM,
                AttributeType.FIELD_ID_REF,
                AttributeType.FONT_PITCH,
                AttributeType.FORMAT,
                AttributeType.GRID_HEIGHT,
                AttributeType.GRID_WIDTH,
                AttributeType.HEIGHT,
                AttributeType.HIDDEN,
                AttributeType.IS_PASSWORD,
                AttributeType.JUSTIFY,
                AttributeType.NAME,
                AttributeType.POS_X,
                AttributeType.POS_Y,
                AttributeType.REVERSE,
                AttributeType.SAMPLE,
                AttributeType.SIZE_POLICY,
                AttributeType.STYLE,
                AttributeType.TAG,
                AttributeType.TEXT,
                AttributeType.TTY_ATTR,
                AttributeType.UNDERLINE,
                AttributeType.WIDTH
                };
    }

    /**
     * Identity and tree placement are handled by AbstractNode. Nothing here sets any attribute, so
     * every value starts at its field default and every has-flag is false until setAttribute runs.
     */
    public AggregateNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public AggregateNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    /**
     * Fixed for every instance, so callers can branch on the node kind without inspecting
     * attributes.
     */
    @Override
    public final NodeType getType() {
        return NodeType.AGGREGATE;
    }

    /**
     * Returns the one shared static array, not a copy, so any write into the returned array would
     * change the result for every AggregateNode.
     */
    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    /**
     * For the 29 local types this reports whether setAttribute has stored a value, not whether the
     * value differs from its default. Setting BOLD to "0" still makes this true for BOLD.
     */
    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
        case AGGREGATE_TEXT:                                 return mHasAuiAggregateText;
        case AGGREGATE_TYPE:                                 return mHasAuiAggregateType;
        case BLINK:                                          return mHasAuiBlink;
        case BOLD:                                           return mHasAuiBold;
        case COLOR:                                          return mHasAuiColor;
        case COLOR_CONDITION:                                return mHasAuiColorCondition;
        case COMMENT:                                        return mHasAuiComment;
        case DIM:                                            return mHasAuiDim;
        case FIELD_ID_REF:                                   return mHasAuiFieldIdRef;
        case FONT_PITCH:                                     return mHasAuiFontPitch;
        case FORMAT:                                         return mHasAuiFormat;
        case GRID_HEIGHT:                                    return mHasAuiGridHeight;
        case GRID_WIDTH:                                     return mHasAuiGridWidth;
        case HEIGHT:                                         return mHasAuiHeight;
        case HIDDEN:                                         return mHasAuiHidden;
        case IS_PASSWORD:                                    return mHasAuiIsPassword;
        case JUSTIFY:                                        return mHasAuiJustify;
        case NAME:                                           return mHasAuiName;
        case POS_X:                                          return mHasAuiPosX;
        case POS_Y:                                          return mHasAuiPosY;
        case REVERSE:                                        return mHasAuiReverse;
        case SAMPLE:                                         return mHasAuiSample;
        case SIZE_POLICY:                                    return mHasAuiSizePolicy;
        case STYLE:                                          return mHasAuiStyle;
        case TAG:                                            return mHasAuiTag;
        case TEXT:                                           return mHasAuiText;
        case TTY_ATTR:                                       return mHasAuiTtyAttr;
        case UNDERLINE:                                      return mHasAuiUnderline;
        case WIDTH:                                          return mHasAuiWidth;
        // Types not listed here may still belong to the base node, so the question is passed on
        // instead of answering false.
        default:
            return super.hasAttribute(attr);
        }
    }

    /**
     * Turns the typed field back into a string. It returns the default even when the attribute was
     * never set; for example, BLINK yields "0" and GRID_WIDTH yields "1". Use hasAttribute to tell
     * a stored value from a default.
     */
    @Override
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
        case AGGREGATE_TEXT:        return mAuiAggregateText;
        case AGGREGATE_TYPE:        return mAuiAggregateType.getDvmName();
        // Booleans are written as "1" or "0". Reading back a value set as "5" therefore gives "1",
        // not the original text.
        case BLINK:                 return mAuiBlink ? "1" : "0";
        case BOLD:                  return mAuiBold ? "1" : "0";
        case COLOR:                 return mAuiColor.getDvmName();
        case COLOR_CONDITION:       return mAuiColorCondition;
        case COMMENT:               return mAuiComment;
        case DIM:                   return mAuiDim ? "1" : "0";
        // Integer values are re-rendered, not kept as text, so setting FIELD_ID_REF to "007"
        // stores 7 and reads back as "7".
        case FIELD_ID_REF:          return Integer.toString(mAuiFieldIdRef);
        case FONT_PITCH:            return mAuiFontPitch.getDvmName();
        case FORMAT:                return mAuiFormat;
        case GRID_HEIGHT:           return Integer.toString(mAuiGridHeight);
        case GRID_WIDTH:            return Integer.toString(mAuiGridWidth);
        // HEIGHT and WIDTH return whatever SizeAttribute.toString produces for the parsed size.
        case HEIGHT:                return mAuiHeight.toString();
        case HIDDEN:                return mAuiHidden.getDvmName();
        case IS_PASSWORD:           return mAuiIsPassword ? "1" : "0";
        case JUSTIFY:               return mAuiJustify.getDvmName();
        case NAME:                  return mAuiName;
        case POS_X:                 return Integer.toString(mAuiPosX);
        case POS_Y:                 return Integer.toString(mAuiPosY);
        case REVERSE:               return mAuiReverse ? "1" : "0";
        case SAMPLE:                return mAuiSample;
        case SIZE_POLICY:           return mAuiSizePolicy.getDvmName();
        case STYLE:                 return mAuiStyle;
        case TAG:                   return mAuiTag;
        case TEXT:                  return mAuiText;
        case TTY_ATTR:              return mAuiTtyAttr;
        case UNDERLINE:             return mAuiUnderline ? "1" : "0";
        case WIDTH:                 return mAuiWidth.toString();
        // Non-aggregate attributes are resolved by the base class.
        default:
            return super.getAttribute(attr);
        }
    }

    /**
     * Parses the string for local types, then always forwards the pair to AbstractNode. In each
     * case the field is assigned before its flag, so a parse that throws leaves both the old value
     * and the old flag untouched.
     */
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        switch (attr) {
        case AGGREGATE_TEXT:        mAuiAggregateText = value;                                          mHasAuiAggregateText = true;                      break;
        case AGGREGATE_TYPE:        mAuiAggregateType = AggregateType.fromDvmName(value);               mHasAuiAggregateType = true;                      break;
        // Any non-zero integer counts as true, so "2" and "-1" both set blink, while "0" clears
        // it. A non-numeric string such as "yes" makes Integer.parseInt throw
        // NumberFormatException, which leaves the method before the flag and the base call.
        case BLINK:                 mAuiBlink = (Integer.parseInt(value) != 0);                         mHasAuiBlink = true;                              break;
        case BOLD:                  mAuiBold = (Integer.parseInt(value) != 0);                          mHasAuiBold = true;                               break;
        case COLOR:                 mAuiColor = Color.fromDvmName(value);                               mHasAuiColor = true;                              break;
        case COLOR_CONDITION:       mAuiColorCondition = value;                                         mHasAuiColorCondition = true;                     break;
        case COMMENT:               mAuiComment = value;                                                mHasAuiComment = true;                            break;
        case DIM:                   mAuiDim = (Integer.parseInt(value) != 0);                           mHasAuiDim = true;                                break;
        // The whole string must be a base-10 int; otherwise NumberFormatException propagates to
        // the caller.
        case FIELD_ID_REF:          mAuiFieldIdRef = Integer.parseInt(value);                           mHasAuiFieldIdRef = true;                         break;
        case FONT_PITCH:            mAuiFontPitch = FontPitch.fromDvmName(value);                       mHasAuiFontPitch = true;                          break;
        case FORMAT:                mAuiFormat = value;                                                 mHasAuiFormat = true;                             break;
        case GRID_HEIGHT:           mAuiGridHeight = Integer.parseInt(value);                           mHasAuiGridHeight = true;                         break;
        case GRID_WIDTH:            mAuiGridWidth = Integer.parseInt(value);                            mHasAuiGridWidth = true;                          break;
        // The raw text goes to the SizeAttribute constructor, and each call replaces the previous
        // instance instead of changing it.
        case HEIGHT:                mAuiHeight = new SizeAttribute(value);                              mHasAuiHeight = true;                             break;
        case HIDDEN:                mAuiHidden = Visibility.fromDvmName(value);                         mHasAuiHidden = true;                             break;
        case IS_PASSWORD:           mAuiIsPassword = (Integer.parseInt(value) != 0);                    mHasAuiIsPassword = true;                         break;
        case JUSTIFY:               mAuiJustify = TextJustify.fromDvmName(value);                       mHasAuiJustify = true;                            break;
        case NAME:                  mAuiName = value;                                                   mHasAuiName = true;                               break;
        case POS_X:                 mAuiPosX = Integer.parseInt(value);                                 mHasAuiPosX = true;                               break;
        case POS_Y:                 mAuiPosY = Integer.parseInt(value);                                 mHasAuiPosY = true;                               break;
        case REVERSE:               mAuiReverse = (Integer.parseInt(value) != 0);                       mHasAuiReverse = true;                            break;
        case SAMPLE:                mAuiSample = value;                                                 mHasAuiSample = true;                             break;
        case SIZE_POLICY:           mAuiSizePolicy = SizePolicy.fromDvmName(value);                     mHasAuiSizePolicy = true;                         break;
        case STYLE:                 mAuiStyle = value;                                                  mHasAuiStyle = true;                              break;
        case TAG:                   mAuiTag = value;                                                    mHasAuiTag = true;                                break;
        case TEXT:                  mAuiText = value;                                                   mHasAuiText = true;                               break;
        case TTY_ATTR:              mAuiTtyAttr = value;                                                mHasAuiTtyAttr = true;                            break;
        case UNDERLINE:             mAuiUnderline = (Integer.parseInt(value) != 0);                     mHasAuiUnderline = true;                          break;
        case WIDTH:                 mAuiWidth = new SizeAttribute(value);                               mHasAuiWidth = true;                              break;
        // Unknown types change nothing here; they are handled only by the super call below.
        default:
            break;
        }
        // Reached for every type, including the 29 handled above, but only if the parse in the
        // switch did not throw. The base class therefore sees every value this node accepted.
        super.setAttribute(attr, value);
    }

    /**
     * The typed getters return the stored value directly, skipping the string conversion in
     * getAttribute, and they return the default when the attribute was never set.
     */
    public final String getAuiAggregateText() {
        return mAuiAggregateText;
    }

    public final AggregateType getAuiAggregateType() {
        return mAuiAggregateType;
    }

    public final boolean isAuiBlink() {
        return mAuiBlink;
    }

    public final boolean isAuiBold() {
        return mAuiBold;
    }

    public final Color getAuiColor() {
        return mAuiColor;
    }

    public final String getAuiColorCondition() {
        return mAuiColorCondition;
    }

    public final String getAuiComment() {
        return mAuiComment;
    }

    public final boolean isAuiDim() {
        return mAuiDim;
    }

    public final int getAuiFieldIdRef() {
        return mAuiFieldIdRef;
    }

    public final FontPitch getAuiFontPitch() {
        return mAuiFontPitch;
    }

    public final String getAuiFormat() {
        return mAuiFormat;
    }

    public final int getAuiGridHeight() {
        return mAuiGridHeight;
    }

    public final int getAuiGridWidth() {
        return mAuiGridWidth;
    }

    public final SizeAttribute getAuiHeight() {
        return mAuiHeight;
    }

    public final Visibility getAuiHidden() {
        return mAuiHidden;
    }

    public final boolean isAuiIsPassword() {
        return mAuiIsPassword;
    }

    public final TextJustify getAuiJustify() {
        return mAuiJustify;
    }

    public final String getAuiName() {
        return mAuiName;
    }

    public final int getAuiPosX() {
        return mAuiPosX;
    }

    public final int getAuiPosY() {
        return mAuiPosY;
    }

    public final boolean isAuiReverse() {
        return mAuiReverse;
    }

    public final String getAuiSample() {
        return mAuiSample;
    }

    public final SizePolicy getAuiSizePolicy() {
        return mAuiSizePolicy;
    }

    public final String getAuiStyle() {
        return mAuiStyle;
    }

    public final String getAuiTag() {
        return mAuiTag;
    }

    public final String getAuiText() {
        return mAuiText;
    }

    public final String getAuiTtyAttr() {
        return mAuiTtyAttr;
    }

    public final boolean isAuiUnderline() {
        return mAuiUnderline;
    }

    public final SizeAttribute getAuiWidth() {
        return mAuiWidth;
    }

    /**
     * Each has-getter mirrors one case of hasAttribute. It turns true after the first successful
     * setAttribute for its type, and nothing in this class resets it to false.
     */
    public final boolean hasAuiAggregateText() {
        return mHasAuiAggregateText;
    }

    public final boolean hasAuiAggregateType() {
        return mHasAuiAggregateType;
    }

    public final boolean hasAuiBlink() {
        return mHasAuiBlink;
    }

    public final boolean hasAuiBold() {
        return mHasAuiBold;
    }

    public final boolean hasAuiColor() {
        return mHasAuiColor;
    }

    public final boolean hasAuiColorCondition() {
        return mHasAuiColorCondition;
    }

    public final boolean hasAuiComment() {
        return mHasAuiComment;
    }

    public final boolean hasAuiDim() {
        return mHasAuiDim;
    }

    public final boolean hasAuiFieldIdRef() {
        return mHasAuiFieldIdRef;
    }

    public final boolean hasAuiFontPitch() {
        return mHasAuiFontPitch;
    }

    public final boolean hasAuiFormat() {
        return mHasAuiFormat;
    }

    public final boolean hasAuiGridHeight() {
        return mHasAuiGridHeight;
    }

    public final boolean hasAuiGridWidth() {
        return mHasAuiGridWidth;
    }

    public final boolean hasAuiHeight() {
        return mHasAuiHeight;
    }

    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }

    public final boolean hasAuiIsPassword() {
        return mHasAuiIsPassword;
    }

    public final boolean hasAuiJustify() {
        return mHasAuiJustify;
    }

    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiPosX() {
        return mHasAuiPosX;
    }

    public final boolean hasAuiPosY() {
        return mHasAuiPosY;
    }

    public final boolean hasAuiReverse() {
        return mHasAuiReverse;
    }

    public final boolean hasAuiSample() {
        return mHasAuiSample;
    }

    public final boolean hasAuiSizePolicy() {
        return mHasAuiSizePolicy;
    }

    public final boolean hasAuiStyle() {
        return mHasAuiStyle;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    public final boolean hasAuiText() {
        return mHasAuiText;
    }

    public final boolean hasAuiTtyAttr() {
        return mHasAuiTtyAttr;
    }

    public final boolean hasAuiUnderline() {
        return mHasAuiUnderline;
    }

    public final boolean hasAuiWidth() {
        return mHasAuiWidth;
    }

    // AUI
    private String mAuiAggregateText = "";
    /**
     * These defaults are what both getAttribute and the typed getters report until setAttribute
     * supplies a value. The two SizeAttribute fields start from the no-argument constructor.
     */
    private AggregateType mAuiAggregateType = AggregateType.SUM;
    private boolean mAuiBlink = false;
    private boolean mAuiBold = false;
    private Color mAuiColor = Color.BLACK;
    private String mAuiColorCondition = "";
    private String mAuiComment = "";
    private boolean mAuiDim = false;
    private int mAuiFieldIdRef = 0;
    private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
    private String mAuiFormat = "";
    /**
     * Grid height and width start at 1, not 0, so an unset node still reports a one-cell extent.
     */
    private int mAuiGridHeight = 1;
    private int mAuiGridWidth = 1;
    private SizeAttribute mAuiHeight = new SizeAttribute();
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private boolean mAuiIsPassword = false;
    private TextJustify mAuiJustify = TextJustify.LEFT;
    private String mAuiName = "";
    private int mAuiPosX = 0;
    private int mAuiPosY = 0;
    private boolean mAuiReverse = false;
    private String mAuiSample = "";
    private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
    private String mAuiStyle = "";
    private String mAuiTag = "";
    private String mAuiText = "";
    private String mAuiTtyAttr = "";
    private boolean mAuiUnderline = false;
    private SizeAttribute mAuiWidth = new SizeAttribute();

    // AUI Attributes presence
    private boolean mHasAuiAggregateText = false;
    /**
     * One presence flag per attribute in mAttributeTypes, all false at construction. Only the
     * matching setAttribute case sets a flag, and it runs after its parse has succeeded.
     */
    private boolean mHasAuiAggregateType = false;
    private boolean mHasAuiBlink = false;
    private boolean mHasAuiBold = false;
    private boolean mHasAuiColor = false;
    private boolean mHasAuiColorCondition = false;
    private boolean mHasAuiComment = false;
    private boolean mHasAuiDim = false;
    private boolean mHasAuiFieldIdRef = false;
    private boolean mHasAuiFontPitch = false;
    private boolean mHasAuiFormat = false;
    private boolean mHasAuiGridHeight = false;
    private boolean mHasAuiGridWidth = false;
    private boolean mHasAuiHeight = false;
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiIsPassword = false;
    private boolean mHasAuiJustify = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiPosX = false;
    private boolean mHasAuiPosY = false;
    private boolean mHasAuiReverse = false;
    private boolean mHasAuiSample = false;
    private boolean mHasAuiSizePolicy = false;
    private boolean mHasAuiStyle = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;
    private boolean mHasAuiTtyAttr = false;
    private boolean mHasAuiUnderline = false;
    private boolean mHasAuiWidth = false;
}
