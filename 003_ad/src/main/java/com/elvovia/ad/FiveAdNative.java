/*
 * Presents a native ad by holding a FiveAdCustomLayout built for the slot with the shared
 * AdComponents, and forwarding listener, sound, state, load and text getters to it. The layout
 * itself is handed out as the video view, and click and replay go straight to its adController.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

public class FiveAdNative implements FiveAdInterface {
    private final static String TAG = FiveAdNative.class.getName();
    private final FiveAdCustomLayout layout;

    /**
     * Always throws, so a slot id must be given.
     */
    public FiveAdNative(final Context context) {
        throw new IllegalArgumentException("please use other constructor.");
    }

    public FiveAdNative(final Context context, final String slotId) {
        // The byte argument only selects the private overload that fetches components from
        // AppEnvironment; its value is never read.
        this(context, slotId, (byte)0);
    }

    private FiveAdNative(final Context context, final String slotId, byte b) {
        this(context, slotId, AppEnvironment.getInstance().components);
    }

    private FiveAdNative(final Context context, final String slotId, final AdComponents components) {
        layout = new FiveAdCustomLayout(context, slotId, 0, components) {
            @Override
            public final boolean onInterceptTouchEvent(MotionEvent e) {
                // Every touch reaching the layout is intercepted; callOnClick runs its click
                // listener, and when one is set the children never see the event.
                return callOnClick();
            }
        };
    }

    // get/set

    @Override
    public FiveAdListener getListener() {
        return this.layout.getListener();
    }

    @Override
    public void setListener(final FiveAdListener listener) {
        // Storing and wrapping the listener is left to the layout, so getListener reads it back
        // from there.
        this.layout.setListener(listener);
    }

    // inherited

    @Override
    public String getSlotId() {
        return layout.getSlotId();
    }

    @Override
    public boolean isSoundEnabled() {
        return layout.isSoundEnabled();
    }

    @Override
    public void enableSound(boolean enabled) {
        layout.enableSound(enabled);
    }

    @Override
    public FiveAdState getState() {
        return layout.getState();
    }

    @Override
    public String getAdParameter() {
        return layout.getAdParameter();
    }

    @Override
    public void loadAd() {
        layout.loadAd();
    }

    // used to invoke onClick from App
    public void click() {
        // Lets the app trigger a click without a touch.
        layout.adController.click();
    }

    // replay the video
    public void replay() {
        layout.adController.replay();
    }

    // primary parameters
    @NonNull public View getVideoView() { return layout; }
    @NonNull public String getButtonText() { return layout.getButtonText(); }
    @NonNull public String getAdTitle() { return layout.getAdTitle(); }
    @NonNull public String getAdvertiserName() { return layout.getAdvertiserName(); }
    @NonNull public String getDescriptionText() { return layout.getDescriptionText(); }
}
