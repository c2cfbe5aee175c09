/*
 * Forwards a user message from the server to the client's listener, on the scheduler thread.
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.client.ChatClient;
import app.listener.CallListener;
import app.request.ChatRequest;

public class UserMessageCommand extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                CallListener listener = client.getListener();
                if (listener != null) {
                    JSONObject obj = request.data;
                    try {
                        // The user id is read from the "message" object and falls back to an empty
                        // string. If "message" is missing, the exception is logged and the
                        // listener is not called. The listener gets the full request data.
                        String toUser = obj.getJSONObject("message").optString("userId", "");
                        listener.onUserMessage(toUser, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
