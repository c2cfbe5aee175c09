package com.milatro.softphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceViewRenderer;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.call2.MediaPeer;
import app.call3.Call;
import app.calllog.CallLogDatabase;
import app.client.ChatClient;
import app.helpers.AppState;
import com.milatro.softphone.service.ConnectMilatroService;
import com.milatro.stringeex.R;
import stubs.SignalVideo;
import testing.TestSupport;

/**
 * Video calls between two clients on the stand-in servers: agent1 calls agent2 from
 * OutgoingCallActivity2, agent2's service rings and opens IncomingCallActivity2.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    private ChatClient callee;
    private ChatClient caller;
    private OutgoingCallActivity2 outgoing;
    private IncomingCallActivity2 incoming;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Screens of earlier tests must not hear this test's broadcasts.
        TestSupport.resetStatics(androidx.localbroadcastmanager.content.LocalBroadcastManager.class);
        SignalVideo.reset();
        AppState.extensionCache.clear();
        AppState.nestedSettingsCache.clear();
        AppState.trackingEnabled = false;
        Application app = (Application) TestSupport.context();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        // One call log for the service, the screens and this test, on this test's files.
        TestSupport.resetStatics(CallLogDatabase.class);
        AppState.sDataSink = CallLogDatabase.getInstance(app);
        callee = connect("agent2", "secret2");
        caller = connect("agent1", "secret1");
        assertEquals("2", callee.getProjectId());
        assertEquals("1", caller.getProjectId());
    }

    @After
    public void tearDown() {
        for (ChatClient client : new ChatClient[]{caller, callee}) {
            if (client != null) {
                client.disconnect();
            }
        }
        OutgoingCallActivity2.currentCall = null;
        IncomingCallActivity2.activeCall = null;
        AppState.configStore = null;
    }

    /** Logs in and lets the service connect a client of its own for that user. */
    private static ChatClient connect(String account, String password) {
        AppState.configStore = null;
        // So that login waits for this login, not the previous one.
        app.helpers.PrefsHelper.getInstance(TestSupport.context()).putBoolean("com.milatro.softphone.logined", false);
        TestSupport.login(account, password);
        Robolectric.buildService(ConnectMilatroService.class).create();
        ChatClient client = AppState.configStore;
        // Connecting also registers the push token once; that finishes before the next login.
        waitFor("connected as " + account, () -> client.isConnected() && app.helpers.PrefsHelper.getInstance(TestSupport.context())
                .getBoolean("com.milatro.softphone.token_new.registered", false));
        return client;
    }

    /** Runs the main looper until the condition holds; gives up after about 15 s of real time. */
    private static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** agent1 calls agent2 (extension 102) as the contact screen does; agent2's phone rings. */
    private void startCall() {
        AppState.configStore = caller;
        Intent intent = new Intent(TestSupport.context(), OutgoingCallActivity2.class)
                .putExtra("name", "Bob Agent").putExtra("extension", "102").putExtra("user_id", "2");
        // Both apps share this process and AppState: the callee's client holds the invite until the
        // caller's screen is up, then sees no call of its own going on.
        CountDownLatch hold = new CountDownLatch(1);
        callee.getScheduler().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        outgoing = Robolectric.buildActivity(OutgoingCallActivity2.class, intent).setup().get();
        AppState.trackingEnabled = false;
        hold.countDown();
        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the incoming call notification", () -> ringing(manager) != null);
        Intent ring = shadowOf(ringing(manager).fullScreenIntent).getSavedIntent();
        incoming = Robolectric.buildActivity(IncomingCallActivity2.class, ring).setup().get();
    }

    /** The incoming call's notification: the one that opens a screen full-screen. */
    private static Notification ringing(NotificationManager manager) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.fullScreenIntent != null) {
                return notification;
            }
        }
        return null;
    }

    private void answer() {
        incoming.findViewById(R.id.btn_answer).performClick();
        // The screen answers one second after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("video on both sides", () -> hasRenderer(incoming, R.id.v_remote) && hasRenderer(incoming, R.id.v_local)
                && hasRenderer(outgoing, R.id.v_remote) && hasRenderer(outgoing, R.id.v_local)
                && outgoing.findViewById(R.id.v_btn_end).getVisibility() == View.VISIBLE);
    }

    private static boolean hasRenderer(android.app.Activity activity, int id) {
        FrameLayout frame = activity.findViewById(id);
        return frame.getChildCount() == 1 && frame.getChildAt(0) instanceof SurfaceViewRenderer;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The caller's own published track. */
    private static MediaPeer localTrack(Call call) {
        for (MediaPeer peer : call.getRoomSession().getTracks().values()) {
            if (peer.isScreenSharing()) {
                return peer;
            }
        }
        throw new AssertionError("no local track");
    }

    @Test
    public void videoCallFromContactRingsCalleeScreen() {
        startCall();
        assertEquals("Alice Agent", text(incoming, R.id.tv_name));
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.v_reject_answer).getVisibility());
        waitFor("ringing at the caller", () -> text(outgoing, R.id.tv_status).equals(outgoing.getString(R.string.ringing)));
        assertEquals("Bob Agent", text(outgoing, R.id.tv_name));
    }

    @Test
    public void answeredCallShowsLocalAndRemoteVideoOnBothSides() {
        startCall();
        answer();
        Call call = OutgoingCallActivity2.currentCall;
        assertEquals(Call.CallPhase.ANSWERED, call.getPhase());
        assertEquals(View.GONE, incoming.findViewById(R.id.v_reject_answer).getVisibility());
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.v_control).getVisibility());
        // Each side's published and subscribed track connects, though the server's one candidate
        // for each came before its answer was set.
        waitFor("ICE on all four tracks", () -> connectedTracks(call) + connectedTracks(IncomingCallActivity2.activeCall) == 4);
    }

    /** How many of the call's tracks are connected: the stand-in reports byte counters only then. */
    private static int connectedTracks(Call call) {
        int connected = 0;
        for (MediaPeer track : call.getRoomSession().getTracks().values()) {
            CompletableFuture<Boolean> up = new CompletableFuture<>();
            if (track.getPeerConnection() != null) {
                track.getPeerConnection().getStats(report -> up.complete(!report.getStatsMap().isEmpty()));
                connected += up.completeOnTimeout(false, 5, TimeUnit.SECONDS).join() ? 1 : 0;
            }
        }
        return connected;
    }

    @Test
    public void muteCameraOffAndSwitchCameraActOnLocalTrack() {
        startCall();
        answer();
        MediaPeer local = localTrack(OutgoingCallActivity2.currentCall);
        assertTrue(local.audioTrack.enabled());

        outgoing.findViewById(R.id.btn_mute).performClick();
        assertFalse(local.audioTrack.enabled());
        outgoing.findViewById(R.id.btn_mute).performClick();
        assertTrue(local.audioTrack.enabled());

        outgoing.findViewById(R.id.btn_camera).performClick();
        assertFalse(local.videoTrack.enabled());
        assertEquals(View.GONE, outgoing.findViewById(R.id.v_local).getVisibility());

        // The capturer starts on the front camera; after the tap, one more switch goes back to it.
        outgoing.findViewById(R.id.btn_switch).performClick();
        boolean[] front = new boolean[1];
        ((CameraVideoCapturer) local.videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                front[0] = isFrontCamera;
            }

            @Override
            public void onCameraSwitchError(String error) {
            }
        });
        assertTrue(front[0]);

        // The callee's mute button mutes the callee's own track.
        incoming.findViewById(R.id.btn_mute).performClick();
        assertFalse(localTrack(IncomingCallActivity2.activeCall).audioTrack.enabled());
    }

    @Test
    public void calleeHangsUpAndCallerScreenEnds() {
        startCall();
        answer();
        Call call = OutgoingCallActivity2.currentCall;
        incoming.findViewById(R.id.btn_end2).performClick();
        assertEquals(outgoing.getString(R.string.call_ended), text(incoming, R.id.tv_status));
        waitFor("the caller's end", () -> OutgoingCallActivity2.currentCall == null
                && text(outgoing, R.id.tv_status).equals(outgoing.getString(R.string.call_ended)));
        assertEquals(Call.CallPhase.ENDED, call.getPhase());
        assertEquals(View.GONE, outgoing.findViewById(R.id.v_control).getVisibility());
    }

    @Test
    public void calleeRejectsAndCallerScreenShowsBusy() {
        startCall();
        incoming.findViewById(R.id.btn_reject).performClick();
        waitFor("busy at the caller", () -> OutgoingCallActivity2.currentCall == null
                && text(outgoing, R.id.tv_status).equals(outgoing.getString(R.string.busy)));
        assertTrue(SignalVideo.CALLS.values().iterator().next().ended);
    }

    @Test
    public void callerHangsUpAndCalleeScreenEnds() {
        startCall();
        answer();
        outgoing.findViewById(R.id.btn_end2).performClick();
        waitFor("the callee's end", () -> IncomingCallActivity2.activeCall == null
                && text(incoming, R.id.tv_status).equals(incoming.getString(R.string.call_ended)));
        assertEquals(View.GONE, incoming.findViewById(R.id.v_control).getVisibility());
        assertTrue(SignalVideo.CALLS.values().iterator().next().ended);
    }

    @Test
    public void unansweredCallEndsAfterSixtySeconds() throws InterruptedException {
        startCall();
        // OutgoingCallActivity2 is instrumented (robolectric.properties), so its clock is
        // Robolectric's, which idleFor moves. It checks the timeout once a real second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(OutgoingCallActivity2.currentCall);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the timeout", () -> OutgoingCallActivity2.currentCall == null);
        waitFor("the invite cancelled at the callee", () -> IncomingCallActivity2.activeCall == null);
        assertEquals(incoming.getString(R.string.call_ended), text(incoming, R.id.tv_status));
        // The callee's log shows the call as missed.
        assertEquals(Integer.valueOf(5), logType(callerNumber()));
    }

    @Test
    public void callLogRecordsBothSidesOfTheCall() {
        startCall();
        answer();
        outgoing.findViewById(R.id.btn_end2).performClick();
        waitFor("the callee's end", () -> IncomingCallActivity2.activeCall == null);
        // The callee's row: the caller's number, answered (1); the caller's: the extension it
        // called, outgoing (2). Both apps share this process, so both rows are in one log.
        waitFor("both rows", () -> logType(callerNumber()) != null && logType("102") != null);
        assertEquals(Integer.valueOf(1), logType(callerNumber()));
        assertEquals(Integer.valueOf(2), logType("102"));
    }

    /** The type of the newest call-log row for a number, or null. */
    private static Integer logType(String number) {
        android.database.Cursor cursor = AppState.sDataSink.getReadableDatabase().rawQuery(
                "SELECT type FROM call_logs WHERE phone_number = ? ORDER BY id DESC LIMIT 1", new String[]{number});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The caller's number as the callee sees it: agent1's user id. */
    private static String callerNumber() {
        return "1";
    }
}
