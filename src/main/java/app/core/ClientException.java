/*
 * Unchecked exception carrying a message and, optionally, the exception that caused it.
 */
package app.core;

public final class ClientException extends RuntimeException {

    public ClientException(String message) {
        super(message);
    }
    public ClientException(String message, Exception ex) {
        super(message, ex);
    }
}
