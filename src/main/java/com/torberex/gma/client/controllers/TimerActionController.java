package com.torberex.gma.client.controllers;

import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.core.android.Log;

/**
 * Timer action: fires at every timeout while its dialog is active, whatever the user does. The
 * timer is restarted after each firing by executeAction, and is not paused while the runtime
 * processes (unlike idle actions).
 */
public class TimerActionController extends AbstractIdleActionController {

    public TimerActionController(final IdleActionNode idleActionNode) {
        super(idleActionNode);
        Log.v("public TimerActionController(idleActionNode='", idleActionNode, "')");
    }
}
