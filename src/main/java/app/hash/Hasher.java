package app.hash;

/**
 * Turns a key into a string hash (see StringHasher).
 */
public interface Hasher {

    String hash(String key);
}
