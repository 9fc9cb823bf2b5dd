/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package lanvetia;

public class LanvetiaException extends RuntimeException {
    public LanvetiaException(String message) {
        super(message);
    }
}
