/*
 * Stand-in for the cache service of the larger program's file system bundle: ehcache caches on
 * the heap, one per alias, made on first request.
 */
package io.toro.coder.integrate.core;

import io.toro.coder.filesystem.api.cache.CacheManagerService;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

public class HeapCacheManager implements CacheManagerService {

    private final CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder().build(true);

    @Override
    public synchronized <K, V> Cache<K, V> getCache(String alias, Class<K> keyType, Class<V> valueType) {
        Cache<K, V> cache = cacheManager.getCache(alias, keyType, valueType);
        return cache != null ? cache : cacheManager.createCache(alias, CacheConfigurationBuilder
                .newCacheConfigurationBuilder(keyType, valueType, ResourcePoolsBuilder.heap(1000)));
    }
}
