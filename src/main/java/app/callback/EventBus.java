package app.callback;

import app.message.ConversationEvent;

/**
 * The conversation-event sink set on ChatClient (setCallHandler): told of each message,
 * conversation or chat request that was inserted, updated or deleted.
 */
public interface EventBus {
    void post(ConversationEvent event);
}
