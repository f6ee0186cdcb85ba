/*
 * WebView subclass that enables file access in each of its constructors and logs every loadUrl
 * before loading.
 */
package com.torberex.gma.client.ur;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

public class URWebView extends WebView {
    public URWebView (Context context) {
        super(context);
        Log.v("public URWebView(context='", context, "')" );

        getSettings().setAllowFileAccess(true);
    }

    public URWebView (final Context context, final AttributeSet attrs) {
        super(context, attrs);
        Log.v("public URWebView(context='", context, "', attrs='", attrs, "')" );

        // The context is cast to Activity, so this constructor needs an activity context; the soft
        // keyboard is hidden as soon as the view is built.
        ActivityHelper.hideSoftKeyboard((Activity)context);

        // Log touch and click events without consuming them
        setOnTouchListener(new OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("public boolean onTouch(v='" , v, "', event='", event, "')" );
                // Returning false leaves the touch unconsumed, so the WebView still handles it.
                return false;
            }
        });

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("public boolean onClick(v='" , v, "')" );
            }
        });


        getSettings().setAllowFileAccess(true);
    }

    public URWebView (final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.v("public URWebView(context='", context, "', attrs='", attrs, "', defStyleAttr='", defStyleAttr, "')" );

        getSettings().setAllowFileAccess(true);
    }

    @Override
    public void loadUrl(final String url) {
        Log.v("public void loadUrl(url='", url, "')" );

        Log.d("[CLIENT][UR] WebView - loadUrl '", url, "'");

        super.loadUrl(url);
    }
}
