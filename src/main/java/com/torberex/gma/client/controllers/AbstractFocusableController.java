/*
 * Turns Android key and touch input on a widget into model events, and moves focus on the widget
 * once the model grants it. Selected keys become key events. A touch on a widget whose node is not
 * focused first sends the old focused field's value, then fires configure events for the window,
 * row or cursor. setFocus posts a runnable on the application's input handler. The runnable asks
 * the view for focus every 200 ms and, once it has focus, replays the saved touch as synthetic
 * events. The touch listener and that runnable share the saved touch (mMotionEventData) and the
 * mMoveEvent and mUpEvent flags.
 */
package com.torberex.gma.client.controllers;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractMultipleValuesContainerNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.ButtonEditNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.TextEditNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.FRadioButton;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.client.widgets.GeneroListView;
import com.torberex.gma.client.widgets.RadioGroup;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

public abstract class AbstractFocusableController extends AbstractLayoutableController {

    static final String WIDGET_VALUE = "WIDGET_VALUE";
    static final String SELECTION_START = "SELECTION_START";
    static final String SELECTION_END = "SELECTION_END";
    /**
     * Sets the retry limit in setFocus: 10000 / 200 = 50, so the runnable reposts itself while its
     * counter is at most 50. On the 51st unsuccessful pass it logs an error and stops asking.
     */
    private static final int VIEW_FOCUS_DELAY_MS = 10000;
    private static final int VIEW_FOCUS_ASK_DELAY_MS = 200;
    /**
     * Touch position, meta state and timing saved just before a focus request. The setFocus
     * runnable replays it and clears it once the view has focus. When it is null, that runnable
     * calls onFocusedChanged instead of replaying a touch.
     */
    private MotionEventData mMotionEventData;

    /**
     * Set when a drag starts on a scrollable widget that is not focused, so the following
     * ACTION_UP sends no focus request. Cleared on up, on cancel, or on any touch of the already
     * focused node.
     */
    private boolean mMoveEvent = false;
    /**
     * Set when an ACTION_UP sent the focus request, so the setFocus runnable replays an UP after
     * its DOWN. Cleared after that replay, on cancel, and on a WebView move.
     */
    private boolean mUpEvent = false;

    public AbstractFocusableController(AbstractNode node) {
        super(node);
        Log.v("public AbstractFocusableController(node='", node, "')");
    }

    /**
     * Final, so every focusable controller routes key and touch input for node through the same
     * two listeners below.
     */
    protected final void registerListeners(final AbstractNode node, final View view) {
        Log.v("protected void registerListeners(node='", node, "', view='", view, "')");
        //Change the focus or the text value
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.v("public boolean onKey(v='", v, "', keyCode='", keyCode, "', event='", event, "')");
                //
                // Single line for mAUI isWantReturn mode
                //
                if (node instanceof FormFieldNode) {
                    TextEditNode textEditNode = node.getFirstChild(TextEditNode.class);
                    // When the field's text edit wants returns, false leaves Enter to the widget
                    // itself, so it never reaches the key-event path below.
                    if (textEditNode != null && textEditNode.isAuiWantReturns()) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            return false;
                        }
                    }
                }
                // F1 to F12, Tab, Enter and any key pressed with Ctrl or Alt are always consumed,
                // so Android does not act on them. Only ACTION_UP or ACTION_MULTIPLE is forwarded,
                // so a single press sends one key event, not one for down and one for up.
                if( (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) //Function keys
                        || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER
                        || event.isCtrlPressed() || event.isAltPressed()){
                    if(event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                        sendKeyEvent(node, event);
                    }
                    return true;
                }

                return false;
            }
        });

        //Handle the dialog type
        view.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View widget, MotionEvent motionEvent) {
                Log.v("public boolean onTouch(widget='", widget, "', motionEvent='", motionEvent, "')");
                // The node must sit under a UserInterfaceNode. The focused node is read here,
                // before any focus change, and is compared with node below.
                UserInterfaceNode userInterfaceNode = node.getAncestor(UserInterfaceNode.class);
                AbstractNode focusedNode = userInterfaceNode.getFocusedNode();

                //when we use IValueContainerNode with dialogType = NONE, no need
                // to send a FocusEvent (to avoid to send events when we scroll in a table)
                if (node instanceof IValueContainerNode) {
                    IValueContainerNode valueContainerNode = (IValueContainerNode) node;
                    if (valueContainerNode.getAuiDialogType() == AbstractNode.DialogType.NONE) {
                        return false;
                    }
                }

                boolean isMultipleValuesContainer = node instanceof AbstractMultipleValuesContainerNode;

                // Only touches on a node that is not focused, outside a RadioGroup, enter the
                // focus logic. Otherwise the move flag is reset and Android handles the touch.
                if (focusedNode != node && !(view instanceof RadioGroup)) {

                    // -1 checks upward and 1 downward, so this is true if the view can scroll
                    // either way.
                    boolean canScrollVertically = view.canScrollVertically(-1) || view.canScrollVertically(1);
                    boolean isWebView = view instanceof WebView;
                    // paired radio buttons have very specific behavior
                    boolean isRadioButton = view instanceof FRadioButton;
                    // In a ButtonEdit, a touch on an ImageView counts as the button and any other
                    // widget as the field. In a multiple values container, an ImageView is a line
                    // button.
                    boolean isButtonOfButtonEdit = (node.getFirstChild(ButtonEditNode.class) != null) && widget instanceof ImageView;
                    boolean isFieldOfButtonEdit = (node.getFirstChild(ButtonEditNode.class) != null) && !(widget instanceof ImageView);
                    boolean isTableLineButton = isMultipleValuesContainer && widget instanceof ImageView;

                    switch (motionEvent.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Shows the pressed look at once, because the focus request is only
                            // sent on ACTION_UP.
                            if(isButtonOfButtonEdit || isTableLineButton || isRadioButton) {
                                widget.setPressed(true);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // do NOT trigger onTouch twice on any view : a button clicked must
                            // not threw a higher priority event, just because the touch is moved then released
                            // this should prevent unexpected behavior, especially with AbstractMultipleValuesContainerController
                            if (!mMoveEvent) {
                                    // Set before the request, so the setFocus runnable knows to
                                    // replay an UP as well as a DOWN.
                                    mUpEvent = true;
                                    sendFocusAndFocusedNodeValueIfModified(focusedNode, node, motionEvent, view);
                                    // Tells the ButtonEdit or RadioGroup controller which part was
                                    // hit, and removes the pressed look set on ACTION_DOWN.
                                    if (isButtonOfButtonEdit) {
                                        ((ButtonEditController) node.getController()).setButtonPressed(true);
                                        widget.setPressed(false);
                                    } else if(isFieldOfButtonEdit ) { //the event was intercepted by the field
                                        ((ButtonEditController) node.getController()).setButtonPressed(false);
                                    } else if(isTableLineButton) {
                                        widget.setPressed(false);
                                    } else if(isRadioButton) {
                                        ((RadioGroupController)node.getController()).setButtonPressed((FRadioButton)widget);
                                        widget.setPressed(false);
                                    }
                                }
                            break;
                        case MotionEvent.ACTION_MOVE :
                            // Only the first move of a gesture counts. A WebView requests focus at
                            // once, while a scrollable view switches to scroll mode and sends
                            // nothing.
                            if (!mMoveEvent) {
                                if (isWebView) {
                                    // Cleared so the replay in setFocus sends only a DOWN, as the
                                    // finger is still on the WebView.
                                    mUpEvent = false;
                                    //acting like an ACTION_DOWN, for the interaction with webview (keyboard)
                                    sendFocusAndFocusedNodeValueIfModified(focusedNode, node, motionEvent, view);
                                } else if (canScrollVertically) {
                                    // Let's scroll the Table (or any widget) without
                                    // sending a FocusEvent
                                    mMoveEvent = true;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled gesture resets both flags, so the next gesture starts
                            // fresh.
                            mMoveEvent = false;
                            mUpEvent = false;
                            break;
                    }

                    // While scrolling, false lets the view scroll. Because the switch skipped the
                    // ACTION_UP branch, the flag is dropped here on up.
                    if (mMoveEvent) {
                        // Release the move when the user lifts its finger (we don't need it anymore)
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            mMoveEvent = false;
                        }

                        return false;
                    } else {
                        // Touches on a multiple values container are not consumed, so Android
                        // keeps handling them; on other nodes the controller consumes them.
                        boolean consumeEvent = !(node instanceof AbstractMultipleValuesContainerNode);

                        if (consumeEvent) {
                            Log.d("[CLIENT][CONTROLLER] Touch event consumed by our own");
                        } else {
                            Log.d("[CLIENT][CONTROLLER] Touch event handled by android");
                        }

                        return consumeEvent;
                    }
                } else {
                    //here we end a "move event" or touching a on the same widget while already focused
                    mMoveEvent = false;
                    return false;
                }
            }
        });
    }

    /**
     * The order matters: first the previously focused field's pending value and cursors are sent,
     * then the touch is saved, then focus is requested. This way the value is sent before the
     * focus change. Tables are skipped as the previously focused node.
     */
    private void sendFocusAndFocusedNodeValueIfModified(AbstractNode focusedNode, AbstractNode node, MotionEvent motionEvent, View view) {
        Log.v("private void sendFocusAndFocusedNodeValueIfModified(focusedNode='", focusedNode, "', node='", node, "', motionEvent='", motionEvent, "', view='", view, "')");
        // Send focusedNode old value if modified
        if (focusedNode != null
                && !(focusedNode instanceof AbstractMultipleValuesContainerNode)) {
            AbstractController focusedController = focusedNode.getController();
            if (focusedController instanceof AbstractFocusableController) {
                AbstractFocusableController focusableController = (AbstractFocusableController) focusedController;
                focusableController.sendValueAndCursorsIfModified();
            }
        }
        // By default save motion event for further use
        mMotionEventData = new MotionEventData(motionEvent.getX(),
                motionEvent.getY(),
                motionEvent.getMetaState(),
                motionEvent.getEventTime(),
                motionEvent.getDownTime());
        // The touch is saved just before this call so the setFocus runnable can replay it at the
        // same point.
        sendFocusRequest(node, motionEvent, view);
    }

    /**
     * The default ignores the touch and requests position 0. Subclasses can override it to derive
     * a row or cursor from the touch.
     */
    protected void sendFocusRequest(AbstractNode node, MotionEvent motionEvent, View view) {
        Log.v("protected void sendFocusRequest(node='", node, "', motionEvent='", motionEvent, "', view='", view, "')");
        sendFocusRequest(node, 0);
    }

    /**
     * Fires a CURRENT_WINDOW change first if node's window is not current, then the position
     * event. A table gets CURRENT_ROW; any other node gets CURSOR and CURSOR2 set to the same
     * value. For example, position 3 on a field gives CURSOR=3 and CURSOR2=3, an empty selection
     * at 3.
     */
    protected void sendFocusRequest(final AbstractNode node, final int position) {
        Log.v("protected void sendFocusRequest(node='", node, "', position='", position, "')");
        UserInterfaceNode userInterfaceNode = node.getAncestor(UserInterfaceNode.class);
        WindowNode windowNode = node.getAncestor(WindowNode.class);
        WindowNode currentWindowNode = userInterfaceNode.getCurrentWindowNode();
        if (windowNode != currentWindowNode) {
            new ConfigureEvent(userInterfaceNode)
                    .add(
                            AbstractNode.AttributeType.CURRENT_WINDOW,
                            Integer.toString(windowNode.getIdRef()))
                    .fire();
        }

        if (node instanceof AbstractMultipleValuesContainerNode) {
            new ConfigureEvent(node)
                    .add(
                            AbstractNode.AttributeType.CURRENT_ROW,
                            Integer.toString(position))
                    .fire();
        } else {
            // we want to include cursor and cursor2
            new ConfigureEvent(node)
                    .add(
                            AbstractNode.AttributeType.CURSOR,
                            Integer.toString(position))
                    .add(
                            AbstractNode.AttributeType.CURSOR2,
                            Integer.toString(position))
                    .fire();
        }

    }

    /**
     * Returns the posted runnable, or null when the view, the application or its input handler is
     * missing. In that case nothing is posted and only a debug line is logged.
     */
    Runnable setFocus(final View view, final AbstractNode node) {
        Log.v("protected void setFocus(view='", view, "', node='", node, "')");
        if (view != null) {
            final Application application = node.getApplication();
            if (application != null) {
                final Handler inputHandler = application.getDvmInputHandler();
                if (inputHandler != null) {
                    // reset the number of focus requests made for this view
                    view.setTag(R.id.view_focused_counter, 0);
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            if (view.isFocusable() && view.isFocusableInTouchMode()) {
                                // A disabled view goes to the else branch like a focused one: no
                                // retry, and the touch replay or focus callback runs at once.
                                if (!view.hasFocus() && view.isEnabled()) {
                                    Integer focusCount = (Integer) view.getTag(R.id.view_focused_counter);
                                    focusCount = focusCount + 1;
                                    Log.d("[CLIENT][CONTROLLER] Widget ",
                                            view.getClass().getSimpleName(),
                                            " from node ",
                                            node.getClass().getSimpleName(),
                                            " hasn't the focus.",
                                            " Asking again (",
                                            focusCount, ")");
                                    view.requestFocus();
                                    view.setTag(R.id.view_focused_counter, focusCount);
                                    // For example, a counter of 50 still reposts after 200 ms,
                                    // while 51 logs the error and stops.
                                    if (focusCount <= (VIEW_FOCUS_DELAY_MS / VIEW_FOCUS_ASK_DELAY_MS)) {
                                        inputHandler.postDelayed(this, VIEW_FOCUS_ASK_DELAY_MS);
                                    } else {
                                        Log.e("[CLIENT][CONTROLLER] Widget ",
                                                view.getClass().getSimpleName(),
                                                " from node ",
                                                node.getClass().getSimpleName(),
                                                " cannot have the focus. Waited ", VIEW_FOCUS_DELAY_MS,
                                                "ms."
                                        );
                                    }
                                } else {
                                    view.setTag(R.id.view_focused_counter, 0);
                                    //Handle clickTouch
                                    if (mMotionEventData != null) {
                                        float x = mMotionEventData.x;
                                        float y = mMotionEventData.y;
                                        // Replayed events need a current timestamp. eventTime
                                        // keeps the original press length: if the original down
                                        // was at 1000 and the up at 1150, the replayed UP comes
                                        // 150 ms after the new down.
                                        long downTime = SystemClock.uptimeMillis();
                                        long eventTime = downTime
                                                + (mMotionEventData.eventTime - mMotionEventData.downTime);
                                        // A RadioGroup gets no replay, but the saved touch is
                                        // still cleared and onFocusedChangedByMotionEvent still
                                        // runs.
                                        if( !(view instanceof RadioGroup) ){
                                            MotionEvent motionEvent = MotionEvent.obtain(
                                                    downTime,
                                                    downTime,
                                                    MotionEvent.ACTION_DOWN,
                                                    x,
                                                    y,
                                                    mMotionEventData.meta);
                                            view.dispatchTouchEvent(motionEvent);
                                            // The obtained event goes back to the pool once
                                            // dispatched, so it is not touched again. A new one is
                                            // obtained for the UP.
                                            motionEvent.recycle();
                                            //Since we do not receive ACTION_UP, perform it programmatically
                                            if( mUpEvent ) {
                                                // The UP starts at the same downTime, so the view
                                                // sees one gesture at the original position.
                                                motionEvent = MotionEvent.obtain(
                                                        downTime,
                                                        eventTime,
                                                        MotionEvent.ACTION_UP,
                                                        x,
                                                        y,
                                                        mMotionEventData.meta);
                                                // we need to notify data set changed when manually performing the UP
                                                if(view instanceof ListView) {
                                                    // The adapter must be a BaseAdapter. It is notified
                                                    // before the UP is dispatched.
                                                    ListView listView = (ListView) view;
                                                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                                                }
                                                view.dispatchTouchEvent(motionEvent);
                                                motionEvent.recycle();
                                                // Cleared so a later pass of a runnable cannot
                                                // replay the UP a second time.
                                                mUpEvent = false;
                                            }
                                        }
                                    // Cleared so each saved touch is replayed at most once.
                                    mMotionEventData = null;
                                    onFocusedChangedByMotionEvent(true);

                                    } else { //do not dispatch touch event, call latest FocusChanged callback relative to the view
                                        // Focus did not come from a touch, so no event is
                                        // dispatched and only the plain focus callback runs.
                                        onFocusedChanged(true);
                                    }
                                }
                            } else {
                                // A view that cannot take focus in touch mode is given up at once,
                                // without retrying.
                                Log.d("[CLIENT][CONTROLLER] View ", view.getClass().getSimpleName(), " not focusable");
                            }
                        }
                    };
                    inputHandler.post(runnable);
                    return runnable;
                } else {
                    Log.d("[CLIENT][CONTROLLER] Unable to give the focus: handler not found");
                }
            } else {
                Log.d("[CLIENT][CONTROLLER] Unable to give the focus: application not found");
            }
        } else {
            Log.d("[CLIENT][CONTROLLER] Unable to give the focus to the view");
        }
        return null;
    }

    /**
     * Uses this controller's own view, so the caller only supplies the node that gives access to
     * the application.
     */
    public Runnable setFocus(AbstractNode node) {
        Log.v("protected void setFocus(node='", node, "')");
        return setFocus(getView(), node);
    }

    /**
     * Does nothing here, so no cursor attributes are sent. Subclasses add CURSOR values to the
     * event when the cursors moved.
     */
    protected void addCursorsChangeIfModified(ConfigureEvent configureEvent) {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");
    }

    /**
     * With the default null, both IfModified send methods do nothing.
     */
    protected IValueNode getValueNode() {
        return null;
    }

    /**
     * This is the value sent when the widget differs from the node. By default it is the raw
     * widget content.
     */
    protected String getValueToSend() {
        return getWidgetValue();
    }

    protected abstract String getNodeValue();

    protected abstract String getWidgetValue();

    @Override
    public final void sendKeyEvent(AbstractNode node, KeyEvent keyEvent) {
        Log.v("public void sendKeyEvent(node='", node, "', keyEvent='", keyEvent, "')");
        com.torberex.gma.client.userevents.KeyEvent dvmKeyEvent = new com.torberex.gma.client.userevents.KeyEvent(node, keyEvent);
        sendValueAndCursorsIfModified();
        dvmKeyEvent.fire();
    }

    /**
     * Unlike the IfModified methods, this fires every time, even if newValue equals the node's
     * value.
     */
    protected void sendValue(String newValue) {
        Log.v("protected void sendValue(value='", newValue, "')");
        ConfigureEvent configureEvent = new ConfigureEvent(getValueNode());
        configureEvent.add(AbstractNode.AttributeType.VALUE, newValue);
        configureEvent.fire();
    }

    /**
     * Send the value of the field/widget to the back-end only if it changed and with cursors if they have been modified
     */
    public void sendValueAndCursorsIfModified() {
        Log.v("public void sendValueAndCursorsIfModified()");
        if (getValueNode() != null) {
            ConfigureEvent configureEvent = new ConfigureEvent(getValueNode());
            // VALUE is added only when the widget content is non-null and differs from the node
            // value. The event fires only if VALUE or a cursor attribute was added.
            if (hasWidgetValueChanged(getNodeValue())) {
                configureEvent.add(AbstractNode.AttributeType.VALUE, getValueToSend());
            }
            addCursorsChangeIfModified(configureEvent);
            if(!configureEvent.isEmpty()) {
                configureEvent.fire();
            }
        }
    }


    /**
     * Send the value of the field/widget to the back-end only if it changed and with cursors if they have been modified
     */
    public void sendValueAndCursorIfModified(String newValue) {
        // The widget content is compared with newValue rather than with the node value, and
        // newValue itself is sent. For example, widget "12" and newValue "12" send no VALUE, only
        // cursors if they changed.
        Log.v("public void sendValueAndCursorsIfModified(value='", newValue, "')");

        if (getValueNode() != null) {

            ConfigureEvent configureEvent = new ConfigureEvent(getValueNode());

            if (hasWidgetValueChanged(newValue)) {
                configureEvent.add(AbstractNode.AttributeType.VALUE, newValue);
            }

            addCursorsChangeIfModified(configureEvent);

            if(!configureEvent.isEmpty()) {
                configureEvent.fire();
            }

        }
    }

    public abstract void registerDialogTouchedListener();

    /**
     * Compare <b>getNodeValue()</b> from controller and the current widget content. Result is <b>false</b> on {@code null} content so that we <b>don't send a value</b> when the widget is not initialized
     */
    public boolean hasWidgetValueChanged() {
        String newWidgetValue = getWidgetValue();
        // A null widget value gives false, so an uninitialised widget never reports a change.
        return (newWidgetValue != null && !newWidgetValue.equals(getNodeValue()));
    }

    /**
     * Compare a given value and the current widget content. Result is <b>false</b> on {@code null} content so that we <b>don't send a value</b> when the widget is not initialized
     */
    public boolean hasWidgetValueChanged(String value) {
        String newWidgetValue = getWidgetValue();
        // Same null rule as above. Any non-null widget value differs from a null argument.
        return (newWidgetValue != null && !newWidgetValue.equals(value));
    }

    /**
     * Returns the dialogTouched action node of the window containing the given node, or null if there is no window.
     */
    public ActionNode getDialogTouchedNode(AbstractNode node) {
        WindowNode windowNode = node.getAncestor(WindowNode.class);
        // Null when node is not under a WindowNode.
        return (windowNode != null) ? windowNode.getDialogTouchedNode() : null;
    }

    // Moves the cursor back to the start of the text
    void resetCursor(EditText widget) {
        Log.v("protected void resetCursor(editText='", widget, "')");
        // Start and end both 0 collapse any selection to a caret before the first character.
        widget.setSelection(0, 0);
    }

    /**
     * Applies the back-end cursors to the text. With "hello" (length 5): (0,-1) selects 0 to 5;
     * (1,3) selects 1 to 3; (2,9) puts the caret at 2, because cursor2 exceeds the length; (7,-1)
     * changes nothing, because 7 > 5.
     */
    void handleCursor(EditText widget, int pCursor, int pCursor2) {
        Log.v("protected void handleCursor(editText='", widget, "', cursor='", pCursor, "', cursor2='", pCursor2, "')");
        int cursor = pCursor,
                cursor2 = pCursor2;

        widget.setCursorVisible(false);

        Editable text = widget.getText();

        if ((cursor2 == -1) && (cursor == 0)) {
            widget.setSelection(0, text.toString().length());
        } else if ((cursor2 > cursor) && (text.toString().length() >= cursor2)) {
            widget.setSelection(cursor, cursor2);
        } else if (text.length() >= cursor) {
            widget.setSelection(cursor);
        }

        widget.setCursorVisible(true);
    }

    protected boolean isEditable(IValueContainerNode node) {
        if (node.hasAuiDialogType()) {
            // With a dialog type set, the node must be active and in INPUT, INPUT_ARRAY or
            // CONSTRUCT; any other type gives false. Without a dialog type, being active is
            // enough.
            return (node.isAuiActive()
                    && ((node.getAuiDialogType() == AbstractNode.DialogType.INPUT)
                    || (node.getAuiDialogType() == AbstractNode.DialogType.INPUT_ARRAY)
                    || (node.getAuiDialogType() == AbstractNode.DialogType.CONSTRUCT)));
        }
        return node.isAuiActive();
    }

    //polarity tells whether the view got (true) or lost (false) the focus
    public void onFocusedChanged( boolean polarity) {
        Log.v("public void onFocused()");
        View view = getView();
        // Only on gaining focus, and only for spinner edits, checkboxes, list views or disabled
        // views, the soft keyboard is hidden. Losing focus does nothing here.
        if(polarity &&
                (view instanceof FSpinnerEditText
                || view instanceof CheckBox
                || view instanceof GeneroListView
                || !view.isEnabled()) ) {
            ActivityHelper.hideSoftKeyboard(getActivity());
        }
    }

    public void onFocusedChangedByMotionEvent(boolean polarity) {
        Log.v("public void onFocusedChangedByMotionEvent()");
        // By default a touch-driven focus change is treated like any other. Subclasses can
        // override this to react to touch focus only.
        onFocusedChanged(polarity);
    }

    /**
     * Copied values, because the MotionEvent given to a touch listener can be reused by the system
     * after the listener returns. The setFocus runnable reads these values later.
     */
    private static class MotionEventData {
        public final float x;
        public final float y;
        public final int meta;
        final long eventTime;
        final long downTime;

        MotionEventData(float x, float y, int meta, long eventTime, long downTime) {
            this.x = x;
            this.y = y;
            this.meta = meta;
            this.eventTime = eventTime;
            this.downTime = downTime;
        }

        @Override
        public String toString() {
            return "{" +
                    " X: '" + x + "';" +
                    " Y: '" + y + "';" +
                    " META: '" + meta + "';" +
                    " eventTime: '" + eventTime + "';" +
                    " downTime: '" + downTime + "';" +
                    " }";
        }
    }

    String replaceNumericSeparators(String number, String decimalSep,
                                    AbstractNode.VarType varType) {
        Log.v("public replaceNumericSeparators(value='", number, "', toReplaceDecimalSep='", decimalSep, "', varType='", varType, "')");
        // Empty strings and SMALLINT, INTEGER and BIGINT values are returned unchanged. Otherwise
        // only the first ',' or '.' becomes decimalSep. For example, "1,5" with "." gives "1.5",
        // and "1.234,5" with "," gives "1,234,5".
        if (number.isEmpty()
                || varType == AbstractNode.VarType.SMALLINT
                || varType == AbstractNode.VarType.INTEGER
                || varType == AbstractNode.VarType.BIGINT) {
            return number;
        } else {
            return number.replaceFirst("([,.])", decimalSep);
        }
    }

}
