/*
 * Handles the server's reply to a conversation update on the scheduler. On result code 0 it
 * completes the registered action callback. It then marks the locally stored conversation as
 * deleted, rewrites its row and posts an UPDATE event. On any other code only the callback's error
 * path runs, with the server's message or an empty string. A conversation missing from the local
 * database is skipped without error.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.error.ChatError;
import app.callback.EventBus;
import app.message.ChatMessage;
import app.message.ConversationEvent;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;
import storage.ChatDatabase;

public class ConversationUpdateHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();

                try{
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    // Taken from the shared RequestRegistry map and not removed afterwards.
                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);

                    if (r == 0){
                        if(callback!=null){
                            // Success is reported before the local row changes, so a callback that
                            // reads the database at once may still see the conversation as not
                            // deleted.
                            callback.onSuccess();
                        }

                        // convId is read only after onSuccess; if it is missing, the callback has
                        // already succeeded but nothing is marked deleted.
                        String convId = request.getString("convId");
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        ChatMessage conv = db.getConversation(convId, client.getProjectId());
                        if (conv != null){
                            conv.setDeleted(true);
                            db.updateConversationRow(conv);

                            EventBus eventBus = client.getCallHandler();
                            if (eventBus!=null){
                                ConversationEvent conv_event = new ConversationEvent(ConversationEvent.EventType.UPDATE, conv);
                                eventBus.post(conv_event);
                            }
                        }
                    }else {
                        if(callback!=null){
                            String message = request.getString("message","");
                            ChatError error = new ChatError(r, message);
                            callback.onError(error);
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }
}
