package app.event;

/**
 * What EventBus.subscribe registers; nothing in the app calls it yet.
 */
public interface Subscriber<T> {
}
