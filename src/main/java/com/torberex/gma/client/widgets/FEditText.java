package com.torberex.gma.client.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.util.LinkedList;

/**
 * Auto-complete field drawn with the edit-text style. It tracks its own watchers so text can be
 * set without notifying them, hides its background underline when it cannot be edited, and can
 * swap the Enter key for a Done action.
 */
public class FEditText extends AppCompatAutoCompleteTextView {

    private AbstractController mAbstractController;
    private final LinkedList<TextWatcher> mTextWatchers = new LinkedList<>();
    private boolean mWantReturns = true;
    private boolean mIsUnderlineHidden;

    public FEditText(Context context) {
        // Passing editTextStyle as the default style attribute gives the edit-text look instead of
        // the auto-complete default.
        super(context, null, android.R.attr.editTextStyle);
        Log.v("public FEditText(context='", context, "')");
        init();
    }

    public FEditText(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
        Log.v("public FEditText(context='", context, "', attrs='", attrs, "')");
        init();
    }

    public FEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.v("public FEditText(context='", context, "', attrs='", attrs, "', defStyleAttr='", defStyleAttr, "')");
        init();
    }

    private void init() {
        Log.v("private void init()");
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, Application.TEXT_LINE_HEIGHT);
        // The top padding is set to the bottom padding, so the vertical padding is symmetric.
        setPadding(getPaddingLeft(), this.getPaddingBottom(), getPaddingRight(), this.getPaddingBottom());
        setIncludeFontPadding(false);
        // hideUnderline only acts when the requested state differs from this flag, so its starting
        // value decides whether the first call does anything.
        mIsUnderlineHidden = !isEnabled();
    }

    /**
     * Only watchers added here are recorded, so only they are muted by
     * setTextWithoutCallingWatchers. Watchers added directly with addTextChangedListener still
     * fire.
     */
    public void addTextWatcher(final TextWatcher w) {
        super.addTextChangedListener(w);
        Log.v("public void addTextWatcher(watcher='", w, "')");

        synchronized (mTextWatchers) {
            mTextWatchers.add(w);
        }
    }

    public void removeTextWatcher(final TextWatcher w) {
        super.removeTextChangedListener(w);
        Log.v("public void removeTextWatcher(watcher='", w, "')");

        synchronized (mTextWatchers) {
            mTextWatchers.remove(w);
        }
    }


    // Sets the text without notifying the registered text watchers.
    public void setTextWithoutCallingWatchers(final CharSequence text) {
        Log.v("public void setTextWithoutCallingWatchers(text='", text, "')");
        // Holding the lock for the whole detach, set and reattach sequence keeps add and remove
        // calls from changing the list in between.
        synchronized (mTextWatchers) {
            for (final TextWatcher w : mTextWatchers) {
                super.removeTextChangedListener(w);
            }

            // The superclass setter is used so the text change does not route back into this
            // class.
            super.setText(text);

            for (final TextWatcher w : mTextWatchers) {
                super.addTextChangedListener(w);
            }
        }
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        Log.v("public void setFocusable(focusable='", focusable, "')");
        // In case we were showing the underline but we're now not
        // focusable, we have to make sure that we're hiding the underline
        // since an unfocusable edit text cannot be edit, but it doesn't
        // make any sense to show the edit text underline in this case.
        hideUnderline(!focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusable) {
        super.setFocusableInTouchMode(focusable);
        Log.v("public void setFocusableInTouchMode(focusable='", focusable, "')");
        // In case we were showing the underline but we're now not
        // focusable, we have to make sure that we're hiding the underline
        // since an unfocusable edit text cannot be edit, but it doesn't
        // make any sense to show the edit text underline in this case.
        hideUnderline(!focusable);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        Log.v("public void setClickable(clickable='", clickable, "')");
        // In case we were showing the underline but we're now not
        // clickable, we have to make sure that we're hiding the underline
        // since an unclickable edit text cannot be edit, but it doesn't
        // make any sense to show the edit text underline in this case.
        hideUnderline(!clickable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Log.v("public void setEnabled(enabled='", enabled, "')");
        // In case we were showing the underline but we're now not
        // enabled, we have to make sure that we're hiding the underline
        // since a disabled edit text cannot be edit, but it doesn't
        // make any sense to show the edit text underline in this case.
        hideUnderline(!enabled);
    }

    /**
     * Each of the four setters calls this on its own, so the last call wins. For example,
     * setEnabled(false) followed by setClickable(true) shows the underline again.
     */
    private void hideUnderline(final boolean hide) {
        Log.v("private void hideUnderline(hide='", hide, "')");
        final Drawable background = getBackground();

        if (background == null) {
            Log.e("[CLIENT][WIDGET] Cannot change field background to remove edit text underline, background drawable doesn't exist");
        } else {
            final boolean hasCustomizedBackground;
            // A background counts as customised when it is a layer list with a customisable_color
            // layer. Only its original_background layer is tinted, so the custom colour layer
            // stays visible.
            if(background instanceof LayerDrawable && ((LayerDrawable) background).findDrawableByLayerId(R.id.customisable_color) != null){
                hasCustomizedBackground = true;
            } else  {
                hasCustomizedBackground = false;
            }
            if (hide) {
                if (!mIsUnderlineHidden) {
                    if (hasCustomizedBackground) {
                        final Drawable originalBackgroundDrawable = ((LayerDrawable) background).findDrawableByLayerId(R.id.original_background);
                        if (originalBackgroundDrawable != null) {
                            // SRC_IN with a fully transparent colour makes every drawn pixel
                            // transparent, so the underline disappears with the rest of that
                            // layer.
                            originalBackgroundDrawable.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                        } else {
                            Log.e("[CLIENT][WIDGET] Cannot change field background to remove edit text underline, style layer background drawable doesn't exist");
                        }
                    } else {
                        background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                    }
                    // The flag is updated even when the style layer was missing and nothing was
                    // tinted.
                    mIsUnderlineHidden = true;
                }
            } else {
                if (mIsUnderlineHidden) {
                    if (hasCustomizedBackground) {
                        final Drawable originalBackgroundDrawable = ((LayerDrawable) background).findDrawableByLayerId(R.id.original_background);
                        if (originalBackgroundDrawable != null) {
                            originalBackgroundDrawable.clearColorFilter();
                        } else {
                            Log.e("[CLIENT][WIDGET] Cannot change field background to remove edit text underline, style layer background drawable doesn't exist");
                        }
                    } else {
                        background.clearColorFilter();
                    }
                    mIsUnderlineHidden = false;
                }
            }
        }
    }

    public void setWantReturns(final boolean wantReturns) {
        Log.v("public void setWantReturns(wantReturns='", wantReturns, "')");
        mWantReturns = wantReturns;
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        Log.v("public InputConnection onCreateInputConnection(editorInfo='", outAttrs, "')");
        // The superclass fills outAttrs first. The edits below change its result.
        final InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (!mWantReturns) {

            // Only the action bits (lowest 8) are replaced, so the other
            // IME options are left untouched.
            final int imeOptions = EditorInfo.IME_MASK_ACTION & outAttrs.imeOptions;

            if ((imeOptions & EditorInfo.IME_ACTION_DONE) != 0) {
                // XOR with the bits just read clears them. For example, action bits 0x03 become
                // 0x00 and then 0x06 (Done).
                outAttrs.imeOptions ^= imeOptions;

                outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
            }

            // This clears only bit 0x40000000 (IME_FLAG_NO_ENTER_ACTION). This lets the IME show the
            // action key in place of Enter on multi-line fields.
            if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
        }

        return ic;
    }

    /**
     * Returns the tracked list itself, not a copy. Changes made through it alter which watchers
     * are muted.
     */
    public LinkedList<TextWatcher> getTextWatchers() {
        synchronized (mTextWatchers) {
            return mTextWatchers;
        }
    }

    public void setAbstractController(final AbstractController controller) {
        Log.v("public void setAbstractController(abstractController='", controller, "')");
        this.mAbstractController = controller;
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Nothing is forwarded until a controller has been set.
        super.onEditorAction(actionCode);
        Log.v("public void onEditorAction(actionCode='", actionCode, "')");
        if (mAbstractController != null) {
            mAbstractController.sendAcceleratorActionEvent(actionCode);
        }
    }
}
