/*
 * Declares three ad decisions: whether an ad is usable, whether a slot may serve a format, and
 * whether an ad can show there.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

/**
 * ads availability & show decision logic.
 */
interface AdPolicy {
    boolean isAdAvailable(AdData ad);
    @Nullable FiveAdListener.ErrorCode checkSlot(String slotId, FiveAdFormat adFormat, @Nullable MediaConfig mediaConfig);
    boolean canShow(AdData ad, String slotId, FiveAdFormat adFormat);
}
