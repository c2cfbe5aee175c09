package app.call;

import app.call3.CallSession;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Takes a created local offer or answer, may rewrite its direction and bandwidth lines, then sets
 * it as the local description. Failure and set callbacks do nothing.
 */
public class BandwidthSdpObserver implements SdpObserver {

    public boolean isInitiator;
    public CallSession connection;
    /**
     * 0 leaves direction as created. 1 turns every a=sendrecv into a=sendonly. 2 turns a=sendonly
     * and a=inactive back into a=sendrecv.
     */
    public int sdpMode;

    public BandwidthSdpObserver(boolean isInitiator, CallSession connection) {
        this.isInitiator = isInitiator;
        this.connection = connection;
        this.sdpMode = 0;
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        // Runs on the client's scheduler. The call state is read again there, and the description
        // is dropped if the call has no peer any more.
        connection.getClient().getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                final WebRtcCall mPeer = connection.getPeer();

                if (mPeer == null)
                    return;
                SessionDescription sdfinal = sessionDescription;
                    if (sdpMode == 1) {
                        String sdp = sessionDescription.description;
                        // String replace hits every occurrence, at session level and in each media
                        // block alike.
                        sdp = sdp.replace("a=sendrecv", "a=sendonly");
                        sdfinal = new SessionDescription(sessionDescription.type, sdp);
                    } else if (sdpMode == 2) {
                        String sdp = sessionDescription.description;
                        sdp = sdp.replace("a=sendonly", "a=sendrecv");
                        sdp = sdp.replace("a=inactive", "a=sendrecv");
                        sdfinal = new SessionDescription(sessionDescription.type, sdp);
                    }

                    // Limit video and audio initial bitrates only if needed
                    if (connection.getMaxBitrate() > 0 || connection.getVideoBitrate() > 0) {
                        SessionDescription sd = sdfinal;
                        SessionDescription.Type type = sd.type;
                        String sdp = sd.description;
                    /* Below value will be set as b=AS:xxx under specific media block of SDP in following format
                       (example; changed audio and video to 400 and 500kbps respectively)

                       a=rtpmap:126 telephone-event/8000
                       b=AS:30 ==> replace to b=AS:400 for audio
                       a=ssrc:1467009339 cname:5WfSn6RQXSY9ymfF

                       a=rtpmap:99 VP8/90000
                       b=AS:125 ==> replace to b=AS:500 for video
                       a=rtcp-fb:99 ccm fir
                     */

                        int maxbitrate = connection.getMaxBitrate();
                        int curSpeed = connection.getVideoBitrate();

                        // maxBitrate goes to the audio block and videoBitrate to the video block.
                        // A value of 0 or less leaves that block alone.
                        sdp = getUpdateSDP(sdp, maxbitrate, curSpeed);
                        sd = new SessionDescription(type, sdp);
                        sdfinal = sd;
                    }

                    // Stored before the set so LocalDescriptionObserver.onSetSuccess can send this
                    // exact text.
                    mPeer.sessionDescription = sdfinal;
                    // isOffer true makes the observer send the description once it is set,
                    // whatever its type. receiveMedia gets isInitiator.
                    LocalDescriptionObserver obs = new LocalDescriptionObserver(true, isInitiator, connection);
                    mPeer.peerConnection.setLocalDescription(obs, sdfinal);
            }
        });
    }

    // Method to update and get SDP to an appropriate settings
    // SDP string will be like below, with both audio and video
    /* like below
                 v=0
                o=32565 1498798347112 1498798347112 IN IP4
                s=-
                i=connree
                c=IN IP4
                t=0 0
                a=sendrecv
                a=max-message-size:262144
                a=x-dimensions:320,240
                m=audio 50362 RTP/SAVPF 126
                a=rtpmap:126 telephone-event/8000
                b=AS:30
                a=rtcp-mux
                a=ssrc:1467009339 cname:5WfSn6RQXSY9ymfF
                a=ssrc:1467009339 msid:- 58486cc9-f568-4d5e-9083-61125d744c56-8
                a=ssrc:1467009339 mslabel:-
                a=ssrc:1467009339 label:58486cc9-f568-4d5e-9083-61125d744c56-8
                a=fmtp:126 0-15
                m=video 50362 RTP/SAVPF 99
                a=mid:v01
                a=rtpmap:99 VP8/90000
                b=AS:125
                a=rtcp-fb:99 ccm fir
                a=rtcp-fb:99 nack
                a=rtcp-fb:99 nack pli
                a=rtcp-fb:99 goog-remb
                a=extmap:2 urn:ietf:params:rtp-hdrext:toffset
                a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time
                a=rtcp-mux
                a=ssrc:3649046742 cname:5WfSn6RQXSY9ymfF
                a=ssrc:3649046742 msid:- 8e8a8587-fb75-4517-9913-48d7fdce2d90-10
                a=ssrc:3649046742 mslabel:-
                a=ssrc:3649046742 label:8e8a8587-fb75-4517-9913-48d7fdce2d90-10
                a=ssrc:3649046742 mslabel:-
                a=ssrc:3649046742 label:8e8a8587-fb75-4517-9913-48d7fdce2d90-10
    */

    private String getUpdateSDP(String strSDP, int nAudioKbps, int nVideoKbps) {

        // Inserts b=AS:<kbps> as the first line after each chosen m= line and any i= or c= lines
        // that follow it, replacing a b=AS line already there. Null input gives an empty string.
        // For example, 400 and 500 give "b=AS:400\r\n" and "b=AS:500\r\n".
        String strAddAudio = "b=AS:" + String.valueOf(nAudioKbps) + "\r\n";
        String strAddVideo = "b=AS:" + String.valueOf(nVideoKbps) + "\r\n";

        String strNewSDP = "";
        if (strSDP == null)
            return strNewSDP;
        boolean bHasAudio = false;
        boolean bHasVideo = false;
        int nAudioStartNo = 0;
        int nVideoStartNo = 0;

        // Lines must be CRLF separated. An SDP using bare \n stays one line, no m= line is found,
        // and the result is empty.
        String[] strLines = strSDP.split("\r\n");

        int nIndex = 0;
        // Set index to start of media block
        for (nIndex = 0; nIndex < strLines.length; nIndex++) {
            String strLine = strLines[nIndex];

            // Find audio block start, past any i= and c= lines
            if (nAudioKbps > 0 && strLine.startsWith("m=audio")) {
                bHasAudio = true;
                // The start stays just after the m= line unless a line other than i= or c= follows
                // it.
                nAudioStartNo = nIndex + 1;
                for (int nLine = nIndex + 1; nLine < strLines.length; nLine++) {
                    String strNext = strLines[nLine];
                    if (strNext.startsWith("i=") || strNext.startsWith("c="))
                        continue;
                    nAudioStartNo = nLine;
                    break;
                }
                // With no video limit the first m=audio is used. With both limits the scan runs
                // on, so the last m=audio and the last m=video win.
                if (nVideoKbps == 0) break;
            }

            // Find video block start, past any i= and c= lines
            if (nVideoKbps > 0 && strLine.startsWith("m=video")) {
                bHasVideo = true;
                nVideoStartNo = nIndex + 1;
                for (int nLine = nIndex + 1; nLine < strLines.length; nLine++) {
                    String strNext = strLines[nLine];
                    if (strNext.startsWith("i=") || strNext.startsWith("c="))
                        continue;
                    nVideoStartNo = nLine;
                    break;
                }
                if (nAudioKbps == 0) break;
            }
        }

        // Both audio and video exist
        if (bHasAudio && bHasVideo) {
            // Assume the order
            boolean bAudioFirst = true;
            // Video first ?
            if (nAudioStartNo > nVideoStartNo) {
                // Swaps so nAudioStartNo holds the earlier block, with nIndex as the temporary.
                // From here the audio names mean the first block, and bAudioFirst picks which
                // bitrate goes where.
                nIndex = nAudioStartNo;
                nAudioStartNo = nVideoStartNo;
                nVideoStartNo = nIndex;
                bAudioFirst = false; // Correct the order
            }

            // Copy portion till audio block start
            for (nIndex = 0; nIndex < nAudioStartNo; nIndex++) {
                strNewSDP += strLines[nIndex] + "\r\n";
            }

            // Skip b=AS:xxx if any
            if (nAudioStartNo < strLines.length && strLines[nAudioStartNo].startsWith("b=AS:")) {
                nAudioStartNo++;
            }

            // Inser audio with new bitrate
            if (bAudioFirst)
                strNewSDP += strAddAudio;
            else strNewSDP += strAddVideo;

            // Copy portion to video block start
            for (nIndex = nAudioStartNo; nIndex < nVideoStartNo; nIndex++) {
                strNewSDP += strLines[nIndex] + "\r\n";
            }

            // When the later block starts past the last line, its b=AS is appended without a line
            // break.
            if (nVideoStartNo < strLines.length) {
                // skip b=AS:xxx if any
                if (strLines[nVideoStartNo].startsWith("b=AS:")) {
                    nVideoStartNo++;
                }

                // Insert video with new bitrate
                if (bAudioFirst)
                    strNewSDP += strAddVideo;
                else strNewSDP += strAddAudio;

                // remaining video block
                for (nIndex = nVideoStartNo; nIndex < strLines.length - 1; nIndex++) {
                    strNewSDP += strLines[nIndex] + "\r\n";
                }
                // The last line is copied without \r\n, so a trailing CRLF in the input is not
                // kept.
                strNewSDP += strLines[strLines.length - 1];
            } else {
                // The media line is the last line
                if (bAudioFirst)
                    strNewSDP += "b=AS:" + nVideoKbps;
                else strNewSDP += "b=AS:" + nAudioKbps;
            }
        } else if (bHasAudio) {
            // Audio exists and video may not exists

            // Copy portion till audio block start
            for (nIndex = 0; nIndex < nAudioStartNo; nIndex++) {
                strNewSDP += strLines[nIndex] + "\r\n";
            }

            if (nAudioStartNo < strLines.length) {
                // Skip b=AS:xxx if any
                if (strLines[nAudioStartNo].startsWith("b=AS:")) {
                    nAudioStartNo++;
                }

                // Inser audio with new bitrate
                strNewSDP += strAddAudio;

                // remaining audio block and possibly video blocks
                for (nIndex = nAudioStartNo; nIndex < strLines.length - 1; nIndex++) {
                    strNewSDP += strLines[nIndex] + "\r\n";
                }
                strNewSDP += strLines[strLines.length - 1];
            } else {
                // The media line is the last line
                strNewSDP += "b=AS:" + nAudioKbps;
            }
        } else if (bHasVideo) {
            // Video exists and audio may not exists

            // Copy portion till video block start
            for (nIndex = 0; nIndex < nVideoStartNo; nIndex++) {
                strNewSDP += strLines[nIndex] + "\r\n";
            }

            if (nVideoStartNo < strLines.length) {
                // Skip b=AS:xxx if any
                if (strLines[nVideoStartNo].startsWith("b=AS:")) {
                    nVideoStartNo++;
                }

                // Insert video with new bitrate
                strNewSDP += strAddVideo;

                // remaining video block
                for (nIndex = nVideoStartNo; nIndex < strLines.length - 1; nIndex++) {
                    strNewSDP += strLines[nIndex] + "\r\n";
                }

                strNewSDP += strLines[strLines.length - 1];
            } else {
                // The media line is the last line
                strNewSDP += "b=AS:" + nVideoKbps;
            }
        }


        // Empty when none of the wanted m= lines was found.
        return strNewSDP;
    }

    @Override
    public void onSetSuccess() {

    }

    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onSetFailure(String s) {

    }
}
