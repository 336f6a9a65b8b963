/*
 * Null-or-empty test for any CharSequence; text made only of whitespace counts as not empty.
 */
package app.styling;

/**
 * Text checks that need no Android framework.
 */
public final class TextChecks {

    private TextChecks() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
