package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * Video reward ad: loadAd selects a cached VIDEO_REWARD ad for the slot, and show plays it full
 * screen over the activity; the interstitial here is that same ad.
 */
public class FiveAdVideoReward extends FiveAdInterstitial {
    public FiveAdVideoReward(@NonNull final Activity activity, final String slotId) {
        super(activity, slotId);
    }
}
