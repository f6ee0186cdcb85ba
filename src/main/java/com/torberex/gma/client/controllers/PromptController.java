/*
 * Shows a window node as a modal Android AlertDialog whose actions come from the dialog node of
 * that same window. The constructor collects the window's active, visible, not-yet-claimed action
 * nodes and draws the dialog once. Up to three actions become native dialog buttons; more than
 * three become a clickable list inside an inflated layout. That choice also decides which layout
 * later child views are added to or removed from. Every button or list click first flushes the
 * focused field's pending value, then fires an action event for the chosen node.
 */
package com.torberex.gma.client.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.DialogNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public class PromptController extends WindowController {

    /**
     * Non-cancelable builder; buttons and the content view are set on it before create() is called
     * in drawMenuActionNode.
     */
    private final AlertDialog.Builder mAlertDialogBuilder;
    private final ArrayList<IActionContainerNode> mMenuActionContainers;
    private final WindowNode mWindowNode;
    /**
     * Action nodes this prompt claimed; their order decides the button roles and the list
     * positions used by click handlers.
     */
    private final LinkedList<ActionNode> mAvailableActionNodes = new LinkedList<>();
    /**
     * Keeps checkActionNodesAdded from building and showing the dialog a second time.
     */
    private boolean mActionNodesAlreadyDraw = false;
    private DialogNode mDialogNode;
    /**
     * Content view when there are at most three actions and native buttons are used.
     */
    private LinearLayout mLayout;
    /**
     * Content view holding the action list when there are more than three actions.
     */
    private LinearLayout mMenuDialogLayout;
    private AlertDialog mAlertDialog;
    /**
     * Set in drawMenuActionNode; picks which layout addView and removeView work on.
     */
    private boolean mHasMultipleActionNodes = false;

    @SuppressLint("InflateParams")
    public PromptController(WindowNode node) {
        super(node);
        Log.v("public PromptController(node='", node, "')");
        mWindowNode = node;
        mLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLayout.setLayoutParams(lp);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setGravity(Gravity.CLIP_VERTICAL);
        mLayout.setPadding(16, 16, 16, 16);
        // A null parent is passed because the dialog, not a view group, will own this layout.
        mMenuDialogLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.gma_prompt_dialog, null);
        mAlertDialogBuilder = new AlertDialog.Builder(getActivity());
        mAlertDialogBuilder.setCancelable(false);
        // Captured once here, unlike getActionNode, which fetches the containers again on each
        // call.
        mMenuActionContainers = mWindowNode.getAncestor(UserInterfaceNode.class).getActionContainerNodes();
        checkActionNodesAdded();
    }

    /**
     * Only the first DialogNode whose nearest WindowNode ancestor is this window is used; dialog
     * nodes of other windows are skipped. Each claimed action is marked as added so no other
     * prompt claims it again.
     */
    private void checkActionNodesAdded() {
        Log.v("public void checkActionNodesAdded()");
        for (IActionContainerNode node : mMenuActionContainers) {
            if (node instanceof DialogNode) {
                WindowNode windowNode = node.getAncestor(WindowNode.class);
                if (mDialogNode == null && windowNode == mWindowNode) {
                    mDialogNode = (DialogNode) node;
                    for (ActionNode actionNode : mDialogNode.getChildren(ActionNode.class)) {
                        boolean isAuiVisible = actionNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE;
                        if (actionNode.isAuiActive() && isAuiVisible && !actionNode.isAlreadyAdded()) {
                            mAvailableActionNodes.add(actionNode);
                            actionNode.setAlreadyAdded(true);
                        }
                    }
                }
            }
        }
        // With no eligible actions the dialog is neither built nor shown.
        if (mAvailableActionNodes.size() != 0 && !mActionNodesAlreadyDraw) {
            drawMenuActionNode();
            mActionNodesAlreadyDraw = true;
        }
    }

    @Override
    public void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        // Other attribute types are ignored; a name or text change only refreshes the window title
        // shown by the user interface controller.
        switch (attributeType) {
            case NAME:
            case TEXT:
                UserInterfaceController ui = mWindowNode.getAncestor(UserInterfaceNode.class).getController();
                ui.updateWindowTitle();
                break;
        }
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        // The dialog is null when no action was ever drawn.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    public final void removeView(AbstractNode node, View view) {
        Log.v("public void removeView(node='", node, "', view='", view, "')");

        // The flag is set while drawing, which the constructor does before returning, so later
        // children land in the layout that is actually shown.
        if(mHasMultipleActionNodes) {
            mMenuDialogLayout.removeView(view);
        } else {
            mLayout.removeView(view);
        }
    }

    public void addView(AbstractNode child, AbstractController childController, View view) {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");

        if(mHasMultipleActionNodes) {
            // Inserting at index 0 puts each new child above those added earlier.
            mMenuDialogLayout.addView(view, 0);
        } else {
            mLayout.addView(view, 0);
        }
    }

    /**
     * Returns the first matching action from any dialog or menu container of the user interface,
     * or null when none has that name.
     */
    public IMenuActionNode getActionNode(String nameActionNode) {
        IMenuActionNode actionNode = null;
        ArrayList<IActionContainerNode> menuActionContainers = mWindowNode.getAncestor(UserInterfaceNode.class).getActionContainerNodes();
        for (IActionContainerNode node : menuActionContainers) {
            if (node instanceof DialogNode || node instanceof MenuNode) {
                actionNode = node.getActionNode(nameActionNode);
                if (actionNode != null) break;
            }
        }
        return actionNode;
    }

    /**
     * Builds and shows the dialog, using native buttons for up to three actions and a list
     * otherwise.
     */
    public void drawMenuActionNode() {
        Log.v("public void drawMenuActionNode()");
        ListView buttonsListView = (ListView) mMenuDialogLayout.findViewById(R.id.menuPromptButtonsListView);
        if (mAvailableActionNodes.size() <= 3) {
            ActionNode negativeButtonNode = null;
            ActionNode positiveButtonNode = null;
            ActionNode neutralButtonNode = null;
            for (ActionNode node : mAvailableActionNodes) {
                // Roles come from the lowercased name: "accept" is positive, "cancel" is negative,
                // anything else is neutral, and a later node of the same role replaces an earlier
                // one.
                String actionName = node.getAuiName().toLowerCase(Locale.getDefault());
                if (actionName.contentEquals("accept")) {
                    positiveButtonNode = node;
                } else if (actionName.contentEquals("cancel")) {
                    negativeButtonNode = node;
                } else {
                    neutralButtonNode = node;
                }
            }
            // Only when all three roles are filled is the list reordered to positive, negative,
            // neutral, so the index-based onShow wiring below matches. For names "Accept", "Help",
            // "Cancel" the list becomes Accept, Cancel, Help.
            if (negativeButtonNode != null && positiveButtonNode != null && neutralButtonNode != null) {
                mAvailableActionNodes.clear();
                mAvailableActionNodes.add(positiveButtonNode);
                mAvailableActionNodes.add(negativeButtonNode);
                mAvailableActionNodes.add(neutralButtonNode);
                createNativeDialogButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonNode);
                createNativeDialogButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonNode);
                createNativeDialogButton(DialogInterface.BUTTON_POSITIVE, positiveButtonNode);
            } else {
                // Without all three roles, position alone decides: index 0 is positive, 1
                // negative, 2 neutral. For "Cancel", "Accept" the positive button is "Cancel".
                if (mAvailableActionNodes.size() >= 1)
                    createNativeDialogButton(DialogInterface.BUTTON_POSITIVE, mAvailableActionNodes.get(0));
                if (mAvailableActionNodes.size() >= 3)
                    createNativeDialogButton(DialogInterface.BUTTON_NEUTRAL, mAvailableActionNodes.get(2));
                if (mAvailableActionNodes.size() >= 2)
                    createNativeDialogButton(DialogInterface.BUTTON_NEGATIVE, mAvailableActionNodes.get(1));
            }
            mAlertDialogBuilder.setView(mLayout);
            mAlertDialog = mAlertDialogBuilder.create();
            mAlertDialog.setCanceledOnTouchOutside(false);
            // The dialog's buttons exist only once it is shown, so click handlers are attached
            // here.
            mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Log.v("public void onShow(dialog='", dialog, "')");
                    Log.v("public void onShow(dialog='", dialog, "')");
                    if (mAvailableActionNodes.size() >= 1)
                        buttonOnShowListener(DialogInterface.BUTTON_POSITIVE, mAvailableActionNodes.get(0));
                    if (mAvailableActionNodes.size() >= 2)
                        buttonOnShowListener(DialogInterface.BUTTON_NEGATIVE, mAvailableActionNodes.get(1));
                    if (mAvailableActionNodes.size() >= 3)
                        buttonOnShowListener(DialogInterface.BUTTON_NEUTRAL, mAvailableActionNodes.get(2));
                }
            });
        } else {
            mHasMultipleActionNodes = true;
            // The same node list backs both the adapter rows and the click handler, so row
            // positions and list indices line up.
            ListAdapter adapter = new ArrayAdapter<Object>(mDialogNode.getApplication().getActivity(), android.R.layout.select_dialog_item, android.R.id.text1, mAvailableActionNodes.toArray()) {
                @NonNull
                @Override
                public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                    final ActionNode actionNode = mAvailableActionNodes.get(position);
                    View view = super.getView(position, convertView, parent);
                    final TextView textView = view.findViewById(android.R.id.text1);
                    // Row label prefers the node's text, then its name, then an empty string.
                    textView.setText(actionNode.hasAuiText() ? actionNode.getAuiText() : (actionNode.hasAuiName() ? actionNode.getAuiName() : ""));
                    textView.setTextColor(Color.parseColor("#9476c6"));
                    textView.setTextSize(16);
                    // Five density-independent pixels turned into pixels and truncated; at density
                    // 2.0 this is 10.7, stored as 10.
                    final int drawablePadding = (int) (5 * (mDialogNode.getApplication().getActivity().getResources().getDisplayMetrics().density) + 0.7f);
                    new IDrawableRequester(){
                        @Override
                        public final void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
                            Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
                            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            textView.setCompoundDrawablePadding(drawablePadding);
                        }
                    };
                    return view;
                }
            };
            mAlertDialogBuilder.setView(mMenuDialogLayout);
            mAlertDialog = mAlertDialogBuilder.create();
            mAlertDialog.setCanceledOnTouchOutside(false);
            buttonsListView.setVisibility(View.VISIBLE);
            buttonsListView.setAdapter(adapter);
            buttonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.v("public void onItemClicked(parent='", parent, "', view='", view, "', position='", position, "', id='", id, "')");
                    // Hides the keyboard before the action runs, since the dialog otherwise keeps
                    // it visible.
                    mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    fireAction(mAvailableActionNodes.get(position));
                }
            });
        }
        // Keyboard setup runs for both layouts; getSystemService may return null, hence the check.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        mAlertDialog.show();
        // Clearing these flags after show() lets views inside the dialog take focus and keyboard
        // input.
        mAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Sets only the title with a null listener; the real click handling is attached later in
     * buttonOnShowListener. The label falls back from text to name to an empty string.
     */
    private void createNativeDialogButton(int buttonId, ActionNode child) {
        Log.v("private void createNativeDialogButton(buttonId='", buttonId, "', child='", child, "')");
        final String title;
        title = child.hasAuiText() ? child.getAuiText() : (child.hasAuiName() ? child.getAuiName() : "");

        if (buttonId == DialogInterface.BUTTON_POSITIVE) {
            mAlertDialogBuilder.setPositiveButton(title, null);
        } else if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
            mAlertDialogBuilder.setNegativeButton(title, null);
        } else {
            // Any id other than positive or negative is treated as the neutral button.
            mAlertDialogBuilder.setNeutralButton(title, null);
        }
    }

    /**
     * Setting the listener on the Button itself replaces the dialog's own click handling, so a
     * click fires the action without the dialog dismissing itself.
     */
    private void buttonOnShowListener(int buttonId, final ActionNode child) {
        Log.v("private void buttonOnShowListener(buttonId='", buttonId, "', child='", child, "')");
        // getButton returns null for a role that was never given a title, so those roles are
        // skipped.
        Button b = mAlertDialog.getButton(buttonId);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.v("public void onClick(view='", view, "')");
                    mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    fireAction(child);
                }
            });
        }
    }

    private void fireAction(ActionNode node) {
        Log.v("private void fireAction(node='", node, "')");
        // Sends the focused field's changed value and cursor first, so the action event arrives
        // after the input it may depend on.
        AbstractNode focusedNode = node.getAncestor(UserInterfaceNode.class).getFocusedNode();
        if (focusedNode != null) {
            AbstractController focusedController = focusedNode.getController();
            if (focusedController instanceof AbstractFocusableController) {
                AbstractFocusableController controller = (AbstractFocusableController) focusedController;

                controller.sendValueAndCursorsIfModified();
            }
        }
        new ActionEvent(node).fire();
    }
}
