package com.torberex.gma.client.widgets;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import com.torberex.gma.core.android.Log;

/**
 * Length limit that can be switched on and off and given a new maximum after it is installed, so a
 * field keeps the same filter through MAX_LENGTH and SCROLL changes. It starts disabled. When built
 * with a field, it only limits while that field has the focus, so text set on an unfocused field,
 * such as a value from the program, is shown whole.
 */
public class InputFilterLength implements InputFilter {

    private final TextView mTextView;
    private boolean mEnabled = false;
    private int mMax = 0;

    public InputFilterLength() {
        this(null);
    }

    public InputFilterLength(final TextView textView) {
        Log.v("public InputFilterLength(textView='", textView, "')");
        mTextView = textView;
    }

    public void setEnabled(final boolean enabled) {
        Log.v("public void setEnabled(enabled='", enabled, "')");
        mEnabled = enabled;
    }

    public void setMax(final int max) {
        Log.v("public void setMax(max='", max, "')");
        mMax = max;
    }

    /**
     * Keeps as much of the new text as fits. With a maximum of 5, typing "abc" into "1234" keeps
     * "a".
     */
    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
        if (!mEnabled || mMax <= 0) {
            return null;
        }
        if (mTextView != null && !mTextView.hasFocus()) {
            return null;
        }

        final int keep = mMax - (dest.length() - (dend - dstart));
        if (keep <= 0) {
            return "";
        } else if (keep >= end - start) {
            // Everything fits: keep the original text.
            return null;
        } else {
            int cut = start + keep;
            // Do not split a surrogate pair.
            if (Character.isHighSurrogate(source.charAt(cut - 1))) {
                --cut;
                if (cut == start) {
                    return "";
                }
            }
            return source.subSequence(start, cut);
        }
    }
}
