/*
 * Lets callers subscribe to events of a given type, optionally on a chosen Executor.
 */
package app.event;

import java.util.concurrent.Executor;

public interface EventBus {

    <T> void subscribe(Class<T> type, Executor executor, Subscriber<? super T> subscriber);

    <T> void subscribe(Class<T> type, Subscriber<? super T> subscriber);
}
