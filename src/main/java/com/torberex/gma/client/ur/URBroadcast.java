package com.torberex.gma.client.ur;

import android.webkit.WebView;

import com.torberex.gma.core.android.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the client's messages to the UR page: each call dispatches, on the page's window, a
 * CustomEvent named "gURAPI." followed by the type's name, whose detail is the message (a string,
 * a number or a JSON object). The native bridge script of the page listens for these events.
 */
public class URBroadcast {

    public enum Type {
        /** Orders of the program, as AUI text. */
        RECEIVE("receive"),
        /** A URNativeAction, as {name, args}. */
        NATIVE_ACTION("nativeAction"),
        /** The id of the node to highlight. */
        DEBUG_NODE("debugNode"),
        /** The client is ready: meta, debug mode, log level, language, resource prefix... */
        READY("ready"),
        /** The answer of a front call, as {status, result, errorMessage}. */
        FUNCTION_CALL("functionCallResult");

        private final String mName;

        Type(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    private static final String EVENT_PREFIX = "gURAPI.";

    private final WebView mWebView;

    public URBroadcast(WebView webView) {
        Log.v("public URBroadcast(webView='", webView, "')");
        mWebView = webView;
    }

    public void call(final Type type, final Object data) {
        Log.v("public void call(type='", type, "', data='", data, "')");

        final String script;
        try {
            script = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(EVENT_PREFIX + type.getName())
                    + ", {detail: " + toJavascript(data) + "}));";
        }
        catch (final JSONException e) {
            Log.e("[CLIENT][UR] Couldn't format the ", type, " message: ", e);
            return;
        }

        // Scripts run on the UI thread, in the order they were sent.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    private static String toJavascript(final Object data) throws JSONException {
        if (data == null) {
            return "null";
        }
        if (data instanceof URFunctionCallAnswer) {
            return ((URFunctionCallAnswer) data).toJson();
        }
        if (data instanceof JSONObject || data instanceof Number || data instanceof Boolean) {
            return data.toString();
        }
        return JSONObject.quote(data.toString());
    }
}
