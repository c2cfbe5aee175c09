package app.call3;

import android.content.Context;

import app.call.BandwidthSdpObserver;
import app.call.IceCandidateMessage;
import app.call.LabeledValue;
import app.call.SignalingMessage;
import app.call.StringPair;
import app.call.WebRtcCall;
import video.VideoSinkHandle;
import app.callback.ActionCallback;
import app.request.ChatRequest;
import app.protocol.ChatRequestType;
import app.client.ChatClient;
import app.core.ClientException;
import app.sdk.request.LocalStore;
import request.RequestLimits;
import app.sdk.request.RequestRegistry;
import app.sdk.request.RequestUtils;
import app.util.SdpConstraintsUtil;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

/**
 * Manages one voice/video call session.
 */
public class CallSession {

    // ── Call state enum ───────────────────────────────────────────────
    public enum CallState {
        /**
         * Each code is stored as a short, covering 0 to 4.
         */
        CALLING(0), RINGING(1), ANSWERED(2), BUSY(3), ENDED(4);


        public final short code;

        CallState(int c) {
            this.code = (short) c;
        }

        public short getCode() {
            return code;
        }
    }

    // ── Connection state enum ─────────────────────────────────────────
    public enum ConnectionState{
        CONNECTED(0), DISCONNECTED(1);

        public final short code;
        ConnectionState(int code){
            this.code = (short) code;
        }

        public short getCode() {
            return code;
        }


    }

    // ── Stats callback interface ──────────────────────────────────────

    public interface StatsCallback {
        void onStats(StatsSnapshot snapshot);
    }

    // ── Stats snapshot model ──────────────────────────────────────────

    public static class StatsSnapshot {
        public int bytesReceived;
        public int videoBytesReceived;
        public int packetsLost;
        public long timestamp;
    }

    // ── Event listener interface ──────────────────────────────────────

    public interface CallListener {
        void onCallStateChanged(CallSession session, CallState state,
                                String callerName, int mediaType, String customData);

        void onCallStatus(CallSession session, CallState state, String message);

        void onConnectionChanged(CallSession session, ConnectionState state);

        void onStreamAdded(CallSession session);

        void onSignal(CallSession session, JSONObject data);

        void onError(CallSession session, int errorCode, String message);

        void onLocalStream(CallSession session);
    }

    // ── Fields ────────────────────────────────────────────────────────

    public Context context;
    public CallListener listener;
    public ChatClient client;

    // ── Peer-connection observer (receives callbacks from WebRtcCall) ──

    public WebRtcCall.SessionListener peerObserver = new WebRtcCall.SessionListener() {

        @Override
        public void onIceCandidate(IceCandidateMessage candidate) {
            try {
                JSONObject candidatePayload = new JSONObject();
                candidatePayload.put("sdpMid", candidate.sdpMid);
                candidatePayload.put("sdpMLineIndex", candidate.sdpMLineIndex);
                candidatePayload.put("candidate", candidate.sdp);

                ChatRequest iceMsg =
                        new ChatRequest(ChatRequestType.CALL_SDP_CANDIDATE);
                iceMsg.put("callId", callId);
                // Request ids come from one counter shared across sessions. The increment is
                // locked so that no two requests get the same id.
                synchronized (RequestRegistry.lock) {
                    iceMsg.put("requestId", ++RequestRegistry.requestCounter);
                }
                iceMsg.put("type", "candidate");
                iceMsg.put("data", candidatePayload);

                // Before the call reaches status 1000 the candidate is always sent. From 1000 on
                // it is sent only while the client reports a connection, and otherwise it is
                // dropped.
                if (statusCode < 1000) {
                    client.getEventBus().post(iceMsg);
                } else if (client.isConnected()) {
                    client.getEventBus().post(iceMsg);
                }
                // else: client not connected, the candidate is dropped
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onSessionDescription(SignalingMessage sdp) {
            try {
                JSONObject sdpPayload = new JSONObject();
                sdpPayload.put("sdp", sdp.description);
                if (sdp.type == SignalingMessage.SessionType.OFFER) {
                    sdpPayload.put("type", "offer");
                } else if (sdp.type == SignalingMessage.SessionType.ANSWER) {
                    sdpPayload.put("type", "answer");
                } else if (sdp.type == SignalingMessage.SessionType.PRANSWER) {
                    sdpPayload.put("type", "pranswer");
                }

                ChatRequest sdpMsg =
                        new ChatRequest(ChatRequestType.CALL_SDP_CANDIDATE);
                sdpMsg.put("callId", callId);
                sdpMsg.put("data", sdpPayload);
                synchronized (RequestRegistry.lock) {
                    sdpMsg.put("requestId", ++RequestRegistry.requestCounter);
                }
                sdpMsg.put("type", "sdp");

                client.getEventBus().post(sdpMsg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onConnectionStateChange(String peerId,
                                            WebRtcCall.SessionListener.ConnectionState state) {
            if (state == WebRtcCall.SessionListener.ConnectionState.CONNECTED) {
                // Only a call answered here (status 200) moves to 1000 on connect. Any other
                // status, such as 180, is left unchanged. Reaching 1000 makes hangup send a stop
                // instead of a 486.
                if (statusCode == 200) {
                    setStatusCode(1000);
                }
                if (listener != null) {
                    listener.onConnectionChanged(CallSession.this, CallSession.ConnectionState.CONNECTED);
                }
            }
            if (state == WebRtcCall.SessionListener.ConnectionState.DISCONNECTED) {
                if (listener != null) {
                    listener.onConnectionChanged(CallSession.this, CallSession.ConnectionState.DISCONNECTED);
                }
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // The stream is stored before the listener is told, so the listener can read
            // remoteStream.
            remoteStream = stream;
            if (listener != null) {
                listener.onStreamAdded(CallSession.this);
            }
            // The current micMuted value is reapplied to the new peer's audio, the same call
            // that setMicMuted makes.
            peer.setAudioMuted(micMuted);
        }

    };

    // ── Callback hooks (override in subclass) ─────────────────────────

    public void onStreamAdded(MediaStream stream) {
    }

    public void onRemoteStreamRemoved(MediaStream stream) {
    }

    public void onDataChannelMessage(String msg) {
    }

    public void onCustomMessage(String msg) {
    }

    // ── Constructors ──────────────────────────────────────────────────

    /**
     * Outgoing call session.
     */
    public CallSession(ChatClient client, String fromNum, String toNum) {
        this.context = client.getContext();
        this.client = client;
        this.fromNumber = fromNum;
        this.toNumber = toNum;
        // Only this constructor sets isOutgoing. Incoming sessions keep the default false, which
        // hangup uses to choose between reject and stop.
        this.isOutgoing = true;
    }

    /**
     * Incoming call session — registers this session's callId with the client immediately.
     */
    public CallSession(ChatClient client, String callId, String fromNum, String toNum) {
        this.callId = callId;
        this.context = client.getContext();
        this.client = client;
        this.fromNumber = fromNum;
        this.toNumber = toNum;
        // The incoming session is registered under its callId at construction. release(false)
        // keeps this entry, while hangup removes it.
        client.getUserHandlers().put(callId, this);
    }

    // ── Public API —— ─────────────────────────────────────────────────

    public void startCall() {
        if (client == null) {
            throw new ClientException("MilatroClient is null");
        }
        client.getScheduler().execute(() -> {
            // The call starts only while isRegistering() is true. Otherwise the listener gets
            // error -1 and nothing is sent.
            if (!client.isRegistering()) {
                if (listener != null) {
                    listener.onError(CallSession.this, -1,
                            "MilatroClient has not been connected yet.");
                }
                return;
            }

            synchronized (RequestRegistry.lock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            // The session is registered under the new request id before the start request is sent.
            client.getCallHandlers().put(requestId, CallSession.this);

            ChatRequest startReq = new ChatRequest(ChatRequestType.CALL_START);
            startReq.put("requestId", getRequestId());
            startReq.put("toNumber", getToNumber());
            startReq.put("fromNumber", getFromNumber());
            startReq.put("video", isVideoEnabled());
            if(getCustomData() != null)
                startReq.put("custom", getCustomData());
            if(client.getEventBus() != null){
                client.getEventBus().post(startReq);
            }
        });
    }

    public void ringCall(ActionCallback callback) {
        if (client == null) {
            throw new ClientException("MilatroClient is null");
        }

        client.getScheduler().execute(() -> {
            synchronized (RequestRegistry.lock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            // The callback is stored under the request id before the 180 state is sent.
            RequestRegistry.callbacks.put(requestId, callback);

            // ── Send call state update ─────────────────────────────────
            RequestUtils.sendCallState(client, requestId, callId, 180);

            // ── Mark as ringing and start peer connection ──────────────
            statusCode = 180;
            // Media info is looked up by callId. If none is present, no peer is created, but the
            // status still becomes 180.
            ChatRequest mediaMsg = client.getMediaHandlers().get(callId);
            if (mediaMsg != null) {
                try {
                    mediaMsg.parse();
                    boolean fromInternal = mediaMsg.getBoolean("fromInternal");
                    JSONArray iceJsonArray = (JSONArray) mediaMsg.get("iceServers");
                    LinkedList<LabeledValue> iceServers = new LinkedList<>();
                    // Every ICE server entry needs "urls", "username" and "credential". A missing
                    // key throws, and then no peer is created and the listener gets error -1.
                    for (int i = 0; i < iceJsonArray.length(); i++) {
                        JSONObject iceObj = iceJsonArray.getJSONObject(i);
                        iceServers.add(new LabeledValue(
                                iceObj.getString("urls"),
                                iceObj.getString("username"),
                                iceObj.getString("credential")));
                    }
                    // The speaker is on unless the call is marked fromInternal.
                    setSpeakerOn(!fromInternal);
                    peer = new WebRtcCall(
                            CallSession.this, iceServers, CallSession.this.peerObserver);
                    peer.start(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onError(CallSession.this, -1, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Signals that the local user declined the incoming call.
     */
    public void rejectCall() {
        if (client == null) {
            throw new ClientException("MilatroClient is null");
        }
        client.getScheduler().execute(() -> {
            synchronized (RequestRegistry.lock) {
                requestId = ++RequestRegistry.requestCounter;
                RequestUtils.sendCallState(client, requestId, callId, 486);
            }
            statusCode = 486;
        });
    }

    /**
     * Ends the call: stops all timers, tells the server (reject or stop,
     * depending on direction and state), and releases all resources.
     */
    public void hangUp() {
        if (client == null) {
            throw new ClientException("MilatroClient is null");
        }
        client.getScheduler().execute(() -> {
            // Both timers are stopped before the peer is released, so that no poll or stats tick
            // reaches a peer that is being torn down. A java.util.Timer that is not cancelled
            // keeps its thread alive.
            stopTimers();
            if (client == null) {
                throw new ClientException("MilatroClient has not been initialized.");
            }
            if (callId != null) {
                if (serverCallId != null) {
                    String dedupKey = callId + serverCallId;
                    client.getSdpCallbacks().remove(dedupKey);
                    client.getPendingMessages().remove(dedupKey);
                }
                client.getMediaHandlers().remove(callId);
                if (!answeredElsewhere) {
                    // Status 486 is sent by rejectCall, and 487 is set at the end of hangup. In
                    // those states and in 603 nothing more goes to the server, so a second hangup
                    // sends no second message.
                    if (statusCode != 486 && statusCode != 603 && statusCode != 487) {
                        // an unanswered incoming call is rejected, anything else is stopped
                        if (!isOutgoing && statusCode != 1000 && statusCode != 200) {
                            int rejectId;
                            synchronized (RequestRegistry.lock) {
                                rejectId = ++RequestRegistry.requestCounter;
                                requestId = rejectId;
                            }
                            RequestUtils.sendCallState(client, rejectId, callId, 486);
                        } else {
                            RequestUtils.sendCallStop(client, callId);
                        }
                    }
                }
                client.getUserHandlers().remove(callId);
            }
            // 487 marks the session as ended for any later hangup or answerCall.
            statusCode = 487;
            callState = CallState.ENDED;
            if (peer != null) {
                peer.release(true);
                peer = null;
            }
            if (localRenderer != null) {
                localRenderer.release();
                localRenderer = null;
            }
            if (localVideoSink != null) {
                localVideoSink.dispose();
                localVideoSink = null;
            }
            if (remoteRenderer != null) {
                remoteRenderer.release();
                remoteRenderer = null;
            }
            if (remoteVideoSink != null) {
                remoteVideoSink.dispose();
                remoteVideoSink = null;
            }
            // This runs after the stats timer is stopped, so statsLog no longer grows while it is
            // stored and uploaded.
            flushStats();
        });
    }

    public void answerCall() {
        if (client == null) {
            throw new ClientException("MilatroClient is null");
        }
        client.getScheduler().execute(() -> {
            if (!client.isRegistering()) {
                if (listener != null) {
                    listener.onError(CallSession.this, -1,
                            "MilatroClient has not been connected yet.");
                }
                return;
            }
            // Answering is refused with error -2 when the call was answered elsewhere. An ended
            // call only re-reports ENDED.
            if (answeredElsewhere) {
                if (listener != null) {
                    listener.onError(CallSession.this, -2,
                            "This call is answered from another device.");
                }
                return;
            }
            if (callState == CallState.ENDED) {
                if (listener != null) {
                    listener.onCallStateChanged(CallSession.this, CallState.ENDED,
                            "Ended", -1, "");
                }
                return;
            }

            synchronized (RequestRegistry.lock) {
                requestId = ++RequestRegistry.requestCounter;
            }

            // Status 200 is set before the state is sent. A later CONNECTED event turns it into
            // 1000.
            statusCode = 200;
            callState = CallState.ANSWERED;

            RequestUtils.sendCallState(client, requestId, callId, 200);

            if (listener != null) {
                listener.onCallStateChanged(CallSession.this, CallState.ANSWERED,
                        "Starting", -1, "");
            }

            // The key is a plain concatenation, e.g. callId "c1" and serverCallId "s9" give
            // "c1s9". It must match the key under which the offer and the queued candidates were
            // stored.
            String sdpKey = callId + serverCallId;

            StringPair offerEntry = client.getSdpCallbacks().get(sdpKey);
            // peer is created in ringCall, so a stored offer is applied only if that step ran. The
            // entry is removed after applying, so it is applied only once.
            if (offerEntry != null && peer != null) {
                try {
                    JSONObject offerData = new JSONObject(offerEntry.value);
                    peer.applyRemoteDescription(CallSession.this, offerData);
                    client.getSdpCallbacks().remove(sdpKey);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // Queued remote candidates are drained only after the remote description is set,
            // because WebRTC needs a remote description before it accepts candidates. A candidate
            // that fails to parse is skipped and the rest are still added.
            if (iceQueued) {
                LinkedBlockingQueue<StringPair> pending =
                        client.getPendingMessages().get(sdpKey);
                if (pending != null && peer != null) {
                    while (!pending.isEmpty()) {
                        StringPair queued = pending.poll();
                        try {
                            JSONObject candData = new JSONObject(queued.value);
                            peer.addRemoteCandidate(candData);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // skipPolling turns off stall detection only. Stats reporting still starts.
            if (!skipPolling) {
                startPolling();
            }

            startStatsReporting();
        });
    }

    /** Polling timer for connection-stall detection. */
    public void startPolling() {
        if (checkTimer != null) {
            checkTimer.cancel();
        }
        checkTimer = new Timer();
        checkTask = new TimerTask() {
            @Override
            public void run() {
                forwardToPeer(new StatsCallback() {
                    @Override
                    public void onStats(StatsSnapshot snapshot) {
                        long receivedNow = snapshot.bytesReceived;
                        long delta = receivedNow - lastBytes;
                        lastBytes = receivedNow;

                        // A tick counts as stalled when no new bytes arrived (a drop also counts),
                        // the client is connected and restart is not paused. Any tick with
                        // progress resets the count.
                        if (delta <= 0L
                                && client != null
                                && client.isConnected()
                                && !restartPaused) {
                            stalledCount++;
                            // The count must exceed the limit. With maxStalledChecks 5, an ICE
                            // restart fires on the 6th consecutive stalled second and the count
                            // starts again from 0.
                            if (stalledCount > RequestLimits.maxStalledChecks) {
                                stalledCount = 0;
                                restartIce();
                            }
                        } else {
                            stalledCount = 0;
                        }
                    }

                });
            }
        };
        // The first tick runs at once and then one runs every 1000 ms on the Timer thread.
        // forwardToPeer moves the stats request onto the scheduler.
        checkTimer.schedule(checkTask, 0L, 1000L);
    }

    /** Periodic stats reporter. */
    public void startStatsReporting() {
        // The log is replaced on every start, so samples from an earlier run that were not flushed
        // are discarded.
        statsLog = new JSONArray();
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        statsTimer = new Timer();
        statsTask = new TimerTask() {
            @Override
            public void run() {
                forwardToPeer(new StatsCallback() {
                    @Override
                    public void onStats(StatsSnapshot snapshot) {
                        try {
                            JSONObject metrics = new JSONObject();
                            metrics.put("bytesReceived", (long) snapshot.bytesReceived);
                            JSONObject record = new JSONObject();
                            // Each record has the form {"<timestamp>": {"bytesReceived": n}}, one
                            // per 3000 ms tick.
                            record.put(String.valueOf(snapshot.timestamp), metrics);
                            statsLog.put(record);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                });
            }
        };
        statsTimer.schedule(statsTask, 0L, 3000L);
    }

    /** Requests the peer-connection stats on the client's scheduler thread. */
    public void forwardToPeer(StatsCallback callback) {
        if (client == null) {
            throw new ClientException("MilatroClient is null");
        }
        client.getScheduler().execute(() -> {
            if (peer != null) {
                peer.collectStats(callback);
            }
        });
    }

    /** Returns the peer-connection handle, or null if not yet established. */
    public WebRtcCall getPeer() {
        return peer;
    }

    public void flushStats() {
        // With no samples or no callId there is nothing to store or upload.
        if (statsLog == null || statsLog.length() == 0 || callId == null) {
            return;
        }
        LocalStore store = LocalStore.getInstance(context);
        String saved = store.getString("stats");
        try {
            // {callId: statsLog} is appended to the array already stored under "stats". Stored
            // text that is not a JSON array throws, and then nothing is saved or sent.
            JSONObject statHis = new JSONObject();
            statHis.put(callId, statsLog);
            JSONArray statsArray;
            if (saved != null && saved.length() > 0) {
                statsArray = new JSONArray(saved);
            } else {
                statsArray = new JSONArray();
            }
            statsArray.put(statHis);
            LocalStore.getInstance(context).putString("stats",
                    statsArray.toString());

            int chunkSize = 60;
            // A log of up to 60 entries is sent in one piece.
            if (statsLog.length() <= chunkSize) {
                RequestUtils.sendCallTraceLog(context, client.getServerAddress(),
                        callId, client.getDeviceId(), statsLog);
            } else {
                // Chunks are sent when idx is a nonzero multiple of 60 and at the last entry. With
                // 150 entries that gives chunks of 61 (idx 0–60), 60 (61–120) and 29 (121–149).
                JSONArray chunk = new JSONArray();
                for (int idx = 0; idx < statsLog.length(); idx++) {
                    chunk.put(statsLog.getJSONObject(idx));
                    if ((idx > 0 && idx % chunkSize == 0)
                            || idx == statsLog.length() - 1) {
                        RequestUtils.sendCallTraceLog(context, client.getServerAddress(),
                                callId, client.getDeviceId(), chunk);
                        chunk = new JSONArray();
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /** Cancels the stall-check and stats timers and their tasks. */
    private void stopTimers() {
        if (statsTask != null) {
            statsTask.cancel();
            statsTask = null;
        }
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    /**
     * Stops the polling timer, releases peer connection and renderer resources,
     * and removes this session from the client's user handlers if requested.
     */
    public void release(boolean removeHandler) {
        stopTimers();
        if (client == null) {
            throw new ClientException("MilatroClient has not been initialized.");
        }
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }

        if (callId != null) {
            // Stored SDP and candidate entries are removed only when serverCallId is non-empty.
            if(serverCallId != null && serverCallId.length() > 0){
                String dedupKey = callId + serverCallId;
                client.getSdpCallbacks().remove(dedupKey);
                client.getPendingMessages().remove(dedupKey);
            }
            client.getMediaHandlers().remove(callId);
            // When removeHandler is false, the session stays registered under its callId.
            if (removeHandler) {
                client.getUserHandlers().remove(callId);
            }
        }

        if(peer != null){
            peer.release(true);
            peer = null;
        }

        if(localRenderer != null){
            localRenderer.release();
            localRenderer = null;
        }

        if(localVideoSink != null){
            localVideoSink.dispose();
            localVideoSink = null;
        }

        if(remoteRenderer != null){
            remoteRenderer.release();
            remoteRenderer = null;
        }

        if(remoteVideoSink != null){
            remoteVideoSink.dispose();
            remoteVideoSink = null;
        }
        flushStats();
    }

    public void setEglContext(EglBase.Context ctx) {
        this.eglContext = ctx;
    }

    public void setVideoEnabled(boolean enable) {
        this.videoEnabled = enable;
    }

    public boolean isVideoEnabled() {
        return this.videoEnabled;
    }

    public void setSpeakerOn(boolean enable) {
        this.speakerOn = enable;
    }

    public boolean isSpeakerOn() {
        return this.speakerOn;
    }

    public void setMicMuted(boolean bool) {
        if (client == null) {
            throw new ClientException("MilatroClient is null");
        }
        client.getScheduler().execute(() -> {
            micMuted = bool;
            if (peer != null) {
                peer.setAudioMuted(micMuted);
            }
        });
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public boolean isRemoteVideoEnabled() {
        return this.remoteVideoEnabled;
    }

    public void setRemoteVideoEnabled(boolean b) {
        this.remoteVideoEnabled = b;
    }

    // set a new ICE restart request
    public void restartIce() {
        // peer is read once into a local. A null peer means there is nothing to restart.
        WebRtcCall call = peer;
        if(call == null)
            return;
        // Offer constraints are built only when missing, and video reception follows
        // isVideoEnabled at that moment. IceRestart is added on every call.
        if (call.mediaConstraints == null) {
            call.mediaConstraints = new MediaConstraints();
            SdpConstraintsUtil.addConstraint("OfferToReceiveAudio", "true", call.mediaConstraints.mandatory);
            if (call.callHost.isVideoEnabled()) {
                SdpConstraintsUtil.addConstraint("OfferToReceiveVideo", "true", call.mediaConstraints.mandatory);
            } else {
                SdpConstraintsUtil.addConstraint("OfferToReceiveVideo", "false", call.mediaConstraints.mandatory);
            }
        }
        SdpConstraintsUtil.addConstraint("IceRestart", "true", call.mediaConstraints.mandatory);
        // These flags are cleared before the new offer is created.
        call.callHost.setRestartPaused(false);
        call.callHost.setIceQueued(false);
        BandwidthSdpObserver offerObserver = new BandwidthSdpObserver(true, call.callHost);
        call.peerConnection.createOffer(offerObserver, call.mediaConstraints);
    }

    public String getCallerName() {
        return callerName;
    }

    public void setCallerName(String name) {
        this.callerName = name;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getRequestId(){
        return requestId;
    }

    public void setPeer(WebRtcCall webRtcCall) {
        this.peer = webRtcCall;
    }

    public boolean isLocalMediaReady() {
        return this.hasLocalMedia;
    }

    public void setLocalMediaReady(boolean ready) {
        this.hasLocalMedia = ready;
    }

    public void setAnsweredElsewhere(boolean b) {
        this.answeredElsewhere = b;
    }

    public boolean isAnsweredElsewhere() {
        return this.answeredElsewhere;
    }

    public boolean isOutgoing() {
        return isOutgoing;
    }

    public void setOutgoing(boolean outgoing) {
        isOutgoing = outgoing;
    }

    public int getStatusCode() {
        return statusCode;
    }
    public void setStatusCode(int code){
        this.statusCode = code;
    }
    public String getCallId() {
        return callId;
    }

    public void setCallId(String id) {
        this.callId = id;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String data) {
        this.customData = data;
    }

    public String getFromNumber() {
        return fromNumber;
    }

    public String getToNumber() {
        return toNumber;
    }

    public String getServerCallId() {
        return serverCallId;
    }

    public void setServerCallId(String id) {
        this.serverCallId = id;
    }

    public ChatClient getClient() {
        return this.client;
    }

    public Context getContext() {
        return context;
    }

    public CallListener getListener() {
        return listener;
    }

    public int getQualityLevel() {
        return this.qualityLevel;
    }

    public void setSkipPolling(boolean bool) {
        this.skipPolling = bool;
    }
    public boolean isSkipPolling() {
        return skipPolling;
    }

    public void setIceQueued(boolean bool) {
        this.iceQueued = bool;
    }
    public boolean isIceQueued() {
        return iceQueued;
    }

    public void setRestartPaused(boolean bool) {
        this.restartPaused = bool;
        this.renegotiating = bool;
    }
    public boolean isRenegotiating() {
        return renegotiating;
    }

    public void setCallState(CallState state){
        this.callState = state;
    }

    public int getMaxBitrate() {
        return this.maxBitrate;
    }

    public int getVideoBitrate() {
        return this.videoBitrate;
    }

    /**
     * Sets the call state listener for this session.
     * Runs on the client's scheduler thread.
     *
     * @param callHandleListener the listener to set, or null to remove
     */
    public void setListener(final CallListener callHandleListener) {

        if(client == null){
            throw new ClientException("MilatroClient is null");
        }
        // The assignment is queued on the scheduler, so the new listener may not be in place when
        // this method returns.
        client.getScheduler().execute(() -> {
            listener = callHandleListener;
        });

    }

    public void sendDtmf(String key, ActionCallback callback) {
        if(client == null){
            throw new ClientException("MilatroClient is null");
        }
        // This runs on the caller's thread, not the scheduler. The callback is stored even when
        // there is no event bus and nothing is sent.
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.callbacks.put(requestId, callback);

        ChatClient sessClient = CallSession.this.client;
        String callId = CallSession.this.callId;

        ChatRequest apiRequest = new ChatRequest(ChatRequestType.CALL_DTMF);
        SdpConstraintsUtil.putRequestIds(requestId, apiRequest, "requestId", "callId", callId);
        apiRequest.put("digits", key);
        if(sessClient.getEventBus() == null){
            return;
        }
        sessClient.getEventBus().post(apiRequest);
    }

    public EglBase.Context eglContext;

    public String callerName;

    public WebRtcCall peer;

    public SurfaceViewRenderer localRenderer;
    public VideoSinkHandle localVideoSink;
    public SurfaceViewRenderer remoteRenderer;
    public VideoSinkHandle remoteVideoSink;

    public int mediaType;


    /**
     * This holds the previous byte sample. It starts at 0, so the first delta equals the total
     * received so far.
     */
    public long lastBytes;
    public String callId;

    public boolean videoEnabled;
    public boolean isOutgoing;
    public boolean micMuted;
    public boolean remoteVideoEnabled;

    public boolean speakerOn;

    public int qualityLevel;

    /**
     * Values set in this class are 180, 200, 486 (sent), 487 and 1000.
     */
    public int statusCode;

    public CallState callState;
    public boolean hasLocalMedia;
    public TimerTask checkTask;
    public Timer checkTimer;
    public MediaStream remoteStream;

    public String fromNumber;

    public String toNumber;
    public String customData;
    public boolean answeredElsewhere;
    public String serverCallId;
    public int requestId;
    public TimerTask statsTask;
    public Timer statsTimer;
    public boolean skipPolling;
    /**
     * This counts consecutive stalled polls and is reset on progress or on restart.
     */
    public int stalledCount;
    public boolean iceQueued;
    public boolean renegotiating;
    public int maxBitrate;
    public int videoBitrate;
    public boolean restartPaused;
    public JSONArray statsLog;
}
