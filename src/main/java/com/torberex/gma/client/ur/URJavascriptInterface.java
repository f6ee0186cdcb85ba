package com.torberex.gma.client.ur;

import android.webkit.JavascriptInterface;

import com.torberex.gma.core.android.Log;

/**
 * The object the UR page calls as gURAPI. The web view calls it on a background thread, so each
 * call is handed to the UR application on the UI thread, in the order the page made them.
 */
public class URJavascriptInterface {

    private final URApplication mURApplication;

    public URJavascriptInterface(URApplication urApplication) {
        Log.v("public URJavascriptInterface(urApplication='", urApplication, "')");
        mURApplication = urApplication;
    }

    private void runOnUiThread(final Runnable runnable) {
        mURApplication.getActivity().runOnUiThread(runnable);
    }

    /** The page has put its bridge in place and waits for the ready message. */
    @JavascriptInterface
    public void onURMethodsOverriden() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onURMethodsOverriden();
            }
        });
    }

    /** The page is ready; options is a JSON object of client meta attributes. */
    @JavascriptInterface
    public void onURReady(final String options) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onURReady(options);
            }
        });
    }

    /** AUI text for the program; options is a JSON object (userActivity). */
    @JavascriptInterface
    public void onSendData(final String data, final String options) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onSendData(data, options);
            }
        });
    }

    /** The front call node with this id is to be run by the client. */
    @JavascriptInterface
    public void onFrontCall(final int nodeId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onFrontCall(nodeId);
            }
        });
    }

    /** A JSON object {name, args} asking the client for a native service. */
    @JavascriptInterface
    public void onNativeCall(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onNativeCall(data);
            }
        });
    }

    @JavascriptInterface
    public void onClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onClose();
            }
        });
    }

    @JavascriptInterface
    public void onInterrupt() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onInterrupt();
            }
        });
    }
}
