/*
 * Completes the reply to a message report on the scheduler. Nothing happens unless an
 * ActionCallback is registered for the request id. On success it calls onSuccess and, when the
 * reported message was kept under that id in the client's call events, updates the stored message
 * states. It then refetches the room to post an UPDATE event and drops the kept message. On
 * failure it reports a fixed ChatError.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.request.ChatRequest;
import app.client.ChatClient;
import app.error.ChatError;
import app.event.ConversationCallback;
import app.callback.EventBus;
import app.message.ChatMessage;
import app.message.ConversationEvent;
import app.message.Message;
import app.sdk.request.RequestRegistry;
import storage.ChatDatabase;

/**
 * Handles report message operations.
 *
 */
public class ReportMessageHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                int status;
                try {
                    status = request.getInt("r");
                    final int requestId = request.getInt("requestId");
                    final ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                    // Without a registered callback, even a successful reply leaves the database
                    // and the kept message untouched.
                    if (callback != null) {
                        if (status == 0) {
                            callback.onSuccess();
                            final Message reportMessage = client.getCallEvents().get(requestId);

                            if (reportMessage != null) {
                                ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                                // Status 2 is the value that ConversationStatusHandler maps to
                                // READ. Stored states up to the reported message's sequence are
                                // updated, with the message's type passed as the last argument.
                                db.updateMessageStates(2, reportMessage.getSequence(), reportMessage.getConversationId(), client.getProjectId(), reportMessage.getMessageType());

                                // The UPDATE event carries the refetched room object, not the
                                // reported message. It is posted from the refetch callback.
                                client.requestRoomData(reportMessage.getConversationId(), new ConversationCallback() {
                                    @Override
                                    public void onSuccess(Object message) {
                                        ChatMessage updatedMsg = (ChatMessage) message;
                                        EventBus conversationEvents = client.getCallHandler();
                                        if (conversationEvents != null) {
                                            conversationEvents.post(new ConversationEvent(ConversationEvent.EventType.UPDATE, updatedMsg));
                                        }
                                    }
                                });

                                // The kept message is dropped right after the refetch is
                                // requested, without waiting for its result.
                                client.getCallEvents().remove(requestId);
                            }
                        } else {
                            // The server's status is ignored, so every failure reports -1 with the
                            // same text.
                            final ChatError error = new ChatError(-1, "Failed to send a message report.");
                            callback.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }
}
