/*
 * Adapts a SimpleVConfig to AdContentView by wrapping it in a ContentData; the remaining
 * arguments, the nullable web ad callback among them, go to the superclass unchanged.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.Nullable;

class SimpleAdViewV extends AdContentView {
    private static final String TAG3 = SimpleAdViewV.class.toString();

    SimpleAdViewV(
            Activity activity, AdPlayerView container, SizedAd adSize, FullscreenAd player,
            AdData.FullScreenAndButtonConfigs.SimpleVConfig config, DeviceInfo metrics, ViewAttacher layoutHost,
            @Nullable WebAdView.WebAdCallback webAdCallback,
            CustomLayoutView.ElementClickListener elementClickListener,
            SwipeDismissListener.SwipeCallback swipeCallback) {
        // All behavior comes from AdContentView; this constructor only fixes which config type is
        // accepted.
        super(
            activity, container, adSize, player, new AdContentView.ContentData(config), metrics, layoutHost,
            webAdCallback, elementClickListener, swipeCallback
        );
    }
}
