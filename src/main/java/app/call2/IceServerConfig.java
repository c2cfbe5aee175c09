package app.call2;

/**
 * A track's own ICE server settings. Nothing assigns one yet (connections take
 * RoomManager.pendingJoins); MediaPeer.release() releases it with the track.
 */
public class IceServerConfig {

    public void release() {
    }
}
