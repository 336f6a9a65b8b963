/*
 * Service-side base for a Binder interface: it registers itself under a descriptor, checks the
 * interface token of user transactions, and routes them to dispatchTransaction, which subclasses
 * override.
 */
package ipc.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {

    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // codes above the user range are system transactions
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            // System codes that Binder does not handle still fall through to dispatchTransaction.
            if (super.onTransact(code, data, reply, flags))
                return true;
        } else {
            // enforceInterface throws SecurityException when the caller's token names a different
            // interface.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(code, data, reply, flags);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }
}
