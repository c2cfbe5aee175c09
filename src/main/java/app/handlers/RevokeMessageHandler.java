/*
 * Runs on the client's scheduler. It parses the request, reads convId and the msgIds array, and
 * for each id loads that message of the conversation in this project. Each found message is
 * flagged deleted, written back through updateMessageContent, and posted as an UPDATE to the
 * client's call handler when one is set.
 */
package app.handlers;

import org.json.JSONArray;
import org.json.JSONException;

import app.callback.EventBus;
import app.client.ChatClient;
import app.message.ConversationEvent;
import app.message.Message;
import app.request.ChatRequest;
import storage.ChatDatabase;

/**
 * Handles CHAT_REVOKE_MESSAGE_FROM_SERVER: a participant revoked messages, so the stored copies are
 * marked deleted and each is posted as an update.
 */
public class RevokeMessageHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String convId = request.getString("convId");
                    JSONArray msgIds = (JSONArray) request.get("msgIds");
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    for (int i = 0; i < msgIds.length(); i++) {
                        Message message = db.getMessage(convId, msgIds.getString(i), client.getProjectId(), false);
                        // Ids with no stored copy are skipped, so revoking messages this device
                        // never stored changes nothing.
                        if (message == null) {
                            continue;
                        }
                        message.setDeleted(true);
                        db.updateMessageContent(message);
                        EventBus eventBus = client.getCallHandler();
                        if (eventBus != null) {
                            eventBus.post(new ConversationEvent(ConversationEvent.EventType.UPDATE, message));
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException from msgIds.getString stops the loop; earlier ids stay
                    // marked and already posted.
                    e.printStackTrace();
                }
            }
        });
    }
}
