/*
 * Lifecycle contract for an ad holder whose FrameLayout may be absent.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.widget.FrameLayout;

interface AdContainer {
    void start();

    void stop();

    void destroy();

    @Nullable
    FrameLayout getContainer();
}
