/*
 * Holds a parsed response: optional ads, trackers and per-key score lists, plus required media
 * settings.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

final class AdResponse {
    @Nullable List<AdData> ads;
    @Nullable List<CachedAdOperation> trackers;
    @NonNull MediaConfig settings;
    @Nullable Map<String, List<AdScore>> adScores;
}
