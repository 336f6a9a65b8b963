/*
 * A Volley retry policy built only from the caller's three values.
 */
package uh;

import com.android.volley.DefaultRetryPolicy;

/** The timeout, retries and back-off of a request to the server: Volley's policy. */
public class RequestRetryPolicy extends DefaultRetryPolicy {
    /**
     * Volley grows the timeout by timeout × backoffMultiplier on each retry: 10000 ms with 1f
     * gives 20000 ms on the first retry.
     */
    public RequestRetryPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        super(timeoutMs, maxRetries, backoffMultiplier);
    }
}
