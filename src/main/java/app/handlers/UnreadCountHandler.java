package app.handlers;

import app.client.ChatClient;
import app.request.ChatRequest;
import org.json.JSONException;
import app.error.ChatError;
import app.event.ConversationCallback;

public class UnreadCountHandler extends RequestHandler {
    @Override
    public void handle(ChatClient client, ChatRequest request) {
        request.parse();
        int code;
        try {
            code = request.getInt("r");

            int requestId = request.getInt("requestId");

            ConversationCallback callback = client.getMessageCallbacks().get(requestId);
            if(code == 0) {
                int unreadCount = request.getInt("count");
                if(callback != null) {
                    callback.onSuccess(unreadCount);
                }
            } else {
                if(callback != null) {
                    callback.onError(new ChatError(code, "Failed to get total number of unread conversations."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
