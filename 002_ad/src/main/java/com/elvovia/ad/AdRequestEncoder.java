/*
 * Declares the contract for turning ad data into strings: a collection of CcId values, error
 * details with optional slot, ad, format, reason and skippable fields, a full request from app and
 * device settings, and user attributes.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

interface AdRequestEncoder {
    String toJsonArray(Collection<CcId> value);

    String buildErrorJson(
            @Nullable String slotId,
            FiveAdListener.ErrorCode errorCode,
            @Nullable AdData ad,
            @Nullable FiveAdFormat adFormat,
            @Nullable Long reason,
            @Nullable Integer skippable);

    String buildRequestJson(String appId, AdData ad, FiveAdFormat adFormat, String slotId, long bootTimestamp, boolean limitTracking, int skippable, @Nullable Map<String, String> userParam);

    String toAttributesJson(List<FiveAd.MediaUserAttribute> value);
}
