package com.torberex.gma.vm.android;

/**
 * Told when the process that registered a callback died.
 *
 * @param <E> the callback interface
 */
public interface IFglRunCallbackDied<E>
{
    /**
     * @param callback the callback of the dead process
     * @param cookie   the cookie given when the callback was registered
     */
    void remoteCallbackDied(E callback, Object cookie);
}
