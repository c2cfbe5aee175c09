package com.milatro.softphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.softphone.receiver.RejectCallService;
import com.milatro.softphone.service.ConnectMilatroService;
import com.milatro.stringeex.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.call3.Call;
import app.call3.CallSession;
import app.calllog.CallLogDatabase;
import app.client.ChatClient;
import app.error.ChatError;
import app.helpers.AppState;
import app.helpers.CallSoundManager;
import app.helpers.ProximitySensorHelper;
import app.listener.CallListener;
import app.sdk.request.ServerConfig;
import app.server.ServerAddress;
import model.CallLogItem;
import stubs.CallsApi;
import stubs.SignalCalls;
import stubs.SignalHost;
import stubs.SignalServer;
import stubs.StubData;
import testing.TestSupport;

/**
 * Voice calls between the app (agent1, through its service and call screens) and a second
 * client on the signalling stand-in (agent2, driving CallSession directly as the other app).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {

    /** The other side: agent2's client and what it saw. */
    private ChatClient peer;
    private final AtomicReference<CallSession> peerCall = new AtomicReference<>();
    private final List<CallSession.CallState> peerStates = new CopyOnWriteArrayList<>();
    private final List<CallSession.ConnectionState> peerMedia = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        SignalServer.reset();
        SignalCalls.reset();
        CallsApi.reset();
        ServerConfig.servers.clear();
        // The broadcast manager is a process-wide singleton: a new one keeps earlier tests' screens deaf here.
        TestSupport.resetStatics(AppState.class, CallLogDatabase.class, CallSoundManager.class, LocalBroadcastManager.class);
        OutgoingCallActivity.currentCall = null;
        IncomingCallActivity.currentCall = null;
        Application app = (Application) TestSupport.context();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        AppState.appContext = app;
        AppState.sessionCache = new HashMap<>();
        AppState.extensionCache = new HashMap<>();
        AppState.settingsCache = new HashMap<>();
        AppState.nestedSettingsCache = new HashMap<>();
        AppState.sDataSink = new CallLogDatabase(app);
        AppState.sDataSink.clear();
        // The end-of-call sound is what lets a call screen finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.message)), new ShadowMediaPlayer.MediaInfo(50, 0));
        TestSupport.login();
        Intent intent = new Intent(app, ConnectMilatroService.class).setAction("ACTION_START_FOREGROUND_SERVICE");
        Robolectric.buildService(ConnectMilatroService.class, intent).create().startCommand(0, 1);
        waitFor("app connected", () -> AppState.configStore != null && AppState.configStore.isRegistering());
        connectPeer();
    }

    @After
    public void tearDown() {
        if (peer != null) {
            peer.disconnect();
        }
        if (AppState.configStore != null) {
            AppState.configStore.disconnect();
        }
        SignalServer.reset();
        OutgoingCallActivity.currentCall = null;
        IncomingCallActivity.currentCall = null;
        // Singletons that hold this test's context or receivers.
        try {
            TestSupport.resetStatics(CallSoundManager.class, ProximitySensorHelper.class, CallLogDatabase.class, LocalBroadcastManager.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void connectPeer() {
        StubData.Account agent2 = StubData.get().accountById("2");
        StubData.get().issueTokens(agent2);
        peer = new ChatClient(TestSupport.context());
        peer.setServers(Collections.singletonList(new ServerAddress(SignalHost.host(), SignalHost.port())));
        peer.setListener(new CallListener() {
            public void onConnectionChanged(ChatClient c, boolean reconnecting) { }
            public void onDisconnected(ChatClient c, boolean reconnecting) { }
            public void onError(ChatClient c, ChatError e) { }
            public void onTokenRequired(ChatClient c) { }
            public void onMessage(String from, JSONObject message) { }
            public void onUserMessage(String name, JSONObject data) { }
            public void onIncomingCallSession(CallSession session) {
                session.setListener(peerListener());
                session.ringCall(() -> { });
                peerCall.set(session);
            }
            public void onIncomingCall(Call call) { }
        });
        peer.connect(agent2.accessToken);
        waitFor("peer connected", () -> peer.isRegistering());
    }

    private CallSession.CallListener peerListener() {
        return new CallSession.CallListener() {
            public void onCallStateChanged(CallSession s, CallSession.CallState state, String name, int type, String data) {
                peerStates.add(state);
            }
            public void onCallStatus(CallSession s, CallSession.CallState state, String message) { }
            public void onConnectionChanged(CallSession s, CallSession.ConnectionState state) {
                peerMedia.add(state);
            }
            public void onStreamAdded(CallSession s) { }
            public void onSignal(CallSession s, JSONObject data) { }
            public void onError(CallSession s, int code, String message) { }
            public void onLocalStream(CallSession s) { }
        };
    }

    /** Runs the main looper, letting its clock move on, until the condition holds (10 s at most). */
    private static void waitFor(String what, BooleanSupplier condition) {
        TestSupport.waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Dials number on the main screen's keypad tab; returns the outgoing call screen it opens. */
    private OutgoingCallActivity dial(String number) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        EditText input = main.findViewById(R.id.et_number);
        input.setText(number);
        main.findViewById(R.id.btn_call).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OutgoingCallActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OutgoingCallActivity.class, next).setup().get();
    }

    /** The app calls agent2 and agent2 answers: both sides connected. */
    private OutgoingCallActivity connectedOutgoingCall() {
        OutgoingCallActivity screen = dial("102");
        waitFor("agent2 rings", () -> peerCall.get() != null);
        peerCall.get().answerCall();
        waitFor("both connected", () -> peerMedia.contains(CallSession.ConnectionState.CONNECTED)
                && ((TextView) screen.findViewById(R.id.tv_time)).getText().length() > 0);
        return screen;
    }

    @Test
    public void dialPadCallToAgentRingsTheCalleeAndConnectsWithARunningTimer() {
        OutgoingCallActivity screen = connectedOutgoingCall();
        CallSession received = peerCall.get();
        assertEquals("102", received.getToNumber());
        assertEquals("Alice Agent", received.getCallerName());
        TextView time = screen.findViewById(R.id.tv_time);
        String first = time.getText().toString();
        waitFor("the timer moves on", () -> !time.getText().toString().equals(first));

        // Hanging up on the app ends it for agent2, and the call log keeps the call with its duration.
        screen.findViewById(R.id.btn_end).performClick();
        waitFor("agent2 sees the end", () -> peerStates.contains(CallSession.CallState.ENDED));
        waitFor("screen finished", screen::isFinishing);
        waitFor("logged", () -> !AppState.sDataSink.getAllRecords().isEmpty()
                && !"00:00".equals(AppState.sDataSink.getAllRecords().get(0).getDuration()));
        CallLogItem logged = AppState.sDataSink.getAllRecords().get(0);
        assertEquals(2, logged.getType());
        assertEquals("102", logged.getNumber());
    }

    /** agent2 calls the app; returns agent2's session once the app's notification rings. */
    private CallSession callTheApp() {
        CallSession out = new CallSession(peer, "2", "101");
        out.setListener(peerListener());
        peerCall.set(out);
        out.startCall();
        return out;
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** Opens the ringing screen the way the incoming-call notification does. */
    private IncomingCallActivity openRingingScreen() {
        waitFor("incoming-call notification", () -> notification(10021987) != null);
        Intent intent = shadowOf(notification(10021987).contentIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    @Test
    public void incomingCallRingsAndAnsweringConnectsBothSides() {
        callTheApp();
        IncomingCallActivity screen = openRingingScreen();
        assertEquals("Bob Agent", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        screen.findViewById(R.id.btn_answer).performClick();
        TextView time = screen.findViewById(R.id.tv_time);
        waitFor("both connected", () -> peerMedia.contains(CallSession.ConnectionState.CONNECTED) && time.getText().length() > 0);
        String first = time.getText().toString();
        waitFor("the timer moves on", () -> !time.getText().toString().equals(first));

        // agent2 hangs up: the app's screen closes and the log keeps an answered call.
        peerCall.get().hangUp();
        waitFor("screen finished", screen::isFinishing);
        waitFor("logged with duration", () -> !AppState.sDataSink.getAllRecords().isEmpty()
                && !"00:00".equals(AppState.sDataSink.getAllRecords().get(0).getDuration()));
        assertEquals(1, AppState.sDataSink.getAllRecords().get(0).getType());
    }

    @Test
    public void rejectingTheIncomingCallTellsTheCallerBusy() {
        callTheApp();
        IncomingCallActivity screen = openRingingScreen();
        screen.findViewById(R.id.btn_reject).performClick();
        waitFor("caller told busy", () -> peerStates.contains(CallSession.CallState.BUSY));
        waitFor("screen finished", screen::isFinishing);
        assertFalse(AppState.trackingEnabled);
    }

    @Test
    public void aCallWhileBusyIsRejectedAndLoggedAsMissedAndItsNoticeOpensRecents() {
        AppState.trackingEnabled = true;
        callTheApp();
        waitFor("caller told busy", () -> peerStates.contains(CallSession.CallState.BUSY));
        waitFor("missed call logged", () -> !AppState.sDataSink.getAllRecords().isEmpty());
        CallLogItem missed = AppState.sDataSink.getAllRecords().get(0);
        assertEquals(5, missed.getType());
        assertEquals("2", missed.getNumber());
        waitFor("missed-call notification", () -> notification(0) != null);
        assertNull(notification(10021987));

        Intent open = shadowOf(notification(0).contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(0, main.getCurrentTab());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof app.search.HistoryFragment);
    }

    @Test
    public void eitherSideCanHangUp() {
        OutgoingCallActivity screen = connectedOutgoingCall();
        peerCall.get().hangUp();
        waitFor("app screen ends", screen::isFinishing);
        assertNull(OutgoingCallActivity.currentCall);
    }

    @Test
    public void muteSpeakerAndDtmfDuringACall() {
        OutgoingCallActivity screen = connectedOutgoingCall();
        CallSession call = OutgoingCallActivity.currentCall;
        screen.findViewById(R.id.btn_mute).performClick();
        waitFor("microphone track off", () -> !call.getPeer().audioTrack.enabled());
        screen.findViewById(R.id.btn_speaker).performClick();
        AudioManager audio = (AudioManager) TestSupport.context().getSystemService(Context.AUDIO_SERVICE);
        waitFor("speaker on", audio::isSpeakerphoneOn);

        screen.findViewById(R.id.btn_dial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btn_key_5).performClick();
        screen.findViewById(R.id.btn_key_hash).performClick();
        SignalCalls.Call onServer = SignalCalls.HISTORY.get(call.getCallId());
        waitFor("tones reach the server", () -> onServer.dtmf.size() == 2);
        assertEquals("5", onServer.dtmf.get(0));
        assertEquals("#", onServer.dtmf.get(1));
    }

    private android.app.Dialog dialog(OutgoingCallActivity screen, String tag) {
        waitFor(tag, () -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void transferToAPhoneNumberHandsTheCallOver() {
        OutgoingCallActivity screen = connectedOutgoingCall();
        screen.findViewById(R.id.btn_transfer).performClick();
        dialog(screen, "TransferOptionsFragment").findViewById(R.id.tv_to_phone).performClick();
        android.app.Dialog phone = dialog(screen, "TransferToPhoneFragment");
        ((EditText) phone.findViewById(R.id.et_search)).setText("0912 345 678");
        phone.findViewById(R.id.btn_transfer).performClick();
        waitFor("transfer accepted", () -> CallsApi.TRANSFERS.size() == 1);
        JSONObject to = CallsApi.TRANSFERS.get(0).optJSONObject("to");
        assertEquals("external", to.optString("type"));
        waitFor("this agent's leg ends", screen::isFinishing);
    }

    @Test
    public void transferToAnOnlineAgent() {
        OutgoingCallActivity screen = connectedOutgoingCall();
        screen.findViewById(R.id.btn_transfer).performClick();
        dialog(screen, "TransferOptionsFragment").findViewById(R.id.tv_to_agent).performClick();
        android.app.Dialog agents = dialog(screen, "ChooseAgentOrQueueFragment");
        RecyclerView list = agents.findViewById(R.id.lv_agents);
        waitFor("online agents listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        waitFor("transfer accepted", () -> CallsApi.TRANSFERS.size() == 1);
        JSONObject to = CallsApi.TRANSFERS.get(0).optJSONObject("to");
        assertEquals("internal", to.optString("type"));
        assertEquals("Bob Agent", to.optString("alias"));
        assertEquals("102", to.optString("number"));
        waitFor("this agent's leg ends", screen::isFinishing);
    }

    @Test
    public void answeringAPhoneCallEndsTheRingingAppCall() {
        callTheApp();
        waitFor("incoming-call notification", () -> notification(10021987) != null);
        Context context = TestSupport.context();
        new ConnectMilatroService.CallReceiver().onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Intent reject = shadowOf((Application) context).getNextStartedService();
        assertEquals(RejectCallService.class.getName(), reject.getComponent().getClassName());
        Robolectric.buildService(RejectCallService.class, reject).create().startCommand(0, 1);
        waitFor("caller told busy", () -> peerStates.contains(CallSession.CallState.BUSY));
        waitFor("ringing notice gone", () -> notification(10021987) == null);
        waitFor("logged as missed", () -> !AppState.sDataSink.getAllRecords().isEmpty()
                && AppState.sDataSink.getAllRecords().get(0).getType() == 5);
    }

    @Test
    public void aCallerWhoHangsUpWhileRingingLeavesAMissedCall() {
        CallSession out = callTheApp();
        waitFor("incoming-call notification", () -> notification(10021987) != null);
        out.hangUp();
        waitFor("ringing notice gone", () -> notification(10021987) == null);
        waitFor("logged as missed", () -> !AppState.sDataSink.getAllRecords().isEmpty()
                && AppState.sDataSink.getAllRecords().get(0).getType() == 5);
        assertNotNull(notification(0));
        assertFalse(AppState.trackingEnabled);

        // A web visitor's video call left ringing is logged as a missed video call.
        CallSession visitor = new CallSession(peer, "video_6f1c-2e9a", "101");
        visitor.setListener(peerListener());
        visitor.startCall();
        waitFor("visitor rings", () -> notification(10021987) != null);
        visitor.hangUp();
        waitFor("visitor's call logged as missed", () -> AppState.sDataSink.getAllRecords().stream()
                .anyMatch(item -> "video_6f1c-2e9a".equals(item.getNumber()) && item.getType() == 6));
    }

    @Test
    public void callingANumberNobodyAnswersEndsTheCallScreen() {
        OutgoingCallActivity screen = dial("0999888777");
        waitFor("screen finished", screen::isFinishing);
        assertNull(OutgoingCallActivity.currentCall);
        assertFalse(AppState.trackingEnabled);
    }
}
