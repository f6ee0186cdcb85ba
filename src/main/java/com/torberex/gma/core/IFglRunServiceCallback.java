package com.torberex.gma.core;

/**
 * Callback a FglRun process registers with the connectivity service; it tells which connection
 * the process runs, so the service knows which one ended when the process dies.
 */
public interface IFglRunServiceCallback extends android.os.IInterface {
    /**
     * Proxy writes this as the interface token and onTransact checks it, so both sides must use
     * the same string.
     */
    public static final java.lang.String DESCRIPTOR = "com.torberex.gma.core.IFglRunServiceCallback";

    /**
     * Local-side IPC implementation stub class
     */
    public static abstract class Stub extends android.os.Binder implements IFglRunServiceCallback {

        /**
         * Construct the stub and attach it to the interface
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.torberex.gma.core.IFglRunServiceCallback
         * interface, generating a proxy if needed.
         */
        public static IFglRunServiceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A same-process binder yields the Stub itself. Otherwise calls are marshalled through
            // a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IFglRunServiceCallback))) {
                return ((IFglRunServiceCallback)iin);
            }
            return new Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getConnectionId: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getConnectionId();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IFglRunServiceCallback {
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
             * Returns the id of the connection run by the FglRun process.
             */
            @Override public long getConnectionId() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getConnectionId, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getConnectionId();
                    }
                    _reply.readException();
                    _result = _reply.readLong();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public static IFglRunServiceCallback sDefaultImpl;
        }

        public static boolean setDefaultImpl(IFglRunServiceCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IFglRunServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        static final int TRANSACTION_getConnectionId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * Returns the id of the connection run by the FglRun process.
     */
    public long getConnectionId() throws android.os.RemoteException;

    /**
     * This implementation returns -1 (no connection); asBinder returns null because no remote
     * object exists.
     */
    class Default implements IFglRunServiceCallback {
        @Override public long getConnectionId() throws android.os.RemoteException {
            return -1;
        }

        @Override public android.os.IBinder asBinder() {
            return null;
        }
    }
}
