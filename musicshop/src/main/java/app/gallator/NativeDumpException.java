/*
 * Unchecked exception with one fixed message, thrown without a cause.
 */
package app.gallator;

public class NativeDumpException extends RuntimeException {

    public NativeDumpException() {
        super("Native exception read from a gallator file");
    }

}
