/*
 * Pairs a session type (offer, provisional answer or answer) with description text, both fixed at
 * construction.
 */
package app.call;

public class SignalingMessage {

    public final SessionType type;
    public final String description;

    public enum SessionType {
        OFFER,
        PRANSWER,
        ANSWER
    }

    public SignalingMessage(SessionType type, String description) {
        this.type = type;
        this.description = description;
    }
}
