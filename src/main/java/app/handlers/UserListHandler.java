/*
 * Stores a list of user profiles from the server, then releases requests that were waiting on
 * those users. On the client's scheduler it parses the reply and, for an r of 0, upserts each
 * user's display name and avatar in ChatDatabase. It then takes any queue kept for that user in
 * PendingRequests and dispatches each queued ChatRequest again through the session thread's
 * dispatcher. Any other r, or an empty list, changes nothing.
 */
package app.handlers;

import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.ChatClient;
import app.message.Participant;
import app.request.ChatRequest;
import app.sdk.request.PendingRequests;
import app.session.SessionThread;
import storage.ChatDatabase;

public class UserListHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        // Handle user list response
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();

                try {
                    int r = request.getInt("r");
                    
                    // Process only if successful
                    if (r == 0) {
                        JSONArray userArray = (JSONArray) request.get("users");
                        
                        // Process each user in the list
                        if (userArray != null && userArray.length() > 0) {
                            // Users are handled one at a time, so a JSONException on a later
                            // entry, such as a missing userId, stops the loop after earlier users
                            // were saved and their queues dispatched.
                            for (int i = 0; i < userArray.length(); i++) {
                                JSONObject userObj = userArray.getJSONObject(i);
                                
                                String userId = userObj.getString("userId");
                                String name = userObj.optString("displayName");
                                String avatar = userObj.optString("avatarUrl");
                                
                                // Get or create user
                                Participant participant = ChatDatabase.getInstance(client.getContext()).getUser(userId);
                                // The flag records whether the row existed, so the save below
                                // picks update or insert. Name and avatar are overwritten either
                                // way, with blank strings when the fields are absent.
                                boolean participantExists = true;
                                if (participant == null) {
                                    participant = new Participant(userId);
                                    participantExists = false;
                                }
                                
                                // Update participant info
                                participant.setDisplayName(name);
                                participant.setAvatarUrl(avatar);
                                
                                // Save user to local database
                                if (participantExists) {
                                    ChatDatabase.getInstance(client.getContext()).updateUser(participant);
                                } else {
                                    ChatDatabase.getInstance(client.getContext()).insertUser(participant);
                                }

                                // Dispatch requests that were queued for this user
                                Queue<ChatRequest> userRequests = PendingRequests.requestsByUser.get(userId);
                                // The user row is saved before the queue is drained, so
                                // re-dispatched requests run after this user is stored.
                                if (userRequests != null) {
                                    while (!userRequests.isEmpty()) {
                                        // Requests leave the queue in its own order, and each is
                                        // dispatched with the current session thread. The map
                                        // entry is dropped once the queue is empty.
                                        ChatRequest previousRequest = userRequests.remove();
                                        SessionThread thread = client.getSessionHandler();
                                        thread.dispatcher.dispatch(previousRequest, thread);
                                    }
                                    PendingRequests.requestsByUser.remove(userId);
                                }
                            }
                            
                        }
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
