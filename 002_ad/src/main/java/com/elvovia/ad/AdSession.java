/*
 * Runs one ad slot from load to close. loadAd moves the state from NOT_LOADED to LOADING,
 * onAdLoaded stores the SizedAd and its tracking beacons and moves to LOADED, and onError moves to
 * ERROR from any state. The player's callbacks then drive onUpdate, onViewThrough, onClick,
 * onReplay and onClose, which send event requests through requestSender and fire third-party
 * beacon URLs as positions and events are reached. attachAd puts the player view and its corner
 * overlays into the container, and enterFullScreen moves the player into a FullscreenAd dialog.
 * State, overlay views and the sound config are guarded by lock, while the ad, player and listener
 * sit in atomic references read from several threads; onClick, onUpdate, onViewThrough, onClose
 * and the replay path report INTERNAL_ERROR when no ad has been set.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class AdSession {
    static final String TAG = AdSession.class.getName();

    private final Context context;
    /**
     * Identifies the slot in every event request and error report, selects the campaign through
     * AdFinder.findAd, and keys the stored intent in the custom-tab click path.
     */
    final String slotId;
    /**
     * Host for the inline player view and the corner overlays; onClose empties it through
     * ViewUtils.clearContainer.
     */
    private final FrameLayout container;
    /**
     * Shared ad store: it holds the persisted sound setting, loses this ad's entry on error and
     * has the entry marked without expiry after a qualifying view-through.
     */
    final AdCache adCache;
    private final AdRequestEncoder requestEncoder;
    final RequestSender requestSender;
    // Error reported instead of the session's own errors, if set.
    private final AtomicReference<FiveAdListener.ErrorCode> errorCodeRef;
    // True if the redirect intent is handed to the manager instead of being started here.
    private final boolean useCustomTab;

    /**
     * Bound to the main looper, so listener callbacks from the click worker thread and re-posted
     * tracker events run on the UI thread.
     */
    final Handler mainHandler;
    /**
     * Player view currently attached; set by attachAd and taken out with getAndSet(null) in
     * onClose, so the release there happens at most once and later reads see no player.
     */
    final AtomicReference<AdPlayerView> activeAd = new AtomicReference<>(null);
    /**
     * App-facing callbacks; may be null, and every call site checks before use.
     */
    final AtomicReference<AdEventForwarder> listenerRef = new AtomicReference<>(null);
    /**
     * Current audio state, true until changed; it is sent with every event request and applied to
     * a player as soon as attachAd attaches it.
     */
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    /**
     * Null until onAdLoaded; the handlers that need ad data report INTERNAL_ERROR or return early
     * while it is null.
     */
    final AtomicReference<SizedAd> sizedAdRef = new AtomicReference<>(null);
    /**
     * Guards state, the read-modify-write of the sound config and the adding and removing of
     * corner overlay views.
     */
    final Object lock = new Object();

    /**
     * Beacons from both ad.trackingBeacons and ad.tracking.beacons, appended in onAdLoaded and
     * scanned by placement; a URL listed twice for a non-immediate placement is still sent once
     * because of sentBeacons.
     */
    private final List<AdData.TrackingBeacon> pendingEvents = new ArrayList<>();

    /**
     * Placements that may repeat, such as a click on each tap or a rewind on each replay;
     * sendBeaconOnce sends these every time instead of once per URL.
     */
    private final Set<AdData.AdPlacement> IMMEDIATE_BEACON_TYPES = new HashSet<>(Arrays.asList(
        AdData.AdPlacement.CLICK_BEACON, AdData.AdPlacement.REWIND,
        AdData.AdPlacement.PAUSE, AdData.AdPlacement.RESUME
    ));
    /**
     * URLs already sent, per placement; the set for a placement is created on first use in
     * sendBeaconOnce, so the same URL under two placements is sent once for each.
     */
    private EnumMap<AdData.AdPlacement, Set<String>> sentBeacons =
        new EnumMap<>(AdData.AdPlacement.class);
    private boolean ppSent = false; // see doc of trackingParams()
    /**
     * Makes the VIEW_THROUGH request and the VT_100 beacons happen once, even when a replay leads
     * to another onViewThrough.
     */
    private boolean viewThroughSent = false;
    /**
     * Set when the VIMP request is sent in onUpdate, so it goes out once.
     */
    private boolean vimpSent = false;
    /**
     * Quarter marks already reported as PLAY_TIME requests by onUpdate; only indices 1 to 3 are
     * used.
     */
    private final boolean[] playTimeSent = new boolean[4];

    /**
     * Read and written under lock; loadAd, onAdLoaded, onError and onClose make the moves between
     * states.
     */
    FiveAdState state = FiveAdState.NOT_LOADED;

    AtomicInteger retryCount = new AtomicInteger(0);

    // True if auto recovery is in progress.
    AtomicBoolean recovering = new AtomicBoolean(false);

    /**
     * Created by the task from createFullScreenRunnable and set back to null if its setup fails;
     * while null, dispatchMoatEvent does nothing and the quartile events in sendPlayTimeBeacons
     * are skipped.
     */
    MoatTracker.MoatVideoTracker viewabilityTracker = null;

    /**
     * Each quartile event goes to the tracker once; these private flags are only ever set to true,
     * so a replay does not send them again.
     */
    private boolean firstQuartileSent = false;
    private boolean midPointSent = false;
    private boolean thirdQuartileSent = false;

    /**
     * Null while the corner is not shown; addOverlayViews creates a view only for a null slot and
     * removeOverlayViews sets it back to null, which lets a replay add the corners again.
     */
    @Nullable private View topLeftView = null;
    @Nullable private View topRightView = null;
    @Nullable private FrameLayout bottomRightView = null;

    /**
     * When set, its container is the frame rebuilt by setSoundEnabled(boolean); replayAd destroys
     * and clears it at each replay.
     */
    @Nullable
    AdContainer replayAd = null;

    /**
     * Non-null once enterFullScreen has built the dialog; isFullScreen and getScreenMode are
     * derived from it.
     */
    @Nullable
    FullscreenAd fullScreenAd = null;

    // Run just before the player view is attached.
    @Nullable Runnable onShowRunnable;

    /**
     * The external error code seen on the previous onUpdate, so a code is reported when it first
     * appears or changes rather than on each update.
     */
    @Nullable
    private FiveAdListener.ErrorCode lastErrorCode = null;

    /**
     * Created anew by each attachAd for the attached player and passed on to FullscreenAd.
     */
    @Nullable
    private ViewAttacher layoutHelper;

    AdSession(
        Context context, String slotId, FrameLayout container, AdCache adCache,
        AdRequestEncoder requestEncoder, RequestSender requestSender,
        AtomicReference<FiveAdListener.ErrorCode> errorCodeRef, boolean useCustomTab) {
        this.context = context;
        this.slotId = slotId;
        this.container = container;
        this.adCache = adCache;
        this.requestEncoder = requestEncoder;
        this.requestSender = requestSender;
        this.errorCodeRef = errorCodeRef;
        this.useCustomTab = useCustomTab;

        // Uses the main looper rather than the constructing thread's looper, so it works when the
        // session is built off the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public final void setListener(AdEventForwarder listener) {
        listenerRef.set(listener);
    }

    /**
     * Applies without saving; loadAd uses it to take the manager's global setting. The overlay
     * frame rebuilt is the replay container when a replay view exists, else the bottom-right
     * corner view, which may be null.
     */
    public final void setSoundEnabled(boolean enabled) {
        applySoundSetting(enabled, this.replayAd != null ? this.replayAd.getContainer() : bottomRightView);
    }

    // setSoundEnabled() + persistent setting
    public final void setSoundEnabled(boolean enabled, @Nullable FrameLayout srcFrame) {
        // The read-modify-write of the cached config runs under lock so two toggles cannot
        // overwrite each other's result; a default SoundSettings is created when none is cached.
        synchronized (this.lock) {
            SoundSettings settings = this.adCache.getConfig();
            if (settings == null) {
                settings = new SoundSettings();
            }
            settings.soundEnabled = enabled ? AdData.SoundOption.ENABLED : AdData.SoundOption.DISABLED;
            this.adCache.setConfig(settings);
        }
        applySoundSetting(enabled, srcFrame);
    }

    /**
     * Stores the flag before touching the player, so a player attached later still gets it from
     * attachAd. The given frame is rebuilt with setupOverlayLayout, and an existing viewability
     * tracker is told the volume through a reflective setPlayerVolume call on the main thread,
     * with any failure wrapped in WrappedException.
     */
    private void applySoundSetting(boolean enabled, @Nullable FrameLayout srcFrame) {
        final AdPlayerView playerView = this.activeAd.get();
        soundEnabled.set(enabled);
        if (playerView != null) {
            playerView.setAudioEnabled(enabled);
        }
        if (srcFrame != null) {
            ViewUtils.setupOverlayLayout(this.context, srcFrame, this);
        }
        if (viewabilityTracker != null) {
            // Enabled maps to VOLUME_FULL and disabled to VOLUME_MUTED.
            final Double volume = enabled ? MoatTracker.MoatAdEvent.VOLUME_FULL : MoatTracker.MoatAdEvent.VOLUME_MUTED;
            MoatTracker.MoatAction action = new MoatTracker.MoatAction() {
                @Override
                public final void run() throws WrappedException {
                    MoatTracker.MoatVideoTracker tracker = AdSession.this.viewabilityTracker;
                    try {
                        tracker.nativeTracker.getClass().getMethod("setPlayerVolume", Double.class)
                            .invoke(tracker.nativeTracker, volume);
                    } catch (Throwable t) {
                        throw new WrappedException(t);
                    }
                }
            };
            MoatTracker.runOnMainThread("sound toggle to: " + volume, action);
        }
    }

    @Nullable
    final SizedAd getSizedAd() {
        return sizedAdRef.get();
    }

    /**
     * Get the state of the ad session.
     * @return State of the ad session.
     */
    public final FiveAdState getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Only clears the pause request on the player; does nothing while no player is attached.
     */
    public final void resumeAd() {
        final AdPlayerView playerView = this.activeAd.get();
        if (playerView != null) {
            playerView.setPauseRequested(false);
        }
    }

    /**
     * Only sets the pause request on the player; does nothing while no player is attached.
     */
    public final void pauseAd() {
        final AdPlayerView playerView = this.activeAd.get();
        if (playerView != null) {
            playerView.setPauseRequested(true);
        }
    }

    /**
     * With no player attached, the replay work runs from position 0. Otherwise a listener that
     * puts back the earlier pause request is installed first, and onReplay gets the player's
     * current position, so the REPLAY request carries where playback stood.
     */
    public final void replayAd() {
        final AdPlayerView playerView = this.activeAd.get();
        if (playerView == null) {
            onReplay(0);
            return;
        }
        // isPauseRequested() reports whether a pause was requested. The finish listener below restores
        // that state after the seek.
        final boolean wasPauseRequested = playerView.isPauseRequested();
        AdPlayerView.Listener finishListener = new AdPlayerView.Listener() {
            @Override
            public final void onFinished(AdPlayerView playerView2) {
                // Restore the previous running state once the seek has finished.
                playerView2.setPauseRequested(wasPauseRequested);
            }
        };
        // Replaces any listener already held in listenerRef.
        playerView.listenerRef.set(finishListener);
        onReplay(playerView.getPosition());
    }

    /**
     * Does nothing until an ad is loaded. The player is placed on the movie area inside the ad
     * unit by margins: left and top come from the movie area, right and bottom are what is left
     * over. For an ad unit of 320x180 with a movie area at left 10, top 5 and size 300x170, the
     * margins are 10, 5, 10 and 5.
     */
    public final void attachAd(AdPlayerView adView) {
        final SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            return;
        }
        this.activeAd.set(adView);
        this.layoutHelper = new ViewAttacher(adView);
        // Applies the current sound state at once, since toggles made before attach were only
        // stored in soundEnabled.
        adView.setAudioEnabled(this.soundEnabled.get());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            sizedAd.movieUnitAreaPx.width,
            sizedAd.movieUnitAreaPx.height);
        params.setMargins(
            sizedAd.movieUnitAreaPx.left,
            sizedAd.movieUnitAreaPx.top,
            sizedAd.adUnitSizePx.width - sizedAd.movieUnitAreaPx.left - sizedAd.movieUnitAreaPx.width,
            sizedAd.adUnitSizePx.height - sizedAd.movieUnitAreaPx.top - sizedAd.movieUnitAreaPx.height);

        this.layoutHelper.attachTo(this.container, params);

        // One listener serves all eight player events and only clears the pause request; replayAd
        // sets listenerRef, not these.
        AdPlayerView.Listener defaultListener = new AdPlayerView.Listener() {
            @Override
            public final void onFinished(AdPlayerView player) {
                player.setPauseRequested(false);
            }
        };
        adView.clickListenerRef.set(defaultListener);
        adView.pauseListenerRef.set(defaultListener);
        adView.startListenerRef.set(defaultListener);
        adView.resumeListenerRef.set(defaultListener);
        adView.completionListenerRef.set(defaultListener);
        adView.startPendingListenerRef.set(defaultListener);
        adView.errorListenerRef.set(defaultListener);
        adView.volumeListenerRef.set(defaultListener);

        // The tracker start task is built only when the tracker framework is ACTIVE, no tracker
        // exists yet, the ad carries tracker info and its trigger is OnLoad; otherwise the player
        // gets null.
        Runnable moatRunnable = null;
        if (MoatTracker.getState() == LogLevel.ACTIVE &&
            viewabilityTracker == null &&
            sizedAd.ad.moatConfig != null &&
            sizedAd.ad.moatConfig.moatInfo != null) {
            AdData.MoatInfo moatInfo = sizedAd.ad.moatConfig.moatInfo;
            if (moatInfo.trigger == AdData.AdSkipInfo.OnLoad) {
                moatRunnable = createFullScreenRunnable();
            }
        }
        adView.setStartRunnable(moatRunnable);
        // Must follow the activeAd.set above, because addOverlayViews returns early without a
        // player.
        addOverlayViews(sizedAd);
    }

    /**
     * Adds each corner view whose slot is empty and whose display timing is ALL_TIME or
     * BEFORE_VIEW_THROUGH. Corner width is the ad unit width times the corner ratio, truncated:
     * 320 px times 0.15 gives 48 px. The top corners are laid out against the whole ad unit, the
     * bottom-right one against the movie's bottom-right edge.
     */
    private void addOverlayViews(SizedAd sizedAd) {
        final AdPlayerView adPlayerView = this.activeAd.get();
        if (sizedAd == null || adPlayerView == null) {
            return;
        }
        final AdData.AdContent ad = AdFinder.findAd(sizedAd.ad, this.slotId);

        AdData.AdContent.CornerSlots cornerSlots = sizedAd.getCropArea(ad);
        if (this.topLeftView == null && cornerSlots != null &&
            (cornerSlots.topLeft == AdData.AdContent.DisplayTiming.ALL_TIME ||
                cornerSlots.topLeft == AdData.AdContent.DisplayTiming.BEFORE_VIEW_THROUGH)) {
            int layoutWidth = (int) (sizedAd.adUnitSizePx.width * cornerSlots.topLeftRatio);
            synchronized (this.lock) {
                this.topLeftView = ViewUtils.createTopLeftView(this.context, adPlayerView, this);
                this.container.addView(this.topLeftView,
                    ViewUtils.createLayoutParams(
                        AdData.AdContent.LayoutSlot.TOP_LEFT, layoutWidth, 0, sizedAd.adUnitSizePx.width, sizedAd.adUnitSizePx.height));
            }
        }
        if (this.topRightView == null && cornerSlots != null &&
            (cornerSlots.topRight == AdData.AdContent.DisplayTiming.ALL_TIME ||
                cornerSlots.topRight == AdData.AdContent.DisplayTiming.BEFORE_VIEW_THROUGH)) {
            int layoutWidth = (int) (sizedAd.adUnitSizePx.width * cornerSlots.topRightRatio);
            synchronized (this.lock) {
                this.topRightView = ViewUtils.createTopRightView(this.context, adPlayerView, this);
                this.container.addView(this.topRightView,
                    ViewUtils.createLayoutParams(
                        AdData.AdContent.LayoutSlot.TOP_RIGHT, layoutWidth, 0, sizedAd.adUnitSizePx.width, sizedAd.adUnitSizePx.height));
            }
        }
        if (this.bottomRightView == null && cornerSlots != null &&
            (cornerSlots.bottomRight == AdData.AdContent.DisplayTiming.ALL_TIME ||
                cornerSlots.bottomRight == AdData.AdContent.DisplayTiming.BEFORE_VIEW_THROUGH)) {
            int layoutWidth = (int) (sizedAd.adUnitSizePx.width * cornerSlots.bottomRightRatio);
            // Created and filled outside lock; setupOverlayLayout is the same call
            // applySoundSetting uses to rebuild this frame when the sound changes.
            this.bottomRightView  = new FrameLayout(this.context);
            ViewUtils.setupOverlayLayout(this.context, this.bottomRightView, this);
            synchronized (this.lock) {
                this.container.addView(this.bottomRightView,
                    ViewUtils.createLayoutParams(
                        AdData.AdContent.LayoutSlot.BOTTOM_RIGHT, layoutWidth, 0,
                        // movie offset plus the whole movie size
                        sizedAd.movieUnitAreaPx.left + sizedAd.movieSizePx.width,
                        sizedAd.movieUnitAreaPx.top + sizedAd.movieSizePx.height));
            }
        }
    }

    /**
     * Returns without removing anything when no ad or no player is known; each corner is removed
     * and cleared under lock.
     */
    private void removeOverlayViews() {
        final SizedAd sizedAd = this.sizedAdRef.get();
        final AdPlayerView adPlayerView = this.activeAd.get();
        if (sizedAd == null || adPlayerView == null) {
            return;
        }
        synchronized (this.lock) {
            if (this.topLeftView != null) {
                this.container.removeView(this.topLeftView);
                this.topLeftView = null;
            }
        }
        synchronized (this.lock) {
            if (this.topRightView != null) {
                this.container.removeView(this.topRightView);
                this.topRightView = null;
            }
        }
        synchronized (this.lock) {
            if (this.bottomRightView != null) {
                this.container.removeView(this.bottomRightView);
                this.bottomRightView = null;
            }
        }
    }

    /**
     * The checks run in a fixed order: an external error stops the load before the state is
     * touched, then the state must be NOT_LOADED and becomes LOADING under lock, and the OS check
     * runs after that. Every failure goes through onError, which sets ERROR, so a second loadAd
     * while LOADING reports INVALID_STATE and leaves the session in ERROR.
     */
    public final boolean loadAd() {
        // if error found, exit.
        FiveAdListener.ErrorCode errorCode = this.errorCodeRef.get();
        if (errorCode != null) {
            onError(errorCode, 0, null);
            return false;
        }

        synchronized (this.lock) {
            if (this.state != FiveAdState.NOT_LOADED) {
                onError(FiveAdListener.ErrorCode.INVALID_STATE, 0, null);
                return false;
            }
            this.state = FiveAdState.LOADING;
        }

        // make sure the os version
        if (Build.VERSION.SDK_INT < 14) {
            onError(FiveAdListener.ErrorCode.UNSUPPORTED_OS_VERSION, 0, null);
            return false;
        }
        // Applies the manager's global sound setting without persisting it again.
        this.setSoundEnabled(AdManager.getInstance().isSoundEnabled());
        return true;
    }

    /**
     * FULL_SCREEN as soon as fullScreenAd is assigned, so requests sent later in enterFullScreen
     * already carry it.
     */
    final ScreenMode getScreenMode() {
        if (isFullScreen()) {
            return ScreenMode.FULL_SCREEN;
        } else {
            return ScreenMode.NORMAL;
        }
    }

    /**
     * The ad and its beacons are stored before the state check, so even when the state is wrong
     * the ERROR reported from here carries the ad and fires its ERROR beacons. On success the LOAD
     * request goes out at position 0, the LOADED beacons fire and the listener hears onLoaded.
     */
    public final void onAdLoaded(SizedAd sizedAd) {
        sizedAdRef.set(sizedAd);

        if (sizedAd.ad.trackingBeacons != null) {
            this.pendingEvents.addAll(sizedAd.ad.trackingBeacons);
        }
        if (sizedAd.ad.tracking != null && sizedAd.ad.tracking.beacons != null) {
            this.pendingEvents.addAll(sizedAd.ad.tracking.beacons);
        }
        synchronized (this.lock) {
            if (state != FiveAdState.LOADING) {
                onError(FiveAdListener.ErrorCode.INVALID_STATE, 0, null);
                return;
            }
            state = FiveAdState.LOADED;
        }

        requestSender.sendAdRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs, soundEnabled.get(), 0, AdEventType.LOAD, getScreenMode(), null);
        dispatchPlacementEvent(AdData.AdPlacement.LOADED);

        AdEventForwarder currentListener = listenerRef.get();
        if (currentListener != null) {
            currentListener.onLoaded();
        }
    }

    /**
     * Sets ERROR from any state. When errorCodeRef holds a code, that code is reported to both the
     * server and the listener instead of the given one. The error report carries the ad, format
     * and impression time only when an ad is loaded.
     */
    public void onError(final FiveAdListener.ErrorCode errorCode, @Nullable final Integer position, @Nullable final String errorMessage) {
        synchronized (this.lock) {
            this.state = FiveAdState.ERROR;
        }
        new StringBuilder("error: ").append(errorCode).append(", ").append(errorMessage);

        FiveAdListener.ErrorCode errorFromLaunch  = this.errorCodeRef.get();
        final FiveAdListener.ErrorCode reportedErrorCode = errorFromLaunch != null ? errorFromLaunch : errorCode;

        SizedAd sizedAd = this.sizedAdRef.get();
        this.requestSender.reportError(
            this.slotId,  reportedErrorCode, errorMessage,
            sizedAd != null ? sizedAd.ad : null,
            sizedAd != null ? sizedAd.adFormat : null,
            sizedAd != null ? Long.valueOf(sizedAd.impressionTimestampMs) : null,
            this.soundEnabled.get(),
            position);

        dispatchPlacementEvent(AdData.AdPlacement.ERROR);

        // Only ads with tracking info that are not content delivery lose their cache entry.
        if (sizedAd != null && sizedAd.ad.tracking != null && !sizedAd.isContentDelivery) {
            this.adCache.remove(sizedAd.ad.ccId);
        }

        // notify the app that error has occurred.
        final AdEventForwarder currentListener = this.listenerRef.get();
        if (currentListener != null) {
            currentListener.onError(reportedErrorCode);
        }
    }

    /**
     * CLICK_BEACON beacons fire on the calling thread; the redirect is built on a new thread and
     * every listener call is posted back to the main thread. The pp value is added only when the
     * pp beacon's condition is CLICK and it has not been sent before. When tracking exists but has
     * no url, the click ends there with no redirect and no onClick; with no tracking at all the
     * redirect is built without a "to" target.
     */
    public void onClick(final int position) {
        SizedAd sizedAdTmp = this.sizedAdRef.get();
        if (sizedAdTmp == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, TAG + ": sizedAd is null on onClick()");
            return;
        }
        final SizedAd sizedAd = sizedAdTmp;

        final AdEventForwarder listener = this.listenerRef.get();
        final boolean soundEnabled = this.soundEnabled.get();
        final String slotId = this.slotId;
        final AdData.TrackingInfo tracking = sizedAd.ad.tracking;
        final boolean notifyClick = true;

        dispatchPlacementEvent(AdData.AdPlacement.CLICK_BEACON);

        Runnable clickTask = new Runnable() {
            @Override
            public void run() {
                Map<String, String> reqData = trackingParams(tracking, tracking != null && tracking.ppBeacon != null && tracking.ppBeacon.condition == AdData.TrackingInfo.BeaconCondition.CLICK);
                if (tracking != null) {
                    if (tracking.url == null) {
                        return;
                    }
                    reqData.put("to", tracking.url);
                }
                // tp carries the REDIRECT event code and sm the screen mode value, which is the
                // FULL_SCREEN one after enterFullScreen.
                reqData.put("tp", "" + AdEventType.REDIRECT.code);
                reqData.put("sm", "" + getScreenMode().value);
                // The intent opens this encoded "bc" request URL, not tracking.url directly;
                // tracking.url only travels inside it as "to".
                final String btURL = requestEncoder.buildRequestJson("bc", sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs, soundEnabled, position, reqData);

                final Uri uri = Uri.parse(btURL);
                final Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity.
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (AdManager.getInstance().appInfo.settings.appId.equals("YOUR_APP_ID")) {
                    // For this app the redirect is queued in the manager.
                    AdManager.getInstance().enqueue(new AdSession.StartActivityRunnable(context, viewIntent));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onClick();
                            }
                            AdManager.getInstance().enqueue(null);
                        }
                    });
                    return;
                }

                // With custom tabs the intent is not started here: it is stored under slotId in
                // the manager's pendingIntents, and only the listener is notified.
                if (useCustomTab) {
                    AdManager.getInstance().pendingIntents.put(slotId, viewIntent);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onClick();
                            }
                        }
                    });
                } else {
                    Runnable clickAction = new Runnable() {
                        @Override
                        public void run() {
                            // start activity based on the redirect type
                            AdData.RedirectType redirectType = sizedAd.ad.redirectType;
                            // Browser redirects start the bc intent, BEACON sends only the
                            // REDIRECT request, and an app redirect without redirectAppUrl also
                            // uses the bc intent. The listener is told of the click whichever
                            // branch ran.
                            if (redirectType == AdData.RedirectType.REDIRECT_IN_BROWSER) {
                                startActivity(viewIntent);
                            } else if (redirectType == AdData.RedirectType.REDIRECT_IN_WEBVIEW) {
                                // redirect in a web view is not handled here
                            } else if (redirectType == AdData.RedirectType.BEACON) {
                                // send the redirect beacon
                                sendRedirectBeacon(position);
                            } else if (redirectType == AdData.RedirectType.REDIRECT_TO_APP) {
                                String appUrl = sizedAd.ad.redirectAppUrl;
                                if (appUrl == null) {
                                    startActivity(viewIntent);
                                } else {
                                    // The REDIRECT request is sent before trying the app link, so
                                    // it is reported even when the browser fallback runs.
                                    sendRedirectBeacon(position);
                                    try {
                                        // The intent: URI is parsed, limited to browsable
                                        // activities, and stripped of its explicit component, its
                                        // selector and its URI permission grant flags before
                                        // starting, so the link cannot name a specific component
                                        // or pass URI grants.
                                        Intent intent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        intent.setComponent(null);
                                        // setSelector exists only from API 15.
                                        if (Build.VERSION.SDK_INT >= 15) {
                                            intent.setSelector(null);
                                        }
                                        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                        context.startActivity(intent);
                                    } catch (Throwable t) {
                                        // Any failure, including no matching activity, falls back
                                        // to the bc intent in the browser.
                                        String logTag = TAG;
                                        new StringBuilder("failed to open appUrl: ").append(appUrl).append(", fallback to redirect in browser...");
                                        // fallback to redirect in browser
                                        startActivity(viewIntent);
                                    }
                                }
                            }
                            if (listener != null && notifyClick) {
                                listener.onClick();
                            }
                        }
                    };
                    mainHandler.post(clickAction);
                }
            }
        };
        Thread thread = new Thread(clickTask);
        thread.start();
    }

    private void startActivity(Intent intent) {
        this.context.startActivity(intent);
    }

    /**
     * Sends the REDIRECT event at the given position; reports INTERNAL_ERROR instead when no ad is
     * loaded.
     */
    private void sendRedirectBeacon(int position) {
        SizedAd sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, TAG + ": sizedAd is null on sendRedirectBeacon()");
            return;
        }
        this.requestSender.sendAdRequest(sizedAd.ad, sizedAd.adFormat, this.slotId, sizedAd.impressionTimestampMs, this.soundEnabled.get(), position, AdEventType.REDIRECT, getScreenMode(), null);
    }

    // onClose may occur without opening the redirect URL.
    public void onClose(final int position) {
        // Closing is accepted from LOADED, SHOWING or ERROR; any other state reports
        // INVALID_STATE, which moves the session to ERROR. CLOSED is set before the ad check, so a
        // close with no ad still ends in ERROR through onError.
        synchronized (this.lock) {
            if (state != FiveAdState.LOADED && state != FiveAdState.SHOWING && state != FiveAdState.ERROR) {
                onError(FiveAdListener.ErrorCode.INVALID_STATE, position, null);
                return;
            }
            this.state = FiveAdState.CLOSED;
        }

        final SizedAd sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, TAG + ": sizedAd is null on onClose()");
            return;
        }

        this.requestSender.sendAdRequest(sizedAd.ad, sizedAd.adFormat, this.slotId, sizedAd.impressionTimestampMs, this.soundEnabled.get(), position, AdEventType.CLOSE, getScreenMode(), null);
        dispatchPlacementEvent(AdData.AdPlacement.CLOSE);
        dispatchMoatEvent(MoatTracker.MoatEventType.AD_EVT_STOPPED, position);

        // getAndSet(null) detaches the player before release, so a second close finds none to
        // release.
        final AdPlayerView adPlayerView = this.activeAd.getAndSet(null);
        if (adPlayerView != null) {
            adPlayerView.release();
        }
        ViewUtils.clearContainer(this.container);

        final AdEventForwarder listener = this.listenerRef.get();
        if (listener != null) {
            listener.onClosed();
        }

        // stopTracking is called by reflection on the native tracker on the main thread, after the
        // listener has been told of the close.
        if (this.viewabilityTracker != null) {
            MoatTracker.MoatAction action = new MoatTracker.MoatAction() {
                @Override
                public final void run() throws WrappedException {
                    MoatTracker.MoatVideoTracker tracker = AdSession.this.viewabilityTracker;
                    try {
                        tracker.nativeTracker.getClass().getMethod("stopTracking").invoke(tracker.nativeTracker);
                    } catch (Throwable t) {
                        throw new WrappedException(t);
                    }
                }
            };
            MoatTracker.runOnMainThread("stop tracking", action);
        }
    }

    /**
     * Called with the playback position in ms. An external error code is reported once per change:
     * null then X reports X, further updates with X stay silent, and null then X again reports it
     * again.
     */
    public void onUpdate(final int position) {
        SizedAd sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, TAG + ": sizedAd is null on onUpdate()");
            return;
        }
        FiveAdListener.ErrorCode errorCode = this.errorCodeRef.get();
        if (errorCode != null && this.lastErrorCode != errorCode) {
            onError(errorCode, position, null);
        }
        this.lastErrorCode = errorCode;

        // VIMP needs a positive threshold and fires once, at the first update at or past it;
        // pending requests are then flushed.
        if (sizedAd.ad.vimpThresholdMs != null && sizedAd.ad.vimpThresholdMs > 0L && position >= sizedAd.ad.vimpThresholdMs && !vimpSent) {
            vimpSent = true;
            this.requestSender.sendAdRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs, soundEnabled.get(), position, AdEventType.VIMP, getScreenMode(), null);
            requestSender.sendPendingRequests();
        }

        // Quarter play-time reports apply only to ads of at least 10000 ms. For a 20000 ms ad the
        // marks are 5000, 10000 and 15000; an update at 10200 with none sent yet sends two
        // PLAY_TIME requests in that one call.
        if (sizedAd.ad.durationMs >= 10 * 1000) {
            for (int i = 1; i < 4; ++i) {
                if (position >= i * sizedAd.ad.durationMs / 4 && !playTimeSent[i]) {
                    playTimeSent[i] = true;
                    requestSender.sendAdRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs, soundEnabled.get(), position, AdEventType.PLAY_TIME, getScreenMode(), null);
                }
            }
        }

        sendPlayTimeBeacons(position);
    }

    /**
     * Runs the view-through work in order: the VIEW_THROUGH request and VT_100 beacons, both once,
     * with the pp value when its condition is VIEW_THROUGH and it is unsent; removal of the corner
     * overlays; the cache marking; the fullscreen call to action; the listener; the replay chosen
     * by the campaign's replay mode; and the tracker's COMPLETE event without a position.
     */
    public void onViewThrough(final int position) {
        final SizedAd sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, TAG + ": sizedAd is null on onViewThrough()");
            return;
        }

        AdData.TrackingInfo tracking = sizedAd.ad.tracking;

        Map<String, String> params = trackingParams(tracking, tracking != null && tracking.ppBeacon != null && tracking.ppBeacon.condition == AdData.TrackingInfo.BeaconCondition.VIEW_THROUGH);
        if (!this.viewThroughSent) {
            this.viewThroughSent = true;
            requestSender.sendAdRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs, soundEnabled.get(), position, AdEventType.VIEW_THROUGH, getScreenMode(), params);
            dispatchPlacementEvent(AdData.AdPlacement.VT_100);
        }

        removeOverlayViews();
        this.activeAd.get();
        // A missing frequency cap counts as NONE, and content-delivery ads are never marked; after
        // marking, pending requests are flushed.
        if ((sizedAd.ad.frequencyCap == null || sizedAd.ad.frequencyCap == FrequencyCapType.NONE ||
            sizedAd.ad.frequencyCap == FrequencyCapType.VIEW_THROUGH) && !sizedAd.isContentDelivery) {
            this.adCache.setNoExpiry(sizedAd.ad.ccId);
            requestSender.sendPendingRequests();
        }

        if (isFullScreen() && this.fullScreenAd != null) {
            this.fullScreenAd.handleCallToAction();
        }
        AdEventForwarder listener = this.listenerRef.get();
        if (listener != null) {
            listener.onViewThrough();
        }

        // A missing campaign or replay settings counts as NONE, so nothing replays;
        // REPLAY_WITH_BEACON replays with the REPLAY request and REWIND beacons,
        // REPLAY_WITHOUT_BEACON replays without them.
        AdData.AdContent content = this.getCurrentCampaign();
        AdData.AdContent.ReplayMode replayMode = content != null && content.replaySettings != null ? content.replaySettings.mode : AdData.AdContent.ReplayMode.NONE;
        switch (replayMode) {
            case REPLAY_WITH_BEACON:
                onReplay(position);
                break;
            case REPLAY_WITHOUT_BEACON:
                replayAd(position, false);
                break;
            default:
                break;
        }
        dispatchMoatEvent(MoatTracker.MoatEventType.AD_EVT_COMPLETE, null);
    }

    /**
     * Always sends the replay request and beacons; replayAd() and the REPLAY_WITH_BEACON mode in
     * onViewThrough both come here.
     */
    public void onReplay(final int position) {
        replayAd(position, true);
    }

    /**
     * Play (or replay) the video.
     * @param position The playback position.
     * @param isReplay Whether to send the replay beacon.
     */
    private void replayAd(final int position, boolean isReplay) {
        // Any previous replay view is destroyed first, and the corner overlays removed at
        // view-through are added back. The tracker gets PLAYING at position 0 whatever position is
        // passed, the player's volume is reapplied and the listener hears onReplay. REWIND is an
        // immediate placement, so its beacons go out on every replay.
        final SizedAd sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, TAG + ": sizedAd is null on onReplay()");
            return;
        }
        if (replayAd != null) {
            replayAd.destroy();
        }
        replayAd = null;
        addOverlayViews(sizedAd);
        if (isReplay) {
            requestSender.sendAdRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs, soundEnabled.get(), position, AdEventType.REPLAY, getScreenMode(), null);
            dispatchPlacementEvent(AdData.AdPlacement.REWIND);
        }
        dispatchMoatEvent(MoatTracker.MoatEventType.AD_EVT_PLAYING, 0);
        final AdPlayerView adPlayerView = this.activeAd.get();
        if (adPlayerView != null) {
            adPlayerView.applyVolume();
        }
        AdEventForwarder listener = this.listenerRef.get();
        if (listener != null) {
            listener.onReplay();
        }
    }

    /**
     * Sends a QUESTIONNAIRE event whose "ch" parameter is the chosen option as a decimal string,
     * so choice 2 gives ch=2.
     */
    public final void sendQuestionnaireBeacon(final int position, final int choice) {
        final SizedAd sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, TAG + ": sizedAd is null on onAnswer()");
            return;
        }
        Map<String, String> questionnaireParams = new HashMap<>();
        questionnaireParams.put("ch", String.valueOf(choice));
        this.requestSender.sendAdRequest(
            sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs,
            soundEnabled.get(), position, AdEventType.QUESTIONNAIRE,
            getScreenMode(), questionnaireParams);
    }

    /**
     * Null before an ad is loaded.
     */
    public final String getCampaignTag() {
        SizedAd sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            return null;
        } else {
            return sizedAd.ad.campaignTag;
        }
    }

    /**
     * No-op before an ad is loaded; every pending beacon whose placement matches goes through
     * sendBeaconOnce, so non-immediate placements fire each URL once per session.
     */
    public final void dispatchPlacementEvent(final AdData.AdPlacement placement) {
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            return;
        }
        for (AdData.TrackingBeacon beacon : pendingEvents) {
            if (beacon.placement == placement) {
                sendBeaconOnce(placement, beacon.url);
            }
        }
    }

    /**
     * The pp value for an AT_MS condition is sent once, as a PLAY_TIME request, on the first
     * update strictly past its threshold. The VT beacons also use strictly-greater checks, unlike
     * the at-or-past checks in onUpdate: for a 20000 ms ad VT_25 fires on the first update after
     * 5000 ms, VT_50 after 10000 and VT_75 after 15000, while TIME_IN_MS uses the beacon's own
     * timeMs. The quartile tracker events follow the same marks, each once, and only while a
     * tracker exists.
     */
    private void sendPlayTimeBeacons(final int position) {
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            return;
        }
        final AdData ad = sizedAd.ad;
        if (ad.tracking != null && ad.tracking.ppBeacon != null && ad.tracking.ppBeacon.condition == AdData.TrackingInfo.BeaconCondition.AT_MS) {
            if (!this.ppSent && ad.tracking.ppBeacon.thresholdMs != null &&
                position > ad.tracking.ppBeacon.thresholdMs) {

                Map<String, String> params = trackingParams(ad.tracking, true);
                this.requestSender.sendAdRequest(sizedAd.ad, sizedAd.adFormat, this.slotId, sizedAd.impressionTimestampMs, this.soundEnabled.get(), position, AdEventType.PLAY_TIME, getScreenMode(), params);
            }
        }
        for (AdData.TrackingBeacon beacon : this.pendingEvents) {
            if (beacon.placement == AdData.AdPlacement.VT_25 && position > 1 * ad.durationMs / 4) {
                sendBeaconOnce(beacon.placement, beacon.url);
            } else if (beacon.placement == AdData.AdPlacement.VT_50 && position > 2 * ad.durationMs / 4) {
                sendBeaconOnce(beacon.placement, beacon.url);
            } else if (beacon.placement == AdData.AdPlacement.VT_75 && position > 3 * ad.durationMs / 4) {
                sendBeaconOnce(beacon.placement, beacon.url);
            } else if (beacon.placement == AdData.AdPlacement.TIME_IN_MS && beacon.timeMs != null && position > beacon.timeMs) {
                sendBeaconOnce(beacon.placement, beacon.url);
            }
        }

        if (this.isTrackingEnabled()) {
            if (position > 1 * ad.durationMs / 4 && !firstQuartileSent) {
                firstQuartileSent = true;
                dispatchMoatEvent(MoatTracker.MoatEventType.AD_EVT_FIRST_QUARTILE, position);
            }
            if (position > 2 * ad.durationMs / 4 && !midPointSent) {
                midPointSent = true;
                dispatchMoatEvent(MoatTracker.MoatEventType.AD_EVT_MID_POINT, position);
            }
            if (position > 3 * ad.durationMs / 4 && !thirdQuartileSent) {
                thirdQuartileSent = true;
                dispatchMoatEvent(MoatTracker.MoatEventType.AD_EVT_THIRD_QUARTILE, position);
            }
        }
    }

    /**
     * Immediate placements send the URL every time. Others keep a per-placement set and send only
     * when the URL is newly added, since Set.add returns false for a URL already present.
     */
    private void sendBeaconOnce(final AdData.AdPlacement placement, final String beaconUrl) {
        if (IMMEDIATE_BEACON_TYPES.contains(placement)) {
            this.requestSender.sendBeaconUrl(beaconUrl);
        } else {
            if (!this.sentBeacons.containsKey(placement)) {
                this.sentBeacons.put(placement, new HashSet<String>());
            }
            Set<String> sentBeaconsForThisPlacement = this.sentBeacons.get(placement);
            // add the URL if it is not in the set, and then send the beacon.
            if (sentBeaconsForThisPlacement.add(beaconUrl)) {
                this.requestSender.sendBeaconUrl(beaconUrl);
            }
        }
    }

    /**
     * The campaign content AdFinder picks for this slot from the loaded ad; null before load.
     */
    @Nullable
    public final AdData.AdContent getCurrentCampaign() {
        SizedAd sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            return null;
        }
        return AdFinder.findAd(sizedAd.ad, this.slotId);
    }

    /**
     * The first call builds the fullscreen ad; later calls only resume the secondary view in
     * landscape or the primary view otherwise. onShowRunnable is stored before the checks, and the
     * call returns with nothing built when the player, ad, campaign or its layout is missing.
     */
    public final void enterFullScreen(final int position, @Nullable Runnable onShowRunnable) {
        if (this.fullScreenAd == null) {
            this.onShowRunnable = onShowRunnable;
            final AdPlayerView player = this.activeAd.get();
            final SizedAd sizedAd = this.sizedAdRef.get();
            final AdData.AdContent content = this.getCurrentCampaign();
            if (player == null || sizedAd == null || content == null || content.layout == null) {
                return;
            }
            HtmlView.Listener htmlListener = null;
            // The HTML listener is made only when either action layout contains an HTML element;
            // it routes click, close, answer and error to this session at the player's current
            // position.
            if (content.layout.primary.action != null && AdLayoutUtils.hasHtmlElement(content.layout.primary.action.layout) ||
                content.layout.secondary.action != null && AdLayoutUtils.hasHtmlElement(content.layout.secondary.action.layout)) {
                htmlListener = new HtmlView.Listener() {
                    @Override
                    public final void onClick() {
                        AdSession.this.onClick(player.getPosition());
                    }

                    @Override
                    public final void onClose() {
                        AdSession.this.onClose(player.getPosition());
                    }

                    @Override
                    public final void onAnswer(int choice) {
                        sendQuestionnaireBeacon(player.getPosition(), choice);
                    }

                    @Override
                    public final void onError(Throwable e) {
                        int errorPosition = 0;
                        if (activeAd.get() != null) {
                            errorPosition = activeAd.get().getPosition();
                        }
                        AdSession.this.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Integer.valueOf(errorPosition), Log.getStackTraceString(e));
                    }
                };
            }
            final AdSession session = this;

            final CustomLayoutView.ElementClickListener customLayoutListener;
            // Element actions are handled only when the primary or the secondary layout has an
            // action.
            if (content.layout.primary.action != null || content.layout.secondary.action != null) {
                customLayoutListener = new CustomLayoutView.ElementClickListener() {
                    @Override
                    public final void onElementClick(AdData.AdContent.AdAction action, int position3) {
                        switch (action.type) {
                            case REDIRECT:
                                // The exit check uses the secondary action's usePrimary when a
                                // secondary view exists and the secondary layout has an action,
                                // else the primary action's.
                                if (fullScreenAd != null) {
                                    boolean usePrimary = fullScreenAd.hasSecondaryView() && content.layout.secondary.action != null ? content.layout.secondary.action.usePrimary : content.layout.primary.action.usePrimary;
                                    fullScreenAd.scheduleExitCheck(usePrimary);
                                }
                                break;
                            case PLAY_IN_FULLSCREEN:
                                // While fullScreenAd is set, this call takes the resume branch
                                // instead of building a second dialog.
                                enterFullScreen(position3, null);
                                break;
                            case TOGGLE_SOUND:
                                // Flips and persists the sound setting; no overlay frame is
                                // rebuilt.
                                setSoundEnabled(!session.soundEnabled.get(), null);
                                break;
                            case PAUSE_RESUME:
                                if (player.isPlaying()) {
                                    pauseAd();
                                } else {
                                    resumeAd();
                                }
                                break;
                            case REPLAY:
                                if (fullScreenAd != null) {
                                    fullScreenAd.replay();
                                }
                                break;
                            case CLOSE:
                                onClose(position3);
                                break;
                            case OPEN_URL:
                                if (action.url == null) {
                                    break;
                                }
                                openUrl(position3, action.url);
                                break;
                            default:
                                break;
                        }
                    }
                };
            } else {
                customLayoutListener = null;
            }
            // Corner overlays are taken out of the inline container before the fullscreen ad is
            // built.
            session.removeOverlayViews();
            this.fullScreenAd = new FullscreenAd(this.context, player, this, sizedAd, content.layout, this.layoutHelper, htmlListener, customLayoutListener);

            final FullscreenAd fullAd = this.fullScreenAd;

            // Controls are hidden, the primary view is shown at once unless exit is deferred, and
            // playback is enabled or disabled only when the exit config names one of those, else
            // left as it is.
            fullAd.player.setControlsVisible(false);
            AdData.FullScreenConfig.ExitConfig exitSettings = fullAd.config.exit;
            if (!exitSettings.deferred) {
                fullAd.showPrimaryView(0);
            }
            switch (exitSettings.playback) {
                case ENABLE: {
                    fullAd.controller.setPlaybackEnabled(true);
                    break;
                }
                case DISABLE: {
                    fullAd.controller.setPlaybackEnabled(false);
                    break;
                }
                default: {
                    break;
                }
            }

            // Android requires requestWindowFeature to be called before setContentView on the
            // dialog.
            fullAd.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            fullAd.dialog.setContentView(fullAd.rootLayout);
            // On dismiss, the secondary view shows the last frame when exitWithLastFrame is set
            // and a secondary view exists.
            fullAd.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (fullAd.exitWithLastFrame && fullAd.secondaryView != null) {
                        fullAd.secondaryView.showLastFrame();
                    }
                }
            });

            // Landscape starts the call to action; portrait shows the secondary view.
            boolean isLandscape = fullAd.player.isLandscape();
            if (isLandscape) {
                fullAd.handleCallToAction();
            } else {
                fullAd.showSecondaryView();
            }

            // The dialog is shown through the fullscreen ad's handler after all setup, and
            // ENTER_FULL_SCREEN is then sent with the FULL_SCREEN mode because fullScreenAd is
            // already assigned.
            fullAd.handler.post(new Runnable() {
                @Override
                public void run() {
                    fullAd.dialog.show();
                }
            });

            this.requestSender.sendAdRequest(sizedAd.ad, sizedAd.adFormat, this.slotId, sizedAd.impressionTimestampMs, this.soundEnabled.get(), position, AdEventType.ENTER_FULL_SCREEN, getScreenMode(), null);

            dispatchMoatEvent(MoatTracker.MoatEventType.AD_EVT_ENTER_FULLSCREEN, position);
        } else {
            FullscreenAd fullAd = this.fullScreenAd;

            boolean isLandscape = fullAd.player.isLandscape();
            if (isLandscape) {
                if (fullAd.secondaryView != null) {
                    fullAd.secondaryView.resumeAd();
                }
            } else {
                if (fullAd.primaryView != null) {
                    fullAd.primaryView.resumeAd();
                }
            }
        }
    }

    /**
     * Sends the OPEN_URL event with the URL as "to" before opening the URL in a new task.
     */
    public final void openUrl(final int position, final String urlString) {
        SizedAd sizedAd = this.sizedAdRef.get();
        final Map<String, String> beaconData = new HashMap<>();
        beaconData.put("to", urlString);
        this.requestSender.sendAdRequest(
            sizedAd.ad, sizedAd.adFormat, this.slotId, sizedAd.impressionTimestampMs, this.soundEnabled.get(), position,
            AdEventType.OPEN_URL, getScreenMode(), beaconData);

        Uri uri = Uri.parse(urlString);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(viewIntent);
    }

    public final boolean isFullScreen() {
        return this.fullScreenAd != null;
    }

    // True once a viewability tracker has been created.
    private boolean isTrackingEnabled() {
        return this.viewabilityTracker != null;
    }

    // Adds the pp value once, when the tracking info has one and the beacon is the matching type.
    @NonNull
    final Map<String, String> trackingParams(@Nullable AdData.TrackingInfo tracking, boolean isPPTargetType) {
        // A fresh mutable map on each call, so callers such as the click path can add their own
        // keys.
        Map<String, String> params = new HashMap<>();
        if (tracking == null) {
            return params;
        }
        if (!this.ppSent && tracking.ppBeacon != null && isPPTargetType) {
            this.ppSent = true;
            params.put("pp", tracking.ppBeacon.value);
        }
        return params;
    }

    /**
     * Builds the task that creates the viewability tracker; attachAd hands it to the player as the
     * start runnable, and the ad is captured when the task is built. When run it needs an attached
     * player with a media player, fills the tracker properties from the ad's macros, uses the
     * player's duration when positive and the ad's durationMs otherwise, and sends START for an
     * Impression trigger. A WrappedException sets the tracker back to null, which turns off every
     * tracker call in this class.
     */
    final Runnable createFullScreenRunnable() {
        final SizedAd sizedAd = sizedAdRef.get();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AdData.MoatInfo moatInfo;
                if (sizedAd.ad != null
                    && sizedAd.ad.moatConfig != null
                    && sizedAd.ad.moatConfig.moatInfo != null) {
                    final AdPlayerView player = activeAd.get();
                    if (player == null) {
                        return;
                    }
                    if (player.getMediaPlayer() == null) {
                        return;
                    }
                    moatInfo = sizedAd.ad.moatConfig.moatInfo;
                    try {
                        MoatTracker.MoatFactory factory = MoatTracker.MoatFactory.create();
                        viewabilityTracker = factory.createTracker(new MoatTracker.MoatTrackerPlugin(moatInfo.pluginUrl));
                        Map<String, String> replacedProps = new HashMap<>();
                        for (AdData.MacroEntry entry : moatInfo.macros) {
                            replacedProps.put(replaceMacros(entry.key), replaceMacros(entry.value));
                        }
                        Integer duration;
                        if (player.duration > 0) {
                            duration = player.duration;
                        } else {
                            duration = sizedAd.ad.durationMs;
                        }
                        viewabilityTracker.trackVideoAd(replacedProps, duration, player);
                        if (moatInfo.trigger == AdData.AdSkipInfo.Impression) {
                            dispatchMoatEvent(MoatTracker.MoatEventType.AD_EVT_START, null);
                        }
                    } catch (WrappedException wrappedException) {
                        viewabilityTracker = null;
                        return;
                    }
                }
            }
        };
        return runnable;
    }

    /**
     * Returns the text unchanged when it has no "{{"; otherwise replaces the campaign, creative,
     * app and slot macros and leaves any other macro as it is. With slot "s1", "slot={{SLOT_ID}}"
     * becomes "slot=s1".
     */
    private String replaceMacros(String text) {
        if (!text.contains("{{")) {
            return text;
        }
        SizedAd sizedAd = this.sizedAdRef.get();
        return text.replace("{{CAMPAIGN_ID}}", Integer.toString(sizedAd.ad.ccId.campaignId))
            .replace("{{CREATIVE_ID}}", Integer.toString(sizedAd.ad.ccId.creativeId))
            .replace("{{APP_ID}}", AdManager.getInstance().appInfo.settings.appId)
            .replace("{{SLOT_ID}}", this.slotId);
    }

    /**
     * Boxes the position so the event carries it; the Integer overload given null sends an event
     * without a position.
     */
    final void dispatchMoatEvent(final MoatTracker.MoatEventType type, final int position) {
        dispatchMoatEvent(type, Integer.valueOf(position));
    }

    /**
     * On the main thread the event is built and passed to the native tracker's dispatchEvent by
     * reflection, and any failure drops the event. On another thread the call re-posts itself to
     * mainHandler, where the looper check passes; the tracker is checked again then, so an event
     * is dropped if the tracker was cleared meanwhile.
     */
    final void dispatchMoatEvent(final MoatTracker.MoatEventType type, final Integer position) {
        if (this.viewabilityTracker == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                final MoatTracker.MoatAdEvent event;
                if (position != null) {
                    event = new MoatTracker.MoatAdEvent(type, position);
                } else {
                    event = new MoatTracker.MoatAdEvent(type);
                }
                MoatTracker.MoatVideoTracker tracker = this.viewabilityTracker;
                try {
                    tracker.nativeTracker.getClass().getMethod("dispatchEvent", MoatTracker.MoatAdEvent.getEventClass())
                        .invoke(tracker.nativeTracker, event.build());
                    return;
                } catch (Throwable t) {
                    throw new WrappedException(t);
                }
            } catch (WrappedException e) {
                return;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchMoatEvent(type, position);
            }
        });
    }

    /**
     * Starts the captured intent with the captured context when run; onClick queues one in the
     * manager for the redirect.
     */
    private static final class StartActivityRunnable implements Runnable {
        private final Context context;
        private final Intent intent;

        StartActivityRunnable(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public final void run() {
            context.startActivity(intent);
        }
    }
}
