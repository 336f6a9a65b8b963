/*
 * Client side of a binder interface through which another process receives notification requests
 * for a named package. Stub.asInterface turns an IBinder into a usable object: the local
 * implementation when one lives in this process, otherwise a Proxy that writes each call into a
 * Parcel and sends it as a one-way transaction. ParcelUtils writes the optional Notification
 * behind a presence flag.
 */
package notification.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface used over IPC to post notifications and cancel them
 */
public interface NotificationSideChannel extends IInterface {
    /**
     * The descriptor is written as the interface token of every call, so it must match the one the
     * receiving side checks.
     */
    String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    void cancelAll(String packageName) throws RemoteException;

    void notify(String packageName, int id, String tag, Notification notification) throws RemoteException;

    void cancel(String packageName, int id, String tag) throws RemoteException;


    abstract class Stub extends Binder implements NotificationSideChannel {
        public Stub() {
        }

        /**
         * A null binder yields null; a local implementation is returned as is, so calls made in
         * the same process skip parceling.
         */
        public static NotificationSideChannel asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                return localInterface != null && localInterface instanceof NotificationSideChannel ? (NotificationSideChannel) localInterface : new Proxy(binder);
            }
        }

        /**
         * Proxy calls pass no reply parcel and use FLAG_ONEWAY, so they return without waiting and
         * never learn whether the receiver succeeded.
         */
        private static class Proxy implements NotificationSideChannel {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public void cancelAll(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    // Fields are written in the order the receiver reads them: token and package
                    // name, then id, tag and notification where the call has them.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // Codes 1, 2 and 3 select notify, cancel and cancelAll; the receiver must use
                    // the same numbers.
                    this.binder.transact(3, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }

            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void notify(String packageName, int id, String tag, Notification notification) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    ParcelUtils.writeParcelable(data, notification, 0);
                    this.binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }

            }

            @Override
            public void cancel(String packageName, int id, String tag) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    this.binder.transact(2, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }

            }
        }
    }

    class ParcelUtils {

        /**
         * Writes 1 followed by the object, or 0 alone for null, so the reader checks the leading
         * int before reading a Notification.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }

        }
    }
}
