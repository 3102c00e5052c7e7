package com.elvovia.ad;

import android.support.annotation.NonNull;


/**
 * Load listener for InterstitialAdImpl. It builds AdInfo the same way show() does, but passes true
 * to onAdLoaded.
 */
final class InterstitialAdImpl$1 implements AdLoadListener {

    final InterstitialAdImpl owner;

    InterstitialAdImpl$1(InterstitialAdImpl ad) {
        owner = ad;
    }

    @Override
    public final void onAdLoaded(@NonNull ResourceSession config) {
        Ad.AdContent content = AdConfigUtils.findCreative(config, owner.adDisplay.slotId);
        // config is declared @NonNull, so only the creative lookup is checked here.
        if (content == null) {
            owner.adDisplay.reportError(AdErrorType.ASSERTION_ERROR, 0, InterstitialAdImpl.TAG + ": selectToShow(" + InterstitialAdImpl.adFormat + ", " + owner.adDisplay.slotId + ") chose ad" + config + ", but config is corrupted.");
            return;
        }

        AdInfo adInfo = new AdInfo(
                owner.adStore,
                config,
                InterstitialAdImpl.adFormat,
                new AdInfo.AdSize(0, 0),
                new AdInfo.AdRect(0, 0, 0, 0),
                new AdInfo.AdSize(0, 0),
                new AdInfo.AdRect(0, 0, 0, 0)
        );
        owner.adDisplay.onAdLoaded(adInfo, true);
    }

    @Override
    public final void onError(AdErrorType errorType) {
        // The error type goes on unchanged, with no message.
        owner.adDisplay.reportError(errorType, 0, null);
    }
}
