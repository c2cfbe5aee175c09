package app.pool;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides helpers and utilities for {@link Pool} implementations.
 *
 */
public final class ObjectPools {

    /**
     * An interface that allows pooled instances to reset their internal state when they are
     * returned to a pool.
     */
    public interface Resetter<T> {

        /**
         * Called on every release before the instance goes back to the backing pool, so it must
         * leave the instance ready for the next acquire.
         */
        void reset(T instance);
    }

    /**
     * An interface that maps to an instance that can vend other instances.
     */
    public interface Factory<T> {

        T create();
    }

    /**
     * An {@link Resetter} interface that no-ops all reset requests.
     */
    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object ignored) {
            // no-op
        }
    };

    /**
     * An interface for objects that are pooled that can provide their {@link Releasable} instance.
     */
    public interface Poolable {
        /**
         * Returns a {@link Releasable} instance that is used to track state of an instance.
         */
        Releasable getReleasable();
    }

    /**
     * Acquire falls back to the factory when the backing pool is empty. A Poolable's released flag
     * is true while it sits in the pool and false once handed out.
     */
    private static final class FactoryPool<T> implements Pool<T> {

        private final Pool<T> pool;

        private final Resetter<T> resetter;

        private final Factory<T> factory;

        FactoryPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(T instance) {
            // The flag is set and the instance reset even if the backing pool then rejects it, so
            // a caller must stop using an instance once released.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getReleasable().setReleased(true);
            }
            resetter.reset(instance);
            return pool.release(instance);
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            // A null from the backing pool means it is empty; a new instance is created rather
            // than waiting.
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    new StringBuilder().append("Created new ").append(result.getClass());
                }
            }
            if (result instanceof Poolable) {
                ((Poolable) result).getReleasable().setReleased(false);
            }
            return result;
        }

    }

    /**
     * Poolable instances track their state through Releasable, so no reset is needed here.
     */
    private static <T extends Poolable> Pool<T> wrapPoolable(Pool<T> pool, Factory<T> factory) {
        return wrapPool(pool, factory, ObjectPools.<T> noOpResetter());
    }

    private static <T> Pool<T> wrapPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new FactoryPool<T>(pool, factory, resetter);
    }

    /**
     * One shared instance serves every T because the resetter never reads its argument.
     */
    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> noOpResetter() {
        return (Resetter<T>) NO_OP_RESETTER;
    }

    /**
     * Creates a pool backed by a {@link SimplePool} of the given size.
     *
     * @param maxPoolSize
     *            The maximum number of instances kept by the backing {@link SimplePool}.
     * @param factory
     *            The {@link Factory} that creates instances not in the pool.
     * @return A {@code pool} that uses the {@code factory} for creating instances and the underlying
     *         pool for storage and retrieval; never {@code null} I.E. a non-{@code null} pool.
     */
    public static <T extends Poolable> Pool<T> newPool(int maxPoolSize, Factory<T> factory) {
        // maxPoolSize limits how many released instances are kept, not how many can exist;
        // acquiring beyond it creates new ones.
        return wrapPoolable(new SimplePool<T>(maxPoolSize), factory);
    }

    /**
     * Creates a pool by wrapping an instance of a {@link SimplePool} and provides a {@link List} as
     * that is returned from the pool.
     *
     * <p>
     * Instances of {@link List} that are provided by the pool are <b>always empty</b> (0 objects are
     * in the list).
     * </p>
     *
     * <p>
     * This provides a quick cache for short-lived {@link List} when iterating through objects. One
     * such use is copying {@link List} of objects to disallow mutations during iteration.
     * </p>
     *
     *
     * @return A non-{@code null} pool that provides a pool of lists as specified above.
     * @see #newListPool(int)
     */
    @SuppressWarnings("unchecked")
    public static <T> Pool<List<T>> newListPool() {
        return newListPool(20);
    }

    /**
     * Creates a pool by wrapping an instance of a {@link SimplePool} and provides a {@link List} as
     * that is returned from the pool.
     *
     * <p>
     * Instances of {@link List} that are provided by the pool are <b>always empty</b> ( 0 objects in
     * the list).
     * </p>
     *
     * <p>
     * This provides a quick cache for short-lived {@link List} when iterating through objects. One
     * such use is copying {@link List} of objects to disallow mutations during iteration.
     * </p>
     *
     * @param maxPoolSize
     *            The maximum number of expected elements to be retrieved from the pool; if more
     *            objects are access, without returning some objects, then more objects than expected
     *            are created.
     * @return A non-{@code null} pool that provides a pool of lists as specified above.
     */
    @SuppressWarnings("unchecked")
    public static <T> Pool<List<T>> newListPool(int maxPoolSize) {
        // Lists are cleared on release, so acquire always returns an empty list and a list handed
        // back must not be read afterwards.
        return wrapPool(new SimplePool<List<T>>(maxPoolSize), new Factory<List<T>>() {

            @Override
            public List<T> create() {
                return new ArrayList<T>();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(List<T> resource) {
                resource.clear();
            }
        });
    }

    // No instances.
    private ObjectPools() {

    }
}
