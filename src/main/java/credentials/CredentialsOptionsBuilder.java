/*
 * Collects a session id for CredentialsOptions. The field is package-visible so the options
 * constructor can read it directly, and setSessionId returns the builder for chaining.
 */
package credentials;

/**
 * Builds CredentialsOptions, starting empty or from a copy of given options.
 */
public final class CredentialsOptionsBuilder {

    String sessionId;

    public CredentialsOptionsBuilder() {
    }

    public CredentialsOptionsBuilder(CredentialsOptions options) {
        this.sessionId = options.getSessionId();
    }

    public CredentialsOptionsBuilder setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }
}
