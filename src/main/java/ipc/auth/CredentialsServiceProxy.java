/*
 * Wraps a binder for the credentials service, passing BinderProxy the descriptor that names its
 * interface.
 */
package ipc.auth;

import android.os.IBinder;

/**
 * The credentials service seen through its binder.
 */
public final class CredentialsServiceProxy extends BinderProxy {

    static final String DESCRIPTOR = "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";

    CredentialsServiceProxy(IBinder binder) {
        super(binder, DESCRIPTOR);
    }
}
