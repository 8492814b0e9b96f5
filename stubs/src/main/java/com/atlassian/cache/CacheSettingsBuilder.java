// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private long expireAfterWriteMillis;
    private int maxEntries;

    public CacheSettingsBuilder expireAfterWrite(long time, TimeUnit unit) {
        expireAfterWriteMillis = unit.toMillis(time);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int max) {
        maxEntries = max;
        return this;
    }

    /**
     * Records nothing in this stub, unlike Atlassian Cache, whose builder carries this flag into
     * the built settings.
     */
    public CacheSettingsBuilder flushable() {
        return this;
    }

    public CacheSettingsBuilder local() {
        return this;
    }

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWriteMillis, maxEntries);
    }
}
