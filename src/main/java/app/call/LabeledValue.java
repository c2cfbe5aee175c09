/*
 * Holds a tag, key and value in final fields; toString prints them as tag[key:value].
 */
package app.call;

public class LabeledValue {
    public final String tag;
    public final String key;
    public final String value;
    public LabeledValue(String t, String k, String v)
    {
        tag = t;
        key = k;
        value = v;
    }

    @Override
    public String toString()
    {
        return tag + "[" + key + ":" + value + "]";
    }
}
