package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads the resources of the ads in use. Each ad is registered by the components using it, with
 * the state it is in for them (cached, loaded, playing, closed); the SlotPolicy then picks, from
 * those states, which running fetches to take back and which ads to fetch next. An ad whose
 * resources are all loaded leaves the registry.
 */
final class AdEventScheduler implements PageCallback {
    private final AdAssets cache;
    private final SlotPolicy slotPolicy;
    private final AdRepository loader;
    private final FetchPolicy policy;
    private final LoadRegistry registry = new LoadRegistry();
    private final Object lock = new Object();
    private final List<PageFetcher> running = new ArrayList<>();

    AdEventScheduler(AdAssets cache, SlotPolicy slotPolicy, AdRepository loader, FetchPolicy policy) {
        this.cache = cache;
        this.slotPolicy = slotPolicy;
        this.loader = loader;
        this.policy = policy;
    }

    final void schedule(ResourceSession session, AdComponent listener, ConstantProvider event) {
        switch (event.getKind()) {
            case ProviderKind.PROVIDER_A:
                registry.unregister(session, listener);
                break;
            case ProviderKind.PROVIDER_C:
                registry.register(session, listener, PlayerState.PLAYING);
                break;
            case ProviderKind.PROVIDER_E:
                registry.register(session, listener, PlayerState.WARMING_UP);
                break;
            default:
                registry.register(session, listener, PlayerState.LOADED);
                break;
        }
        distribute();
    }

    private void distribute() {
        synchronized (lock) {
            ResourceLists lists = slotPolicy.distribute(registry, running);
            for (PageFetcher fetcher : lists.resources) {
                // Taken back: the loader stops at its next chunk and reports a network error.
                fetcher.thread.interrupt();
            }
            Map<String, ResourceSession> sessions = registry.getAds();
            Map<String, PlayerState> states = registry.getBids();
            for (String key : lists.names) {
                ResourceSession session = sessions.get(key);
                if (session == null) {
                    continue;
                }
                int mode = states.get(key) == PlayerState.PLAYING ? IntConstants.SECOND : IntConstants.FIRST;
                PageFetcher fetcher = new PageFetcher(session, mode, cache, loader, this, policy);
                running.add(fetcher);
                fetcher.thread.start();
            }
        }
    }

    private void finish(PageFetcher fetcher) {
        synchronized (lock) {
            running.remove(fetcher);
        }
    }

    @Override
    public final void onNetworkError(PageFetcher fetcher) {
        // Tried again when the ad is next scheduled.
        finish(fetcher);
    }

    @Override
    public final void onEntryError(PageFetcher fetcher, CacheEntry entry, AdErrorType errorType) {
        finish(fetcher);
        for (AdComponent view : registry.getViews(fetcher.session)) {
            view.onInaccessibleResource(fetcher.session, entry, errorType);
        }
        distribute();
    }

    @Override
    public final void onComplete(PageFetcher fetcher, int mode) {
        finish(fetcher);
        if (fetcher.session.allLoaded()) {
            for (AdComponent view : registry.getViews(fetcher.session)) {
                registry.unregister(fetcher.session, view);
            }
        }
        distribute();
    }
}
