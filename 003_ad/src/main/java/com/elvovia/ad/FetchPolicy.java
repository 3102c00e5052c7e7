package com.elvovia.ad;

/**
 * How much of an entry a fetch still has to load: in FIRST mode up to the slot's count, in the
 * other modes all of it. 0 means there is nothing to load.
 */
final class FetchPolicy {
    private final AdAssets cache;

    FetchPolicy(AdAssets cache) {
        this.cache = cache;
    }

    static int countFor(ResourceSession session, CacheEntry entry, int mode) {
        if (entry.completed) {
            return 0;
        }
        int limit = (mode == IntConstants.FIRST) ? session.getMaxCount(entry) : 1 << 30;
        return Math.max(limit - entry.receivedBytes, 0);
    }
}
