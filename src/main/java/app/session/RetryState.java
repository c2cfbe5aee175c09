package app.session;

import app.client.ChatClient;

/**
 * Whether a dropped session should reconnect, and how many reconnects have been tried since the
 * last successful authentication (each waits twice as long as the one before, at most 30 s).
 */
public class RetryState {
    public final ChatClient client;
    public volatile boolean enabled = true;
    public volatile int attempts;

    public RetryState(ChatClient client) {
        this.client = client;
    }
}
