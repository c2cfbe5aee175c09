package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for WebRTC's MediaConstraints: mandatory and optional key/value lists. */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** The last mandatory value for key, else the last optional one, else null. */
    String find(String key) {
        String found = null;
        for (KeyValuePair p : optional) if (p.getKey().equals(key)) found = p.getValue();
        for (KeyValuePair p : mandatory) if (p.getKey().equals(key)) found = p.getValue();
        return found;
    }
}
