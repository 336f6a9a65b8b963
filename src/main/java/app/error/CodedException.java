/*
 * Checked exception that wraps a cause and carries an integer code, read back through getCode.
 */
package app.error;

public class CodedException extends Exception {

    private final int code;

    public int getCode() {
        return code;
    }

    public CodedException(int code, Throwable t) {
        super(t);
        this.code = code;
    }
}
