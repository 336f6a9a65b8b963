/*
 * Client-side base for a Binder interface: subclasses get a parcel headed by the interface token
 * from newParcel, fill it, and pass it to transactAndCheck, which rethrows any exception written
 * into the reply.
 */
package ipc.auth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {

    private final IBinder binder;

    private final String descriptor;

    protected final Parcel newParcel() {
        Parcel p = Parcel.obtain();
        p.writeInterfaceToken(descriptor);
        return p;
    }

    /**
     * Takes ownership of data and recycles it, so callers must not reuse the parcel afterwards.
     */
    protected final void transactAndCheck(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
