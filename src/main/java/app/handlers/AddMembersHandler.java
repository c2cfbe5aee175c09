/*
 * Handles the server's reply to an add-members request on the client's scheduler. On result code 0
 * it adds or updates each added user in the local database and records that user as a conversation
 * member. If the conversation is stored locally, each user is also appended to its cached
 * participant list. It then passes the users to the callback registered under the request id and
 * posts an UPDATE event for the conversation. On any other code only the callback's error path
 * runs, carrying the server's message.
 */
package app.handlers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.ChatClient;
import app.error.ChatError;
import app.event.ConversationCallback;
import app.callback.EventBus;
import app.message.ChatMessage;
import app.message.ConversationEvent;
import app.message.Participant;
import app.request.ChatRequest;
import storage.ChatDatabase;

public class AddMembersHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        // The work runs on the client's scheduler, so handle returns before the reply is parsed.
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    String convId = request.getString("convId");
                    // The callback is looked up but not removed, so it stays in the client's map
                    // after this reply; it may be null, and each use checks for that.
                    ConversationCallback callback = client.getMessageCallbacks().get(requestId);
                    if (r == 0) {
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        JSONArray addedArr = (JSONArray) request.get("added");
                        List<Participant> users = new ArrayList<>();
                        // Loaded once before the loop. If it is null, users are still stored, but
                        // no participant list is extended and no event is posted.
                        ChatMessage conversation = db.getConversation(convId, client.getProjectId());
                        for (int i = 0; i< addedArr.length(); i++){
                            JSONObject added = addedArr.getJSONObject(i);

                            String userId = added.getString("user");
                            String displayName = added.optString("displayName");
                            String avatarUrl = added.optString("avatarUrl");
                            boolean isUpdate = false;

                            // A stored user is updated in place and an unknown one is inserted.
                            // Either way, the display name and avatar from the reply overwrite the
                            // stored ones, and optString gives an empty string when a field is
                            // absent.
                            Participant tmpuser = db.getUser(userId);
                            if (tmpuser == null){
                                tmpuser = new Participant(userId);
                            }else {
                                isUpdate = true;
                            }
                            tmpuser.setDisplayName(displayName);
                            tmpuser.setAvatarUrl(avatarUrl);
                            users.add(tmpuser);
                            if (isUpdate){
                                db.updateUser(tmpuser);
                            }else{
                                db.insertUser(tmpuser);
                            }
                            // Each added user joins with both sequence numbers at 0 and the role
                            // member. A user id repeated in the array is processed again and
                            // appended to users a second time.
                            db.insertParticipant(convId, userId, 0, 0, "member");
                            if (conversation != null){
                                conversation.getParticipants().add(tmpuser);
                            }

                        }
                        // Success is reported before the event is posted, with users in the same
                        // order as the added array.
                        if (callback != null) {
                            callback.onSuccess(users);
                        }
                        EventBus eventBus = client.getCallHandler();
                        if (eventBus != null && conversation != null){
                            ConversationEvent conv_event = new ConversationEvent(ConversationEvent.EventType.UPDATE, conversation);
                            eventBus.post(conv_event);
                        }
                    } else {
                        String message = request.getString("message");
                        if (callback != null) {
                            ChatError error = new ChatError(r, message);
                            callback.onError(error);
                        }
                    }

                } catch (JSONException e) {
                    // A missing required field ends processing here with no callback at all, so
                    // the caller is never told of the failure.
                    e.printStackTrace();
                }

            }
        });
    }
}
