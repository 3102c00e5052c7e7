/*
 * Callbacks for how a fetcher's run ended: network error, a failed entry with its error, or
 * completion.
 */
package com.elvovia.ad;

/**
 * How a PageFetcher's run ended.
 */
interface PageCallback {
    void onNetworkError(PageFetcher fetcher);

    void onEntryError(PageFetcher fetcher, CacheEntry entry, AdErrorType errorType);

    void onComplete(PageFetcher fetcher, int mode);
}
