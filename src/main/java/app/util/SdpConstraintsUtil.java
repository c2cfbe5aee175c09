/*
 * Stateless static helpers, each wrapping one call, for building WebRTC constraint lists, strings
 * and request fields.
 */
package app.util;

import java.util.List;

import org.webrtc.MediaConstraints;

import app.request.ChatRequest;

/**
 * Small helpers for media constraints, id strings and request ids.
 */
public class SdpConstraintsUtil {

    public static void addConstraint(String key, String value, List<MediaConstraints.KeyValuePair> list) {
        list.add(new MediaConstraints.KeyValuePair(key, value));
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * Writes requestId under requestIdKey and id under idKey into the request's data; on a JSON
     * error put prints the trace and skips that key.
     */
    public static void putRequestIds(int requestId, ChatRequest request, String requestIdKey, String idKey, String id) {
        request.put(requestIdKey, requestId);
        request.put(idKey, id);
    }
}
