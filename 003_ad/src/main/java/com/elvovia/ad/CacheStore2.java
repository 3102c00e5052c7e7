package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

interface CacheStore2 {
    @Nullable Long getTimestamp(AdId ad);
    void putTimestamp(AdId ad, Long expiry);

    @Nullable Map<AdId, Integer> getCounts(String page);
    void putCounts(String page, List<AdIndexEntry> entries);

    @Nullable Map<AdId, Boolean> getFlags(String page);
    void putFlags(String page, Map<AdId, Boolean> flags);

    /**
     * Drops everything kept for ads outside the given collection.
     */
    void removeUnused(Collection<AdId> ads);

    /**
     * The text form that restore reads back.
     */
    @Override
    String toString();
    void restore(String string);
}
