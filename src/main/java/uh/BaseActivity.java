/*
 * Subclasses inherit settings read when the activity object is built, static prefill values set by
 * whoever starts the screen, and helpers that read the form's own views.
 */
package uh;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;

/**
 * Base of the face-authentication screen: the server address, the bounds of the key slice, a number
 * handed in beforehand, and the checks and messages the screen shares.
 */
public class BaseActivity extends AppCompatActivity {
    /** The server address is a setting: this system property. */
    public static final String SERVER_URL_PROPERTY = "torvenor.faceauth.serverUrl";

    /** When set before the screen starts, it shows prefilledAadhaar and locks the field. */
    public static boolean prefilled = false;
    /**
     * Static, so a value set here is seen by every later instance in the process until it is set
     * again.
     */
    public static String prefilledAadhaar = "";

    /**
     * Read once when the activity object is built: null if the property was never set, and a later
     * change is not seen.
     */
    public String serverUrl = System.getProperty(SERVER_URL_PROPERTY);
    public int keyIndex = 0;
    public int keyLength = 8;

    /**
     * The bytes the cipher is given for a resource string. Those strings' encoding is hidden and
     * nothing here decodes it: this is the string's own UTF-8 bytes.
     */
    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public boolean isEmptyValue(String value) {
        // Whitespace alone counts as empty: "  " gives true, " a " gives false.
        return value == null || value.trim().isEmpty();
    }

    /** The number is 12 or 16 digits and the terms are agreed. */
    public boolean validateInputs() {
        // Read straight from the view and not trimmed, so a space or dash fails isValidNumber; the
        // content view must hold both ids.
        String number = ((EditText) findViewById(R.id.aadhaar_input)).getText().toString();
        // 13 digits passes isValidNumber but fails the length test; the checkbox is looked at only
        // once the number passes.
        return InputValidator.isValidNumber(number)
                && (number.length() == 12 || number.length() == 16)
                && ((CheckBox) findViewById(R.id.terms_checkbox)).isChecked();
    }
}
