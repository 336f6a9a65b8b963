// Stand-in for a sign-in service's base client (the service itself is not rebuilt): it keeps what a
// subclass describes and, when the host hands it the service's binder, connects through the subclass.
package client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ApiClient;

public abstract class ServiceClient {

    private final Context context;
    private final int serviceId;
    private final ClientConfig config;
    private final ApiClient.ConnectionCallback connectionCallback;
    private final ApiClient.FailureListener failureListener;
    private IInterface service;

    protected ServiceClient(Context context, Looper looper, int serviceId, ClientConfig config, ApiClient.ConnectionCallback connectionCallback, ApiClient.FailureListener failureListener) {
        this.context = context;
        this.serviceId = serviceId;
        this.config = config;
        this.connectionCallback = connectionCallback;
        this.failureListener = failureListener;
    }

    protected abstract Bundle getServiceBundle();

    protected abstract IInterface createInterface(IBinder binder);

    protected abstract String getServiceDescriptor();

    protected abstract String getStartAction();

    public abstract int getMinApkVersion();

    /** The intent that starts the service. */
    public Intent getStartServiceIntent() {
        return new Intent(getStartAction()).setPackage(context.getPackageName());
    }

    /** Called with the service's binder once it is bound. */
    public void onServiceBound(IBinder binder) {
        service = createInterface(binder);
        if (service == null) {
            failureListener.onConnectionFailed("no " + getServiceDescriptor() + " for service " + serviceId);
        } else {
            connectionCallback.onConnected(getServiceBundle());
        }
    }

    public IInterface getService() {
        return service;
    }
}
