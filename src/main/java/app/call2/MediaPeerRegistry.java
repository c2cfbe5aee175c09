/*
 * Holds a room's media peers in a map keyed by track id; adding a peer whose id is already present
 * replaces the earlier one.
 */
package app.call2;

import java.util.HashMap;
import java.util.Map;

public class MediaPeerRegistry {

    public Map<String, MediaPeer> peers = new HashMap<>();

    public MediaPeerRegistry(String roomId) {

    }

    public void addPeer(MediaPeer peer) {
        peers.put(peer.getTrackId(), peer);
    }

    public void removePeer(MediaPeer peer) {
        peers.remove(peer.getTrackId());
    }

}
