package app.queue;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe FIFO queue with enqueue and dequeue; dequeue throws on an empty queue.
 */
public class BaseQueue<T> extends ConcurrentLinkedQueue<T> {

    public boolean enqueue(T t) {
        return super.offer(t);
    }

    public T dequeue() {
        return super.remove();
    }
}
