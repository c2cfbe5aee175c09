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
    /** The client is connected (again, when isReconnecting). */
    void onConnectionChanged(ChatClient client, boolean isReconnecting);

    void onDisconnected(ChatClient client, boolean isReconnecting);

    void onError(ChatClient client, ChatError error);

    void onTokenRequired(ChatClient client);

    void onMessage(String from, JSONObject message);

    void onUserMessage(String userId, JSONObject data);

    void onIncomingCallSession(CallSession session);

    void onIncomingCall(Call call);
}
