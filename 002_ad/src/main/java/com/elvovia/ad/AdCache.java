/*
 * Contract for an ad store: a blocking queue of ads to handle, a map of ready ads by CcId,
 * weighted per-slot selection, and sound settings.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;

interface AdCache {

    void addFirst(AdData adData);
    void addLast(AdData adData);
    void put(AdData adData);

    void setNoExpiry(CcId ccId);

    void remove(CcId ccId);

    AdData take() throws InterruptedException;

    AdResult<AdData> selectAd(FiveAdFormat adFormat, String slotId);

    Collection<CcId> getCachedIds();

    void setConfig(SoundSettings soundSettings);

    @Nullable
    SoundSettings getConfig();

}
