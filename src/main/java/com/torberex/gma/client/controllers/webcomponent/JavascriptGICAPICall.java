package com.torberex.gma.client.controllers.webcomponent;

import org.json.JSONObject;

/**
 * One call of a gICAPI function of the web component page. The script runs the function when the
 * page defines it and then reports the end of the call through the native gICAPI bridge
 * (CallReturn), with the error message when the function failed, so that the next call can go.
 */
class JavascriptGICAPICall {
    /**
     * Name the native gICAPI bridge is exposed under in the page.
     */
    static final String GICAPI_BRIDGE = "gICAPINative";

    /**
     * The script evaluated in the page.
     */
    final String mCall;

    /**
     * @param function  gICAPI function, e.g. "onData"
     * @param argument  its argument as a JavaScript expression, or null for none
     */
    JavascriptGICAPICall(String function, String argument) {
        mCall = "(function(){var b=window." + GICAPI_BRIDGE + ";try{"
                + "if(window." + AbstractWebComponentController.GICAPI + "&&typeof " + AbstractWebComponentController.GICAPI + "." + function + "==='function'){"
                + AbstractWebComponentController.GICAPI + "." + function + "(" + (argument == null ? "" : argument) + ");}"
                + "b.CallReturn(null,null);}catch(e){b.CallReturn(String(e),null);}})()";
    }

    /**
     * A string as a JavaScript literal. '%' is escaped too, as the script is loaded as a
     * javascript: URL, where a '%' sequence would be decoded.
     */
    static String quote(String value) {
        return JSONObject.quote(value == null ? "" : value).replace("%", "\\u0025");
    }

    @Override
    public String toString() {
        return mCall;
    }
}
