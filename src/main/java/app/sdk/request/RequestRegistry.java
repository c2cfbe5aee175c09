package app.sdk.request;

import java.util.concurrent.ConcurrentHashMap;

import app.callback.ActionCallback;

/**
 * The shared request-id counter, the lock that guards it, and the callbacks waiting for a reply,
 * keyed by request id.
 */
public class RequestRegistry {
    public static final Object lock = new Object();
    public static int requestCounter;
    public static final ConcurrentHashMap<Integer, ActionCallback> callbacks = new ConcurrentHashMap<>();
    /** The conversation an update request was sent for, kept until the reply. */
    public static final ConcurrentHashMap<Integer, Object> pendingMessages = new ConcurrentHashMap<>();
}
