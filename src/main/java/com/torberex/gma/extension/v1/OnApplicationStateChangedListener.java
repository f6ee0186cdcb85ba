package com.torberex.gma.extension.v1;

/**
 * Receives the lifecycle changes of the client activity.
 *
 * @see IClientHandler#setOnApplicationStateChangedListener(OnApplicationStateChangedListener)
 */
public interface OnApplicationStateChangedListener {
    /**
     * @param state the state the client activity has just entered
     */
    void stateChanged(ApplicationState state);
}
