package app.session;

/**
 * Marks that the first session of this client was authenticated; ChatClient drops it on
 * disconnect.
 */
public class StatsSender {
    public volatile boolean running;
    public SessionThread sessionThread;

    public void start() {
        running = true;
    }
}
