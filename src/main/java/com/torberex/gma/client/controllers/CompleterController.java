/*
 * Wires a completer node to the edit field of its completable controller. The field's drop down
 * lists the completer's items, typing schedules a delayed send of value and cursors, and picking
 * an item sends at once. Each change to the completer's children calls refreshItems, which
 * rebuilds the adapter and shows or closes the drop down. onRemoved undoes the listeners, adapter,
 * pending send and children registration set up in the constructor. The adapter's filter lets
 * every item through, since the runtime already chose the list.
 */
package com.torberex.gma.client.controllers;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListPopupWindow;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.CompleterNode;
import com.torberex.gma.client.model.ICompletableNode;
import com.torberex.gma.client.model.ItemNode;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.core.android.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Completion list of an edit field. While the user types, the text is sent to the runtime (after a
 * short pause), which answers with the Item children of the completer; they are shown in the drop
 * down of the field. Picking one sets the field and sends its value.
 */
public class CompleterController extends AbstractController {

    /**
     * Pause, in milliseconds, after the last change before the value is sent; each new change
     * starts the wait again.
     */
    private static final int SEND_VALUE_DELAY_MS = 300;

    private final CompleterNode mCompleterNode;
    private final ICompletableController mCompletableController;
    private final FEditText mEdit;
    private final CompletionAdapter mAdapter;
    private final TextWatcher mTextWatcher;
    private final Runnable mSendValueRunnable;

    public CompleterController(final CompleterNode completerNode, final ICompletableNode completableNode) {
        super(completerNode);
        Log.v("public CompleterController(completerNode='", completerNode, "', completableNode='", completableNode, "')");
        mCompleterNode = completerNode;
        mCompletableController = completableNode.getController();
        mEdit = mCompletableController.getEdit();

        // A single instance shared by typing and item clicks, so removeCallbacks can cancel
        // whichever send is pending.
        mSendValueRunnable = new Runnable() {
            @Override
            public void run() {
                mCompletableController.sendValueAndCursorsIfModified();
            }
        };

        mAdapter = new CompletionAdapter(getActivity());
        mEdit.setAdapter(mAdapter);
        // A threshold of 1 lets the drop down open from the first typed character.
        mEdit.setThreshold(1);
        mEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Log.v("public void onItemClick(position='", position, "')");
                // The field already holds the picked text: send it at once
                mEdit.removeCallbacks(mSendValueRunnable);
                mCompletableController.sendValueAndCursorsIfModified();
            }
        });

        // Added as a watcher of the field, so values set by the runtime are not sent back
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                Log.v("public void afterTextChanged(s='", s, "')");
                // Only edits made while the field is enabled and focused are scheduled. Removing
                // first keeps at most one send pending, so typing "abc" quickly sends once, 300 ms
                // after the "c".
                if (mEdit.isEnabled() && mEdit.hasFocus()) {
                    mEdit.removeCallbacks(mSendValueRunnable);
                    mEdit.postDelayed(mSendValueRunnable, SEND_VALUE_DELAY_MS);
                }
            }
        };
        mEdit.addTextWatcher(mTextWatcher);

        mCompleterNode.registerForChildrenChanges(new AbstractNode.OnChildrenChangedCallback() {
            @Override
            public void onChanged() {
                Log.v("public void onChanged()");
                refreshItems();
            }
        });
        // Fills the list with the children the completer holds now.
        refreshItems();
    }

    /**
     * The drop down list of the field (a private member of AutoCompleteTextView).
     */
    public ListPopupWindow getPopup() throws NoSuchFieldException, IllegalAccessException {
        // Reads the private field by reflection; it throws NoSuchFieldException if
        // AutoCompleteTextView on the device has no field of that name.
        final Field popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popupField.setAccessible(true);
        return (ListPopupWindow) popupField.get(mEdit);
    }

    private void refreshItems() {
        Log.v("private void refreshItems()");
        final List<String> items = new ArrayList<>();
        for (final ItemNode itemNode : mCompleterNode.getChildren(ItemNode.class)) {
            // An item without text is listed by its name.
            items.add(itemNode.hasAuiText() ? itemNode.getAuiText() : itemNode.getAuiName());
        }
        mAdapter.setItems(items);

        // Shown only when there are items and the field is enabled, focused and attached to a
        // window (non-null token). Otherwise the drop down is closed, so an empty answer also
        // closes a stale list.
        if (!items.isEmpty() && mEdit.isEnabled() && mEdit.hasFocus() && mEdit.getWindowToken() != null) {
            mEdit.showDropDown();
        } else {
            mEdit.dismissDropDown();
        }
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        mEdit.removeCallbacks(mSendValueRunnable);
        mEdit.removeTextWatcher(mTextWatcher);
        mEdit.dismissDropDown();
        // The cast picks which setAdapter overload receives the null.
        mEdit.setAdapter((CompletionAdapter) null);
        mEdit.setOnItemClickListener(null);
        mCompleterNode.unregisterFromChildrenChanged();
    }

    /**
     * The runtime already chose the items for the typed text: the adapter shows them all instead of
     * filtering them again.
     */
    private static final class CompletionAdapter extends ArrayAdapter<String> {
        /**
         * Volatile because Filter runs performFiltering on a background thread, where it reads
         * this count.
         */
        private volatile int mItemCount = 0;

        private final Filter mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                final FilterResults results = new FilterResults();
                // Reports the current count without touching the values, so whatever the typed
                // text, every item stays listed.
                results.count = mItemCount;
                return results;
            }

            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results) {
                notifyDataSetChanged();
            }
        };

        CompletionAdapter(final android.content.Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
        }

        void setItems(final List<String> items) {
            // Notification is off while clearing and adding, so listeners see one change, from the
            // explicit notify below.
            setNotifyOnChange(false);
            clear();
            addAll(items);
            mItemCount = items.size();
            notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }
    }
}
