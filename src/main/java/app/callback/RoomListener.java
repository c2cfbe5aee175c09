/*
 * Callbacks over one room session's life, in the order a session moves through them: ready,
 * members joining and leaving, their tracks added and removed, messages tagged with the sending
 * member, errors, and closing.
 */
package app.callback;

import org.json.JSONObject;

import app.call2.MediaPeer;
import app.call2.MediaPeerRegistry;
import app.call2.RoomSession;
import app.error.ChatError;

/**
 * Events of one joined room.
 */
public interface RoomListener {
    void onRoomReady(RoomSession room);

    void onRoomJoined(RoomSession room, MediaPeerRegistry user);

    void onRoomLeft(RoomSession room, MediaPeerRegistry user);

    void onTrackAdded(RoomSession room, MediaPeer track);

    void onTrackRemoved(RoomSession room, MediaPeer track);

    void onRoomMessage(RoomSession room, JSONObject message, MediaPeerRegistry from);

    void onRoomError(RoomSession room, ChatError error);

    void onRoomClosed(RoomSession room);
}
