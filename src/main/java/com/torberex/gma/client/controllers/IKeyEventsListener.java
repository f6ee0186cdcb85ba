package com.torberex.gma.client.controllers;

import android.view.KeyEvent;

/**
 * Sees every key event the client activity dispatches, before its views do. Registered through
 * AbstractClientActivity.registerKeyEventsListener.
 */
public interface IKeyEventsListener {
    void onDispatchKeyEvent(KeyEvent keyEvent);
}
