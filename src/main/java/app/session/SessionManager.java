/*
 * One daemon thread takes packets off the queue one at a time and hands each to the SessionThread
 * currently in sessionThread, which reconnects replace. Packets posted before any connection
 * exists wait in the queue. start() sets running before the loop first checks it.
 */
package app.session;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.client.ChatClient;
import app.request.ChatRequest;

/**
 * The outgoing queue (ChatClient.getEventBus()): post() queues a packet and this thread writes
 * the packets in order once the session thread is connected.
 */
public class SessionManager extends Thread {
    public volatile boolean running;
    public volatile SessionThread sessionThread;
    private final LinkedBlockingQueue<ChatRequest> queue = new LinkedBlockingQueue<>();

    public SessionManager(ChatClient client) {
        super("session-manager");
        setDaemon(true);
    }

    public void post(ChatRequest request) {
        queue.add(request);
    }

    /** After a successful authentication the next reconnect starts again from the shortest wait. */
    public void reset() {
        SessionThread thread = sessionThread;
        if (thread != null && thread.retryState != null) {
            thread.retryState.attempts = 0;
        }
    }

    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }

    @Override
    public void run() {
        try {
            ChatRequest pending = null;
            while (running) {
                // A packet whose write failed is retried before any new one is taken, which keeps
                // the order. The 500 ms poll timeout lets the loop notice running turning false.
                ChatRequest request = pending != null ? pending : queue.poll(500, TimeUnit.MILLISECONDS);
                pending = null;
                if (request == null) {
                    continue;
                }
                SessionThread thread = sessionThread;
                // The volatile field is reread every 50 ms, so a replacement thread set by a
                // reconnect is picked up.
                while (running && (thread == null || !thread.isConnected())) {
                    Thread.sleep(50);
                    thread = sessionThread;
                }
                if (!running) {
                    return;
                }
                try {
                    thread.send(request);
                } catch (IOException e) {
                    e.printStackTrace();
                    // After an IO error the packet is kept and tried again once a connected thread
                    // appears.
                    pending = request;
                    Thread.sleep(50);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt stops the loop, and packets still queued stay unsent.
            running = false;
        }
    }
}
