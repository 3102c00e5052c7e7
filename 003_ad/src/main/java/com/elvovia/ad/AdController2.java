/*
 * Drives one ad slot through its lifecycle and turns player and user events into reporting. The
 * state moves NOT_LOADED to LOADING in startLoad, to LOADED in onAdLoaded, to SHOWING in
 * onLoadStarted and to CLOSED in onClose2, and reportError can force ERROR from any state;
 * stateLock guards these moves. The loaded ad is kept in sizedAdRef and the player in playerRef,
 * and most callbacks read both. Each callback sends a beacon through beaconSender, fires the
 * matching tracker URLs through fireEvent and sendTracker, and forwards media events to a
 * reflection-based tracker on the main thread. Click handling leaves for ClickTask on a worker
 * thread and returns to the main thread through mainHandler.
 */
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

class AdController2 implements StatusListener, AdComponent {
    @NonNull
    final Handler mainHandler;
    /**
     * Set by buildParams the first time it adds the "pp" report-rule URL, so that URL goes out
     * once per controller across the impression, view-through, click and AT_MS paths.
     */
    private boolean ppSent;
    /**
     * Makes the VIEW_THROUGH beacon and the VT_100 trackers fire only on the first view-through,
     * even when the ad replays and completes again.
     */
    private boolean viewThroughSent;
    /**
     * Makes the VIMP beacon fire once, on the first progress update whose position reaches
     * durationMs.
     */
    private boolean vimpSent;
    /**
     * Marks the quartile PLAY_TIME beacons already sent; the loop in onPageStarted reads and
     * writes indexes 1 to 3.
     */
    private final boolean[] quartileSent;
    @NonNull
    final String slotId;
    @Nullable
    private final AdView adView;
    @NonNull
    final AtomicReference<ImageAdView> playerRef = new AtomicReference<>(null);
    private final AtomicReference<CallbackDispatcher> listenerRef = new AtomicReference<>(null);
    /**
     * Starts as true; startLoad replaces it with the app-wide sound setting and the sound toggle
     * updates it later. Its value goes into every beacon.
     */
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    /**
     * Set by onAdLoaded. Until then, most event handlers find null and report ASSERTION_ERROR
     * rather than sending beacons.
     */
    final AtomicReference<AdInfo> sizedAdRef = new AtomicReference<>(null);
    /**
     * Read and written only while holding stateLock.
     */
    private FiveAdState state = FiveAdState.NOT_LOADED;
    /**
     * Counts playback errors in the current stall; onPageError increments it and onProgress resets
     * it to 0.
     */
    private AtomicInteger recoveryAttempts = new AtomicInteger(0);
    /**
     * True while a recovery is scheduled, so further playback errors in that window return without
     * counting an attempt.
     */
    private AtomicBoolean recovering = new AtomicBoolean(false);
    /**
     * Non-null means media tracking is active. createTrackingTask sets it on the main thread and
     * clears it back to null when setup throws.
     */
    private MoatBridge.MoatVideoTracker mediaTracker;
    /**
     * These three flags make each quartile media event go out once per controller.
     */
    private boolean firstQuartileSent;
    private boolean midpointSent;
    private boolean thirdQuartileSent;
    @Nullable
    FullScreenAdController fullScreenAd;
    @Nullable
    private AdErrorType lastError;
    @Nullable
    private ListenerSetter adSession;
    @NonNull
    private static final String TAG = AdController2.class.getName();
    /**
     * Tracker URLs from the ad's own list and from its report rule, gathered in onAdLoaded and
     * scanned by fireEvent and trackProgress.
     */
    private final List<Ad.TrackingEvent> adTrackers = new ArrayList<>();
    /**
     * Tracker types in this set are sent every time their event happens; all other types are sent
     * once per URL.
     */
    private final Set<Ad.TrackingEventType> asyncTrackers = new HashSet<>(Arrays.asList(Ad.TrackingEventType.CLICK_BEACON, Ad.TrackingEventType.REWIND, Ad.TrackingEventType.PAUSE, Ad.TrackingEventType.RESUME));
    /**
     * For each tracker type outside asyncTrackers, the URLs already sent, so progress updates that
     * cross the same threshold again send nothing new.
     */
    private EnumMap<Ad.TrackingEventType, Set<String>> trackersFired = new EnumMap<>(Ad.TrackingEventType.class);
    private final Object stateLock = new Object();
    final boolean useWebRedirect;
    @NonNull
    final RequestId adRequest;
    @NonNull
    final AdController beaconSender;
    @NonNull
    private final AdEventScheduler eventDispatcher;
    /**
     * A shared error slot. While it holds a value, startLoad fails with it, and reportError
     * reports it in place of the code it is passed.
     */
    @NonNull
    private final AtomicReference<AdErrorType> pendingError;
    @NonNull
    final AdSelector settingsStore;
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
                  @NonNull AdSelector settingsStore,
                  @NonNull AdUrlBuilder urlBuilder,
                  @NonNull AdController beaconSender,
                  @NonNull AdEventScheduler eventDispatcher,
                  @NonNull AtomicReference<AdErrorType> pendingError,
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
        // Built once from the app id and slot id and passed with every beacon, so every report
        // from this controller carries the same request identity.
        this.adRequest = new RequestId(AppEnvironment.getInstance().components.config.appId, slotId);
        // Bound to the main looper, so work posted from ClickTask's worker thread or the recovery
        // timer runs on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    void setListener(@NonNull CallbackDispatcher listenerRefdispatcher) {
        this.listenerRef.set(listenerRefdispatcher);
    }

    /**
     * Stores the choice first and then applies it to the live player through updateSound, which
     * runs outside the lock.
     */
    void saveSoundSetting(boolean on) {
        synchronized (this.stateLock) {
            SoundSettings soundSetting = this.settingsStore.getMediaConfig();
            if (soundSetting == null) {
                // With no stored media config yet, a new default one is created so the flag has
                // somewhere to be saved.
                soundSetting = new SoundSettings();
            }

            soundSetting.soundEnabled = on ? Ad.FlagState.ENABLED : Ad.FlagState.DISABLED;
            this.settingsStore.setMediaConfig(soundSetting);
        }

        this.updateSound(on);
    }

    /**
     * Sets the flag even when no player is attached yet, so attachPlayer later applies the current
     * value to the player it receives.
     */
    void updateSound(final boolean on) {
        ImageAdView currentPlayer = this.playerRef.get();
        this.soundEnabled.set(on);
        if (currentPlayer != null) {
            currentPlayer.setAudioEnabled(on);
        }

        if (this.isMediaTrackingActive()) {
            // Passes the tracker full volume when sound is on and muted volume when it is off.
            final Double volume = on ? MoatBridge.MoatAdEvent.VOLUME_FULL : MoatBridge.MoatAdEvent.VOLUME_MUTED;
            MoatBridge.postSafely("sound toggle to: " + volume, new MoatBridge.ReflectionCall() {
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

    void resumeByUser() {
        ImageAdView player = this.playerRef.get();
        if (player != null) {
            player.setPausedByUser(false);
        }

    }

    void pauseByUser() {
        ImageAdView player = this.playerRef.get();
        if (player != null) {
            player.setPausedByUser(true);
        }

    }

    /**
     * With no player, it replays from 0 with a REPLAY beacon. Otherwise the player is reset and
     * replayed from its current position. Its earlier pause by the user is reapplied once it reports
     * ready.
     */
    void restoreAd() {
        ImageAdView player = this.playerRef.get();
        if (player == null) {
            this.replay(0, true);
        } else {
            final boolean wasPausedByUser = player.isPausedByUser();
            ImageAdView.ViewListener listener = new ImageAdView.ViewListener() {
                @Override
                public void onReady(ImageAdView readyPlayer) {
                    readyPlayer.setPausedByUser(wasPausedByUser);
                }
            };
            // Replaces the player's listener so that, once the reset player is ready, it gets back
            // the pause state the user had set before.
            player.listenerRef.set(listener);
            this.replay(player.getCurrentPosition(), true);
        }

    }

    /**
     * Does nothing until onAdLoaded has stored an ad; otherwise it wires the player to the saved
     * sound setting, the ad view and, when due, media tracking.
     */
    void attachPlayer(@NonNull ImageAdView player) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if(sizedAd == null) return;

        this.playerRef.set(player);
        adSession = new ListenerSetter(player);
        player.setAudioEnabled(this.soundEnabled.get());
        if (this.adView != null) {
            this.adSession.setListener(this.adView);
        }

        player.applyAudioSettings();
        Runnable mediaTrackingTask = null;
        // Tracking starts here only when the tracker library is available, no tracker exists yet
        // and the ad's spec asks for OnLoad; the Impression case is handled in onLoadStarted.
        if (MoatBridge.getStatus() == MoatStatus.AVAILABLE
                && !this.isMediaTrackingActive()
                && sizedAd.ad.source.action != null
                && sizedAd.ad.source.action.spec != null
                && sizedAd.ad.source.action.spec.event == Ad.LoadEvent.OnLoad) {
            mediaTrackingTask = this.createTrackingTask();
        }

        // Hands the tracking task, or null when none was built, to the player as its pending
        // action.
        player.setPendingAction(mediaTrackingTask);
        this.eventDispatcher.schedule(sizedAd.ad, this, new ConstantProviderB());
    }

    /**
     * Runs its checks in a fixed order: pending error, app-wide loading switch, config refresh,
     * state, OS level. It returns true only when the state has moved to LOADING and sound has been
     * synced. Each failure goes through reportError, which leaves the state at ERROR, so a second
     * call also fails with INVALID_STATE.
     */
    boolean startLoad() {
        AdErrorType errorCode = this.pendingError.get();
        if (errorCode != null) {
            this.reportError(errorCode, 0, (String) null);
            return false;
        } else if (!FiveAd.getSingleton().isLoadingEnabled()) {
            // While the app has turned ad loading off, no ad loads.
            this.reportError(AdErrorType.SUPPRESSED, 0, (String) null);
            return false;
        } else {
            // When the settings store says a refresh is due, the beacon sender is started before
            // the state check.
            if (this.settingsStore.consumeRefreshRequired()) {
                this.beaconSender.start();
            }

            synchronized (this.stateLock) {
                if (this.state != FiveAdState.NOT_LOADED) {
                    this.reportError(AdErrorType.INVALID_STATE, 0, (String) null);
                    return false;
                }

                this.state = FiveAdState.LOADING;
            }

            // Below API level 14 the load fails even though the state has already moved to
            // LOADING; reportError then moves it on to ERROR.
            if (Build.VERSION.SDK_INT < 14) {
                this.reportError(AdErrorType.UNSUPPORTED_OS_VERSION, 0, (String) null);
                return false;
            } else {
                // The app-wide sound setting replaces the default true before any beacon is sent.
                boolean soundEnabled = AppEnvironment.getInstance().isSoundEnabled();
                this.updateSound(soundEnabled);
                return true;
            }
        }
    }

    @NonNull
    ScreenMode getScreenMode() {
        return this.isFullScreen() ? ScreenMode.FULL_SCREEN : ScreenMode.NORMAL;
    }

    /**
     * Stores the ad and collects its trackers before the state check, so a call outside LOADING
     * still leaves the ad and trackers in place while it reports INVALID_STATE.
     */
    void onAdLoaded(@NonNull AdInfo ad, boolean laa) {
        this.sizedAdRef.set(ad);
        if (ad.ad.source.trackingEvents != null) {
            this.adTrackers.addAll(ad.ad.source.trackingEvents);
        }

        if (ad.ad.source.reportRule != null && ad.ad.source.reportRule.events != null) {
            this.adTrackers.addAll(ad.ad.source.reportRule.events);
        }

        synchronized (this.stateLock) {
            if (this.state != FiveAdState.LOADING) {
                this.reportError(AdErrorType.INVALID_STATE, 0, (String) null);
                return;
            }

            this.state = FiveAdState.LOADED;
        }

        Map<String, String> e = new HashMap<>();
        // The "laa" parameter is set to "1" only when the caller passes true; otherwise the LOAD
        // beacon carries no extra parameters.
        if (laa) {
            e.put("laa", "1");
        }

        this.beaconSender.reportImpression(ad.ad, ad.format, this.adRequest, this.slotId, ad.loadTime, this.soundEnabled.get(), 0, TrackingEventType.LOAD, this.getScreenMode(), e);
        this.fireEvent(Ad.TrackingEventType.LOADED);
        CallbackDispatcher cb = this.listenerRef.get();
        if (cb != null) {
            cb.notifyLoaded();
        }

    }

    /**
     * Moves the state to ERROR whatever it was before. A pending error takes priority over the
     * given code: if pendingError holds X and this is called with INVALID_STATE, the beacon and
     * the callback both carry X.
     */
    void reportError(@NonNull AdErrorType errorCodeDetail, @Nullable Integer pos, @Nullable String customMessage) {
        synchronized (this.stateLock) {
            this.state = FiveAdState.ERROR;
        }

        String message = "error: " + errorCodeDetail + ", " + customMessage;
        AdErrorType errorCode = this.pendingError.get();
        AdErrorType value;
        if (errorCode != null) {
            value = errorCode;
        } else {
            value = errorCodeDetail;
        }

        AdInfo ad = this.sizedAdRef.get();
        this.beaconSender.reportAdRequest(this.adRequest, this.slotId, value, customMessage, ad != null ? ad.ad : null, ad != null ? ad.format : null, ad != null ? Long.valueOf(ad.loadTime) : null, Boolean.valueOf(this.soundEnabled.get()), pos);
        this.fireEvent(Ad.TrackingEventType.ERROR);
        // An ad that has a report rule and cannot recover is dropped from the settings store after
        // an error, so it is not selected again.
        if (ad != null && ad.ad.source.reportRule != null && !ad.canRecover) {
            this.settingsStore.removeAd(ad.ad.source.attributes);
        }

        CallbackDispatcher cb = this.listenerRef.get();
        if (cb != null) {
            // The listener receives the numeric code that getErrorCode maps from the reported
            // type.
            cb.notifyError(AdErrorType.getErrorCode(value));
        }

    }

    /**
     * Fires the CLICK_BEACON trackers, then captures the listener, sound flag and report rule so a
     * ClickTask on a new thread can build the click URL and redirect.
     */
    void onClick2(final int pos) {
        if (this.sizedAdRef.get() == null) {
            this.reportError(AdErrorType.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onClick()");
        } else {
            AdInfo sizedAd = this.sizedAdRef.get();
            if (sizedAd == null) {
                this.reportError(AdErrorType.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onClick()");
            } else {
                CallbackDispatcher dispatcher = this.listenerRef.get();
                boolean soundEnabled = this.soundEnabled.get();
                String slotId = this.slotId;
                Ad.ReportRule videoTracking = sizedAd.ad.source.reportRule;
                this.fireEvent(Ad.TrackingEventType.CLICK_BEACON);
                ClickTask task = new ClickTask(this, videoTracking, slotId, sizedAd, soundEnabled, pos, dispatcher);
                (new Thread(task)).start();
            }
        }
    }

    void startActivity(@NonNull Intent intent) {
        this.context.startActivity(intent);
    }

    /**
     * Closing is accepted from LOADED, SHOWING or ERROR. A second close finds CLOSED and reports
     * INVALID_STATE, which moves the state to ERROR.
     */
    void onClose2(int pos) {
        synchronized (this.stateLock) {
            if (this.state != FiveAdState.LOADED && this.state != FiveAdState.SHOWING && this.state != FiveAdState.ERROR) {
                this.reportError(AdErrorType.INVALID_STATE, pos, (String) null);
                return;
            }

            this.state = FiveAdState.CLOSED;
        }

        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(AdErrorType.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onClose()");
        } else {
            this.eventDispatcher.schedule(sizedAd.ad, this, new ConstantProviderA());
            this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.CLOSE, this.getScreenMode(), (Map) null);
            this.fireEvent(Ad.TrackingEventType.CLOSE);
            this.sendMediaEvent(MoatBridge.MoatAdEventType.AD_EVT_STOPPED, pos);
            // getAndSet clears the reference while taking the player, so the player is released at
            // most once even if two closes overlap.
            ImageAdView player = this.playerRef.getAndSet((ImageAdView) null);
            if (player != null) {
                player.releasePlayer();
            }

            // The parent is read before the ad view is detached, so it can still be asked to lay
            // out again afterwards.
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

            // Tracking is stopped after the STOPPED event and the listener callback, through the
            // bridge's posted call.
            if (this.isMediaTrackingActive()) {
                MoatBridge.postSafely("stop tracking", new MoatBridge.ReflectionCall() {
                    @Override
                    public void run() throws ReflectionException {
                        AdController2.this.mediaTracker.stopTracking();
                    }
                });
            }

        }
    }

    @Override
    public final void onLoadStarted() {
        synchronized (this.stateLock) {
            if (this.state != FiveAdState.LOADED) {
                this.reportError(AdErrorType.INVALID_STATE, 0, (String) null);
                return;
            }

            this.state = FiveAdState.SHOWING;
        }

        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(AdErrorType.ASSERTION_ERROR, 0, TAG + ": sizedAd is null on onStart()");
        } else {
            // Resets loadTime to the moment the ad starts showing, so this beacon and every later
            // one carry that time.
            sizedAd.loadTime = System.currentTimeMillis();
            Ad.ReportRule bti = sizedAd.ad.source.reportRule;
            // The report-rule URL is attached as "pp" only when its target type is IMPRESSION and
            // it has not been sent before.
            boolean canTrack = bti != null && bti.target != null && bti.target.type == Ad.ReportRule.ReportType.IMPRESSION;
            Map<String, String> params = this.buildParams(bti, canTrack);
            this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), 0, TrackingEventType.IMPRESSION, this.getScreenMode(), params);
            this.fireEvent(Ad.TrackingEventType.IMPRESSION);
            // A non-recoverable ad is consumed on display: removed when it has a report rule,
            // expired when it is TYPE_2, and then the beacon sender is started.
            if (!sizedAd.canRecover) {
                if (bti != null) {
                    this.settingsStore.removeAd(sizedAd.ad.source.attributes);
                } else if (sizedAd.ad.source.type == ViewType.TYPE_2) {
                    this.settingsStore.expireAd(sizedAd.ad.source.attributes);
                }

                this.beaconSender.start();
            }

            CallbackDispatcher cb = this.listenerRef.get();
            if (cb != null) {
                cb.notifyStart();
            }

            // When the spec asks for Impression, the tracker is created now on the main thread and
            // sends START itself; otherwise START goes to any tracker that attachPlayer already
            // created.
            if (MoatBridge.getStatus() == MoatStatus.AVAILABLE && sizedAd.ad.source.action != null && sizedAd.ad.source.action.spec != null) {
                if (sizedAd.ad.source.action.spec.event == Ad.LoadEvent.Impression) {
                    if (!this.isMediaTrackingActive()) {
                        this.mainHandler.post(this.createTrackingTask());
                    }
                } else {
                    this.sendMediaEventInternal(MoatBridge.MoatAdEventType.AD_EVT_START, (Integer) null);
                }
            }

        }
    }

    @Override
    public final void onPageCancelled(int pos) {
        // Handles a pause: it sends the PAUSE beacon, the PAUSE trackers and the paused media
        // event, then notifies the listener.
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(AdErrorType.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onPause()");
        } else {
            this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.PAUSE, this.getScreenMode(), (Map) null);
            this.fireEvent(Ad.TrackingEventType.PAUSE);
            this.sendMediaEvent(MoatBridge.MoatAdEventType.AD_EVT_PAUSED, pos);
            CallbackDispatcher cb = this.listenerRef.get();
            if (cb != null) {
                cb.notifyPause();
            }

        }
    }

    @Override
    public final void onPageFailed(int pos) {
        // Handles a resume: it sends the RESUME beacon, the RESUME trackers and the playing media
        // event, then notifies the listener.
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(AdErrorType.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onResume()");
        } else {
            this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.RESUME, this.getScreenMode(), (Map) null);
            this.fireEvent(Ad.TrackingEventType.RESUME);
            this.sendMediaEvent(MoatBridge.MoatAdEventType.AD_EVT_PLAYING, pos);
            CallbackDispatcher cb = this.listenerRef.get();
            if (cb != null) {
                cb.notifyResume();
            }

        }
    }

    @Override
    public final void onPageStarted(int pos) {
        // Runs on each progress update and drives the position-based reporting: the pending error,
        // VIMP, quartiles, progress bars, trackers and the scheduler.
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(AdErrorType.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onUpdate()");
        } else {
            // lastError is updated even to null, so an error that is cleared and then set again is
            // reported again.
            AdErrorType currentError = this.pendingError.get();
            if (currentError != null && this.lastError != currentError) {
                this.reportError(currentError, pos, (String) null);
            }

            this.lastError = currentError;
            // The shown position is capped at the source priority value, which these views use as
            // the total length: priority 15000 with pos 15200 shows 15000.
            final int pos_s = Math.min(pos, sizedAd.ad.source.priority);
            // VIMP needs a positive durationMs; with durationMs 5000, the first update at pos 5000
            // or later sends it once.
            if (sizedAd.ad.source.durationMs != null && sizedAd.ad.source.durationMs > 0L && (long) pos >= sizedAd.ad.source.durationMs && !this.vimpSent) {
                this.vimpSent = true;
                this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.VIMP, this.getScreenMode(), (Map) null);
                this.beaconSender.start();
            }
            // Quartile beacons apply only when priority is at least 10000. With priority 20000 the
            // thresholds are 5000, 10000 and 15000, so a first update at pos 10000 sends the
            // beacons for both i=1 and i=2.
            if (sizedAd.ad.source.priority >= 10000) {
                for (int i = 1; i < 4; ++i) {
                    if (pos >= i * sizedAd.ad.source.priority / 4 && !this.quartileSent[i]) {
                        this.quartileSent[i] = true;
                        this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.PLAY_TIME, this.getScreenMode(), (Map) null);
                    }
                }
            }

            if (this.adView != null) {
                this.adView.onPlaybackProgress(pos_s, sizedAd.ad.source.priority);
            }

            if (this.fullScreenAd != null) {
                this.fullScreenAd.onPlaybackProgress(pos_s, sizedAd.ad.source.priority);
            }

            // Tracker thresholds are checked with the raw position, not the capped one.
            this.trackProgress(pos);
            this.eventDispatcher.schedule(sizedAd.ad, this, new ConstantProviderC(pos));
        }
    }

    @Override
    public void onPageLoaded(int pos) {
        // Handles playback reaching its end: it sends the view-through report once, expires a
        // consumed ad, switches full screen to its secondary view, notifies the listener, then
        // replays if the end screen asks for it.
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(AdErrorType.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onViewThrough()");
            return;
        }

        Ad.ReportRule bti = sizedAd.ad.source.reportRule;
        boolean canTrack = bti != null && bti.target != null && bti.target.type == Ad.ReportRule.ReportType.VIEW_THROUGH;
        // Called before the viewThroughSent check, so a "pp" URL whose target is VIEW_THROUGH is
        // marked as sent even on a repeated completion.
        Map<String, String> params = this.buildParams(bti, canTrack);
        if (!this.viewThroughSent) {
            this.viewThroughSent = true;
            this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.VIEW_THROUGH, this.getScreenMode(), params);
            this.fireEvent(Ad.TrackingEventType.VT_100);
        }

        int viewType = sizedAd.ad.source.type;
        // View types 0, TYPE_1 and TYPE_3 are expired at view-through rather than at impression,
        // unless the ad can recover.
        if ((viewType == 0 || viewType == ViewType.TYPE_1 || viewType == ViewType.TYPE_3) && !sizedAd.canRecover) {
            this.settingsStore.expireAd(sizedAd.ad.source.attributes);
            this.beaconSender.start();
        }

        if (this.isFullScreen() && this.fullScreenAd != null) {
            this.fullScreenAd.dispatchSecondaryView();
        }

        CallbackDispatcher cb = this.listenerRef.get();
        if (cb != null) {
            cb.notifyViewThrough();
        }

        Ad.AdContent creative = this.findContent();
        // Without a creative or end screen the mode is NONE and playback stays at the end;
        // REPLAY_WITHOUT_BEACON restarts without the REPLAY beacon and REWIND trackers.
        Ad.AdContent.ReplayMode replayMode = creative != null && creative.endScreen != null ? creative.endScreen.replayMode : Ad.AdContent.ReplayMode.NONE;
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

        this.sendMediaEventInternal(MoatBridge.MoatAdEventType.AD_EVT_COMPLETE, (Integer) null);
        this.eventDispatcher.schedule(sizedAd.ad, this, new ConstantProviderD());
    }

    @Override
    public final void onPageError(final int pos, final ChainedException exception) {
        final long timestamp = System.currentTimeMillis();
        final ImageAdView player = this.playerRef.get();
        AdInfo sizedAd = this.sizedAdRef.get();
        // Recovery is tried only when a player is attached, an ad is loaded and the ad allows
        // recovery; every other case ends in MOVIE_PLAYER_ERROR and a close.
        if (player != null && sizedAd != null && sizedAd.canRecover) {
            // Only the caller that flips recovering from false to true schedules a retry; errors
            // that arrive while a retry is pending are dropped.
            if (!this.recovering.compareAndSet(false, true)) {
                String waitMessage = "wait recovery: exc=" + exception + ", ts=" + timestamp;
                return;
            }

            // Attempts 0 to 4 retry. The sixth error in one stall gets attempt 5 and aborts with
            // MOVIE_PLAYER_ERROR_CONTENT_PLAYER.
            final int attempt = this.recoveryAttempts.getAndIncrement();
            if (attempt < 5) {
                String tryMessage = "try recovery: try=" + attempt + ", exc=" + exception + ", ts=" + timestamp;
                // STALLED and the listener's stalled callback fire only on the first error of a
                // stall, not on each retry.
                if (attempt == 0) {
                    this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.STALLED, this.getScreenMode(), (Map) null);
                    CallbackDispatcher cb = this.listenerRef.get();
                    if (cb != null) {
                        cb.notifyStalled();
                    }
                }

                // retries back off exponentially: 2s, 4s, 8s, ...
                this.mainHandler.postDelayed(new Action() {
                    @Override
                    void execute() {
                        // Clears the flag before checking, so the next playback error can schedule
                        // another attempt.
                        AdController2.this.recovering.set(false);
                        // The surface is attached again only when the player is neither prepared
                        // nor active; otherwise this attempt does nothing.
                        if (!player.isPrepared() && !player.isActive()) {
                            String startMessage = "start recovery: try=" + attempt + ", exc=" + exception + ", ts=" + timestamp;
                            player.attachSurface();
                            return;
                        }

                        String busyMessage = "already recovering: try=" + attempt + ", exc=" + exception + ", ts=" + timestamp;
                    }
                }, (long) (1000.0 * Math.pow(2.0, attempt + 1)));
                return;
            }

            String abortMessage = "abort recovery: try=" + attempt + ", exc=" + exception + ", ts=" + timestamp;
            this.recovering.set(false);
            this.reportError(AdErrorType.MOVIE_PLAYER_ERROR_CONTENT_PLAYER, pos, (String) null);
            return;
        }

        // reportError moves the state to ERROR, which onClose2 accepts, so the close then goes
        // ahead at the player's position, or at 0 without a player.
        this.reportError(AdErrorType.MOVIE_PLAYER_ERROR, pos, TAG + ": exc=" + exception);
        this.onClose2(player != null ? player.getCurrentPosition() : 0);
    }

    @Override
    public final void onProgress(final int pos) {
        AdInfo sizedAd = this.getSizedAd();
        // Any progress ends a stall: the count goes back to 0, and RECOVERED is reported only if
        // at least one recovery attempt was counted.
        int count = this.recoveryAttempts.getAndSet(0);
        if (count > 0 && sizedAd != null) {
            this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.RECOVERED, this.getScreenMode(), (Map) null);
            CallbackDispatcher cb = this.listenerRef.get();
            if (cb != null) {
                cb.notifyRecovered();
            }

        }
    }

    void sendRedirectBeacon(int pos) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(AdErrorType.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on sendRedirectBeacon()");
        } else {
            this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.REDIRECT, this.getScreenMode(), (Map) null);
        }
    }

    /**
     * Restarts the attached player. The REPLAY beacon and the REWIND trackers go out only when
     * sendBeacon is true, and the media tracker gets a playing event at position 0 either way.
     */
    private void replay(int pos, boolean sendBeacon) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(AdErrorType.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onReplay()");
        } else {
            if (sendBeacon) {
                this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.REPLAY, this.getScreenMode(), (Map) null);
                this.fireEvent(Ad.TrackingEventType.REWIND);
            }

            this.sendMediaEvent(MoatBridge.MoatAdEventType.AD_EVT_PLAYING, 0);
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

    /**
     * Sends the questionnaire choice as the "ch" parameter of a QUESTIONNAIRE beacon at the given
     * position.
     */
    void onAnswer2(int pos, int answer) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            this.reportError(AdErrorType.ASSERTION_ERROR, pos, TAG + ": sizedAd is null on onAnswer()");
        } else {
            Map<String, String> map = new HashMap();
            map.put("ch", String.valueOf(answer));
            this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.QUESTIONNAIRE, this.getScreenMode(), map);
        }
    }

    @Nullable String getTargetUrl() {
        AdInfo sizedAd = this.sizedAdRef.get();
        return sizedAd == null ? null : sizedAd.ad.source.trackingId;
    }

    /**
     * Sends every collected tracker whose type matches the event; it does nothing before an ad is
     * loaded.
     */
    private void fireEvent(Ad.TrackingEventType event) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            return;
        }

        for (final Ad.TrackingEvent tracker : adTrackers) {
            if (tracker.type == event) {
                this.sendTracker(event, tracker.url);
            }
        }

    }

    /**
     * Checks three kinds of position thresholds on each update: the report rule's AT_MS delay,
     * tracker percentages and times, and media-tracker quartiles.
     */
    private void trackProgress(int pos) {
        AdInfo sizedAd = this.sizedAdRef.get();
        if (sizedAd == null) {
            return;
        }

        Ad ad = sizedAd.ad.source;
        Ad.ReportRule bti = ad.reportRule;
        // Compares with a strict greater-than: with delay 3000 the "pp" beacon goes out on the
        // first update past 3000, and buildParams then sets ppSent so it does not repeat.
        if (bti != null && bti.target != null && bti.target.type == Ad.ReportRule.ReportType.AT_MS && !this.ppSent && bti.target.delay != null && pos > bti.target.delay) {
            Map<String, String> params = this.buildParams(bti, true);
            this.beaconSender.reportImpression(sizedAd.ad, sizedAd.format, this.adRequest, this.slotId, sizedAd.loadTime, this.soundEnabled.get(), pos, TrackingEventType.PLAY_TIME, this.getScreenMode(), params);
        }

        // Re-checked on every update, but sendTracker sends each URL once per type. With priority
        // 20000, VT_25 fires on the first update past 5000, and a TIME_IN_MS tracker with value
        // 7000 fires past 7000.
        for (Ad.TrackingEvent entry : adTrackers) {
            if (entry.type == Ad.TrackingEventType.VT_25 && pos > 1 * ad.priority / 4
                    || entry.type == Ad.TrackingEventType.VT_50 && pos > 2 * ad.priority / 4
                    || entry.type == Ad.TrackingEventType.VT_75 && pos > 3 * ad.priority / 4
                    || entry.type == Ad.TrackingEventType.TIME_IN_MS && entry.value != null && pos > entry.value) {
                this.sendTracker(entry.type, entry.url);
            }
        }

        if (this.isMediaTrackingActive()) {
            if (pos > 1 * ad.priority / 4 && !this.firstQuartileSent) {
                this.firstQuartileSent = true;
                this.sendMediaEvent(MoatBridge.MoatAdEventType.AD_EVT_FIRST_QUARTILE, pos);
            }

            if (pos > 2 * ad.priority / 4 && !this.midpointSent) {
                this.midpointSent = true;
                this.sendMediaEvent(MoatBridge.MoatAdEventType.AD_EVT_MID_POINT, pos);
            }

            if (pos > 3 * ad.priority / 4 && !this.thirdQuartileSent) {
                this.thirdQuartileSent = true;
                this.sendMediaEvent(MoatBridge.MoatAdEventType.AD_EVT_THIRD_QUARTILE, pos);
            }
        }

    }

    /**
     * Types in asyncTrackers are sent every time. Others are remembered per type and URL: two
     * CLOSE trackers with the same URL cause one request, while the same PAUSE URL is sent on
     * every pause.
     */
    private void sendTracker(Ad.TrackingEventType msg, String oid) {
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
        return sizedAd == null ? null : AdConfigUtils.findCreative(sizedAd.ad, this.slotId);
    }

    @Override
    public final void onInaccessibleResource(final ResourceSession session, final CacheEntry resource, final AdErrorType errorCode) {
        ImageAdView adView = this.playerRef.get();
        this.reportError(errorCode, adView != null ? adView.getCurrentPosition() : 0, "onInaccessibleResourceFound");
        this.onClose2(adView != null ? adView.getCurrentPosition() : 0);
        this.settingsStore.onInaccessibleResource(session, resource, errorCode);
    }

    @NonNull
    ConfigResponse.PlaybackSettings getConfigBuilder() {
        ConfigResponse settings = this.settingsStore.getCacheConfig();
        // Without a cached config, default playback settings are returned rather than null.
        return settings == null ? new ConfigResponse.PlaybackSettings() : settings.getSettingsFor(this.slotId);
    }

    void startPlayerFallback(int pos) {
        // Enters full screen only when no full-screen controller exists yet, so repeated requests
        // build one view.
        if (this.fullScreenAd == null) {
            this.enterFullScreen(pos);
        }

    }

    /**
     * Does nothing unless a player, an ad, a matching creative and its layout config all exist.
     * Otherwise it builds the full-screen controller, applies its start options, shows its dialog
     * on the main thread and reports ENTER_FULL_SCREEN.
     */
    void enterFullScreen(final int pos) {
        final ImageAdView adView = this.playerRef.get();
        final AdInfo ad = this.sizedAdRef.get();
        final Ad.AdContent creative = this.findContent();
        if (adView != null && ad != null && creative != null && creative.layoutConfig != null) {
            HtmlClickHandler.HtmlClickCallback iClickCallback = null;
            // The HTML callback is created only when a skip or replay layout, in either the
            // full-screen layout or the expanded controls, contains HTML; otherwise null is
            // passed.
            if (creative.layoutConfig.layout.fullscreen != null && HtmlAdDetector.containsHtml(creative.layoutConfig.layout.fullscreen.skipLayout)
                    || creative.layoutConfig.layout.fullscreen != null && creative.layoutConfig.layout.fullscreen.replayLayout != null && HtmlAdDetector.containsHtml(creative.layoutConfig.layout.fullscreen.replayLayout)
                    || creative.layoutConfig.controls.expanded != null && HtmlAdDetector.containsHtml(creative.layoutConfig.controls.expanded.skipLayout)
                    || creative.layoutConfig.controls.expanded != null && creative.layoutConfig.controls.expanded.replayLayout != null && HtmlAdDetector.containsHtml(creative.layoutConfig.controls.expanded.replayLayout)) {
                iClickCallback = new HtmlClickHandler.HtmlClickCallback() {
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
                        // Falls back to position 0 when the player has been released by the time
                        // the HTML content fails.
                        int currentPosition = 0;
                        if (AdController2.this.playerRef.get() != null) {
                            currentPosition = ((ImageAdView) AdController2.this.playerRef.get()).getCurrentPosition();
                        }

                        AdController2.this.reportError(AdErrorType.HTML_CONTENT_ERROR, currentPosition, Log.getStackTraceString(e));
                    }
                };
            }

            // Maps each click-area action to a controller call; NONE and unknown actions do
            // nothing.
            AdView.ClickCallback touchCallback = new AdView.ClickCallback() {
                @Override
                public void onItemClick(Ad.AdContent.ClickArea clickArea1, int i) {
                    Ad.AdContent.ButtonAction action = clickArea1.action;
                    switch (action) {
                        case NONE:
                            break;
                        case PAUSE_RESUME:
                            // Pauses a playing player and resumes any other.
                            if (adView.isPlaying()) {
                                AdController2.this.pauseByUser();
                            } else {
                                AdController2.this.resumeByUser();
                            }

                            return;
                        case REDIRECT:
                            if (AdController2.this.fullScreenAd != null) {
                                boolean enabled = false;
                                if (AdController2.this.fullScreenAd.hasSecondaryView()) {
                                    if (creative.layoutConfig.controls.expanded != null) {
                                        enabled = creative.layoutConfig.controls.expanded.enabled;
                                    } else if (creative.layoutConfig.controls.inline != null) {
                                        enabled = creative.layoutConfig.controls.inline.enabled;
                                    }
                                } else if (creative.layoutConfig.layout.fullscreen != null) {
                                    enabled = creative.layoutConfig.layout.fullscreen.enabled;
                                } else if (creative.layoutConfig.layout.compact != null) {
                                    enabled = creative.layoutConfig.layout.compact.enabled;
                                }

                                AdController2.this.fullScreenAd.setSoundEnabled(enabled);
                            }

                            return;
                        case PLAY_IN_FULLSCREEN:
                            AdController2.this.startPlayerFallback(i);
                            return;
                        case TOGGLE_SOUND:
                            // Saves the flipped setting, so the toggle outlasts this ad through
                            // the settings store.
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
                            if (clickArea1.label != null) {
                                AdController2.this.openUrl(i, clickArea1.label);
                            }

                            return;
                        default:
                    }

                }
            };
            this.fullScreenAd = new FullScreenAdController(this.context, this.appConfig, adView, this, ad, creative.layoutConfig, this.adSession, iClickCallback, touchCallback);
            FullScreenAdController fullScreen = this.fullScreenAd;
            Ad.AdFormat.FullscreenConfig startOptions = fullScreen.adViewConfig.fullscreen;
            // When the config's enabled flag is off, the view seeks to 0 on entering full screen.
            if (!startOptions.enabled) {
                fullScreen.seekTo(0);
            }

            // ENABLE and DISABLE force the player's audio on or off; any other policy keeps the
            // current setting.
            switch (startOptions.policy) {
                case ENABLE:
                    fullScreen.videoPlayer.setAudioEnabled(true);
                    break;
                case DISABLE:
                    fullScreen.videoPlayer.setAudioEnabled(false);
                    break;
                default:
                    break;
            }

            fullScreen.dialog.requestWindowFeature(1);
            fullScreen.dialog.setContentView(fullScreen.rootLayout);
            fullScreen.dialog.setOnDismissListener(new ExitOnDismissListener(fullScreen));
            // A stopped player opens straight into the secondary view; otherwise the placement
            // view is built.
            if (fullScreen.videoPlayer.isStopped()) {
                fullScreen.dispatchSecondaryView();
            } else {
                fullScreen.createPlacementView();
            }

            // The dialog is shown through a post to the full-screen controller's handler, after
            // the content view and dismiss listener are set.
            fullScreen.mainHandler.post(new ShowDialogAction(fullScreen));
            this.beaconSender.reportImpression(ad.ad, ad.format, this.adRequest, this.slotId, ad.loadTime, this.soundEnabled.get(), pos, TrackingEventType.ENTER_FULL_SCREEN, this.getScreenMode(), (Map) null);
            this.sendMediaEvent(MoatBridge.MoatAdEventType.AD_EVT_ENTER_FULLSCREEN, pos);
        }
    }

    /**
     * Sends an OPEN_URL beacon with the target in "to", then opens the target with a VIEW intent
     * through the context.
     */
    void openUrl(final int pos, final String dest) {
        AdInfo ad = this.sizedAdRef.get();
        Map<String, String> e = new HashMap();
        e.put("to", dest);
        this.beaconSender.reportImpression(ad.ad, ad.format, this.adRequest, this.slotId, ad.loadTime, this.soundEnabled.get(), pos, TrackingEventType.OPEN_URL, this.getScreenMode(), e);
        Uri uri = Uri.parse(dest);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setFlags(268435456);
        this.startActivity(intent);
    }

    private boolean isFullScreen() {
        return this.fullScreenAd != null;
    }

    @NonNull
    Map<String, String> buildParams(@Nullable Ad.ReportRule bti, boolean canTrack) {
        Map<String, String> e = new HashMap();
        if (bti == null) {
            return e;
        } else {
            if (!this.ppSent && bti.target != null && canTrack) {
                this.ppSent = true;
                e.put("pp", bti.target.url);
            }

            return e;
        }
    }

    private boolean isMediaTrackingActive() {
        return this.mediaTracker != null;
    }

    /**
     * Captures the ad at creation, but the task runs later, so it re-checks the spec and the
     * player when it runs. It leaves the tracker null when anything is missing or setup throws.
     */
    private Runnable createTrackingTask() {
        final AdInfo adInfo = this.sizedAdRef.get();
        return new Action() {
            @Override
            void execute() {
                if (adInfo.ad.source == null || adInfo.ad.source.action == null || adInfo.ad.source.action.spec == null) {
                    return;
                }

                final ImageAdView currentPlayer = AdController2.this.playerRef.get();
                if (currentPlayer == null) {
                    return;
                }

                if (currentPlayer.getPlayer() == null) {
                    return;
                }

                Ad.ActionSpec playback = adInfo.ad.source.action.spec;

                try {
                    MoatBridge.MoatFactory factory = MoatBridge.MoatFactory.create();
                    AdController2.this.mediaTracker = factory.createTracker(new MoatBridge.ReactiveVideoTracker(playback.name));
                    Map<String, String> params = new HashMap<>();
                    // Keys and values are passed through replacePlaceholders, so ad and slot ids
                    // replace the placeholders before the tracker receives them.
                    for (Ad.KeyValue kv : playback.params) {
                        params.put(AdController2.replacePlaceholders(AdController2.this, kv.key), AdController2.replacePlaceholders(AdController2.this, kv.value));
                    }

                    // Uses the player's duration when it is positive and the source priority
                    // otherwise.
                    Integer duration = currentPlayer.duration > 0 ? Integer.valueOf(currentPlayer.duration) : adInfo.ad.source.priority;
                    AdController2.this.mediaTracker.trackVideoAd(params, duration, currentPlayer);
                    if (playback.event == Ad.LoadEvent.Impression) {
                        AdController2.this.sendMediaEventInternal(MoatBridge.MoatAdEventType.AD_EVT_START, (Integer) null);
                    }
                } catch (ReflectionException trackingError) {
                    AdController2.this.mediaTracker = null;
                }

            }
        };
    }

    void sendMediaEvent(final MoatBridge.MoatAdEventType eid, final int pos) {
        this.sendMediaEventInternal(eid, pos);
    }

    /**
     * Dispatches on the main thread. A call from another thread re-posts itself there, and a null
     * position sends an event without one.
     */
    private void sendMediaEventInternal(final MoatBridge.MoatAdEventType eid, final Integer pos) {
        if (this.mediaTracker == null) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                MoatBridge.MoatAdEvent e;
                if (pos != null) {
                    e = new MoatBridge.MoatAdEvent(eid, pos);
                } else {
                    e = new MoatBridge.MoatAdEvent(eid);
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
     * Returns the string as it is when it contains no "{{". Otherwise it fills four placeholders:
     * with slot "abc", "s={{SLOT_ID}}" becomes "s=abc". It reads the ad from the controller, so it
     * is meant for use after onAdLoaded.
     */
    static String replacePlaceholders(AdController2 controller, String str) {
        if (!str.contains("{{")) {
            return str;
        } else {
            AdInfo adInfo = controller.sizedAdRef.get();
            str = str.replace("{{CAMPAIGN_ID}}", Integer.toString(adInfo.ad.source.attributes.campaignId));
            str = str.replace("{{CREATIVE_ID}}", Integer.toString(adInfo.ad.source.attributes.creativeId));
            str = str.replace("{{APP_ID}}", AppEnvironment.getInstance().components.config.appId);
            str = str.replace("{{SLOT_ID}}", controller.slotId);
            return str;
        }
    }

    /**
     * Starts a prepared intent from the given context when run as an Action; ClickTask posts it
     * through AppEnvironment.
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
