package com.torberex.gma.extension.v1;

/**
 * Lifecycle states of the client activity, sent to an {@link OnApplicationStateChangedListener}
 * registered through {@link IClientHandler#setOnApplicationStateChangedListener}.
 */
public enum ApplicationState {
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY
}
