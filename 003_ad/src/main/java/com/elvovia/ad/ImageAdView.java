/*
 * Video ad view that lays the cached still image over the video until playback starts, and passes
 * player callbacks on to a StatusListener along with the current position. applyAudioSettings
 * registers this object for every player callback, and without that call none of the forwarding
 * runs. The first playback start reports onLoadStarted and runs the pending action once; later
 * starts notify the ViewListener in listenerRef. pausedByUser, guarded by lock2, is checked with
 * visibility and playing state to decide whether to start or pause.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicReference;

class ImageAdView extends VideoAdView implements
        VideoAdView.PauseCallback, VideoAdView.ResumeCallback, VideoAdView.StartCallback,
        VideoAdView.StallCallback, VideoAdView.CompletionCallback, VideoAdView.ErrorCallback,
        VideoAdView.RenderCallback {
    private static final String tag = ImageAdView.class.getName();

    protected final AdAssets cacheManager;
    protected final Context context2;
    protected final StatusListener listener;
    protected final AdInfo adResponse;
    /**
     * Guards the pausedByUser flag, which is read and changed together with the visibility and
     * playback checks.
     */
    private final Object lock2 = new Object();
    /**
     * Checked only on playback starts after the first one.
     */
    final AtomicReference<ImageAdView.ViewListener> listenerRef = new AtomicReference<>();
    @Nullable
    private ImageView imageView;
    private boolean pausedByUser = false;
    /**
     * Keeps onLoadStarted and the pending action to the first playback start only.
     */
    private boolean firstShow = true;
    @Nullable
    private Runnable pendingAction;

    ImageAdView(@NonNull Context context, AdCacheStore adCacheSentinel,
                EventDispatcher eventDispatcher, @NonNull AdAssets cacheManager,
                @NonNull AdInfo adResponse, @NonNull StatusListener listener,
                ConfigResponse.PlaybackSettings playbackSettings,
                final VideoLayout videoLayout, boolean flag) {
        // The video source is the cache entry for the ad's primary URL.
        super(context, adCacheSentinel, eventDispatcher,
                adResponse.ad.source.size,
                adResponse.cache.findEntry(adResponse.ad.source.primaryUrl),
                playbackSettings, videoLayout, flag);
        this.context2 = context;
        this.cacheManager = cacheManager;
        this.adResponse = adResponse;
        this.listener = listener;
        this.imageView = null;

        // Show the cached still image on top of the video when it is available.
        if (adResponse.ad.source.secondaryUrl != null) {
            CacheEntry entry = cacheManager.findEntry(adResponse.ad.source.secondaryUrl);
            // Only a completed cache entry is decoded. The overlay is sized to the ad's media
            // width and height.
            if (entry.completed) {
                Bitmap bitmap = BitmapFactory.decodeFile(entry.contentType);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adResponse.mediaSize.width, adResponse.mediaSize.height);
                imageView = new ImageView(context2);
                imageView.setImageBitmap(bitmap);
                addView(imageView, params);
            }
        }
    }

    final int getMediaLength() {
        return this.adResponse.ad.source.priority;
    }

    /**
     * Clears the flag after reset so the next setPausedByUser call sees a change.
     */
    final void restart() {
        reset();
        pausedByUser = false;
        prepareSurface(null);
    }

    final boolean isPausedByUser() {
        synchronized (lock2) {
            return pausedByUser;
        }
    }

    /**
     * The action runs once, when playback first starts.
     */
    final void setPendingAction(@Nullable Runnable action) {
        pendingAction = action;
    }

    interface ViewListener {
        void onReady(ImageAdView adView);
    }

    /**
     * All seven callback slots point to this view, so player events reach the overrides below.
     */
    void applyAudioSettings() {
        setResumeListener(this);
        pauseListener.set(this);
        startListener.set(this);
        stallListener.set(this);
        completionListener.set(this);
        errorListener.set(this);
        renderedListener.set(this);
    }

    /**
     * Removes the overlay. The first call reports onLoadStarted and runs the pending action, and
     * later calls notify the ViewListener, if one is set.
     */
    @Override
    public final void onPlaybackStarted() {
        // Playback has started, so the still overlay is removed and its reference cleared.
        ViewUtils.removeView(imageView);
        imageView = null;
        pausedByUser = false;
        if (firstShow) {
            listener.onLoadStarted();
            firstShow = false;
            if (pendingAction != null) {
                pendingAction.run();
                // Cleared after running, so the action cannot run a second time.
                pendingAction = null;
            }
        } else {
            ImageAdView.ViewListener listener = listenerRef.get();
            if (listener != null) {
                listener.onReady(this);
            }
        }
    }

    @Override
    public void onCompletion(VideoAdView view) {
        listener.onPageLoaded(getCurrentPosition());
    }

    @Override
    public void onStart(VideoAdView view) {
        listener.onPageFailed(getCurrentPosition());
    }

    @Override
    public void onStall(VideoAdView view) {
        int currentPosition = getCurrentPosition();
        boolean start = false;
        boolean pause = false;
        synchronized (lock2) {
            // Start only when on screen, mostly visible, neither playing nor stopped, and not
            // paused by the user. Pause when playing but no longer visible enough.
            if (isVisibleOnScreen()
                    && isMostlyVisible()
                    && !isPlaying()
                    && !isStopped()
                    && !pausedByUser) {
                start = true;
            } else if ((!isVisibleOnScreen() || !isMostlyVisible()) && isPlaying()) {
                pause = true;
            }
        }

        // The player call is made after leaving lock2, so startPlayback or pausePlayback never
        // runs while the lock is held.
        if (start) {
            startPlayback();
        } else {
            if (pause) {
                pausePlayback();
            }
        }
        // Reported on every call, whether playback was started, paused or left alone.
        listener.onPageStarted(currentPosition);
    }

    @Override
    public void onPause() {
        listener.onPageCancelled(getCurrentPosition());
    }

    @Override
    public final void onError(ChainedException movieException) {
        listener.onPageError(getCurrentPosition(), movieException);
    }

    @Override
    public final void onSeekCompleted() {
        listener.onProgress(getCurrentPosition());
    }

    /**
     * A call with the current value returns without touching playback. A change updates the flag
     * under lock2, and the start or pause then runs outside the lock.
     */
    final void setPausedByUser(boolean paused) {
        boolean start = false;
        synchronized (lock2) {
            if (this.pausedByUser != paused) {
                this.pausedByUser = paused;
                if (!paused || !isPlaying()) {
                    start = true;
                }
            } else {
                return;
            }
        }

        if (start) {
            startPlayback();
        } else {
            pausePlayback();
        }
    }
}
