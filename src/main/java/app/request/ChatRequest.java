package app.request;

import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.ChatRequestType;

/**
 * A signalling packet: a type code and a JSON body. Packets read from the socket keep the body
 * text until a handler calls parse().
 */
public class ChatRequest {
    public final short code;
    public JSONObject data;
    private String body;

    public ChatRequest(ChatRequestType type) {
        this.code = type.code;
        this.data = new JSONObject();
    }

    public ChatRequest(short code, String body) {
        this.code = code;
        this.body = body;
    }

    /** Turns the received body text into data; an unreadable body gives empty data. */
    public synchronized void parse() {
        if (data == null) {
            try {
                data = new JSONObject(body);
            } catch (JSONException e) {
                data = new JSONObject();
            }
        }
    }

    public void put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The value under key, or null when there is none. */
    public Object get(String key) throws JSONException {
        return data.opt(key);
    }

    public int getInt(String key) throws JSONException {
        return data.getInt(key);
    }

    public int getInt(String key, int fallback) {
        return data.optInt(key, fallback);
    }

    public String getString(String key) throws JSONException {
        return data.getString(key);
    }

    public String getString(String key, String fallback) {
        return data.optString(key, fallback);
    }

    public long getLong(String key) throws JSONException {
        return data.getLong(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return data.getBoolean(key);
    }

    /** The body as sent on the wire. */
    public String toString() {
        return data != null ? data.toString() : body;
    }
}
