/*
 * Holds ads in two places. One is a queue that take() drains, blocking while it is empty, along
 * with the ad last taken as current. The other is a map from CcId to ready ads, which selectAd
 * draws from by weighted random choice using per-slot scores from the score store. The queue's
 * monitor guards the queue and current, and the map has its own monitor. remove() and
 * getCachedIds() look across all three. Sound settings live in a shared atomic reference and are
 * persisted through the task runner.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

final class AdCacheImpl implements AdCache {

    private static final String TAG = AdCache.class.toString();

    private final Map<CcId, AdData> adsById = new HashMap<>();

    /**
     * Filled by addFirst/addLast and drained by take(); its monitor also guards current and
     * carries the wait/notify handshake.
     */
    private final Deque<AdData> queue = new LinkedList<>();

    /**
     * Ad most recently returned by take() and not queued again since; cleared when the same
     * instance is re-added.
     */
    @Nullable
    private AdData current = null;

    private final AdStorage adLoader;
    private final AdPolicy validator;
    private final TaskRunner executor;
    private final AtomicReference<MediaConfig> mediaConfig;
    private final AtomicReference<SoundSettings> sdkConfig;
    private final ScoreStore expiryStore;

    private final Random r;

    /**
     * Held for the whole of selectAd, around reading scores and walking the map.
     */
    private final Object lock = new Object();

    public AdCacheImpl(AdStorage adLoader, AdPolicy validator, TaskRunner executor, AtomicReference<MediaConfig> mediaConfig, AtomicReference<SoundSettings> sdkConfig, ScoreStore scoreStore, Random random) {
        this.adLoader = adLoader;
        this.validator = validator;
        this.executor = executor;
        this.mediaConfig = mediaConfig;
        this.sdkConfig = sdkConfig;
        this.expiryStore = scoreStore;
        this.r = random;
    }

    @Override
    public final void setConfig(final SoundSettings settings) {
        // The save runs later on the task runner, while the in-memory reference is set at once, so
        // getConfig can return the new value before it is persisted.
        this.executor.postFirst(new Runnable() {
            @Override
            public final void run() {
                adLoader.saveUserConfig(settings);
            }
        });
        this.sdkConfig.set(settings);
    }

    @Nullable
    @Override
    public final SoundSettings getConfig() {
        return this.sdkConfig.get();
    }

    @Override
    public final void addFirst(AdData adData) {
        synchronized (this.queue) {
            this.queue.addFirst(adData);
            // reset current if equal as it is queued again
            if (this.current == adData) {
                this.current = null;
            }
            // Wakes one thread blocked in take(); notify must be called while holding the queue's
            // monitor.
            this.queue.notify();
        }
    }

    @Override
    public final void addLast(AdData adData) {
        synchronized (this.queue) {
            this.queue.addLast(adData);
            // reset current if equal as it is queued again
            if (this.current == adData) {
                this.current = null;
            }
            this.queue.notify();
        }
    }

    @Override
    public final void put(AdData adData) {
        synchronized (this.adsById) {
            this.adsById.put(adData.ccId, adData);
        }
    }

    @Override
    public final AdData take() throws InterruptedException {
        // Loops because wait() can return with the queue still empty. The polled ad is kept as
        // current so that remove() and getCachedIds() still see it while it is being handled.
        synchronized (this.queue) {
            for (;;) {
                this.current = this.queue.pollFirst();
                if (this.current != null) {
                    return this.current;
                }
                this.queue.wait();
            }
        }
    }

    @Override
    public final void setNoExpiry(CcId ccId) {
        // Stores a fixed far-future timestamp for the id in the score store.
        expiryStore.setTime(ccId, 4102444800000L); // 2100/1/1 0:0:0
    }

    @Override
    public final void remove(CcId ccId) {
        // Matches are gathered under the locks, and their stored responses are deleted only after
        // the locks are released. The set keeps an instance once even if it is both mapped and
        // current.
        Set<AdData> toDelete = new HashSet<AdData>();
        synchronized (this.adsById) {
            AdData temp = this.adsById.remove(ccId);
            if (temp != null) {
                temp.deletedByCachedAdOperation = true;
                toDelete.add(temp);
            }
        }
        synchronized (this.queue) {
            // Queued entries with this id are flagged and collected while the iterator walks the
            // queue.
            for (Iterator<AdData> iter = this.queue.iterator(); iter.hasNext();) {
                AdData temp = iter.next();
                if (temp.ccId.equals(ccId)) {
                    temp.deletedByCachedAdOperation = true;
                    toDelete.add(temp);
                }
            }
            if (this.current != null && this.current.ccId.equals(ccId)) {
                this.current.deletedByCachedAdOperation = true;
                toDelete.add(this.current);
            }
        }
        for (AdData a : toDelete) {
            this.adLoader.deleteAdResponse(a);
        }
    }

    @NonNull
    @Override
    public final AdResult<AdData> selectAd(FiveAdFormat adFormat, String slotId) {
        MediaConfig mediaConfigSnapshot = this.mediaConfig.get();
        // A non-null error from the policy check fails selection before any lock is taken.
        FiveAdListener.ErrorCode error = this.validator.checkSlot(slotId, adFormat, mediaConfigSnapshot);
        if (error != null) {
            return AdResult.failure(error);
        }
        List<AdData> selectableAdList = new ArrayList<>();
        int numAds = 0;
        double sumOfWeightsSoFar = 0.0;
        synchronized (this.lock) {
            // Without a score map every ad weighs 1. With one, ads missing from it weigh 0 and are
            // skipped, as are those the policy rejects.
            Map<CcId, Integer> scores = this.expiryStore.getScores(slotId);
            synchronized (this.adsById) {
                double[] cumulativeWeightArray = new double[this.adsById.size()];
                for (AdData adData : this.adsById.values()) {
                    Integer scoreInteger = 1;
                    if (scores != null) {
                        scoreInteger = scores.get(adData.ccId);
                        scoreInteger = scoreInteger != null ? scoreInteger : 0;
                    }
                    if (scoreInteger > 0 && this.validator.canShow(adData, slotId, adFormat)) {
                        sumOfWeightsSoFar += scoreInteger;
                        // Each selectable ad stores where its range starts. Example: scores 2, 3,
                        // 5 give starts 0, 2, 5 and a total of 10.
                        cumulativeWeightArray[numAds] = sumOfWeightsSoFar - scoreInteger; // from start index
                        selectableAdList.add(adData);
                        numAds++;
                    }
                }
                if (numAds <= 0) {
                    return AdResult.failure(FiveAdListener.ErrorCode.NO_CACHED_AD);
                }
                // threshold lies in [0, total). In the example above, 3 falls in [2, 5) and picks
                // the second ad. A threshold of 6 matches no pair and falls through to the last
                // ad, whose range [5, 10) has no stored end.
                double threshold = this.r.nextDouble() * sumOfWeightsSoFar;
                for (int i = 0; i < numAds-1; i++) {
                    if (cumulativeWeightArray[i] <= threshold && threshold < cumulativeWeightArray[i + 1]) {
                        return AdResult.success(selectableAdList.get(i));
                    }
                }
                return AdResult.success(selectableAdList.get(numAds-1));
            }
        }
    }

    @Override
    public final Collection<CcId> getCachedIds() {
        // Monitors are nested map first, then queue. The result is a new set built on each call.
        Set<CcId> result = new HashSet<>();
        synchronized (adsById) {
            result.addAll(adsById.keySet());
            synchronized (queue) {
                for (AdData adData : queue) {
                    result.add(adData.ccId);
                }
                if (current != null) {
                    result.add(current.ccId);
                }
            }
        }
        return result;
    }

}
