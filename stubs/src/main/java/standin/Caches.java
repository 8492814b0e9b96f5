// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.Supplier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory caches: a miss calls the loader or supplier and keeps the value until it is removed,
 * its expiry passes, or (when a size is set) it is the eldest entry beyond the size. One cache or
 * reference per name.
 */
public final class Caches implements CacheManager {
    private final Map<String, Object> byName = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) byName.computeIfAbsent(name, n -> new MemoryCache<>(loader::load, settings));
    }

    @Override
    public <V> CachedReference<V> getCachedReference(String name, Supplier<V> supplier) {
        return getCachedReference(name, supplier, new CacheSettingsBuilder().build());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> CachedReference<V> getCachedReference(String name, Supplier<V> supplier, CacheSettings settings) {
        MemoryCache<String, V> cache = (MemoryCache<String, V>) byName.computeIfAbsent(name,
                n -> new MemoryCache<String, V>(key -> supplier.get(), settings));
        return new CachedReference<V>() {
            @Override
            public V get() {
                return cache.get("");
            }

            @Override
            public void reset() {
                cache.removeAll();
            }
        };
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {
        private final java.util.function.Function<K, V> loader;
        private final long expireMillis;
        private final Map<K, Object[]> entries;

        MemoryCache(java.util.function.Function<K, V> loader, CacheSettings settings) {
            this.loader = loader;
            this.expireMillis = settings.getExpireAfterWriteMillis();
            int max = settings.getMaxEntries();
            this.entries = new LinkedHashMap<K, Object[]>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, Object[]> eldest) {
                    // Eviction here follows first insertion, so reading or reloading an entry
                    // never keeps it in; Atlassian's in-memory caches, built on Guava's size
                    // bound, drop the entries least recently used first.
                    return max > 0 && size() > max;
                }
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized V get(K key) {
            Object[] entry = entries.get(key);
            long now = System.currentTimeMillis();
            if (entry == null || (expireMillis > 0 && now - (Long) entry[1] >= expireMillis)) {
                entry = new Object[] {loader.apply(key), now};
                entries.put(key, entry);
            }
            return (V) entry[0];
        }

        @Override
        public synchronized void remove(K key) {
            entries.remove(key);
        }

        @Override
        public synchronized void removeAll() {
            entries.clear();
        }
    }
}
