// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.cache;

/** Settings of a cache; the in-memory stand-in keeps expiry and size only. */
public final class CacheSettings {
    private final long expireAfterWriteMillis;
    private final int maxEntries;

    CacheSettings(long expireAfterWriteMillis, int maxEntries) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.maxEntries = maxEntries;
    }

    /** Milliseconds after which an entry is loaded again, 0 for never. */
    public long getExpireAfterWriteMillis() {
        return expireAfterWriteMillis;
    }

    /** Most entries kept, 0 for no limit. */
    public int getMaxEntries() {
        return maxEntries;
    }
}
