package com.torberex.gma.client.ur.exceptions;

/**
 * The UR application cannot start: a component it needs is missing.
 */
public class BootstrapException extends Exception {
    public BootstrapException(String message) {
        super(message);
    }
}
