package com.torberex.gma.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torberex.gma.core.android.Log;

/**
 * Button that holds other views (an image and a text). The platform button style makes it look
 * like a button and clickable, unless its layout says otherwise. It is the root of the button
 * layouts; StyleHelper colours its background directly instead of layering the colour under the
 * original background.
 */
public class FButton extends LinearLayout {

    public FButton(final Context context, final AttributeSet attrs) {
        super(context, attrs, android.R.attr.buttonStyle);
        Log.v("public FButton(context='", context, "', attrs='", attrs, "')");
    }
}
