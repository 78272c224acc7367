/*
 * Carries query results back to a client over Binder as one call, receiveDCSResult(serviceCode,
 * Bundle[]). Stub is the receiving side: onTransact checks the interface token, reads the
 * arguments and calls the subclass's receiveDCSResult. Proxy is the sending side: it writes the
 * same arguments in the same order and calls transact on the remote binder. asInterface chooses
 * between the two, so a caller in the same process gets the Stub itself and nothing is marshalled.
 * Flags are 0, so the proxy call blocks until the receiver returns.
 */
package com.htc.dcs.service.stock;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StockServiceCallback extends IInterface {
    public void receiveDCSResult(String serviceCode, Bundle[] result) throws RemoteException;

    public abstract static class Stub extends Binder implements StockServiceCallback {
        /**
         * Proxy writes this token and onTransact enforces it, so both sides must use the same
         * string, or enforceInterface throws SecurityException.
         */
        private static final String DESCRIPTOR = "com.htc.dcs.service.stock.StockServiceCallback";
        /**
         * Proxy and onTransact must agree on this code, and it must stay at or above
         * FIRST_CALL_TRANSACTION, which is 1.
         */
        static final int TRANSACTION_receiveDCSResult = 1;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface return
            // this object directly for in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local Stub is returned as is. Any other binder is wrapped in
         * a new Proxy.
         */
        public static StockServiceCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof StockServiceCallback)
                return (StockServiceCallback)iin;

            return new Proxy(obj);
        }

        public IBinder asBinder() { return this; }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the descriptor query that Binder clients send to learn which interface a
                // remote object implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_receiveDCSResult: {
                    // The read order below must match the write order in Proxy.receiveDCSResult:
                    // the string first, then the typed Bundle array. A null array written by the
                    // sender comes back as null.
                    data.enforceInterface(DESCRIPTOR);
                    String serviceCode = data.readString();
                    Bundle[] result = data.createTypedArray(Bundle.CREATOR);
                    this.receiveDCSResult(serviceCode, result);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements StockServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            /**
             * Sends the call and waits for the reply. readException rethrows, on this side, an
             * exception that the receiver reported.
             */
            public void receiveDCSResult(String serviceCode, Bundle[] result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serviceCode);
                    data.writeTypedArray(result, 0);
                    mRemote.transact(Stub.TRANSACTION_receiveDCSResult, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and are recycled in finally, so they are
                    // returned even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
