/*
 * A static check that a string is made only of the ASCII digits 0 to 9.
 */
package uh;

/** Checks on what the user types. */
public final class InputValidator {
    private InputValidator() {
    }

    /** Digits only, at least one. */
    public static boolean isValidNumber(String value) {
        // matches tests the whole string, so "12a" and "" fail, and null gives false.
        return value != null && value.matches("[0-9]+");
    }
}
