/*
 * Keeps cached entries in two URL-keyed maps, choosing the persistent map for slot entries with a
 * referrer and the transient map otherwise, with one lock guarding both. Lookups return null on a
 * miss. Bulk lookup keeps session order and skips misses. Purging by content type touches only the
 * transient map.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import com.elvovia.ad.Ad.AdSlotEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AdAssets {
    final Map<String, CacheEntry> persistentEntries = new HashMap<>();
    final Map<String, CacheEntry> transientEntries = new HashMap<>();
    final Object lock = new Object();

    @Nullable
    final CacheEntry findEntry(AdSlotEntry slotEntry) {
        synchronized (lock) {
            Map<String, CacheEntry> entries = slotEntry.hasReferrer ? persistentEntries : transientEntries;
            return entries.get(slotEntry.url);
        }
    }

    /**
     * Each findEntry call takes the lock on its own, so the list is not one atomic snapshot of the
     * maps.
     */
    final List<CacheEntry> findEntries(ResourceSession resourceSession) {
        List<CacheEntry> resourceCacheEntries = new ArrayList<>();
        for (AdSlotEntry slotEntry : resourceSession.entries) {
            CacheEntry cacheEntry;
            if ((cacheEntry = findEntry(slotEntry)) != null) {
                resourceCacheEntries.add(cacheEntry);
            }
        }

        return resourceCacheEntries;
    }

    final void removeTransientEntries(String contentType) {
        synchronized (lock) {
            // Keys are gathered first and removed afterwards, because removing while iterating
            // entrySet would throw ConcurrentModificationException.
            List<String> headKeys = new ArrayList<>();
            for (Map.Entry<String, CacheEntry> entry : transientEntries.entrySet()) {
                if (contentType.equals(entry.getValue().contentType)) {
                    headKeys.add(entry.getKey());
                }
            }

            for (String key : headKeys) {
                transientEntries.remove(key);
            }
        }
    }

}
