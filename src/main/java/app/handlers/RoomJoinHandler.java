/*
 * Finishes a room join on the client's scheduler. The RoomSession waiting under the reply's
 * requestId is taken out of ChatClient.clientsById first, so only the first reply for that id is
 * processed. On success the session gets its room id, CONNECTED state, permission options and
 * tracks, and each user listed in "users" gets a MediaPeerRegistry holding that user's tracks. The
 * session is then stored in the client's pending-call map by room id before onRoomReady fires. A
 * non-zero "r" goes to onRoomError with the server code.
 */
package app.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call2.MediaPeer;
import app.call2.MediaPeerRegistry;
import app.call2.RoomOptions;
import app.call2.RoomSession;
import app.client.ChatClient;
import app.error.ChatError;
import app.callback.RoomListener;
import app.request.ChatRequest;

public class RoomJoinHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int errorCode = request.getInt("r");
                    int connectId = request.getInt("requestId");
                    RoomSession session = ChatClient.clientsById.get(connectId);
                    if(session == null) {
                        return;
                    }
                    // Removal happens before any field is parsed, so a JSONException later in this
                    // block leaves the session out of the map and its listener is never called.
                    ChatClient.clientsById.remove(Integer.valueOf(connectId));
                    RoomListener listener = session.getListener();
                    if(errorCode == 0) {
                        String roomId = request.getString("roomId");
                        boolean permissionControlRoom = request.getBoolean("permissionControlRoom");
                        boolean permissionPublish = request.getBoolean("permissionPublish");
                        boolean permissionSubscribe = request.getBoolean("permissionSubscribe");
                        // The "record" field feeds setAutoReconnect.
                        boolean reconnect = request.getBoolean("record");
                        JSONArray hosts = (JSONArray) request.get("users");
                        JSONArray publishers = (JSONArray) request.get("tracks");
                        session.setRoomId(roomId);
                        session.setState(RoomSession.RoomState.CONNECTED);
                        session.setAutoReconnect(reconnect);
                        // The options are built for the client's project id and applied through
                        // setScaleMode.
                        RoomOptions options = new RoomOptions(client.getProjectId());
                        options.setPermissionControlRoom(permissionControlRoom);
                        options.setPermissionPublish(permissionPublish);
                        options.setPermissionSubscribe(permissionSubscribe);
                        session.setScaleMode(options);

                        // Maps a publishing user's id to all of that user's tracks; filled in the
                        // publishers loop and read in the hosts loop.
                        Map<String, List<MediaPeer>> registries = new HashMap<>();
                        // group the tracks by the user who publishes them
                        if(publishers != null) {
                            for(int i = 0; i < publishers.length(); i++) {
                                JSONObject publisher = publishers.getJSONObject(i);
                                // Each track is also stored in the session's track map by its
                                // server id, so two entries with the same serverId leave only the
                                // later one there, though both reach the per-user list.
                                MediaPeer channel = new MediaPeer();
                                channel.setClient(client);
                                channel.setTrackId(publisher.getString("serverId"));
                                channel.setAudioEnabled(publisher.getBoolean("audio"));
                                channel.setVideoEnabled(publisher.getBoolean("video"));
                                // The "screen" flag feeds setSpeakerphone; "isPlayer" defaults to
                                // false when absent.
                                channel.setSpeakerphone(publisher.getBoolean("screen"));
                                channel.setPlayer(publisher.optBoolean("isPlayer", false));
                                channel.setUserId(publisher.getString("userPublish"));
                                channel.setMediaId(roomId);

                                session.getTracks().put(channel.getTrackId(), channel);

                                List<MediaPeer> streamList = registries.get(channel.getUserId());
                                if(streamList == null) {
                                    streamList = new ArrayList<>();
                                    registries.put(channel.getUserId(), streamList);
                                }
                                streamList.add(channel);
                            }
                        }

                        // add all media tracks to user's MediaPeerRegistry
                        if(hosts != null) {
                            for(int i = 0; i < hosts.length(); i++) {
                                JSONObject host = hosts.getJSONObject(i);
                                String userId = host.getString("userId");
                                // A listed user without tracks still gets an empty registry, while
                                // tracks whose publisher is not in "users" stay only in the
                                // session's track map.
                                MediaPeerRegistry registry = new MediaPeerRegistry(userId);
                                List<MediaPeer> streams = registries.get(userId);
                                if(streams != null && streams.size() > 0) {
                                    for(int j = 0; j < streams.size(); j++) {
                                        registry.addPeer(streams.get(j));
                                    }
                                }
                                // A duplicate userId in "users" replaces the earlier registry with
                                // a new one holding the same tracks.
                                session.getRegistries().put(userId, registry);
                            }
                        }

                        // Stored only after tracks and registries are filled, so the session found
                        // under the room id is complete when onRoomReady runs.
                        client.getPendingCalls().put(roomId, session);
                        if(listener != null) {
                            listener.onRoomReady(session);
                        }
                    } else {
                        if(listener != null) {
                            ChatError error = new ChatError(errorCode, "Failed to connect the room");
                            listener.onRoomError(session, error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
