package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Video player for one sized ad. It shows an optional banner until playback first starts, and it
 * shares the paused and running flags with its listener classes under stateLock.
 */
class AdPlayerView extends VideoPlayerView {

    static final String TAG = AdPlayerView.class.getName();

    interface Listener {
        void onFinished(final AdPlayerView adPlayerView);
    }

    final Context context;

    /**
     * Currently active Ad.
     */
    @NonNull
    final SizedAd sizedAd;

    /*
     * Container layout for this AdView; this view itself when none is given.
     */
    @NonNull
    final FrameLayout containerLayout;

    /**
     * The parent layout for this AdView.
     */
    @NonNull
    final FrameLayout parentLayout;

    /**
     * The AdSession object.
     * This is used to send the event data that will eventually be reported to the backend.
     */
    @NonNull
    final AdSession session;

    /**
     * whether playback was paused with the pause/resume action
     */
    boolean paused = false;

    /**
     * set through setRunning(); while true, playback is not resumed automatically
     */
    boolean running = false;

    /**
     * whether the start of the ad still has to be reported
     */
    boolean startPending = true;

    @Nullable
    ImageView topOverlay;

    @Nullable
    ImageView bannerImage;

    @Nullable
    TextView countdownText;

    final AtomicReference<Listener> listenerRef = new AtomicReference<>();

    public AdPlayerView(
            @NonNull Context context,
            @NonNull SizedAd sizedAd,
            @Nullable FrameLayout containerLayout,
            @NonNull FrameLayout parentLayout,
            @NonNull AdSession session) {
        // Content-delivery ads play contentDeliveryUrl and all others play url. The sizes are
        // passed as movie, crop area and unit area, all in pixels.
        super(context,
                sizedAd.isContentDelivery ? sizedAd.ad.urls.contentDeliveryUrl : sizedAd.ad.urls.url,
                sizedAd.movieSizePx.width, sizedAd.movieSizePx.height,
                sizedAd.cropAreaOfMoviePx.width, sizedAd.cropAreaOfMoviePx.height,
                sizedAd.movieUnitAreaPx.width, sizedAd.movieUnitAreaPx.height);
        this.context = context;
        this.sizedAd = sizedAd;
        // With no container given the view is its own container, so containerLayout is never null
        // after construction.
        this.containerLayout = containerLayout != null ? containerLayout : this;
        this.parentLayout = parentLayout;
        this.session = session;

        if (this.sizedAd.ad.bannerAsset != null) {
            // Decoded on the constructing thread. A failed decode yields null, which leaves the
            // image view empty instead of throwing.
            Bitmap bannerBitmap = BitmapFactory.decodeFile(this.sizedAd.ad.bannerAsset.path);
            // Sized to the whole movie so the banner covers the player until the first start
            // removes it.
            ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                    this.sizedAd.movieSizePx.width,
                    this.sizedAd.movieSizePx.height);
            this.bannerImage = new ImageView(this.context);
            this.bannerImage.setImageBitmap(bannerBitmap);
            this.addView(bannerImage, lp);
        } else {
            this.bannerImage = null;
        }
    }

    /*
     * Guards the paused and running flags together with the play() and pause() decisions.
     */
    final Object stateLock = new Object();

    /**
     * Resets the player, clears both flags and detaches the texture. Afterwards neither the user
     * pause nor the running flag holds playback back.
     */
    public final void applyVolume() {
        this.resetState();
        this.paused = false;
        this.running = false;
        this.attachTexture(null);
    }

    /**
     * Sets the running flag. Playback is paused when the flag turns on while playing and
     * started otherwise.
     * @param value the new running flag
     */
    public final void setRunning(boolean value) {
        boolean hasPlayed;
        // The compare and update happen under the lock so that two concurrent callers cannot both
        // act on one change. play() and pause() run after the lock is released.
        synchronized (this.stateLock) {
            if (this.running == value) {
                return;
            }
            this.running = value;
            // Turning the flag off always plays; turning it on pauses only when playback is
            // running, and plays otherwise.
            hasPlayed = !value || !this.isPlaying();
        }
        if (hasPlayed) {
            this.play();
        } else {
            this.pause();
        }
    }

    /**
     * Returns the running flag.
     * @return the running flag
     */
    public final boolean showThumbnail() {
        synchronized (this.stateLock) {
            return this.running;
        }
    }

    /**
     * Applied to both the view and its container, which may be the same view.
     */
    final void setAlphaValue(float value) {
        ViewUtils.setAlpha(this, value);
        if (this.containerLayout != null) {
            ViewUtils.setAlpha(this.containerLayout, value);
        }
    }

    /**
     * Kept so that children added later get the same listener. It is still null while the
     * constructor adds the banner.
     */
    private View.OnTouchListener touchListener = null;

    final void setTouchListener(@Nullable View.OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
        ViewUtils.setTouchListener(this, this.touchListener);
        if (this.containerLayout != null) {
            ViewUtils.setTouchListener(this.containerLayout, this.touchListener);
        }
    }

    /**
     * Every child added gets the current touch listener, or null when none has been set.
     */
    @Override
    public void addView(@NonNull View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        ViewUtils.setTouchListener(child, this.touchListener);
    }
}
