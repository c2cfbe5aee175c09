package app.listener;

import org.json.JSONObject;

import app.call3.Call;
import app.call3.CallSession;
import app.client.ChatClient;
import app.error.ChatError;

/**
 * The client's listener (ChatClient.setListener): connection changes, errors, the request for a
 * new access token, custom messages and incoming calls.
 */
public interface CallListener {
    void onConnected(ChatClient client, boolean isReconnecting);

    void onDisconnected(ChatClient client, boolean isReconnecting);

    void onConnectionError(ChatClient client, ChatError error);

    void onTokenRequired(ChatClient client);

    void onCustomMessage(String from, JSONObject message);

    void onEvent(String eventName, JSONObject data);

    void onIncomingCallSession(CallSession session);

    void onIncomingCall(Call call);

    /*
     * The other names the handlers call; each means the same as the method it calls.
     */

    default void onError(ChatClient client, ChatError error) {
        onConnectionError(client, error);
    }

    default void onConnectionChanged(ChatClient client, boolean isReconnecting) {
        onConnected(client, isReconnecting);
    }

    default void onMessage(String from, JSONObject message) {
        onCustomMessage(from, message);
    }

    default void onUserMessage(String userId, JSONObject data) {
        onEvent(userId, data);
    }
}
