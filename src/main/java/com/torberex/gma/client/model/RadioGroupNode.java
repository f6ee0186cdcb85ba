/*
 * Models a radio-group element of the client's node tree. It stores 26 display and layout
 * attributes that arrive as strings and exposes them both as strings and as typed values.
 * setAttribute parses each incoming string into a typed field, marks a matching has-flag, then
 * forwards the pair to the superclass. getAttribute turns the typed field back into a string and
 * hasAttribute reports the flag; both defer to the superclass for attribute types outside the
 * list. Typed getters feed the stack and grid sizing methods, and createController binds the node
 * to a new RadioGroupController.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.RadioGroupController;
import com.torberex.gma.core.android.Log;

/**
 * Being final, the class cannot override setAttribute in a subclass, so the constructor's call to
 * it always runs the switch defined here.
 */
public final class RadioGroupNode extends AbstractDecorationNode implements IStackLayoutableNode, IAttributeNode
{

    /**
     * Lists exactly the 26 attribute types handled by the three switches below. getAttributeTypes
     * hands the same array instance to every caller rather than a copy.
     */
    private static final AttributeType[] mAttributeTypes = {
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
    AttributeType.STYLE,
    AttributeType.TAG,
    AttributeType.TEXT,
    AttributeType.TTY_ATTR,
    AttributeType.UNDERLINE,
    AttributeType.WIDTH
    };

    /**
     * Typed values start at these defaults, and getters return them even when the attribute was
     * never received. A caller that must tell a received value from a default has to check the
     * matching has-flag.
     */
    private boolean mAuiBlink = false;
    private boolean mAuiBold = false;
    private Color mAuiColor = Color.BLACK;
    private String mAuiColorCondition = "";
    private String mAuiComment = "";
    private boolean mAuiDim = false;
    private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
    private int mAuiGridHeight = 1;
    private int mAuiGridWidth = 1;
    /**
     * Width and height are replaced by a fresh SizeAttribute on each set rather than mutated, so a
     * reference obtained earlier keeps the old size.
     */
    private SizeAttribute mAuiHeight = new SizeAttribute();
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private boolean mAuiIsPassword = false;
    private TextJustify mAuiJustify = TextJustify.LEFT;

    private String mAuiName = "";

    private Orientation mAuiOrientation = Orientation.VERTICAL;
    private int mAuiPosX = 0;
    private int mAuiPosY = 0;
    private boolean mAuiReverse = false;

    private String mAuiSample = "";
    /**
     * Already INITIAL here, but the constructor also sets it through setAttribute so that its
     * has-flag becomes true and the superclass receives the value.
     */
    private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
    private String mAuiStyle = "";
    private String mAuiTag = "";
    private String mAuiText = "";
    private String mAuiTtyAttr = "";
    private boolean mAuiUnderline = false;
    private SizeAttribute mAuiWidth = new SizeAttribute();
    /**
     * Presence flags: each turns true on the first successful set of its attribute, and nothing in
     * this class clears it again.
     */
    private boolean mHasAuiBlink = false;
    private boolean mHasAuiBold = false;
    private boolean mHasAuiColor = false;
    private boolean mHasAuiColorCondition = false;
    private boolean mHasAuiComment = false;
    private boolean mHasAuiDim = false;
    private boolean mHasAuiFontPitch = false;
    private boolean mHasAuiGridHeight = false;
    private boolean mHasAuiGridWidth = false;
    private boolean mHasAuiHeight = false;
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiIsPassword = false;
    private boolean mHasAuiJustify = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiOrientation = false;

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

    public RadioGroupNode(Application application, int idref, AbstractNode parent)
    {
        super(application, idref, parent);
        // The size policy is pushed through setAttribute after the superclass constructor and the
        // field initializers have run. It therefore sets both the typed field and the has-flag,
        // and it also reaches the superclass.
        Log.v("public RadioGroupNode(app='", application, "', idRef='", idref, "', parent='", parent, "')");
        //The default sizePolicy for RadioGroup is 'initial'
        setAttribute(AttributeType.SIZE_POLICY, SizePolicy.INITIAL.getDvmName());
    }

    @Override
    public final NodeType getType()
    {
        return NodeType.RADIO_GROUP;
    }

    //********************************************************************************************
    //*** AuiAttributeDefinition
    @Override
    public AttributeType[] getAttributeTypes()
    {
        return mAttributeTypes;
    }
    //*** AuiAttributeDefinition
    //********************************************************************************************

    //********************************************************************************************
    //*** AuiAttributeExposer
    @Override
    public final boolean hasAttribute(AttributeType attr)
    {
        // Types outside the 26 local ones fall through to the superclass. For the local ones, the
        // answer depends only on whether setAttribute has parsed a value, never on the value
        // itself.
        switch(attr)
        {
            case BLINK: return mHasAuiBlink;
            case BOLD: return mHasAuiBold;
            case COLOR: return mHasAuiColor;
            case COLOR_CONDITION: return mHasAuiColorCondition;
            case COMMENT: return mHasAuiComment;
            case DIM: return mHasAuiDim;
            case FONT_PITCH: return mHasAuiFontPitch;
            case GRID_HEIGHT: return mHasAuiGridHeight;
            case GRID_WIDTH: return mHasAuiGridWidth;
            case HEIGHT: return mHasAuiHeight;
            case HIDDEN: return mHasAuiHidden;
            case IS_PASSWORD: return mHasAuiIsPassword;
            case JUSTIFY: return mHasAuiJustify;
            case NAME: return mHasAuiName;
            case ORIENTATION: return mHasAuiOrientation;
            case POS_X: return mHasAuiPosX;
            case POS_Y: return mHasAuiPosY;
            case REVERSE: return mHasAuiReverse;
            case SAMPLE: return mHasAuiSample;
            case SIZE_POLICY: return mHasAuiSizePolicy;
            case STYLE: return mHasAuiStyle;
            case TAG: return mHasAuiTag;
            case TEXT: return mHasAuiText;
            case TTY_ATTR: return mHasAuiTtyAttr;
            case UNDERLINE: return mHasAuiUnderline;
            case WIDTH: return mHasAuiWidth;
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr)
    {
        // Booleans come back as 1 or 0, enums via their DVM name, integers in decimal and sizes
        // via SizeAttribute.toString. An attribute that was never set yields its field default,
        // for example GRID_WIDTH returns "1".
        switch(attr)
        {
            // A non-zero number stored by setAttribute reads back normalised: BLINK set to "2" is
            // stored as true and returned as "1".
            case BLINK: return mAuiBlink?"1":"0";
            case BOLD: return mAuiBold?"1":"0";
            case COLOR: return mAuiColor.getDvmName();
            case COLOR_CONDITION: return mAuiColorCondition;
            case COMMENT: return mAuiComment;
            case DIM: return mAuiDim?"1":"0";
            case FONT_PITCH: return mAuiFontPitch.getDvmName();
            case GRID_HEIGHT: return Integer.toString(mAuiGridHeight);
            case GRID_WIDTH: return Integer.toString(mAuiGridWidth);
            case HEIGHT: return mAuiHeight.toString();
            case HIDDEN: return mAuiHidden.getDvmName();
            case IS_PASSWORD: return mAuiIsPassword?"1":"0";
            case JUSTIFY: return mAuiJustify.getDvmName();
            case NAME: return mAuiName;
            case ORIENTATION: return mAuiOrientation.getDvmName();
            case POS_X: return Integer.toString(mAuiPosX);
            case POS_Y: return Integer.toString(mAuiPosY);
            case REVERSE: return mAuiReverse?"1":"0";
            case SAMPLE: return mAuiSample;
            case SIZE_POLICY: return mAuiSizePolicy.getDvmName();
            case STYLE: return mAuiStyle;
            case TAG: return mAuiTag;
            case TEXT: return mAuiText;
            case TTY_ATTR: return mAuiTtyAttr;
            case UNDERLINE: return mAuiUnderline?"1":"0";
            case WIDTH: return mAuiWidth.toString();
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value)
    {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // The switch has no default, so types that are not listed are only forwarded to the
        // superclass. For integer and boolean attributes, Integer.parseInt throws
        // NumberFormatException on non-numeric text. The throw happens before the field, the flag
        // and the superclass call, so all three stay as they were.
        switch(attr)
        {
            // Any non-zero integer, negative ones included, means true; only zero gives false. The
            // same rule applies to BOLD, DIM, IS_PASSWORD, REVERSE and UNDERLINE.
            case BLINK: mAuiBlink = Integer.parseInt(value) != 0; mHasAuiBlink = true; break;
            case BOLD: mAuiBold = Integer.parseInt(value) != 0; mHasAuiBold = true; break;
            case COLOR: mAuiColor = Color.fromDvmName(value); mHasAuiColor = true; break;
            case COLOR_CONDITION: mAuiColorCondition = value; mHasAuiColorCondition = true; break;
            case COMMENT: mAuiComment = value; mHasAuiComment = true; break;
            case DIM: mAuiDim = Integer.parseInt(value) != 0; mHasAuiDim = true; break;
            case FONT_PITCH: mAuiFontPitch = FontPitch.fromDvmName(value); mHasAuiFontPitch = true; break;
            // Grid spans and positions keep whatever integer parses, including zero or negative
            // values, since nothing here checks a range.
            case GRID_HEIGHT: mAuiGridHeight = Integer.parseInt(value); mHasAuiGridHeight = true; break;
            case GRID_WIDTH: mAuiGridWidth = Integer.parseInt(value); mHasAuiGridWidth = true; break;
            case HEIGHT: mAuiHeight = new SizeAttribute(value); mHasAuiHeight = true; break;
            case HIDDEN: mAuiHidden = Visibility.fromDvmName(value); mHasAuiHidden = true; break;
            case IS_PASSWORD: mAuiIsPassword = Integer.parseInt(value) != 0; mHasAuiIsPassword = true; break;
            case JUSTIFY: mAuiJustify = TextJustify.fromDvmName(value); mHasAuiJustify = true; break;
            case NAME: mAuiName = value; mHasAuiName = true; break;
            case ORIENTATION: mAuiOrientation = Orientation.fromDvmName(value); mHasAuiOrientation = true; break;
            case POS_X: mAuiPosX = Integer.parseInt(value); mHasAuiPosX = true; break;
            case POS_Y: mAuiPosY = Integer.parseInt(value); mHasAuiPosY = true; break;
            case REVERSE: mAuiReverse = Integer.parseInt(value) != 0; mHasAuiReverse = true; break;
            case SAMPLE: mAuiSample = value; mHasAuiSample = true; break;
            case SIZE_POLICY: mAuiSizePolicy = SizePolicy.fromDvmName(value); mHasAuiSizePolicy = true; break;
            case STYLE: mAuiStyle = value; mHasAuiStyle = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
            case TEXT: mAuiText = value; mHasAuiText = true; break;
            case TTY_ATTR: mAuiTtyAttr = value; mHasAuiTtyAttr = true; break;
            case UNDERLINE: mAuiUnderline = Integer.parseInt(value) != 0; mHasAuiUnderline = true; break;
            case WIDTH: mAuiWidth = new SizeAttribute(value); mHasAuiWidth = true; break;
        }
        // This runs after the local store for every attribute type, local or not. The superclass
        // therefore sees each value that parsed successfully, and sees non-local types untouched.
        super.setAttribute(attr, value);
    }

    /**
     * The typed getters return the stored fields directly, including the SizeAttribute objects for
     * width and height. A field that was never set gives its default.
     */
    public final boolean isAuiBlink() {
        return mAuiBlink;
    }
    @Override
    public final boolean isAuiBold() {
        return mAuiBold;
    }
    @Override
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
    @Override
    public final FontPitch getAuiFontPitch() {
        return mAuiFontPitch;
    }
    @Override
    public final int getAuiGridHeight() {
        return mAuiGridHeight;
    }
    @Override
    public final int getAuiGridWidth() {
        return mAuiGridWidth;
    }
    @Override
    public final SizeAttribute getAuiHeight() {
        return mAuiHeight;
    }
    @Override
    public final Visibility getAuiHidden() {
        return mAuiHidden;
    }
    @Override
    public final boolean isAuiIsPassword() {
        return mAuiIsPassword;
    }
    @Override
    public final TextJustify getAuiJustify() {
        return mAuiJustify;
    }
    public final String getAuiName() {
        return mAuiName;
    }
    public final Orientation getAuiOrientation() {
        return mAuiOrientation;
    }
    @Override
    public final int getAuiPosX() {
        return mAuiPosX;
    }
    @Override
    public final int getAuiPosY() {
        return mAuiPosY;
    }
    @Override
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
    @Override
    public final boolean isAuiUnderline() {
        return mAuiUnderline;
    }
    @Override
    public final SizeAttribute getAuiWidth() {
        return mAuiWidth;
    }
    /**
     * The has-getters mirror hasAttribute for each local type without going through the switch.
     */
    public final boolean hasAuiBlink() {
        return mHasAuiBlink;
    }
    @Override
    public final boolean hasAuiBold() {
        return mHasAuiBold;
    }
    @Override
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
    @Override
    public final boolean hasAuiFontPitch() {
        return mHasAuiFontPitch;
    }
    @Override
    public final boolean hasAuiGridHeight() {
        return mHasAuiGridHeight;
    }
    @Override
    public final boolean hasAuiGridWidth() {
        return mHasAuiGridWidth;
    }
    @Override
    public final boolean hasAuiHeight() {
        return mHasAuiHeight;
    }
    @Override
    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }
    @Override
    public final boolean hasAuiIsPassword() {
        return mHasAuiIsPassword;
    }
    @Override
    public final boolean hasAuiJustify() {
        return mHasAuiJustify;
    }
    public final boolean hasAuiName() {
        return mHasAuiName;
    }
    public final boolean hasAuiOrientation() {
        return mHasAuiOrientation;
    }
    @Override
    public final boolean hasAuiPosX() {
        return mHasAuiPosX;
    }
    @Override
    public final boolean hasAuiPosY() {
        return mHasAuiPosY;
    }
    @Override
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
    @Override
    public final boolean hasAuiUnderline() {
        return mHasAuiUnderline;
    }
    @Override
    public final boolean hasAuiWidth() {
        return mHasAuiWidth;
    }
    //*** AuiAttributeExposer
    //********************************************************************************************

    @Override
    public final RadioGroupController createController(final IValueContainerNode valueContainerNode, final IValueNode valueNode)
    {
        // Each call builds a new controller around this node and the given value container and
        // value nodes; nothing is cached here.
        Log.v("public RadioGroupController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        return new RadioGroupController(this, valueContainerNode, valueNode);
    }


    //********************************************************************************************
    //*** IStackLayoutableNode
    @Override
    public SizeAttribute getWidth() {
        // Returns the same object as getAuiWidth, so stack layout sees the latest width set, or
        // the default SizeAttribute if none was received.
        return mAuiWidth;
    }

    @Override
    public SizeAttribute getHeight() {
        // Shares the height field with getAuiHeight, following the same replacement-on-set
        // behaviour as width.
        return mAuiHeight;
    }

    @Override
    public int getStackHeightFlags() {
        // A constant that depends on no attribute; unlike the grid width flags, it ignores the
        // size policy.
        return 1;

    }

    @Override
    public int getStackMinimumHeight() {
        // The minimum stack height is zero for every radio group, whatever its attributes.
        return 0;
    }
    //*** IStackLayoutableNode
    //********************************************************************************************

    //********************************************************************************************
    //*** IGridLayoutableNode
    @Override
    public int getGridWidthLayoutFlags()
    {
        // The value starts at 8 and changes for only two policies: DYNAMIC gives 3 and INITIAL
        // gives 4. Any other policy keeps 8. A node whose policy was never changed after
        // construction holds INITIAL and returns 4.
        int widthFlags = 8;
        // The constructor sets SIZE_POLICY, so this check is true once construction finishes, and
        // the result depends on the policy value alone.
        if (hasAuiSizePolicy())
        {
            if (mAuiSizePolicy == SizePolicy.DYNAMIC)
            {
                widthFlags = 3;
            }
            else if(mAuiSizePolicy == SizePolicy.INITIAL)
            {
                widthFlags = 4;
            }
        }
        return widthFlags;
    }

    @Override
    public int getGridHeightLayoutFlags()
    {
        // Height flags are fixed at 7 whatever the size policy, unlike the width flags above.
        return 7;
    }

    @Override
    public int getGridMinimumWidth()
    {
        // Grid minimums are zero in both directions and do not depend on any attribute.
        return 0;
    }

    @Override
    public int getGridMinimumHeight()
    {
        return 0;
    }
    //*** IGridLayoutableNode
    //********************************************************************************************
}
