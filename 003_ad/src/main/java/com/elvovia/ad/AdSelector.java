/*
 * Declares the cache and selection operations that AdCacheStore2 implements: adding, expiring and
 * removing cached ads, choosing an ad for a slot directly or through a controller, holding the
 * media and cache configs, a one-shot refresh flag, and per-slot selection flags.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

@SuppressWarnings("WeakerAccess")
interface AdSelector extends AdComponent {
    void addAd(ResourceSession ad);

    void expireAd(CcId adResource);

    void removeAd(CcId adResource);

    @NonNull
    Result<ResourceSession> selectAd(FiveAdFormat adFormat, String slotId);

    void requestAd(
            AdController controller, FiveAdFormat adFormat, String slotId, AdLoadListener l);

    void setMediaConfig(SoundSettings config);

    @Nullable
    SoundSettings getMediaConfig();

    @Nullable
    ConfigResponse getCacheConfig();

    Collection<CcId> getAdIds();

    void setRefreshRequired();

    boolean consumeRefreshRequired();

    void removeAdsForSlot(CacheEntry entry);

    boolean isAdSelected(@NonNull String slotId, @NonNull CcId adResource);
}
