/*
 * Contract for anything that delivers values of type T to the Listener passed to emit.
 */
package app.callback;

public interface Emitter<T> {
    void emit(Listener<T> listener);
}
