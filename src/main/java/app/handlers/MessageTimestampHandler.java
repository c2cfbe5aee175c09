/*
 * Finishes a request that concerns a message, running on the calling thread. A zero "r" status
 * calls the registered ActionCallback's onSuccess. It then stamps the message kept under the same
 * request id in the client's call events with the current time, saves it and posts an UPDATE
 * event. A nonzero status reports a ChatError.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.request.ChatRequest;
import app.client.ChatClient;
import app.error.ChatError;
import app.callback.EventBus;
import app.message.ConversationEvent;
import app.message.Message;
import app.sdk.request.RequestRegistry;
import storage.ChatDatabase;

/**
 * Handles message timestamp updates.
 *
 */
public class MessageTimestampHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        request.parse();

        int status;
        try {
            status = request.getInt("r");
            final int id = request.getInt("requestId");

            // Neither the callback nor the stored message is removed here, so both stay in their
            // maps after the reply.
            final ActionCallback callback = RequestRegistry.callbacks.get(id);
            if (status == 0) {
                if (callback != null) {
                    // Success is reported before the database write, so the callback runs even
                    // when no message is stored for this id.
                    callback.onSuccess();
                }
                final Message message = client.getCallEvents().get(id);
                if (message != null) {
                    // The time is the local clock at the moment the reply is handled, not a value
                    // taken from the reply.
                    message.setUpdatedAt(System.currentTimeMillis());
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    db.updateMessageContent(message);
                    EventBus conversationEvents = client.getCallHandler();
                    if (conversationEvents != null) {
                        conversationEvents.post(new ConversationEvent(ConversationEvent.EventType.UPDATE, message));
                    }
                }
            } else if(callback != null) {
                // "message" has no default here. A failure reply without it throws before onError
                // is called.
                ChatError error = new ChatError(status, request.getString("message"));
                callback.onError(error);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
