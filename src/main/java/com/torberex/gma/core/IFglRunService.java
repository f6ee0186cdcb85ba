/*
 * Defines a Binder interface for registering and unregistering callback objects with a service, in
 * the standard AIDL shape. Stub.asInterface turns a binder into the interface, returning the
 * service object itself in the same process or a Proxy otherwise. The Proxy writes the interface
 * token and the callback binder into a Parcel and transacts. The service-side Stub.onTransact
 * checks the token, rebuilds the callback and calls the matching abstract method. The two
 * transaction codes tie Proxy and Stub together, and a process-wide default implementation can
 * take a call that the remote side does not handle.
 */
package com.torberex.gma.core;

/**
 * Interface to register callbacks
 */
public interface IFglRunService extends android.os.IInterface {
    public static final java.lang.String DESCRIPTOR = "com.torberex.gma.core.IFglRunService";

    /**
     * Local-side IPC implementation stub class
     */
    public static abstract class Stub extends android.os.Binder implements IFglRunService {

        /**
         * Construct the stub and attach it to the interface
         */
        public Stub() {
            // Registering the descriptor is what lets queryLocalInterface in asInterface find this
            // object, so calls in the same process skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.torberex.gma.core.IFglRunService
         * interface, generating a proxy if needed.
         */
        public static IFglRunService asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a Proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IFglRunService))) {
                return ((IFglRunService)iin);
            }
            // A binder without a matching local interface is wrapped, so every call goes through
            // transact.
            return new Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers descriptor queries from the framework without reading the argument
                // parcel.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // Throws SecurityException unless the caller first wrote this descriptor, as
                    // Proxy does with writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    IFglRunServiceCallback _arg0;
                    // A null binder read here becomes a null callback through asInterface.
                    _arg0 = IFglRunServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    // Marks success, so the Proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IFglRunServiceCallback _arg0;
                    _arg0 = IFglRunServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IFglRunService {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Register a callback.
             *
             * @param fglrunCallback
             */
            @Override public void registerCallback(IFglRunServiceCallback fglrunCallback) throws android.os.RemoteException {
                // Parcels come from the pool and are recycled in finally, so they are released
                // even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((fglrunCallback != null)) ? (fglrunCallback.asBinder()) : (null)));
                    // Flag 0 makes this a blocking two-way call; a false status means the remote
                    // did not handle the code, and a set default implementation then takes the
                    // call instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(fglrunCallback);
                        return;
                    }
                    // Rethrows any exception the service wrote into the reply.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Unregister a callback.
             *
             * @param fglrunCallback
             */
            @Override public void unregisterCallback(IFglRunServiceCallback fglrunCallback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((fglrunCallback != null)) ? (fglrunCallback.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterCallback(fglrunCallback);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared by all proxies and written once through setDefaultImpl.
             */
            public static IFglRunService sDefaultImpl;
        }

        public static boolean setDefaultImpl(IFglRunService impl) {
            // Once a default is set, any further call throws, even with null; before that, null
            // returns false and sets nothing.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IFglRunService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION; Stub and Proxy must use the same values,
         * or calls reach the wrong method.
         */
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    /**
     * Register a callback.
     *
     * @param fglrunCallback
     */
    public void registerCallback(IFglRunServiceCallback fglrunCallback) throws android.os.RemoteException;

    /**
     * Unregister a callback.
     *
     * @param fglrunCallback
     */
    public void unregisterCallback(IFglRunServiceCallback fglrunCallback) throws android.os.RemoteException;

    /**
     * Both calls do nothing and asBinder returns null.
     */
    class Default implements IFglRunService {
        /**
         * Register a callback.
         *
         * @param fglrunCallback
         */
        @Override public void registerCallback(IFglRunServiceCallback fglrunCallback) throws android.os.RemoteException {
        }

        /**
         * Unregister a callback.
         *
         * @param fglrunCallback
         */
        @Override public void unregisterCallback(IFglRunServiceCallback fglrunCallback) throws android.os.RemoteException {
        }

        @Override public android.os.IBinder asBinder() {
            return null;
        }
    }
}
