package app.sdk.request;

import java.util.concurrent.ConcurrentHashMap;

import app.callback.ActionCallback;

/**
 * The shared request-id counter, the lock that guards it, and the callbacks waiting for a reply,
 * keyed by request id. The other names callers use for the lock and the map point at the same
 * objects.
 */
public class RequestRegistry {
    public static final Object lock = new Object();
    public static final Object LOCK = lock;
    public static final Object clientLock = lock;
    public static final Object counterLock = lock;
    public static int requestCounter;
    public static final ConcurrentHashMap<Integer, ActionCallback> callbacks = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, ActionCallback> actionCallbacks = callbacks;
    public static final ConcurrentHashMap<Integer, ActionCallback> requests = callbacks;
    /** The conversation an update request was sent for, kept until the reply. */
    public static final ConcurrentHashMap<Integer, Object> pendingMessages = new ConcurrentHashMap<>();
}
