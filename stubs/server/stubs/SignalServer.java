package stubs;

import app.protocol.ChatRequestType;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the signalling server. It listens over TLS (the keystore in stub.keystore) on
 * stub.ip at a free port, which it hands to SignalHost so that login gives it out. It speaks the
 * app's framing (SessionThread: 2-byte type code, 4-byte length, UTF-8 JSON body), accepts the
 * access tokens the REST stand-in issued (StubData.accountForAccessToken), answers PING, push
 * register/unregister and custom messages, and relays custom messages between connected clients.
 *
 * Extending it (chat, calls, video): write your own file in package stubs, SignalChat.java,
 * SignalCalls.java or SignalVideo.java (or another name added to AREAS), with a
 * "public static void register()" that adds a handler per packet type; start() calls it:
 *
 *   SignalServer.on(ChatRequestType.CHAT_MESSAGE, (conn, req) -> {
 *       // req is the packet body; conn.account is the authenticated user
 *       conn.reply(ChatRequestType.CHAT_MESSAGE, req, 0, new JSONObject().put("convId", "c1"));
 *       for (SignalServer.Connection other : SignalServer.connectionsOf("2")) {
 *           other.send(ChatRequestType.CHAT_MESSAGE_FROM_SERVER, new JSONObject().put(...));
 *       }
 *   });
 *
 * A handler runs on the connection's reader thread only after AUTHEN succeeded; packets of types
 * with no handler are ignored. reply() echoes requestId and adds r (and the extra fields);
 * send() pushes any packet to that client. connections() and connectionsOf(userId) list the
 * authenticated clients. Tests can read received() to see what a client sent, and
 * SignalServer.pingAll() / Connection.send(...) to push packets.
 */
public final class SignalServer {

    /** Handles one packet type from an authenticated client. */
    public interface Handler {
        void handle(Connection conn, JSONObject request) throws Exception;
    }

    /** One connected client. */
    public static final class Connection {
        private final Socket socket;
        private final DataOutputStream out;
        /** The authenticated account, null until AUTHEN succeeds. */
        public volatile StubData.Account account;
        /** Every packet this client sent, in order: {type code, body}. */
        public final List<Object[]> received = new CopyOnWriteArrayList<>();

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        /** Sends one packet to this client. */
        public synchronized void send(ChatRequestType type, JSONObject body) throws IOException {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            out.writeShort(type.code);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        /** Answers a request: its requestId, r and any extra fields. */
        public void reply(ChatRequestType type, JSONObject request, int r, JSONObject extra) throws Exception {
            JSONObject body = extra != null ? new JSONObject(extra.toString()) : new JSONObject();
            body.put("r", r);
            if (request.has("requestId")) {
                body.put("requestId", request.get("requestId"));
            }
            send(type, body);
        }

        /** How many packets of this type the client sent. */
        public int count(ChatRequestType type) {
            int n = 0;
            for (Object[] packet : received) {
                if ((short) packet[0] == type.code) {
                    n++;
                }
            }
            return n;
        }

        public boolean isOpen() {
            return !socket.isClosed();
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final Map<Short, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static final List<Connection> CONNECTIONS = new CopyOnWriteArrayList<>();
    /** Push tokens registered per user id. */
    public static final Map<String, List<String>> PUSH_TOKENS = new ConcurrentHashMap<>();
    private static ServerSocket server;

    private SignalServer() {
    }

    /** Registers the handler for one packet type; a later registration replaces an earlier one. */
    public static void on(ChatRequestType type, Handler handler) {
        HANDLERS.put(type.code, handler);
    }

    /** The authenticated clients. */
    public static List<Connection> connections() {
        List<Connection> list = new ArrayList<>();
        for (Connection c : CONNECTIONS) {
            if (c.account != null && c.isOpen()) {
                list.add(c);
            }
        }
        return list;
    }

    /** The authenticated clients of one user. */
    public static List<Connection> connectionsOf(String userId) {
        List<Connection> list = new ArrayList<>();
        for (Connection c : connections()) {
            if (c.account.id.equals(userId)) {
                list.add(c);
            }
        }
        return list;
    }

    /** Every client that connected, open or closed, in order. */
    public static List<Connection> allConnections() {
        return new ArrayList<>(CONNECTIONS);
    }

    /** Sends a PING to every authenticated client. */
    public static void pingAll() throws IOException {
        for (Connection c : connections()) {
            c.send(ChatRequestType.PING, new JSONObject());
        }
    }

    /** Closes every connection and forgets them and the push tokens (between tests). */
    public static void reset() {
        for (Connection c : CONNECTIONS) {
            c.close();
        }
        CONNECTIONS.clear();
        PUSH_TOKENS.clear();
    }

    /** Starts the server once for this process. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = ssl.getServerSocketFactory().createServerSocket(0, 50,
                InetAddress.getByName(System.getProperty("stub.ip", "127.0.0.1")));
        SignalHost.setPort(server.getLocalPort());
        registerBasics();
        registerAreas();
        Thread accept = new Thread(SignalServer::acceptLoop, "signal-stub");
        accept.setDaemon(true);
        accept.start();
    }

    /** The per-area files whose static register() start() calls, when they exist. */
    private static final String[] AREAS = {"stubs.SignalChat", "stubs.SignalCalls", "stubs.SignalVideo"};

    private static void registerAreas() throws Exception {
        for (String area : AREAS) {
            Class<?> type;
            try {
                type = Class.forName(area);
            } catch (ClassNotFoundException e) {
                continue;
            }
            type.getMethod("register").invoke(null);
        }
    }

    private static void acceptLoop() {
        while (true) {
            try {
                Socket socket = server.accept();
                Connection conn = new Connection(socket);
                CONNECTIONS.add(conn);
                Thread reader = new Thread(() -> readLoop(conn), "signal-stub-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void readLoop(Connection conn) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(conn.socket.getInputStream()));
            while (true) {
                short code = in.readShort();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                conn.received.add(new Object[]{code, request});
                if (code == ChatRequestType.AUTHEN.code) {
                    authenticate(conn, request);
                    continue;
                }
                Handler handler = HANDLERS.get(code);
                if (conn.account != null && handler != null) {
                    handler.handle(conn, request);
                }
            }
        } catch (Exception e) {
            conn.close();
        }
    }

    /** r 0 with userId and connectionId, or r 6 for an unknown (expired or invalid) token. */
    private static void authenticate(Connection conn, JSONObject request) throws Exception {
        StubData.Account account = StubData.get().accountForAccessToken(request.optString("accesstoken"));
        if (account == null) {
            conn.reply(ChatRequestType.AUTHEN, request, 6, null);
            return;
        }
        conn.account = account;
        conn.reply(ChatRequestType.AUTHEN, request, 0, new JSONObject()
                .put("userId", account.id)
                .put("projectId", 0)
                .put("connectionId", CONNECTIONS.indexOf(conn) + 1));
    }

    private static void registerBasics() {
        // The client answers the server's PING with a PING; nothing more to do.
        on(ChatRequestType.PING, (conn, request) -> {
        });
        on(ChatRequestType.PUSH_DEVICE_TOKEN_REGISTER, (conn, request) -> {
            PUSH_TOKENS.computeIfAbsent(conn.account.id, k -> new CopyOnWriteArrayList<>())
                    .add(request.optString("deviceToken"));
            conn.reply(ChatRequestType.PUSH_DEVICE_TOKEN_REGISTER, request, 0, null);
        });
        on(ChatRequestType.PUSH_DEVICE_TOKEN_UNREGISTER, (conn, request) -> {
            // The request names the user the token was registered for, who may have logged out.
            List<String> tokens = PUSH_TOKENS.get(request.optString("userId"));
            boolean removed = tokens != null && tokens.remove(request.optString("deviceToken"));
            conn.reply(ChatRequestType.PUSH_DEVICE_TOKEN_UNREGISTER, request, removed ? 0 : 2, new JSONObject()
                    .put("projectId", request.optInt("projectId"))
                    .put("userId", request.optString("userId")));
        });
        // A custom message goes to every connection of toUserId as CUSTOM_MESSAGE_FROM_SERVER.
        on(ChatRequestType.CUSTOM_MESSAGE, (conn, request) -> {
            List<Connection> targets = connectionsOf(request.optString("toUserId"));
            for (Connection target : targets) {
                target.send(ChatRequestType.CUSTOM_MESSAGE_FROM_SERVER, new JSONObject()
                        .put("fromUser", conn.account.id)
                        .put("message", request.optJSONObject("message")));
            }
            conn.reply(ChatRequestType.CUSTOM_MESSAGE, request, targets.isEmpty() ? 1 : 0, null);
        });
    }
}
