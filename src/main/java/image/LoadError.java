/*
 * Image load failure, built from an ErrorType category and its Throwable cause.
 */
package image;

public class LoadError {

    public LoadError(ErrorType type, Throwable cause) {

    }

    public static enum ErrorType {
        IO_ERROR,
        DECODING_ERROR,
        NETWORK_DENIED,
        OUT_OF_MEMORY,
        UNKNOWN
    }
}
