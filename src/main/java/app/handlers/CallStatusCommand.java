/*
 * Hands each call status request to the client's scheduler, where a CallStatusTask parses it and
 * updates the matching call session.
 */
package app.handlers;

import app.client.ChatClient;
import app.request.ChatRequest;

public class CallStatusCommand extends RequestHandler {

    @Override
    public void handle(final ChatClient client, final ChatRequest request) {
        client.getScheduler().execute(new CallStatusTask(this, request, client));
    }
}
