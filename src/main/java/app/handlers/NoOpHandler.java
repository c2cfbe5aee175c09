package app.handlers;

import app.request.ChatRequest;
import app.client.ChatClient;

/**
 * no-op handler, does nothing on event receive.
 */
public class NoOpHandler extends RequestHandler {

    /**
     * Unlike the other handlers, this does not even acknowledge the request.
     */
    @Override
    public void handle(ChatClient client, ChatRequest request) {
        //do nothing
    }
}
