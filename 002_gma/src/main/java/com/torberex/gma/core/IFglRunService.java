/*
 * Defines a Binder interface with two calls, registerCallback and unregisterCallback, each taking
 * an IFglRunServiceCallback. On the serving side, a Stub subclass supplies both methods, and
 * onTransact reads the interface token and the callback binder from the incoming Parcel, picks the
 * call by transaction code and writes a no-exception reply. On the calling side, asInterface
 * returns the object itself when it lives in the same process, and otherwise wraps the binder in a
 * Proxy that packs each call into a Parcel and sends it with transact. A process-wide fallback
 * implementation can be installed once and is used by the Proxy when transact returns false.
 */
package com.torberex.gma.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFglRunService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IFglRunService {
        /**
         * Interface token written first by the Proxy and checked by onTransact through
         * enforceInterface; both sides must use the same string or each call is rejected.
         */
        private static final String DESCRIPTOR = "com.torberex.gma.core.IFglRunService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it within
            // the same process, which lets asInterface skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.torberex.gma.core.IFglRunService interface,
         * generating a proxy if needed.
         */
        public static IFglRunService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around null.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process case: the binder is a Stub, so calls reach its methods directly with no
            // Parcel packing.
            if (((iin != null) && (iin instanceof IFglRunService))) {
                return ((IFglRunService) iin);
            }
            // Remote case: every call is packed and sent through the Proxy.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the standard descriptor query, with no token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // Rejects the call if the leading token in the Parcel differs from DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    IFglRunServiceCallback fglrunCallback;
                    // A null strong binder becomes a null callback and is passed on as is.
                    fglrunCallback = IFglRunServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(fglrunCallback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(descriptor);
                    IFglRunServiceCallback fglrunCallback;
                    fglrunCallback = IFglRunServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(fglrunCallback);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes this switch does not handle go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; the Proxy and onTransact must agree on
         * them, so changing an offset changes what both sides expect.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

        private static class Proxy implements IFglRunService {
            private IBinder mRemote;

            /**
             * asBinder returns this remote binder, so the Proxy itself can be handed to another
             * Binder call.
             */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallback(IFglRunServiceCallback fglrunCallback) throws RemoteException {
                // Parcels are taken from a pool and handed back by recycle in the finally block,
                // on success and on exception alike.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Token first, then the callback binder: the same order in which onTransact
                    // reads them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(((fglrunCallback != null)) ? (fglrunCallback.asBinder()) : (null));
                    // Flags 0 make this a two-way call that waits for the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // When transact returns false and a fallback is installed, the call goes to
                    // that fallback instead, and the reply is not read.
                    if ((!_status && getDefaultImpl() != null)) {
                        getDefaultImpl().registerCallback(fglrunCallback);
                        return;
                    }
                    // Rethrows on this side any exception the remote side recorded in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IFglRunServiceCallback fglrunCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(((fglrunCallback != null)) ? (fglrunCallback.asBinder()) : (null));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    if ((!_status && getDefaultImpl() != null)) {
                        getDefaultImpl().unregisterCallback(fglrunCallback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One slot shared by every Proxy; it is filled only through setDefaultImpl.
             */
            public static IFglRunService sDefaultImpl;
        }

        /**
         * Sets the default implementation of IFglRunService.
         *
         * @throws IllegalStateException if the default implementation is already set.
         */
        public static boolean setDefaultImpl(IFglRunService impl) {
            // Any second call after a successful set throws, even when the new impl is null.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // A null impl leaves the slot empty and returns false.
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns the default implementation of IFglRunService if one is set, null otherwise.
         */
        public static IFglRunService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public void registerCallback(IFglRunServiceCallback fglrunCallback) throws RemoteException;

    public void unregisterCallback(IFglRunServiceCallback fglrunCallback) throws RemoteException;

    /**
     * No-op implementation; its asBinder returns null, so a Proxy call given it sends a null
     * binder.
     */
    class Default implements IFglRunService {
        @Override
        public void registerCallback(IFglRunServiceCallback fglrunCallback)  throws RemoteException {}

        @Override
        public void unregisterCallback(IFglRunServiceCallback fglrunCallback)  throws RemoteException {}

        @Override
        public IBinder asBinder() {
            return null;
        }

    }
}
