/*
 * Keeps the client side of a chat and call connection: concurrent maps of call sessions, media
 * state, queued signaling messages and request callbacks, plus the SessionManager, StatsSender and
 * SessionThread that carry traffic. Most public operations post a Runnable to a single-thread
 * scheduler, so connect, disconnect, listener changes and data requests run one at a time in the
 * order they were submitted. connect resolves the first configured server, picks an IPv4 or IPv6
 * host, builds one SessionThread and hands it to both the event bus and the request manager before
 * starting them. Requests draw a fresh id from RequestRegistry.requestCounter under
 * RequestRegistry.lock and register their callback under that id before sending.
 */
package app.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import app.call.StringPair;
import app.call2.MediaPeer;
import app.call2.RoomSession;
import app.call3.Call;
import app.call3.CallSession;
import app.event.ConversationCallback;
import app.callback.EventBus;
import app.request.ChatRequest;
import app.error.ChatError;
import app.callback.ActionCallback;
import app.listener.CallListener;
import app.message.ChatMessage;
import app.message.ConversationEvent;
import app.message.Message;
import app.sdk.request.LocalStore;
import app.sdk.request.RequestRegistry;
import app.sdk.request.RequestUtils;
import app.sdk.request.ServerConfig;
import app.util.SdpConstraintsUtil;
import app.server.ServerAddress;
import app.session.RetryState;
import app.session.SessionManager;
import app.session.SessionThread;
import app.session.StatsSender;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

import storage.ChatDatabase;

public class ChatClient {
    /**
     * Call sessions keyed by integer id; disconnect clears this map together with userHandlers,
     * userStates, mediaHandlers, pendingCalls and the static clientsById.
     */
    public final ConcurrentHashMap<Integer, CallSession> callHandlers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, Call> mediaStates = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, CallSession> userHandlers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Call> userStates = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ChatRequest> mediaHandlers = new ConcurrentHashMap<>();
    /**
     * Per-call FIFO queues of every non-"sdp" signaling pair, filled by addPendingMessage.
     */
    public final ConcurrentHashMap<String, LinkedBlockingQueue<StringPair>> pendingMessages = new ConcurrentHashMap<>();
    /**
     * Holds at most one "sdp" pair per call id; a later pair for the same call replaces the
     * earlier one.
     */
    public final ConcurrentHashMap<String, StringPair> sdpCallbacks = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ChatMessage> roomStates = new ConcurrentHashMap<>();
    /**
     * Callbacks keyed by request id, filled by requestCallData, requestRoomData, getConversations
     * and createConversation; disconnect does not clear it.
     */
    public final ConcurrentHashMap<Integer, ConversationCallback> messageCallbacks = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<Integer, Message> callEvents = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MediaPeer> mediaPeers = new ConcurrentHashMap<>();
    /**
     * The one worker thread behind every queued operation here, so queued tasks never overlap and
     * run in submission order.
     */
    public final ScheduledExecutorService scheduler;
    public boolean connected;
    /**
     * Static, so it is shared by every ChatClient instance, and a disconnect on any instance
     * empties it for all of them.
     */
    public static final ConcurrentHashMap<Integer, RoomSession> clientsById = new ConcurrentHashMap<>();
    public CallListener listener;
    public int projectVersion;
    public String projectId;
    /**
     * Used by connect as its in-progress guard: set true before the session is built, reset to
     * false when the event bus or session thread fails to start and on disconnect.
     */
    public boolean pushEnabled;
    public String pushToken;
    public StatsSender requestManager;
    public EventBus callHandler;

    public int sequence;
    public SessionThread sessionHandler;
    public String accessToken;
    public int port;
    public Context context;
    public String deviceId;
    public boolean registering;
    public SessionManager eventBus;
    public final ConcurrentHashMap<String, RoomSession> pendingCalls = new ConcurrentHashMap<>();

    /**
     * Static accessors and setters that take the client as an argument; the Runnables queued below
     * read and write state through them. Each setter returns the value it stored.
     */
    public static ConcurrentHashMap getMessageCallbacks(ChatClient client) {
        return client.messageCallbacks;
    }

    public static String getProjectId(ChatClient client) {
        return client.projectId;
    }

    public static boolean isConnected(ChatClient client) {
        return client.connected;
    }

    public static Context getContext(ChatClient client) {
        return client.context;
    }

    public static SessionManager getEventBus(ChatClient client) {
        return client.eventBus;
    }

    public static StatsSender getRequestManager(ChatClient client) {
        return client.requestManager;
    }

    public static SessionThread getSessionHandler(ChatClient client) {
        return client.sessionHandler;
    }

    public static ConcurrentHashMap getUserHandlers(ChatClient client) {
        return client.userHandlers;
    }

    public static ConcurrentHashMap getUserStates(ChatClient client) {
        return client.userStates;
    }

    public static ConcurrentHashMap getCallHandlers(ChatClient client) {
        return client.callHandlers;
    }

    public static int setSequence(ChatClient client, int sequence) {
        client.sequence = sequence;
        return sequence;
    }

    public static StatsSender setRequestManager(ChatClient client1, StatsSender requestManager) {
        client1.requestManager = requestManager;
        return requestManager;
    }

    public static SessionManager setEventBus(ChatClient client1, SessionManager eventBus1) {
        client1.eventBus = eventBus1;
        return eventBus1;
    }

    public static SessionThread setSessionHandler(ChatClient client1, SessionThread sessionHandler1) {
        client1.sessionHandler = sessionHandler1;
        return sessionHandler1;
    }

    public static CallListener setListener(ChatClient client1, CallListener listener1) {
        client1.listener = listener1;
        return listener1;
    }

    public static boolean isPushEnabled(ChatClient client) {
        return client.pushEnabled;
    }

    public static boolean setPushEnabled(ChatClient client, boolean pushEnabled1) {
        client.pushEnabled = pushEnabled1;
        return pushEnabled1;
    }

    public static ConcurrentHashMap getMediaHandlers(ChatClient client) {
        return client.mediaHandlers;
    }

    public static boolean setRegistering(ChatClient client, boolean registering1) {
        client.registering = registering1;
        return registering1;
    }

    public static ConcurrentHashMap getPendingCalls(ChatClient client) {
        return client.pendingCalls;
    }

    /**
     * Loads or creates a persistent device id, then builds a fresh SessionManager and StatsSender
     * and touches the database singleton so it exists before any queued task needs it.
     */
    public ChatClient(Context context1) {
        context = context1;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        SharedPreferences preferences = context.getSharedPreferences(
                "com.milatro.android.sdk",
                Context.MODE_PRIVATE
        );
        // On first run there is no stored id, so one is built from the "android-" prefix and a
        // random UUID and saved; later runs read the same id back.
        deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            StringBuilder sb = SdpConstraintsUtil.newBuilder("android-");
            sb.append(UUID.randomUUID().toString());
            deviceId = sb.toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("device_id", deviceId);
            // commit() writes synchronously, so the id is on disk before the constructor returns.
            editor.commit();
        }
        eventBus = new SessionManager(this);
        requestManager = new StatsSender();
        ChatDatabase.getInstance(context);
    }

    /**
     * Queued on the scheduler and ignored when pushEnabled or connected is already true, so a
     * second call made while the first is in progress does nothing.
     */
    public void connect(final String accessToken) {
        this.scheduler.execute(new Runnable() {

            @Override
            public void run() {
                if (!ChatClient.this.isPushEnabled(ChatClient.this)) {
                    if (!ChatClient.this.isConnected(ChatClient.this)) {
                        ChatClient.this.setPushEnabled(ChatClient.this, true);
                        // With no configured servers, a built-in default address is added so that
                        // index 0 below exists.
                        if (ServerConfig.servers.isEmpty()) {
                            ServerConfig.servers.add(
                                    new ServerAddress("v1.milatro.com", 9879, "v1.milatro.com")
                            );
                        }
                        // Only the first server in the list is ever tried.
                        ServerAddress channel = ServerConfig.servers.get(0);
                        ChatClient.this.setSequence(ChatClient.this, 0);
                        ChatClient.this.setAccessToken(accessToken);
                        String hostname = channel.getHost();
                        // Each stays empty when resolution fails; when several addresses of one
                        // family come back, the last one wins, e.g. [A4, B6, C4] leaves ipv4 = C4
                        // and ipv6 = B6.
                        String ipv4 = "";
                        String ipv6 = "";
                        try {
                            // Lookup failures are printed and swallowed, leaving both strings
                            // empty so the plain host name is used below.
                            InetAddress[] addressList = InetAddress.getAllByName(channel.getHost());
                            if (addressList != null) {
                                int length = addressList.length;
                                int i = 0;
                                while (true) {
                                    if (i >= length) {
                                        break;
                                    }
                                    InetAddress address = addressList[i];
                                    if (address != null) {
                                        if (address instanceof Inet4Address) {
                                            ipv4 = address.getHostAddress();
                                        } else if (address instanceof Inet6Address) {
                                            ipv6 = address.getHostAddress();
                                        }
                                    }
                                    i++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        boolean needNat64 = false;
                        try {
                            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                            if (interfaces != null) {
                                while (interfaces.hasMoreElements()) {
                                    NetworkInterface networkInterface = interfaces.nextElement();
                                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                                    if (addresses == null) {
                                        continue;
                                    }
                                    while (addresses.hasMoreElements()) {
                                        InetAddress address = addresses.nextElement();
                                        String addressIp = address.getHostAddress();
                                        if (addressIp != null && !address.isLoopbackAddress() && addressIp.length() < 17) {
                                            needNat64 = true;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A short local address means the device has IPv4, so prefer the resolved IPv4 address.
                        if (needNat64) {
                            hostname = ipv4.length() > 0 ? ipv4 : hostname;
                        } else {
                            // In both branches, a family that resolved nothing leaves hostname as
                            // the original host name.
                            hostname = ipv6.length() > 0 ? ipv6 : hostname;
                        }
                        // disconnect nulls both objects, so a connect after a disconnect builds
                        // new ones here.
                        if (ChatClient.this.getEventBus(ChatClient.this) == null) {
                            ChatClient.this.setEventBus(ChatClient.this, new SessionManager(ChatClient.this));
                        }
                        if (ChatClient.this.getRequestManager(ChatClient.this) == null) {
                            ChatClient.this.setRequestManager(ChatClient.this, new StatsSender());
                        }
                        // The new SessionThread gets the chosen host, the server's port and its
                        // server name; its RetryState wraps this client, and disconnect later sets
                        // that state's enabled flag to false.
                        ChatClient.this.setSessionHandler(
                                ChatClient.this,
                                new SessionThread(new RetryState(ChatClient.this), hostname, channel.getPort(), true, channel.getServerName())
                        );
                        // The event bus and the request manager are given the same SessionThread
                        // before either is started.
                        ChatClient.this.getEventBus(ChatClient.this).sessionThread = ChatClient.this.getSessionHandler(ChatClient.this);
                        ChatClient.this.getRequestManager(ChatClient.this).sessionThread = ChatClient.this.getSessionHandler(ChatClient.this);
                        try {
                            // The event bus is started only when it is not already running.
                            if (!ChatClient.this.getEventBus(ChatClient.this).running) {
                                ChatClient.this.getEventBus(ChatClient.this).start();
                            }
                        } catch (Exception e) {
                            // On failure pushEnabled goes back to false so a later connect is not
                            // blocked; the session thread is still started below.
                            ChatClient.this.setPushEnabled(ChatClient.this, false);
                            e.printStackTrace();
                        }
                        try {
                            ChatClient.this.getSessionHandler(ChatClient.this).start();
                        } catch (Exception e2) {
                            ChatClient.this.setPushEnabled(ChatClient.this, false);
                            e2.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public ConcurrentHashMap<String, Call> getUserStates() {
        return this.userStates;
    }

    /**
     * Queued on the same scheduler as connect, so it runs only after any connect submitted before
     * it has finished.
     */
    public void disconnect() {
        this.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                getUserHandlers(ChatClient.this).clear();
                getUserStates(ChatClient.this).clear();
                getCallHandlers(ChatClient.this).clear();
                getMediaHandlers(ChatClient.this).clear();
                // Static map: this clears entries registered by every client instance.
                ChatClient.clientsById.clear();
                getPendingCalls(ChatClient.this).clear();
                // Teardown holds the same lock that request ids are drawn under.
                synchronized (RequestRegistry.lock) {
                    if (getEventBus(ChatClient.this) != null) {
                        // Each component is stopped through its running flag and then nulled, so
                        // the next connect builds fresh instances.
                        getEventBus(ChatClient.this).running = false;
                        setEventBus(ChatClient.this, null);
                    }
                    if (getRequestManager(ChatClient.this) != null) {
                        getRequestManager(ChatClient.this).running = false;
                        setRequestManager(ChatClient.this, null);
                    }
                    if (getSessionHandler(ChatClient.this) != null) {
                        RetryState retryState = getSessionHandler(ChatClient.this).retryState;
                        if (retryState != null) {
                            // Retry is disabled before the session is closed.
                            retryState.enabled = false;
                        }
                        // close() is called only when the session reports itself connected; the
                        // reference is dropped either way.
                        if (getSessionHandler(ChatClient.this).isConnected()) {
                            getSessionHandler(ChatClient.this).close();
                        }
                        setSessionHandler(ChatClient.this, null);
                    }
                }
                // Both flags go back to false so a later connect passes its guard; connected is
                // left as it is and changes only through setConnected.
                setPushEnabled(ChatClient.this, false);
                setRegistering(ChatClient.this, false);
            }
        });
    }

    public EventBus getCallHandler() {
        return this.callHandler;
    }

    public ConcurrentHashMap<Integer, CallSession> getCallHandlers() {
        return this.callHandlers;
    }

    public CallListener getListener() {
        return this.listener;
    }

    public ConcurrentHashMap<Integer, Call> getMediaStates() {
        return this.mediaStates;
    }

    public ConcurrentHashMap<Integer, ConversationCallback> getMessageCallbacks() {
        return this.messageCallbacks;
    }

    /**
     * Answers from the local database when it has the conversation, otherwise asks the server;
     * either way the callback stays registered under the new request id.
     */
    public void requestCallData(final String callId, final ConversationCallback<ChatMessage> callback) {
        this.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (RequestRegistry.lock) {
                    // The counter is shared by every request kind, so ids stay unique across them;
                    // e.g. a counter of 41 yields id 42 and leaves the counter at 42.
                    requestId = RequestRegistry.requestCounter + 1;
                    RequestRegistry.requestCounter = requestId;
                }
                getMessageCallbacks(ChatClient.this).put(requestId, callback);
                ChatMessage conversation = null;
                // The database is consulted only once projectId is set; before that every lookup
                // goes to the server.
                if (getProjectId(ChatClient.this) != null) {
                    conversation = ChatDatabase
                            .getInstance(getContext(ChatClient.this))
                            .getConversation(callId, getProjectId(ChatClient.this));
                }
                if (conversation != null) {
                    // On a cache hit the callback runs on the scheduler thread.
                    callback.onSuccess(conversation);
                } else {
                    RequestUtils.sendGetConversation(requestId, ChatClient.this, callId);
                }
            }
        });
    }

    /**
     * Unlike requestCallData it skips the local database and always sends the request.
     */
    public void requestRoomData(final String roomId, final ConversationCallback<ChatMessage> callback) {
        this.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = RequestRegistry.requestCounter + 1;
                    RequestRegistry.requestCounter = requestId;
                }
                getMessageCallbacks(ChatClient.this).put(requestId, callback);
                RequestUtils.sendGetConversation(requestId, ChatClient.this, roomId);
            }
        });
    }

    public int getProjectVersion() {
        return this.projectVersion;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public ConcurrentHashMap<String, LinkedBlockingQueue<StringPair>> getPendingMessages() {
        return this.pendingMessages;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public StatsSender getRequestManager() {
        return this.requestManager;
    }

    public int getPort() {
        return this.port;
    }

    public Context getContext() {
        return this.context;
    }

    public int getSequence() {
        return this.sequence;
    }

    public ConcurrentHashMap<String, ChatMessage> getRoomStates() {
        return this.roomStates;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public ScheduledExecutorService getScheduler() {
        return this.scheduler;
    }

    public ConcurrentHashMap<Integer, MediaPeer> getMediaPeers() {
        return this.mediaPeers;
    }

    public ConcurrentHashMap<Integer, Message> getCallEvents() {
        return this.callEvents;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Runs on the caller's thread, not the scheduler. The token is saved locally as "registering"
     * before the request is sent, and the callback goes into RequestRegistry.callbacks rather than
     * messageCallbacks.
     */
    public void registerPush(String token, ActionCallback callback) {
        if (this.connected) {
            String packageName = this.context.getPackageName();
            // Key is the "push_register_" prefix joined with the app's package name, so there is
            // one saved entry per package.
            String key = SdpConstraintsUtil.concat("push_register_", packageName);
            LocalStore.getInstance(this.context).savePushToken(key, token, "registering");
            int requestId;
            synchronized (RequestRegistry.lock) {
                requestId = RequestRegistry.requestCounter + 1;
                RequestRegistry.requestCounter = requestId;
            }
            RequestRegistry.callbacks.put(requestId, callback);
            RequestUtils.sendPushDeviceTokenRegister(this, token, packageName, requestId);
        } else if (callback != null) {
            // When not connected, nothing is saved or sent and the callback gets error code -1; a
            // null callback means the call has no effect.
            callback.onError(new ChatError(-1, "MilatroClient not connected."));
        }
    }

    public void setSessionHandler(SessionThread sessionHandler) {
        this.sessionHandler = sessionHandler;
    }

    public SessionManager getEventBus() {
        return this.eventBus;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setCallHandler(EventBus callHandler) {
        this.callHandler = callHandler;
    }

    /**
     * Routes signaling pairs for a call: "sdp" pairs go to sdpCallbacks, all others are appended
     * to that call's queue. message.key must not be null.
     */
    public void addPendingMessage(String callId, StringPair message) {
        if (message.key.equals("sdp")) {
            sdpCallbacks.put(callId, message);
        } else {
            LinkedBlockingQueue<StringPair> queue = pendingMessages.get(callId);
            if (queue == null) {
                LinkedBlockingQueue<StringPair> newQueue = new LinkedBlockingQueue<>();
                newQueue.add(message);
                // putIfAbsent covers a race between threads: if another thread stored a queue
                // after the get above, the message is added to that queue and the new one is
                // dropped, so each message lands in exactly one queue.
                LinkedBlockingQueue<StringPair> existing = pendingMessages.putIfAbsent(callId, newQueue);
                if (existing != null) {
                    existing.add(message);
                }
            } else {
                queue.add(message);
            }
        }
    }

    /**
     * Queued on the scheduler, so getListener keeps returning the old listener until earlier
     * queued tasks and this one have run.
     */
    public void setListener(final CallListener listener) {
        this.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // Calls the static two-argument setter, not this method, so there is no recursion.
                setListener(ChatClient.this, listener);
            }
        });
    }

    public void onMessage(JSONObject message) {
    }

    public void setRegistering(boolean registering) {
        this.registering = registering;
    }

    /**
     * Stores the token under packageName.projectVersion.projectId, e.g. "pkg.3.abc", then
     * registers it with the same request as registerPush; the not-connected path matches
     * registerPush.
     */
    public void registerVoipPush(String voipToken, ActionCallback callback) {
        if (this.connected) {
            String packageName = this.context.getPackageName();
            String str = ".";
            StringBuilder sb = new StringBuilder();
            sb.append(packageName);
            sb.append(str);
            sb.append(this.projectVersion);
            sb.append(str);
            sb.append(this.projectId);
            LocalStore.getInstance(this.context).saveVoipToken(sb.toString(), voipToken, this.projectId, this.projectVersion);
            int requestId;
            synchronized (RequestRegistry.lock) {
                requestId = RequestRegistry.requestCounter + 1;
                RequestRegistry.requestCounter = requestId;
            }
            RequestRegistry.callbacks.put(Integer.valueOf(requestId), callback);
            RequestUtils.sendPushDeviceTokenRegister(this, voipToken, packageName, requestId);
        } else if (callback != null) {
            callback.onError(new ChatError(-1, "MilatroClient not connected."));
        }
    }

    public ConcurrentHashMap<String, ChatRequest> getMediaHandlers() {
        return this.mediaHandlers;
    }

    /**
     * Writes the message to the local database on the caller's thread, then posts an UPDATE event
     * only when a call handler has been set.
     */
    public void updateMessage(Message message) {
        ChatDatabase.getInstance(this.context).updateMessage(message);
        if (this.callHandler != null) {
            ConversationEvent event = new ConversationEvent(ConversationEvent.EventType.UPDATE, message);
            this.callHandler.post(event);
        }
    }

    public String getPushToken() {
        return this.pushToken;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public SessionThread getSessionHandler() {
        return this.sessionHandler;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getServerAddress() {
        return this.accessToken;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isRegistering() {
        return this.registering;
    }

    public ConcurrentHashMap<String, CallSession> getUserHandlers() {
        return this.userHandlers;
    }

    public void setProjectVersion(int projectVersion) {
        this.projectVersion = projectVersion;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public ConcurrentHashMap<String, RoomSession> getPendingCalls() {
        return this.pendingCalls;
    }

    public ConcurrentHashMap<String, StringPair> getSdpCallbacks() {
        return this.sdpCallbacks;
    }

    /**
     * Queued on the scheduler; deletes all rows from five tables but keeps the tables. The
     * statements run one by one, not in a transaction.
     */
    public void clearHistory() {
        this.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = ChatDatabase.getInstance(getContext(ChatClient.this)).getWritableDatabase();
                db.execSQL("DELETE FROM conversations");
                db.execSQL("DELETE FROM messages");
                db.execSQL("DELETE FROM participants");
                db.execSQL("DELETE FROM users");
                db.execSQL("DELETE FROM chatRequest");
            }
        });
    }

    /**
     * Replaces the static server list shared by all clients; connect uses only its first entry and
     * adds a default when it is empty.
     */
    public void setServers(List<ServerAddress> action) {
        if (!ServerConfig.servers.isEmpty()) {
            ServerConfig.servers.clear();
        }
        ServerConfig.servers.addAll(action);
    }

    /**
     * Loads the local user's conversations from the server, newest first (CHAT_CONVERSATION_LOAD);
     * ConversationListHandler stores them and hands them to the callback.
     */
    public void getConversations(final int count, final ConversationCallback<List<ChatMessage>> callback) {
        this.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (RequestRegistry.lock) {
                    // Pre-increment gives the same result as the counter + 1 form used elsewhere.
                    requestId = ++RequestRegistry.requestCounter;
                }
                getMessageCallbacks(ChatClient.this).put(requestId, callback);
                ChatRequest request = new ChatRequest(app.protocol.ChatRequestType.CHAT_CONVERSATION_LOAD);
                request.put("requestId", requestId);
                request.put("limit", count);
                // When the event bus is null, e.g. after disconnect, nothing is sent but the
                // callback stays in messageCallbacks.
                if (getEventBus() != null) {
                    getEventBus().post(request);
                }
            }
        });
    }

    /**
     * Creates a conversation with the given users (CHAT_CREATE_CONVERSATION); a one-to-one
     * conversation that exists already is returned instead. ConversationUpdateHandler2 stores it
     * and hands it to the callback.
     */
    public void createConversation(final List<app.message.Participant> participants, final String name, final boolean isGroup,
                                   final ConversationCallback<ChatMessage> callback) {
        this.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.requestCounter;
                }
                getMessageCallbacks(ChatClient.this).put(requestId, callback);
                org.json.JSONArray userIds = new org.json.JSONArray();
                // Only each participant's user id is sent.
                for (app.message.Participant participant : participants) {
                    userIds.put(participant.getUserId());
                }
                ChatRequest request = new ChatRequest(app.protocol.ChatRequestType.CHAT_CREATE_CONVERSATION);
                request.put("requestId", requestId);
                request.put("participants", userIds);
                request.put("name", name);
                request.put("isGroup", isGroup);
                // distinct is always the opposite of isGroup: one-to-one requests are distinct,
                // group requests are not.
                request.put("distinct", !isGroup);
                // Local id is the device id, "-conversation-" and the current time in
                // milliseconds, so two calls in the same millisecond on one device get the same
                // id.
                request.put("localDbId", getDeviceId() + "-conversation-" + System.currentTimeMillis());
                if (getEventBus() != null) {
                    getEventBus().post(request);
                }
            }
        });
    }
}
