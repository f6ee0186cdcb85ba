package com.torberex.gma.client.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;

import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.AbstractFocusableController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

/**
 * Moves to the next field once the user fills the field of a node whose AUTO_NEXT attribute is
 * set: when a change brings the text up to the node's MAX_LENGTH, a Tab key is sent for the field,
 * the same key a hardware Tab sends. The value is sent first by the controller. Nothing happens
 * while the field does not have the focus, or without a positive MAX_LENGTH.
 */
public class TextWatcherAutoNext implements TextWatcher {

    private final AbstractNode mNode;
    private int mLengthBefore;

    public TextWatcherAutoNext(final AbstractNode node) {
        Log.v("public TextWatcherAutoNext(node='", node, "')");
        mNode = node;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
        mLengthBefore = s.length();
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
    }

    @Override
    public void afterTextChanged(final Editable s) {
        Log.v("public void afterTextChanged(s='", s, "')");

        if (!"1".equals(mNode.getAttribute(AbstractNode.AttributeType.AUTO_NEXT))) {
            return;
        }

        final int maxLength = getMaxLength();
        // Only the change that fills the field moves on, so edits inside a full field do not.
        if (maxLength <= 0 || mLengthBefore >= maxLength || s.length() < maxLength) {
            return;
        }

        final AbstractController controller = mNode.getController();
        if (controller instanceof AbstractFocusableController) {
            final View view = controller.getView();
            if (view != null && view.hasFocus()) {
                // The key goes to the form field, as the field's key listener sends it.
                final AbstractNode fieldNode = mNode.getParent() != null ? mNode.getParent() : mNode;
                ((AbstractFocusableController) controller).sendKeyEvent(fieldNode, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
            }
        }
    }

    private int getMaxLength() {
        final String maxLength = mNode.getAttribute(AbstractNode.AttributeType.MAX_LENGTH);
        if (maxLength == null) {
            return 0;
        }
        try {
            return Integer.parseInt(maxLength);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
