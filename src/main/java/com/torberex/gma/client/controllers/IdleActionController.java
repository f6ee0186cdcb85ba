package com.torberex.gma.client.controllers;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.core.android.Log;

/**
 * Idle action: fires when the user has not touched the screen nor pressed a key for the timeout.
 * Every touch or key seen by the activity restarts the timer.
 */
public class IdleActionController extends AbstractIdleActionController implements ITouchEventsListener, IKeyEventsListener {

    public IdleActionController(final IdleActionNode idleActionNode) {
        super(idleActionNode);
        Log.v("public IdleActionController(idleActionNode='", idleActionNode, "')");
        final AbstractClientActivity activity = getActivity();
        activity.registerTouchEventsListener(this);
        activity.registerKeyEventsListener(this);
    }

    @Override
    public void onDispatchTouchEvent(final MotionEvent motionEvent) {
        final int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            restartTimer();
        }
    }

    @Override
    public void onDispatchKeyEvent(final KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            restartTimer();
        }
    }

    /**
     * While the runtime processes, idle timers are paused; it restarts them once interactive.
     */
    private void restartTimer() {
        if (getApplication().getApplicationRuntimeStatus() == AbstractNode.RuntimeStatus.INTERACTIVE) {
            scheduleTimerTask();
        }
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        final AbstractClientActivity activity = getActivity();
        activity.unregisterTouchEventsListener(this);
        activity.unregisterKeyEventsListener(this);
        super.onRemoved();
    }
}
