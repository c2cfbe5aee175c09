package app.call;

/**
 * Holds a pair of strings.
 */
public class StringPair {
    public String value;
    public String key;

    /**
     * Arguments come key first, then value, the reverse of the field order.
     */
    public StringPair(String key, String value) {
        this.value = value;
        this.key = key;
    }
}
