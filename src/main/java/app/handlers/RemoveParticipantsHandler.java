/*
 * Handles the server's reply to removing participants from a conversation, on the client's
 * scheduler thread. On a zero result code it builds a Participant for each removed user and
 * deletes their participant rows. It also prunes them from the stored conversation's participant
 * list and saves that conversation. It then reports the removed members to the callback before
 * posting an UPDATE event. A nonzero code goes to the callback as a ChatError carrying the
 * server's message.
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

public class RemoveParticipantsHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {

        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {

                request.parse();

                try {

                    int r = request.getInt("r");

                    int requestId = request.getInt("requestId");

                    // The callback is looked up by requestId but left in the map.
                    ConversationCallback callback =
                            client.getMessageCallbacks().get(requestId);

                    String conversationId = request.getString("convId");

                    if (r == 0) {

                        ChatDatabase db =
                                ChatDatabase.getInstance(client.getContext());

                        // participantIds is sized to the "removed" array and filled index by index
                        // in the loop, so every slot holds a user id by the time the rows are
                        // deleted.
                        JSONArray removed = (JSONArray) request.get("removed");

                        String[] participantIds = new String[removed.length()];

                        List<Participant> removedMembers = new ArrayList<>();

                        ChatMessage conversation = db.getConversation(conversationId,
                                client.getProjectId());

                        // The list stays null when the conversation is not stored locally. Pruning
                        // is then skipped, but the participant rows are still deleted by id.
                        List<Participant> participants = null;
                        if (conversation != null) {
                            participants = conversation.getParticipants();
                        }

                        boolean isMyself = false;

                        for (int i = 0; i < removed.length(); i++) {
                            JSONObject participant = removed.getJSONObject(i);
                            String userId = participant.getString("user");
                            // The flag records whether the local user is among those removed. It
                            // is used below to set the conversation's version to 1.
                            if (userId.equals(client.getProjectId())) {
                                isMyself = true;
                            }
                            participantIds[i] = userId;

                            String displayName = participant.optString("displayName");
                            String avatarUrl = participant.optString("avatarUrl");

                            Participant p = new Participant(userId);
                            p.setDisplayName(displayName);
                            p.setAvatarUrl(avatarUrl);
                            removedMembers.add(p);

                            // Only the first entry with a matching user id is removed, and the
                            // loop breaks right away so the indexes are not shifted mid-scan.
                            if (participants != null) {
                                for (int x = 0; x < participants.size(); x++) {
                                    if (userId.equals(participants.get(x).getUserId())) {
                                        participants.remove(x);
                                        break;
                                    }
                                }
                            }
                        }

                        db.deleteParticipants(conversationId, participantIds);

                        if (isMyself) {
                            if (conversation != null) {
                                conversation.setVersion(1);
                            }
                        }

                        // The pruned list is written back and the whole row updated, so the stored
                        // conversation matches the deleted participant rows.
                        if (conversation != null) {
                            conversation.setParticipants(participants);
                            db.updateConversationRow(conversation);
                        }

                        // The callback gets the members built from the reply, including any that
                        // were not in the local list.
                        if (callback != null) {
                            callback.onSuccess(removedMembers);
                        }

                        EventBus eventBus = client.getCallHandler();

                        // The UPDATE event is posted after the callback, and it carries the
                        // conversation even when none was stored locally.
                        if (eventBus != null) {
                            eventBus.post(new ConversationEvent(ConversationEvent.EventType.UPDATE,
                                    conversation));
                        }
                    } else {
                        String message = request.getString("message");

                        if (callback != null) {
                            callback.onError(new ChatError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    // A missing field aborts the handler after printing the exception, and the
                    // callback is not called.
                    e.printStackTrace();
                }
            }
        });
    }
}
