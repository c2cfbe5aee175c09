/*
 * Where a loaded image came from: network, disc cache or memory cache.
 */
package image;

public enum LoadSource {
    NETWORK,
    DISC_CACHE,
    MEMORY_CACHE
}
