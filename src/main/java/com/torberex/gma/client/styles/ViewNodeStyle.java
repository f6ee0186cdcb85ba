/*
 * Holds, for one target object, the last raw style strings that StylesManager reported to a
 * listener, so that a style is re-sent only when its value differs. StylesManager reads each
 * getter to compare with the node's current value, then calls the setter with the new value before
 * it notifies the listener. A null field means no value is applied, so a null-to-null comparison
 * counts as no change and a value-to-null change becomes a RESTORE. Each setter logs the value and
 * assigns it as given, with no conversion or check. StylesManager creates one instance when a
 * target is first styled and drops it on stop or delete.
 */
package com.torberex.gma.client.styles;

import com.torberex.gma.core.android.Log;

/**
 * Last style values applied to a view.
 */
class ViewNodeStyle {
    /**
     * Stored as the unconverted string. StylesManager turns it into a colour int only when the
     * status is OK.
     */
    private String mBackgroundColor;
    private String mDefaultTTFColor;
    private String mTextColor;
    /**
     * Kept as the raw string so changes are detected before conversion: "12" then "12" fires
     * nothing even if the converted size would differ.
     */
    private String mTextFontSize;
    /**
     * The three font fields are compared together. A change in any one of them rebuilds the
     * typeface from all three current values.
     */
    private String mTextFontWeight;
    private String mTextFontFamily;
    private String mTextFontStyle;
    private String mHighlightTextColor;
    private String mSpellCheck;
    private String mTextFormat;
    /**
     * A flag rather than a colour because the highlight background is re-sent on every highlighted
     * apply. It exists only to send one RESTORE when the highlight ends.
     */
    private boolean mIsBackgroundHighlighted;
    
    public void setDefaultTTFColor(String defaultTTFColor) {
        Log.v("public void setDefaultTTFColor(defaultTTFColor='", defaultTTFColor, "')");
        
        mDefaultTTFColor = defaultTTFColor;
    }

    /**
     * Returns null until a non-null value is stored, and again after a RESTORE stores null.
     */
    public String getDefaultTTFColor() {
        return mDefaultTTFColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        Log.v("public void setBackgroundColor(backgroundColor='", backgroundColor, "')");

        mBackgroundColor = backgroundColor;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setTextColor(String textColor) {
        Log.v("public void setTextColor(textColor='", textColor, "')");

        mTextColor = textColor;
    }

    public String getTextColor() {
        return mTextColor;
    }

    /**
     * Setting null here is how StylesManager marks a highlight text colour as no longer applied.
     */
    public void setHighlightTextColor(String highlightTextColor) {
        Log.v("public void setTextColor(textColor='", highlightTextColor, "')");

        mHighlightTextColor = highlightTextColor;
    }

    public String getHighlightTextColor() {
        return mHighlightTextColor;
    }

    /**
     * Set to true on every highlighted apply. It is set to false only when the single RESTORE is
     * sent.
     */
    public void setIsBackgroundHighlighted(boolean isBackgroundHighlighted) {
        Log.v("public void setIsBackgroundHighlighted(isBackgroundHighlighted='", isBackgroundHighlighted, "')");

        mIsBackgroundHighlighted = isBackgroundHighlighted;
    }
    public boolean isBackgroundHighlighted() {
        return mIsBackgroundHighlighted;
    }

    public void setTextFontSize(String textFontSize) {
        Log.v("public void setTextFontSize(textFontSize='", textFontSize, "')");

        mTextFontSize = textFontSize;
    }

    public String getTextFontSize() {
        return mTextFontSize;
    }
    
    public void setTextFontFamily(String textFontFamily) {
        Log.v("public void setTextFontFamily(textFontFamily='", textFontFamily, "')");

        mTextFontFamily = textFontFamily;
    }

    public String getTextFontFamily() {
        return mTextFontFamily;
    }

    public void setTextFontWeight(String textFontWeight) {
        Log.v("public void setTextFontWeight(textFontWeight='", textFontWeight, "')");

        mTextFontWeight = textFontWeight;
    }

    public String getTextFontWeight() {
        return mTextFontWeight;
    }

    public void setTextFontStyle(String textFontStyle) {
        Log.v("public void setTextFontStyle(textFontStyle='", textFontStyle, "')");

        mTextFontStyle = textFontStyle;
    }

    public String getTextFontStyle() {
        return mTextFontStyle;
    }

    public void setSpellCheck(String spellCheck) {
        Log.v("public void setSpellCheck(spellCheck='", spellCheck, "')");

        mSpellCheck = spellCheck;
    }

    public String getSpellCheck() {
        return mSpellCheck;
    }

    public void setTextFormat(String textFormat) {
        Log.v("public void setTextFormat(textFormat='", textFormat, "')");

        mTextFormat = textFormat;
    }

    public String getTextFormat() {
        return mTextFormat;
    }
}
