/*
 * Makes random session tokens from one shared SecureRandom.
 */
package ipc.auth;

import android.util.Base64;

import java.security.SecureRandom;

public final class TokenGenerator {

    private static final SecureRandom random = new SecureRandom();

    public static String generateToken() {
        // Sixteen bytes encode to 22 characters once the two padding characters are dropped.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // URL-safe, no padding, no line wrap
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
