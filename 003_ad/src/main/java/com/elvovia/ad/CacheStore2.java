/*
 * Declares storage for per-ad timestamps and per-page ad counts and flags, plus removal of ads no
 * longer expected and a text form that restore reads back.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

interface CacheStore2 {
    @Nullable Long getTimestamp(CcId ad);
    void putTimestamp(CcId ad, Long expiry);

    @Nullable Map<CcId, Integer> getCounts(String page);
    void putCounts(String page, List<AdSlotEntry> entries);

    @Nullable Map<CcId, Boolean> getFlags(String page);
    void putFlags(String page, Map<CcId, Boolean> flags);

    void removeUnused(Collection<CcId> ads);

    @Override
    String toString();
    void restore(String string);
}
