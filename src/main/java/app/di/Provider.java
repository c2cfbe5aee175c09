package app.di;

/**
 * Produces a value each time it is asked for.
 */
public interface Provider<T> {
    T get();
}
