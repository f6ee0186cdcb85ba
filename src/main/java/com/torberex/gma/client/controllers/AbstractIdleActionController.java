/*
 * Binds an idle action node to the BackgroundTimer service through local broadcasts, all keyed by
 * the node's idRef. The constructor starts the service and listens for
 * "BACKGROUND_TIMER_SEND_EVENT_" plus the idRef. Each such broadcast fires a low-priority action
 * event and reschedules the timer. Schedule, cancel and remove are requests sent back to the
 * service as broadcasts.
 */
package com.torberex.gma.client.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
		this.mIdleActionNode = idleActionNode;
		Intent i = new Intent(getApplication().getActivity(), BackgroundTimer.class);
		i.putExtra("idRef", this.mIdleActionNode.getIdRef());
		i.putExtra("timeout", this.mIdleActionNode.getAuiTimeout());
		getApplication().getActivity().startService(i);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.mActionEventReceiver,
			new IntentFilter("BACKGROUND_TIMER_SEND_EVENT_" + idleActionNode.getIdRef()));
	}

	@Override
	public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType) {
			// A TIMEOUT change reschedules the timer. It falls through into an empty default, so
			// any other attribute does nothing.
			case TIMEOUT:
				this.scheduleTimerTask();
			default:
		}
	}

	public void scheduleTimerTask() {
		Log.v("public void scheduleTimerTask()");
		IActionContainerNode iActionContainerNode = this.mIdleActionNode.getAncestor(IActionContainerNode.class);
		// The node must have an IActionContainerNode ancestor. Scheduling happens only while it is
		// active and the timeout is positive; the extra carries the timeout in seconds, not the
		// milliseconds computed here.
		if (iActionContainerNode.isActive()) {
			int timeout = this.mIdleActionNode.getAuiTimeout() * 1000;
			if (timeout > 0) {
				Intent i = new Intent("BACKGROUND_TIMER_SERVICE_SCHEDULE");
				i.putExtra("idRef", this.mIdleActionNode.getIdRef());
				i.putExtra("timeout", this.mIdleActionNode.getAuiTimeout());
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
			}
		}
	}

	public void cancelTimer() {
		Log.v("public void cancelTimer()");
		Intent i = new Intent("BACKGROUND_TIMER_SERVICE_CANCEL");
		i.putExtra("idRef", this.mIdleActionNode.getIdRef());
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}

	@Override
	public void onRemoved() {
		Log.v("public void onRemoved()");
		// Cancels the timer, stops listening, then asks the service to drop this idRef.
		cancelTimer();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.mActionEventReceiver);
		Intent i = new Intent("BACKGROUND_TIMER_SERVICE_REMOVE");
		i.putExtra("idRef", this.mIdleActionNode.getIdRef());
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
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
		// Even when events are locked and no action fires, the timer is rescheduled, so it keeps
		// running.
		if (!getApplication().isUserEventsLockedByWebComponent()) {
			new ActionEvent(this.mIdleActionNode).noSibling().lowPriority().fire();
		}
		scheduleTimerTask();
	}

}
