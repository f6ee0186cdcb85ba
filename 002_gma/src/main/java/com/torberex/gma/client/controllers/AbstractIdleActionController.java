/*
 * Ties an idle-action node to a background timer, talking to it through local broadcasts keyed by
 * the node's idRef. The constructor starts the BackgroundTimer service with the idRef and timeout,
 * then listens for that idRef's event action. Each received event runs executeAction, which fires
 * a low-priority action event and asks for the timer to be scheduled again. A TIMEOUT attribute
 * change also reschedules, and onRemoved cancels the timer, stops listening and sends a remove
 * request for the same idRef.
 */
package com.torberex.gma.client.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.BackgroundTimer;

public abstract class AbstractIdleActionController extends AbstractController {

    private final IdleActionNode mIdleActionNode;

    public AbstractIdleActionController(IdleActionNode idleActionNode) {
        super(idleActionNode);
        Log.v("public AbstractIdleActionController(idleActionNode='", idleActionNode, "')");

        mIdleActionNode = idleActionNode;

        // The service gets the timeout in the units getAuiTimeout returns (seconds, given the
        // conversion in scheduleTimerTask). Later schedule, cancel and remove requests find this
        // node's timer by the same idRef.
        Intent intent = new Intent(getApplication().getActivity(), BackgroundTimer.class);
        intent.putExtra("idRef", mIdleActionNode.getIdRef());
        intent.putExtra("timeout", mIdleActionNode.getAuiTimeout());
        getApplication().getActivity().startService(intent);

        // The receiver field is already set here, because instance field initializers run right
        // after the super call and before the rest of this constructor. Putting the idRef in the
        // action name means this controller only hears events for its own node.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mActionEventReceiver,
                new IntentFilter("BACKGROUND_TIMER_SEND_EVENT_" + idleActionNode.getIdRef()));
    }

    @Override
    public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
            case TIMEOUT:
                scheduleTimerTask();
                break;
            default:
                break;
        }
    }

    public void scheduleTimerTask() {
        Log.v("public void scheduleTimerTask()");

        final IActionContainerNode actionActionContainerNode = mIdleActionNode.getAncestor(IActionContainerNode.class);
        // Scheduling happens only while the enclosing action container is active. Otherwise the
        // call does nothing, and the timer is not re-armed until a later call finds the container
        // active.
        if (actionActionContainerNode.isActive()) {

            // The millisecond value is used only to test for a positive timeout, while the extra
            // sent below stays in seconds. For example, a timeout of 0 gives 0 and no schedule
            // request is sent.
            int valueInMillis = mIdleActionNode.getAuiTimeout() * 1000;

            if (valueInMillis > 0) {
                Intent intent = new Intent("BACKGROUND_TIMER_SERVICE_SCHEDULE");
                intent.putExtra("idRef", mIdleActionNode.getIdRef());
                intent.putExtra("timeout", mIdleActionNode.getAuiTimeout());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }
    }

    public void cancelTimer() {
        Log.v("public void cancelTimer()");

        Intent intent = new Intent("BACKGROUND_TIMER_SERVICE_CANCEL");
        intent.putExtra("idRef", mIdleActionNode.getIdRef());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");

        // Cancel goes out and the receiver is unregistered before the remove request, so this
        // controller stops reacting to timer events before the timer itself is dropped.
        cancelTimer();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mActionEventReceiver);
        Intent intent = new Intent("BACKGROUND_TIMER_SERVICE_REMOVE");
        intent.putExtra("idRef", mIdleActionNode.getIdRef());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private BroadcastReceiver mActionEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

            executeAction();
        }
    };

    public void executeAction() {
        Log.v("public void executeAction()");

        // While a web component holds the user-event lock, the action event is skipped. The timer
        // is still rescheduled below, so the idle check keeps repeating and can fire once the lock
        // is released.
        if (getApplication().isUserEventsLockedByWebComponent() == false) {
            new ActionEvent(mIdleActionNode)
                    .noSibling()
                    .lowPriority()
                    .fire();
        }
        scheduleTimerTask();
    }

}
