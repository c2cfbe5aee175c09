/*
 * Answers any server ping by posting a fresh PING request to the client's event bus; the incoming
 * request's contents are never read.
 */
package app.handlers;

import app.client.ChatClient;
import app.request.ChatRequest;
import app.protocol.ChatRequestType;

public class PingHandler extends RequestHandler {
    @Override
    public void handle(ChatClient client, ChatRequest request) {
        ChatRequest chatRequest = new ChatRequest(ChatRequestType.PING);
        if(client.getEventBus() != null)  {
            client.getEventBus().post(chatRequest);
        }
    }
}
