/*
 * Immutable options built from a CredentialsOptionsBuilder; toBundle writes the session id under
 * "session_id". DEFAULT comes from an empty builder, so its session id is null.
 */
package credentials;

import android.os.Bundle;

/**
 * The options a credentials client sends to its service.
 */
public final class CredentialsOptions {

    public static final CredentialsOptions DEFAULT = new CredentialsOptions(new CredentialsOptionsBuilder());

    private final String sessionId;

    public CredentialsOptions(CredentialsOptionsBuilder builder) {
        // Read once at construction, so later changes to the builder's field do not reach these
        // options.
        this.sessionId = builder.sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("session_id", sessionId);
        return bundle;
    }
}
