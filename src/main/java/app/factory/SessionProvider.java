/*
 * Provider that builds a new Session on each get by resolving five lazy dependencies and passing
 * them to the Session constructor. The handles stay unresolved until get runs, so constructing the
 * provider creates none of them. create and newSession are static entry points to the same two
 * steps.
 */
package app.factory;

import app.inject.Lazy;
import app.di.Provider;
import app.config.Config;
import app.data.Repository;
import app.storage.Storage;
import app.storage.Cache;

public final class SessionProvider implements Provider<Session> {
    /**
     * The two Config handles share a type and are matched only by argument order, so swapping them
     * would swap the session's primary and secondary settings without any compile error.
     */
    private final Lazy<Config> primaryConfig;
    private final Lazy<Config> secondaryConfig;
    private final Lazy<Repository> repository;
    private final Lazy<Storage> storage;
    private final Lazy<Cache> cache;

    public SessionProvider(
            Lazy<Config> primaryConfig,
            Lazy<Config> secondaryConfig,
            Lazy<Repository> repository,
            Lazy<Storage> storage,
            Lazy<Cache> cache) {
        this.primaryConfig = primaryConfig;
        this.secondaryConfig = secondaryConfig;
        this.repository = repository;
        this.storage = storage;
        this.cache = cache;
    }

    public static SessionProvider create(
            Lazy<Config> primaryConfig,
            Lazy<Config> secondaryConfig,
            Lazy<Repository> repository,
            Lazy<Storage> storage,
            Lazy<Cache> cache) {
        return new SessionProvider(primaryConfig, secondaryConfig, repository, storage, cache);
    }

    public static Session newSession(Config primaryConfig,
                                     Config secondaryConfig,
                                     Repository repository,
                                     Storage storage,
                                     Cache cache) {
        return new Session(primaryConfig, secondaryConfig, repository, storage, cache);
    }

    @Override
    public Session get() {
        // Nothing is cached here, so each call returns a new Session, even when the Lazy handles
        // hand back the same dependency objects.
        return newSession(primaryConfig.get(), secondaryConfig.get(), repository.get(), storage.get(), cache.get());
    }
}
