package app.handlers;

import org.json.JSONException;

import app.client.ChatClient;
import app.request.ChatRequest;
import storage.ChatDatabase;

/**
 * Handles TIMEOUT_ROUTE_TO_AGENT: a routed chat was not accepted in time, so its stored chat
 * request is deleted and posted as a DELETE (which also removes its notification).
 */
public class TimeoutRouteToAgentHandler extends RequestHandler {
    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    DeleteConversationHandler.removeChatRequest(client, ChatDatabase.getInstance(client.getContext()),
                            request.getString("convId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
