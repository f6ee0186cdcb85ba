package com.torberex.gma.client.controllers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractMultipleValuesContainerNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.client.model.GridNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every controller: it binds one model node to the Android views that show it. Attribute
 * changes arrive through onSetAttributes, split into one onSetAttribute per attribute. A view is
 * placed in the view of the nearest ancestor node that has a controller (addViewToParent), which
 * hosts it through addView.
 */
public abstract class AbstractController {

    private final AbstractNode mNode;

    public AbstractController(final INode node) {
        Log.v("public AbstractController(node='", node, "')");
        mNode = (AbstractNode) node;
    }

    //<editor-fold desc="Accessors">
    public AbstractNode getNode() {
        return mNode;
    }

    public Application getApplication() {
        return mNode.getApplication();
    }

    public AbstractClientActivity getActivity() {
        final Application application = getApplication();
        return application != null ? application.getActivity() : null;
    }

    public StylesManager getStylesManager() {
        return getApplication().getStylesManager();
    }

    /**
     * The main view of the controller, or null for controllers that show nothing of their own
     * (actions in the action bar, function calls...).
     */
    public View getView() {
        return null;
    }

    /**
     * The view showing the node idRef, which is the controller's view unless a subclass holds
     * several.
     */
    public View getView(final int idRef) {
        return getView();
    }

    /**
     * The view of a sub part of the node, as named by QA events. Controllers with several parts
     * override it.
     */
    public View getView(final String subIdRef, final String subPart) {
        return getView();
    }

    /**
     * The view handed to the parent, when getView is only a part of it (a text edit inside its
     * scroll view for instance).
     */
    public View getFullView() {
        return getView();
    }

    /**
     * The native component shown, a view by default, a menu item for action bar actions.
     */
    public Object getComponent() {
        return getView();
    }

    /**
     * Color of font images when no style gives one; 0 lets the drawable factory use the accent
     * color.
     */
    public int getFallBackColor() {
        return 0;
    }

    public int getNextViewId() {
        return View.generateViewId();
    }
    //</editor-fold>

    //<editor-fold desc="Attributes and styles">
    /**
     * Applies to this controller every attribute the node holds.
     */
    public void setAllAttributes(final AbstractNode node) {
        Log.v("public void setAllAttributes(node='", node, "')");
        final List<AttributeType> attributes = new ArrayList<>();
        for (final AttributeType attributeType : node.getAttributeTypes()) {
            if (node.hasAttribute(attributeType)) {
                attributes.add(attributeType);
            }
        }
        if (!attributes.isEmpty()) {
            onSetAttributes(attributes);
        }
    }

    public void onSetAttributes(final List<AttributeType> attributes) {
        Log.v("public void onSetAttributes(attributes='", attributes, "')");
        for (final AttributeType attributeType : attributes) {
            onSetAttribute(attributeType);
        }
    }

    /**
     * A decoration controller gets the attribute with its own node as the attribute source.
     */
    public void onSetAttribute(final AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        if (this instanceof IDecorationController && mNode instanceof IAttributeNode) {
            ((IDecorationController) this).onSetAttribute((IAttributeNode) mNode, attributeType);
        }
    }

    /**
     * Called when the styles of the node may have changed, for the given pseudo selectors (none
     * means all). Subclasses apply their styles through getStylesManager().
     */
    public void onUpdateStyles(final StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
    }
    //</editor-fold>

    //<editor-fold desc="Life cycle">
    /**
     * The node left the tree: the controller's view leaves its parent.
     */
    public void onRemoved() {
        Log.v("public void onRemoved()");
        final View view = getFullView();
        if (view != null) {
            removeViewFromParent(mNode, view);
        }
    }

    public void onSaveInstanceState(final Bundle state) {
        Log.v("public void onSaveInstanceState(state='", state, "')");
    }

    public void onRestoreInstanceState(final Bundle state) {
        Log.v("public void onRestoreInstanceState(state='", state, "')");
    }

    public void onOrientationChanged() {
        Log.v("public void onOrientationChanged()");
    }

    public void onRuntimeStatusUpdated(final AbstractNode.RuntimeStatus status) {
        Log.v("public void onRuntimeStatusUpdated(status='", status, "')");
    }

    public void onNoVMResponse() {
        Log.v("public void onNoVMResponse()");
    }
    //</editor-fold>

    //<editor-fold desc="Views">
    /**
     * Brings the view back to its initial scroll or selection state, when it is reused for another
     * row.
     */
    public void resetViewState() {
        Log.v("public void resetViewState()");
    }

    /**
     * The view only shows its value: it takes no focus (rows of a scroll grid). It stays clickable,
     * so that even a disabled field takes the finger and its row sees the whole tap.
     */
    public void defineViewReadOnly() {
        Log.v("public void defineViewReadOnly()");
        final View view = getView();
        if (view != null) {
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
        }
    }

    /**
     * Places the view of child in the view of the nearest ancestor that has another controller.
     */
    public void addViewToParent(final AbstractNode child, final AbstractController childController, final View view) {
        Log.v("public void addViewToParent(child='", child, "', childController='", childController, "', view='", view, "')");
        final AbstractController parentController = findParentController(child, childController);
        if (parentController != null) {
            parentController.addView(child, childController, view);
        } else {
            Log.e("[CLIENT][CONTROLLER] No parent controller to add the view of ", child);
        }
    }

    /**
     * Takes the view of node out of its parent. When view is a part of this controller's full view,
     * the full view goes, since it is the one the parent holds.
     */
    public void removeViewFromParent(final AbstractNode node, final View view) {
        Log.v("public void removeViewFromParent(node='", node, "', view='", view, "')");
        if (node.getAncestor(AbstractMultipleValuesContainerNode.class) != null) {
            // Views of a multiple values container are held by its line controllers
            return;
        }

        View viewToRemove = view;
        final View fullView = getFullView();
        if (fullView != null && fullView != view && isDescendant(view, fullView)) {
            viewToRemove = fullView;
        }

        AbstractController parentController = null;
        if (node.getParent() instanceof FormFieldNode) {
            parentController = ((FormFieldNode) node.getParent()).getFormFieldController();
        }
        if (parentController == null || parentController == this) {
            parentController = findParentController(node, this);
        }
        if (parentController != null) {
            parentController.removeView(node, viewToRemove);
        } else if (viewToRemove.getParent() instanceof ViewGroup) {
            ((ViewGroup) viewToRemove.getParent()).removeView(viewToRemove);
        }
    }

    /**
     * Hosts the view of a child node. Containers that place children at grid positions take them
     * through the offset form: a child of a Grid that has no controller of its own is placed
     * relative to the position of that Grid.
     */
    public void addView(final AbstractNode child, final AbstractController childController, final View view) {
        addViewInGrids(child, childController, view, 0, 0);
    }

    /**
     * Hosts the view at the given offset, shifted by the position of each Grid without controller
     * between child and this controller's node.
     */
    protected final void addViewInGrids(final AbstractNode child, final AbstractController childController, final View view,
                                        final int xOffset, final int yOffset) {
        int gridXOffset = xOffset;
        int gridYOffset = yOffset;
        for (AbstractNode parent = child.getParent(); parent != null && parent != mNode; parent = parent.getParent()) {
            if (parent instanceof GridNode && !((GridNode) parent).isAuiGridChildrenInParent()) {
                gridXOffset += ((GridNode) parent).getAuiPosX();
                gridYOffset += ((GridNode) parent).getAuiPosY();
            }
        }
        addView(child, childController, view, gridXOffset, gridYOffset);
    }

    public void addView(final AbstractNode child, final AbstractController childController, final View view,
                        final int xOffset, final int yOffset) {
        Log.e("[CLIENT][CONTROLLER] ", getClass().getSimpleName(), " cannot host the view of ", child);
    }

    public void removeView(final AbstractNode node, final View view) {
        Log.e("[CLIENT][CONTROLLER] ", getClass().getSimpleName(), " holds no view of ", node);
    }

    /**
     * Tags the view with the node name, so that it can be found by name.
     */
    public void setNameTag(final View view) {
        if (mNode.hasAttribute(AttributeType.NAME)) {
            view.setTag(mNode.getAttribute(AttributeType.NAME));
        }
    }

    /**
     * Sets the font family; the style (bold...) is reset and applied afterwards.
     */
    public void applyTypeface(final TextView textView, final Typeface typeface) {
        if (textView != null) {
            textView.setTypeface(typeface);
        }
    }

    /**
     * Turns one style bit (Typeface.BOLD, Typeface.ITALIC) on or off, keeping the family and the
     * other bits.
     */
    public void applyTypefaceStyle(final TextView textView, final int style, final boolean enable) {
        if (textView == null) {
            return;
        }
        final Typeface typeface = textView.getTypeface();
        final int currentStyle = typeface != null ? typeface.getStyle() : Typeface.NORMAL;
        final int newStyle = enable ? (currentStyle | style) : (currentStyle & ~style);
        if (newStyle != currentStyle) {
            textView.setTypeface(Typeface.create(typeface, newStyle), newStyle);
        }
    }

    /**
     * Background color of a reversed field: its own color, else the color set on the nearest
     * ancestor, else light gray, so that the default text color stays readable.
     */
    public AbstractNode.Color reverseBackgroundColor(final AbstractNode node, final AbstractNode.Color color) {
        if (color != null && color != AbstractNode.Color.DEFAULT) {
            return color;
        }
        final AbstractNode parentWithColor = node.getFirstParentWithAttributeSet(AttributeType.COLOR);
        if (parentWithColor != null) {
            final AbstractNode.Color parentColor = AbstractNode.Color.fromDvmName(parentWithColor.getAttribute(AttributeType.COLOR));
            if (parentColor != AbstractNode.Color.DEFAULT) {
                return parentColor;
            }
        }
        return AbstractNode.Color.LIGHTGRAY;
    }

    /**
     * Whether one of the view's ancestors is a layout of the given type.
     */
    public boolean isViewChildOfLayoutWithType(final View view, final Class<?> layoutType) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (layoutType.isInstance(parent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Input type of a field for the soft keyboard: the keyboard hint when it names one, else the
     * kind of the variable (integer, decimal or text).
     */
    public int translateInputTypeFromKeyboardHintAndVarType(final AbstractNode.VariableType variableType,
                                                            final AbstractNode.KeyboardHint keyboardHint) {
        final AbstractNode.VarType varType = variableType != null ? variableType.getVarType() : AbstractNode.VarType.UNKNOWN;
        final boolean integerVarType = varType == AbstractNode.VarType.TINYINT || varType == AbstractNode.VarType.SMALLINT
                || varType == AbstractNode.VarType.INTEGER || varType == AbstractNode.VarType.BIGINT;
        final boolean decimalVarType = varType == AbstractNode.VarType.FLOAT || varType == AbstractNode.VarType.SMALLFLOAT
                || varType == AbstractNode.VarType.DECIMAL || varType == AbstractNode.VarType.MONEY;
        final int numberInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | (integerVarType ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (keyboardHint != null) {
            switch (keyboardHint) {
                case NUMBER:
                    return numberInputType;
                case PHONE:
                    return InputType.TYPE_CLASS_PHONE;
                case EMAIL:
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                case URL:
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                default:
                    break;
            }
        }
        if (integerVarType || decimalVarType) {
            return numberInputType;
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * Whether the field is typed on the number keyboard.
     */
    public boolean isInputNumeric(final AbstractNode.VariableType variableType, final AbstractNode.KeyboardHint keyboardHint) {
        return (translateInputTypeFromKeyboardHintAndVarType(variableType, keyboardHint) & InputType.TYPE_MASK_CLASS)
                == InputType.TYPE_CLASS_NUMBER;
    }
    //</editor-fold>

    //<editor-fold desc="User events">
    public void sendKeyEvent(final AbstractNode node, final KeyEvent keyEvent) {
        Log.v("public void sendKeyEvent(node='", node, "', keyEvent='", keyEvent, "')");
        new com.torberex.gma.client.userevents.KeyEvent(node, keyEvent).fire();
    }

    /**
     * The value being typed in the focused field goes to the runtime before an action the user
     * fires, so that the action is handled with it.
     */
    public void sendFocusedValueIfModified() {
        Log.v("public void sendFocusedValueIfModified()");
        final UserInterfaceNode userInterfaceNode = mNode.getAncestor(UserInterfaceNode.class);
        final AbstractNode focusedNode = userInterfaceNode != null ? userInterfaceNode.getFocusedNode() : null;
        if (focusedNode != null && focusedNode.getController() instanceof AbstractFocusableController) {
            ((AbstractFocusableController) focusedNode.getController()).sendValueAndCursorsIfModified();
        }
    }

    /**
     * The done key of the soft keyboard accepts the dialog, after the value being typed is sent.
     */
    public void sendAcceleratorActionEvent(final int actionCode) {
        Log.v("public void sendAcceleratorActionEvent(actionCode='", actionCode, "')");
        if (actionCode != EditorInfo.IME_ACTION_DONE) {
            return;
        }
        if (this instanceof AbstractFocusableController) {
            ((AbstractFocusableController) this).sendValueAndCursorsIfModified();
        }
        getApplication().fireAcceleratorActionEvent("accept");
    }
    //</editor-fold>

    /**
     * Nearest ancestor controller of node other than the given one (a form field returns the
     * controller of its own decoration).
     */
    private static AbstractController findParentController(final AbstractNode node, final AbstractController controller) {
        for (AbstractNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
            final AbstractController parentController = parent.getController();
            if (parentController != null && parentController != controller) {
                return parentController;
            }
        }
        return null;
    }

    private static boolean isDescendant(final View view, final View ancestor) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }
}
