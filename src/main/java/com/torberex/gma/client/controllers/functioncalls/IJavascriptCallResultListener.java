package com.torberex.gma.client.controllers.functioncalls;

/**
 * Waits for the outcome of one JavaScript call made in a web component: its return value, or the
 * console error raised while the call identified by {@link #getJSCommand()} runs.
 */
public interface IJavascriptCallResultListener {
    /**
     * The JavaScript command whose outcome is awaited.
     */
    String getJSCommand();

    void onJavascriptCallResult(String returnValue);

    void onJavascriptCallError(String errorMessage);
}
