package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.webcomponent.WebComponentController;
import com.torberex.gma.core.android.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

/**
 * Web component node implementation
 *
 */
public final class WebComponentNode extends AbstractDecorationNode implements IStackLayoutableNode, IStretchableNode, IAttributeNode
{
	/// Web component attributes table
    private static final AttributeType mAttributeTypes[] = {
        AttributeType.BLINK,
        AttributeType.BOLD,
        AttributeType.COLOR,
        AttributeType.COLOR_CONDITION,
        AttributeType.COMMENT,
        AttributeType.COMPONENT_TYPE,
        AttributeType.DIM,
        AttributeType.FONT_PITCH,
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
        AttributeType.SCROLL_BARS,
        AttributeType.SIZE_POLICY,
        AttributeType.STRETCH,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.TEXT,
        AttributeType.TTY_ATTR,
        AttributeType.UNDERLINE,
        AttributeType.WIDTH,
    };
    
	/// Web component node attributes with default values
    private boolean mAuiBlink = false;
    private boolean mAuiBold = false;
    private Color mAuiColor = Color.BLACK;
    private String mAuiColorCondition = "";
    private String mAuiComment = "";
    private String mAuiComponentType = "";
    private boolean mAuiDim = false;
    private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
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
    private ScrollBars mAuiScrollBars = ScrollBars.BOTH;
    private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL ;
    private Stretch mAuiStretch = Stretch.BOTH;
    private String mAuiStyle = "";
    private String mAuiTag = "";
    private String mAuiText = "";
    private String mAuiTtyAttr = "";
    private boolean mAuiUnderline = false;
    private SizeAttribute mAuiWidth = new SizeAttribute();
    
	/// Indicate which attributes has been set
    private boolean mHasAuiBlink = false;
    private boolean mHasAuiBold = false;
    private boolean mHasAuiColor = false;
    private boolean mHasAuiColorCondition = false;
    private boolean mHasAuiComment = false;
    private boolean mHasAuiComponentType = false;
    private boolean mHasAuiDim = false;
    private boolean mHasAuiFontPitch = false;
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
    private boolean mHasAuiScrollBars = false;
    private boolean mHasAuiSizePolicy = false;
    private boolean mHasAuiStretch = false;
    private boolean mHasAuiStyle = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;
    private boolean mHasAuiTtyAttr = false;
    private boolean mHasAuiUnderline = false;
    private boolean mHasAuiWidth = false;

	/// webcomponent controller
    private WebComponentController mController;


    /**
     * Node constructor
     * 
     * @param app the application instance
     * @param idRef the reference id
     * @param parent the parent node
     */
    public WebComponentNode(Application app, int idRef, AbstractNode parent)
    {
        super(app, idRef, parent);
        Log.v("public WebComponentNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    /**
     * Return the node type
     * @return NodeType.WEB_COMPONENT
     */
    @Override
    public final NodeType getType()
    {
        return NodeType.WEB_COMPONENT;
    }

    /**
     * Return the list of possible attributes for a web component node
     * 
     * @return The list of possible attributes for a web component node
     */
    @Override
    public AttributeType[] getAttributeTypes()
    {
        // Every caller gets the same static array, shared by all web component nodes.
        return mAttributeTypes;
    }

    /**
     * Check whether an attribute has been set for this node
     * @param attr
     * @return True if the attribute has been set, False otherwise
     */
    @Override
    public final boolean hasAttribute(AttributeType attr)
    {
        // A has-flag starts false and is only ever set to true, by setAttribute; nothing in this
        // class clears it. Attributes not listed fall through to the parent class.
        switch (attr) {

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
            case COMPONENT_TYPE:
                return mHasAuiComponentType;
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
            case POS_X:
                return mHasAuiPosX;
            case POS_Y:
                return mHasAuiPosY;
            case REVERSE:
                return mHasAuiReverse;
            case SAMPLE:
                return mHasAuiSample;
            case SCROLL_BARS:
                return mHasAuiScrollBars;
            case SIZE_POLICY:
                return mHasAuiSizePolicy;
            case STRETCH:
                return mHasAuiStretch;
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
            case WIDTH:
                return mHasAuiWidth;
        }
        return super.hasAttribute(attr);
    }

    /**
     * Retrieve the value associated to an attribute
     * @param attr the attribute to get the value from
     */
    @Override
    public final String getAttribute(AttributeType attr)
    {
    	// An attribute never set comes back as its field default, for example GRID_WIDTH as "1"
    	// and BLINK as "0". So this cannot tell an unset attribute from one set to that value;
    	// hasAttribute does. Booleans come out as "1" or "0", which setAttribute parses back to
    	// the same value. Enumerations round-trip through getDvmName and fromDvmName.
    	String attrValue = "";
        switch (attr) {

            case BLINK:
            	attrValue = mAuiBlink ? "1" : "0";
            	break;
            case BOLD:
            	attrValue = mAuiBold ? "1" : "0";
            	break;
            case COLOR:
            	attrValue = mAuiColor.getDvmName();
            	break;
            case COLOR_CONDITION:
            	attrValue = mAuiColorCondition;
            	break;
            case COMMENT:
            	attrValue = mAuiComment;
            	break;
            case COMPONENT_TYPE:
            	attrValue = mAuiComponentType;
            	break;
            case DIM:
            	attrValue = mAuiDim ? "1" : "0";
            	break;
            case FONT_PITCH:
            	attrValue = mAuiFontPitch.getDvmName();
            	break;
            case GRID_HEIGHT:
            	attrValue = Integer.toString(mAuiGridHeight);
            	break;
            case GRID_WIDTH:
            	attrValue = Integer.toString(mAuiGridWidth);
            	break;
            case HEIGHT:
            	attrValue = mAuiHeight.toString();
            	break;
            case HIDDEN:
            	attrValue = mAuiHidden.getDvmName();
            	break;
            case IS_PASSWORD:
            	attrValue = mAuiIsPassword ? "1" : "0";
            	break;
            case JUSTIFY:
            	attrValue = mAuiJustify.getDvmName();
            	break;
            case NAME:
            	attrValue = mAuiName;
            	break;
            case POS_X:
            	attrValue = Integer.toString(mAuiPosX);
            	break;
            case POS_Y:
            	attrValue = Integer.toString(mAuiPosY);
            	break;
            case REVERSE:
            	attrValue = mAuiReverse ? "1" : "0";
            	break;
            case SAMPLE:
            	attrValue = mAuiSample;
            	break;
            case SCROLL_BARS:
            	attrValue = mAuiScrollBars.getDvmName();
            	break;
            case SIZE_POLICY:
            	attrValue = mAuiSizePolicy.getDvmName();
            	break;
            case STRETCH:
            	attrValue = mAuiStretch.getDvmName();
            	break;
            case STYLE:
            	attrValue = mAuiStyle;
            	break;
            case TAG:
            	attrValue = mAuiTag;
            	break;
            case TEXT:
            	attrValue = mAuiText;
            	break;
            case TTY_ATTR:
            	attrValue = mAuiTtyAttr;
            	break;
            case UNDERLINE:
            	attrValue = mAuiUnderline ? "1" : "0";
            	break;
            case WIDTH:
            	attrValue = mAuiWidth.toString();
            	break;
            // Attributes outside this node's table are answered by the parent class.
            default:
            	attrValue = super.getAttribute(attr);
            	break;
        }
        return attrValue;
    }

    /**
     * Set the value from a given attribute
     * @param attr the attribute to set the value to
     * @param value the value to set
     */
    @Override
    public void setAttribute(AttributeType attr, String value)
    {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // Each case stores the converted value and then raises its has-flag. The flag is raised
        // only after the conversion succeeds. When Integer.parseInt rejects a value,
        // NumberFormatException leaves both the old value and its flag untouched and skips
        // super.setAttribute. Boolean attributes treat any non-zero integer as true, so "2" and
        // "-1" both give true.
        switch (attr) {
            case BLINK:
                mAuiBlink = (0 != Integer.parseInt(value));
                mHasAuiBlink = true;
                break;
            case BOLD:
                mAuiBold = (0 != Integer.parseInt(value));
                mHasAuiBold = true;
                break;
            case COLOR:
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
            case COMPONENT_TYPE:
                mAuiComponentType = value;
                mHasAuiComponentType = true;
                break;
            case DIM:
                mAuiDim = (0 != Integer.parseInt(value));
                mHasAuiDim = true;
                break;
            case FONT_PITCH:
                mAuiFontPitch = FontPitch.fromDvmName(value);
                mHasAuiFontPitch = true;
                break;
            case GRID_HEIGHT:
                mAuiGridHeight = Integer.parseInt(value);
                mHasAuiGridHeight = true;
                break;
            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(value);
                mHasAuiGridWidth = true;
                break;
            case HEIGHT:
                // A new SizeAttribute replaces the old one rather than changing it. A reference
                // obtained earlier from getAuiHeight or getHeight keeps the previous size.
                mAuiHeight = new SizeAttribute(value);
                mHasAuiHeight = true;
                break;
            case HIDDEN:
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;
            case IS_PASSWORD:
                mAuiIsPassword = (0 != Integer.parseInt(value));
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
                mAuiPosX = Integer.parseInt(value);
                mHasAuiPosX = true;
                break;
            case POS_Y:
                mAuiPosY = Integer.parseInt(value);
                mHasAuiPosY = true;
                break;
            case REVERSE:
                mAuiReverse = (0 != Integer.parseInt(value));
                mHasAuiReverse = true;
                break;
            case SAMPLE:
                mAuiSample = value;
                mHasAuiSample = true;
                break;
            case SCROLL_BARS:
                mAuiScrollBars = ScrollBars.fromDvmName(value);
                mHasAuiScrollBars = true;
                break;
            case SIZE_POLICY:
                mAuiSizePolicy = SizePolicy.fromDvmName(value);
                mHasAuiSizePolicy = true;
                break;
            case STRETCH:
                mAuiStretch = Stretch.fromDvmName(value);
                mHasAuiStretch = true;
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
                mAuiUnderline = (0 != Integer.parseInt(value));
                mHasAuiUnderline = true;
                break;
            case WIDTH:
                // Same for width: references held from getAuiWidth or getWidth keep the old
                // object.
                mAuiWidth = new SizeAttribute(value);
                mHasAuiWidth = true;
                break;
        }
        // Every attribute also reaches the parent class, including the ones handled above. Its
        // handling runs after this node's fields are already updated.
        super.setAttribute(attr, value);
    }

    /// mAuiBlink getter
    public final boolean isAuiBlink()
    { return mAuiBlink; }

    /**
     * mAuiBold getter
     * 
     * @return True if the web component is bold, False otherwise
     */
    @Override
    public final boolean isAuiBold()
    { return mAuiBold; }

    /**
     * mAuiColor getter
     * 
     * @return the web component color
     */
    @Override
    public final Color getAuiColor()
    { return mAuiColor; }

    /**
     * mAuiColorCondition getter
     * 
     * @return the web component color condition
     */
    public final String getAuiColorCondition()
    { return mAuiColorCondition; }

    /**
     * mAuiComment getter
     * 
     * @return the web component comment
     */
    public final String getAuiComment()
    { return mAuiComment; }

    /// mAuiComponentType getter
    public final String getAuiComponentType()
    { return mAuiComponentType; }

    /// mAuiDim getter
    public final boolean isAuiDim()
    { return mAuiDim; }

    /**
     * mAuiFontPitch getter
     * 
     * @return the font pitch used for the font of the web component
     */
    @Override
    public final FontPitch getAuiFontPitch()
    { return mAuiFontPitch; }
    /**
     * mAuiGridHeight getter
     * @return the web component height in Grid units
     */
    @Override
    public final int getAuiGridHeight()
    { return mAuiGridHeight; }

    /**
     * mAuiGridWidth getter
     * @return the web component width in Grid units
     */
    @Override
    public final int getAuiGridWidth()
    { return mAuiGridWidth; }

    /**
     * mAuiHeight getter
     * @return the web component height
     */
    @Override
    public final SizeAttribute getAuiHeight()
    { return mAuiHeight; }

    /// mAuiHidden getter
    @Override
    public final Visibility getAuiHidden()
    { return mAuiHidden; }

    /// mAuiIsPassword getter
    @Override
    public final boolean isAuiIsPassword()
    { return mAuiIsPassword; }

    /**
     * mAuiJustify getter
     * 
     * @return web component justification
     */
    @Override
    public final TextJustify getAuiJustify()
    { return mAuiJustify; }

    /// mAuiName getter
    public final String getAuiName()
    { return mAuiName; }

    /**
     * mAuiPosX getter
     * @return the web component horizontal position
     */
    @Override
    public final int getAuiPosX()
    { return mAuiPosX; }

    /**
     * mAuiPosY getter
     * @return the web component vertical position
     */
    @Override
    public final int getAuiPosY()
    { return mAuiPosY; }

    /**
     * mAuiReverse getter
     * 
     * @return True if the web component is reverse, False otherwise
     */
    @Override
    public final boolean isAuiReverse()
    { return mAuiReverse; }

    /// mAuiSample getter
    public final String getAuiSample()
    { return mAuiSample; }

    /// mAuiScrollBars getter
    public final ScrollBars getAuiScrollBars()
    { return mAuiScrollBars; }

    /// mAuiSizePolicy getter
    public final SizePolicy getAuiSizePolicy()
    { return mAuiSizePolicy; }

    /// mAuiStretch getter
    @Override
    public final Stretch getAuiStretch()
    { return mAuiStretch; }

    /// mAuiStyle getter
    public final String getAuiStyle()
    { return mAuiStyle; }

    /// mAuiTag getter
    public final String getAuiTag() { return mAuiTag; }

    /**
     * mAuiText getter
     * 
     * @return the web component text
     */
    public final String getAuiText() { return mAuiText; }

    /// mAuiTtyAttr getter
    public final String getAuiTtyAttr() { return mAuiTtyAttr; }

    /// mAuiUnderline getter
    @Override
    public final boolean isAuiUnderline() { return mAuiUnderline; }

    /**
     * mAuiWidth getter
     * 
     * @return the web component width
     */
    @Override
    public final SizeAttribute getAuiWidth()
    { return mAuiWidth; }

    /// mHasAuiBlink getter
    public final boolean hasAuiBlink()
    { return mHasAuiBlink; }

    /// mHasAuiBold getter
    @Override
    public final boolean hasAuiBold()
    { return mHasAuiBold; }

    /// mHasAuiColor getter
    @Override
    public final boolean hasAuiColor() { return mHasAuiColor; }

    /// mHasAuiColorCondition getter
    public final boolean hasAuiColorCondition()
    { return mHasAuiColorCondition; }

    /// mHasAuiComment getter
    public final boolean hasAuiComment()
    { return mHasAuiComment; }

    /// mHasAuiComponentType getter
    public final boolean hasAuiComponentType()
    { return mHasAuiComponentType; }

    /**
     * mHasAuiDim getter
     * 
     * @return True if has attribute dim
     */
    public final boolean hasAuiDim()
    	{ return mHasAuiDim; }

    /// mHasAuiFontPitch getter
    @Override
    public final boolean hasAuiFontPitch()
    { return mHasAuiFontPitch; }

    /// mHasAuiGridHeight getter
    @Override
    public final boolean hasAuiGridHeight()
    { return mHasAuiGridHeight; }

    /// mHasAuiGridWidth getter
    @Override
    public final boolean hasAuiGridWidth()
    { return mHasAuiGridWidth; }

    /// mHasAuiHeight getter
    @Override
    public final boolean hasAuiHeight()
    { return mHasAuiHeight; }

    /**
     * mHasAuiHidden getter
     * 
     * @return True if has attribute hidden
     */
    @Override
    public final boolean hasAuiHidden()
    { return mHasAuiHidden; }

    /// mHasAuiIsPassword getter
    @Override
    public final boolean hasAuiIsPassword()
    { return mHasAuiIsPassword; }

    /// mHasAuiJustify getter
    @Override
    public final boolean hasAuiJustify()
    { return mHasAuiJustify; }

    /// mHasAuiName getter
    public final boolean hasAuiName()
    { return mHasAuiName; }

    /**
     * mHasAuiPosX getter
     * @return True if has attribute posX
     */
    @Override
    public final boolean hasAuiPosX()
    { return mHasAuiPosX; }

    /**
     * mHasAuiPosY getter
     * @return True if has attribute posY
     */
    @Override
    public final boolean hasAuiPosY()
    { return mHasAuiPosY; }

    /**
     * mHasAuiReverse getter
     * 
     * @return True if has attribute reverse
     */
    @Override
    public final boolean hasAuiReverse()
    { return mHasAuiReverse; }

    /// mHasAuiSample getter
    public final boolean hasAuiSample()
    { return mHasAuiSample; }

    /// mHasAuiScrollBars getter
    public final boolean hasAuiScrollBars()
    { return mHasAuiScrollBars; }

    /// mHasAuiSizePolicy getter
    public final boolean hasAuiSizePolicy()
    { return mHasAuiSizePolicy; }

    /// mHasAuiStretch getter
    @Override
    public final boolean hasAuiStretch()
    { return mHasAuiStretch; }

    /// mHasAuiStyle getter
    public final boolean hasAuiStyle()
    { return mHasAuiStyle; }

    /// mHasAuiTag getter
    public final boolean hasAuiTag()
    { return mHasAuiTag; }

    /**
     * mHasAuiText getter
     * 
     * @return True if has attribute text
     */
    public final boolean hasAuiText()
    { return mHasAuiText; }

    /// mHasAuiTtyAttr getter
    public final boolean hasAuiTtyAttr()
    { return mHasAuiTtyAttr; }

    /// mHasAuiUnderline getter
    @Override
    public final boolean hasAuiUnderline()
    { return mHasAuiUnderline; }

    /// mHasAuiWidth getter
    @Override
    public final boolean hasAuiWidth()
    { return mHasAuiWidth; }

    /**
     * Create a controller for this node
     * @param valueContainerNode the value container node of the controller
     * @param valueNode the value node of the controller
     */
    @Override
    public WebComponentController createController(IValueContainerNode valueContainerNode, IValueNode valueNode)
    {
        Log.v("public WebComponentController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        // Each call builds a new controller and replaces the one held before. getController
        // returns null until this has run once.
        mController = new WebComponentController(this, valueContainerNode, valueNode);
        return mController;
    }

    /**
     * mController getter
     * @return the controller of this node
     */
    @Override
    public WebComponentController getController()
    { return mController; }

	/// IStackLayoutableNode

	/**
	 * mAuiWidth getter
	 * @return the web component width
	 */
    @Override
    public SizeAttribute getWidth()
    { return mAuiWidth; }

    /**
     * mAuiHeight getter
     * @return the web component height
     */
    @Override
    public SizeAttribute getHeight()
    { return mAuiHeight; }

    /// StackLayout height flags
    @Override
    public int getStackHeightFlags()
    {
        return 3;
    }

    /// StackLayout minimum height
    @Override
    public int getStackMinimumHeight()
    { return 0; }

	/// IGridLayoutableNode

    /// GridLayout's getGridWidthLayoutFlags method
    @Override
    public int getGridWidthLayoutFlags()
    {
        // Example: the default INITIAL policy with the default Stretch.BOTH gives 1 | 0x10 | 0x100
        // = 0x111. FIXED with Stretch.Y gives 8 | 0x100 = 0x108, because Y does not stretch the
        // width.
        int flags = 1;
        // a fixed size policy replaces the default flag
        if (hasAuiSizePolicy() && (mAuiSizePolicy == SizePolicy.FIXED)) {
            flags = 8;
        }
        if (mAuiStretch == Stretch.X || mAuiStretch == Stretch.BOTH) {
            flags |= 0x10;
        }
        // Set unconditionally, whatever the policy and stretch.
        flags |= 0x100;
        return flags;
    }

    /**
     * Mirrors the width flags for the vertical axis, with Stretch.Y in place of Stretch.X. The
     * policy is tested without hasAuiSizePolicy. Since the field stays INITIAL until setAttribute
     * changes it, the result matches the width check. Example: FIXED with Stretch.Y gives 8 | 0x10
     * | 0x100 = 0x118.
     */
    @Override
    public int getGridHeightLayoutFlags()
    {
        int flags = 1;
        // a fixed size policy replaces the default flag
        if (mAuiSizePolicy == SizePolicy.FIXED) {
            flags = 8;
        }
        if (mAuiStretch == Stretch.Y || mAuiStretch == Stretch.BOTH) {
            flags |= 0x10;
        }
        // Set unconditionally, as for the width.
        flags |= 0x100;
        return flags;
    }

    /// GridLayout's GridMinimumWidth method
    @Override
    public int getGridMinimumWidth()
    { return 0; }

    /// GridLayout's getGridMinimumHeight method
    @Override
    public int getGridMinimumHeight()
    { return 0; }

	/// IStretchableNode

    @Override
    public boolean canTakeFullScreen()
    {
        Log.v("public boolean canTakeFullScreen()");
        return isSingleLayoutableNode();
    }

    /**
     * Gives the same answer as canTakeFullScreen; both rely on isSingleLayoutableNode alone.
     */
    @Override
    public boolean canFormFieldTakeFullScreen()
    {
        Log.v("public boolean canFormFieldTakeFullScreen()");
        return isSingleLayoutableNode();
    }

    /**
     *  Public methods for webcomponent search
     */
    public String findWebComponentUri()
    {
        // Returns the first URL any search root yields. Returns null when there are no roots or
        // when none of them yields a URL.
        Log.v("public String findWebComponentUri()");
        
        LinkedList<String> webComponentRoots = new LinkedList<String>();

        // The application's own path goes at the head of the list, so when it is set it is tried
        // before every root the connection reports.
        String forcedWebComponentUrl = getApplication().getWebComponentPath();
        if (null != forcedWebComponentUrl) {
            webComponentRoots.add(forcedWebComponentUrl);
        }

        // Connection roots follow in the order that list gives them. Since a remote root always
        // yields a URL, the order decides which one is used.
        webComponentRoots.addAll(getApplication().getActivity().getDvmConnection().getWebComponentUris());

        if (!webComponentRoots.isEmpty()) {
            Log.d("[CLIENT][MODEL] Web component search root paths:");
            for (String path : webComponentRoots) {
                Log.d("[CLIENT][MODEL] ".concat(path));
            }

            // Search for each path if the Web Component search URI exists
            for (String baseWebComponentUrl : webComponentRoots) {
                // Use the received dvm info Web Component search URI to see if we can set a path to the webcomponent html.
                String webComponentUrl = getWebcomponentUrl(baseWebComponentUrl);
                
                // First match wins; the remaining roots are not examined.
                if (null != webComponentUrl) {
                    return webComponentUrl;
                }
            }
        }
        return null;
    }

    /**
     * Turns one search root into a page URL, or returns null when the root gives nothing. A root
     * that does not parse as a URL is logged and yields null, so the search moves on to the next
     * root instead of failing.
     */
    public String getWebcomponentUrl(String baseWebComponentUrl)
    {
        URL url;
        try {
            url = new URL(baseWebComponentUrl);
        } catch (MalformedURLException e) {
            Log.e("[CLIENT][MODEL] Web component base path to URL conversion failed: " + baseWebComponentUrl);
            return null;
        }

        // Local roots: check if the component html file exists on disk.
        if (url.getProtocol().equals("file")) {
            // Only file roots can come back null from this method, apart from a malformed root.
            // That null lets the search fall through to the next root when the page is not on
            // disk. The file looked for is the component type followed by ".html".
            File webComponentFile = getWebComponentFile(url.getPath(), getAuiComponentType() + ".html");
            if (null != webComponentFile) {
                return "file://" + webComponentFile.getAbsolutePath();
            }
        } else {
        	return url.toString() + "/" + getAuiComponentType() + "/" + getAuiComponentType() + ".html";
        }
        
        return null;
    }

    /**
     * Looks for fileName under root in two places, the nested layout first, and returns the first
     * one that exists. Returns null when neither exists. Only existence is tested, so a directory
     * with that name would also be returned.
     */
    public File getWebComponentFile(String root, String fileName)
    {
    	// Looking for a directory structure webcomponents/<type>/<fileName> under root
        File componentFile = new File(root, "webcomponents" + File.separatorChar + getAuiComponentType() + File.separatorChar + fileName);
        if (componentFile.exists()) {
        	return componentFile;
        }

        // Maybe <fileName> is stored right under root (root/<fileName>)
        componentFile = new File(root , fileName);
        if (componentFile.exists()) {
            return componentFile;
        }
        
        return null;
    }

    /**
     * Determine if this node is a simple page/html to render.
     * Simple page/html is requested when the web component attribute componentType is not defined. 
     *  
     * @return true if component type is not defined. 
     */
    public boolean isSimpleWebPage()
    {
        // Depends only on whether COMPONENT_TYPE was ever received, not on its content. Any value
        // set through setAttribute makes this false.
        return !hasAuiComponentType();
    }

}
