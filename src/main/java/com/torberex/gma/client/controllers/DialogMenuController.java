/*
 * Shows a MenuNode as a modal MenuDialog. The dialog's title, comment and icon follow the node's
 * attributes, and its buttons fire the node's MenuActionNode children. checkMenuActionNodeAdded
 * collects the active, visible children into mAvailableActionNodes. On its first run it either
 * orders up to three of them as Cancel, No, Yes and binds them to the native dialog buttons, or
 * shows more than three as a list inside the inflated layout. Each button or list row goes through
 * fireAction, which flushes the focused field's modified value before firing the ActionEvent,
 * while the ACTIVE attribute shows or cancels the dialog.
 */
package com.torberex.gma.client.controllers;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.MenuActionNode;
import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.MenuDialog;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Controller class that displays the MenuNode content
 */
public final class DialogMenuController extends AbstractActionContainerController implements
        IDrawableRequester {

    /**
     * Created once in the constructor and never replaced; shown and cancelled as the node's ACTIVE
     * attribute changes.
     */
    @NonNull
    private final MenuDialog mMenuDialog;
    @NonNull
    private final MenuNode mMenuNode;
    /**
     * Holds the comment text, divider and action list; it is attached as the dialog's view only
     * when a comment is set or more than three actions are collected.
     */
    @NonNull
    private final LinearLayout mMenuDialogLayout;
    @NonNull
    private final TextView mNodeComment;
    /**
     * Set after the first arrangement in checkMenuActionNodeAdded, so buttons or the list are
     * bound only once; later calls still collect newly usable actions into mAvailableActionNodes.
     */
    private boolean mActionNodesAlreadyDraw = false;
    /**
     * Collected actions in display order; positions here match the native button slots or list
     * rows, and the list click handler looks nodes up by these positions.
     */
    @NonNull
    private final LinkedList<MenuActionNode> mAvailableActionNodes = new LinkedList<>();

    /**
     * Create a controller for the MenuNode
     *
     * @param aMenuNode the menu node to control
     */
    @SuppressLint("InflateParams")
    public DialogMenuController(@NonNull MenuNode aMenuNode) {
        super(aMenuNode);
        Log.v("public DialogMenuController(menuNode='", aMenuNode, "')");
        mMenuNode = aMenuNode;

        // Inflated without a parent because it is handed to the dialog through setView instead of
        // being added to a view group.
        mMenuDialogLayout = (LinearLayout) mMenuNode.getApplication().getActivity()
                .getLayoutInflater().inflate(R.layout.gma_widget_menu_dialog, null);
        mNodeComment = mMenuDialogLayout.findViewById(R.id.menuDialogNodeComment);

        mMenuDialog = new MenuDialog(mMenuNode.getApplication().getActivity(), mMenuNode);

        // Keep the dialog open
        mMenuDialog.setCanceledOnTouchOutside(false);

        // Runs before the dialog is first shown so the native buttons exist in time; children that
        // become usable later are collected again when ACTIVE turns true.
        checkMenuActionNodeAdded();

        mMenuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Log.v("public boolean onKey(dialog='", dialog, "', keyCode='", keyCode, "', event='", event, "')");
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    IActionNode action = mMenuNode.getApplication().getActivity().searchBackAction();
                    if (action != null) {
                        new ActionEvent(action).fire();
                    }
                }
                // Returns true for every key, not only back, so the dialog never handles keys
                // itself and back cannot dismiss it; back fires the activity's back action when
                // one is found and otherwise does nothing.
                return true;
            }
        });
    }

    @Override
    public final void onSetAttribute(@NonNull AbstractNode.AttributeType aAttributeType) {
        super.onSetAttribute(aAttributeType);
        Log.v("public void onSetAttribute(attributeType='", aAttributeType, "')");

        switch (aAttributeType) {
            case TEXT:
                mMenuDialog.setTitle(mMenuNode.getAuiText());
                break;
            case COMMENT:
                String comment = mMenuNode.getAuiComment();

                // A non-empty comment attaches the layout and shows the text; an empty one only
                // hides the text and leaves any attached layout in place.
                if (!comment.isEmpty()) {
                    mMenuDialog.setView(mMenuDialogLayout);
                    mNodeComment.setVisibility(View.VISIBLE);
                    mNodeComment.setText(comment);
                } else {
                    mNodeComment.setVisibility(View.GONE);
                    mNodeComment.setText("");
                }

                break;
            case IMAGE:
                String image = mMenuNode.getAuiImage();
                // An empty image clears the icon; otherwise the drawable is requested
                // asynchronously and set when onDrawableRetrieved is called.
                if (image.isEmpty()) {
                    mMenuDialog.setIcon(null);
                } else {
                    // Pixel size from the menu_icon_size dimension, used for both width and height
                    // so the icon is square.
                    float menuIconSize = mMenuNode.getApplication() //
                            .getActivity().getResources() //
                            .getDimension(R.dimen.menu_icon_size);

                    mMenuNode.getApplication().getDrawableFactory().build(this, mMenuNode)
                            .setUri(UriHelper.parseAndCleanUri(mMenuNode.getAuiImage())).setWidth(menuIconSize) //
                            .setHeight(menuIconSize).fire();
                }
                break;
            case ACTIVE:
                // Collects children first so actions made active or visible since construction
                // join the list before the dialog shows.
                if (mMenuNode.isAuiActive()) {
                    checkMenuActionNodeAdded();
                    mMenuDialog.show();
                } else {
                    mMenuDialog.cancel();
                }
                break;
            default:
        }
    }

    /**
     * Receives the image requested for the IMAGE attribute and sets it as the dialog's title icon.
     */
    @Override 
    public final void onDrawableRetrieved(Drawable aDrawable, DrawableFactory.LoadedBy loadedBy) {
        Log.v("public void onDrawableRetrieved(drawable='", aDrawable, "')");
        mMenuDialog.setIcon(aDrawable);
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        // Removal of the node closes the dialog the same way an inactive menu does.
        mMenuDialog.cancel();
    }

    /**
     * Fire an action and flush data from the focused form
     *
     * @param aNode the menu action to fire
     */
    private void fireAction(@NonNull MenuActionNode aNode) {
        Log.v("private void fireAction(node='", aNode, "')");
        // Get the focused node
        AbstractNode focusedNode = aNode.getAncestor(UserInterfaceNode.class).getFocusedNode();

        // Sends the focused field's value and cursors before the action event; no focused node or
        // a controller that is not an AbstractFocusableController skips this step.
        if (focusedNode != null) {
            // Send the data in the current form
            AbstractController abstractController = focusedNode.getController();
            if (abstractController instanceof AbstractFocusableController) {
                ((AbstractFocusableController) abstractController).sendValueAndCursorsIfModified();
            }
        }

        new ActionEvent(aNode).fire();
    }

    /**
     * Build native button (native UI)
     *
     * @param aWhich the dialog button identifier
     * @param aChild the menu action bound to the button
     */
    private void createNativeDialogButton(int aWhich, @NonNull final MenuActionNode aChild) {
        Log.v("private void createNativeDialogButton(buttonId='", aWhich, "', child='", aChild, "')");
        final String title;

        // The label falls back from the action text to its name, then to an empty string.
        if (aChild.hasAuiText()) {
            title = aChild.getAuiText();
        } else if (aChild.hasAuiName()) {
            title = aChild.getAuiName();
        } else {
            title = "";
        }

        // The listener captures aChild, so each slot fires the action it was built for and the
        // which argument is not needed.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                fireAction(aChild);
            }
        };

        // Binding a slot that already has a button replaces its label and listener.
        mMenuDialog.setButton(aWhich, title, onClickListener);
    }

    // --- Button on the right : keep order  Cancel / No / Yes / OK ------
    /**
     * In the situation which there are at most 3 menu actions, arrange in the correct order to
     * button cancel, no, yes, ok.
     *
     * @param indexPosition is the correct index
     * @param indexFalsePosition is the index that needs to be replaced
     *
     * Example :
     * BEFORE : | INDEX   |   LABEL   |
     *          |   0     |    Yes    |
     *          |   1     |   Cancel  |
     *
     * AFTER :  | INDEX   |   LABEL   |
     *          |   0     |   Cancel  |
     *          |   1     |    Yes    |
     */
    private void insertMenuActionNodeAtRightPosition(int indexPosition, int indexFalsePosition) {
        Log.v("private void insertMenuActionNodeAtRightPosition(indexPosition='", indexPosition, "', indexFalsePosition='", indexFalsePosition, "')");
        // Removes before inserting, so indexPosition counts in the shortened list: moving index 0
        // to 2 in [Yes, No, Cancel] gives [No, Cancel, Yes].
        MenuActionNode actionNodeToInsert = mAvailableActionNodes.get(indexFalsePosition);

        mAvailableActionNodes.remove(indexFalsePosition);
        mAvailableActionNodes.add(indexPosition, actionNodeToInsert);
    }

    /**
     * Returns 0 for no, 1 for cancel/close, 2 for accept/yes/ok and -1 for any other action name.
     */
    private static int getActionCategory(@NonNull MenuActionNode aNode) {
        // Default-locale lowercasing makes the match case-insensitive, but the name must otherwise
        // match exactly, so "OK" gives 2 while "OK " with a trailing space gives -1.
        String name = aNode.getAuiName().toLowerCase(Locale.getDefault());
        if (name.contentEquals("no")) {
            return 0;
        } else if (name.contentEquals("cancel") || name.contentEquals("close")) {
            return 1;
        } else if (name.contentEquals("accept") || name.contentEquals("yes") || name.contentEquals("ok")) {
            return 2;
        }
        return -1;
    }

    /**
     * Collects newly usable actions, and on the first call only orders them and binds them to
     * native buttons or to a list.
     */
    private void checkMenuActionNodeAdded() {
        Log.v("public void checkMenuActionNodeAdded()");
        final List<MenuActionNode> children = mMenuNode.getChildren(MenuActionNode.class);
        boolean isVisible;

        // Only active, visible children not yet flagged are taken; setAlreadyAdded keeps repeated
        // calls from adding the same node twice.
        for (final MenuActionNode child : children) {
            isVisible = child.getAuiHidden() == AbstractNode.Visibility.VISIBLE;

            if (child.isAuiActive() && isVisible && !child.isAlreadyAdded()) {
                mAvailableActionNodes.add(child);
                child.setAlreadyAdded(true);
            }
        }

        // Read once after collection; reordering moves nodes but never changes the count, so the
        // loops below can rely on it.
        final int size = mAvailableActionNodes.size();

        // Everything below runs once; mActionNodesAlreadyDraw becomes true afterwards even if no
        // action was collected.
        if (!mActionNodesAlreadyDraw) {
            if (size <= 3) {
                // true once the order no longer needs to change
                boolean validArray = false;
                // Variable to know when the "cancel/close" label is already detected
                boolean isCancelLabelDetect = false;

                // Repeats full scans until one moves nothing; each move sets i to size to end the
                // scan and restart on the new order. With three actions Cancel/Close ends at 0, No
                // at 1 and Accept/Yes/OK at 2: [Yes, No, Cancel] becomes [No, Cancel, Yes], then
                // [Cancel, No, Yes].
                while (!validArray) {
                    validArray = true;

                    for (int i = 0; i < size; i++) {
                        MenuActionNode node = mAvailableActionNodes.get(i);
                        String actionName = node.getAuiName().toLowerCase(Locale.getDefault());

                        // With two actions a No at index 1 moves to the front unless a
                        // Cancel/Close was seen earlier in this run or the other is also No:
                        // [Help, No] becomes [No, Help], while [Cancel, No] stays. With more, No
                        // moves to index 1 unless a No already sits there.
                        if (actionName.contentEquals("no")) {
                            if (mAvailableActionNodes.size() == 2) {
                                if (i == 1 && !isCancelLabelDetect && getActionCategory(mAvailableActionNodes.get(0)) != 0) {
                                    validArray = false;

                                    insertMenuActionNodeAtRightPosition(1, 0);
                                    i = size;
                                }
                            } else if (mAvailableActionNodes.size() > 2) {
                                if (i != 1 && getActionCategory(mAvailableActionNodes.get(1)) != 0) {
                                    validArray = false;

                                    insertMenuActionNodeAtRightPosition(1, i);
                                    i = size;
                                }
                            }
                        } else if (actionName.contentEquals("cancel") || actionName.contentEquals("close")) {
                            // With two actions a Cancel/Close at index 1 swaps to the front unless
                            // index 0 is also one; with more it moves to index 0.
                            isCancelLabelDetect = true;

                            if (mAvailableActionNodes.size() == 2) {
                                if (i == 1 && getActionCategory(mAvailableActionNodes.get(0)) != 1) {
                                    validArray = false;

                                    insertMenuActionNodeAtRightPosition(0, 1);
                                    i = size;
                                }
                            } else if (mAvailableActionNodes.size() > 2) {
                                if (i != 0 && getActionCategory(mAvailableActionNodes.get(0)) != 1) {
                                    validArray = false;

                                    insertMenuActionNodeAtRightPosition(0, i);
                                    i = size;
                                }
                            }
                        } else if (actionName.contentEquals("accept") || actionName.contentEquals("yes") || actionName.contentEquals("ok")) {
                            // With two actions a Yes at index 0 moves behind the other unless that
                            // is also an accept name: [Yes, No] becomes [No, Yes]. With more it
                            // moves to index 2.
                            if (mAvailableActionNodes.size() == 2) {
                                if (i == 0 && getActionCategory(mAvailableActionNodes.get(1)) != 2) {
                                    validArray = false;

                                    insertMenuActionNodeAtRightPosition(1, 0);
                                    i = size;
                                }
                            } else if (mAvailableActionNodes.size() > 2) {
                                if (i != 2 && getActionCategory(mAvailableActionNodes.get(2)) != 2) {
                                    validArray = false;

                                    insertMenuActionNodeAtRightPosition(2, i);
                                    i = size;
                                }
                            }
                        }
                    }
                }

                // at most 3 menu actions: use the native dialog buttons
                if (mAvailableActionNodes.size() == 1) {
                    // One action becomes the positive button; two map to negative then positive,
                    // and three to neutral, negative, positive. With none the dialog gets no
                    // buttons.
                    createNativeDialogButton(DialogInterface.BUTTON_POSITIVE, mAvailableActionNodes.get(0));
                } else if (mAvailableActionNodes.size() == 2) {
                    createNativeDialogButton(DialogInterface.BUTTON_NEGATIVE, mAvailableActionNodes.get(0));
                    createNativeDialogButton(DialogInterface.BUTTON_POSITIVE, mAvailableActionNodes.get(1));
                } else if (mAvailableActionNodes.size() == 3) {
                    createNativeDialogButton(DialogInterface.BUTTON_NEUTRAL, mAvailableActionNodes.get(0));
                    createNativeDialogButton(DialogInterface.BUTTON_NEGATIVE, mAvailableActionNodes.get(1));
                    createNativeDialogButton(DialogInterface.BUTTON_POSITIVE, mAvailableActionNodes.get(2));
                }

            } else {

                // Rows use the platform select_dialog_item layout, and getView replaces its
                // default text with the action's text, name or nothing, then requests the action's
                // image.
                ArrayAdapter<MenuActionNode> nativeButtonsListAdapter = new ArrayAdapter<MenuActionNode>(mMenuNode.getApplication().getActivity(), android.R.layout.select_dialog_item, android.R.id.text1, mAvailableActionNodes.toArray(new MenuActionNode[0])) {

                    @NonNull
                    @Override
                    public View getView(final int position, View aOldView, @NonNull ViewGroup parent) {
                        final MenuActionNode menuActionNode = mAvailableActionNodes.get(position);
                        View defaultView = super.getView(position, aOldView, parent);

                        final TextView textView = defaultView.findViewById(android.R.id.text1);

                        // Text size is fixed at 18sp whatever the row layout's own style.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        String actionText = menuActionNode.hasAuiText() ? menuActionNode.getAuiText() : menuActionNode.hasAuiName() ? menuActionNode.getAuiName() : "";
                        textView.setText(actionText);

                        int menuIconSize = menuActionNode.getApplication().getActivity().getResources().getDimensionPixelSize(R.dimen.menu_icon_size);
                        // Five density-independent pixels in device pixels, rounded by adding 0.7
                        // before truncation: density 2.0 gives 10.7, so 10.
                        final int drawablePadding = (int) ((mMenuNode.getApplication().getActivity().getResources().getDisplayMetrics().density * 5) + 0.7f);

                        IDrawableRequester drawableRequester = new IDrawableRequester() {
                            @Override
                            public void onDrawableRetrieved(Drawable aDrawable, DrawableFactory.LoadedBy loadedBy) {
                                Log.v("public void onDrawableRetrieved(drawable='", aDrawable, "')");
                                textView.setCompoundDrawablesWithIntrinsicBounds(aDrawable, null, null, null);
                                textView.setCompoundDrawablePadding(drawablePadding);
                            }
                        };
                        // The image is requested again each time a row is bound; the requester
                        // puts it to the left of that row's text.
                        if (menuActionNode.getAuiImage() != null && !menuActionNode.getAuiImage().isEmpty()) {
                            mMenuNode.getApplication().getDrawableFactory().build(drawableRequester, mMenuNode).setUri(UriHelper.parseAndCleanUri(menuActionNode.getAuiImage())).setWidth(menuIconSize).setHeight(menuIconSize).fire();
                        }

                        return defaultView;
                    }
                };

                // The list case always attaches the layout, but shows the divider only if a
                // comment is already set at this point.
                mMenuDialog.setView(mMenuDialogLayout);
                final ListView buttonsListView = mMenuDialogLayout.findViewById(R.id.menuDialogButtonsListView);
                final View divider = mMenuDialogLayout.findViewById(R.id.menuDialogDivider);

                if (!mMenuNode.getAuiComment().isEmpty()) {
                    divider.setVisibility(View.VISIBLE);
                }

                buttonsListView.setVisibility(View.VISIBLE);
                buttonsListView.setAdapter(nativeButtonsListAdapter);
                buttonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.v("public void onItemClick(parent='", parent, "', view='", view, "', position='", position, "', id='", id, "')");
                        // The row position indexes mAvailableActionNodes, whose order the adapter
                        // rows follow.
                        fireAction(mAvailableActionNodes.get(position));
                    }
                });
            }

            mActionNodesAlreadyDraw = true;
        } 
    }
}
