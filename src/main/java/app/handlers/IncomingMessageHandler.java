/*
 * Forwards a user-to-user message to the app. On the client's scheduler it parses the sender id
 * and the message object and passes both to onMessage on the client's CallListener. With no
 * listener set, the message is dropped, and a missing field is printed as a JSONException.
 */
package app.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.listener.CallListener;
import app.client.ChatClient;
import app.request.ChatRequest;

public class IncomingMessageHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String fromUser = request.getString("fromUser");
                    JSONObject messageBody = (JSONObject) request.get("message");
                    
                    // Forward to callback
                    CallListener callback = client.getListener();
                    if (callback != null) {
                        callback.onMessage(fromUser, messageBody);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
