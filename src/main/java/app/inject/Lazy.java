package app.inject;

/**
 * A value that is produced when first asked for.
 */
public interface Lazy<T> {
    T get();
}
