package stubs;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the chat file store: POST /v1/chat/files?name=... keeps the uploaded bytes in memory
 * and answers its URL (on the host the upload was sent to); GET on that URL gives the bytes back.
 * Uploads carry the signalling access token as "Authorization: Bearer ...".
 */
final class ChatFilesApi {

    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    private ChatFilesApi() {
    }

    static void register() {
        RestServer.openRoute("POST", "/v1/chat/files", request -> {
            String auth = request.headers.getOrDefault("authorization", "");
            if (!auth.startsWith("Bearer ") || StubData.get().accountForAccessToken(auth.substring(7)) == null) {
                return new JSONObject().put("r", 401).put("msg", "Unauthorized");
            }
            String path = "/v1/chat/files/" + IDS.incrementAndGet() + "/" + request.query.getOrDefault("name", "file");
            FILES.put(path, request.raw);
            return new JSONObject().put("r", 0).put("filePath", "https://" + request.headers.get("host") + path);
        });
        RestServer.openRoute("GET", "/v1/chat/files/", request -> {
            byte[] body = FILES.get(request.path);
            return body != null ? body : new JSONObject().put("r", 404).put("msg", "Not found");
        });
    }
}
