/*
 * Formats an edit field's text against a picture mask while the user types. In the picture, A
 * takes a letter, # a digit and X a letter or digit; any other character is a literal that is
 * inserted automatically. beforeTextChanged notes when a single typed character lands on an
 * existing non-blank one. afterTextChanged then rewrites the whole text through transformEditable
 * and moves the cursor forward to the next slot that accepts the character there. A null or empty
 * picture turns the watcher off, and the constructor starts it empty.
 */
package com.torberex.gma.client.widgets;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;

import com.torberex.gma.core.android.Log;

public class TextWatcherPicture implements TextWatcher {
    private String    mPicture;
    private FEditText mEditText;
    /**
     * Index in the old text that a single typed character overwrites, or -1 for a plain insertion;
     * set by beforeTextChanged and reset once transformEditable has used it.
     */
    private int       mReplaceAt;

    public TextWatcherPicture(FEditText editText) {
        Log.v("public TextWatcherPicture(editText='", editText, "')");
        mPicture = "";
        mReplaceAt = -1;
        mEditText = editText;
    }

    public String getPicture() {
        return mPicture;
    }

    public void setPicture(String picture) {
        Log.v("public void setPicture(picture='", picture, "')");
        this.mPicture = picture;
    }

    public boolean isEnabled() {
        return ! (mPicture == null || mPicture.isEmpty());
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.v("public void afterTextChanged(s='", s, "')");
        if (!isEnabled()) {return;}
        String ret = transformEditable(s.toString());
        if (!ret.equals(s.toString())) {
            s.replace(0, s.length(), ret);
            // The scan starts one past the cursor and stops at the first position whose picture
            // slot accepts its character, or at the end of the text; literal slots give SWITCHED
            // and are passed over.
            for (int pos = mEditText.getSelectionStart() + 1; pos <= ret.length(); pos++) {
                if (pos == ret.length()) {
                    mEditText.setSelection(pos);
                    return;
                }
                char charAtPos = ret.charAt(pos);
                States state = checkPattern(charAtPos, pos);
                if (state.equals(States.CONSUMED)) {
                    mEditText.setSelection(pos);
                    return;
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
        // Typing at the end of the text has nothing to overwrite.
        if (start == s.length()) {
            mReplaceAt = -1;
            return;
        }

        //Get what 'start' is pointing to
        char charAtPos = s.charAt(start);
        //A single typed character over a non-blank one marks a replacement
        char emptyChar = ' ';
        if (start != s.length() && after == 1 && charAtPos != emptyChar) {
            mReplaceAt = start;
        } else {
            mReplaceAt = -1;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
    }

    private enum States {
        CANCELED, CONSUMED, SWITCHED
    }

    private States checkPattern(char toCheck, int position) {
        Log.v("private States checkPattern(toCheck='", toCheck, "', index='", position, "')");
        // Past the end of the picture nothing fits. With picture ##-## at index 2, any character
        // gives SWITCHED because '-' is a literal.
        if (position >= mPicture.length()) {return States.CANCELED;}
        String pattern = Character.toString(mPicture.charAt(position));
        switch (pattern) {
            case "A":
                if (Character.isLetter(toCheck)) {
                    return States.CONSUMED;
                }
                break;
            case "#":
                if (Character.isDigit(toCheck)) {
                    return States.CONSUMED;
                }
                break;
            case "X":
                if (Character.isLetter(toCheck) || Character.isDigit(toCheck)) {
                    return States.CONSUMED;
                }
                break;
            default:
                return States.SWITCHED;
        }
        return States.CANCELED;
    }

    private String transformEditable(String source) {
        Log.v("private String transformEditable(source='", source, "')");
        //Dest receives the text transformed against the picture
        SpannableStringBuilder dest = new SpannableStringBuilder();

        //Position in the pattern
        int position_pattern = 0;

        //Ignore is used when the character returned from the pattern already exists at the char
        // position of the editable
        boolean ignore = false;

        //Iterate through the editable
        for (int i = 0; i < source.length() && position_pattern < mPicture.length(); i++) {
            // Example with picture ##-## and source 123: 1 and 2 fill slots 0 and 1, then 3 meets
            // the literal, so '-' is appended and i is stepped back so that 3 is retried against
            // slot 3, giving 12-3. A character its slot rejects is dropped, and characters beyond
            // the picture are cut off by the loop bound.
            char s = source.charAt(i);

            //ret allows to know the state of the char against the pattern
            States ret = checkPattern(s, position_pattern);

            //We found the caracter in the pattern
            if (ret.equals(States.CONSUMED)) {
                if (ignore) {
                    ignore = false;
                    position_pattern++;
                    continue;
                }
                // Overwrite case: with picture ### and text 123, typing 9 at index 1 gives 1923
                // with mReplaceAt 1. The 9 is kept without advancing the slot, and the next
                // accepted character, 2, is skipped, giving 193.
                if (mReplaceAt == i) {
                    ignore = true;
                    mReplaceAt = -1;
                } else
                    position_pattern++;
                dest.append(s);
            } else {
                if (ret.equals(States.SWITCHED)) {
                    dest.append(mPicture.charAt(position_pattern));
                    position_pattern++;
                    i--;
                } else if (ret.equals(States.CANCELED)) {
                    if (mReplaceAt == i) {
                        mReplaceAt = -1;
                    }
                }
            }
        }
        return dest.toString();
    }
}
