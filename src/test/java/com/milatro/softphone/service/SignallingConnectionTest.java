/*
 * Tests ConnectMilatroService and the shared ChatClient in AppState.configStore as they connect,
 * authenticate, refresh tokens, register push, reconnect and disconnect against SignalServer.
 * setUp registers a LocalBroadcastManager receiver that appends the "state" extra of each
 * CONNECTION_STATE broadcast to states. startService then waits for "connected" in that list, so a
 * test must log in before calling it. Server-side effects are read from SignalServer's per-project
 * connection lists and request counts. tearDown disconnects any client left in AppState and waits
 * for its session handler to clear before resetting the server.
 */
package com.milatro.softphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.milatro.softphone.activity.SubDomainActivity;
import com.milatro.softphone.common.BroadcastAction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.call3.Call;
import app.call3.CallSession;
import app.client.ChatClient;
import app.error.ChatError;
import app.helpers.AppState;
import app.helpers.PrefsHelper;
import app.listener.CallListener;
import app.protocol.ChatRequestType;
import app.sdk.request.ServerConfig;
import app.server.ServerAddress;
import stubs.SignalHost;
import stubs.SignalServer;
import stubs.StubData;
import testing.TestSupport;

/**
 * The signalling connection as the app runs it: ConnectMilatroService with the shared ChatClient,
 * against the signalling stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignallingConnectionTest {

    /**
     * States are kept in broadcast order. Tests clear the list before an action so they wait only
     * on the states that action causes.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Kept so stopDisconnects can send a second start command to the same service instance.
     */
    private ServiceController<ConnectMilatroService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        SignalServer.reset();
        ServerConfig.servers.clear();
        // AppState is reset before the receiver is registered, so configStore starts null and
        // tearDown only disconnects a client created in this test.
        TestSupport.resetStatics(AppState.class);
        LocalBroadcastManager.getInstance(TestSupport.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter(BroadcastAction.CONNECTION_STATE.getAction()));
    }

    @After
    public void tearDown() {
        ChatClient client = AppState.configStore;
        if (client != null) {
            client.disconnect();
            // Waiting for getSessionHandler to return null means the client has let go of its
            // session before the server reset that follows.
            TestSupport.waitUntil("disconnect", () -> client.getSessionHandler() == null);
        }
        SignalServer.reset();
    }

    private void startService() {
        Intent intent = new Intent(TestSupport.context(), ConnectMilatroService.class);
        intent.setAction("ACTION_START_FOREGROUND_SERVICE");
        service = Robolectric.buildService(ConnectMilatroService.class, intent).create().startCommand(0, 1);
        TestSupport.waitUntil("connected", () -> states.contains("connected"));
    }

    private static SignalServer.Connection connection() {
        // The first connection of project "1"; this is only valid after startService has
        // connected.
        return SignalServer.connectionsOf("1").get(0);
    }

    @Test
    public void connectsAndAuthenticatesAfterLogin() {
        TestSupport.login();
        startService();
        assertTrue(AppState.configStore.isConnected());
        assertEquals("1", AppState.configStore.getProjectId());
        // Logging in once must leave exactly one server connection for project "1".
        assertEquals(1, SignalServer.connectionsOf("1").size());
    }

    @Test
    public void badTokenIsRefusedWithItsMessage() {
        AtomicReference<ChatError> error = new AtomicReference<>();
        ChatClient client = new ChatClient(TestSupport.context());
        client.setServers(Collections.singletonList(new ServerAddress(SignalHost.host(), SignalHost.port())));
        client.setListener(new CallListener() {
            public void onConnectionChanged(ChatClient c, boolean reconnecting) { }
            public void onDisconnected(ChatClient c, boolean reconnecting) { }
            public void onError(ChatClient c, ChatError e) { error.set(e); }
            public void onTokenRequired(ChatClient c) { }
            public void onMessage(String from, JSONObject message) { }
            public void onUserMessage(String name, JSONObject data) { }
            public void onIncomingCallSession(CallSession session) { }
            public void onIncomingCall(Call call) { }
        });
        // A token that SignalServer does not accept must produce error code 6 with the
        // expired-or-invalid message, and the client must stay disconnected.
        client.connect("not-a-token");
        TestSupport.waitUntil("refusal", () -> error.get() != null);
        assertEquals(6, error.get().getCode());
        assertEquals("Access token is expired or invalid.", error.get().getMessage());
        assertFalse(client.isConnected());
        client.disconnect();
    }

    @Test
    public void refusedTokenIsReplacedThroughGetCallToken() {
        TestSupport.login();
        PrefsHelper prefs = PrefsHelper.getInstance(TestSupport.context());
        // A stale token is stored before the service starts. Connecting must still succeed, and
        // afterwards the stored token must equal account "1"'s token from StubData, so the refused
        // token has been replaced.
        prefs.putString("com.milatro.softphone.access_token", "stale-token");
        startService();
        assertTrue(AppState.configStore.isConnected());
        assertEquals(StubData.get().accountById("1").accessToken, prefs.getString("com.milatro.softphone.access_token", ""));
    }

    @Test
    public void serverPingIsAnswered() throws Exception {
        TestSupport.login();
        startService();
        SignalServer.Connection conn = connection();
        // pingAll pings every open connection, and conn counts the PING requests the client sends
        // back; exactly one answer is expected.
        SignalServer.pingAll();
        TestSupport.waitUntil("ping answer", () -> conn.count(ChatRequestType.PING) == 1);
    }

    @Test
    public void pushTokenIsRegisteredOnce() {
        TestSupport.login();
        startService();
        PrefsHelper prefs = PrefsHelper.getInstance(TestSupport.context());
        TestSupport.waitUntil("push registered",
                () -> prefs.getBoolean("com.milatro.softphone.token_new.registered", false));
        assertEquals(1, SignalServer.PUSH_TOKENS.get("1").size());
        // A reconnect does not register the token again.
        states.clear();
        // A manual disconnect and reconnect with the stored token opens a second connection. The
        // register count summed over all connections must still be 1.
        AppState.configStore.disconnect();
        AppState.configStore.connect(prefs.getString("com.milatro.softphone.access_token", ""));
        TestSupport.waitUntil("connected again", () -> states.contains("connected"));
        int registers = 0;
        for (SignalServer.Connection c : SignalServer.allConnections()) {
            registers += c.count(ChatRequestType.PUSH_DEVICE_TOKEN_REGISTER);
        }
        assertEquals(1, registers);
    }

    @Test
    public void logoutMessageFromServerLogsOut() throws Exception {
        TestSupport.login();
        startService();
        // Activities started earlier are cleared, so the next one seen is the one the logout
        // starts.
        shadowOf((android.app.Application) TestSupport.context()).clearNextStartedActivities();
        // A CUSTOM_MESSAGE_FROM_SERVER from "system" with content "Logout" must null configStore,
        // clear the logined preference, start SubDomainActivity and close the socket on the server
        // side.
        connection().send(ChatRequestType.CUSTOM_MESSAGE_FROM_SERVER, new JSONObject()
                .put("fromUser", "system").put("message", new JSONObject().put("content", "Logout")));
        android.app.Application app = (android.app.Application) TestSupport.context();
        TestSupport.waitUntil("logout", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNull(AppState.configStore);
        assertEquals(SubDomainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PrefsHelper.getInstance(TestSupport.context()).getBoolean("com.milatro.softphone.logined", false));
        TestSupport.waitUntil("server sees the socket closed", () -> SignalServer.connectionsOf("1").isEmpty());
    }

    @Test
    public void stopDisconnects() {
        TestSupport.login();
        startService();
        Intent stop = new Intent(TestSupport.context(), ConnectMilatroService.class);
        stop.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        // withIntent reuses the same service, and start id 2 follows the first command's 1.
        // configStore is already null when startCommand returns, but the disconnected broadcast
        // and the server-side close are waited for, since they may come later.
        service.withIntent(stop).startCommand(0, 2);
        assertNull(AppState.configStore);
        TestSupport.waitUntil("disconnected", () -> states.contains("disconnected"));
        TestSupport.waitUntil("server sees the socket closed", () -> SignalServer.connectionsOf("1").isEmpty());
    }

    @Test
    public void droppedConnectionReconnects() {
        TestSupport.login();
        startService();
        states.clear();
        // The server closes the socket. The client must report disconnected, then connected on a
        // new socket, giving two connections in total.
        connection().close();
        TestSupport.waitUntil("reconnected", () -> states.contains("disconnected") && states.contains("connected"));
        assertTrue(AppState.configStore.isConnected());
        assertEquals(2, SignalServer.allConnections().size());
    }

    @Test
    public void pushRegistrationBeforeConnectingFails() {
        AtomicReference<ChatError> error = new AtomicReference<>();
        // A client that never connected refuses push registration at once: onError has already run
        // when registerPush returns, with code -1, so no wait is needed.
        new ChatClient(TestSupport.context()).registerPush("token", new app.callback.ActionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(ChatError e) {
                error.set(e);
            }
        });
        assertEquals(-1, error.get().getCode());
        assertEquals("MilatroClient not connected.", error.get().getMessage());
    }
}
