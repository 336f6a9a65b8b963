/*
 * Service client for a credentials service. The constructor builds options carrying a fresh random
 * session id, getServiceBundle sends those options as a Bundle, and createInterface turns the
 * bound IBinder into a CredentialsServiceProxy.
 */
package ipc.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ApiClient;
import client.ClientConfig;
import client.ServiceClient;
import credentials.CredentialsOptions;
import credentials.CredentialsOptionsBuilder;

public final class CredentialsClient extends ServiceClient {

    private final CredentialsOptions options;

    public CredentialsClient(Context context, Looper looper, ClientConfig settings, CredentialsOptions credentialsOptions, ApiClient.ConnectionCallback connectionCallback, ApiClient.FailureListener failureListener) {
        super(context, looper, 68, settings, connectionCallback, failureListener);
        // A null options argument falls back to CredentialsOptions.DEFAULT; the builder starts
        // from those options and adds the session id before the final options are built.
        CredentialsOptionsBuilder builder = new CredentialsOptionsBuilder(credentialsOptions == null ? CredentialsOptions.DEFAULT : credentialsOptions);
        builder.setSessionId(TokenGenerator.generateToken());
        this.options = new CredentialsOptions(builder);
    }

    @Override
    protected final Bundle getServiceBundle() {
        return options.toBundle();
    }

    @Override
    protected final IInterface createInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // A binder in the same process yields its local object, which is reused when it is already
        // a proxy; otherwise the binder is wrapped in a new proxy.
        IInterface local = iBinder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        return local instanceof CredentialsServiceProxy ? (CredentialsServiceProxy) local : new CredentialsServiceProxy(iBinder);
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must equal the descriptor queried in createInterface.
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String getStartAction() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 12800000;
    }
}
