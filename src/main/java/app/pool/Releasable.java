package app.pool;

/**
 * Tracks whether a pooled instance is currently released back to its pool.
 *
 * <p>
 * A pool marks each object as "in" or "not in" the pool, and from that a caller can determine
 * whether its instance has been returned to the pool.
 * </p>
 */
public abstract class Releasable {

    /**
     * Private, so ReleasableImpl is the only subclass and create() is the only way to get one.
     */
    private Releasable() {

    }

    /**
     * Returns a new {@link Releasable} instance for providing to clients to provide tracking for and
     * to provide instance state.
     */
    public static Releasable create() {
        return new ReleasableImpl();
    }

    /**
     * Set the "release" state for the {@link Releasable}.
     *
     * <p>
     * This is intended to be called by a pool implementation, and the caller is almost
     * certainly not meant to call this method directly.
     * </p>
     *
     * <p>
     * Notice that this method is package-private to enforce this.
     * </p>
     *
     * @param state
     *            The state that should be set. {@code true} indicates that the object has been
     *            successfully returned and {@code false} otherwise.
     */
    abstract void setReleased(boolean state);

    /**
     * Throws an {@link IllegalStateException} if the {@link Releasable} is "released".
     */
    public abstract void throwIfReleased();

    private static class ReleasableImpl extends Releasable {
        /**
         * Volatile so a release done on one thread is seen by throwIfReleased on another without
         * locking.
         */
        private volatile boolean released;

        @Override
        public void setReleased(boolean state) {
            released = state;
        }

        @Override
        public void throwIfReleased() {
            // Passes for a new instance, since released starts false.
            if (released) {
                throw new IllegalStateException("Already released");
            }
        }
    }

}
