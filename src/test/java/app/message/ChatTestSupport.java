/*
 * Shared helpers for the chat tests. setUp resets the test environment, the signalling server and
 * the chat stubs, and drops the database singleton. connect then signs a ChatClient in as a stub
 * account and wraps it in a User whose handler records every conversation event. Result and Done
 * turn asynchronous callbacks into blocking waits that throw AssertionError when the callback
 * reports an error. Every connected client goes into a static list, so tests must call setUp first
 * and tearDown last, and tearDown disconnects them all. conversation and send are built on these
 * helpers.
 */
package app.message;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.call3.Call;
import app.call3.CallSession;
import app.client.ChatClient;
import app.error.ChatError;
import app.event.ConversationCallback;
import app.listener.CallListener;
import app.server.ServerAddress;
import stubs.SignalChat;
import stubs.SignalHost;
import stubs.SignalServer;
import stubs.StubData;
import storage.ChatDatabase;
import testing.TestSupport;

/**
 * What the chat tests share: ChatClients signed in to the signalling stand-in as the stand-in
 * agents, the conversation events each one receives, and waiting for a callback's result.
 */
final class ChatTestSupport {

    /** A connected client and the events its conversation-event sink received. */
    static final class User {
        final String id;
        final ChatClient client;
        /**
         * CopyOnWriteArrayList lets the client's threads add events while await iterates on the
         * test thread, because iteration works on a snapshot and cannot throw
         * ConcurrentModificationException.
         */
        final List<ConversationEvent> events = new CopyOnWriteArrayList<>();

        User(String id, ChatClient client) {
            this.id = id;
            this.client = client;
            // Only events delivered after this line are recorded, so anything the client received
            // while connect was waiting for the connection is not in the list.
            client.setCallHandler(events::add);
        }

        /** Waits for an event of this type whose object matches. */
        <T> T await(ConversationEvent.EventType type, Class<T> kind, java.util.function.Predicate<T> match) {
            // The lambda cannot assign a local variable, so the match is handed out through an
            // AtomicReference.
            AtomicReference<T> found = new AtomicReference<>();
            // Each poll scans the whole list from the start, so the earliest matching event in
            // arrival order wins, even one that came before this call; waiting twice with a
            // permissive predicate returns the same event again.
            waitUntil(type + " " + kind.getSimpleName(), () -> {
                for (ConversationEvent e : events) {
                    // The isInstance check comes before the cast, so events carrying other object
                    // types are skipped instead of throwing ClassCastException.
                    if (e.getType() == type && kind.isInstance(e.getObject()) && match.test(kind.cast(e.getObject()))) {
                        found.set(kind.cast(e.getObject()));
                        return true;
                    }
                }
                return false;
            });
            return found.get();
        }
    }

    /**
     * A static list outlives a single test instance, so tearDown must clear it; otherwise the next
     * test would disconnect clients that were already gone.
     */
    private static final List<ChatClient> CLIENTS = new ArrayList<>();

    private ChatTestSupport() {
    }

    static Context context() {
        return TestSupport.context();
    }

    static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        TestSupport.waitUntil(what, condition);
    }

    static void setUp() throws Exception {
        TestSupport.setUp();
        SignalServer.reset();
        SignalChat.reset();
        // Setting the static field to null drops the database instance the previous test used.
        ChatDatabase.instance = null;
    }

    static void tearDown() {
        // Clients are disconnected before the server is reset.
        for (ChatClient client : CLIENTS) {
            client.disconnect();
        }
        CLIENTS.clear();
        SignalServer.reset();
    }

    /** Signs a ChatClient in as the stand-in account (agent1 is user "1", agent2 user "2"). */
    static User connect(String account) {
        // The loop keeps the last account whose name matches. If none matches, a stays null and
        // the a.accessToken read below throws NullPointerException.
        StubData.Account a = null;
        for (StubData.Account each : StubData.get().accounts.values()) {
            if (each.account.equals(account)) {
                a = each;
            }
        }
        // Tokens are issued on the account object before a.accessToken is read.
        StubData.get().issueTokens(a);
        ChatClient client = new ChatClient(context());
        List<ServerAddress> servers = new ArrayList<>();
        // A single server entry is built from the signalling host's address and port.
        servers.add(new ServerAddress(SignalHost.host(), SignalHost.port(), SignalHost.host()));
        client.setServers(servers);
        // The listener ignores every connection callback, so readiness is detected by polling
        // isConnected instead.
        client.setListener(new QuietListener());
        // The client is registered before connecting, so tearDown still disconnects it if the
        // connection wait below fails.
        CLIENTS.add(client);
        client.connect(a.accessToken);
        waitUntil(account + " connected", client::isConnected);
        // The User carries the account's id rather than the account name passed in, because ids
        // are what participants and database rows are keyed by.
        return new User(a.id, client);
    }

    /** Waits for a ConversationCallback's result; fails on its error. */
    static final class Result<T> implements ConversationCallback<T> {
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<ChatError> error = new AtomicReference<>();

        @Override
        public void onSuccess(T result) {
            value.set(result);
        }

        @Override
        public void onError(ChatError e) {
            error.set(e);
        }

        T get() {
            // The wait ends on whichever callback comes first. An onSuccess(null) leaves value
            // null, so the wait keeps polling until waitUntil gives up.
            waitUntil("callback", () -> value.get() != null || error.get() != null);
            if (error.get() != null) {
                throw new AssertionError("error " + error.get().getCode() + ": " + error.get().getMessage());
            }
            return value.get();
        }

        /**
         * This is for tests that expect a failure; it returns null when the callback succeeded.
         */
        ChatError error() {
            waitUntil("callback", () -> value.get() != null || error.get() != null);
            return error.get();
        }
    }

    /** Waits for an ActionCallback. */
    static final class Done implements app.callback.ActionCallback {
        /**
         * Both fields are volatile so the test thread's polling sees writes made on callback
         * threads.
         */
        volatile boolean ok;
        volatile ChatError error;

        @Override
        public void onSuccess() {
            ok = true;
        }

        @Override
        public void onError(ChatError e) {
            error = e;
        }

        void await() {
            waitUntil("action", () -> ok || error != null);
            if (error != null) {
                throw new AssertionError("error " + error.getCode() + ": " + error.getMessage());
            }
        }
    }

    /** The one-to-one conversation between the two users, as the first one creates it. */
    static ChatMessage conversation(User from, User to) {
        return conversation(from, to.id);
    }

    /**
     * The conversation is created with one participant, an empty name and false as the flag; the
     * group helper in the conversation tests passes true instead. The server's answer is returned.
     */
    static ChatMessage conversation(User from, String toUserId) {
        List<Participant> others = new ArrayList<>();
        others.add(new Participant(toUserId));
        Result<ChatMessage> created = new Result<>();
        from.client.createConversation(others, "", false, created);
        return created.get();
    }

    /** Sends a text message and waits for the server's ack; returns the sent message. */
    static Message send(User from, ChatMessage conversation, String text) {
        // A new Message has a local id, which the wait below matches the acknowledgement on.
        Message message = new Message(text);
        Done sent = new Done();
        conversation.sendMessage(from.client, message, sent);
        sent.await();
        // The wait ends either when this object gets a message id or when an UPDATE event for the
        // same local id arrives, whichever the client does first.
        waitUntil("ack stored", () -> message.getMessageId() != null
                || from.events.stream().anyMatch(e -> e.getObject() instanceof Message
                && e.getType() == ConversationEvent.EventType.UPDATE
                && message.getLocalId().equals(((Message) e.getObject()).getLocalId())));
        // The message returned is the one from the UPDATE event, not the local object, so callers
        // get the copy the server acknowledged.
        return from.await(ConversationEvent.EventType.UPDATE, Message.class,
                m -> message.getLocalId().equals(m.getLocalId()));
    }

    private static final class QuietListener implements CallListener {
        @Override public void onConnectionChanged(ChatClient client, boolean isReconnecting) { }
        @Override public void onDisconnected(ChatClient client, boolean isReconnecting) { }
        @Override public void onError(ChatClient client, ChatError error) { }
        @Override public void onTokenRequired(ChatClient client) { }
        @Override public void onMessage(String from, JSONObject message) { }
        @Override public void onUserMessage(String eventName, JSONObject data) { }
        @Override public void onIncomingCallSession(CallSession session) { }
        @Override public void onIncomingCall(Call call) { }
    }
}
