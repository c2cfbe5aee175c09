/*
 * Parses a call event on the client's scheduler, reading its result code r and callId. If either
 * field is missing, the JSONException is printed and the event is dropped.
 */
package app.handlers;

import org.json.JSONException;

import app.client.ChatClient;
import app.request.ChatRequest;

public class CallEventHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    String callId = request.getString("callId");
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
