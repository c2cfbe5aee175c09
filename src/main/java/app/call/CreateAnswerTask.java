/*
 * Wraps one createAnswer call on a WebRtcCall's peer connection as a Runnable so it can be queued
 * on an executor. The answer arrives through the stored observer, and run needs the session's
 * peerConnection, which WebRtcCall.start creates, to exist.
 */
package app.call;

import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;

/**
 * Task that creates an SDP answer on the session's peer connection.
 */
public class CreateAnswerTask implements Runnable {

    public final WebRtcCall session;
    public final SdpObserver observer;
    public final MediaConstraints constraints;

    public CreateAnswerTask(WebRtcCall session, SdpObserver observer, MediaConstraints constraints) {
        this.session = session;
        this.observer = observer;
        this.constraints = constraints;
    }

    @Override
    public void run() {
        session.peerConnection.createAnswer(observer, constraints);
    }
}
