/*
 * Marks a cache entry failed with the given error type, then has sink remove that entry's slot
 * ads; sink must be set first.
 */
package com.elvovia.ad;

final class EventDispatcher {

    AdSelector sink;

    final void dispatch(CacheEntry entry, AdErrorType errorType) {
        entry.fail(errorType);
        sink.removeAdsForSlot(entry);
    }
}
