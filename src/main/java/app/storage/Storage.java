package app.storage;

/**
 * A store that SessionProvider hands to a Session; nothing reads it yet.
 */
public class Storage {
}
