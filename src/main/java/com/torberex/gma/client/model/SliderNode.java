/*
 * Holds the attribute state of a slider node, stored as typed fields and filled from string
 * attribute values. setAttribute parses each string into its field, sets a matching presence flag
 * and then passes the same pair on to the superclass. getAttribute turns the fields back into
 * strings, and hasAttribute reports the flags, for the 30 types this class handles; any other type
 * goes to the superclass. The typed getters and the has-methods read the same fields. The layout
 * methods return fixed numbers, apart from the grid width flags, which depend on the size policy.
 * createController builds a SliderController tied to this node.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.SliderController;
import com.torberex.gma.core.android.Log;

/**
 * The data model of the SLIDER node.
 */
public final class SliderNode extends AbstractDecorationNode implements IStackLayoutableNode, IAttributeNode {
  /**
   * Returned as-is by getAttributeTypes. Being static, one array is shared by every SliderNode.
   * Each of its 30 entries has a matching case in hasAttribute, getAttribute and setAttribute, so
   * a type added here needs a case in all three switches.
   */
  private static final AttributeType[] mAttributeTypes = new AttributeType[] {
    AttributeType.BLINK,
    AttributeType.BOLD,
    AttributeType.COLOR,
    AttributeType.COLOR_CONDITION,
    AttributeType.COMMENT,
    AttributeType.DIM,
    AttributeType.FONT_PITCH,
    AttributeType.GRID_HEIGHT,
    AttributeType.GRID_WIDTH,
    AttributeType.HEIGHT,
    AttributeType.HIDDEN,
    AttributeType.IS_PASSWORD,
    AttributeType.JUSTIFY,
    AttributeType.NAME,
    AttributeType.ORIENTATION,
    AttributeType.POS_X,
    AttributeType.POS_Y,
    AttributeType.REVERSE,
    AttributeType.SAMPLE,
    AttributeType.SIZE_POLICY,
    AttributeType.STEP,
    AttributeType.STYLE,
    AttributeType.TAG,
    AttributeType.TEXT,
    AttributeType.TTY_ATTR,
    AttributeType.UNDERLINE,
    AttributeType.VALUE_MAX,
    AttributeType.VALUE_MIN,
    AttributeType.WIDTH,
    AttributeType.PLACEHOLDER,
  };

  // AUI attributes:
  private boolean                mAuiBlink = false;
  /**
   * These defaults are what getAttribute and the typed getters return until setAttribute stores a
   * value. The presence flags below are the only way to tell a default from a value that was set.
   */
  private boolean                mAuiBold = false;
  /**
   * With no COLOR set, getAttribute(COLOR) returns the name of BLACK while hasAttribute(COLOR)
   * stays false.
   */
  private Color                  mAuiColor = Color.BLACK;
  private String                 mAuiColorCondition = "";
  private String                 mAuiComment = "";
  private boolean                mAuiDim = false;
  private FontPitch              mAuiFontPitch = FontPitch.DEFAULT;
  /**
   * Grid spans start at 1, so getAttribute(GRID_HEIGHT) returns "1" before any value is set.
   */
  private int                    mAuiGridHeight = 1;
  private int                    mAuiGridWidth = 1;
  /**
   * Each node starts with its own default SizeAttribute. setAttribute replaces the object rather
   * than changing it.
   */
  private SizeAttribute          mAuiHeight = new SizeAttribute();
  private Visibility             mAuiHidden = Visibility.VISIBLE;
  private boolean                mAuiIsPassword = false;
  private TextJustify            mAuiJustify = TextJustify.LEFT;
  private String                 mAuiName = "";
  private Orientation            mAuiOrientation = Orientation.HORIZONTAL;
  private String                 mAuiPlaceHolder = "";
  private int                    mAuiPosX = 0;
  private int                    mAuiPosY = 0;
  private boolean                mAuiReverse = false;
  private String                 mAuiSample = "";
  /**
   * The default is INITIAL, but getGridWidthLayoutFlags reads the policy only once its flag is
   * set. An unset policy therefore yields 8, not the 4 that an explicit INITIAL gives.
   */
  private SizePolicy             mAuiSizePolicy = SizePolicy.INITIAL;
  private int                    mAuiStep = 0;
  private String                 mAuiStyle = "";
  private String                 mAuiTag = "";
  private String                 mAuiText = "";
  private String                 mAuiTtyAttr = "";
  private boolean                mAuiUnderline = false;
  /**
   * No ordering between min and max is enforced, here or in setAttribute.
   */
  private int                    mAuiValueMax = 0;
  private int                    mAuiValueMin = 0;
  private SizeAttribute          mAuiWidth = new SizeAttribute();

  // AUI attribute flags:
  private boolean                mHasAuiBlink = false;
  /**
   * Presence flags start false and are only ever set to true, by setAttribute. They record that a
   * value arrived, not what it is, so BOLD set to "0" still sets mHasAuiBold.
   */
  private boolean                mHasAuiBold = false;
  private boolean                mHasAuiColor = false;
  private boolean                mHasAuiColorCondition = false;
  private boolean                mHasAuiComment = false;
  private boolean                mHasAuiDim = false;
  private boolean                mHasAuiFontPitch = false;
  private boolean                mHasAuiGridHeight = false;
  private boolean                mHasAuiGridWidth = false;
  private boolean                mHasAuiHeight = false;
  private boolean                mHasAuiHidden = false;
  private boolean                mHasAuiIsPassword = false;
  private boolean                mHasAuiJustify = false;
  private boolean                mHasAuiName = false;
  private boolean                mHasAuiOrientation = false;
  private boolean                mHasAuiPlaceHolder = false;
  private boolean                mHasAuiPosX = false;
  private boolean                mHasAuiPosY = false;
  private boolean                mHasAuiReverse = false;
  private boolean                mHasAuiSample = false;
  private boolean                mHasAuiSizePolicy = false;
  private boolean                mHasAuiStep = false;
  private boolean                mHasAuiStyle = false;
  private boolean                mHasAuiTag = false;
  private boolean                mHasAuiText = false;
  private boolean                mHasAuiTtyAttr = false;
  private boolean                mHasAuiUnderline = false;
  private boolean                mHasAuiValueMax = false;
  private boolean                mHasAuiValueMin = false;
  private boolean                mHasAuiWidth = false;

  /**
   * @param application
   *     The application object.
   * @param idRef
   *     The node id.
   * @param parent
   *     the parent.
   */
  public SliderNode(final Application application, final int idRef, final AbstractNode parent) {
    // The superclass receives the application, id and parent before any attribute is stored.
    super(application, idRef, parent);

    Log.v("public SliderNode(app='", application, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final NodeType getType() {
    return NodeType.SLIDER;
  }

  @Override
  public AttributeType[] getAttributeTypes() {
    // The shared static array is returned, not a copy, so callers see the same instance every
    // time.
    return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(final AttributeType type) {
    // Returns the presence flag for each handled type. It is true only after setAttribute has run
    // for that type on this node, whatever value was given.
    switch(type) {
      case BLINK:
        return mHasAuiBlink;

      case BOLD:
        return mHasAuiBold;

      case COLOR:
        return mHasAuiColor;

      case COLOR_CONDITION:
        return mHasAuiColorCondition;

      case COMMENT:
        return mHasAuiComment;

      case DIM:
        return mHasAuiDim;

      case FONT_PITCH:
        return mHasAuiFontPitch;

      case GRID_HEIGHT:
        return mHasAuiGridHeight;

      case GRID_WIDTH:
        return mHasAuiGridWidth;

      case HEIGHT:
        return mHasAuiHeight;

      case HIDDEN:
        return mHasAuiHidden;

      case IS_PASSWORD:
        return mHasAuiIsPassword;

      case JUSTIFY:
        return mHasAuiJustify;

      case NAME:
        return mHasAuiName;

      case ORIENTATION:
        return mHasAuiOrientation;

      case PLACEHOLDER:
        return mHasAuiPlaceHolder;

      case POS_X:
        return mHasAuiPosX;

      case POS_Y:
        return mHasAuiPosY;

      case REVERSE:
        return mHasAuiReverse;

      case SAMPLE:
        return mHasAuiSample;

      case SIZE_POLICY:
        return mHasAuiSizePolicy;

      case STEP:
        return mHasAuiStep;

      case STYLE:
        return mHasAuiStyle;

      case TAG:
        return mHasAuiTag;

      case TEXT:
        return mHasAuiText;

      case TTY_ATTR:
        return mHasAuiTtyAttr;

      case UNDERLINE:
        return mHasAuiUnderline;

      case VALUE_MAX:
        return mHasAuiValueMax;

      case VALUE_MIN:
        return mHasAuiValueMin;

      case WIDTH:
        return mHasAuiWidth;

      default:
        break;
    }

    // Types outside this node's own set are answered by the superclass.
    return super.hasAttribute(type);
  }

  @Override
  public final String getAttribute(final AttributeType type) {
    // Converts each field to text. Booleans become "1" or "0", ints use Integer.toString, enums
    // use their DVM name and sizes use SizeAttribute.toString. Unset types return the field
    // default instead of failing.
    switch(type) {
      case BLINK:
        // Booleans are written as "1" or "0", the integer form that setAttribute reads back. A
        // stored "5" is therefore read back as "1".
        return mAuiBlink ? "1" : "0";
      case BOLD:
        return mAuiBold ? "1" : "0";
      case COLOR:
        return mAuiColor.getDvmName();
      case COLOR_CONDITION:
        return mAuiColorCondition;
      case COMMENT:
        return mAuiComment;
      case DIM:
        return mAuiDim ? "1" : "0";
      case FONT_PITCH:
        return mAuiFontPitch.getDvmName();
      case GRID_HEIGHT:
        return Integer.toString(mAuiGridHeight);
      case GRID_WIDTH:
        return Integer.toString(mAuiGridWidth);
      case HEIGHT:
        // Uses SizeAttribute.toString, so the text matches whatever that class produces for the
        // value last parsed in setAttribute.
        return mAuiHeight.toString();
      case HIDDEN:
        return mAuiHidden.getDvmName();
      case IS_PASSWORD:
        return mAuiIsPassword ? "1" : "0";
      case JUSTIFY:
        return mAuiJustify.getDvmName();
      case NAME:
        return mAuiName;
      case ORIENTATION:
        return mAuiOrientation.getDvmName();
      case PLACEHOLDER:
        return mAuiPlaceHolder;
      case POS_X:
        return Integer.toString(mAuiPosX);
      case POS_Y:
        return Integer.toString(mAuiPosY);
      case REVERSE:
        return mAuiReverse ? "1" : "0";
      case SAMPLE:
        return mAuiSample;
      case SIZE_POLICY:
        return mAuiSizePolicy.getDvmName();
      case STEP:
        return Integer.toString(mAuiStep);
      case STYLE:
        return mAuiStyle;
      case TAG:
        return mAuiTag;
      case TEXT:
        return mAuiText;
      case TTY_ATTR:
        return mAuiTtyAttr;
      case UNDERLINE:
        return mAuiUnderline ? "1" : "0";
      case VALUE_MAX:
        return Integer.toString(mAuiValueMax);
      case VALUE_MIN:
        return Integer.toString(mAuiValueMin);
      case WIDTH:
        return mAuiWidth.toString();
      default:
        break;
    }

    // Unhandled types fall through to the superclass, matching hasAttribute.
    return super.getAttribute(type);
  }

  @Override
  public void setAttribute(final AttributeType type, final String value) {
    Log.v("public void setAttribute(attr='", type, "', value='", value, "')");

    // Each case stores the parsed value first and sets its flag second. If parsing throws, the
    // flag keeps its old value and the call to the superclass below is skipped.
    switch(type) {
      case BLINK:
        // Any nonzero integer means true. For example "2" stores true and "0" stores false. Text
        // that is not an integer, such as "true" or an empty string, makes Integer.parseInt throw
        // NumberFormatException.
        mAuiBlink = Integer.parseInt(value) != 0;
        mHasAuiBlink = true;
        break;

      case BOLD:
        mAuiBold = Integer.parseInt(value) != 0;
        mHasAuiBold = true;
        break;

      case COLOR:
        // The named value is mapped to a Color through Color.fromDvmName, the reverse of the
        // getDvmName call in getAttribute.
        mAuiColor = Color.fromDvmName(value);
        mHasAuiColor = true;
        break;

      case COLOR_CONDITION:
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
        // The grid sizes are stored as parsed, with no range check, so zero or negative values are
        // kept.
        mAuiGridHeight = Integer.parseInt(value);
        mHasAuiGridHeight = true;
        break;

      case GRID_WIDTH:
        mAuiGridWidth = Integer.parseInt(value);
        mHasAuiGridWidth = true;
        break;

      case HEIGHT:
        // A new SizeAttribute replaces the old one. A reference obtained earlier from getAuiHeight
        // or getHeight keeps the old value.
        mAuiHeight = new SizeAttribute(value);
        mHasAuiHeight = true;
        break;

      case HIDDEN:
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

      case ORIENTATION:
        mAuiOrientation = Orientation.fromDvmName(value);
        mHasAuiOrientation = true;
        break;

      case PLACEHOLDER:
        mAuiPlaceHolder = value;
        mHasAuiPlaceHolder = true;
        break;

      case POS_X:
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
        // Setting the policy changes the result of getGridWidthLayoutFlags from then on.
        mAuiSizePolicy = SizePolicy.fromDvmName(value);
        mHasAuiSizePolicy = true;
        break;

      case STEP:
        // The step is stored as parsed, with no relation to the min/max range enforced.
        mAuiStep = Integer.parseInt(value);
        mHasAuiStep = true;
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
        // Max and min are parsed independently, so a max below the min is stored as given.
        mAuiValueMax = Integer.parseInt(value);
        mHasAuiValueMax = true;
        break;

      case VALUE_MIN:
        mAuiValueMin = Integer.parseInt(value);
        mHasAuiValueMin = true;
        break;

      case WIDTH:
        // This replaces the width object, as HEIGHT does, so getWidth and getAuiWidth return the
        // new instance afterwards.
        mAuiWidth = new SizeAttribute(value);
        mHasAuiWidth = true;
        break;

      default:
        break;
    }

    // Reached for every type, handled or not, so the superclass also sees attributes this class
    // has already stored.
    super.setAttribute(type, value);
  }

  /**
   * @return the blink attribute
   */
  public final boolean isAuiBlink() {
    // Returns false until BLINK is set with a nonzero integer.
    return mAuiBlink;
  }

  /**
   * Getter.
   *
   * @return the bold attribute.
   */
  @Override
  public final boolean isAuiBold() {
    return mAuiBold;
  }

  /**
   * @return the color attribute.
   */
  @Override
  public final Color getAuiColor() {
    // Returns BLACK when COLOR was never set. Check hasAuiColor to tell that default from an
    // explicit BLACK.
    return mAuiColor;
  }

  /**
   * @return the colorCondition attribute.
   */
  public final String getAuiColorCondition() {
    return mAuiColorCondition;
  }

  /**
   * Getter.
   *
   * @return the comment attribute.
   */
  public final String getAuiComment() {
    return mAuiComment;
  }

  /**
   * Getter.
   *
   * @return the dim attribute
   */
  public final boolean isAuiDim() {
    return mAuiDim;
  }

  /**
   * @return the fontPitch attribute.
   */
  @Override
  public final FontPitch getAuiFontPitch() {
    return mAuiFontPitch;
  }

  /**
   * Getter.
   *
   * @return the gridHeight attribute.
   */
  @Override
  public final int getAuiGridHeight() {
    // Returns 1 until GRID_HEIGHT is set.
    return mAuiGridHeight;
  }

  /**
   * Getter.
   *
   * @return the gridWidth attribute.
   */
  @Override
  public final int getAuiGridWidth() {
    return mAuiGridWidth;
  }

  @Override
  public final SizeAttribute getAuiHeight() {
    // The same instance that getHeight returns.
    return mAuiHeight;
  }

  /**
   * Getter.
   *
   * @return the hidden attribute.
   */
  @Override
  public final Visibility getAuiHidden() {
    // Returns VISIBLE until HIDDEN is set.
    return mAuiHidden;
  }

  /**
   * Getter.
   *
   * @return the isPassword attribute.
   */
  @Override
  public final boolean isAuiIsPassword() {
    return mAuiIsPassword;
  }

  /**
   * Getter.
   *
   * @return the justify attribute
   */
  @Override
  public final TextJustify getAuiJustify() {
    // Returns LEFT until JUSTIFY is set.
    return mAuiJustify;
  }

  /**
   * @return the attribute name.
   */
  public final String getAuiName() {
    return mAuiName;
  }

  /**
   * @return the orientation attribute.
   */
  public final Orientation getAuiOrientation() {
    // Returns HORIZONTAL until ORIENTATION is set.
    return mAuiOrientation;
  }

  /**
   * @return the placeHolder attribute.
   **/
  public final String getAuiPlaceHolder() {
    return mAuiPlaceHolder;
  }

  /**
   * @return the posX attribute.
   */
  @Override
  public final int getAuiPosX() {
    return mAuiPosX;
  }

  /**
   * @return the posY attribute.
   */
  @Override
  public final int getAuiPosY() {
    return mAuiPosY;
  }

  /**
   * @return the reverse attribute.
   */
  @Override
  public final boolean isAuiReverse() {
    return mAuiReverse;
  }

  /**
   * @return the sample attribute.
   */
  public final String getAuiSample() {
    return mAuiSample;
  }

  /**
   * @return the sizePolicy attribute.
   */
  public final SizePolicy getAuiSizePolicy() {
    // Returns INITIAL even when no policy was set, unlike getGridWidthLayoutFlags, which treats an
    // unset policy separately.
    return mAuiSizePolicy;
  }

  /**
   * @return the step attribute.
   */
  public final int getAuiStep() {
    // Returns 0 until STEP is set.
    return mAuiStep;
  }

  /**
   * Getter.
   *
   * @return the style attribute.
   */
  public final String getAuiStyle() {
    return mAuiStyle;
  }

  /**
   * @return the attribute tag.
   */
  public final String getAuiTag() {
    return mAuiTag;
  }

  /**
   * @return the text attribute.
   */
  public final String getAuiText() {
    return mAuiText;
  }

  /**
   * Getter.
   *
   * @return the ttyAttr attribute.
   */
  public final String getAuiTtyAttr() {
    return mAuiTtyAttr;
  }

  /**
   * Getter.
   *
   * @return the underline attribute.
   */
  @Override
  public final boolean isAuiUnderline() {
    return mAuiUnderline;
  }

  /**
   * @return the valueMax attribute.
   */
  public final int getAuiValueMax() {
    // Returns 0 until VALUE_MAX is set, the same default as the minimum.
    return mAuiValueMax;
  }

  /**
   * @return the valueMin attribute.
   */
  public final int getAuiValueMin() {
    // Returns 0 until VALUE_MIN is set.
    return mAuiValueMin;
  }

  @Override
  public final SizeAttribute getAuiWidth() {
    // The same instance that getWidth returns.
    return mAuiWidth;
  }

  /**
   * @return true if has auiBlink.
   */
  public final boolean hasAuiBlink() {
    // Reads the same flag that hasAttribute(BLINK) reports.
    return mHasAuiBlink;
  }

  /**
   * @return true if has auiBold.
   */
  @Override
  public final boolean hasAuiBold() {
    return mHasAuiBold;
  }

  /**
   * @return true if has auiColor.
   */
  @Override
  public final boolean hasAuiColor() {
    // Reads the same flag that hasAttribute(COLOR) reports.
    return mHasAuiColor;
  }

  /**
   * @return true if has auiColorCondition.
   */
  public final boolean hasAuiColorCondition() {
    return mHasAuiColorCondition;
  }

  /**
   * @return true if has auiComment.
   */
  public final boolean hasAuiComment() {
    return mHasAuiComment;
  }

  /**
   * @return true if has auiDim.
   */
  public final boolean hasAuiDim() {
    return mHasAuiDim;
  }

  /**
   * @return true if has auiFontPitch.
   */
  @Override
  public final boolean hasAuiFontPitch() {
    return mHasAuiFontPitch;
  }

  /**
   * @return true if has auiGridHeight.
   */
  @Override
  public final boolean hasAuiGridHeight() {
    return mHasAuiGridHeight;
  }

  /**
   * @return true if has auiGridWidth.
   */
  @Override
  public final boolean hasAuiGridWidth() {
    return mHasAuiGridWidth;
  }

  @Override
  public final boolean hasAuiHeight() {
    // Reads the same flag that hasAttribute(HEIGHT) reports.
    return mHasAuiHeight;
  }

  /**
   * @return true if has auiHidden.
   */
  @Override
  public final boolean hasAuiHidden() {
    return mHasAuiHidden;
  }

  /**
   * @return true if has auiIsPassword.
   */
  @Override
  public final boolean hasAuiIsPassword() {
    return mHasAuiIsPassword;
  }

  /**
   * @return true if has auiJustify.
   */
  @Override
  public final boolean hasAuiJustify() {
    return mHasAuiJustify;
  }

  /**
   * @return true if has auiName.
   */
  public final boolean hasAuiName() {
    return mHasAuiName;
  }

  /**
   * @return true if has auiOrientation.
   */
  public final boolean hasAuiOrientation() {
    return mHasAuiOrientation;
  }

  /**
   * @return true if has auiPlaceholder.
   **/
  public final boolean hasAuiPlaceHolder() {
    // Reads the same flag that hasAttribute(PLACEHOLDER) reports.
    return mHasAuiPlaceHolder;
  }

  /**
   * @return true if has auiPosX.
   */
  @Override
  public final boolean hasAuiPosX() {
    return mHasAuiPosX;
  }

  /**
   * @return true if has auiPosY.
   */
  @Override
  public final boolean hasAuiPosY() {
    return mHasAuiPosY;
  }

  /**
   * @return true if has auiReverse.
   */
  @Override
  public final boolean hasAuiReverse() {
    return mHasAuiReverse;
  }

  /**
   * @return true if has auiSample.
   */
  public final boolean hasAuiSample() {
    return mHasAuiSample;
  }

  /**
   * @return true if has auiSizePolicy.
   */
  public final boolean hasAuiSizePolicy() {
    // Checked by getGridWidthLayoutFlags before it looks at the policy value.
    return mHasAuiSizePolicy;
  }

  /**
   * @return true if has auiStep.
   */
  public final boolean hasAuiStep() {
    return mHasAuiStep;
  }

  /**
   * @return true if has auiStyle.
   */
  public final boolean hasAuiStyle() {
    return mHasAuiStyle;
  }

  /**
   * @return true if has auiTag.
   */
  public final boolean hasAuiTag() {
    return mHasAuiTag;
  }

  /**
   * @return true if has auiText.
   */
  public final boolean hasAuiText() {
    return mHasAuiText;
  }

  /**
   * @return true if has auiTtyAttr.
   */
  public final boolean hasAuiTtyAttr() {
    return mHasAuiTtyAttr;
  }

  /**
   * @return true if has auiUnderline.
   */
  @Override
  public final boolean hasAuiUnderline() {
    return mHasAuiUnderline;
  }

  /**
   * @return true if has auiValueMax.
   */
  public final boolean hasAuiValueMax() {
    return mHasAuiValueMax;
  }

  /**
   * @return true if has auiValueMin.
   */
  public final boolean hasAuiValueMin() {
    return mHasAuiValueMin;
  }

  @Override
  public final boolean hasAuiWidth() {
    // Reads the same flag that hasAttribute(WIDTH) reports.
    return mHasAuiWidth;
  }

  @Override
  public final SliderController createController(final IValueContainerNode valueContainerNode, final IValueNode valueNode) {
    Log.v("public SliderController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
    // Builds a new controller on every call and keeps no reference to it, so repeated calls yield
    // separate controllers bound to this node.
    return new SliderController(this, valueContainerNode, valueNode);
  }

  @Override
  public SizeAttribute getWidth() {
    // Returns the width field itself, so it reflects the most recent WIDTH given to setAttribute.
    return mAuiWidth;
  }

  @Override
  public SizeAttribute getHeight() {
    // Returns the height field itself, the same object as getAuiHeight.
    return mAuiHeight;
  }

  @Override
  public int getStackHeightFlags() {
    // A fixed value of 1, independent of any attribute.
    return 1;
  }

  @Override
  public int getStackMinimumHeight() {
    // A fixed minimum of 0, independent of any attribute.
    return 0;
  }

  @Override
  public int getGridWidthLayoutFlags() {
    // Starts at 8 and changes only when a size policy was set. An explicit DYNAMIC gives 3 and an
    // explicit INITIAL gives 4. Any other set policy, or no policy at all, keeps 8.
    int widthLayoutFlags = 8;
    if(hasAuiSizePolicy()) {
      if(mAuiSizePolicy == SizePolicy.DYNAMIC) {
        widthLayoutFlags = 3;
      }
      else if(mAuiSizePolicy == SizePolicy.INITIAL) {
        widthLayoutFlags = 4;
      }
    }
    return widthLayoutFlags;
  }

  @Override
  public int getGridHeightLayoutFlags() {
    // A fixed value of 7. The height flags, unlike the width flags, do not depend on the size
    // policy.
    return 7;
  }

  @Override
  public int getGridMinimumWidth() {
    // A fixed minimum width of 0.
    return 0;
  }

  @Override
  public int getGridMinimumHeight() {
    // A fixed minimum height of 0.
    return 0;
  }
}
