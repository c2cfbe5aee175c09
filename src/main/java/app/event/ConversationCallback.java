package app.event;

import app.error.ChatError;

/**
 * Receives the result of a conversation or message request; onError does nothing unless
 * overridden.
 */
public interface ConversationCallback<T> {
    void onSuccess(T result);

    default void onError(ChatError error) {
    }
}
