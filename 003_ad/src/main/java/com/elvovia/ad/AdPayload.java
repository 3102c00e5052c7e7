/*
 * Data returned by ResponseParser.parsePayload: a required config, plus optional ad items, cached
 * banner operations and keyed slot entries.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

final class AdPayload {
    @NonNull
    ConfigResponse config;
    @Nullable
    List<Ad> items;
    @Nullable
    List<CachedAdOperation> banners;
    @Nullable
    Map<String, List<AdSlotEntry>> itemMap;
}
