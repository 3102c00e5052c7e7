/*
 * Moves one AdPlayerView into a given FrameLayout, detaching it from any earlier parent first.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * This class is responsible for attaching the passed view to the parent.
 */
final class ViewAttacher {

    @NonNull
    private final AdPlayerView adView;
    private ViewGroup parent;
    private final Object viewLock = new Object();

    ViewAttacher(@NonNull AdPlayerView adView) {
        this.adView = adView;
    }

    final void attachTo(@NonNull FrameLayout parent, FrameLayout.LayoutParams layoutParams) {
        synchronized (viewLock) {
            // The identity check under viewLock makes repeat calls with the same parent do
            // nothing; a new parent needs the old link removed, as Android views take one parent.
            if (this.parent == parent) {
                // already attached.
                return;
            }
            this.parent = parent;
            ViewUtils.removeFromParent(this.adView);
            parent.addView(adView, layoutParams);
        }
    }
}
