/*
 * Runs the fullscreen phase of a video ad inside a full-screen Dialog whose content is rootLayout.
 * Construction finds the host Activity and remembers its orientation and audio state. It also
 * starts a 200 ms main-thread loop that forwards screen-size changes and playback position to the
 * current views. showPrimaryView and showSecondaryView each swap one BaseAdView into rootLayout,
 * and handleCallToAction and replay move between them. exitFullScreen undoes this exactly once,
 * restoring sound and orientation and notifying the AdSession.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Handles switching of the video ad player to a fullscreen dialog. */
class FullscreenAd {
    private static final String TAG = FullscreenAd.class.getName();

    /** The Activity hosting the FullScreen Dialog */
    final Activity activity;
    /** The player used to play the video */
    final AdPlayerView player;
    final AdSession controller;
    /** Sized video specification */
    final SizedAd adData;
    /** Configuration for this fullscreen playback */
    final Ad.NewFullScreenConfig config;
    /** Device information */
    final DeviceInfo screenInfo;
    /** The dialog being displayed */
    final Dialog dialog;
    /** Root layout of the dialog */
    final FrameLayout rootLayout;
    /** Main view for the fullscreen ad */
    @Nullable BaseAdView primaryView;
    /** Second view for the fullscreen ad */
    @Nullable BaseAdView secondaryView;

    /**
     * Main-looper handler used for the poll loop, the posted layout steps and ExitCheckRunnable.
     */
    final Handler handler;
    private final ViewAttacher listener;
    private final SwipeDismissListener.SwipeCallback eventListener;
    /**
     * Last screen size seen. ShowDialogRunnable seeds it, and the poll loop compares against it to
     * detect a resize.
     */
    int screenWidth;
    int screenHeight;
    private final int originalOrientation;
    /**
     * Audio state when fullscreen began, restored on exit for
     * CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN.
     */
    private final boolean resumeOnExit;

    /**
     * Flipped once by exitFullScreen so every later call returns immediately.
     */
    private AtomicBoolean exited = new AtomicBoolean(false);

    /**
     * Created lazily and shared by both views when their config enables touch.
     */
    private @Nullable SwipeDismissListener touchHandler;

    private final @Nullable AdWebView.WebAdCallback extras;
    private final @Nullable CustomLayoutView.ElementClickListener customLayoutData;

    FullscreenAd(
            Context context,
            AdPlayerView player,
            AdSession controller,
            SizedAd adData, Ad.NewFullScreenConfig config,
            ViewAttacher listener,
            @Nullable AdWebView.WebAdCallback extras,
            @Nullable CustomLayoutView.ElementClickListener customLayoutData) {
        // A non-Activity context falls back to a reflective lookup; when that finds nothing,
        // construction fails.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = findActivity();
            if (activity == null) {
                throw new RuntimeException("Activity not found!");
            }
        }

        this.player = player;
        this.controller = controller;
        this.adData = adData;
        this.config = config;
        this.listener = listener;
        this.extras = extras;
        this.customLayoutData = customLayoutData;

        screenInfo = new AndroidDeviceInfo(activity);
        // Back press ends fullscreen mode through exitFullScreen rather than only closing the
        // dialog.
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                exitFullScreen();
            }
        };

        rootLayout = new FrameLayout(activity);
        rootLayout.setBackgroundColor(Color.BLACK);

        // Saved so exitFullScreen can restore it after the views request their own orientation.
        originalOrientation = activity.getRequestedOrientation();

        handler = new Handler(Looper.getMainLooper());

        resumeOnExit = this.player.isAudioEnabled();

        // Swipe start hides both views' overlays, a cancelled swipe rebuilds them via onResume,
        // and a completed swipe exits fullscreen.
        eventListener = new SwipeDismissListener.SwipeCallback() {
            @Override
            final public void onSwipeStart() {
                if (primaryView != null) {
                    primaryView.refreshElements();
                }
                if (secondaryView != null) {
                    secondaryView.refreshElements();
                }
            }
            @Override
            final public void onSwipeCancel() {
                if (primaryView != null) {
                    primaryView.onResume();
                }
                if (secondaryView != null) {
                    secondaryView.onResume();
                }
            }
            @Override
            final public void onDismiss() {
                exitFullScreen();
            }
        };

        // Each tick runs only while the dialog is showing. It calls onResize only when the size
        // changed, then onPlaybackProgress on both views, then reposts itself. A tick that finds
        // the dialog hidden, including the first one 200 ms after construction, ends the loop, and
        // nothing here restarts it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    final int position = FullscreenAd.this.player.getPosition();

                    final int width = screenInfo.getScreenWidth();
                    final int height = screenInfo.getScreenHeight();
                    if (width != screenWidth || height != screenHeight) {
                        screenWidth = width;
                        screenHeight = height;
                        if (primaryView != null) {
                            primaryView.onResize(width, height);
                        }
                        if (secondaryView != null) {
                            secondaryView.onResize(width, height);
                        }
                    }
                    if (primaryView != null) {
                        primaryView.onPlaybackProgress(position);
                    }
                    if (secondaryView != null) {
                        secondaryView.onPlaybackProgress(position);
                    }
                    handler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

    /** Switches the current view to the main configured fullscreen ad view */
    final void showPrimaryView() {
        // Tears down whatever is showing: the secondary view is released and emptied, and the old
        // primary is emptied, before a fresh primary is built.
        rootLayout.removeAllViews();
        if (secondaryView != null) {
            secondaryView.release();
            secondaryView.removeAllViews();
            secondaryView = null;
        }
        if (primaryView != null) {
            primaryView.removeAllViews();
        }
        primaryView = null;
        // No view is built when the matching config is missing, or for a custom layout when
        // customLayoutData is null; rootLayout then stays empty.
        switch (config.primary.type) {
            case BUTTON_PLACEMENT_CONFIG:
                if (config.primary.buttonPlacement != null) {
                    if (config.primary.buttonPlacement.touchEnabled) {
                        if (touchHandler == null) {
                            touchHandler = new SwipeDismissListener(player, null, eventListener);
                        }
                        player.setTouchListener(touchHandler);
                    } else {
                        player.setTouchListener(null);
                    }

                    primaryView = new VideoAdView(activity, player, adData, this, config.primary.buttonPlacement, screenInfo, listener);
                }
                break;
            case CUSTOM_LAYOUT_CONFIG:
                if (config.primary.customLayout != null && customLayoutData != null) {
                    primaryView = new SimpleAdViewR(activity, player, adData, this, config.primary.customLayout, screenInfo, listener, extras, customLayoutData, eventListener);
                }
                break;
        }
        if (primaryView != null) {
            // Orientation is requested immediately, while layout and attachment are posted to a
            // later main-loop turn. The posted runnable reads primaryView at run time.
            int orientation = primaryView.getDesiredHeight();
            activity.setRequestedOrientation(orientation);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    primaryView.layoutAd();
                    rootLayout.addView(primaryView);
                }
            });
        }
    }

    /** Switches the current view to the secondary configured fullscreen ad view */
    private void showSecondaryView() {
        rootLayout.removeAllViews();
        if (primaryView != null) {
            primaryView.release();
            primaryView.removeAllViews();
            primaryView = null;
        }
        if (secondaryView != null) {
            secondaryView.removeAllViews();
        }
        secondaryView = null;
        // EXIT_FULL_SCREEN and REPLAY build no secondary view: they exit, or replay, which builds
        // the primary view again.
        switch (config.secondary.type) {
            case EXIT_FULL_SCREEN:
                exitFullScreen();
                break;
            case REPLAY:
                replay();
                break;
            case CALL_TO_ACTION:
                if (config.secondary.callToAction != null) {
                    if (config.secondary.callToAction.touchEnabled) {
                        if (touchHandler == null) {
                            touchHandler = new SwipeDismissListener(player, null, eventListener);
                        }
                        player.setTouchListener(touchHandler);
                    } else {
                        player.setTouchListener(null);
                    }

                    secondaryView = new ImageAdView(activity, player, adData, this, config.secondary.callToAction, screenInfo, listener);
                }
                break;
            case CUSTOM_LAYOUT:
                if (config.secondary.customLayout != null) {
                    secondaryView = new SimpleAdViewV(activity, player, adData, this, config.secondary.customLayout, screenInfo, listener, extras, customLayoutData, eventListener);
                }
                break;
        }
        if (secondaryView != null) {
            int orientation = secondaryView.getDesiredHeight();
            activity.setRequestedOrientation(orientation);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    secondaryView.layoutAd();
                    rootLayout.addView(secondaryView);
                }
            });
        }
    }

    /** Performs the configured secondary action */
    final void handleCallToAction() {
        // EXIT_FULL_SCREEN and REPLAY act directly without first clearing rootLayout; the two view
        // types swap in the secondary view.
        switch (config.secondary.type) {
            case EXIT_FULL_SCREEN:
                exitFullScreen();
                break;
            case REPLAY:
                replay();
                break;
            case CALL_TO_ACTION:
                showSecondaryView();
                break;
            case CUSTOM_LAYOUT:
                showSecondaryView();
                break;
        }
    }

    /** Finishes full screen mode and returns the player to its original location */
    final void exitFullScreen() {
        // getAndSet ensures the teardown runs once, even when back press, swipe, close button,
        // dialog dismissal and the exit check all fire.
        if (exited.getAndSet(true)) {
            // already exited.
            return;
        }
        if (primaryView != null) {
            primaryView.release();
        }
        if (secondaryView != null) {
            secondaryView.release();
        }
        player.setFullscreen(true);
        player.setTouchListener(null);

        // ENABLE and DISABLE force sound on or off; the third case restores the audio state
        // captured at construction.
        switch (config.exit.type) {
            case ENABLE:
                controller.setSoundEnabled(true);
                break;
            case DISABLE:
                controller.setSoundEnabled(false);
                break;
            case CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN:
                controller.setSoundEnabled(resumeOnExit);
                break;
        }

        dialog.dismiss();

        // Position is read after the dialog closes and before scale and orientation reset; the
        // task, the log entry and the event all use it.
        int position = player.getPosition();

        player.setScaleValue(1.0f);

        player.setPauseRequested(false);
        activity.setRequestedOrientation(originalOrientation);

        // Notify the session and log the exit, if the session still holds its player and ad
        AdPlayerView sessionPlayer = controller.playerRef.get();
        SizedAd sizedAd = controller.sizedAdRef.get();
        if (sizedAd != null && sessionPlayer != null) {
            controller.handler.post(new ExitFullScreenTask(controller, sessionPlayer, position));
            // The session's reference to this object is cleared only when the session still holds
            // both its player and ad.
            controller.fullscreenAd = null;
            controller.eventLogger.log(sizedAd.ad, sizedAd.slotId, controller.sessionId, sizedAd.adInfo, controller.soundEnabled.get(), position, UserAction.EXIT_FULL_SCREEN, controller.getViewState(), null);
            controller.notifyEvent(AdEventNotifier.EventType.AD_EVT_EXIT_FULLSCREEN, position);
        }
    }

    /** Reports a redirect at the current position and, if requested, exits once the app leaves the foreground */
    final void scheduleExitCheck(boolean scheduleExit) {
        // The redirect is always reported at the current position. The exit check starts only when
        // scheduleExit is true, with its first poll on the next handler turn.
        final int position = player.getPosition();
        controller.onRedirect(position);
        if (scheduleExit) {
            handler.post(new ExitCheckRunnable(this));
        }
    }

    /** Resets the player to play from the beginning of the advert */
    final void replay() {
        // The primary view is rebuilt before the session restarts the ad.
        showPrimaryView();
        controller.replayAd();
    }

    /** Return true if a secondary view is defined */
    public final boolean hasSecondaryView() {
        return secondaryView != null;
    }

    /** Toggles whether the player is playing or paused */
    final void togglePlayback() {
        if (player.isPlaying()) {
            controller.pauseAd();
        } else {
            controller.resumeAd();
        }
    }

    /** Returns the length of the video */
    final int getDuration() {
        // Reads the duration from the player's own sizedAd, not from adData.
        return player.sizedAd.ad.duration;
    }

    /** Enables or disables playing of audio */
    final void setPlaybackEnabled(boolean enabled) {
        controller.setSoundEnabled(enabled);
    }

    /** Returns whether or not sound is enabled */
    final boolean isActive() {
        // Reports the session's sound flag; AdContentView uses it to choose the toggle icon.
        return controller.soundEnabled.get();
    }

    /** Seeks the player to the given position */
    final void seekTo(int seconds) {
        // Does nothing unless the session still holds its player and ad. The target and the
        // request flag are set together under the player's lock before applyState. The log records
        // the pre-seek position, with the target in the "st" parameter.
        AdPlayerView sessionPlayer = controller.playerRef.get();
        SizedAd sizedAd = controller.sizedAdRef.get();
        if (sizedAd != null && sessionPlayer != null) {
            int previousPosition = sessionPlayer.getPosition();
            synchronized (sessionPlayer.lock) {
                sessionPlayer.seekTarget = seconds;
                sessionPlayer.seekRequested = true;
                sessionPlayer.applyState();
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("st", String.valueOf(seconds));
            controller.eventLogger.log(sizedAd.ad, sizedAd.slotId, controller.sessionId, sizedAd.adInfo, controller.soundEnabled.get(), previousPosition, UserAction.SEEK, controller.getViewState(), params);
        }
    }

    /**
     * Reads ActivityThread's private mActivities map by reflection and returns the activity of the
     * first record whose paused field is false; the map's iteration order decides which one. Any
     * failure along the way yields null.
     */
    private static Activity findActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread")
                    .invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
