package app.error;

/**
 * An error reported to a callback: the server's or the client's code and its message.
 */
public class ChatError {
    private final int code;
    private final String message;

    public ChatError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
