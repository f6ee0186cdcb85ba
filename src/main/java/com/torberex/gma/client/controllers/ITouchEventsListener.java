package com.torberex.gma.client.controllers;

import android.view.MotionEvent;

/**
 * Sees every touch event the client activity dispatches, before its views do. Registered through
 * AbstractClientActivity.registerTouchEventsListener.
 */
public interface ITouchEventsListener {
    void onDispatchTouchEvent(MotionEvent motionEvent);
}
