package com.torberex.gma.client.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.torberex.gma.core.android.Log;

/**
 * Text view for labels. Its default text size is the grid's line height (Application measures it),
 * and its text is centred vertically so it lines up with the fields beside it. A label wraps over
 * several lines unless noMultiline is called.
 */
public class FLabel extends TextView {

    public FLabel(final Context context) {
        super(context);
        Log.v("public FLabel(context='", context, "')");
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    /**
     * Keeps the label on one line and ends text that does not fit with an ellipsis.
     */
    public void noMultiline() {
        Log.v("public void noMultiline()");
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
