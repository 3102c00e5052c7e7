package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

@SuppressWarnings("WeakerAccess")
interface AdSelector extends AdComponent {
    void addAd(AdConfig ad);

    void expireAd(AdResource adResource);

    void removeAd(AdResource adResource);

    /**
     * Never null; a failed selection comes back inside the result with an error code instead of as
     * null or an exception.
     */
    @NonNull
    Result<AdConfig> selectAd(FiveAdFormat adFormat, String slotId);

    void requestAd(
            AdController controller, FiveAdFormat adFormat, String slotId, AdLoadListener l);

    void setMediaConfig(AdSettings config);

    @Nullable
    AdSettings getMediaConfig();

    @Nullable
    AdSlotConfig getCacheConfig();

    Collection<AdResource> getAdIds();

    void setRefreshRequired();

    /**
     * Returns whether a refresh was requested and clears the request in the same step.
     */
    boolean consumeRefreshRequired();

    void removeAdsForSlot(CacheEntry entry);

    boolean isAdSelected(@NonNull String slotId, @NonNull AdResource adResource);
}
