/*
 * Stand-in for the cache service of the larger program's file system bundle.
 */
package io.toro.coder.filesystem.api.cache;

import org.ehcache.Cache;

public interface CacheManagerService {

    <K, V> Cache<K, V> getCache(String alias, Class<K> keyType, Class<V> valueType);
}
