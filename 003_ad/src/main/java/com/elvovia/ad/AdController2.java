package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ViewGroup;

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

/**
 * Runs one ad slot from load to close and sends its beacons, tracker URLs and viewability events.
 * State moves NOT_LOADED, LOADING, LOADED, SHOWING, CLOSED. reportError can move it to ERROR from
 * any state. The state field is read and written only under stateLock.
 */
class AdController2 implements PlayerEventListener, AdEventListener {
    @NonNull
    final Handler mainHandler;
    /**
     * Shared one-shot flag: the "pp" parameter goes out at most once per controller, whether the
     * impression, view-through, click or AT_MS path sends it first (see buildParams).
     */
    private boolean ppSent;
    private boolean viewThroughSent;
    private boolean vimpSent;
    /**
     * Indexed by quarter number 1..3 in onPageStarted; each set entry means that quarter's
     * PLAY_TIME beacon has been sent.
     */
    private final boolean[] quartileSent;
    @NonNull
    final String slotId;
    @Nullable
    private final AdView adView;
    @NonNull
    final AtomicReference<ImageAdView> playerRef = new AtomicReference<>(null);
    private final AtomicReference<CallbackDispatcher> listenerRef = new AtomicReference<>(null);
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    final AtomicReference<AdInfo> sizedAdRef = new AtomicReference<>(null);
    private FiveAdState state = FiveAdState.NOT_LOADED;
    /**
     * Counts recovery attempts since the last onProgress; onProgress resets it to 0.
     */
    private AtomicInteger recoveryAttempts = new AtomicInteger(0);
    /**
     * True while a delayed recovery is scheduled, so errors arriving meanwhile do not schedule
     * another.
     */
    private AtomicBoolean recovering = new AtomicBoolean(false);
    private ViewabilityBridge.Tracker mediaTracker;
    /**
     * One-shot flags for the viewability quartile events. They are kept apart from quartileSent,
     * which only gates beacons.
     */
    private boolean firstQuartileSent;
    private boolean midpointSent;
    private boolean thirdQuartileSent;
    @Nullable
    FullScreenAdController fullScreenAd;
    @Nullable
    private ErrorCode lastError;
    @Nullable
    private ListenerSetter adSession;
    @NonNull
    private static final String TAG = AdController2.class.getName();
    /**
     * Filled by onAdLoaded from the ad's trackers and video tracking list, then scanned on every
     * fireEvent and progress tick.
     */
    private final List<Ad.TrackerEntry> adTrackers = new ArrayList<>();
    /**
     * Trackers for these events are sent every time the event happens. All other events send each
     * URL at most once (see trackersFired).
     */
    private final Set<Ad.TrackerEvent> asyncTrackers = new HashSet<>(Arrays.asList(Ad.TrackerEvent.CLICK_BEACON, Ad.TrackerEvent.REWIND, Ad.TrackerEvent.PAUSE, Ad.TrackerEvent.RESUME));
    /**
     * For each non-repeating event, the URLs already sent. This keeps VT_25 and similar trackers
     * to one send even though every progress tick checks them.
     */
    private EnumMap<Ad.TrackerEvent, Set<String>> trackersFired = new EnumMap<>(Ad.TrackerEvent.class);
    private final Object stateLock = new Object();
    final boolean useWebRedirect;
    @NonNull
    final RequestId adRequest;
    @NonNull
    final AdController beaconSender;
    @NonNull
    private final AdEventScheduler eventDispatcher;
    @NonNull
    private final AtomicReference<ErrorCode> pendingError;
    @NonNull
    final AdCache settingsStore;
    @NonNull
    final Context context;
    @NonNull
    private final AdAssets appConfig;
    @NonNull
    final AdUrlBuilder urlBuilder;

    AdController2(@NonNull Context context,
                  @NonNull AdAssets appConfig,
                  @NonNull String slotId,
                  @Nullable AdView adView,
                  @NonNull AdCache settingsStore,
                  @NonNull AdUrlBuilder urlBuilder,
                  @NonNull AdController beaconSender,
                  @NonNull AdEventScheduler eventDispatcher,
                  @NonNull AtomicReference<ErrorCode> pendingError,
                  boolean useWebRedirect) {
        this.ppSent = false;
        this.viewThroughSent = false;
        this.vimpSent = false;
        this.quartileSent = new boolean[]{false, false, false, false};
        this.mediaTracker = null;
        this.firstQuartileSent = false;
        this.midpointSent = false;
        this.thirdQuartileSent = false;
        this.fullScreenAd = null;
        this.lastError = null;
        this.context = context;
        this.appConfig = appConfig;
        this.slotId = slotId;
        this.adView = adView;
        this.settingsStore = settingsStore;
        this.urlBuilder = urlBuilder;
        this.beaconSender = beaconSender;
        this.eventDispatcher = eventDispatcher;
        this.pendingError = pendingError;
        this.useWebRedirect = useWebRedirect;
        // Built once, so every beacon from this controller carries the same request id.
        this.adRequest = new RequestId(SdkContext.getInstance().runtime.config.appId, slotId);
        // Viewability calls and deferred UI work are posted here.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    void setListener(@NonNull CallbackDispatcher listenerRefdispatcher) {
        this.listenerRef.set(listenerRefdispatcher);
    }

    /**
     * Loads, updates and saves the stored settings under stateLock so two toggles through this
     * controller cannot interleave. With nothing stored yet, it starts from fresh settings. The
     * new value is then applied to the running ad.
     */
    void saveSoundSetting(boolean on) {
        synchronized (this.stateLock) {
            AdSettings soundSetting = this.settingsStore.loadSettings();
            if (soundSetting == null) {
                soundSetting = new AdSettings();
            }

            soundSetting.soundSetting = on ? Ad.FitMode.ENABLED : Ad.FitMode.DISABLED;
            this.settingsStore.saveSettings(soundSetting);
        }

        this.updateSound(on);
    }

    /**
     * The flag is recorded even with no player attached; attachPlayer applies it later. The
     * viewability volume is sent only once a tracker exists.
     */
    void updateSound(final boolean on) {
        ImageAdView currentPlayer = this.playerRef.get();
        this.soundEnabled.set(on);
        if (currentPlayer != null) {
            currentPlayer.setSoundEnabled(on);
        }

        if (this.isMediaTrackingActive()) {
            final Double volume = on ? ViewabilityBridge.AdEvent.VOLUME_ON : ViewabilityBridge.AdEvent.VOLUME_OFF;
            ViewabilityBridge.call("sound toggle to: " + volume, new ViewabilityBridge.ReflectionCall() {
                @Override
                public void run() throws ReflectionException {
                    AdController2.this.mediaTracker.setPlayerVolume(volume);
                }
            });
        }
    }

    @Nullable AdInfo getSizedAd() {
        return this.sizedAdRef.get();
    }

    public FiveAdState getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }

    void disablePlayer() {
        ImageAdView player = this.playerRef.get();
        if (player != null) {
            player.setVisible(false);
        }

    }

    void enablePlayer() {
        ImageAdView player = this.playerRef.get();
        if (player != null) {
            player.setVisible(true);
        }

    }

    /**
     * With no player, it replays from 0 with a REPLAY beacon. Otherwise the player is reset and
     * replayed from its current position. Its earlier visibility is reapplied once it reports
     * ready.
     */
    void restoreAd() {
        ImageAdView player = this.playerRef.get();
        if (player == null) {
            this.replay(0, true);
        } else {
            final boolean wasVisible = player.resetState();
            ImageAdView.ReadyListener listener = new ImageAdView.ReadyListener() {
                @Override
                public void onReady(ImageAdView readyPlayer) {
                    readyPlayer.setVisible(wasVisible);
                }
            };
            player.readyListener.set(listener);
            this.replay(player.getCurrentPosition(), true);
        }

    }

    /**
     * Does nothing until onAdLoaded has stored an ad, so the player is not kept. OnLoad-triggered
     * viewability tracking is handed to the player as a pending action rather than started here.
     * It is created only if the bridge is available and no tracker exists yet.
     */
    void attachPlayer(@NonNull ImageAdView player) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if(sizedAd == null) return;

        this.playerRef.set(player);
        adSession = new ListenerSetter(player);
        player.setSoundEnabled(this.soundEnabled.get());
        if (this.adView != null) {
            this.adSession.setListener(this.adView);
        }

        player.applyAudioSettings();
        Runnable mediaTrackingTask = null;
        if (ViewabilityBridge.getStatus() == BridgeStatus.AVAILABLE
                && !this.isMediaTrackingActive()
                && sizedAd.content.ad.viewabilityTracking != null
                && sizedAd.content.ad.viewabilityTracking.playback != null
                && sizedAd.content.ad.viewabilityTracking.playback.trigger == Ad.TriggerKind.OnLoad) {
            mediaTrackingTask = this.createTrackingTask();
        }

        player.setPendingAction(mediaTrackingTask);
        this.eventDispatcher.register(sizedAd.content, this, new ConstantProviderB());
    }

    /**
     * Returns true only when the caller should go on loading. A global pending error is reported
     * first, ahead of the state check, which leaves the state at ERROR. A second call fails with
     * INVALID_STATE.
     */
    boolean startLoad() {
        ErrorCode errorCode = this.pendingError.get();
        if (errorCode != null) {
            this.reportError(errorCode, 0, (String) null);
            return false;
        } else {
            if (this.settingsStore.hasPendingBeacons()) {
                this.beaconSender.start3();
            }

            synchronized (this.stateLock) {
                if (this.state != FiveAdState.NOT_LOADED) {
                    this.reportError(ErrorCode.INVALID_STATE, 0, (String) null);
                    return false;
                }

                // LOADING is set before the OS check, so an unsupported OS still ends in ERROR,
                // never back in NOT_LOADED.
                this.state = FiveAdState.LOADING;
            }

            if (Build.VERSION.SDK_INT < 14) {
                this.reportError(ErrorCode.UNSUPPORTED_OS_VERSION, 0, (String) null);
                return false;
            } else {
                boolean soundEnabled = SdkContext.getInstance().isSoundEnabled();
                this.updateSound(soundEnabled);
                return true;
            }
        }
    }

    @NonNull
    PlayMode getScreenMode() {
        return this.isFullScreen() ? PlayMode.FULL_SCREEN : PlayMode.NORMAL;
    }

    /**
     * Trackers are stored before the state check, so an ERROR tracker fired by a failed check can
     * already use them. The "laa" parameter is present only when laa is true.
     */
    void onAdLoaded(@NonNull AdInfo ad, boolean laa) {
        this.sizedAdRef.set(ad);
        if (ad.content.ad.trackers != null) {
            this.adTrackers.addAll(ad.content.ad.trackers);
        }

        if (ad.content.ad.videoTracking != null && ad.content.ad.videoTracking.trackingList != null) {
            this.adTrackers.addAll(ad.content.ad.videoTracking.trackingList);
        }

        synchronized (this.stateLock) {
            if (this.state != FiveAdState.LOADING) {
                this.reportError(ErrorCode.INVALID_STATE, 0, (String) null);
                return;
            }

            this.state = FiveAdState.LOADED;
        }

        Map<String, String> e = new HashMap<>();
        if (laa) {
            e.put("laa", "1");
        }

        this.beaconSender.reportImpression(ad.content, ad.adFormat, this.adRequest, this.slotId, ad.loadTime, this.soundEnabled.get(), 0, BeaconType.LOAD, this.getScreenMode(), e);
        this.fireEvent(Ad.TrackerEvent.LOADED);
        CallbackDispatcher cb = this.listenerRef.get();
        if (cb != null) {
            cb.notifyLoaded();
        }

    }

    /**
     * Always moves to ERROR, whatever the current state. A global pending error overrides the
     * given code in both the beacon and the listener callback. The custom message still comes from
     * the caller.
     */
    void reportError(@NonNull ErrorCode errorCodeDetail, @Nullable Integer pos, @Nullable String customMessage) {
        synchronized (this.stateLock) {
            this.state = FiveAdState.ERROR;
        }

        String message = "error: " + errorCodeDetail + ", " + customMessage;
        ErrorCode errorCode = this.pendingError.get();
        ErrorCode value;
        if (errorCode != null) {
            value = errorCode;
        } else {
            value = errorCodeDetail;
        }

        AdInfo ad = this.sizedAdRef.get();
        this.beaconSender.reportAdRequest(this.adRequest, this.slotId, value, customMessage, ad != null ? ad.content : null, ad != null ? ad.adFormat : null, ad != null ? Long.valueOf(ad.loadTime) : null, Boolean.valueOf(this.soundEnabled.get()), pos);
        this.fireEvent(Ad.TrackerEvent.ERROR);
        // Ads with video tracking record a tracked view even on error, unless released.
        if (ad != null && ad.content.ad.videoTracking != null && !ad.released) {
            this.settingsStore.recordTrackedView(ad.content.ad.adId);
        }

        CallbackDispatcher cb = this.listenerRef.get();
        if (cb != null) {
            cb.notifyError(ErrorCode.toPublicErrorCode(value));
        }

    }

    /**
     * Click trackers fire on the calling thread. Building and opening the redirect runs on a new
     * thread in ClickTask. Listener, sound flag and slot are captured now, so later changes do not
     * affect this click.
     */
    void onClick2(final int pos) {
        if (this.sizedAdRef.get() == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onClick()");
        } else {
            AdInfo sizedAd = this.sizedAdRef.get();
            if (sizedAd == null) {
                this.reportError(ErrorCode.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onClick()");
            } else {
                CallbackDispatcher dispatcher = this.listenerRef.get();
                boolean soundEnabled = this.soundEnabled.get();
                String slotId = this.slotId;
                Ad.VideoTracking videoTracking = sizedAd.content.ad.videoTracking;
                this.fireEvent(Ad.TrackerEvent.CLICK_BEACON);
                ClickTask task = new ClickTask(this, videoTracking, slotId, sizedAd, soundEnabled, pos, dispatcher);
                (new Thread(task)).start();
            }
        }
    }

    void startActivity(@NonNull Intent intent) {
        this.context.startActivity(intent);
    }

    /**
     * Accepted only from LOADED, SHOWING or ERROR, so a second close reports INVALID_STATE. Since
     * reportError sets ERROR, an error followed by a close always tears down.
     */
    void onClose2(int pos) {
        synchronized (this.stateLock) {
            if (this.state != FiveAdState.LOADED && this.state != FiveAdState.SHOWING && this.state != FiveAdState.ERROR) {
                this.reportError(ErrorCode.INVALID_STATE, pos, (String) null);
                return;
            }

            this.state = FiveAdState.CLOSED;
        }

        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onClose()");
        } else {
            this.eventDispatcher.register(sizedAd.content, this, new ConstantProviderA());
            this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.CLOSE, this.getScreenMode(), (Map) null);
            this.fireEvent(Ad.TrackerEvent.CLOSE);
            this.sendMediaEvent(ViewabilityBridge.EventType.AD_EVT_STOPPED, pos);
            // getAndSet makes sure only one caller destroys the player.
            ImageAdView player = this.playerRef.getAndSet((ImageAdView) null);
            if (player != null) {
                player.destroy();
            }

            // The parent is captured before removal so it can still be relaid out afterwards.
            ViewGroup parent = null;
            if (this.adView != null) {
                parent = (ViewGroup) this.adView.getParent();
            }

            ViewUtils.removeFromParent(this.adView);
            if (parent != null) {
                parent.requestLayout();
            }

            CallbackDispatcher cb = this.listenerRef.get();
            if (cb != null) {
                cb.notifyClose();
            }

            // mediaTracker is not cleared here, so isMediaTrackingActive stays true after close.
            if (this.isMediaTrackingActive()) {
                ViewabilityBridge.call("stop tracking", new ViewabilityBridge.ReflectionCall() {
                    @Override
                    public void run() throws ReflectionException {
                        AdController2.this.mediaTracker.stopTracking();
                    }
                });
            }

        }
    }

    /**
     * Allowed only from LOADED, and it moves to SHOWING.
     */
    @Override
    public final void onStart() {
        synchronized (this.stateLock) {
            if (this.state != FiveAdState.LOADED) {
                this.reportError(ErrorCode.INVALID_STATE, 0, (String) null);
                return;
            }

            this.state = FiveAdState.SHOWING;
        }

        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, 0, TAG + ": sizedAd is null on onStart()");
        } else {
            // loadTime is overwritten with the show time, so every later beacon reports time from
            // the start of showing.
            sizedAd.loadTime = System.currentTimeMillis();
            Ad.VideoTracking bti = sizedAd.content.ad.videoTracking;
            boolean canTrack = bti != null && bti.trigger != null && bti.trigger.kind == Ad.VideoTracking.TrackingKind.IMPRESSION;
            Map<String, String> params = this.buildParams(bti, canTrack);
            this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), 0, BeaconType.IMPRESSION, this.getScreenMode(), params);
            this.fireEvent(Ad.TrackerEvent.IMPRESSION);
            // Ads with video tracking record a tracked view. Other ads count a view here only when
            // their view type is IMPRESSION. Released ads skip both and skip the flush.
            if (!sizedAd.released) {
                if (bti != null) {
                    this.settingsStore.recordTrackedView(sizedAd.content.ad.adId);
                } else if (sizedAd.content.ad.viewType == ViewType.IMPRESSION) {
                    this.settingsStore.recordView(sizedAd.content.ad.adId);
                }

                this.beaconSender.start3();
            }

            CallbackDispatcher cb = this.listenerRef.get();
            if (cb != null) {
                cb.notifyStart();
            }

            // With an Impression trigger, the tracker is created now and its task sends
            // AD_EVT_START itself. With other triggers, START goes straight out, and is dropped if
            // no tracker exists yet.
            if (ViewabilityBridge.getStatus() == BridgeStatus.AVAILABLE && sizedAd.content.ad.viewabilityTracking != null && sizedAd.content.ad.viewabilityTracking.playback != null) {
                if (sizedAd.content.ad.viewabilityTracking.playback.trigger == Ad.TriggerKind.Impression) {
                    if (!this.isMediaTrackingActive()) {
                        this.mainHandler.post(this.createTrackingTask());
                    }
                } else {
                    this.sendMediaEventInternal(ViewabilityBridge.EventType.AD_EVT_START, (Integer) null);
                }
            }

        }
    }

    /**
     * Reported as a pause: PAUSE beacon, PAUSE trackers, AD_EVT_PAUSED and notifyPause.
     */
    @Override
    public final void onPageCancelled(int pos) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onPause()");
        } else {
            this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.PAUSE, this.getScreenMode(), (Map) null);
            this.fireEvent(Ad.TrackerEvent.PAUSE);
            this.sendMediaEvent(ViewabilityBridge.EventType.AD_EVT_PAUSED, pos);
            CallbackDispatcher cb = this.listenerRef.get();
            if (cb != null) {
                cb.notifyPause();
            }

        }
    }

    /**
     * Reported as a resume: RESUME beacon, RESUME trackers, AD_EVT_PLAYING and notifyResume.
     */
    @Override
    public final void onPageFailed(int pos) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onResume()");
        } else {
            this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.RESUME, this.getScreenMode(), (Map) null);
            this.fireEvent(Ad.TrackerEvent.RESUME);
            this.sendMediaEvent(ViewabilityBridge.EventType.AD_EVT_PLAYING, pos);
            CallbackDispatcher cb = this.listenerRef.get();
            if (cb != null) {
                cb.notifyResume();
            }

        }
    }

    /**
     * Called on each progress tick with the playback position in ms.
     */
    @Override
    public final void onPageStarted(int pos) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onUpdate()");
        } else {
            ErrorCode currentError = this.pendingError.get();
            // lastError keeps a pending error from being reported again on every tick. It is
            // reported again only after it changes, including cleared and then set again.
            if (currentError != null && this.lastError != currentError) {
                this.reportError(currentError, pos, (String) null);
            }

            this.lastError = currentError;
            // Only the UI progress is clamped to the duration; beacons carry the raw position.
            final int pos_s = Math.min(pos, sizedAd.content.ad.durationMs);
            // Fires once, on the first tick at or past a positive threshold. For example, with a
            // threshold of 2000, the first tick with pos ≥ 2000 sends it.
            if (sizedAd.content.ad.vimpThreshold != null && sizedAd.content.ad.vimpThreshold > 0L && (long) pos >= sizedAd.content.ad.vimpThreshold && !this.vimpSent) {
                this.vimpSent = true;
                this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.VIMP, this.getScreenMode(), (Map) null);
                this.beaconSender.start3();
            }
            // Quartile beacons are only for ads of 10 s or longer. With durationMs 20000, the
            // marks are 5000, 10000 and 15000 (≥). After a seek, several can fire on one tick.
            if (sizedAd.content.ad.durationMs >= 10000) {
                for (int i = 1; i < 4; ++i) {
                    if (pos >= i * sizedAd.content.ad.durationMs / 4 && !this.quartileSent[i]) {
                        this.quartileSent[i] = true;
                        this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.PLAY_TIME, this.getScreenMode(), (Map) null);
                    }
                }
            }

            if (this.adView != null) {
                this.adView.onPlaybackProgress(pos_s, sizedAd.content.ad.durationMs);
            }

            if (this.fullScreenAd != null) {
                this.fullScreenAd.onPlaybackProgress(pos_s, sizedAd.content.ad.durationMs);
            }

            // The tracker and viewability quartiles below use a strict >, while the beacons above
            // use ≥.
            this.trackProgress(pos);
            this.eventDispatcher.register(sizedAd.content, this, new ConstantProviderC(pos));
        }
    }

    /**
     * Can run again after a replay. The VIEW_THROUGH beacon and VT_100 trackers go out once. View
     * recording, secondary view, listener callback and the replay decision happen on every call.
     */
    @Override
    public void onViewThrough(int pos) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onViewThrough()");
            return;
        }

        Ad.VideoTracking bti = sizedAd.content.ad.videoTracking;
        boolean canTrack = bti != null && bti.trigger != null && bti.trigger.kind == Ad.VideoTracking.TrackingKind.VIEW_THROUGH;
        Map<String, String> params = this.buildParams(bti, canTrack);
        if (!this.viewThroughSent) {
            this.viewThroughSent = true;
            this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.VIEW_THROUGH, this.getScreenMode(), params);
            this.fireEvent(Ad.TrackerEvent.VT_100);
        }

        int viewType = sizedAd.content.ad.viewType;
        // viewType 0 is counted like VIEW_THROUGH and COMPLETION.
        if ((viewType == 0 || viewType == ViewType.VIEW_THROUGH || viewType == ViewType.COMPLETION) && !sizedAd.released) {
            this.settingsStore.recordView(sizedAd.content.ad.adId);
            this.beaconSender.start3();
        }

        if (this.isFullScreen() && this.fullScreenAd != null) {
            this.fullScreenAd.showSecondaryView();
        }

        CallbackDispatcher cb = this.listenerRef.get();
        if (cb != null) {
            cb.notifyViewThrough();
        }

        Ad.AdContent creative = this.findContent();
        // A missing creative or completion config means no replay.
        Ad.AdContent.ReplayMode replayMode = creative != null && creative.completion != null ? creative.completion.action : Ad.AdContent.ReplayMode.NONE;
        switch (replayMode) {
            case REPLAY_WITH_BEACON:
                this.replay(pos, true);
                break;
            case REPLAY_WITHOUT_BEACON:
                this.replay(pos, false);
                break;
            default:
                break;
        }

        this.sendMediaEventInternal(ViewabilityBridge.EventType.AD_EVT_COMPLETE, (Integer) null);
        this.eventDispatcher.register(sizedAd.content, this, new ViewThroughEvent());
    }

    /**
     * Recovery is tried only when a player exists and the loaded ad is released. Any other error
     * reports MOVIE_PLAYER_ERROR and closes.
     */
    @Override
    public final void onPlayerError(final int pos, final PlayerException exception) {
        final long timestamp = System.currentTimeMillis();
        final ImageAdView player = this.playerRef.get();
        AdInfo sizedAd = this.sizedAdRef.get();
        if (player != null && sizedAd != null && sizedAd.released) {
            // While a recovery is scheduled, further errors are dropped and not counted as
            // attempts.
            if (!this.recovering.compareAndSet(false, true)) {
                String waitMessage = "wait recovery: exc=" + exception + ", ts=" + timestamp;
                return;
            }

            // Attempts 0..4 retry. The next error without an onProgress between aborts. The
            // counter keeps rising, so every error after that also aborts until onProgress resets
            // it.
            final int attempt = this.recoveryAttempts.getAndIncrement();
            if (attempt < 5) {
                String tryMessage = "try recovery: try=" + attempt + ", exc=" + exception + ", ts=" + timestamp;
                // The STALLED beacon and stall callback go out only on the first attempt.
                if (attempt == 0) {
                    this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.STALLED, this.getScreenMode(), (Map) null);
                    CallbackDispatcher cb = this.listenerRef.get();
                    if (cb != null) {
                        cb.notifyStall();
                    }
                }

                // retries back off exponentially: 2s, 4s, 8s, ...
                this.mainHandler.postDelayed(new Action() {
                    @Override
                    void execute() {
                        // Cleared before recover() so an error raised by the recovery itself can
                        // schedule the next attempt.
                        AdController2.this.recovering.set(false);
                        if (!player.isRecovering() && !player.isPreparing()) {
                            String startMessage = "start recovery: try=" + attempt + ", exc=" + exception + ", ts=" + timestamp;
                            player.recover();
                            return;
                        }

                        String busyMessage = "already recovering: try=" + attempt + ", exc=" + exception + ", ts=" + timestamp;
                    }
                }, (long) (1000.0 * Math.pow(2.0, attempt + 1)));
                return;
            }

            String abortMessage = "abort recovery: try=" + attempt + ", exc=" + exception + ", ts=" + timestamp;
            this.recovering.set(false);
            this.reportError(ErrorCode.MOVIE_PLAYER_ERROR_CONTENT_PLAYER, pos, (String) null);
            return;
        }

        // reportError sets ERROR first, which onClose2 accepts, so the close goes ahead from any
        // state.
        this.reportError(ErrorCode.MOVIE_PLAYER_ERROR, pos, TAG + ": exc=" + exception);
        this.onClose2(player != null ? player.getCurrentPosition() : 0);
    }

    /**
     * A non-zero count means playback resumed after recovery. RECOVERED is sent once, and the
     * counter resets for the next stall.
     */
    @Override
    public final void onProgress(final int pos) {
        AdInfo sizedAd = this.getSizedAd();
        int count = this.recoveryAttempts.getAndSet(0);
        if (count > 0 && sizedAd != null) {
            this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.RECOVERED, this.getScreenMode(), (Map) null);
            CallbackDispatcher cb = this.listenerRef.get();
            if (cb != null) {
                cb.notifyRecovered();
            }

        }
    }

    void sendRedirectBeacon(int pos) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on sendRedirectBeacon()");
        } else {
            this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.REDIRECT, this.getScreenMode(), (Map) null);
        }
    }

    /**
     * pos only labels the beacon. The player restarts from the beginning, and viewability is told
     * playback is at 0.
     */
    private void replay(int pos, boolean sendBeacon) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onReplay()");
        } else {
            if (sendBeacon) {
                this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.REPLAY, this.getScreenMode(), (Map) null);
                this.fireEvent(Ad.TrackerEvent.REWIND);
            }

            this.sendMediaEvent(ViewabilityBridge.EventType.AD_EVT_PLAYING, 0);
            ImageAdView currentAdView = this.playerRef.get();
            if (currentAdView != null) {
                currentAdView.restart();
            }

            CallbackDispatcher cb = this.listenerRef.get();
            if (cb != null) {
                cb.notifyReplay();
            }

        }
    }

    void onAnswer2(int pos, int answer) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(ErrorCode.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onAnswer()");
        } else {
            Map<String, String> map = new HashMap();
            map.put("ch", String.valueOf(answer));
            this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.QUESTIONNAIRE, this.getScreenMode(), map);
        }
    }

    @Nullable String getTargetUrl() {
        AdInfo sizedAd = this.sizedAdRef.get();
        return sizedAd == null ? null : sizedAd.content.ad.landingUrl;
    }

    /**
     * Sends every stored tracker URL for the event. Does nothing before an ad is loaded.
     */
    private void fireEvent(Ad.TrackerEvent event) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            return;
        }

        for (final Ad.TrackerEntry tracker : adTrackers) {
            if (tracker.event == event) {
                this.sendTracker(event, tracker.url);
            }
        }

    }

    private void trackProgress(int pos) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            return;
        }

        Ad ad = sizedAd.content.ad;
        Ad.VideoTracking bti = ad.videoTracking;
        // AT_MS sends the "pp" beacon once, on the first tick past thresholdMs. If another path
        // already sent "pp", it never fires.
        if (bti != null && bti.trigger != null && bti.trigger.kind == Ad.VideoTracking.TrackingKind.AT_MS && !this.ppSent && bti.trigger.thresholdMs != null && pos > bti.trigger.thresholdMs) {
            Map<String, String> params = this.buildParams(bti, true);
            this.beaconSender.reportImpression(sizedAd.content, sizedAd.adFormat, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, BeaconType.PLAY_TIME, this.getScreenMode(), params);
        }

        // Checked on every tick. Repeats are suppressed in sendTracker. With durationMs 8000,
        // VT_25 is due once pos > 2000.
        for (Ad.TrackerEntry entry : adTrackers) {
            if (entry.event == Ad.TrackerEvent.VT_25 && pos > 1 * ad.durationMs / 4
                    || entry.event == Ad.TrackerEvent.VT_50 && pos > 2 * ad.durationMs / 4
                    || entry.event == Ad.TrackerEvent.VT_75 && pos > 3 * ad.durationMs / 4
                    || entry.event == Ad.TrackerEvent.TIME_IN_MS && entry.timeMs != null && pos > entry.timeMs) {
                this.sendTracker(entry.event, entry.url);
            }
        }

        // Viewability quartiles go out only once a tracker exists, each at most once.
        if (this.isMediaTrackingActive()) {
            if (pos > 1 * ad.durationMs / 4 && !this.firstQuartileSent) {
                this.firstQuartileSent = true;
                this.sendMediaEvent(ViewabilityBridge.EventType.AD_EVT_FIRST_QUARTILE, pos);
            }

            if (pos > 2 * ad.durationMs / 4 && !this.midpointSent) {
                this.midpointSent = true;
                this.sendMediaEvent(ViewabilityBridge.EventType.AD_EVT_MID_POINT, pos);
            }

            if (pos > 3 * ad.durationMs / 4 && !this.thirdQuartileSent) {
                this.thirdQuartileSent = true;
                this.sendMediaEvent(ViewabilityBridge.EventType.AD_EVT_THIRD_QUARTILE, pos);
            }
        }

    }

    /**
     * Repeating events are always sent. Others are sent only the first time a given URL appears
     * for that event.
     */
    private void sendTracker(Ad.TrackerEvent msg, String oid) {
        if (this.asyncTrackers.contains(msg)) {
            this.beaconSender.reportClick(oid);
        } else {
            if (!this.trackersFired.containsKey(msg)) {
                this.trackersFired.put(msg, new HashSet());
            }

            Set<String> set = this.trackersFired.get(msg);
            if (set.add(oid)) {
                this.beaconSender.reportClick(oid);
            }

        }
    }

    @Nullable
    private Ad.AdContent findContent() {
        AdInfo sizedAd = this.sizedAdRef.get();
        return sizedAd == null ? null : AdConfigUtils.findCreative(sizedAd.content, this.slotId);
    }

    /**
     * Reports first, so the state becomes ERROR and the close that follows is accepted.
     */
    @Override
    public final void onInaccessibleResource(final ResourceSession session, final CacheEntry resource, final ErrorCode errorCode) {
        ImageAdView adView = this.playerRef.get();
        this.reportError(errorCode, adView != null ? adView.getCurrentPosition() : 0, "onInaccessibleResourceFound");
        this.onClose2(adView != null ? adView.getCurrentPosition() : 0);
        this.settingsStore.reportInaccessibleResource(session, resource, errorCode);
    }

    /**
     * Without a stored config response, default playback settings are used.
     */
    @NonNull
    ConfigResponse.PlaybackSettings getConfigBuilder() {
        ConfigResponse settings = this.settingsStore.getConfigResponse();
        return settings == null ? new ConfigResponse.PlaybackSettings() : settings.getSettingsFor(this.slotId);
    }

    /**
     * Enters full screen only once; while a full-screen controller exists, further requests are
     * ignored.
     */
    void startPlayerFallback(int pos) {
        if (this.fullScreenAd == null) {
            this.enterFullScreen(pos);
        }

    }

    /**
     * Does nothing unless a player, a loaded ad and a creative with click config all exist.
     */
    void enterFullScreen(final int pos) {
        final ImageAdView adView = this.playerRef.get();
        final AdInfo ad = this.sizedAdRef.get();
        final Ad.AdContent creative = this.findContent();
        if (adView != null && ad != null && creative != null && creative.clickConfig != null) {
            HtmlContentView.Callback iClickCallback = null;
            // The HTML callback is created only when a primary or secondary item carries HTML
            // content.
            if (creative.clickConfig.primary.item != null && HtmlAdDetector.containsHtml(creative.clickConfig.primary.item.htmlResource)
                    || creative.clickConfig.primary.item != null && creative.clickConfig.primary.item.scriptResource != null && HtmlAdDetector.containsHtml(creative.clickConfig.primary.item.scriptResource)
                    || creative.clickConfig.secondary.item != null && HtmlAdDetector.containsHtml(creative.clickConfig.secondary.item.htmlResource)
                    || creative.clickConfig.secondary.item != null && creative.clickConfig.secondary.item.scriptResource != null && HtmlAdDetector.containsHtml(creative.clickConfig.secondary.item.scriptResource)) {
                iClickCallback = new HtmlContentView.Callback() {
                    @Override
                    public void onClick() {
                        AdController2.this.onClick2(adView.getCurrentPosition());
                    }

                    @Override
                    public void onClose() {
                        AdController2.this.onClose2(adView.getCurrentPosition());
                    }

                    @Override
                    public void onAnswer(int i) {
                        AdController2.this.onAnswer2(adView.getCurrentPosition(), i);
                    }

                    @Override
                    public void onError(Throwable e) {
                        int currentPosition = 0;
                        if (AdController2.this.playerRef.get() != null) {
                            currentPosition = ((ImageAdView) AdController2.this.playerRef.get()).getCurrentPosition();
                        }

                        AdController2.this.reportError(ErrorCode.HTML_CONTENT_ERROR, currentPosition, Log.getStackTraceString(e));
                    }
                };
            }

            AdView.ClickCallback touchCallback = new AdView.ClickCallback() {
                @Override
                public void onItemClick(Ad.AdContent.ClickArea clickArea1, int i) {
                    Ad.AdContent.ClickAction action = clickArea1.action;
                    switch (action) {
                        case NONE:
                            break;
                        case PAUSE_RESUME:
                            // Chooses enable or disable from whether the player is playable.
                            if (adView.isPlayable()) {
                                AdController2.this.enablePlayer();
                            } else {
                                AdController2.this.disablePlayer();
                            }

                            return;
                        case REDIRECT:
                            if (AdController2.this.fullScreenAd != null) {
                                boolean enabled = false;
                                // Uses the enabled flag of the item, or of the tooltip when there
                                // is no item, for the view currently shown.
                                if (AdController2.this.fullScreenAd.isSecondaryViewShown()) {
                                    if (creative.clickConfig.secondary.item != null) {
                                        enabled = creative.clickConfig.secondary.item.enabled;
                                    } else if (creative.clickConfig.secondary.tooltip != null) {
                                        enabled = creative.clickConfig.secondary.tooltip.enabled;
                                    }
                                } else if (creative.clickConfig.primary.item != null) {
                                    enabled = creative.clickConfig.primary.item.enabled;
                                } else if (creative.clickConfig.primary.tooltip != null) {
                                    enabled = creative.clickConfig.primary.tooltip.enabled;
                                }

                                AdController2.this.fullScreenAd.setAudioMuted(enabled);
                            }

                            return;
                        case PLAY_IN_FULLSCREEN:
                            AdController2.this.startPlayerFallback(i);
                            return;
                        case TOGGLE_SOUND:
                            AdController2.this.saveSoundSetting(!AdController2.this.soundEnabled.get());
                            return;
                        case REPLAY:
                            if (AdController2.this.fullScreenAd != null) {
                                AdController2.this.fullScreenAd.replay();
                            }

                            return;
                        case CLOSE:
                            AdController2.this.onClose2(i);
                            return;
                        case OPEN_URL:
                            if (clickArea1.url != null) {
                                AdController2.this.openUrl(i, clickArea1.url);
                            }

                            return;
                        default:
                    }

                }
            };
            // Assigned before the beacon below, so getScreenMode already reports FULL_SCREEN.
            this.fullScreenAd = new FullScreenAdController(this.context, this.appConfig, adView, this, ad, creative.clickConfig, this.adSession, iClickCallback, touchCallback);
            FullScreenAdController fullScreen = this.fullScreenAd;
            Ad.FullScreenConfig.StartOptions startOptions = fullScreen.config.startOptions;
            // Starts from 0 unless the config says to continue playback.
            if (!startOptions.continuePlayback) {
                fullScreen.seekTo(0);
            }

            // Any sound option other than ENABLE or DISABLE keeps the player's current sound.
            switch (startOptions.sound) {
                case ENABLE:
                    fullScreen.movieView.setSoundEnabled(true);
                    break;
                case DISABLE:
                    fullScreen.movieView.setSoundEnabled(false);
                    break;
                default:
                    break;
            }

            fullScreen.dialog.requestWindowFeature(1);
            fullScreen.dialog.setContentView(fullScreen.rootView);
            fullScreen.dialog.setOnDismissListener(new FullScreenAdController.DismissListener(fullScreen));
            // A finished player opens on the secondary view.
            if (fullScreen.player.isCompleted()) {
                fullScreen.showSecondaryView();
            } else {
                fullScreen.showPrimaryView();
            }

            // Layout is posted so it runs after the dialog content is set.
            fullScreen.handler.post(new FullScreenAdController.LayoutTask(fullScreen));
            this.beaconSender.reportImpression(ad.content, ad.adFormat, this.adRequest, this.slotId, ad.loadTime, this.soundEnabled.get(), pos, BeaconType.ENTER_FULL_SCREEN, this.getScreenMode(), (Map) null);
            this.sendMediaEvent(ViewabilityBridge.EventType.AD_EVT_ENTER_FULLSCREEN, pos);
        }
    }

    void openUrl(final int pos, final String dest) {
        AdInfo ad = this.sizedAdRef.get();
        Map<String, String> e = new HashMap();
        e.put("to", dest);
        // The OPEN_URL beacon, with the destination as "to", is sent before the activity starts.
        this.beaconSender.reportImpression(ad.content, ad.adFormat, this.adRequest, this.slotId, ad.loadTime, this.soundEnabled.get(), pos, BeaconType.OPEN_URL, this.getScreenMode(), e);
        Uri uri = Uri.parse(dest);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setFlags(268435456);
        this.startActivity(intent);
    }

    private boolean isFullScreen() {
        return this.fullScreenAd != null;
    }

    /**
     * Returns a new mutable map, which ClickTask adds keys to. "pp" is added only when the
     * caller's trigger matches (canTrack) and no "pp" has been sent yet.
     */
    @NonNull
    Map<String, String> buildParams(@Nullable Ad.VideoTracking bti, boolean canTrack) {
        Map<String, String> e = new HashMap();
        if (bti == null) {
            return e;
        } else {
            if (!this.ppSent && bti.trigger != null && canTrack) {
                this.ppSent = true;
                e.put("pp", bti.trigger.value);
            }

            return e;
        }
    }

    private boolean isMediaTrackingActive() {
        return this.mediaTracker != null;
    }

    /**
     * Captures the ad when created. It quietly returns, leaving no tracker, if the playback
     * config, player or image view is missing. Later attachPlayer or onStart calls can then create
     * it.
     */
    private Runnable createTrackingTask() {
        final AdInfo adInfo = this.sizedAdRef.get();
        return new Action() {
            @Override
            void execute() {
                if (adInfo.content.ad == null || adInfo.content.ad.viewabilityTracking == null || adInfo.content.ad.viewabilityTracking.playback == null) {
                    return;
                }

                final ImageAdView currentPlayer = AdController2.this.playerRef.get();
                if (currentPlayer == null) {
                    return;
                }

                if (currentPlayer.getImageView() == null) {
                    return;
                }

                Ad.Playback playback = adInfo.content.ad.viewabilityTracking.playback;

                try {
                    ViewabilityBridge.TrackerFactory factory = ViewabilityBridge.TrackerFactory.create();
                    AdController2.this.mediaTracker = factory.createTracker(new ViewabilityBridge.Plugin(playback.pluginName));
                    Map<String, String> params = new HashMap<>();
                    for (Ad.KeyValue kv : playback.params) {
                        params.put(AdController2.replacePlaceholders(AdController2.this, kv.key), AdController2.replacePlaceholders(AdController2.this, kv.value));
                    }

                    // The player's duration is used when positive, otherwise the ad's declared
                    // duration.
                    Integer duration = currentPlayer.duration > 0 ? Integer.valueOf(currentPlayer.duration) : adInfo.content.ad.durationMs;
                    AdController2.this.mediaTracker.trackVideo(params, duration, currentPlayer);
                    if (playback.trigger == Ad.TriggerKind.Impression) {
                        AdController2.this.sendMediaEventInternal(ViewabilityBridge.EventType.AD_EVT_START, (Integer) null);
                    }
                } catch (ReflectionException trackingError) {
                }

            }
        };
    }

    void sendMediaEvent(final ViewabilityBridge.EventType eid, final int pos) {
        this.sendMediaEventInternal(eid, pos);
    }

    /**
     * Dispatches only on the main thread. Calls from other threads are re-posted to the main
     * handler and checked again there. Events are dropped while no tracker exists, and dispatch
     * failures are ignored.
     */
    private void sendMediaEventInternal(final ViewabilityBridge.EventType eid, final Integer pos) {
        if (this.mediaTracker == null) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                ViewabilityBridge.AdEvent e;
                if (pos != null) {
                    e = new ViewabilityBridge.AdEvent(eid, pos);
                } else {
                    e = new ViewabilityBridge.AdEvent(eid);
                }

                this.mediaTracker.dispatchEvent(e);
            } catch (ReflectionException dispatchError) {
                ;
            }
        } else {
            this.mainHandler.post(new Action() {
                @Override
                void execute() {
                    AdController2.this.sendMediaEventInternal(eid, pos);
                }
            });
        }

    }

    /**
     * Needs a loaded ad when a "{{" is present. Every occurrence of the four placeholders is
     * replaced; other {{...}} text is left as is. For example, "s={{SLOT_ID}}" with slot "a1"
     * becomes "s=a1".
     */
    static String replacePlaceholders(AdController2 controller, String str) {
        if (!str.contains("{{")) {
            return str;
        } else {
            AdInfo adInfo = controller.sizedAdRef.get();
            str = str.replace("{{CAMPAIGN_ID}}", Integer.toString(adInfo.content.ad.adId.campaignId));
            str = str.replace("{{CREATIVE_ID}}", Integer.toString(adInfo.content.ad.adId.creativeId));
            str = str.replace("{{APP_ID}}", SdkContext.getInstance().runtime.config.appId);
            str = str.replace("{{SLOT_ID}}", controller.slotId);
            return str;
        }
    }

    /**
     * Starts the activity when run, so a launch can be held as a pending action.
     */
    static final class IntentLauncher extends Action {
        private final Context context;
        private final Intent intent;

        IntentLauncher(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        void execute() {
            this.context.startActivity(this.intent);
        }
    }
}
