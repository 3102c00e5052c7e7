/*
 * Adapts a SimpleRConfig to AdContentView by wrapping it in a ContentData; the rest, including the
 * nullable web ad callback and the listeners, passes straight to the superclass.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.Nullable;

class SimpleAdViewR extends AdContentView {
    private static final String TAG2 = SimpleAdViewR.class.toString();

    SimpleAdViewR(
            Activity activity, AdPlayerView container, SizedAd adSize, FullscreenAd player,
            AdData.FullScreenAndButtonConfigs.SimpleRConfig config, DeviceInfo metrics, ViewAttacher layoutHost,
            @Nullable WebAdView.WebAdCallback webAdCallback,
            CustomLayoutView.ElementClickListener elementClickListener,
            SwipeDismissListener.SwipeCallback swipeCallback) {
        // SimpleAdViewV wraps its own config in the same ContentData type, so both simple views
        // share one content path.
        super(
            activity, container, adSize, player, new AdContentView.ContentData(config), metrics, layoutHost,
            webAdCallback, elementClickListener, swipeCallback
        );
    }
}
