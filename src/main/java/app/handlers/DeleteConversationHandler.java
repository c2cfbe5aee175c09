/*
 * Completes the reply to a conversation deletion. On the scheduler it finds the caller's callback
 * by request id. On a zero status it removes any stored chat request for the conversation, then
 * either refetches the room or reports success with null, depending on the "answer" flag. On a
 * nonzero status it passes the status and the server message to the callback as a ChatError.
 * removeChatRequest is static and package-private, so other classes in this package can call it.
 */
package app.handlers;

import org.json.JSONException;

import app.request.ChatRequest;
import app.client.ChatClient;
import app.error.ChatError;
import app.event.ConversationCallback;
import app.callback.EventBus;
import app.message.ChatMessage;
import app.message.ConversationEvent;
import storage.ChatDatabase;

/**
 * Handles conversation deletion requests.
 *
 */
public class DeleteConversationHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    final int requestId = request.getInt("requestId");
                    int status = request.getInt("r");
                    // "answer" is required. If it is missing, a JSONException aborts the handler
                    // before the callback hears anything.
                    final boolean sendCallMessage = request.getBoolean("answer");
                    // The callback is only read here and is not removed from the message callbacks
                    // map.
                    final ConversationCallback callback = client.getMessageCallbacks().get(requestId);
                    if (status == 0) {
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        String conversationId = request.getString("convId");
                        // The stored chat request is removed before branching, so it is gone
                        // whichever value "answer" has.
                        removeChatRequest(client, db, conversationId);

                        // When "answer" is true, the room is fetched again; the callback receives
                        // it and an INSERT event is posted. When it is false, the callback
                        // receives null on success.
                        if (sendCallMessage) {
                            client.requestRoomData(conversationId, new ConversationCallback() {
                                @Override
                                public void onSuccess(Object message) {
                                    ChatMessage m = (ChatMessage) message;
                                    if (callback != null) {
                                        callback.onSuccess(m);
                                    }
                                    EventBus conversationEvents = client.getCallHandler();
                                    if (conversationEvents != null) {
                                        conversationEvents.post(new ConversationEvent(ConversationEvent.EventType.INSERT, m));
                                    }
                                }
                            });
                        } else if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            // A reply without "message" gives the error an empty text.
                            ChatError error = new ChatError(status, request.getString("message", ""));
                            callback.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes the locally stored chat request for this conversation in the client's project and
     * posts a DELETE event carrying the removed record. When nothing is stored it does nothing, so
     * a second call posts no further event.
     */
    static void removeChatRequest(ChatClient client, ChatDatabase db, String conversationId) {
        // The type is written in full because its simple name clashes with the imported
        // app.request.ChatRequest.
        app.message.ChatRequest chatRequest = db.getChatRequest(conversationId, client.getProjectId());
        if (chatRequest != null) {
            db.deleteChatRequest(conversationId, client.getProjectId());
            EventBus conversationEvents = client.getCallHandler();
            if (conversationEvents != null) {
                conversationEvents.post(new ConversationEvent(ConversationEvent.EventType.DELETE, chatRequest));
            }
        }
    }
}
