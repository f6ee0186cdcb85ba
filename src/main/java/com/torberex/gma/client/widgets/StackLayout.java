package com.torberex.gma.client.widgets;

import android.content.Context;
import android.widget.LinearLayout;

import com.torberex.gma.core.android.Log;

/**
 * Lays its children out one under the other, in the order they are added, for the stacked
 * rendering of forms and groups.
 */
public class StackLayout extends LinearLayout {

    /**
     * Width, height and margins of one stacked child.
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {

        public LayoutParams(final int width, final int height) {
            super(width, height);
        }
    }

    public StackLayout(final Context context) {
        super(context);
        Log.v("public StackLayout(context='", context, "')");
        setOrientation(VERTICAL);
    }
}
