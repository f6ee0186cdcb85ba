package com.torberex.gma.extension.v1;

/**
 * Handle from IFunctionCallController.getClientHandler() for posting, checking and cancelling
 * dialog actions by action id, and for pause and resume notifications. Every action method accepts
 * a null id.
 */
public interface IClientHandler {
    /**
     * Post an <code>Action</code> async task to the client message queue.
     *
     * @param actionId An action id. Can be <code>null</code> but not recommended.
     *
     * @see #setOnApplicationStateChangedListener(OnApplicationStateChangedListener)
     */
    void postDialogAction(String actionId);

    /**
     * Check whether an <code>Action</code> linked to the action id is pending.
     *
     * @param actionId The action id. Can be <code>null</code>.
     *
     * @return <code>true</code> if there is a pending action, <code>false</code> otherwise.
     */
    boolean isDialogActionPending(String actionId);

    /**
     * Cancel any pending <code>Action</code> linked to the action id.
     *
     * @param actionId The action id. Can be <code>null</code>.
     *
     * @return <code>true</code> if there was an action to cancel, <code>false</code> otherwise.
     */
    boolean cancelDialogAction(String actionId);

    /**
     * Register a listener to receive pause and resume events.
     *
     * @param callback The listener. If <code>null</code> the previous set listener will be
     *                 unregistered.
     */
    void setOnApplicationStateChangedListener(OnApplicationStateChangedListener callback);
}
