package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's REST backend: an HTTPS server on this machine that keeps its data in
 * memory (StubData). Each area of the API registers its routes with {@link #route}. Every route
 * but the domain check and login wants the authen token that login issued in X-MILATRO-AUTH.
 * Its address comes from the system properties stub.ip (default 127.0.0.1) and stub.port (443);
 * the test domains resolve to it through the hosts file the build writes.
 */
public final class RestServer {

    /** One request as a route sees it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final String body;
        /** The body's bytes as sent (uploads). */
        public final byte[] raw;
        public final String token;
        /** The query as sent, for keys that repeat (ticket_role[]). */
        public final String rawQuery;

        Request(HttpExchange ex, byte[] raw) {
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery(), query);
            this.rawQuery = ex.getRequestURI().getRawQuery();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
            this.token = headers.get("x-milatro-auth");
        }

        /** The body as JSON; a form-encoded body is read into a JSON object too. */
        public JSONObject json() {
            try {
                if (body.trim().startsWith("{")) {
                    return new JSONObject(body);
                }
                Map<String, String> form = new HashMap<>();
                parseForm(body, form);
                return new JSONObject(form);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        /** The account that the request's token belongs to, or null. */
        public StubData.Account account() {
            return StubData.get().accountForToken(token);
        }
    }

    /** Answers one request with a JSON body, or with the bytes of a byte[] result. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String prefix;
        final boolean open;
        final Handler handler;

        Route(String method, String prefix, boolean open, Handler handler) {
            this.method = method;
            this.prefix = prefix;
            this.open = open;
            this.handler = handler;
        }
    }

    private static final List<Route> ROUTES = new ArrayList<>();
    private static HttpsServer server;

    private RestServer() {
    }

    /** Adds a route that needs the authen token; prefix matches the start of the path. */
    public static synchronized void route(String method, String prefix, Handler handler) {
        ROUTES.add(0, new Route(method, prefix, false, handler));
    }

    /** Adds a route that answers without a token. */
    public static synchronized void openRoute(String method, String prefix, Handler handler) {
        ROUTES.add(0, new Route(method, prefix, true, handler));
    }

    /** Starts the server once for this process. */
    public static synchronized void start() throws Exception {
        // Robolectric gives a test class with its own configuration a sandbox with its own copy of
        // these classes: the copy that starts last takes over the port, JVM-wide.
        Object running = System.getProperties().get("stubs.RestServer");
        if (server != null && running == server) {
            return;
        }
        if (running instanceof HttpsServer) {
            ((HttpsServer) running).stop(0);
        }
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("stub.port", "443"));
        KeyStore keyStore = KeyStore.getInstance("JKS");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(ip, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rest-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", RestServer::dispatch);
        server.start();
        System.getProperties().put("stubs.RestServer", server);
        if (ROUTES.isEmpty()) {
            StubApis.registerAll();
            SignalServer.start();
        }
    }

    private static void dispatch(HttpExchange ex) {
        int status = 200;
        String out;
        byte[] raw = null;
        try {
            Request request = new Request(ex, read(ex.getRequestBody()));
            Route route = find(request);
            if (route == null) {
                status = 404;
                out = new JSONObject().put("r", 404).put("msg", "Not found").toString();
            } else if (!route.open && request.account() == null) {
                status = 401;
                out = new JSONObject().put("r", 401).put("msg", "Unauthorized").toString();
            } else {
                Object result = route.handler.handle(request);
                out = String.valueOf(result);
                raw = result instanceof byte[] ? (byte[]) result : null;
            }
        } catch (Exception e) {
            status = 500;
            out = "{\"r\":500,\"msg\":\"" + e + "\"}";
        }
        try {
            byte[] bytes = raw != null ? raw : out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception ignored) {
            ex.close();
        }
    }

    private static synchronized Route find(Request request) {
        for (Route route : ROUTES) {
            if (route.method.equals(request.method) && request.path.startsWith(route.prefix)) {
                return route;
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** A reply in the backend's usual shape: {r, msg, data}. */
    public static JSONObject reply(int r, String msg, Object data) throws Exception {
        JSONObject json = new JSONObject().put("r", r).put("msg", msg);
        if (data != null) {
            json.put("data", data);
        }
        return json;
    }
}
