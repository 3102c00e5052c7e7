/*
 * Keeps the in-memory list of cached ads and picks one for a slot, either by weighted random
 * choice or by letting an AdController choose. Ads enter through addAd, which also schedules their
 * loading. They leave through removeAd, removeAdsForSlot or onInaccessibleResource, and only ads
 * whose parts are all loaded can be selected. Per-slot weights and per-slot selection flags live
 * in CacheStore2 storage, while the cache config, the media config and a one-shot refresh flag are
 * held in atomic fields. adList is guarded by adListLock, and selectAd takes selectLock before
 * adListLock, so new code that needs both locks must take them in that order.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class AdCacheStore2 implements AdSelector {

    // state require lock
    private final Object adListLock = new Object();
    /**
     * Every access to this list happens inside synchronized (adListLock), including the iteration
     * in getLoadedAds, whose callers already hold the lock.
     */
    private final List<ResourceSession> adList = new ArrayList<>();

    /**
     * Makes selectAd calls run one at a time, so reading a slot's weights and writing its
     * selection flag form one step relative to other selections.
     */
    private final Object selectLock = new Object();

    /**
     * Read fresh on each call: selectAd passes it to the validator, and requestAd fails with
     * EMPTY_MEDIA_CONFIG_IN_AD_CHECK_TIME while it or its entries are null.
     */
    private final AtomicReference<ConfigResponse> cacheConfigRef;
    private final AtomicReference<SoundSettings> mediaConfigRef;
    private final AtomicBoolean loaded = new AtomicBoolean(false);
    private final AdCacheStore callbacks;
    private final WorkerPool mainExecutor;
    private final CacheStore2 storage;
    private final AdEventScheduler adLoader;

    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final Random random;
    /**
     * Set by setRefreshRequired and cleared atomically by consumeRefreshRequired, so after any
     * number of sets a single consume call sees true.
     */
    private final AtomicBoolean refreshRequired = new AtomicBoolean(false);
    private final AdValidator selector;

    private static final String TAG = AdSelector.class.toString();

    AdCacheStore2(AdCacheStore callbacks, AdValidator selector, WorkerPool mainExecutor,
                  AtomicReference<ConfigResponse> cacheConfigRef, AtomicReference<SoundSettings> mediaConfigRef,
                  CacheStore2 storage, AdEventScheduler adLoader, Random random) {
        this.callbacks = callbacks;
        this.selector = selector;
        this.mainExecutor = mainExecutor;
        this.cacheConfigRef = cacheConfigRef;
        this.mediaConfigRef = mediaConfigRef;
        this.storage = storage;
        this.adLoader = adLoader;
        this.random = random;
    }

    // 既存のads例をすべて保持しつつ、指定のAdConfig例を追加する。
    @Override
    public final void addAd(ResourceSession ad) {
        // ads add
        synchronized (adListLock) {
            adList.add(ad);
        }
        // Scheduling happens after the list lock is released, so the ad is already visible to
        // selection and removal by the time its loading is scheduled.
        adLoader.schedule(ad, this, new ConstantProviderE());
    }

    /**
     * Leaves adList untouched and only writes a fixed timestamp for the resource into storage.
     */
    @Override
    public final void expireAd(CcId adResource) {
        // 2100-01-01T00:00:00Z
        storage.putTimestamp(adResource, Long.valueOf(4102444800000L));
    }

    // 指定のリソースを持つ広告をキャンセルし、削除する。
    @Override
    public final void removeAd(final CcId resource) {

        // Matches are collected first and removed with removeAll after the loop, because removing
        // inside the for-each would throw ConcurrentModificationException.
        final List<ResourceSession> found = new ArrayList<>();
        synchronized (adListLock) {
            // 該当するリソースの一致する広告を記録
            for (ResourceSession ad : adList) {
                // Every ad with an equal resource is cancelled and removed, not just the first
                // one.
                if (ad.source.attributes.equals(resource)) {
                    final ResourceSession adCopy = ad;
                    // The cancelled flag is written under the ad's own lock while adListLock is
                    // held, so the lock order here is adListLock, then ad.lock.
                    synchronized (adCopy.lock) {
                        adCopy.cancelled = true; // mark it as cancelled
                    }
                    found.add(ad);
                }
            }
            // 広告を削除
            adList.removeAll(found);
        }
        // Callbacks run after adListLock is released, so callbacks.removeAd does its work without
        // holding the list lock.
        for (ResourceSession ad : found) {
            callbacks.removeAd(ad);
        }
    }

    /**
     * Picks one loaded, available ad for the slot at random, weighting each ad by the count that
     * storage holds for its resource. A null count map gives every ad weight 1, and an ad missing
     * from a non-null map gets weight 0 and is never picked. The pick is recorded as a false
     * selection flag for the slot. NO_CACHED_AD is returned when no ad qualifies.
     */
    @NonNull
    @Override
    public final Result<ResourceSession> selectAd(FiveAdFormat adFormat, String slotId) {
        // One timestamp is taken before locking, so every ad is checked against the same time.
        final long now = System.currentTimeMillis();
        final ConfigResponse config = cacheConfigRef.get();
        final AdErrorType errorCode = selector.validateRequest(slotId, adFormat, config);
        if (errorCode != null) {
            return Result.failure(errorCode);
        }

        // construct cumulative scores
        int numAds = 0;
        final List<ResourceSession> ads = new ArrayList<>();
        double cumulativeScore = 0;
        synchronized (selectLock) {
            final Map<CcId, Integer> weightTable = storage.getCounts(slotId);
            synchronized (adListLock) {
                final Collection<ResourceSession> loaded = getLoadedAds();
                // Sized for all loaded ads, but only the first numAds slots are filled; scores[i]
                // is the running weight total before ads.get(i).
                final double[] scores = new double[loaded.size()];

                for (ResourceSession ad : loaded) {
                    final int weight;
                    if (weightTable == null) {
                        weight = 1; // counts have never been set; treat all ads eq
                    } else {
                        // if (ad.source.attributes).count doesn't exist, should be the same as weight 0
                        final Integer w = weightTable.get(ad.source.attributes);
                        weight = (w != null) ? w : 0;
                    }
                    if (weight > 0 && selector.isAvailable(ad, slotId, adFormat, now)) {
                        // Example: weights A=2, B=0 and C=3 give ads [A, C], scores [0, 2] and a
                        // cumulativeScore of 5.
                        scores[numAds] = cumulativeScore;
                        ads.add(ad);
                        cumulativeScore += (double) weight;
                        numAds++;
                    }
                }

                if (numAds <= 0) {
                    return Result.failure(AdErrorType.NO_CACHED_AD);
                }
                final double r = random.nextDouble();
                // threshold lies in [0, cumulativeScore). With r=0.3 it is 1.5, which falls in [0,
                // 2) and picks A. With r=0.5 it is 2.5, no interval below matches, and the
                // fallback picks C, so A wins 2/5 and C wins 3/5 of the time.
                final double threshold = r * cumulativeScore;
                // Only the gaps between consecutive start scores are checked; the last ad's
                // interval [scores[numAds-1], cumulativeScore) is left to the fallback after the
                // loop, which also covers numAds == 1.
                for (int i = 0; i < numAds - 1; i++) {
                    if (scores[i] <= threshold && threshold < scores[i + 1]) {
                        final ResourceSession result = ads.get(i);
                        // Written while both locks are held, so another selectAd cannot interleave
                        // its own flag update for this slot.
                        putAdSelection(slotId, result.source.attributes, false);
                        return Result.success(result);
                    }
                }
                final ResourceSession result = ads.get(numAds - 1);
                putAdSelection(slotId, result.source.attributes, false);
                return Result.success(result);
            }
        }
    }

    /**
     * Looks the slot up in the cache config. When the slot's entry is enabled, the controller
     * chooses among all cached ads; otherwise the call falls back to selectAd. On the selectAd
     * path the listener is called on the calling thread.
     */
    @Override
    public final void requestAd(final AdController controller, final FiveAdFormat adFormat, final String slotId, final AdLoadListener l) {
        // A missing config or entry list ends the request before any slot lookup.
        if (cacheConfigRef.get() == null || cacheConfigRef.get().entries == null) {
            l.onError(AdErrorType.EMPTY_MEDIA_CONFIG_IN_AD_CHECK_TIME);
            return;
        }
        Boolean isChaining = null;
        // Scans every entry without stopping, so if several entries share the name, the last one
        // decides.
        for (ConfigResponse.FormatEntry entry : cacheConfigRef.get().entries) {
            if (entry.name.equals(slotId)) {
                isChaining = entry.enabled;
            }
        }
        // No entry with this name means the config does not know the slot.
        if (isChaining == null) {
            l.onError(AdErrorType.BAD_SLOT_ID);
            return;
        }

        if (isChaining) {
            final List<ResourceSession> ads_ = adList;
            // Lists every ad, loaded or not, as a Pair of its source and COMPLETE or INSUFFICIENT,
            // so the controller can see which ads are ready.
            final List v = new ArrayList<>();
            synchronized (adListLock) {
                for (final ResourceSession ad_ : ads_) {
                    final AdStatus status = ad_.allLoaded() ? AdStatus.COMPLETE : AdStatus.INSUFFICIENT;
                    v.add(new Pair(ad_.source, status));
                }
            }

            controller.loadAd(adFormat, slotId, v, new AdRequestCallback() {
                @Override
                public final void onAdSelected(@NonNull CcId adResource) {
                    // The flag is stored as true before the lookup, so it is recorded even when
                    // the chosen ad turns out not to be loaded here.
                    putAdSelection(slotId, adResource, true);
                    ResourceSession found = null;
                    synchronized (adListLock) {
                        // Only fully loaded ads are searched, so a resource the controller picked
                        // while its ad was INSUFFICIENT ends in SELECTED_CACHED_AD_NOT_FOUND.
                        final Collection<ResourceSession> loaded = getLoadedAds();
                        for (ResourceSession entry : loaded) {
                            if (adResource.equals(entry.source.attributes)) {
                                found = entry;
                            }
                        }
                    }
                    if (found == null) {
                        l.onError(AdErrorType.SELECTED_CACHED_AD_NOT_FOUND);
                    } else {
                        l.onAdLoaded(found);
                    }
                }

                @Override
                public final void onError(AdErrorType errorCode) {
                    l.onError(errorCode);
                }
            });
        } else {
            final Result<ResourceSession> result = selectAd(adFormat, slotId);
            if (result.success) {
                l.onAdLoaded(result.value);
            } else {
                l.onError(result.error);
            }
        }
    }

    /**
     * Returns a new list of the ads whose allLoaded() is true; callers must hold adListLock
     * because adList is iterated directly.
     */
    private List<ResourceSession> getLoadedAds() {
        List<ResourceSession> ans = new ArrayList<>();
        for (ResourceSession ad_ : adList) {
            if (ad_.allLoaded()) {
                ans.add(ad_);
            }
        }
        return ans;
    }

    /**
     * Read-modify-write of the slot's flag map: loads it, starts an empty map when storage has
     * none, sets the flag for the resource and writes the whole map back.
     */
    private void putAdSelection(String slotId, CcId adResource, Boolean value) {
        Map<CcId, Boolean> flags = storage.getFlags(slotId);
        if (flags == null) {
            flags = new HashMap<>();
        }
        flags.put(adResource, value);
        storage.putFlags(slotId, flags);
    }

    @Override
    public final Collection<CcId> getAdIds() {
        // A set, so ads sharing a resource appear once; it is built under the lock and returned as
        // a new set that later list changes do not touch.
        Set<CcId> ans = new HashSet<>();
        synchronized (adListLock) {
            for (ResourceSession entry : adList) {
                ans.add(entry.source.attributes);
            }
        }
        return ans;
    }

    @Override
    public final void setMediaConfig(final SoundSettings mediaConfig) {
        // Saving is posted to the main executor while the reference is updated at once, so
        // getMediaConfig can return the new value before saveAdInfo has run.
        mainExecutor.post(new Runnable() {
            @Override
            public final void run() {
                callbacks.saveAdInfo(mediaConfig);
            }
        });
        mediaConfigRef.set(mediaConfig);
    }

    @Nullable
    @Override
    public final SoundSettings getMediaConfig() {
        return mediaConfigRef.get();
    }

    @Nullable
    @Override
    public final ConfigResponse getCacheConfig() {
        return cacheConfigRef.get();
    }

    @Override
    public final void setRefreshRequired() {
        refreshRequired.set(true);
    }

    @Override
    public final boolean consumeRefreshRequired() {
        return refreshRequired.getAndSet(false);
    }

    @Override
    public final boolean isAdSelected(@NonNull String slotId, @NonNull CcId adResource) {
        // Returns the stored flag: true after a controller choice, false after a random selectAd
        // pick, and false when the slot has no map or no entry for the resource.
        final Map<CcId, Boolean> flags = storage.getFlags(slotId);
        if (flags != null && flags.containsKey(adResource)) {
            return flags.get(adResource);
        } else {
            return false;
        }
    }

    @Override
    public final void removeAdsForSlot(CacheEntry entry) {
        // 該当するものを削除
        final List<CcId> resourcesToRemove = new ArrayList<>();
        synchronized (adListLock) {
            for (ResourceSession ad : adList) {
                for (Ad.AdSlotEntry e : ad.entries) {
                    // An ad matches when any of its slot entries has a url equal to the cache
                    // entry's key.
                    if (e.url.equals(entry.key)) {
                        // 削除対象ID追加
                        resourcesToRemove.add(ad.source.attributes);
                        // One matching entry is enough to mark the ad, so its remaining entries
                        // are skipped.
                        break;
                    }
                }
            }
        }
        for (CcId resource : resourcesToRemove) {
            removeAd(resource);
        }
    }

    @Override
    public final void onInaccessibleResource(ResourceSession ad, CacheEntry entry, AdErrorType errorCode) {
        // Drops every ad that uses the inaccessible cache entry, not only the ad passed in.
        removeAdsForSlot(entry);
    }
}
