/*
 * Exposes an interstitial ad through FiveAdInterface by holding one InterstitialAdImpl built from
 * the activity and slot id; slot id, state, sound flag and landing URL are read from that impl's
 * adDisplay.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.NonNull;

public class FiveAdInterstitial implements FiveAdInterface {
    @NonNull private final InterstitialAdImpl impl;
    private FiveAdListener listener;

    public FiveAdInterstitial(@NonNull final Activity activity, final String slotId) {
        impl = new InterstitialAdImpl(activity, slotId);
    }

    /**
     * Returns whatever impl.tryShow reports, while loadAd reaches the impl through show instead.
     */
    public boolean show() {
        return impl.tryShow();
    }

    @Override
    public FiveAdListener getListener() {
        return this.listener;
    }

    @Override
    public void setListener(final FiveAdListener listener) {
        this.listener = listener;
        // The listener is kept here for getListener, and the impl gets it wrapped in a
        // CallbackDispatcher that names this object as the ad.
        impl.setCallback(new CallbackDispatcher(this, this.listener));
    }

    @Override
    public String getSlotId() {
        return impl.adDisplay.slotId;
    }

    @Override
    public boolean isSoundEnabled() {
        return impl.adDisplay.soundEnabled.get();
    }

    @Override
    public void enableSound(boolean enabled) {
        impl.updateSound(enabled);
    }

    @Override
    public void loadAd() {
        impl.show();
    }

    @Override
    public FiveAdState getState() {
        return impl.adDisplay.getState();
    }

    @Override
    public String getAdParameter() {
        return impl.adDisplay.getTargetUrl();
    }
}
