package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Node holding the AUI attributes of a PhantomEdit element.
 * @DOM_IGNORE
 */	
public final class PhantomEditNode extends AbstractNode {

  /**
   * The ordered array of AttributeType supported by this node.
   */

  private static final AbstractNode.AttributeType mAttributeTypes[] = {
    AttributeType.AUTO_NEXT,
    AttributeType.BLINK,
    AttributeType.BOLD,
    AttributeType.CENTURY,
    AttributeType.COLOR,
    AttributeType.COLOR_CONDITION,
    AttributeType.COMMENT,
    AttributeType.DIM,
    AttributeType.FONT_PITCH,
    AttributeType.FORMAT,
    AttributeType.GRID_HEIGHT,
    AttributeType.GRID_WIDTH,
    AttributeType.HEIGHT,
    AttributeType.HIDDEN,
    AttributeType.IS_PASSWORD,
    AttributeType.JUSTIFY,
    AttributeType.KEYBOARD_HINT,
    AttributeType.MAX_LENGTH,
    AttributeType.NAME,
    AttributeType.PICTURE,
    AttributeType.POS_X,
    AttributeType.POS_Y,
    AttributeType.PROGRAM,
    AttributeType.REVERSE,
    AttributeType.SAMPLE,
    AttributeType.SCROLL,
    AttributeType.SHIFT,
    AttributeType.SIZE_POLICY,
    AttributeType.STYLE,
    AttributeType.TAG,
    AttributeType.TEXT,
    AttributeType.TTY_ATTR,
    AttributeType.UNDERLINE,
    AttributeType.VERIFY,
    AttributeType.WIDTH
  };

  /* Attribute fields. */

  private boolean mAuiAutoNext            = false;
  private boolean mAuiBlink               = false;
  private boolean mAuiBold                = false;
  private String mAuiCentury              = "";
  /**
   * COLOR reads back as the Dvm name of BLACK until it is set.
   */
  private AbstractNode.Color mAuiColor    = AbstractNode.Color.BLACK;
  private String mAuiColorCondition       = "";
  private String mAuiComment              = "";
  private boolean mAuiDim                 = false;
  private FontPitch mAuiFontPitch         = FontPitch.DEFAULT;
  private String mAuiFormat               = "";
  /**
   * Grid sizes start at 1, while the other integer attributes start at 0. These starting values
   * are what getAttribute and the getters report until the attribute is set.
   */
  private int mAuiGridHeight              = 1;
  private int mAuiGridWidth               = 1;
  private SizeAttribute mAuiHeight        = new SizeAttribute();
  private AbstractNode.Visibility mAuiHidden  = AbstractNode.Visibility.VISIBLE;
  private boolean mAuiIsPassword          = false;
  private AbstractNode.TextJustify mAuiJustify = AbstractNode.TextJustify.LEFT;
  private AbstractNode.KeyboardHint mAuiKeyboardHint = AbstractNode.KeyboardHint.UNKNOWN;
  private int mAuiMaxLength               = 0;
  private String mAuiName                 = "";
  private String mAuiPicture              = "";
  private int mAuiPosX                    = 0;
  private int mAuiPosY                    = 0;
  private String mAuiProgram              = "";
  private boolean mAuiReverse             = false;
  private String mAuiSample               = "";
  private boolean mAuiScroll              = false;
  private AbstractNode.Shift mAuiShift    = AbstractNode.Shift.NONE;
  private AbstractNode.SizePolicy mAuiSizePolicy = AbstractNode.SizePolicy.INITIAL;
  private String mAuiStyle                = "";
  private String mAuiTag                  = "";
  private String mAuiText                 = "";
  private String mAuiTtyAttr              = "";
  private boolean mAuiUnderline           = false;
  private boolean mAuiVerify              = false;
  private SizeAttribute mAuiWidth         = new SizeAttribute();

  /* hasAttribute fields. */

  private boolean mHasAuiAutoNext          = false;
  /**
   * Each flag pairs with the value field of the same name. It becomes true only in setAttribute,
   * after that value has been parsed and stored.
   */
  private boolean mHasAuiBlink             = false;
  private boolean mHasAuiBold              = false;
  private boolean mHasAuiCentury           = false;
  private boolean mHasAuiColor             = false;
  private boolean mHasAuiColorCondition    = false;
  private boolean mHasAuiComment           = false;
  private boolean mHasAuiDim               = false;
  private boolean mHasAuiFontPitch         = false;
  private boolean mHasAuiFormat            = false;
  private boolean mHasAuiGridHeight        = false;
  private boolean mHasAuiGridWidth         = false;
  private boolean mHasAuiHeight            = false;
  private boolean mHasAuiHidden            = false;
  private boolean mHasAuiIsPassword        = false;
  private boolean mHasAuiJustify           = false;
  private boolean mHasAuiKeyboardHint      = false;
  private boolean mHasAuiMaxLength         = false;
  private boolean mHasAuiName              = false;
  private boolean mHasAuiPicture           = false;
  private boolean mHasAuiPosX              = false;
  private boolean mHasAuiPosY              = false;
  private boolean mHasAuiProgram           = false;
  private boolean mHasAuiReverse           = false;
  private boolean mHasAuiSample            = false;
  private boolean mHasAuiScroll            = false;
  private boolean mHasAuiShift             = false;
  private boolean mHasAuiSizePolicy        = false;
  private boolean mHasAuiStyle             = false;
  private boolean mHasAuiTag               = false;
  private boolean mHasAuiText              = false;
  private boolean mHasAuiTtyAttr           = false;
  private boolean mHasAuiUnderline         = false;
  private boolean mHasAuiVerify            = false;
  private boolean mHasAuiWidth             = false;

  /**
   * Create an instance of a PhantomEditNode.
   * @DOM_IGNORE
   */	
  public PhantomEditNode(Application app, int idRef, AbstractNode parent) {
    // Java runs the field initializers only after this super call returns. Any value written into
    // these fields while the parent constructor runs would be reset to its starting value.
    super(app, idRef, parent);
    Log.v("public PhantomEditNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  /**
   * Get the node type
   * @return returns NodeType.PHANTOM_EDIT.
   * @DOM_IGNORE
   */ 
  public final NodeType getType() {
    // This value is fixed for the class and does not depend on any attribute.
    return NodeType.PHANTOM_EDIT;
  }

  /**
   * Return the class attributes in their proper order.
   * @DOM_IGNORE
   */
  public AttributeType[] getAttributeTypes() {
    // This returns the single static array shared by every PhantomEditNode, not a copy. Callers
    // must treat it as read-only, because writing into it changes the order seen by all instances.
    return mAttributeTypes;
  }
  
  /**
   * Determine if an attribute has ever been set (independent of current value).
   * @DOM_IGNORE
   */
  public final boolean hasAttribute(AttributeType attr) {
    // In this class, flags only ever change from false to true; nothing shown clears them. The
    // answer stays true even when a later value equals the starting one. Types not listed here are
    // answered by the parent.
    switch (attr) {
      case AUTO_NEXT 		 : return mHasAuiAutoNext;
      case BLINK    		 : return mHasAuiBlink;
      case BOLD     		 : return mHasAuiBold;
      case CENTURY  		 : return mHasAuiCentury;
      case COLOR        : return mHasAuiColor;  
      case COLOR_CONDITION  : return mHasAuiColorCondition;
      case COMMENT       : return mHasAuiComment; 
      case DIM             : return mHasAuiDim; 
      case FONT_PITCH       : return mHasAuiFontPitch;
      case FORMAT : return mHasAuiFormat;
      case GRID_HEIGHT 	 : return mHasAuiGridHeight;
      case GRID_WIDTH      : return mHasAuiGridWidth;
      case HEIGHT          : return mHasAuiHeight;
      case HIDDEN  : return mHasAuiHidden;
      case IS_PASSWORD : return mHasAuiIsPassword;
      case JUSTIFY     : return mHasAuiJustify;
      case KEYBOARD_HINT : return mHasAuiKeyboardHint;
      case MAX_LENGTH : return mHasAuiMaxLength;
      case NAME       : return mHasAuiName; 
      case PICTURE   : return mHasAuiPicture; 
      case POS_X      : return mHasAuiPosX;
      case POS_Y    : return mHasAuiPosY;
      case PROGRAM  : return mHasAuiProgram;
      case REVERSE  : return mHasAuiReverse;
      case SAMPLE   : return mHasAuiSample;
      case SCROLL   : return mHasAuiScroll;
      case SHIFT  : return mHasAuiShift;
      case SIZE_POLICY  : return mHasAuiSizePolicy;
      case STYLE  : return mHasAuiStyle;
      case TAG      : return mHasAuiTag;
      case TEXT   : return mHasAuiText;
      case TTY_ATTR   : return mHasAuiTtyAttr;
      case UNDERLINE  : return mHasAuiUnderline;
      case VERIFY     : return mHasAuiVerify;
      case WIDTH      : return mHasAuiWidth;
      default: return super.hasAttribute(attr);
    }
  }

  /**
   * Get an AUI tree attribute value (set by setAttribute).
   *
   * @param attr the attribute type (e.g. AttributeType.TEXT)
   * @return the value of the specified attribute, or a default value.
   * @DOM_IGNORE
   */
  public final String getAttribute(AttributeType attr) {

    switch (attr) {
      // Booleans always read back as "1" or "0", whatever number was set. Setting BOLD to "5"
      // reads back as "1", so the returned string is a normalized form, not the text passed to
      // setAttribute.
      case AUTO_NEXT :  return mAuiAutoNext ? "1" : "0";
      case BLINK :      return mAuiBlink ? "1" : "0";
      case BOLD :       return mAuiBold ? "1" : "0";
      case CENTURY :    return mAuiCentury;
      case COLOR :      return mAuiColor.getDvmName();      
      case COLOR_CONDITION : return mAuiColorCondition; 
      case COMMENT :      return mAuiComment;
      case DIM :           return mAuiDim ? "1" : "0";
      case FONT_PITCH :       return mAuiFontPitch.getDvmName();
      case FORMAT : return mAuiFormat;
      // Before any set, this returns the field's starting value: "1" for grid height and width,
      // and "0" for MAX_LENGTH and the positions. Only hasAttribute tells an unset attribute apart
      // from one explicitly set to that same value.
      case GRID_HEIGHT :      return Integer.toString(mAuiGridHeight);
      case GRID_WIDTH :      return Integer.toString(mAuiGridWidth);
      case HEIGHT :      return mAuiHeight.toString();
      case HIDDEN :  return mAuiHidden.getDvmName();
      case IS_PASSWORD :  return mAuiIsPassword ? "1" : "0";
      case JUSTIFY :      return mAuiJustify.getDvmName();
      case KEYBOARD_HINT :      return mAuiKeyboardHint.getDvmName();
      case MAX_LENGTH :      return Integer.toString(mAuiMaxLength);
      case NAME :      return mAuiName;
      case PICTURE :    return mAuiPicture;
      case POS_X :     return Integer.toString(mAuiPosX);
      case POS_Y:      return Integer.toString(mAuiPosY);
      case PROGRAM :       return mAuiProgram;
      case REVERSE :      return mAuiReverse ? "1" : "0";
      case SAMPLE :      return mAuiSample;
      case SCROLL :      return mAuiScroll ? "1" : "0";
      case SHIFT :      return mAuiShift.getDvmName();
      case SIZE_POLICY :      return mAuiSizePolicy.getDvmName();
      case STYLE :      return mAuiStyle;
      case TAG :      return mAuiTag;
      case TEXT :      return mAuiText;
      case TTY_ATTR :      return mAuiTtyAttr;
      case UNDERLINE :      return mAuiUnderline ? "1" : "0";
      case VERIFY :      return mAuiVerify ? "1" : "0";
      case WIDTH :      return mAuiWidth.toString();
      default: return super.getAttribute(attr);
    }
  }

  /**
   * Set an AUI tree attribute value. The value is parsed into the matching field,
   * the attribute is marked as set, and the value is passed on to the parent class.
   *
   * @param attr the attribute type to set (e.g. AttributeType.TEXT)
   * @param value a string representing the value
   * @DOM_IGNORE
   */
  public void setAttribute(AttributeType attr, String value) {
    // The raw value is logged before any parsing, so a value that later throws still appears in
    // the log.
    Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
    
    // Each case writes the value field before setting its has-flag. A new attribute needs a value
    // field, a has-flag and an entry in mAttributeTypes. It also needs a case in this switch, in
    // hasAttribute and in getAttribute; otherwise it is handled only by the parent.
    switch (attr) {
      // Integer.parseInt throws NumberFormatException for null, empty, space-padded or non-numeric
      // text such as "true". The parse runs before both assignments, so a throw leaves the field
      // and its has-flag unchanged and also skips the call to the parent. Any nonzero number
      // counts as true: "2" and "-1" give true, while "0" and "-0" give false.
      case AUTO_NEXT : mAuiAutoNext = Integer.parseInt(value) != 0; mHasAuiAutoNext = true; break;
      case BLINK : mAuiBlink = Integer.parseInt(value) != 0; mHasAuiBlink = true; break;
      case BOLD : mAuiBold = Integer.parseInt(value) != 0; mHasAuiBold = true; break;
      // String attributes keep the given reference, and an empty string is kept as is. A null
      // value is stored and later returned as null, and its has-flag is still set.
      case CENTURY : mAuiCentury = value; mHasAuiCentury = true; break;
      // Enum attributes are converted with fromDvmName, and getAttribute turns them back with
      // getDvmName. A value reads back as written only while those two conversions stay inverse.
      case COLOR : mAuiColor = Color.fromDvmName(value); mHasAuiColor = true; break;     
      case COLOR_CONDITION: mAuiColorCondition = value; mHasAuiColorCondition = true;break;
      case COMMENT: mAuiComment = value; mHasAuiComment = true;break;
      case DIM: mAuiDim = Integer.parseInt(value) != 0; mHasAuiDim = true; break;
      case FONT_PITCH: mAuiFontPitch = FontPitch.fromDvmName(value);mHasAuiFontPitch = true;break;
      case FORMAT: mAuiFormat = value; mHasAuiFormat = true; break;
      // Integer attributes are stored exactly as parsed, zero and negative values included. A
      // number beyond the int range, such as "3000000000", throws instead of wrapping.
      case GRID_HEIGHT: mAuiGridHeight = Integer.parseInt(value); mHasAuiGridHeight = true; break;
      case GRID_WIDTH: mAuiGridWidth = Integer.parseInt(value); mHasAuiGridWidth = true; break;
      // Each set builds a new SizeAttribute from the raw string. getAttribute reports its
      // toString, which need not match the string passed in.
      case HEIGHT: mAuiHeight = new SizeAttribute(value); mHasAuiHeight = true; break;
      case HIDDEN: mAuiHidden = Visibility.fromDvmName(value); mHasAuiHidden = true; break;
      case IS_PASSWORD: mAuiIsPassword = Integer.parseInt(value) != 0; mHasAuiIsPassword = true; break;
      case JUSTIFY: mAuiJustify = AbstractNode.TextJustify.fromDvmName(value); mHasAuiJustify = true; break;
      case KEYBOARD_HINT: mAuiKeyboardHint = AbstractNode.KeyboardHint.fromDvmName(value); mHasAuiKeyboardHint = true; break;
      case MAX_LENGTH: mAuiMaxLength = Integer.parseInt(value); mHasAuiMaxLength = true; break;
      case NAME: mAuiName = value; mHasAuiName = true; break;
      case PICTURE: mAuiPicture = value; mHasAuiPicture = true; break;
      case POS_X: mAuiPosX = Integer.parseInt(value); mHasAuiPosX = true; break;
      case POS_Y: mAuiPosY = Integer.parseInt(value); mHasAuiPosY = true; break;
      case PROGRAM: mAuiProgram = value; mHasAuiProgram = true; break;
      case REVERSE: mAuiReverse = Integer.parseInt(value) != 0; mHasAuiReverse = true; break;
      case SAMPLE: mAuiSample = value; mHasAuiSample = true; break;
      case SCROLL: mAuiScroll = Integer.parseInt(value) != 0; mHasAuiScroll = true; break;
      case SHIFT: mAuiShift = Shift.fromDvmName(value); mHasAuiShift = true; break;
      case SIZE_POLICY: mAuiSizePolicy = SizePolicy.fromDvmName(value); mHasAuiSizePolicy = true; break;
      case STYLE: mAuiStyle = value; mHasAuiStyle = true; break;
      case TAG: mAuiTag = value; mHasAuiTag = true; break;
      case TEXT: mAuiText = value; mHasAuiText = true; break;
      case TTY_ATTR: mAuiTtyAttr = value; mHasAuiTtyAttr = true; break;
      case UNDERLINE: mAuiUnderline = Integer.parseInt(value) != 0; mHasAuiUnderline = true; break;
      case VERIFY: mAuiVerify = Integer.parseInt(value) != 0; mHasAuiVerify = true; break;
      case WIDTH: mAuiWidth = new SizeAttribute(value); mHasAuiWidth = true; break;
      default: break;
    }
    // Every attribute reaches the parent here with its raw string, whether or not a case above
    // handled it. The local field and flag are updated first, so the parent never receives a value
    // this node failed to parse. Types with no case above take the default branch and are kept by
    // the parent alone.
    super.setAttribute(attr, value);
  }

  /**
   * Get the value of the AUI attribute AUTO_NEXT
   * @return the value as a Boolean
   */
  public final boolean isAuiAutoNext() {
    // This reads the stored field only. It is false both when the attribute was never set and when
    // it was set to "0"; hasAuiAutoNext tells the two apart.
    return mAuiAutoNext;
  }

  /**
   * Get the value of the AUI attribute BLINK
   * @return the value as a Boolean
   */
  public final boolean isAuiBlink() {
    return mAuiBlink;
  }

  /**
   * Get the value of the AUI attribute BOLD
   * @return the value as a Boolean
   */
  public final boolean isAuiBold() {
    return mAuiBold;
  }

  /**
   * Get the value of the AUI attribute CENTURY
   * @return the value as a String
   */
  public final String getAuiCentury() {
    return mAuiCentury;
  }

  /**
   * Get the value of the AUI attribute COLOR
   * @return the value as a Color
   */
  public final Color getAuiColor() {
    return mAuiColor;
  }
  
  /**
   * Get the value of the AUI attribute COLOR_CONDITION
   * @return the value as a String
   */
  public final String getAuiColorCondition() {
    return mAuiColorCondition;
  }
  
  /**
   * Get the value of the AUI attribute COMMENT
   * @return the value as a String
   */
  public final String getAuiComment() {
    return mAuiComment;
  }

  /**
   * Get the value of the AUI attribute DIM
   * @return the value as a Boolean
   */
  public final boolean isAuiDim() {
    return mAuiDim;
  }
  
  /**
   * Get the value of the AUI attribute FONT_PITCH
   * @return the value as a FontPitch
   */
  public final FontPitch getAuiFontPitch() {
    return mAuiFontPitch;
  }

  /**
   * Get the value of the AUI attribute FORMAT
   * @return the value as a String
   */
  public final String getAuiFormat() {
    return mAuiFormat;
  }
  
  /**
   * Get the value of the AUI attribute GRID_HEIGHT
   * @return the value as an Integer
   */
  public final int getAuiGridHeight() {
    // This is 1, not 0, until GRID_HEIGHT is set.
    return mAuiGridHeight;
  }
  
  /**
   * Get the value of the AUI attribute GRID_WIDTH
   * @return the value as an Integer
   */
  public final int getAuiGridWidth() {
    // This is 1, not 0, until GRID_WIDTH is set.
    return mAuiGridWidth;
  }
  
  /**
   * Get the value of the AUI attribute HEIGHT
   * @return the value as a SizeAttribute
   */
  public final SizeAttribute getAuiHeight() {
    // This returns the stored SizeAttribute itself. Each set replaces it with a new instance, so a
    // reference a caller already holds keeps the older size.
    return mAuiHeight;
  }
  
  /**
   * Get the value of the AUI attribute HIDDEN
   * @return the value as a  AbstractNode.Visibility
   */
  public final Visibility getAuiHidden() {
    return mAuiHidden;
  }
  
  /**
   * Get the value of the AUI attribute IS_PASSWORD
   * @return the value as a boolean
   */
  public final boolean isAuiIsPassword() {
    // This is false until IS_PASSWORD is set to a nonzero number.
    return mAuiIsPassword;
  }

  /**
   * Get the value of the AUI attribute JUSTIFY
   * @return the value as a TextJustify
   */
  public final TextJustify getAuiJustify() {
    return mAuiJustify;
  }

  /**
   * Get the value of the AUI attribute KEYBOARD_HINT
   * @return the value as a KeyboardHint
   */
  public final KeyboardHint getAuiKeyboardHint() {
    return mAuiKeyboardHint;
  }

  /**
   * Get the value of the AUI attribute MAX_LENGTH
   * @return the value as an Integer
   */
  public final int getAuiMaxLength() {
    // This is 0 both when MAX_LENGTH is unset and when it was set to "0"; hasAuiMaxLength tells
    // the two apart.
    return mAuiMaxLength;
  }

  /**
   * Get the value of the AUI attribute NAME
   * @return the value as a String
   */
  public final String getAuiName() {
    return mAuiName;
  }
  
  /**
   * Get the value of the AUI attribute PICTURE
   * @return the value as a String
   */
  public final String getAuiPicture() {
    return mAuiPicture;
  }
  
  /**
   * Get the value of the AUI attribute POS_X
   * @return the value as an Integer
   */
  public final int getAuiPosX() {
    // This is 0 both when POS_X is unset and when it was set to "0".
    return mAuiPosX;
  }
  
  /**
   * Get the value of the AUI attribute POS_Y
   * @return the value as an Integer
   */
  public final int getAuiPosY() {
    // This is 0 both when POS_Y is unset and when it was set to "0".
    return mAuiPosY;
  }

  /**
   * Get the value of the AUI attribute PROGRAM
   * @return the value as a String
   */
  public final String getAuiProgram() {
    return mAuiProgram;
  }

  /**
   * Get the value of the AUI attribute REVERSE
   * @return the value as a Boolean
   */
  public final boolean isAuiReverse() {
    return mAuiReverse;
  }
  
  /**
   * Get the value of the AUI attribute SAMPLE
   * @return the value as a String
   */
  public final String getAuiSample() {
    return mAuiSample;
  }
  
  /**
   * Get the value of the AUI attribute SCROLL
   * @return the value as a Boolean
   */
  public final boolean isAuiScroll() {
    return mAuiScroll;
  }
  
  /**
   * Get the value of the AUI attribute SHIFT
   * @return the value as a Shift
   */
  public final Shift getAuiShift() {
    return mAuiShift;
  }
  
  /**
   * Get the value of the AUI attribute SIZE_POLICY
   * @return the value as a SizePolicy 
   */
  public final SizePolicy getAuiSizePolicy() {
    return mAuiSizePolicy;
  }

  /**
   * Get the value of the AUI attribute STYLE
   * @return the value as a String
   */
  public final String getAuiStyle() {
    return mAuiStyle;
  }
  
  /**
   * Get the value of the AUI attribute TAG
   * @return the value as a String
   */
  public final String getAuiTag() {
    return mAuiTag;
  }
  
  /**
   * Get the value of the AUI attribute TEXT
   * @return the value as a String
   */
  public final String getAuiText() {
    return mAuiText;
  }
  
  /**
   * Get the value of the AUI attribute TTY_ATTR
   * @return the value as a String
   */
  public final String getAuiTtyAttr() {
    return mAuiTtyAttr;
  }

  /**
   * Get the value of the AUI attribute UNDERLINE
   * @return the value as a Boolean
   */
  public final boolean isAuiUnderline() {
    return mAuiUnderline;
  }
  
  /**
   * Get the value of the AUI attribute VERIFY
   * @return the value as a Boolean
   */
  public final boolean isAuiVerify() {
    return mAuiVerify;
  }
  
  /**
   * Get the value of the AUI attribute WIDTH
   * @return the value as a SizeAttribute
   */
  public final SizeAttribute getAuiWidth() {
    return mAuiWidth;
  }
  
  /**
   * Check if the AUI attribute AUTO_NEXT has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiAutoNext() {
    // This is true from the first successful set onward, even if the value later equals the
    // starting one.
    return mHasAuiAutoNext;
  }

  /**
   * Check if the AUI attribute BLINK has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiBlink() {
    return mHasAuiBlink;
  }

  /**
   * Check if the AUI attribute BOLD has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiBold() {
    return mHasAuiBold;
  }

  /**
   * Check if the AUI attribute CENTURY has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiCentury() {
    return mHasAuiCentury;
  }

  /**
   * Check if the AUI attribute COLOR has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiColor() {
    return mHasAuiColor;
  }
  
  /**
   * Check if the AUI attribute COLOR_CONDITION has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiColorCondition() {
    return mHasAuiColorCondition;
  }
  
  /**
   * Check if the AUI attribute COMMENT has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiComment() {
    return mHasAuiComment;
  }
  
  /**
   * Check if the AUI attribute DIM has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiDim() {
    return mHasAuiDim;
  }
  
  /**
   * Check if the AUI attribute FONT_PITCH has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiFontPitch() {
    return mHasAuiFontPitch;
  }

  /**
   * Check if the AUI attribute FORMAT has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiFormat() {
    return mHasAuiFormat;
  }
  
  /**
   * Check if the AUI attribute GRID_HEIGHT has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiGridHeight() {
    return mHasAuiGridHeight;
  }
  
  /**
   * Check if the AUI attribute GRID_WIDTH has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiGridWidth() {
    return mHasAuiGridWidth;
  }
  
  /**
   * Check if the AUI attribute HEIGHT has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiHeight() {
    return mHasAuiHeight;
  }
  
  /**
   * Check if the AUI attribute HIDDEN has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiHidden() {
    return mHasAuiHidden;
  }
  
  /**
   * Check if the AUI attribute IS_PASSWORD has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiIsPassword() {
    return mHasAuiIsPassword;
  }

  /**
   * Check if the AUI attribute JUSTIFY has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiJustify() {
    return mHasAuiJustify;
  }

  /**
   * Check if the AUI attribute KEYBOARD_HINT has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiKeyboardHint() {
    return mHasAuiKeyboardHint;
  }

  /**
   * Check if the AUI attribute MAX_LENGTH has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiMaxLength() {
    return mHasAuiMaxLength;
  }

  /**
   * Check if the AUI attribute NAME has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiName() {
    return mHasAuiName;
  }
  
  /**
   * Check if the AUI attribute PICTURE has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiPicture() {
    return mHasAuiPicture;
  }
  
  /**
   * Check if the AUI attribute POS_X has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiPosX() {
    return mHasAuiPosX;
  }
  
  /**
   * Check if the AUI attribute POS_Y has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiPosY() {
    return mHasAuiPosY;
  }

  /**
   * Check if the AUI attribute PROGRAM has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiProgram() {
    return mHasAuiProgram;
  }

  /**
   * Check if the AUI attribute REVERSE has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiReverse() {
    return mHasAuiReverse;
  }
  
  /**
   * Check if the AUI attribute SAMPLE has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiSample() {
    return mHasAuiSample;
  }
  
  /**
   * Check if the AUI attribute SCROLL has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiScroll() {
    return mHasAuiScroll;
  }
  
  /**
   * Check if the AUI attribute SHIFT has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiShift() {
    return mHasAuiShift;
  }
  
  /**
   * Check if the AUI attribute SIZE_POLICY has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiSizePolicy() {
    return mHasAuiSizePolicy;
  }

  /**
   * Check if the AUI attribute STYLE has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiStyle() {
    return mHasAuiStyle;
  }
  
  /**
   * Check if the AUI attribute TAG has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiTag() {
    return mHasAuiTag;
  }
  
  /**
   * Check if the AUI attribute TEXT has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiText() {
    return mHasAuiText;
  }
  
  /**
   * Check if the AUI attribute TTY_ATTR has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiTtyAttr() {
    return mHasAuiTtyAttr;
  }

  /**
   * Check if the AUI attribute UNDERLINE has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiUnderline() {
    return mHasAuiUnderline;
  }
  
  /**
   * Check if the AUI attribute VERIFY has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiVerify() {
    return mHasAuiVerify;
  }
  
  /**
   * Check if the AUI attribute WIDTH has ever been set
   * @return the result as a Boolean
   */
  public final boolean hasAuiWidth() {
    return mHasAuiWidth;
  }
}
