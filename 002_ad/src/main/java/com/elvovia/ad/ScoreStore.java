/*
 * Stores a time per CcId and per-key CcId score maps, prunes entries outside a retained set, and
 * saves to or restores from a string.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

interface ScoreStore {

    @Nullable
    Long getTime(CcId ccId);

    void setTime(CcId ccId, Long timeMs);

    @Nullable
    Map<CcId, Integer> getScores(String key);

    void putScores(String key, List<AdScore> adScores);

    void removeUnused(Collection<CcId> toRetain);

    @Override
    String toString();

    void load(String serialized);
}
