/*
 * Drives one ad slot through its lifecycle. load() moves the state from NOT_LOADED to LOADING,
 * onLoaded() to LOADED, onLoadStarted() to SHOWING and onClose() to CLOSED, while onError() sets
 * ERROR from any state; each check runs under `lock`, and an out-of-order call reports
 * INVALID_STATE. Playback callbacks from the overlay view send beacons through adLogger, fire
 * third-party URLs gathered in `trackers`, forward events to the video tracker in `player`, and
 * notify the CallbackDispatcher. Every handler reads the AdInfo held in sizedAd, and most of them
 * report ASSERTION_ERROR when it is still null.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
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

class FiveAdController implements AdComponent, StatusListener {
    static final String TAG = FiveAdController.class.getName();

    /**
     * Context used to build the corner views and to start activities; ClickRedirectTask and
     * RedirectRunnable reach it through this field.
     */
    final Context activity;
    final String slotId;
    /**
     * Built from the app id and slotId in the constructor, and passed with every beacon.
     */
    final RequestId adKey;
    private final FrameLayout adContainer;

    final AdSelector adStorage;
    final AdUrlBuilder beaconUrlBuilder;
    final AdController adLogger;
    private final AdEventScheduler adEventScheduler;
    /**
     * Shared reference: while it is non-null, load() refuses to run and onError reports this value
     * in place of the error it was given.
     */
    private final AtomicReference<AdErrorType> externalError;
    /**
     * When true, ClickRedirectTask hands the click intent to AppEnvironment.postIntent instead of
     * opening it here.
     */
    final boolean useInternalBrowser;
    /**
     * Bound to the main looper; used for tracker tasks, recovery retries and redirect runnables.
     */
    final Handler mainHandler;

    /**
     * Set by attachAdView and taken back by onClose with getAndSet(null), so only one close
     * releases a given view's player.
     */
    private final AtomicReference<AdOverlayView> adView = new AtomicReference<>(null);
    private final AtomicReference<CallbackDispatcher> listener = new AtomicReference<>(null);
    /**
     * Starts as true; every beacon reads it, so a beacon carries the sound state at the moment it
     * is sent.
     */
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    final AtomicReference<AdInfo> sizedAd = new AtomicReference<>(null);

    /**
     * Guards `state`, the three corner views and the write to the stored media config.
     */
    private final Object lock = new Object();
    /**
     * Appended by onLoaded from both trackingEvents and reportRule.events; trackEvent and
     * trackPlayProgress scan it by event type.
     */
    private final List<Ad.TrackingEvent> trackers = new ArrayList<>();
    /**
     * URLs for these four types skip de-duplication in trackUrl, so they fire on every pause,
     * resume, rewind or click.
     */
    private final Set<Ad.TrackingEventType> immediateEvents = new HashSet<>(Arrays.asList(
            Ad.TrackingEventType.CLICK_BEACON,
            Ad.TrackingEventType.REWIND,
            Ad.TrackingEventType.PAUSE,
            Ad.TrackingEventType.RESUME));
    /**
     * Per event type, the URLs already fired; each one outside immediateEvents fires at most once
     * per controller.
     */
    private EnumMap<Ad.TrackingEventType, Set<String>> sentTrackingUrls = new EnumMap<>(Ad.TrackingEventType.class);
    /**
     * Set by buildExtraParams once it has added the "pp" parameter, which keeps that parameter and
     * the AT_MS beacon in trackPlayProgress to a single send.
     */
    private boolean pausePointTracked = false;
    /**
     * One-shot flags for the VIEW_THROUGH beacon in onPageLoaded and the VIMP beacon in
     * onPageStarted.
     */
    private boolean viewThroughTracked = false;
    private boolean vimpTracked = false;
    /**
     * Indices 1 to 3 mark the quarter points of source.priority already reported by onPageStarted.
     */
    private final boolean[] playTimeTracked = new boolean[]{false, false, false, false};

    private FiveAdState state = FiveAdState.NOT_LOADED;
    /**
     * Number of recovery attempts since the last onProgress call, which resets it to zero.
     */
    private AtomicInteger recoveryCount = new AtomicInteger(0);
    /**
     * True while a recovery retry is waiting on the main handler; onPageError drops further errors
     * during that time.
     */
    private AtomicBoolean recovering = new AtomicBoolean(false);

    /**
     * Created lazily by createPlayerTask; while it is null, every tracker call here is skipped.
     */
    private MoatBridge.MoatVideoTracker player = null;
    /**
     * One-shot flags so that each tracker quartile event is sent once, by trackPlayProgress.
     */
    private boolean firstQuartileSent = false;
    private boolean midPointSent = false;
    private boolean thirdQuartileSent = false;

    /**
     * Corner views created by addButtons and removed again by onPageLoaded.
     */
    @Nullable private View topLeftView = null;
    @Nullable private View topRightView = null;
    @Nullable private FrameLayout bottomRightLayout = null;
    /**
     * When it is set, toggleSound binds the focus listener to its layout instead of
     * bottomRightLayout; doReplay releases it and clears it.
     */
    @Nullable AdHost endCard = null;
    /**
     * The externalError value seen on the previous onPageStarted tick, so a given error is
     * reported only once.
     */
    @Nullable private AdErrorType lastError = null;

    FiveAdController(Context activity, String slotId, FrameLayout adContainer, AdSelector adStorage,
                     AdUrlBuilder beaconUrlBuilder, AdController adLogger,
                     AdEventScheduler adEventScheduler, AtomicReference<AdErrorType> externalError,
                     boolean useInternalBrowser) {
        this.activity = activity;
        this.slotId = slotId;
        this.adContainer = adContainer;
        this.adStorage = adStorage;
        this.beaconUrlBuilder = beaconUrlBuilder;
        this.adLogger = adLogger;
        this.adEventScheduler = adEventScheduler;
        this.externalError = externalError;
        this.useInternalBrowser = useInternalBrowser;

        this.adKey = new RequestId(AppEnvironment.getInstance().components.config.appId, slotId);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    final void setListener(CallbackDispatcher listener) {
        this.listener.set(listener);
    }

    /**
     * Applies the sound state without storing it, unlike setSound.
     */
    final void toggleSound(boolean enabled) {
        @Nullable FrameLayout control = endCard != null
                ? endCard.getLayout()
                : bottomRightLayout;
        applySound(enabled, control);
    }

    /**
     * Stores the sound flag in the adStorage media config, creating a SoundSettings when none
     * exists, then applies it to the view and the tracker.
     */
    final void setSound(boolean enabled, @Nullable FrameLayout control) {
        synchronized (lock) {
            SoundSettings settings = adStorage.getMediaConfig();
            if (settings == null) {
                settings = new SoundSettings();
            }
            settings.soundEnabled = enabled ? Ad.FlagState.ENABLED : Ad.FlagState.DISABLED;
            adStorage.setMediaConfig(settings);
        }
        applySound(enabled, control);
    }

    private void applySound(boolean enabled, @Nullable FrameLayout control) {
        AdOverlayView view = adView.get();
        soundEnabled.set(enabled);
        if (view != null) {
            view.setAudioEnabled(enabled);
        }
        if (control != null) {
            // Binds the focus listener to the given control on each call.
            ViewUtils.attachFocusListener(activity, control, this);
        }

        if (hasPlayer()) {
            // The tracker volume change runs through MoatBridge.postSafely, because the player is
            // driven by reflection calls that can throw ReflectionException.
            final Double volume = enabled ? MoatBridge.MoatAdEvent.VOLUME_FULL : MoatBridge.MoatAdEvent.VOLUME_MUTED;
            MoatBridge.postSafely("sound toggle to: " + volume,
                    new MoatBridge.ReflectionCall() {
                        @Override
                        public void run() throws ReflectionException {
                            player.setPlayerVolume(volume);
                        }
                    });
        }
    }

    @Nullable
    final AdInfo getSizedAd() {
        return sizedAd.get();
    }

    final FiveAdState getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Does nothing until onLoaded has stored an AdInfo in sizedAd.
     */
    final void attachAdView(final AdOverlayView view) {
        final AdInfo layout = sizedAd.get();
        if (layout == null) { return; }

        adView.set(view);
        view.setAudioEnabled(soundEnabled.get());

        // Worked example: with size 320x480 and position left 10, top 20, width 300, height 250,
        // the margins are 10, 20, 320-10-300=10 and 480-20-250=210.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                layout.position.width,
                layout.position.height);
        // Place the ad with correct margin.
        lp.setMargins(
                layout.position.left,
                layout.position.top,
                layout.size.width - layout.position.left - layout.position.width,
                layout.size.height - layout.position.top - layout.position.height);
        this.adContainer.addView(view, lp);
        view.applyAudioSettings();

        Runnable onResume = null;
        // Builds the tracker task here only for OnLoad specs without a tracker, and hands the view
        // this task or null; onLoadStarted covers the Impression case.
        if (MoatBridge.getStatus() == MoatStatus.AVAILABLE
                && this.player == null
                && layout.ad.source.action != null
                && layout.ad.source.action.spec != null
                && layout.ad.source.action.spec.event == Ad.LoadEvent.OnLoad) {
            onResume = createPlayerTask();
        }
        view.setPendingAction(onResume);

        addButtons(layout);
    }

    /**
     * Adds each corner control only if it does not exist yet and its condition is ALL_TIME or
     * BEFORE_VIEW_THROUGH, so calling it again after a replay recreates those that onPageLoaded
     * removed.
     */
    private void addButtons(AdInfo layout) {
        AdOverlayView view = adView.get();
        if (layout == null || view == null) { return; }

        Ad.AdContent.ViewConditions timings =
                layout.getButtonStyle(AdConfigUtils.findCreative(layout.ad, slotId));

        if (topLeftView == null &&
                timings != null &&
                (timings.pauseCondition == Ad.AdContent.DisplayCondition.ALL_TIME ||
                        timings.pauseCondition == Ad.AdContent.DisplayCondition.BEFORE_VIEW_THROUGH)) {
            // The offset is a fraction of the container width, truncated: a width of 320 with
            // pauseRatio 0.1 gives 32.
            int topLeftOffset = (int) (layout.size.width * timings.pauseRatio);
            synchronized (lock) {
                topLeftView = ViewUtils.createTopLeftView(activity, view, this);
                adContainer.addView(topLeftView, ViewUtils.createLayoutParams(
                        Ad.AdContent.CornerPosition.TOP_LEFT,
                        topLeftOffset, 0, layout.size.width, layout.size.height));
            }
        }

        if (topRightView == null &&
                timings != null &&
                (timings.startCondition == Ad.AdContent.DisplayCondition.ALL_TIME ||
                        timings.startCondition == Ad.AdContent.DisplayCondition.BEFORE_VIEW_THROUGH)) {
            int topRightOffset = (int) (layout.size.width * timings.startRatio);
            synchronized (lock) {
                topRightView = ViewUtils.createTopRightView(activity, view, this);
                adContainer.addView(topRightView, ViewUtils.createLayoutParams(
                        Ad.AdContent.CornerPosition.TOP_RIGHT,
                        topRightOffset, 0, layout.size.width, layout.size.height));
            }
        }

        if (bottomRightLayout == null &&
                timings != null &&
                (timings.endCondition == Ad.AdContent.DisplayCondition.ALL_TIME ||
                        timings.endCondition == Ad.AdContent.DisplayCondition.BEFORE_VIEW_THROUGH)) {
            int bottomRightOffset = (int) (layout.size.width * timings.endRatio);
            // Unlike the top corners, this layout is sized against the ad's right and bottom edges
            // (left+width, top+height) rather than the container size.
            bottomRightLayout = new FrameLayout(activity);
            ViewUtils.attachFocusListener(activity, bottomRightLayout, this);
            synchronized (lock) {
                adContainer.addView(bottomRightLayout, ViewUtils.createLayoutParams(
                        Ad.AdContent.CornerPosition.BOTTOM_RIGHT,
                        bottomRightOffset, 0,
                        layout.position.left + layout.position.width,
                        layout.position.top + layout.position.height));
            }
        }

    }

    /**
     * Checks in order the external error, the loading switch, the state and the OS version, and
     * returns true only if all of them pass. The state moves to LOADING before the OS check, so an
     * old OS leaves it at ERROR through onError.
     */
    final boolean load() {
        final AdErrorType callCode = externalError.get();
        if (callCode != null) {
            onError(callCode, 0, null);
            return false;
        }
        // While the app has turned ad loading off, no ad loads.
        if (!FiveAd.getSingleton().isLoadingEnabled()) {
            onError(AdErrorType.SUPPRESSED, 0, null);
            return false;
        }

        // A pending refresh restarts adLogger before loading.
        if (adStorage.consumeRefreshRequired()) {
            adLogger.start();
        }

        synchronized (lock) {
            if (state != FiveAdState.NOT_LOADED) {
                onError(AdErrorType.INVALID_STATE, 0, null);
                return false;
            }
            state = FiveAdState.LOADING;
        }

        if (Build.VERSION.SDK_INT < 14) {
            onError(AdErrorType.UNSUPPORTED_OS_VERSION, 0, null);
            return false;
        }
        // Uses the environment's sound setting without storing it in adStorage.
        toggleSound(AppEnvironment.getInstance().isSoundEnabled());
        return true;
    }

    static ScreenMode getPlayMode() {
        return ScreenMode.NORMAL;
    }

    /**
     * Stores the layout and its tracker URLs before the state check, then moves from LOADING to
     * LOADED, sends the LOAD beacon at position 0 and notifies the listener.
     */
    final void onLoaded(AdInfo layout) {
        sizedAd.set(layout);
        if (layout.ad.source.trackingEvents != null) {
            trackers.addAll(layout.ad.source.trackingEvents);
        }
        if (layout.ad.source.reportRule != null
                && layout.ad.source.reportRule.events != null) {
            trackers.addAll(layout.ad.source.reportRule.events);
        }

        synchronized (lock) {
            if (state != FiveAdState.LOADING) {
                onError(AdErrorType.INVALID_STATE, 0, null);
                return;
            }
            state = FiveAdState.LOADED;
        }

        Map<String, String> extraParams = new HashMap<>();
        adLogger.reportImpression(layout.ad, layout.format, adKey, slotId,
                layout.loadTime, soundEnabled.get(), 0, TrackingEventType.LOAD,
                getPlayMode(), extraParams);
        trackEvent(Ad.TrackingEventType.LOADED);

        CallbackDispatcher onLoaded = listener.get();
        if (onLoaded != null) {
            onLoaded.notifyLoaded();
        }
        // Lets adEventScheduler act on the ad for this stage, using ConstantProviderB.
        adEventScheduler.schedule(layout.ad, this, new ConstantProviderB());
    }

    /**
     * Sets ERROR without checking the current state, so it can follow any step. The layout fields
     * in the report are null when nothing has loaded yet.
     */
    final void onError(final AdErrorType errorType, @Nullable Integer position, @Nullable String debugMessage) {
        synchronized (lock) {
            state = FiveAdState.ERROR;
        }

        new StringBuilder("error: ").append(errorType).append(", ").append(debugMessage);

        AdErrorType callCode = errorType;
        final AdErrorType systemError = externalError.get();
        if (systemError != null) {
            callCode = systemError;
        }

        AdInfo layout = sizedAd.get();
        adLogger.reportAdRequest(adKey, slotId, callCode, debugMessage,
                layout != null ? layout.ad : null,
                layout != null ? layout.format : null,
                layout != null ? Long.valueOf(layout.loadTime) : null,
                soundEnabled.get(),
                position);

        trackEvent(Ad.TrackingEventType.ERROR);

        // A non-recoverable ad that has a report rule is taken out of storage after an error.
        if (layout != null
                && layout.ad.source.reportRule != null
                && !layout.canRecover) {
            adStorage.removeAd(layout.ad.source.attributes);
        }

        CallbackDispatcher onError = listener.get();
        if (onError != null) {
            // The listener gets the numeric code of the error actually reported, which may be
            // externalError's value rather than errorType.
            onError.notifyError(AdErrorType.getErrorCode(callCode));
        }
    }

    /**
     * Fires the CLICK_BEACON trackers on the caller's thread, then builds and opens the redirect
     * on a new thread with the listener, sound state and position captured now.
     */
    final void onClick(final int position) {
        AdInfo layout = sizedAd.get();
        if (layout == null) {
            onError(AdErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onClick()");
            return;
        }

        final CallbackDispatcher clickListener = listener.get();
        final boolean isSoundEnabled = soundEnabled.get();
        final String slotId = this.slotId;
        final Ad.ReportRule videoTracking = layout.ad.source.reportRule;

        trackEvent(Ad.TrackingEventType.CLICK_BEACON);
        new Thread(new ClickRedirectTask(this, videoTracking, slotId, layout, isSoundEnabled, position, clickListener)).start();
    }

    /**
     * Allowed from LOADED, SHOWING or ERROR; a second close finds CLOSED and reports
     * INVALID_STATE. It sends the CLOSE beacon and trackers, stops the tracker, releases the view
     * and empties the container before notifying the listener.
     */
    final void onClose(int position) {
        synchronized (lock) {
            if (state != FiveAdState.LOADED
                    && state != FiveAdState.SHOWING
                    && state != FiveAdState.ERROR) {
                onError(AdErrorType.INVALID_STATE, position, null);
                return;
            }
            state = FiveAdState.CLOSED;
        }

        AdInfo layout = sizedAd.get();
        if (layout == null) {
            onError(AdErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onClose()");
            return;
        }

        adEventScheduler.schedule(layout.ad, this, new ConstantProviderA());
        adLogger.reportImpression(layout.ad, layout.format, adKey, slotId,
                layout.loadTime, soundEnabled.get(), position, TrackingEventType.CLOSE,
                getPlayMode(), null);
        trackEvent(Ad.TrackingEventType.CLOSE);
        sendPlayerEvent(MoatBridge.MoatAdEventType.AD_EVT_STOPPED, position);
        AdOverlayView av = adView.getAndSet(null);
        if (av != null) {
            av.releasePlayer();
        }
        ViewUtils.removeAllViews(adContainer);

        CallbackDispatcher closeListener = listener.get();
        if (closeListener != null) {
            closeListener.notifyClose();
        }

        // stopTracking is posted after the STOPPED event, so the tracker sees the stop first.
        if (hasPlayer()) {
            MoatBridge.postSafely("stop tracking", new MoatBridge.ReflectionCall() {
                @Override
                public void run() throws ReflectionException {
                    player.stopTracking();
                }
            });
        }
    }

    /**
     * Moves from LOADED to SHOWING and resets loadTime to now, so every later beacon measures from
     * the start of showing.
     */
    @Override
    public final void onLoadStarted() {
        synchronized (lock) {
            if (state != FiveAdState.LOADED) {
                onError(AdErrorType.INVALID_STATE, 0, null);
                return;
            }
            state = FiveAdState.SHOWING;
        }

        AdInfo layout = sizedAd.get();
        if (layout == null) {
            onError(AdErrorType.ASSERTION_ERROR, 0, TAG + ": sizedAd is null on onStart()");
            return;
        }
        layout.loadTime = System.currentTimeMillis();

        final Ad.ReportRule videoTracking = layout.ad.source.reportRule;
        boolean containsPp = videoTracking != null
                && videoTracking.target != null
                && videoTracking.target.type == Ad.ReportRule.ReportType.IMPRESSION;
        Map<String, String> extraParams = buildExtraParams(videoTracking, containsPp);

        adLogger.reportImpression(layout.ad, layout.format, adKey, slotId,
                layout.loadTime, soundEnabled.get(), 0, TrackingEventType.IMPRESSION,
                getPlayMode(), extraParams);
        trackEvent(Ad.TrackingEventType.IMPRESSION);
        // A non-recoverable ad is removed from storage if it has a report rule, or expired if it
        // is TYPE_2, and adLogger restarts in both cases.
        if (!layout.canRecover) {
            if (videoTracking != null) {
                adStorage.removeAd(layout.ad.source.attributes);
            } else if (layout.ad.source.type == ViewType.TYPE_2) {
                adStorage.expireAd(layout.ad.source.attributes);
            }
            adLogger.start();
        }

        CallbackDispatcher onStart = listener.get();
        if (onStart != null) {
            onStart.notifyStart();
        }

        // For Impression specs the tracker is created now, on the main thread, and sends START
        // itself; for the other specs an existing tracker gets START here.
        if (MoatBridge.getStatus() == MoatStatus.AVAILABLE
                && layout.ad.source.action != null
                && layout.ad.source.action.spec != null) {
            if (layout.ad.source.action.spec.event == Ad.LoadEvent.Impression) {
                if (this.player == null) {
                    mainHandler.post(createPlayerTask());
                }
            } else {
                sendPlayerEvent(MoatBridge.MoatAdEventType.AD_EVT_START, null);
            }
        }
    }

    /**
     * Pause path: the PAUSE trackers are in immediateEvents, so they fire on every pause.
     */
    @Override
    public void onPageCancelled(int timePosition) {
        AdInfo layout = sizedAd.get();
        if (layout == null) {
            onError(AdErrorType.ASSERTION_ERROR, timePosition, TAG + ": sizedAd is null on onPause()");
            return;
        }

        adLogger.reportImpression(layout.ad, layout.format, adKey, slotId,
                layout.loadTime, soundEnabled.get(), timePosition, TrackingEventType.PAUSE,
                getPlayMode(), null);
        trackEvent(Ad.TrackingEventType.PAUSE);
        sendPlayerEvent(MoatBridge.MoatAdEventType.AD_EVT_PAUSED, timePosition);

        CallbackDispatcher onPause = listener.get();
        if (onPause != null) {
            onPause.notifyPause();
        }
    }

    /**
     * Resume path: sends the RESUME beacon, the trackers and a PLAYING tracker event.
     */
    @Override
    public final void onPageFailed(int timePosition) {
        AdInfo layout = sizedAd.get();
        if (layout == null) {
            onError(AdErrorType.ASSERTION_ERROR, timePosition, TAG + ": sizedAd is null on onResume()");
            return;
        }

        adLogger.reportImpression(layout.ad, layout.format, adKey, slotId,
                layout.loadTime, soundEnabled.get(), timePosition, TrackingEventType.RESUME,
                getPlayMode(), null);
        trackEvent(Ad.TrackingEventType.RESUME);
        sendPlayerEvent(MoatBridge.MoatAdEventType.AD_EVT_PLAYING, timePosition);

        CallbackDispatcher onResume = listener.get();
        if (onResume != null) {
            onResume.notifyResume();
        }
    }

    /**
     * Progress tick: reports a newly seen external error, one-shot VIMP and quarter-point beacons,
     * then tracker progress.
     */
    @Override
    public void onPageStarted(int timePosition) {
        final AdInfo layout = sizedAd.get();
        if (layout == null) {
            onError(AdErrorType.ASSERTION_ERROR, timePosition, TAG + ": sizedAd is null on onUpdate()");
            return;
        }

        AdErrorType systemError = externalError.get();
        // Reports only on a change: going from null to X reports X, X then X reports nothing, and
        // X then null resets, so a later X reports again.
        if (systemError != null && lastError != systemError) {
            onError(systemError, timePosition, null);
        }
        lastError = systemError;

        // With durationMs 2000, the first tick at 2000 or later sends VIMP once and restarts
        // adLogger.
        if (layout.ad.source.durationMs != null
                && layout.ad.source.durationMs > 0
                && timePosition >= layout.ad.source.durationMs
                && !vimpTracked) {
            vimpTracked = true;
            adLogger.reportImpression(layout.ad, layout.format, adKey, slotId,
                    layout.loadTime, soundEnabled.get(), timePosition, TrackingEventType.VIMP,
                    getPlayMode(), null);
            adLogger.start();
        }
        // Only for a priority of at least 10000: with priority 20000 the marks are 5000, 10000 and
        // 15000, and each mark reached sends one PLAY_TIME beacon.
        if (layout.ad.source.priority >= 10000) {
            for (int i = 1; i < 4; ++i) {
                if (timePosition >= (i * layout.ad.source.priority / 4) && !playTimeTracked[i]) {
                    playTimeTracked[i] = true;
                    adLogger.reportImpression(layout.ad, layout.format, adKey, slotId,
                            layout.loadTime, soundEnabled.get(), timePosition, TrackingEventType.PLAY_TIME,
                            getPlayMode(), null);
                }
            }
        }

        Math.min(timePosition, layout.ad.source.priority);
        trackPlayProgress(timePosition);
        adEventScheduler.schedule(layout.ad, this, new ConstantProviderC(timePosition));
    }

    /**
     * View-through: sends the VIEW_THROUGH beacon once, removes the corner controls, expires some
     * ad types, notifies the listener, and replays if the end screen asks for it.
     */
    @Override
    public void onPageLoaded(int timePosition) {
        AdInfo layout = sizedAd.get();
        if (layout == null) {
            onError(AdErrorType.ASSERTION_ERROR, timePosition, TAG + ": sizedAd is null on onViewThrough()");
            return;
        }

        final Ad.ReportRule videoTracking = layout.ad.source.reportRule;
        boolean containsVt = videoTracking != null
                && videoTracking.target != null
                && videoTracking.target.type == Ad.ReportRule.ReportType.VIEW_THROUGH;
        Map<String, String> extraParams = buildExtraParams(videoTracking, containsVt);

        if (!viewThroughTracked) {
            viewThroughTracked = true;
            adLogger.reportImpression(layout.ad, layout.format, adKey, slotId,
                    layout.loadTime, soundEnabled.get(), timePosition,
                    TrackingEventType.VIEW_THROUGH, getPlayMode(), extraParams);
            trackEvent(Ad.TrackingEventType.VT_100);
        }

        AdInfo sizedAd = this.sizedAd.get();
        AdOverlayView adView = this.adView.get();
        // Each corner view is removed under the lock and set to null, so addButtons can recreate
        // it on a replay.
        if (sizedAd != null && adView != null) {
            synchronized (lock) {
                if (topLeftView != null) {
                    adContainer.removeView(topLeftView);
                    topLeftView = null;
                }
            }
            synchronized (lock) {
                if (topRightView != null) {
                    adContainer.removeView(topRightView);
                    topRightView = null;
                }
            }
            synchronized (lock) {
                if (bottomRightLayout != null) {
                    adContainer.removeView(bottomRightLayout);
                    bottomRightLayout = null;
                }
            }
        }

        this.adView.get();

        final Ad creative = layout.ad.source;
        // Types 0, TYPE_1 and TYPE_3 are expired here on view-through when they cannot recover.
        if ((creative.type == 0
                || creative.type == ViewType.TYPE_1
                || creative.type == ViewType.TYPE_3)
                && !layout.canRecover) {
            adStorage.expireAd(layout.ad.source.attributes);
            adLogger.start();
        }

        CallbackDispatcher onViewThrough = listener.get();
        if (onViewThrough != null) {
            onViewThrough.notifyViewThrough();
        }

        // With no end screen the mode stays NONE and nothing is replayed; REPLAY_WITH_BEACON also
        // sends the REPLAY beacon and the REWIND trackers.
        Ad.AdContent.ReplayMode replayMode = Ad.AdContent.ReplayMode.NONE;
        Ad.AdContent adContent = getCurrentAdInfo();
        if (adContent != null && adContent.endScreen != null) {
            replayMode = adContent.endScreen.replayMode;
        }

        switch (replayMode) {
            case REPLAY_WITH_BEACON:
                replay(timePosition);
                break;
            case REPLAY_WITHOUT_BEACON:
                doReplay(timePosition, false);
                break;
        }
        // COMPLETE is sent after any replay has already restarted the view.
        sendPlayerEvent(MoatBridge.MoatAdEventType.AD_EVT_COMPLETE, null);
        adEventScheduler.schedule(layout.ad, this, new ConstantProviderD());
    }

    @Override
    public final void onPageError(final int timePosition, ChainedException exception) {
        final long ts = System.currentTimeMillis();
        final ImageAdView view = this.adView.get();
        AdInfo layout = sizedAd.get();

        // Recovery needs an attached view and a recoverable ad; otherwise the error is reported
        // and the ad is closed, which onClose accepts from ERROR.
        if (view != null && layout != null && layout.canRecover) {
            // Only one retry is pending at a time; errors that arrive while it waits return here.
            if (!recovering.compareAndSet(false, true)) {
                new StringBuilder("wait recovery: exc=").append(exception).append(", ts=").append(ts);
                return;
            }

            // Attempts 0 to 4 are retried, and the sixth error without progress in between aborts
            // with a content-player error.
            final int attempt = recoveryCount.getAndIncrement();
            final ChainedException exc = exception;
            if (attempt < 5) {
                new StringBuilder("try recovery: try=").append(attempt).append(", exc=").append(exception)
                        .append(", ts=").append(ts);
                // STALLED is reported once per run of failures, on the first attempt.
                if (attempt == 0) {
                    adLogger.reportImpression(layout.ad, layout.format, adKey, slotId,
                            layout.loadTime, this.soundEnabled.get(), timePosition,
                            TrackingEventType.STALLED, getPlayMode(), null);
                    CallbackDispatcher onStalled = listener.get();
                    if (onStalled != null) {
                        onStalled.notifyStalled();
                    }
                }

                // exponential back-off: 2s, 4s, 8s, ...
                final double jitter = Math.pow(2.0, attempt + 1);
                // For attempt 4 the delay is 2^5 = 32 seconds.
                mainHandler.postDelayed(
                        new Action() {
                            @Override
                            final void execute() {
                                // Cleared before the check so that the next error can schedule
                                // another attempt.
                                recovering.set(false);

                                // The surface is reattached only if the view is neither prepared
                                // nor active.
                                if (view.isPrepared() || view.isActive()) {
                                    new StringBuilder("already recovering: try=").append(attempt).append(", exc=")
                                            .append(exc).append(", ts=").append(ts);
                                } else {
                                    new StringBuilder("start recovery: try=").append(attempt).append(", exc=")
                                            .append(exc).append(", ts=").append(ts);
                                    view.attachSurface();
                                }
                            }
                        },
                        (long) (1000.0 * jitter));
            } else {
                new StringBuilder("abort recovery: try=").append(attempt).append(", exc=").append(exc)
                        .append(", ts=").append(ts);
                recovering.set(false);
                onError(AdErrorType.MOVIE_PLAYER_ERROR_CONTENT_PLAYER, timePosition, null);
            }
        } else {
            onError(AdErrorType.MOVIE_PLAYER_ERROR, timePosition, TAG + ": exc=" + exception);
            onClose(view != null ? view.getCurrentPosition() : 0);
        }
    }

    /**
     * Any progress ends a failure run: the counter goes back to zero, and RECOVERED is reported
     * only if at least one attempt had been made.
     */
    @Override
    public final void onProgress(int timePosition) {
        AdInfo layout = getSizedAd();
        if (recoveryCount.getAndSet(0) > 0 && layout != null) {
            adLogger.reportImpression(layout.ad, layout.format, adKey, slotId,
                    layout.loadTime, soundEnabled.get(), timePosition, TrackingEventType.RECOVERED,
                    getPlayMode(), null);

            CallbackDispatcher listener = this.listener.get();
            if (listener != null) {
                listener.notifyRecovered();
            }
        }
    }

    void replay(int position) {
        doReplay(position, true);
    }

    /**
     * Releases the end card, recreates the corner controls, optionally sends the REPLAY beacon and
     * REWIND trackers, restarts the view from 0 and notifies the listener.
     */
    private void doReplay(int position, boolean doExternalWork) {
        AdInfo layout = sizedAd.get();
        if (layout == null) {
            onError(AdErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onReplay()");
            return;
        }

        if (endCard != null) {
            endCard.release();
        }
        endCard = null;
        addButtons(layout);

        if (doExternalWork) {
            adLogger.reportImpression(layout.ad, layout.format, adKey, slotId,
                    layout.loadTime, soundEnabled.get(), position, TrackingEventType.REPLAY,
                    getPlayMode(), null);
            trackEvent(Ad.TrackingEventType.REWIND);
        }
        sendPlayerEvent(MoatBridge.MoatAdEventType.AD_EVT_PLAYING, 0);
        final AdOverlayView view = adView.get();
        if (view != null) {
            view.restart();
        }

        CallbackDispatcher onReplay = listener.get();
        if (onReplay != null) {
            onReplay.notifyReplay();
        }
    }

    /**
     * Returns source.trackingId, or null before any ad has loaded.
     */
    final String getLandingUrl() {
        AdInfo layout = sizedAd.get();
        return layout == null ? null : layout.ad.source.trackingId;
    }

    /**
     * Sends every tracker URL whose type matches the event, through trackUrl's de-duplication.
     */
    private void trackEvent(final Ad.TrackingEventType event) {
        final AdInfo layout = sizedAd.get();
        if (layout == null) { return; }
        for (final Ad.TrackingEvent entry : trackers) {
            if (entry.type == event) {
                trackUrl(event, entry.url);
            }
        }
    }

    private void trackPlayProgress(final int timePosition) {
        final AdInfo layout = sizedAd.get();
        if (layout == null) { return; }
        final Ad creative = layout.ad.source;

        // Fires once: buildExtraParams sets pausePointTracked here because target is non-null, so
        // the next tick fails the check.
        if (creative.reportRule != null
                && creative.reportRule.target != null
                && creative.reportRule.target.type == Ad.ReportRule.ReportType.AT_MS
                && !pausePointTracked
                && creative.reportRule.target.delay != null
                && timePosition > creative.reportRule.target.delay) {
            final Ad.ReportRule vt = creative.reportRule;
            Map<String, String> extraParams = buildExtraParams(vt, true);
            adLogger.reportImpression(layout.ad, layout.format, adKey, slotId, layout.loadTime,
                    soundEnabled.get(), timePosition, TrackingEventType.PLAY_TIME, getPlayMode(),
                    extraParams);
        }

        // Quarter points use source.priority; with priority 8000, VT_25 fires after 2000. trackUrl
        // drops the repeats on later ticks.
        for (final Ad.TrackingEvent entry : trackers) {
            if ((entry.type == Ad.TrackingEventType.VT_25 && timePosition > 1 * creative.priority / 4)
                    || (entry.type == Ad.TrackingEventType.VT_50 && timePosition > 2 * creative.priority / 4)
                    || (entry.type == Ad.TrackingEventType.VT_75 && timePosition > 3 * creative.priority / 4)
                    || (entry.type == Ad.TrackingEventType.TIME_IN_MS && entry.value != null && timePosition > entry.value)) {
                trackUrl(entry.type, entry.url);
            }
        }

        // Tracker quartiles use a strict comparison and one-shot flags, so a tick exactly at 2000
        // out of 8000 does not send FIRST_QUARTILE.
        if (hasPlayer()) {
            if (timePosition > 1 * creative.priority / 4 && !firstQuartileSent) {
                firstQuartileSent = true;
                sendPlayerEvent(MoatBridge.MoatAdEventType.AD_EVT_FIRST_QUARTILE, timePosition);
            }
            if (timePosition > 2 * creative.priority / 4 && !midPointSent) {
                midPointSent = true;
                sendPlayerEvent(MoatBridge.MoatAdEventType.AD_EVT_MID_POINT, timePosition);
            }
            if (timePosition > 3 * creative.priority / 4 && !thirdQuartileSent) {
                thirdQuartileSent = true;
                sendPlayerEvent(MoatBridge.MoatAdEventType.AD_EVT_THIRD_QUARTILE, timePosition);
            }
        }
    }

    private void trackUrl(Ad.TrackingEventType event, String trackerUrl) {
        if (immediateEvents.contains(event)) {
            adLogger.reportClick(trackerUrl);
            return;
        }

        if (!sentTrackingUrls.containsKey(event)) {
            sentTrackingUrls.put(event, new HashSet<String>());
        }
        // Set.add returns false for a URL already sent for this event, so it is not sent twice.
        if (sentTrackingUrls.get(event).add(trackerUrl)) {
            adLogger.reportClick(trackerUrl);
        }
    }

    @Nullable
    final Ad.AdContent getCurrentAdInfo() {
        AdInfo layout = sizedAd.get();
        return layout == null ? null : AdConfigUtils.findCreative(layout.ad, slotId);
    }

    /**
     * Reports the error, closes the ad at the view's position (0 without a view), then tells
     * adStorage which resource failed.
     */
    @Override
    public final void onInaccessibleResource(ResourceSession uniquePacket, CacheEntry creative, AdErrorType errorType) {
        AdOverlayView view = adView.get();
        onError(errorType, view != null ? view.getCurrentPosition() : 0, "onInaccessibleResourceFound");
        // Close attached view.
        onClose(view != null ? view.getCurrentPosition() : 0);
        adStorage.onInaccessibleResource(uniquePacket, creative, errorType);
    }

    @NonNull
    Map<String, String> buildExtraParams(@Nullable Ad.ReportRule videoTracking, boolean isVtOrPp) {
        Map<String, String> extraParams = new HashMap<>();
        if (videoTracking == null) {
            return extraParams;
        }
        if (!pausePointTracked && videoTracking.target != null && isVtOrPp) {
            pausePointTracked = true;
            extraParams.put("pp", videoTracking.target.url);
        }
        return extraParams;
    }

    private boolean hasPlayer() {
        return player != null;
    }

    /**
     * Captures sizedAd when it is created and runs later on the main thread; it returns early
     * while the view or its content player is missing, leaving player null.
     */
    private Runnable createPlayerTask() {
        final AdInfo layout = this.sizedAd.get();
        return new Action() {
            @Override
            final void execute() {
                if (layout.ad.source == null
                        || layout.ad.source.action == null
                        || layout.ad.source.action.spec == null) {
                    return;
                }

                AdOverlayView av = adView.get();

                // the player can only be created once the overlay view and its content player exist
                if (av == null) {
                    return;
                }
                if (av.getPlayer() == null) {
                    return;
                }

                final Ad.ActionSpec config = layout.ad.source.action.spec;
                try {
                    final MoatBridge.MoatFactory factory = MoatBridge.MoatFactory.create();
                    FiveAdController.this.player = factory.createTracker(new MoatBridge.ReactiveVideoTracker(config.name));

                    Map<String, String> params = new HashMap<>();
                    for (Ad.KeyValue moatParam : config.params) {
                        String key = resolveMacros(moatParam.key);
                        String value = resolveMacros(moatParam.value);
                        params.put(key, value);
                    }

                    // Uses the view's duration when it is positive, and source.priority otherwise.
                    final Integer duration = av.duration > 0 ? Integer.valueOf(av.duration) : layout.ad.source.priority;
                    FiveAdController.this.player.trackVideoAd(params, duration, av);

                    if (config.event == Ad.LoadEvent.Impression) {
                        sendPlayerEvent(MoatBridge.MoatAdEventType.AD_EVT_START, null);
                    }
                } catch (ReflectionException e) {
                    // Moat tracking is skipped on failure, and the tracker is created anew later
                    FiveAdController.this.player = null;
                }
            }
        };
    }

    /**
     * Strings without "{{" are returned unchanged; with campaignId 12, "c={{CAMPAIGN_ID}}" becomes
     * "c=12", and placeholders not listed here stay as they are.
     */
    private String resolveMacros(String original) {
        if (!original.contains("{{")) {
            return original;
        }
        AdInfo layout = sizedAd.get();
        return original
                .replace("{{CAMPAIGN_ID}}", Integer.toString(layout.ad.source.attributes.campaignId))
                .replace("{{CREATIVE_ID}}", Integer.toString(layout.ad.source.attributes.creativeId))
                .replace("{{APP_ID}}", AppEnvironment.getInstance().components.config.appId)
                .replace("{{SLOT_ID}}", slotId);
    }

    private void sendPlayerEvent(final MoatBridge.MoatAdEventType eventType, int timePosition) {
        sendPlayerEvent(eventType, Integer.valueOf(timePosition));
    }

    /**
     * Dispatches only on the main thread; calls from other threads post themselves there. A null
     * position sends an event without a time.
     */
    private void sendPlayerEvent(final MoatBridge.MoatAdEventType eventType, @Nullable final Integer timePosition) {
        if (player == null) { return; }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                final MoatBridge.MoatAdEvent event = timePosition != null
                        ? new MoatBridge.MoatAdEvent(eventType, timePosition)
                        : new MoatBridge.MoatAdEvent(eventType);
                player.dispatchEvent(event);
            } catch (ReflectionException ignored) {
                // the event is dropped
            }
        } else {
            // re-dispatch on the main thread
            mainHandler.post(new Action() {
                @Override
                final void execute() {
                    sendPlayerEvent(eventType, timePosition);
                }
            });
        }
    }

    /**
     * Reports the viewer's answer to an HTML creative's question ("ch").
     */
    void onAnswer(int position, int answer) {
        AdInfo layout = sizedAd.get();
        if (layout == null) {
            onError(AdErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on onAnswer()");
            return;
        }
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("ch", String.valueOf(answer));
        adLogger.reportImpression(layout.ad, layout.format, adKey, slotId, layout.loadTime,
                soundEnabled.get(), position, TrackingEventType.QUESTIONNAIRE,
                ScreenMode.NORMAL, extraParams);
    }

    /**
     * Sends a REDIRECT beacon without extra parameters; RedirectRunnable calls it for BEACON mode
     * and before opening an app URL.
     */
    void sendRedirectBeacon(int position) {
        AdInfo layout = sizedAd.get();
        if (layout == null) {
            onError(AdErrorType.ASSERTION_ERROR, position, TAG + ": sizedAd is null on sendRedirectBeacon()");
            return;
        }
        Map<String, String> extraParams = null;
        adLogger.reportImpression(layout.ad, layout.format, adKey, slotId, layout.loadTime,
                soundEnabled.get(), position, TrackingEventType.REDIRECT,
                ScreenMode.NORMAL, extraParams);
    }

    /**
     * Starts the given intent from the stored context when it runs; posted through AppEnvironment
     * for the fixed-app-id click path.
     */
    static final class StartActivityTask extends Action {
        final Intent intent;
        final Context activity;

        StartActivityTask(Context activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        @Override
        final void execute() {
            activity.startActivity(intent);
        }
    }
}
