/*
 * Defines the binder contract for scheduling and cancelling stock data requests, with a Stub that
 * unpacks incoming calls and a Proxy that packs outgoing ones. A caller gets an IStockService from
 * asInterface. Its calls then go either straight to the local Stub or through Proxy, which writes
 * the arguments into a Parcel and blocks on transact. On the service side, onTransact reads them
 * back in the same order and writes the reply. Both sides must agree on the descriptor, the
 * transaction codes and the exact field order.
 */
package com.htc.dcs.service.stock;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStockService extends IInterface {
    public void scheduleService(String key, String serviceCode, StockServiceCallback callback, int period, int cache, Bundle[] params, int format) throws RemoteException;
    public int unscheduleService(String key, String serviceCode) throws RemoteException;

    public abstract static class Stub extends Binder implements IStockService {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so a mismatch makes incoming calls fail.
         */
        private static final String DESCRIPTOR = "com.htc.dcs.service.stock.IStockService";
        /**
         * These codes are the wire identifiers shared by Proxy and onTransact; renumbering only
         * one side routes calls to the wrong method.
         */
        static final int TRANSACTION_scheduleService = 1;
        static final int TRANSACTION_unscheduleService = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the Stub itself when the binder lives in this process,
         * and otherwise a new Proxy that marshals every call across processes.
         */
        public static IStockService asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IStockService)
                return (IStockService)iin;

            return new Proxy(obj);
        }

        public IBinder asBinder() { return this; }

        /**
         * Arguments are read in exactly the order Proxy writes them: key, serviceCode, callback
         * binder, period, cache, params array, format; reordering either side misreads every later
         * field.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_scheduleService: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String serviceCode = data.readString();
                    // The callback arrives as a raw binder and is wrapped back into a
                    // StockServiceCallback before being handed to the implementation.
                    StockServiceCallback callback = StockServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int period = data.readInt();
                    int cache = data.readInt();
                    Bundle[] params = data.createTypedArray(Bundle.CREATOR);
                    int format = data.readInt();
                    this.scheduleService(key, serviceCode, callback, period, cache, params, format);
                    // The no-exception status must be written before the result, because
                    // readException on the proxy side consumes that header first.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unscheduleService: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String serviceCode = data.readString();
                    int result = this.unscheduleService(key, serviceCode);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
            // Codes other than the two above fall through to the Binder base handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IStockService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            public void scheduleService(String key, String serviceCode, StockServiceCallback callback, int period, int cache, Bundle[] params, int format) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(serviceCode);
                    // A null callback is written as a null binder instead of being dereferenced.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeInt(period);
                    data.writeInt(cache);
                    data.writeTypedArray(params, 0);
                    data.writeInt(format);
                    // Flags 0 makes the call synchronous, so this blocks until the service's
                    // onTransact returns; readException then rethrows any exception the service
                    // reported.
                    mRemote.transact(Stub.TRANSACTION_scheduleService, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            public int unscheduleService(String key, String serviceCode) throws RemoteException {
                int result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(serviceCode);
                    mRemote.transact(Stub.TRANSACTION_unscheduleService, data, reply, 0);
                    reply.readException();
                    // The result int is read only after readException, mirroring the order in
                    // which onTransact writes them.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
