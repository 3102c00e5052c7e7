/*
 * Runs a full-screen ad inside a translucent dialog on the host activity. It swaps between a
 * placement view and a secondary view inside one root frame layout while the shared ImageAdView
 * keeps playing. Player progress and size events are forwarded to whichever views exist, and a 200
 * ms ticker started at construction refreshes them on screen size changes and pushes the playhead
 * position. dispatchSecondaryView picks the follow-up screen from the controls config.
 * exitFullScreen can be reached from back presses, swipe dismissal or a backgrounded app; it runs
 * at most once and hands the exit position to AdController2.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class FullScreenAdController implements PlaybackProgressListener {
    private static final String logTag = FullScreenAdController.class.getName();

    final ImageAdView videoPlayer;
    final AdController2 playbackController;
    final Activity activity;
    private final AdAssets config;
    private final AdInfo adInfo;
    final Ad.AdLayoutConfig adViewConfig;
    private final ListenerSetter eventSender;
    @Nullable private final HtmlClickHandler.HtmlClickCallback placementListener;
    @Nullable private final AdView.ClickCallback customLayoutListener;
    final DeviceInfo screenInfo;
    /**
     * Orientation the activity requested before any view changed it; exitFullScreen puts it back.
     */
    private final int originalOrientation;
    final Dialog dialog;
    /**
     * Screen size seen at the last ticker pass; a difference from the current size triggers
     * refresh() on both views.
     */
    int lastWidth;
    int lastHeight;
    @Nullable BaseAdView2 placementView;
    @Nullable BaseAdView2 secondaryView;
    final FrameLayout rootLayout;
    /**
     * Audio state of the player when the controller was built, applied again on exit under
     * CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN.
     */
    private final boolean wasPlayingBefore;
    final Handler mainHandler;

    /**
     * Guards exitFullScreen: only the first getAndSet(true) proceeds, so later back presses,
     * swipes or polling passes return at once.
     */
    private AtomicBoolean exited = new AtomicBoolean(false);

    /**
     * Swipe callbacks handed to every view this controller builds, so all of them report moves,
     * cancels and dismissals back here.
     */
    private final SwipeDismissTouchListener.DismissCallbacks childViewListener;

    FullScreenAdController(
            Context context,
            AdAssets config,
            ImageAdView videoPlayer,
            AdController2 playbackController,
            AdInfo adInfo,
            Ad.AdLayoutConfig adViewConfig,
            ListenerSetter eventSender,
            @Nullable HtmlClickHandler.HtmlClickCallback placementListener,
            @Nullable AdView.ClickCallback customLayoutListener) {

        // A non-activity context falls back to the first unpaused activity found by findActivity;
        // if there is none, construction fails with a RuntimeException.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            this.activity = FullScreenAdController.findActivity();

            if (this.activity == null) {
                throw new RuntimeException("Activity not found!");
            }
        }
        this.videoPlayer = videoPlayer;
        this.config = config;
        this.playbackController = playbackController;
        this.adInfo = adInfo;
        this.adViewConfig = adViewConfig;
        this.eventSender = eventSender;
        this.placementListener = placementListener;
        this.customLayoutListener = customLayoutListener;

        this.screenInfo = new AndroidDeviceInfo(this.activity);

        this.dialog = new Dialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            @Override
            public final void onBackPressed() {
                try {
                    // Back on a rewarded video is ignored until the player reports it has stopped;
                    // every other format exits on the first back press.
                    if (adInfo.format == FiveAdFormat.VIDEO_REWARD) {
                        if (videoPlayer.isStopped()) {
                            exitFullScreen();
                        }
                        return;
                    }
                    exitFullScreen();
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }
        };
        this.rootLayout = new FrameLayout(this.activity);
        this.rootLayout.setBackgroundColor(Color.TRANSPARENT);
        // Captured before createPlacementView or createSecondaryView change the requested
        // orientation.
        this.originalOrientation = this.activity.getRequestedOrientation();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.wasPlayingBefore = this.videoPlayer.isAudioEnabled();
        // While a swipe moves, both views redraw their elements; a cancelled swipe reloads them; a
        // completed dismissal closes the full-screen ad.
        this.childViewListener = new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public final void onMoved() {
                if (FullScreenAdController.this.placementView != null) {
                    FullScreenAdController.this.placementView.refreshElements();
                }
                if (FullScreenAdController.this.secondaryView != null) {
                    FullScreenAdController.this.secondaryView.refreshElements();
                }
            }

            @Override
            public final void onCancelled() {
                if (FullScreenAdController.this.placementView != null) {
                    FullScreenAdController.this.placementView.reload();
                }
                if (FullScreenAdController.this.secondaryView != null) {
                    FullScreenAdController.this.secondaryView.reload();
                }
            }

            @Override
            public final void onDismissedAndCollapsed() {
                exitFullScreen();
            }
        };

        // The first pass runs 200 ms after construction and each pass reposts itself; a pass that
        // finds the dialog not showing returns without reposting, which ends the loop for good.
        this.mainHandler.postDelayed(new Action() {
            @Override
            final void execute() {
                if (!FullScreenAdController.this.dialog.isShowing()) {
                    return;
                }

                // Read once per pass so both views receive the same position.
                int position = FullScreenAdController.this.videoPlayer.getCurrentPosition();

                int screenWidth = FullScreenAdController.this.screenInfo.getScreenWidth();
                int screenHeight = FullScreenAdController.this.screenInfo.getScreenHeight();

                // For example, a rotation from 1080x1920 to 1920x1080 differs in both values, so
                // the new size is stored and both views run refresh() once; later passes at the
                // same size skip this block.
                if (screenWidth != FullScreenAdController.this.lastWidth
                        || screenHeight != FullScreenAdController.this.lastHeight) {
                    FullScreenAdController.this.lastWidth = screenWidth;
                    FullScreenAdController.this.lastHeight = screenHeight;

                    if (FullScreenAdController.this.placementView != null) {
                        FullScreenAdController.this.placementView.refresh();
                    }
                    if (FullScreenAdController.this.secondaryView != null) {
                        FullScreenAdController.this.secondaryView.refresh();
                    }
                }

                if (FullScreenAdController.this.placementView != null) {
                    FullScreenAdController.this.placementView.updateProgress(position);
                }

                if (FullScreenAdController.this.secondaryView != null) {
                    FullScreenAdController.this.secondaryView.updateProgress(position);
                }

                FullScreenAdController.this.mainHandler.postDelayed(this, 200L);
            }
        }, 200L);
    }

    /**
     * Tears down whatever is on screen and builds the main placement view; the old secondary view
     * has its content cleared and is dropped, while the old placement view is only emptied of
     * children.
     */
    final void createPlacementView() {
        this.rootLayout.removeAllViews();

        if (this.secondaryView != null) {
            this.secondaryView.clearContent();
            this.secondaryView.removeAllViews();
            this.secondaryView = null;
        }

        if (this.placementView != null) {
            this.placementView.removeAllViews();
        }
        this.placementView = null;

        BaseAdView2.ViewConfig baseViewConfig = null;
        // BUTTON_PLACEMENT_CONFIG uses the compact layout together with the ad;
        // CUSTOM_LAYOUT_CONFIG uses the fullscreen layout only when that layout and the custom
        // layout listener are both present; any other type returns with the root layout empty and
        // no placement view.
        switch (this.adViewConfig.layout.type) {
            case BUTTON_PLACEMENT_CONFIG:
                baseViewConfig =
                        new BaseAdView2.ViewConfig(
                                this.adViewConfig.layout.compact,
                                this.adInfo.ad
                        );
                break;
            case CUSTOM_LAYOUT_CONFIG:
                if (this.adViewConfig.layout.fullscreen != null && this.customLayoutListener != null) {
                    baseViewConfig = new BaseAdView2.ViewConfig(this.adViewConfig.layout.fullscreen);
                }
                break;
            default:
                return;
        }

        this.placementView = new BaseAdView2(
                this.activity,
                this.config,
                this.videoPlayer,
                this.adInfo,
                this,
                baseViewConfig,
                this.screenInfo,
                this.eventSender,
                this.placementListener,
                this.customLayoutListener,
                this.childViewListener);

        // The orientation is requested right away, while rendering and attaching are posted to the
        // main looper, so they run only after this call has returned.
        int orientation = this.placementView.computeOrientation();
        this.activity.setRequestedOrientation(orientation);

        this.mainHandler.post(new Action() {
            @Override
            final void execute() {
                // The field is read when the posted task runs, so the view rendered is whichever
                // placement view is current at that moment.
                FullScreenAdController.this.placementView.render();
                FullScreenAdController.this.rootLayout.addView(FullScreenAdController.this.placementView);
            }
        });
    }

    /**
     * Mirror of createPlacementView: it clears the placement view's content, drops both views,
     * then builds the follow-up screen chosen by the controls type.
     */
    private void createSecondaryView() {
        this.rootLayout.removeAllViews();

        if (this.placementView != null) {
            this.placementView.clearContent();
            this.placementView.removeAllViews();
        }
        this.placementView = null;

        if (this.secondaryView != null) {
            this.secondaryView.removeAllViews();
        }
        this.secondaryView = null;

        // CALL_TO_ACTION builds a MediaAdView from the inline controls layout; CUSTOM_LAYOUT
        // builds a BaseAdView2 only when an expanded layout exists; EXIT_FULL_SCREEN and REPLAY
        // call exitFullScreen or replay instead of building a view.
        switch (this.adViewConfig.controls.type) {
            case CALL_TO_ACTION:
                this.secondaryView = new MediaAdView(
                        this.activity,
                        this.config,
                        this.videoPlayer,
                        this.adInfo,
                        this,
                        this.adViewConfig.controls.inline,
                        this.screenInfo,
                        this.eventSender,
                        this.customLayoutListener,
                        this.childViewListener);
                break;
            case EXIT_FULL_SCREEN:
                exitFullScreen();
                break;
            case REPLAY:
                replay();
                break;
            case CUSTOM_LAYOUT:
                if (this.adViewConfig.controls.expanded != null) {
                    BaseAdView2.ViewConfig baseViewConfig =
                            new BaseAdView2.ViewConfig(this.adViewConfig.controls.expanded);

                    this.secondaryView = new BaseAdView2(
                            this.activity,
                            this.config,
                            this.videoPlayer,
                            this.adInfo,
                            this,
                            baseViewConfig,
                            this.screenInfo,
                            this.eventSender,
                            this.placementListener,
                            this.customLayoutListener,
                            this.childViewListener);
                }
                break;
            default:
                break;
        }

        // When no secondary view was built, the orientation and root layout are left as the
        // branches above set them.
        if (this.secondaryView != null) {
            int orientation = this.secondaryView.computeOrientation();
            this.activity.setRequestedOrientation(orientation);

            this.mainHandler.post(new Action() {
                @Override
                final void execute() {
                    FullScreenAdController.this.secondaryView.render();
                    FullScreenAdController.this.rootLayout.addView(FullScreenAdController.this.secondaryView);
                }
            });
        }
    }

    /**
     * Follow-up screen entry point: view-building control types go through createSecondaryView,
     * the others act directly, and an unknown type does nothing.
     */
    final void dispatchSecondaryView() {
        switch (this.adViewConfig.controls.type) {
            case CALL_TO_ACTION:
                createSecondaryView();
                break;
            case EXIT_FULL_SCREEN:
                exitFullScreen();
                break;
            case REPLAY:
                replay();
                break;
            case CUSTOM_LAYOUT:
                createSecondaryView();
                break;
            default:
                break;
        }
    }

    /**
     * Closes the full-screen ad once: it clears both views, sets sound per the fullscreen spec,
     * dismisses the dialog, restores orientation and reports the exit position.
     */
    final void exitFullScreen() {
        if (this.exited.getAndSet(true)) {
            return;
        }

        if (this.placementView != null) {
            this.placementView.clearContent();
        }
        if (this.secondaryView != null) {
            this.secondaryView.clearContent();
        }
        // The fullscreen spec decides the sound state after leaving: forced on, forced off, or the
        // audio state captured at construction.
        Ad.AdFormat.FullscreenSpec fullScreenConfig = this.adViewConfig.fullscreenSpec;
        switch (fullScreenConfig.mode) {
            case ENABLE:
                this.playbackController.updateSound(true);
                break;
            case DISABLE:
                this.playbackController.updateSound(false);
                break;
            case CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN:
                this.playbackController.updateSound(this.wasPlayingBefore);
                break;
        }

        // Dismissing the dialog fires its dismiss listeners; any listener that calls back into
        // exitFullScreen stops at the flag check above.
        this.dialog.dismiss();

        // The position is read before a pause by the user ends so it can be reported with the exit.
        int position = this.videoPlayer.getCurrentPosition();
        this.videoPlayer.setPausedByUser(false);
        this.activity.setRequestedOrientation(this.originalOrientation);

        // Rewarded videos close through onClose2. Other formats post a ViewAttachTask with the
        // position, clear the controller's fullScreenAd, and send an EXIT_FULL_SCREEN impression
        // and media event. All of that is skipped when either controller reference returns null.
        if (this.adInfo.format == FiveAdFormat.VIDEO_REWARD) {
            this.playbackController.onClose2(position);
        } else {
            AdController2 controller = this.playbackController;
            ImageAdView player = controller.playerRef.get();
            AdInfo layout = controller.sizedAdRef.get();
            if (layout != null && player != null) {
                controller.mainHandler.post(new ViewAttachTask(controller, player, position));
                controller.fullScreenAd = null;
                controller.beaconSender.reportImpression(layout.ad, layout.format, controller.adRequest,
                        controller.slotId, layout.loadTime, controller.soundEnabled.get(), position,
                        TrackingEventType.EXIT_FULL_SCREEN, controller.getScreenMode(), null);
                controller.sendMediaEvent(MoatBridge.MoatAdEventType.AD_EVT_EXIT_FULLSCREEN, position);
            }
        }
    }

    /**
     * Reports a click at the current position; when a native browser was opened, it then polls
     * whether this app's process is still in the foreground.
     */
    final void resumeContent(boolean nativeBrowserExcuted) {
        int position = this.videoPlayer.getCurrentPosition();
        this.playbackController.onClick2(position);

        if (nativeBrowserExcuted) {
            this.mainHandler.post(new Action() {
                /**
                 * 処理を継続する最大時間 (ms)
                 */
                private final int timeoutMs = 5000;
                /**
                 * 処理を継続した回数
                 */
                private int attempts = 0;
                @Override
                final void execute() {
                    // 5000 / 200 gives 25, so passes run while the count before incrementing is 0
                    // through 25: at most 26 checks, the first at once and then 200 ms apart,
                    // about 5 s in all. The 27th pass stops polling without exiting.
                    if (this.attempts++ > this.timeoutMs / 200) {
                        return;
                    }
                    boolean processInForeground = false;
                    ActivityManager am = (ActivityManager) FullScreenAdController.this.activity.getSystemService(Activity.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
                    if (processInfoList != null) {
                        String packageName = FullScreenAdController.this.activity.getPackageName();
                        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                            // Only a process named after this package at foreground importance
                            // counts; a null process list counts as not in the foreground.
                            if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(packageName)) {
                                processInForeground = true;
                                break;
                            }
                        }
                    }
                    // Once the app is no longer in the foreground, the full-screen ad is closed
                    // and polling ends.
                    if (!processInForeground) {
                        FullScreenAdController.this.exitFullScreen();
                        return;
                    }
                    FullScreenAdController.this.mainHandler.postDelayed(this, 200L);
                }
            });
        }
    }

    /**
     * Rebuilds the placement view before asking the playback controller to restore the ad.
     */
    final void replay() {
        createPlacementView();
        this.playbackController.restoreAd();
    }

    final boolean hasSecondaryView() {
        if (this.secondaryView != null) {
            return true;
        }
        return false;
    }

    /**
     * Toggles playback: a playing player is paused as a user pause, and anything else is resumed
     * as a user resume.
     */
    final void startPlayback() {
        if (this.videoPlayer.isPlaying()) {
            this.playbackController.pauseByUser();
        } else {
            this.playbackController.resumeByUser();
        }
    }

    final void setSoundEnabled(boolean enabled) {
        this.playbackController.updateSound(enabled);
    }

    /**
     * Seeks the player directly, then reports a SEEK impression that carries the position from
     * before the seek. It does nothing when either controller reference returns null.
     */
    final void seekTo(int position) {
        AdController2 controller = this.playbackController;
        ImageAdView player = controller.playerRef.get();
        AdInfo layout = controller.sizedAdRef.get();
        if (layout != null && player != null) {
            // Read before the seek so the report shows where playback was when the user sought.
            int currentPosition = player.getCurrentPosition();
            // The position and the seek permission are written together under the player's lock,
            // and the seek starts inside the same lock.
            synchronized (player.lock) {
                EmptyRunnable runnable = new EmptyRunnable();
                player.position = position;
                player.canResume = true;
                player.seekAndRun(runnable);
            }
            // "st": the requested seek position
            HashMap<String, String> params = new HashMap<>();
            params.put("st", String.valueOf(position));
            controller.beaconSender.reportImpression(layout.ad, layout.format, controller.adRequest,
                    controller.slotId, layout.loadTime, controller.soundEnabled.get(), currentPosition,
                    TrackingEventType.SEEK, controller.getScreenMode(), params);
        }
    }

    /**
     * Reads the framework ActivityThread's activity records through reflection and returns the
     * activity of the first record whose paused flag is false. Map iteration order decides which
     * one is returned when several are unpaused. A failure, a null map or no unpaused record
     * yields null.
     */
    @Nullable
    private static Activity findActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map activities = (Map) activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }

            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);

                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
        } catch (Throwable e) {
            // Don't report.
        }
        return null;
    }

    /**
     * Forwards player progress to whichever views exist; both are fed when both are set.
     */
    @Override
    public final void onPlaybackProgress(int positionMs, int durationMs) {
        if (this.placementView != null) {
            this.placementView.onPlaybackProgress(positionMs, durationMs);
        }
        if (this.secondaryView != null) {
            this.secondaryView.onPlaybackProgress(positionMs, durationMs);
        }
    }

    /**
     * Forwards a new video size to whichever views exist so their layouts can follow it.
     */
    @Override
    public final void onVideoSizeChanged(int width, int height) {
        if (this.placementView != null) {
            this.placementView.onVideoSizeChanged(width, height);
        }
        if (this.secondaryView != null) {
            this.secondaryView.onVideoSizeChanged(width, height);
        }
    }
}
