/*
 * Abstract FrameLayout that sets the package-private contract each ad view answers: desired
 * height, layout, release, element refresh, resume, start and click actions, playback progress and
 * resize.
 */
package com.elvovia.ad;

import android.content.Context;
import android.widget.FrameLayout;

abstract class BaseAdView extends FrameLayout {
    public BaseAdView(Context context) {
        super(context);
    }
    abstract int getDesiredHeight();

    abstract void layoutAd();

    abstract void release();

    abstract void refreshElements();

    abstract void onResume();

    abstract void runStartAction();

    abstract void runClickAction();

    abstract void onPlaybackProgress(int position);

    abstract void onResize(int width, int height);
}
