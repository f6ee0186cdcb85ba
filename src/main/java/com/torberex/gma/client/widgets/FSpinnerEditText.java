package com.torberex.gma.client.widgets;

import android.content.Context;

import com.torberex.gma.core.android.Log;

/**
 * Edit text drawn with the platform spinner style, drop-down arrow included, for the fields whose
 * value is picked in a dialog rather than typed (combo boxes, date, time and spin edits). It keeps
 * all of FEditText: muted watchers, underline hiding and the controller link.
 */
public class FSpinnerEditText extends FEditText {

    public FSpinnerEditText(final Context context) {
        super(context, null, android.R.attr.spinnerStyle);
        Log.v("public FSpinnerEditText(context='", context, "')");
    }
}
