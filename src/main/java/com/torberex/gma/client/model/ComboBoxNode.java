/*
 * Models a combo-box node. It keeps one typed field per supported attribute, plus a flag that
 * records whether that attribute was ever set, so defaults can be told apart from explicit values.
 * Attribute strings arrive through setAttribute, which parses them into the typed fields, raises
 * the flag and then always forwards the raw pair to the base class. getAttribute turns the fields
 * back into strings and hasAttribute reports the flags; attributes outside its own list fall
 * through to the base class in all three. It also gives fixed or policy-based answers for stack
 * and grid layout, and creates the controller that getController hands out.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ComboBoxController;
import com.torberex.gma.core.android.Log;

public final class ComboBoxNode extends AbstractDecorationNode implements IStackLayoutableNode, IAttributeNode
{
    /**
     * Attributes this node stores itself, returned by getAttributeTypes. Each entry has a case in
     * hasAttribute, getAttribute and setAttribute, so adding one means adding a field, a flag and
     * a case in all three switches.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[]{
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
            AttributeType.INITIALIZER,
            AttributeType.IS_PASSWORD,
            AttributeType.JUSTIFY,
            AttributeType.NAME,
            AttributeType.POS_X,
            AttributeType.MAX_LENGTH,
            AttributeType.POS_Y,
            AttributeType.QUERY_EDITABLE,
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
            AttributeType.WIDTH,
            AttributeType.PLACEHOLDER
    };

    /**
     * Typed values start at the defaults that getAttribute reports until setAttribute overwrites
     * them, for example a grid size of 1 by 1, color BLACK, size policy INITIAL and empty strings.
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

    private SizeAttribute mAuiHeight = new SizeAttribute();

    private Visibility mAuiHidden = Visibility.VISIBLE;

    private String mAuiInitializer = "";

    private boolean mAuiIsPassword = false;

    private TextJustify mAuiJustify = TextJustify.LEFT;

    private int mAuiMaxLength = 0;

    private String mAuiName = "";

    private String mAuiPlaceHolder = "";

    private int mAuiPosX = 0;

    private int mAuiPosY = 0;

    private boolean mAuiQueryEditable = false;

    private boolean mAuiReverse = false;

    private String mAuiSample = "";

    private boolean mAuiScroll = false;

    private Shift mAuiShift = Shift.NONE;

    private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;

    private String mAuiStyle = "";

    private String mAuiTag = "";

    private String mAuiText = "";

    private String mAuiTtyAttr = "";

    private boolean mAuiUnderline = false;

    private SizeAttribute mAuiWidth = new SizeAttribute();

    /**
     * Each has-flag starts false and becomes true the first time setAttribute receives the
     * matching attribute. Nothing in this class clears one, so a flag means "set at least once",
     * not "differs from the default".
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

    private boolean mHasAuiInitializer = false;

    private boolean mHasAuiIsPassword = false;

    private boolean mHasAuiJustify = false;

    private boolean mHasAuiMaxLength = false;

    private boolean mHasAuiName = false;

    private boolean mHasAuiPlaceHolder = false;

    private boolean mHasAuiPosX = false;

    private boolean mHasAuiPosY = false;

    private boolean mHasAuiQueryEditable = false;

    private boolean mHasAuiReverse = false;

    private boolean mHasAuiSample = false;

    private boolean mHasAuiScroll = false;

    private boolean mHasAuiShift = false;

    private boolean mHasAuiSizePolicy = false;

    private boolean mHasAuiStyle = false;

    private boolean mHasAuiTag = false;

    private boolean mHasAuiText = false;

    private boolean mHasAuiTtyAttr = false;

    private boolean mHasAuiUnderline = false;

    private boolean mHasAuiWidth = false;

    /**
     * Stays null until createController runs; each later call replaces it.
     */
    private ComboBoxController mController = null;

    /**
     * Constructor
     *
     * @param app
     *            the application instance
     * @param idRef
     *            the reference ID
     * @param parent
     *            the parent node
     */
    public ComboBoxNode(final Application app, final int idRef, final AbstractNode parent)
    {
        super(app, idRef, parent);

        Log.v("public ComboBoxNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");

        // Runs after the field initializers, so the value it stores is not reset by them. It also
        // raises mHasAuiSizePolicy, so hasAuiSizePolicy is already true for a newly built node.
        // Like any setAttribute call, it forwards the pair to the base class too.
        setAttribute(AttributeType.SIZE_POLICY, SizePolicy.INITIAL.getDvmName());
    }

    @Override
    public final NodeType getType()
    {
        return NodeType.COMBO_BOX;
    }

    @Override
    public AttributeType[] getAttributeTypes()
    {
        // Returns the shared static array itself, so every instance sees the same array and
        // callers must not write into it.
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(final AttributeType attr)
    {
        // Answers from the has-flags, so it reports whether an attribute was explicitly set, not
        // whether its value differs from the default; attributes without a case defer to the base
        // class.
        switch(attr)
        {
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

        case INITIALIZER:
            return mHasAuiInitializer;

        case IS_PASSWORD:
            return mHasAuiIsPassword;

        case JUSTIFY:
            return mHasAuiJustify;

        case MAX_LENGTH:
            return mHasAuiMaxLength;

        case NAME:
            return mHasAuiName;

        case PLACEHOLDER:
            return mHasAuiPlaceHolder;

        case POS_X:
            return mHasAuiPosX;

        case POS_Y:
            return mHasAuiPosY;

        case QUERY_EDITABLE:
            return mHasAuiQueryEditable;

        case REVERSE:
            return mHasAuiReverse;

        case SAMPLE:
            return mHasAuiSample;

        case SCROLL:
            return mHasAuiScroll;

        case SHIFT:
            return mHasAuiShift;

        case SIZE_POLICY:
            return mHasAuiSizePolicy;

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

        default:
            return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(final AttributeType attr)
    {
        // Boolean fields come back as "1" or "0" and enum fields as their DVM names, the same
        // forms setAttribute parses, so a value read here can be fed back in. An attribute that
        // was never set still returns its default rather than nothing.
        switch(attr)
        {
        case BLINK:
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
            return mAuiHeight.toString();

        case HIDDEN:
            return mAuiHidden.getDvmName();

        case INITIALIZER:
            return mAuiInitializer;

        case IS_PASSWORD:
            return mAuiIsPassword ? "1" : "0";

        case JUSTIFY:
            return mAuiJustify.getDvmName();

        case MAX_LENGTH:
            return Integer.toString(mAuiMaxLength);

        case NAME:
            return mAuiName;

        case PLACEHOLDER:
            return mAuiPlaceHolder;

        case POS_X:
            return Integer.toString(mAuiPosX);

        case POS_Y:
            return Integer.toString(mAuiPosY);

        case QUERY_EDITABLE:
            return mAuiQueryEditable ? "1" : "0";

        case REVERSE:
            return mAuiReverse ? "1" : "0";

        case SAMPLE:
            return mAuiSample;

        case SCROLL:
            return mAuiScroll ? "1" : "0";

        case SHIFT:
            return mAuiShift.getDvmName();

        case SIZE_POLICY:
            return mAuiSizePolicy.getDvmName();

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

        case WIDTH:
            return mAuiWidth.toString();

        default:
            return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(final AttributeType attr, final String value)
    {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        // Boolean and integer cases use Integer.parseInt, so a non-integer value throws
        // NumberFormatException before the flag is raised and before the base class sees the pair.
        // How enum and size cases treat bad input depends on fromDvmName and the SizeAttribute
        // constructor.
        switch(attr)
        {
        case BLINK:
            // Any non-zero integer counts as true: setting BLINK to "5" stores true, and
            // getAttribute then returns "1", not "5".
            mAuiBlink = (Integer.parseInt(value)) != 0;
            mHasAuiBlink = true;
            break;

        case BOLD:
            mAuiBold = (Integer.parseInt(value)) != 0;
            mHasAuiBold = true;
            break;

        case COLOR:
            // Enum attributes keep whatever fromDvmName returns for the string; getAttribute
            // converts back with getDvmName.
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
            mAuiDim = (Integer.parseInt(value)) != 0;
            mHasAuiDim = true;
            break;

        case FONT_PITCH:
            mAuiFontPitch = FontPitch.fromDvmName(value);
            mHasAuiFontPitch = true;
            break;

        case GRID_HEIGHT:
            // No range check is made on integer attributes here, so grid sizes, positions and
            // MAX_LENGTH accept any int, including zero or negatives.
            mAuiGridHeight = Integer.parseInt(value);
            mHasAuiGridHeight = true;
            break;

        case GRID_WIDTH:
            mAuiGridWidth = Integer.parseInt(value);
            mHasAuiGridWidth = true;
            break;

        case HEIGHT:
            // A new SizeAttribute replaces the old instance rather than changing it, so a
            // reference obtained earlier from getAuiHeight or getHeight keeps the old size.
            mAuiHeight = new SizeAttribute(value);
            mHasAuiHeight = true;
            break;

        case HIDDEN:
            mAuiHidden = Visibility.fromDvmName(value);
            mHasAuiHidden = true;
            break;

        case INITIALIZER:
            mAuiInitializer = value;
            mHasAuiInitializer = true;
            break;

        case IS_PASSWORD:
            mAuiIsPassword = (Integer.parseInt(value)) != 0;
            mHasAuiIsPassword = true;
            break;

        case JUSTIFY:
            mAuiJustify = TextJustify.fromDvmName(value);
            mHasAuiJustify = true;
            break;

        case MAX_LENGTH:
            mAuiMaxLength = Integer.parseInt(value);
            mHasAuiMaxLength = true;
            break;

        case NAME:
            mAuiName = value;
            mHasAuiName = true;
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

        case QUERY_EDITABLE:
            mAuiQueryEditable = (Integer.parseInt(value)) != 0;
            mHasAuiQueryEditable = true;
            break;

        case REVERSE:
            mAuiReverse = (Integer.parseInt(value)) != 0;
            mHasAuiReverse = true;
            break;

        case SAMPLE:
            mAuiSample = value;
            mHasAuiSample = true;
            break;

        case SCROLL:
            mAuiScroll = (Integer.parseInt(value)) != 0;
            mHasAuiScroll = true;
            break;

        case SHIFT:
            mAuiShift = Shift.fromDvmName(value);
            mHasAuiShift = true;
            break;

        case SIZE_POLICY:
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
            mAuiUnderline = (Integer.parseInt(value)) != 0;
            mHasAuiUnderline = true;
            break;

        case WIDTH:
            mAuiWidth = new SizeAttribute(value);
            mHasAuiWidth = true;
            break;

        default:
            // Other attributes are handled by the parent class below
            break;
        }

        // Reached for every attribute, whether or not a case above handled it, so the base class
        // also sees each pair this class stores.
        super.setAttribute(attr, value);
    }

    /**
     * The typed getters below return the current field, which is still the default until the
     * matching setAttribute call. Pair them with the hasAui methods when a default must be told
     * apart from an explicit value.
     */
    public final boolean isAuiBlink()
    {
        return mAuiBlink;
    }

    @Override
    public final boolean isAuiBold()
    {
        return mAuiBold;
    }

    @Override
    public final Color getAuiColor()
    {
        return mAuiColor;
    }

    public final String getAuiColorCondition()
    {
        return mAuiColorCondition;
    }

    public final String getAuiComment()
    {
        return mAuiComment;
    }

    public final boolean isAuiDim()
    {
        return mAuiDim;
    }

    @Override
    public final FontPitch getAuiFontPitch()
    {
        return mAuiFontPitch;
    }

    @Override
    public final int getAuiGridHeight()
    {
        return mAuiGridHeight;
    }

    @Override
    public final int getAuiGridWidth()
    {
        return mAuiGridWidth;
    }

    @Override
    public final SizeAttribute getAuiHeight()
    {
        return mAuiHeight;
    }

    @Override
    public final Visibility getAuiHidden()
    {
        return mAuiHidden;
    }

    public final String getAuiInitializer()
    {
        return mAuiInitializer;
    }

    @Override
    public final boolean isAuiIsPassword()
    {
        return mAuiIsPassword;
    }

    @Override
    public final TextJustify getAuiJustify()
    {
        return mAuiJustify;
    }

    public final int getAuiMaxLength()
    {
        return mAuiMaxLength;
    }

    public final String getAuiName()
    {
        return mAuiName;
    }

    public final String getAuiPlaceHolder()
    {
        return mAuiPlaceHolder;
    }

    @Override
    public final int getAuiPosX()
    {
        return mAuiPosX;
    }

    @Override
    public final int getAuiPosY()
    {
        return mAuiPosY;
    }

    public final boolean isAuiQueryEditable()
    {
        return mAuiQueryEditable;
    }

    @Override
    public final boolean isAuiReverse()
    {
        return mAuiReverse;
    }

    public final String getAuiSample()
    {
        return mAuiSample;
    }

    public final boolean isAuiScroll()
    {
        return mAuiScroll;
    }

    public final Shift getAuiShift()
    {
        return mAuiShift;
    }

    public final SizePolicy getAuiSizePolicy()
    {
        return mAuiSizePolicy;
    }

    public final String getAuiStyle()
    {
        return mAuiStyle;
    }

    public final String getAuiTag()
    {
        return mAuiTag;
    }

    public final String getAuiText()
    {
        return mAuiText;
    }

    public final String getAuiTtyAttr()
    {
        return mAuiTtyAttr;
    }

    @Override
    public final boolean isAuiUnderline()
    {
        return mAuiUnderline;
    }

    @Override
    public final SizeAttribute getAuiWidth()
    {
        return mAuiWidth;
    }

    /**
     * Each hasAui method returns the flag raised by setAttribute and agrees case for case with
     * hasAttribute.
     */
    public final boolean hasAuiBlink()
    {
        return mHasAuiBlink;
    }

    @Override
    public final boolean hasAuiBold()
    {
        return mHasAuiBold;
    }

    @Override
    public final boolean hasAuiColor()
    {
        return mHasAuiColor;
    }

    public final boolean hasAuiColorCondition()
    {
        return mHasAuiColorCondition;
    }

    public final boolean hasAuiComment()
    {
        return mHasAuiComment;
    }

    public final boolean hasAuiDim()
    {
        return mHasAuiDim;
    }

    @Override
    public final boolean hasAuiFontPitch()
    {
        return mHasAuiFontPitch;
    }

    @Override
    public final boolean hasAuiGridHeight()
    {
        return mHasAuiGridHeight;
    }

    @Override
    public final boolean hasAuiGridWidth()
    {
        return mHasAuiGridWidth;
    }

    @Override
    public final boolean hasAuiHeight()
    {
        return mHasAuiHeight;
    }

    @Override
    public final boolean hasAuiHidden()
    {
        return mHasAuiHidden;
    }

    public final boolean hasAuiInitializer()
    {
        return mHasAuiInitializer;
    }

    @Override
    public final boolean hasAuiIsPassword()
    {
        return mHasAuiIsPassword;
    }

    @Override
    public final boolean hasAuiJustify()
    {
        return mHasAuiJustify;
    }

    public final boolean hasAuiMaxLength()
    {
        return mHasAuiMaxLength;
    }

    public final boolean hasAuiName()
    {
        return mHasAuiName;
    }

    public final boolean hasAuiPlaceHolder()
    {
        return mHasAuiPlaceHolder;
    }

    @Override
    public final boolean hasAuiPosX()
    {
        return mHasAuiPosX;
    }

    @Override
    public final boolean hasAuiPosY()
    {
        return mHasAuiPosY;
    }

    public final boolean hasAuiQueryEditable()
    {
        return mHasAuiQueryEditable;
    }

    @Override
    public final boolean hasAuiReverse()
    {
        return mHasAuiReverse;
    }

    public final boolean hasAuiSample()
    {
        return mHasAuiSample;
    }

    public final boolean hasAuiScroll()
    {
        return mHasAuiScroll;
    }

    public final boolean hasAuiShift()
    {
        return mHasAuiShift;
    }

    public final boolean hasAuiSizePolicy()
    {
        return mHasAuiSizePolicy;
    }

    public final boolean hasAuiStyle()
    {
        return mHasAuiStyle;
    }

    public final boolean hasAuiTag()
    {
        return mHasAuiTag;
    }

    public final boolean hasAuiText()
    {
        return mHasAuiText;
    }

    public final boolean hasAuiTtyAttr()
    {
        return mHasAuiTtyAttr;
    }

    @Override
    public final boolean hasAuiUnderline()
    {
        return mHasAuiUnderline;
    }

    @Override
    public final boolean hasAuiWidth()
    {
        return mHasAuiWidth;
    }

    /**
     * Builds a controller bound to this node and the given value container and value nodes, stores
     * it for getController and returns it. Calling it again drops the reference to the previous
     * controller.
     */
    @Override
    public AbstractController createController(final IValueContainerNode valueContainerNode, final IValueNode valueNode)
    {
        Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='",
                valueNode, "')");

        mController = new ComboBoxController(this, valueContainerNode, valueNode);
        return mController;
    }

    @Override
    public ComboBoxController getController()
    {
        // Returns null until createController has run.
        return mController;
    }

    @Override
    public SizeAttribute getWidth()
    {
        // Builds a fresh SizeAttribute from the width's value and unit, giving the caller an
        // object separate from mAuiWidth. getHeight below, by contrast, hands back the stored
        // height instance itself.
        return new SizeAttribute(mAuiWidth.getValue(), mAuiWidth.getUnit());
    }

    @Override
    public SizeAttribute getHeight()
    {
        return mAuiHeight;
    }

    /**
     * Stack layout answers are fixed: height flags are always 1 and the minimum height is 0,
     * whatever attributes are set.
     */
    @Override
    public int getStackHeightFlags()
    {
        return 1;
    }

    @Override
    public int getStackMinimumHeight()
    {
        return 0;
    }

    @Override
    public int getGridWidthLayoutFlags()
    {
        // Starts from 8, which is kept only when the size policy is neither DYNAMIC nor INITIAL.
        // Trace: the constructor stores INITIAL's DVM name, which gives 4 when it parses back to
        // INITIAL; setting DYNAMIC's DVM name gives 3. Because the constructor always raises the
        // size-policy flag, the check below passes for every constructed node.
        int flags = 8;

        if (hasAuiSizePolicy())
        {
            if (mAuiSizePolicy == SizePolicy.DYNAMIC)
            {
                flags = 3;
            }
            else if (mAuiSizePolicy == SizePolicy.INITIAL)
            {
                flags = 4;
            }
        }
        return flags;
    }

    @Override
    public int getGridHeightLayoutFlags()
    {
        // Grid height flags are fixed at 7, and the minimum grid width and height below are both 0
        // regardless of attributes.
        return 7;
    }

    @Override
    public int getGridMinimumWidth()
    {
        return 0;
    }

    @Override
    public int getGridMinimumHeight()
    {
        return 0;
    }
}
