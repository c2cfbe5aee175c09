/*
 * Holds one ICE candidate's media id, media line index and candidate text in final fields;
 * toString joins all three with colons.
 */
package app.call;

public class IceCandidateMessage {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidateMessage(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return this.sdpMid + ":" + this.sdpMLineIndex + ":" + this.sdp;
    }

}
