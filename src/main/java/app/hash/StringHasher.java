/*
 * Hashes a key to the decimal text of its String.hashCode, e.g. "a" gives "97".
 */
package app.hash;

public class StringHasher implements Hasher {


    @Override
    public String hash(String key) {
        return String.valueOf(key.hashCode());
    }
}
