package app.factory;

import app.config.Config;
import app.data.Repository;
import app.storage.Cache;
import app.storage.Storage;

/**
 * What SessionProvider builds: the two configs, the repository, the storage and the cache it was
 * given.
 */
public final class Session {
    public final Config primaryConfig;
    public final Config secondaryConfig;
    public final Repository repository;
    public final Storage storage;
    public final Cache cache;

    public Session(Config primaryConfig, Config secondaryConfig, Repository repository, Storage storage, Cache cache) {
        this.primaryConfig = primaryConfig;
        this.secondaryConfig = secondaryConfig;
        this.repository = repository;
        this.storage = storage;
        this.cache = cache;
    }
}
