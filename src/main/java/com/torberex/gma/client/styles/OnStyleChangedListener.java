package com.torberex.gma.client.styles;

import android.graphics.Typeface;

/**
 * Receives the styles that StylesManager.apply finds changed for one target. Every callback does
 * nothing here, so a listener overrides only the styles its widget shows. A status other than OK
 * means the style is gone and the widget goes back to its default; the value is then unused.
 */
public abstract class OnStyleChangedListener {

    /**
     * @param colorId the colour to apply, as an ARGB int
     * @param from STYLE for the style colour, HIGHLIGHT for the current-row colour
     */
    public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
    }

    public void onDefaultTTFColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
    }

    public void onTextColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
    }

    /**
     * @param fontSize the text size in pixels
     */
    public void onTextFontSizeChanged(final StylesManager.Status status, final float fontSize) {
    }

    public void onTextTypefaceChanged(final StylesManager.Status status, final Typeface typeFace) {
    }

    /**
     * @param spellCheck the raw style value, "no" turns suggestions off
     */
    public void onSpellCheckChanged(final StylesManager.Status status, final String spellCheck) {
    }

    /**
     * @param textFormat the raw style value, such as "html"
     */
    public void onTextFormatChanged(final StylesManager.Status status, final String textFormat) {
    }
}
