package app.message;

/**
 * What the conversation-event sink receives: a message, conversation or chat request that was
 * inserted, updated or deleted.
 */
public class ConversationEvent {
    public enum EventType {
        INSERT, UPDATE, DELETE
    }

    private final EventType type;
    private final Object object;

    public ConversationEvent(EventType type, Object object) {
        this.type = type;
        this.object = object;
    }

    public EventType getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
