package app.handlers;

import org.json.JSONException;

import app.callback.EventBus;
import app.client.ChatClient;
import app.message.ConversationEvent;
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
                    String convId = request.getString("convId");
                    ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                    app.message.ChatRequest chatRequest = db.getChatRequest(convId, client.getProjectId());
                    if (chatRequest != null) {
                        db.deleteChatRequest(convId, client.getProjectId());
                        EventBus eventBus = client.getCallHandler();
                        if (eventBus != null) {
                            eventBus.post(new ConversationEvent(ConversationEvent.EventType.DELETE, chatRequest));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
