/*
 * Common contract of the in-feed, 300x250 and interstitial ads: listener, slot id, sound, loading,
 * state and ad parameter.
 */
package com.elvovia.ad;

public interface FiveAdInterface {

    public FiveAdListener getListener();

    public void setListener(final FiveAdListener listener);

    public String getSlotId();

    public boolean isSoundEnabled();

    public void enableSound(boolean soundEnabled);

    public void loadAd();

    public FiveAdState getState();

    public String getAdParameter();
}
