/*
 * Handles the reply to pinning or unpinning a message, on the calling thread. On success it takes
 * the message stashed in the client's call events under the request id. It stores that message's
 * id as the conversation's pinned message, or an empty string when unpinning, saves and posts the
 * conversation, then drops the stashed entry.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.error.ChatError;
import app.callback.EventBus;
import app.message.ChatMessage;
import app.message.ConversationEvent;
import app.message.Message;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;
import storage.ChatDatabase;

public class PinMessageHandler extends RequestHandler {

    @Override
    public void handle(ChatClient client, ChatRequest request) {
        request.parse();

        try {
            int result = request.getInt("r");
            int requestId = request.getInt("requestId");
            boolean isPin = request.getBoolean("isPin");

            ActionCallback actionCallback = RequestRegistry.callbacks.get(requestId);
            if(result == 0){
                if(actionCallback != null) {
                    actionCallback.onSuccess();
                }
                // The stashed message supplies both the conversation id and the message id.
                // Without it, nothing local changes.
                Message message = client.getCallEvents().get(requestId);

                if(message != null){
                    ChatMessage conv = ChatDatabase.getInstance(client.getContext())
                            .getConversation(message.getConversationId(), client.getProjectId());
                    if(conv != null){
                        // The pinned message id is kept in the avatarUrl field, matching how
                        // ConvListHandler stores "pinMsgId".
                        conv.setAvatarUrl(isPin ? message.getMessageId(): "");
                        ChatDatabase.getInstance(client.getContext()).updateConversationRow(conv);

                        EventBus eventBus = client.getCallHandler();
                        if (eventBus != null) {
                            ConversationEvent event = new ConversationEvent(ConversationEvent.EventType.UPDATE, conv);
                            eventBus.post(event);
                        }
                    }
                    // The stashed entry is removed even when no conversation row was found.
                    client.getCallEvents().remove(Integer.valueOf(requestId));
                }
            } else {
                if(actionCallback != null) {
                    // Unlike GenericResultHandler, no default text is given for a missing message.
                    actionCallback.onError(new ChatError(result, request.getString("message")));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
