/*
 * Shows a full-screen ad for one slot, always with the VIDEO_REWARD format. The constructor takes
 * its shared components from the AppEnvironment singleton and builds one AdController2, which
 * holds the slot's state and listener. An ad reaches that controller by one of two paths: show()
 * selects an ad at once, or LoadListener receives one later. Both paths wrap the chosen
 * ResourceSession in an AdInfo and pass it to AdController2.onAdLoaded. tryShow() then attaches an
 * ImageAdView and enters full screen, but only after the controller reports LOADED.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.NonNull;


class InterstitialAdImpl {

    final AdController adRenderer;
    final AdSelector adSelector;
    final AdAssets adStore;
    final AdController2 adDisplay;

    /**
     * Every ad selection and every AdInfo built by this class and its LoadListener uses this one
     * format.
     */
    static final FiveAdFormat adFormat = FiveAdFormat.VIDEO_REWARD;

    static final String TAG = InterstitialAdImpl.class.getName();

    private final Activity activity;

    private final AdCacheStore viewLoader;
    private final EventDispatcher viewCreator;

    InterstitialAdImpl(Activity activity, String slotId) {
        this.activity = activity;

        AdComponents components = AppEnvironment.getInstance().components;

        adSelector = components.adLoader;
        adRenderer = components.adController;
        viewLoader = components.storage;
        viewCreator = components.callbackHolder;
        adStore = components.executor;

        // The controller gets the same store and selector held in this instance's fields, so
        // selections and errors made here all land on this one controller.
        adDisplay = new AdController2(activity, adStore, slotId, null, adSelector, components.loader, components.adController, components.adPlayer, components.errorRef, components.receiverRegistered);
    }

    final void updateSound(boolean on) {
        adDisplay.updateSound(on);
    }

    final void show() {
        // When startLoad() returns false, show() stops before any selection, and it reports no
        // error for that case.
        if (!adDisplay.startLoad()) {
            return;
        }

        // Selection is synchronous; on failure the selector's error type is forwarded unchanged to
        // the controller.
        Result result = adSelector.selectAd(adFormat, adDisplay.slotId);
        if (!result.success) {
            adDisplay.reportError(result.error, 0, null);
            return;
        }

        ResourceSession config = (ResourceSession) result.value;
        Ad.AdContent creative = AdConfigUtils.findCreative(config, adDisplay.slotId);
        if (config == null || creative == null) {
            adDisplay.reportError(AdErrorType.ASSERTION_ERROR, 0, TAG + ": selectToShow(" + adFormat + ", " + adDisplay.slotId + ") chose ad" + config + ", but config is corrupted.");
            return;
        }

        // Both sizes and both rects are zero here; tryShow() takes its AdInfo from the
        // controller's getSizedAd(), not from this object.
        AdInfo adInfo = new AdInfo(
                adStore,
                config,
                adFormat,
                new AdInfo.AdSize(0, 0),
                new AdInfo.AdRect(0, 0, 0, 0),
                new AdInfo.AdSize(0, 0),
                new AdInfo.AdRect(0, 0, 0, 0)
        );

        // false marks a load started by show(); LoadListener passes true
        // instead.
        adDisplay.onAdLoaded(adInfo, false);
    }

    final boolean tryShow() {
        // Returns false with no side effects unless the controller is LOADED and also holds a
        // sized ad.
        if (adDisplay.getState() != FiveAdState.LOADED) {
            return false;
        }
        AdInfo adInfo = adDisplay.getSizedAd();
        if (adInfo == null) {
            return false;
        }

        // The player is attached first; full screen is then entered from the view's current
        // position.
        ImageAdView adView = new ImageAdView(activity, viewLoader, viewCreator, adStore, adInfo, adDisplay, adDisplay.getConfigBuilder(), null, false);
        adDisplay.attachPlayer(adView);
        adDisplay.enterFullScreen(adView.getCurrentPosition());
        return true;
    }

    final void setCallback(CallbackDispatcher callback) {
        adDisplay.setListener(callback);
    }

    /**
     * Receives the result of an asynchronous load and applies the same creative check and
     * zero-sized AdInfo as show(), but passes true to onAdLoaded.
     */
    static final class LoadListener implements AdLoadListener {

        final InterstitialAdImpl owner;

        LoadListener(InterstitialAdImpl ad) {
            owner = ad;
        }

        @Override
        public final void onAdLoaded(@NonNull ResourceSession config) {
            Ad.AdContent content = AdConfigUtils.findCreative(config, owner.adDisplay.slotId);
            // config is annotated non-null here, so only a missing creative is treated as a
            // corrupted ad.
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
            // Load failures go through the same reportError path that show() uses for selection
            // failures.
            owner.adDisplay.reportError(errorType, 0, null);
        }
    }
}
