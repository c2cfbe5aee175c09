package app.callback;

/**
 * What an Emitter hands its values to; nothing in the app calls it yet.
 */
public interface Listener<T> {
}
