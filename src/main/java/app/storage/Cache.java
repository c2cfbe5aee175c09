package app.storage;

/**
 * A cache that SessionProvider hands to a Session; nothing reads it yet.
 */
public class Cache {
}
