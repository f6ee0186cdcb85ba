/*
 * Keeps the display attributes of one value node in the client model and passes attribute changes
 * to a line controller owned by an enclosing multiple-values container. Attributes arrive as
 * strings through setAttribute, which parses them into typed fields and marks each one as present.
 * getAttribute turns them back into strings, with flags written as "1" or "0". When the node is
 * added below a multiple-values container, onAdded gets a line controller from it, resets the
 * decoration node and pushes styles. Later attribute changes go to that controller, and onRemoved
 * takes it away again.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

import java.util.List;

public final class ValueNode extends AbstractNode implements IValueNode, IAttributeNode {
    /**
     * The eleven attribute types this node handles itself; each has a value field and a has-flag
     * below, and the switches in hasAttribute, getAttribute and setAttribute cover the same
     * eleven. getAttributeTypes returns this shared array itself, so a caller that changes it
     * changes it for every instance.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
                    AttributeType.BLINK,
                    AttributeType.BOLD,
                    AttributeType.COLOR,
                    AttributeType.DIM,
                    AttributeType.IMAGE,
                    AttributeType.IS_PASSWORD,
                    AttributeType.NAME,
                    AttributeType.REVERSE,
                    AttributeType.TAG,
                    AttributeType.UNDERLINE,
                    AttributeType.VALUE
    };

    /**
     * Value fields start at defaults (false, black, empty string), so the getters return something
     * before any attribute arrives; only the matching mHas flags tell whether a value was really
     * set.
     */
    private boolean mAuiBlink = false;
    private boolean mAuiBold = false;
    private Color mAuiColor = Color.BLACK;
    private boolean mAuiDim = false;
    private String mAuiImage = "";
    private boolean mAuiIsPassword = false;
    private String mAuiName = "";
    private boolean mAuiReverse = false;
    private String mAuiTag = "";
    private boolean mAuiUnderline = false;
    private String mAuiValue = "";
    /**
     * Presence flags: each becomes true on the first setAttribute for its type, and this class
     * never sets one back to false.
     */
    private boolean mHasAuiBlink = false;
    private boolean mHasAuiBold = false;
    private boolean mHasAuiColor = false;
    private boolean mHasAuiDim = false;
    private boolean mHasAuiImage = false;
    private boolean mHasAuiIsPassword = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiReverse = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiUnderline = false;
    private boolean mHasAuiValue = false;
    /**
     * Assigned only in onAdded when a multiple-values container ancestor exists; it stays null
     * otherwise, and every method that forwards to it checks for null first.
     */
    private AbstractLineController mLineController;

    public ValueNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ValueNode(app=\'", app, "\', idRef=\'", idRef, "\', parent=\'", parent, "\')");

    }

    @Override
    public final NodeType getType() {
        return NodeType.VALUE;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Types outside the eleven listed above fall through the switch and are answered by the
        // parent class.
        switch (attr) {
            case BLINK:
                return mHasAuiBlink;
            case BOLD:
                return mHasAuiBold;
            case COLOR:
                return mHasAuiColor;
            case DIM:
                return mHasAuiDim;
            case IMAGE:
                return mHasAuiImage;
            case IS_PASSWORD:
                return mHasAuiIsPassword;
            case NAME:
                return mHasAuiName;
            case REVERSE:
                return mHasAuiReverse;
            case TAG:
                return mHasAuiTag;
            case UNDERLINE:
                return mHasAuiUnderline;
            case VALUE:
                return mHasAuiValue;
        }
        return super.hasAttribute(attr);
    }


    @Override
    public final String getAttribute(AttributeType attr) {
        // Boolean attributes come back as "1" or "0", and COLOR as the colour's getDvmName string.
        // Before any set, BLINK yields "0" and NAME yields the empty string.
        switch (attr) {
            case BLINK:
                return mAuiBlink ? "1" : "0";
            case BOLD:
                return mAuiBold ? "1" : "0";
            case COLOR:
                return mAuiColor.getDvmName();
            case DIM:
                return mAuiDim ? "1" : "0";
            case IMAGE:
                return mAuiImage;
            case IS_PASSWORD:
                return mAuiIsPassword ? "1" : "0";
            case NAME:
                return mAuiName;
            case REVERSE:
                return mAuiReverse ? "1" : "0";
            case TAG:
                return mAuiTag;
            case UNDERLINE:
                return mAuiUnderline ? "1" : "0";
            case VALUE:
                return mAuiValue;
        }
        return super.getAttribute(attr);
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr=\'", attr, "\', value=\'", value, "\')");
        // Boolean types go through Integer.parseInt, so any non-zero integer such as "2" or "-1"
        // gives true and "0" gives false. A non-numeric or empty string throws
        // NumberFormatException before the has-flag is set. String types are stored as given.
        switch (attr) {
            case BLINK:
                mAuiBlink = Integer.parseInt(value) != 0;
                mHasAuiBlink = true;
                break;

            case BOLD:
                mAuiBold = Integer.parseInt(value) != 0;
                mHasAuiBold = true;
                break;

            case COLOR:
                mAuiColor = Color.fromDvmName(value);
                mHasAuiColor = true;
                break;

            case DIM:
                mAuiDim = Integer.parseInt(value) != 0;
                mHasAuiDim = true;
                break;

            case IMAGE:
                mAuiImage = value;
                mHasAuiImage = true;
                break;

            case IS_PASSWORD:
                mAuiIsPassword = Integer.parseInt(value) != 0;
                mHasAuiIsPassword = true;
                break;

            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;

            case REVERSE:
                mAuiReverse = Integer.parseInt(value) != 0;
                mHasAuiReverse = true;
                break;

            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;

            case UNDERLINE:
                mAuiUnderline = Integer.parseInt(value) != 0;
                mHasAuiUnderline = true;
                break;


            case VALUE:
                mAuiValue = value;
                mHasAuiValue = true;
                break;
            default:
                break;

        }
        // Every type, including the eleven handled above, is also passed to the parent's
        // setAttribute after the switch.
        super.setAttribute(attr, value);
    }

    public final boolean isAuiBlink() {
        return mAuiBlink;
    }

    public final boolean isAuiBold() {
        return mAuiBold;
    }

    @Override
    public final Color getAuiColor() {
        return mAuiColor;
    }

    public final boolean isAuiDim() {
        return mAuiDim;
    }

    public final String getAuiImage() {
        return mAuiImage;
    }

    @Override
    public final boolean isAuiIsPassword() {
        return mAuiIsPassword;
    }

    @Override
    public final String getAuiName() {
        return mAuiName;
    }

    @Override
    public final boolean isAuiReverse() {
        return mAuiReverse;
    }

    public final String getAuiTag() {
        return mAuiTag;
    }

    @Override
    public final boolean isAuiUnderline() {
        return mAuiUnderline;
    }

    @Override
    public final String getAuiValue() {
        return mAuiValue;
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

    public final boolean hasAuiDim() {
        return mHasAuiDim;
    }

    public final boolean hasAuiImage() {
        return mHasAuiImage;
    }

    public final boolean hasAuiIsPassword() {
        return mHasAuiIsPassword;
    }

    @Override
    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiReverse() {
        return mHasAuiReverse;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    public final boolean hasAuiUnderline() {
        return mHasAuiUnderline;
    }

    @Override
    public final boolean hasAuiValue() {
        return mHasAuiValue;
    }

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");
        // The controller comes from the nearest multiple-values container above this node.
        final AbstractMultipleValuesContainerNode multipleValueContainerNode = getAncestor(com.torberex.gma.client.model.AbstractMultipleValuesContainerNode.class);
        // With no such ancestor the node gets no controller, and later attribute and style
        // notifications do nothing.
        if (multipleValueContainerNode != null) {
            // The container creates and registers the controller first; the controller is then
            // told this node was added.
            mLineController = multipleValueContainerNode.addLineController(this);
            mLineController.onValueNodeAdded(this);

            // When a multiple-values container exists, the code expects an IValueContainerNode
            // ancestor with a decoration child and uses both results directly.
            final IValueContainerNode valueContainerNode = getAncestor(com.torberex.gma.client.model.IValueContainerNode.class);
            final AbstractDecorationNode decorationNode = valueContainerNode.getFirstChild(com.torberex.gma.client.model.AbstractDecorationNode.class);
            // The decoration node's attributes are reset before onUpdateStylesFromDecorationNode
            // runs, so the controller's onUpdateStyles comes after that reset.
            decorationNode.resetAttributes();
            onUpdateStylesFromDecorationNode();
        }
    }


    /**
     * Returns null before onAdded, or when onAdded found no multiple-values container.
     */
    @Override
    public AbstractLineController getController() {
        return mLineController;
    }


    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");
        // Only a node that got a controller in onAdded has anything to remove. The container is
        // looked up again, and if none is found the controller stays registered. The field itself
        // is not cleared here.
        if (mLineController != null) {
            final AbstractMultipleValuesContainerNode valueContainerNode = getAncestor(com.torberex.gma.client.model.AbstractMultipleValuesContainerNode.class);
            if (valueContainerNode != null) {
                valueContainerNode.removeLineController(mLineController);
            }
        }
    }

    @Override
    public void onSetAttributes(List<AttributeType> attributes) {
        Log.v("public void onSetAttributes(attributes=\'", attributes, "\')");
        // Passes this node as the source, so the controller sees the change as coming from the
        // value node itself.
        onSetAttributes(this, attributes);
    }

    @Override
    public void onUpdateStyles() {
        // Does nothing beyond logging; styles reach the controller only through
        // onUpdateStylesFromDecorationNode.
        Log.v("public void onUpdateStyles()");
    }

    /**
     * Each listed type is reported on its own with the given source node, then invalidate is
     * called once after the loop. A list of three types gives three onSetAttribute calls and one
     * invalidate, and an empty list still invalidates.
     */
    public void onSetAttributes(AbstractNode node, List<AttributeType> attributes) {
        Log.v("public void onSetAttributes(node=\'", node, "\', attributes=\'", attributes, "\')");
        if (mLineController != null) {
            for (AttributeType attributeType : attributes) {
                mLineController.onSetAttribute(node, attributeType);
            }
            mLineController.invalidate();
        }
    }

    /**
     * Runs from onAdded after the decoration reset; it does nothing until a controller is
     * attached.
     */
    public void onUpdateStylesFromDecorationNode() {
        Log.v("public void onUpdateStylesFromDecorationNode()");
        if (mLineController != null) {
            mLineController.onUpdateStyles(this);
        }
    }
}
