/*
 * Ties an ad to its resources. create adds a cache entry for each slot URL the ad reports, in the
 * shared cache's persistent or transient map depending on the referrer flag, then registers the
 * session with the registry through a weak reference. allLoaded and getMaxCount compare cached
 * byte counts with each slot's flags value.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

final class ResourceSession {
    final Ad source;
    final List<Ad.AdSlotEntry> entries;
    private final AdAssets cache;

    // protects cancelled field
    final Object lock = new Object();
    boolean cancelled = false;

    static ResourceSession create(Ad source, AdAssets cache, SessionRegistry sessionRegistry) {
        List<Ad.AdSlotEntry> entries = source.collectUrls();
        for (Ad.AdSlotEntry entry : entries) {
            // add a cache entry for the slot unless one already exists
            synchronized (cache.lock) {
                Map<String, CacheEntry> cacheEntries;
                if (entry.hasReferrer) {
                    cacheEntries = cache.persistentEntries;
                } else {
                    cacheEntries = cache.transientEntries;
                }
                if (cacheEntries.get(entry.url) == null) {
                    cacheEntries.put(entry.url, new CacheEntry(entry.url, entry.hasReferrer));
                }
            }
        }
        ResourceSession result = new ResourceSession(source, entries, cache);
        // The registry keeps only a weak reference, so once this session is unreachable its
        // entries count as dead there.
        SessionRegistry.SessionRef ref = new SessionRegistry.SessionRef(
                new WeakReference<>(result), sessionRegistry.cache.findEntries(result));
        synchronized (sessionRegistry.lock) {
            sessionRegistry.refs.add(ref);
        }
        return result;
    }

    private ResourceSession(Ad source, List<Ad.AdSlotEntry> entries, AdAssets cache) {
        this.source = source;
        this.entries = entries;
        this.cache = cache;
    }

    final boolean isCancelled() {
        boolean b;
        synchronized (lock) {
            b = cancelled;
        }
        return b;
    }

    @Nullable
    final Ad.AdSlotEntry findEntry(String key) {
        // Searches a fresh collectUrls() result rather than the list captured at creation; returns
        // null when no slot has that URL.
        for (Ad.AdSlotEntry entry : source.collectUrls()) {
            if (entry.url.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A slot counts as unfinished only when its cache entry exists, has fewer received bytes than
     * the slot's flags value and is not completed. Slots without a cache entry are skipped, so an
     * empty list yields true.
     */
    final boolean allLoaded() {
        for (Ad.AdSlotEntry entry : entries) {
            CacheEntry cacheEntry = cache.findEntry(entry);
            if (cacheEntry != null) {
                if (cacheEntry.receivedBytes < entry.flags && !cacheEntry.completed) {
                    return false;
                }
            }
        }
        return true;
    }

    public final int getMaxCount(CacheEntry entry) {
        Ad.AdSlotEntry slotEntry = findEntry(entry.key);
        return (slotEntry != null) ? slotEntry.flags : 0;
    }
}
