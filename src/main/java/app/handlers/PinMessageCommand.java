/*
 * Applies a pin or unpin of a message to the stored conversation. This runs on the caller's
 * thread, not the scheduler. The message id, or an empty string on unpin, is written through
 * setAvatarUrl. The row is saved, and then an UPDATE ConversationEvent is posted.
 */
package app.handlers;

import org.json.JSONException;

import app.client.ChatClient;
import app.callback.EventBus;
import app.message.ChatMessage;
import app.message.ConversationEvent;
import app.request.ChatRequest;
import storage.ChatDatabase;

public class PinMessageCommand extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        request.parse();
        try {
            String msgID = request.getString("msgId");
            String convId = request.getString("convId");
            boolean isPinned = request.getBoolean("isPin");

            ChatMessage conv = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getProjectId());
            // If no conversation is found for this id and the client's project id, nothing is
            // saved and no event is posted.
            if (conv != null) {

                if (isPinned)
                    conv.setAvatarUrl(msgID);
                else
                    conv.setAvatarUrl("");

                ChatDatabase.getInstance(client.getContext()).updateConversationRow(conv);
                EventBus eventBus = client.getCallHandler();
                if (eventBus != null) {
                    eventBus.post(new ConversationEvent(ConversationEvent.EventType.UPDATE, conv));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
