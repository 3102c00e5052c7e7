/*
 * Hands one ImageAdView to an AdEventListener. Under a lock it records the new handler, detaches
 * the view from its current parent and calls onReady with the view. Setting the same listener
 * again does nothing.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class ListenerSetter {

    private final Object lock = new Object();
    private final ImageAdView view;
    private AdEventListener handler;

    ListenerSetter(@NonNull ImageAdView view) {
        this.view = view;
    }

    final void setListener(@NonNull AdEventListener listener) {
        synchronized (lock) {
            if (handler == listener) {
                return;
            }
            handler = listener;
            ViewUtils.removeFromParent(view);
            listener.onReady(view);
        }
    }
}
