/*
 * Runs two real ChatClient instances against RestServer and SignalHost, drives Call objects
 * directly and checks what each side's listener heard. setUp connects both clients. Most tests
 * then place a video call from Alice through call(), which waits for Bob's incoming Call and its
 * ringing, and go on to answer, reject or cancel it; the unknown-number test skips call().
 * Listeners write event strings into a Recorder, and the tests poll those strings with waitFor, so
 * order is checked by waiting rather than by position.
 */
package app.call3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.call2.MediaPeer;
import app.client.ChatClient;
import app.error.ChatError;
import app.listener.CallListener;
import app.server.ServerAddress;
import stubs.RestServer;
import stubs.SignalHost;
import stubs.SignalVideo;
import stubs.StubData;
import testing.TestSupport;

/**
 * The room call between two clients on the stand-in signalling server, below the screens: make,
 * ring, answer, media both ways, hang up, busy.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomCallTest {

    private ChatClient alice;
    private ChatClient bob;
    /**
     * Written from a client's listener callback and polled from the test thread, so it is
     * synchronized; its first entry is the call Bob receives.
     */
    private final List<Call> incoming = Collections.synchronizedList(new ArrayList<>());

    /** Records what a call's listener hears, as "phase" strings and event names. */
    static class Recorder implements Call.CallListener {
        /**
         * Synchronized for the same reason: listener threads add to it while waitFor reads it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onCallStateChanged(Call call, Call.CallPhase phase, String reason, int code, String codeReason) {
            // Stores the bare phase name, such as "RINGING", "ENDED" or "BUSY", which are the
            // strings the tests wait for.
            events.add(phase.name());
        }

        @Override
        public void onCallPhaseChanged(Call call, Call.CallPhase phase, String description) {
            // The "elsewhere " prefix keeps these entries from matching the plain phase names the
            // tests wait on.
            events.add("elsewhere " + phase.name());
        }

        @Override
        public void onConnectionChanged(Call call, Call.IceConnectionState state) {
            events.add("ice " + state.name());
        }

        @Override
        public void onStreamAdded(Call call) {
            events.add("remote stream");
        }

        @Override
        public void onSignal(Call call, JSONObject data) {
        }

        @Override
        public void onError(Call call, int code, String message) {
            // The unknown-number test waits for the string "error 3".
            events.add("error " + code);
        }

        @Override
        public void onLocalStream(Call call) {
            events.add("local stream");
        }
    }

    @Before
    public void setUp() throws Exception {
        RestServer.start();
        // Resets SignalVideo before the clients connect, so each test starts from its initial
        // state.
        SignalVideo.reset();
        alice = connect("agent1");
        bob = connect("agent2");
    }

    @After
    public void tearDown() {
        alice.disconnect();
        bob.disconnect();
    }

    private ChatClient connect(String account) {
        StubData.Account user = StubData.get().accounts.get(account);
        // Tokens are issued first because the client connects with the account's accessToken.
        StubData.get().issueTokens(user);
        ChatClient client = new ChatClient(org.robolectric.RuntimeEnvironment.getApplication());
        List<ServerAddress> servers = new ArrayList<>();
        servers.add(new ServerAddress(SignalHost.host(), SignalHost.port()));
        client.setServers(servers);
        client.setListener(new CallListener() {
            public void onConnectionChanged(ChatClient c, boolean r) {
            }

            public void onDisconnected(ChatClient c, boolean r) {
            }

            public void onError(ChatClient c, ChatError e) {
            }

            public void onTokenRequired(ChatClient c) {
            }

            public void onMessage(String from, JSONObject m) {
            }

            public void onUserMessage(String name, JSONObject data) {
            }

            public void onIncomingCallSession(CallSession session) {
            }

            // Only Call invites are collected; CallSession invites are ignored.
            public void onIncomingCall(Call call) {
                incoming.add(call);
            }
        });
        client.connect(user.accessToken);
        // Returns only once isConnected is true, so callers can place or receive calls straight
        // away.
        waitFor("connected as " + account, client::isConnected);
        return client;
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        TestSupport.waitUntil(what, condition);
    }

    /** Alice calls Bob's extension; Bob's client gets the invite and rings. */
    private Call call(Recorder aliceEvents, Recorder bobEvents) {
        Call call = new Call(alice, "1", "102");
        call.setVideoCall(true);
        call.setListener(aliceEvents);
        call.makeCall();
        // Waits until Bob's client reports the invite; without this wait, incoming.get(0) could
        // throw.
        waitFor("the invite", () -> !incoming.isEmpty());
        Call received = incoming.get(0);
        received.setListener(bobEvents);
        // ringCall sends the ringing signal back, after which Alice's listener records "RINGING".
        received.ringCall(() -> {
        });
        waitFor("ringing", () -> aliceEvents.events.contains("RINGING"));
        return call;
    }

    @Test
    public void answeredRoomCallCarriesVideoBothWays() {
        Recorder aliceEvents = new Recorder();
        Recorder bobEvents = new Recorder();
        Call call = call(aliceEvents, bobEvents);
        Call received = incoming.get(0);
        assertEquals("Alice Agent", received.getCallerName());
        assertTrue(received.isVideoCall());
        // Both sides share one call id.
        assertEquals(call.getCallId(), received.getCallId());

        received.answer();
        waitFor("media both ways", () -> aliceEvents.events.contains("remote stream") && aliceEvents.events.contains("ice CONNECTED")
                && bobEvents.events.contains("remote stream") && bobEvents.events.contains("ice CONNECTED"));
        assertEquals(Call.CallPhase.ANSWERED, call.getPhase());
        assertTrue(aliceEvents.events.contains("local stream"));
        assertNotNull(call.getLocalRenderer());
        assertNotNull(call.getRemoteRenderer());
        assertNotNull(received.getRemoteRenderer());
        // Bob receives Alice's published audio and video.
        MediaPeer fromAlice = null;
        // Keeps the last peer that is not a screen share; if there is none, fromAlice stays null
        // and the next line fails with a NullPointerException.
        for (MediaPeer peer : received.getRoomSession().getTracks().values()) {
            if (!peer.isScreenSharing()) {
                fromAlice = peer;
            }
        }
        assertEquals(1, fromAlice.mediaStream.videoTracks.size());
        assertEquals(1, fromAlice.mediaStream.audioTracks.size());

        received.hangUp();
        // Alice's call is told, then released and forgotten.
        waitFor("the end at Alice", () -> aliceEvents.events.contains("ENDED") && alice.getUserStates().isEmpty());
        assertEquals(Call.CallPhase.ENDED, call.getPhase());
    }

    @Test
    public void rejectedCallIsBusyForCaller() {
        Recorder aliceEvents = new Recorder();
        call(aliceEvents, new Recorder());
        // A rejected call reaches the caller as BUSY, not ENDED.
        incoming.get(0).rejectCall();
        waitFor("busy", () -> aliceEvents.events.contains("BUSY"));
    }

    @Test
    public void callerCancelBeforeAnswerEndsCalleeCall() {
        Recorder bobEvents = new Recorder();
        Call call = call(new Recorder(), bobEvents);
        // The caller hangs up while Bob's side is still only ringing.
        call.hangUp();
        waitFor("the cancel at Bob", () -> bobEvents.events.contains("ENDED"));
        assertEquals(Call.CallPhase.ENDED, incoming.get(0).getPhase());
    }

    @Test
    public void callToUnknownNumberReportsError() {
        Recorder aliceEvents = new Recorder();
        // Calls the unknown number "999", so no invite is awaited; the listener gets onError with
        // code 3 instead.
        Call call = new Call(alice, "1", "999");
        call.setListener(aliceEvents);
        call.makeCall();
        waitFor("the error", () -> aliceEvents.events.contains("error 3"));
    }
}
