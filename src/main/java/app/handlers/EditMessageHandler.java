/*
 * Applies a message edit sent by the server. Unlike most handlers here, it runs directly on the
 * calling thread rather than on the client's scheduler. It parses the "newContent" JSON string,
 * takes its "content" field, writes that text into the stored message and posts an UPDATE event.
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.ChatRequest;
import app.client.ChatClient;
import app.callback.EventBus;
import app.message.ConversationEvent;
import app.message.Message;
import storage.ChatDatabase;

/**
 * Handles message editing requests.
 *
 */
public class EditMessageHandler extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        request.parse();
        try {
            final String conversationId = request.getString("convId");
            final String messageId = request.getString("msgId");
            String newContentStr = request.getString("newContent");
            // "newContent" arrives as a string holding JSON, not as an object. Invalid JSON or a
            // missing "content" field drops the edit after printing a trace.
            JSONObject newContent = new JSONObject(newContentStr);
            String content = newContent.getString("content");
            ChatDatabase db = ChatDatabase.getInstance(client.getContext());
            final Message message = db.getMessage(conversationId, messageId, client.getProjectId(), false);
            // An edit for a message that is not stored locally is ignored and is not kept for
            // later.
            if (message != null) {
                message.setText(content);
                ChatDatabase db1 = ChatDatabase.getInstance(client.getContext());
                db1.updateMessageContent(message);
                EventBus conversationEvents = client.getCallHandler();
                if (conversationEvents != null) {
                    conversationEvents.post(new ConversationEvent(ConversationEvent.EventType.UPDATE, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
