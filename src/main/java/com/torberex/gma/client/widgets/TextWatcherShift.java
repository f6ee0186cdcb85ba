package com.torberex.gma.client.widgets;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.TextView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

import java.util.Locale;

/**
 * Forces newly inserted text to upper or lower case using the default locale. Shift NONE, or no
 * shift set, leaves text as typed.
 */
public class TextWatcherShift implements TextWatcher {
    public enum Shift {
        UP, DOWN, NONE
    }

    private Shift mShift;

    public void setShift(Shift value) {
        Log.v("public void setShift(shift='", value, "')");
        mShift = value;
    }

    public TextWatcherShift() {
        Log.v("public TextWatcherShift()");
    }

    /**
     * edit must be an FEditText or another TextView; anything else fails the cast.
     * TYPE_TEXT_VARIATION_VISIBLE_PASSWORD is set when a shift applies and cleared for NONE,
     * but a field already using a text or number password variation keeps its own.
     */
    public <T> void setInputType(T edit, AbstractNode.Shift shift) {
        Log.v("public setInputType(edit='", edit, "', shift='", shift, "')");
        if (edit instanceof FEditText) {
            FEditText fEditText = (FEditText) edit;
            // setInputType can swap the typeface for password variations, so the current typeface
            // is put back afterwards.
            final Typeface typeface = fEditText.getTypeface();
            if (shift == AbstractNode.Shift.NONE) {
                if ((fEditText.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    fEditText.setInputType(fEditText.getInputType() & ~InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); // Clear the TYPE_TEXT_VARIATION_VISIBLE_PASSWORD variation; password variations are kept.
                }
            } else {
                if (((fEditText.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    && (fEditText.getInputType() & InputType.TYPE_NUMBER_VARIATION_PASSWORD) != InputType.TYPE_NUMBER_VARIATION_PASSWORD){
                    fEditText.setInputType(fEditText.getInputType() | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
            fEditText.setTypeface(typeface);
        } else {
            TextView textView = (TextView) edit;
            final Typeface typeface = textView.getTypeface();
            if (shift == AbstractNode.Shift.NONE) {
                if ((textView.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    textView.setInputType(textView.getInputType() & ~InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); // Clear the TYPE_TEXT_VARIATION_VISIBLE_PASSWORD variation; password variations are kept.
                }
            } else {
                if (((textView.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    && (textView.getInputType() & InputType.TYPE_NUMBER_VARIATION_PASSWORD) != InputType.TYPE_NUMBER_VARIATION_PASSWORD){
                    textView.setInputType(textView.getInputType() | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
            textView.setTypeface(typeface);
        }
    }

    private boolean mIgnore = false;
    private int mStart;
    private int mCount;

    @Override
    public void afterTextChanged(Editable s) {
        Log.v("public void afterTextChanged(s='", s, "')");
        if (mIgnore) { return; }
        if (mShift == Shift.NONE) { return; }

        // OK -- now we set mIgnore so that when our calls to Editable.replace() results
        // in other callbacks, we'll know they're happening as a result of calling replace()
        // so we don't process them as user input.
        mIgnore = true;
        if (mShift == Shift.UP) {
            // Case mapping can change the length (German ß upper-cases to "SS"), and the
            // replacement then takes the new length.
            s.replace(mStart, mStart + mCount,
                s.toString().substring(mStart, mStart + mCount).toUpperCase(Locale.getDefault()));
        }else if(mShift == Shift.DOWN){
            s.replace(mStart, mStart + mCount,
                s.toString().substring(mStart, mStart + mCount).toLowerCase(Locale.getDefault()));
        }
        mIgnore = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
        // Records the inserted range for afterTextChanged. A pure deletion has count 0, so nothing
        // is rewritten.
        mStart = start;
        mCount = count;
    }
}
