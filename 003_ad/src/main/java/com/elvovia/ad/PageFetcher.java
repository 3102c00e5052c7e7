/*
 * Prepares one fetch for a session and mode as a Thread that walks the session's cache entries and
 * loads each one the policy counts for this mode. The first network connection or server error
 * reports onNetworkError and ends the run, and any other failure reports onEntryError for that
 * entry and ends it. If every load succeeds, onComplete gets the mode. The constructor builds the
 * thread but does not start it.
 */
package com.elvovia.ad;

import java.util.List;

final class PageFetcher {
    final ResourceSession session;
    final int mode;
    final AdAssets cache;
    final AdRepository loader;
    final PageCallback callback;
    final Thread thread;

    private final FetchPolicy policy;

    PageFetcher(ResourceSession session, int mode, AdAssets cache, AdRepository loader,
                PageCallback callback, FetchPolicy policy) {
        this.session = session;
        this.mode = mode;
        this.cache = cache;
        this.loader = loader;
        this.policy = policy;
        this.thread = new Thread(new Action() {
            @Override
            final void execute() {
                List<CacheEntry> entries = cache.findEntries(session);
                for (CacheEntry entry : entries) {
                    // load only the entries the policy counts for this mode
                    if (FetchPolicy.countFor(session, entry, mode) > 0) {
                        // In FIRST mode a load is capped at the session's per-entry maximum, which
                        // is 0 when no slot matches; other modes use 1 << 30, i.e. 1073741824.
                        int maxSize = (mode == IntConstants.FIRST) ?
                                session.getMaxCount(entry) : 1 << 30;
                        Result result = loader.load(entry, maxSize);
                        if (!result.success) {
                            switch(result.error) {
                                case NETWORK_CONNECTION_ERROR:
                                case NETWORK_SERVER_ERROR:
                                    callback.onNetworkError(PageFetcher.this);
                                    return;
                                default:
                                    callback.onEntryError(PageFetcher.this, entry, result.error);
                                    return;
                            }
                        }
                    }
                }
                callback.onComplete(PageFetcher.this, mode);
            }
        });
        this.callback = callback;
    }
}
