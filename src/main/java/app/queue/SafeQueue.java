/*
 * Queue whose offer and remove delegate straight to BaseQueue's enqueue and dequeue.
 */
package app.queue;

public class SafeQueue<T> extends BaseQueue<T> {

    @Override
    public boolean offer(T t) {
        return super.enqueue(t);
    }

    @Override
    public T remove() {
        return super.dequeue();
    }
}
