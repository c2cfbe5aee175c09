package app.sdk.request;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import app.request.ChatRequest;

/**
 * Packets held until the user they concern is known, keyed by user id.
 */
public class PendingRequests {
    public static final ConcurrentHashMap<String, Queue<ChatRequest>> requestsByUser = new ConcurrentHashMap<>();
}
