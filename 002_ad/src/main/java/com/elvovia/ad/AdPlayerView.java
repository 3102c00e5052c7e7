/*
 * Plays one sized ad video and turns the base player's callbacks into session reports, overlay
 * changes and play or pause decisions. The constructor picks the content-delivery or regular URL
 * from the SizedAd and adds the banner image; each nested handler wraps the same AdPlayerView and
 * reads its session, sizedAd and overlay fields. FirstStartHandler adds overlays and, on its first
 * run, moves the session from LOADED to SHOWING and reports the impression, while StartHandler,
 * PauseHandler and ResumeHandler report resume, pause and recovery. VolumeHandler updates the
 * countdown and pauses or resumes by visibility, ClickHandler runs the layout's click action,
 * CompletionHandler shows a replay overlay, and ErrorHandler retries content-delivery playback
 * with growing delays. Decisions on the paused and pauseRequested flags in setPauseRequested,
 * VolumeHandler and ClickHandler are made under stateLock, and each play() or pause() call in
 * these classes comes after that lock is released.
 */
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

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Video player for one sized ad. It shows an optional banner until playback first starts, and it
 * shares the paused and pauseRequested flags with its listener classes under stateLock.
 */
class AdPlayerView extends VideoPlayerView {

    static final String TAG = AdPlayerView.class.getName();

    /**
     * Receives this view from FirstStartHandler when onFirstStart fires after the start has
     * already been reported; it is held in listenerRef.
     */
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
     * set through setPauseRequested(); while true, playback is not resumed automatically
     */
    boolean pauseRequested = false;

    /**
     * whether the start of the ad still has to be reported
     */
    boolean startPending = true;

    /**
     * Image overlay in the primary layout slot; FirstStartHandler and StartHandler create it when
     * that slot is not NONE, and StartHandler and CompletionHandler remove it and set it to null.
     */
    @Nullable
    ImageView topOverlay;

    /**
     * Covers the movie area from construction until FirstStartHandler removes it and sets it to
     * null; it stays null when the ad has no banner asset.
     */
    @Nullable
    ImageView bannerImage;

    /**
     * Text overlay in the secondary slot; VolumeHandler writes the remaining seconds into it
     * during the last five seconds and clears it before that.
     */
    @Nullable
    TextView countdownText;

    /**
     * Held in an AtomicReference so the listener can be replaced and read without taking stateLock
     * or the session's lock.
     */
    final AtomicReference<Listener> listenerRef = new AtomicReference<>();

    public AdPlayerView(
            @NonNull Context context,
            @NonNull SizedAd sizedAd,
            @Nullable FrameLayout containerLayout,
            @NonNull FrameLayout parentLayout,
            @NonNull AdSession session) {
        // The source URL depends on isContentDelivery, which also decides whether ErrorHandler
        // retries playback; the three size pairs passed on are the movie size, its crop area and
        // the unit area, in that order.
        super(context,
                sizedAd.isContentDelivery ? sizedAd.ad.urls.contentDeliveryUrl : sizedAd.ad.urls.url,
                sizedAd.movieSizePx.width, sizedAd.movieSizePx.height,
                sizedAd.cropAreaOfMoviePx.width, sizedAd.cropAreaOfMoviePx.height,
                sizedAd.movieUnitAreaPx.width, sizedAd.movieUnitAreaPx.height);
        this.context = context;
        this.sizedAd = sizedAd;
        // With the fallback to this view, containerLayout is never null, so the scaling and touch
        // wiring below may act on this same view twice.
        this.containerLayout = containerLayout != null ? containerLayout : this;
        this.parentLayout = parentLayout;
        this.session = session;

        // The banner is given the full movie size, so it covers the whole movie area until
        // FirstStartHandler removes it on the first start.
        if (this.sizedAd.ad.bannerAsset != null) {
            Bitmap bannerBitmap = BitmapFactory.decodeFile(this.sizedAd.ad.bannerAsset.path);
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
     * Guards the paused and pauseRequested flags together with the play() and pause() decisions.
     */
    final Object stateLock = new Object();

    /**
     * Resets the player, clears both flags and detaches the texture. Afterwards neither the user
     * pause nor the pauseRequested flag holds playback back.
     */
    public final void applyVolume() {
        // Resetting first and then clearing both flags leaves VolumeHandler free to call play() on
        // its next visible, idle callback, because that branch needs paused and pauseRequested
        // both false.
        this.resetState();
        this.paused = false;
        this.pauseRequested = false;
        this.attachTexture(null);
    }

    /**
     * Sets the pauseRequested flag. Playback is paused when the flag turns on while playing and
     * started otherwise.
     * @param value the new pauseRequested flag
     */
    public final void setPauseRequested(boolean value) {
        boolean hasPlayed;
        synchronized (this.stateLock) {
            // Returning on an unchanged value keeps repeated calls with the same flag from issuing
            // play() or pause() again.
            if (this.pauseRequested == value) {
                return;
            }
            this.pauseRequested = value;
            // isPlaying() is read under the same lock that guards the flag, so the choice matches
            // the flag just set; the play() or pause() call itself runs only after the lock is
            // left.
            hasPlayed = !value || !this.isPlaying();
        }
        if (hasPlayed) {
            this.play();
        } else {
            this.pause();
        }
    }

    /**
     * Returns the pauseRequested flag.
     * @return the pauseRequested flag
     */
    public final boolean isPauseRequested() {
        synchronized (this.stateLock) {
            return this.pauseRequested;
        }
    }

    /**
     * The fit scale, applied to both the view and its container, which may be the same view.
     */
    final void setScaleValue(float value) {
        this.setScaleX(value);
        this.setScaleY(value);
        if (this.containerLayout != null) {
            this.containerLayout.setScaleX(value);
            this.containerLayout.setScaleY(value);
        }
    }

    private View.OnTouchListener touchListener = null;

    final void setTouchListener(@Nullable View.OnTouchListener onTouchListener) {
        // The listener is kept in a field so the addView override can also hand it to children
        // added afterwards, such as the overlays created on start.
        this.touchListener = onTouchListener;
        ViewUtils.setTouchListener(this, this.touchListener);
        if (this.containerLayout != null) {
            ViewUtils.setTouchListener(this.containerLayout, this.touchListener);
        }
    }

    @Override
    public void addView(@NonNull View child, ViewGroup.LayoutParams params) {
        // Each child added after setTouchListener gets the current listener; children added
        // earlier are not updated when setTouchListener is called again.
        super.addView(child, params);
        ViewUtils.setTouchListener(child, this.touchListener);
    }

    /**
     * Adds the overlays, removes the banner and reports the start of the ad once.
     */
    static final class FirstStartHandler implements VideoPlayerView.FirstStartListener {

        final AdPlayerView playerView;

        FirstStartHandler(AdPlayerView p) {
            playerView = p;
        }

        @Override
        public final void onFirstStart() {
            {
                // One order counter per slot index, which assumes slot indexes below 5; when both
                // overlays share a slot, the image gets order 0 and the countdown text order 1, so
                // createLayoutParams can place them apart.
                int[] orderInSlot = new int[] { 0, 0, 0, 0, 0 };
                // add the overlay views that are not attached yet
                {
                    AdData.AdContent adContent = playerView.session.getCurrentCampaign();
                    if (adContent != null && adContent.overlayInfo != null) {
                        AdData.AdContent.OverlayInfo overlayInfo = adContent.overlayInfo;
                        AdData.AdContent.LayoutSlot primarySlot = overlayInfo.primarySlot;
                        AdData.AdContent.LayoutSlot secondarySlot = overlayInfo.secondarySlot;
                        // minSide comes from the unit area, while the player width and height
                        // passed with it are the full movie size.
                        int minSide = ViewUtils.getMinSide(playerView.sizedAd.movieUnitAreaPx.width, playerView.sizedAd.movieUnitAreaPx.height);
                        int playerWidth = playerView.sizedAd.movieSizePx.width;
                        int playerHeight = playerView.sizedAd.movieSizePx.height;
                        // An overlay is built only when its slot is set and the current view is
                        // missing or detached, so repeated calls do not stack duplicate overlays.
                        if (primarySlot != AdData.AdContent.LayoutSlot.NONE &&
                                (playerView.topOverlay == null || playerView.topOverlay.getParent() == null)) {
                            playerView.topOverlay = ViewUtils.createImageView(playerView.context);
                            ViewGroup.LayoutParams lp = ViewUtils.createLayoutParams(primarySlot,
                                    minSide, orderInSlot[primarySlot.index]++, playerWidth, playerHeight);
                            playerView.addView(playerView.topOverlay, lp);
                        }
                        if (secondarySlot != AdData.AdContent.LayoutSlot.NONE &&
                                (playerView.countdownText == null || playerView.countdownText.getParent() == null)) {
                            playerView.countdownText = ViewUtils.createTextView(playerView.context, playerWidth, playerHeight);
                            ViewGroup.LayoutParams lp = ViewUtils.createLayoutParams(secondarySlot,
                                    minSide, orderInSlot[secondarySlot.index]++, playerWidth, playerHeight);
                            playerView.addView(playerView.countdownText, lp);
                        }
                    }
                }
                // Clearing both flags here drops any pause or pauseRequested set before playback
                // first started.
                ViewUtils.removeFromParent(playerView.bannerImage);
                playerView.bannerImage = null;
                playerView.paused = false;
                playerView.pauseRequested = false;
                // startPending separates the first real start, which reports the impression, from
                // later onFirstStart calls, which go to the Listener.
                if (playerView.startPending) {
                    AdSession session = playerView.session;
                    boolean started;
                    // The LOADED check and the move to SHOWING happen together under the session's
                    // lock, so only one caller can make the transition; any other state is
                    // reported as INVALID_STATE, no impression is sent, and startPending is still
                    // cleared afterwards.
                    synchronized (session.stateLock) {
                        if (session.state != FiveAdState.LOADED) {
                            session.handleError(FiveAdListener.ErrorCode.INVALID_STATE, Integer.valueOf(0), null);
                            started = false;
                        } else {
                            session.state = FiveAdState.SHOWING;
                            started = true;
                        }
                    }
                    if (started) {
                        SizedAd currentAd = session.sizedAdRef.get();
                        if (currentAd == null) {
                            session.handleError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Integer.valueOf(0),
                                    AdSession.TAG + ": sizedAd is null on onStart()");
                        } else {
                            // This timestamp is stored on the ad and passed with every later
                            // report for it, such as pause, resume, stall and recovery.
                            currentAd.impressionTimestamp = System.currentTimeMillis();
                            AdData.Beacon beacon = currentAd.ad.impressionBeacon;
                            Map params = session.buildBeaconParams(beacon, beacon != null && beacon.trigger != null
                                    && beacon.trigger.type == AdData.Beacon.Type.IMPRESSION);
                            // Position 0 is passed because the impression is reported at the start
                            // of playback, not at the current position.
                            session.eventReporter.report(currentAd.ad, currentAd.adFormat, session.slotId,
                                    currentAd.impressionTimestamp, session.soundEnabled.get(), 0, AdEventType.IMPRESSION,
                                    session.getPlayerState(), params);
                            session.fireTrackingEvent(AdData.TrackingEvent.IMPRESSION);
                            // Cache bookkeeping and the flush are skipped for content-delivery
                            // ads; with an impression beacon the ad is marked impressed, and
                            // without one it is marked started only when its cache removal timing
                            // is START.
                            if (!currentAd.isContentDelivery) {
                                if (beacon != null) {
                                    session.adCache.onAdImpressed(currentAd.ad.adId);
                                } else if (currentAd.ad.cacheRemovalTiming == CacheRemovalTiming.START) {
                                    session.adCache.onAdStarted(currentAd.ad.adId);
                                }
                                session.eventReporter.flush();
                            }
                            AdListenerDispatcher dispatcher = session.listenerDispatcherRef.get();
                            if (dispatcher != null) {
                                dispatcher.handler.post(new AdListenerDispatcher$8(dispatcher));
                            }
                            // Viewability runs only when the tracker is INITIALIZED and the ad has
                            // viewability settings; an Impression start trigger posts the start
                            // task to the main handler unless a viewability session already
                            // exists, while any other trigger sends AD_EVT_START directly.
                            if (ViewabilityTracker.getState() == TrackerState.INITIALIZED
                                    && currentAd.ad.viewability != null && currentAd.ad.viewability.settings != null) {
                                if (currentAd.ad.viewability.settings.startTrigger == AdData.ViewabilityTrigger.Impression) {
                                    if (session.viewabilitySession == null) {
                                        session.mainHandler.post(session.createViewabilityStartTask());
                                    }
                                } else {
                                    session.trackViewabilityEvent(ViewabilityTracker.EventType.AD_EVT_START, null);
                                }
                            }
                        }
                    }
                    // the start is reported only once
                    playerView.startPending = false;
                } else {
                    // With no start pending, this call hands the view to the Listener, if one is
                    // set.
                    AdPlayerView.Listener listener = playerView.listenerRef.get();
                    if (listener != null) {
                        listener.onFinished(playerView);
                    }
                }
            }
        }
    }

    /**
     * Reports a pause of the video.
     */
    static final class PauseHandler implements VideoPlayerView.PauseListener {

        final AdPlayerView playerView;

        PauseHandler(AdPlayerView p) {
            playerView = p;
        }

        @Override
        public final void onPause2() {
            AdSession session = playerView.session;
            // The position is read before the ad lookup so the error report can include it; the
            // same value goes to the PAUSE event and to the viewability AD_EVT_PAUSED event.
            int backgroundPos = playerView.getPosition();
            SizedAd currentAd = session.sizedAdRef.get();
            if (currentAd == null) {
                session.handleError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Integer.valueOf(backgroundPos),
                        AdSession.TAG + ": sizedAd is null on onPause()");
                return;
            }
            session.eventReporter.report(currentAd.ad, currentAd.adFormat, session.slotId, currentAd.impressionTimestamp,
                    session.soundEnabled.get(), backgroundPos, AdEventType.PAUSE, session.getPlayerState(), null);
            session.fireTrackingEvent(AdData.TrackingEvent.PAUSE);
            session.trackViewabilityEvent(ViewabilityTracker.EventType.AD_EVT_PAUSED, backgroundPos);
            AdListenerDispatcher dispatcher = session.listenerDispatcherRef.get();
            if (dispatcher != null) {
                dispatcher.handler.post(new AdListenerDispatcher$9(dispatcher));
            }
        }
    }

    /**
     * Recreates the overlays and reports that playback resumed.
     */
    static final class StartHandler implements VideoPlayerView.StartListener {

        final AdPlayerView playerView;

        StartHandler(AdPlayerView p) {
            playerView = p;
        }

        @Override
        public final void onStart() {
            // The overlays are removed and set to null before being rebuilt, so the getParent
            // checks below always find them absent and fresh views are added with order counters
            // starting at 0.
            ViewUtils.removeFromParent(playerView.topOverlay);
            playerView.topOverlay = null;
            ViewUtils.removeFromParent(playerView.countdownText);
            playerView.countdownText = null;
            {
                int[] orderInSlot = new int[] { 0, 0, 0, 0, 0 };
                AdData.AdContent adContent = playerView.session.getCurrentCampaign();
                if (adContent != null && adContent.overlayInfo != null) {
                    AdData.AdContent.OverlayInfo overlayInfo = adContent.overlayInfo;
                    AdData.AdContent.LayoutSlot primarySlot = overlayInfo.primarySlot;
                    AdData.AdContent.LayoutSlot secondarySlot = overlayInfo.secondarySlot;
                    int minSide = ViewUtils.getMinSide(playerView.sizedAd.movieUnitAreaPx.width, playerView.sizedAd.movieUnitAreaPx.height);
                    int playerWidth = playerView.sizedAd.movieSizePx.width;
                    int playerHeight = playerView.sizedAd.movieSizePx.height;
                    if (primarySlot != AdData.AdContent.LayoutSlot.NONE &&
                            (playerView.topOverlay == null || playerView.topOverlay.getParent() == null)) {
                        playerView.topOverlay = ViewUtils.createImageView(playerView.context);
                        ViewGroup.LayoutParams lp = ViewUtils.createLayoutParams(primarySlot,
                                minSide, orderInSlot[primarySlot.index]++, playerWidth, playerHeight);
                        playerView.addView(playerView.topOverlay, lp);
                    }
                    if (secondarySlot != AdData.AdContent.LayoutSlot.NONE &&
                            (playerView.countdownText == null || playerView.countdownText.getParent() == null)) {
                        playerView.countdownText = ViewUtils.createTextView(playerView.context, playerWidth, playerHeight);
                        ViewGroup.LayoutParams lp = ViewUtils.createLayoutParams(secondarySlot,
                                minSide, orderInSlot[secondarySlot.index]++, playerWidth, playerHeight);
                        playerView.addView(playerView.countdownText, lp);
                    }
                }
            }
            // The reporting mirrors PauseHandler: position, RESUME event, tracking event,
            // viewability AD_EVT_PLAYING and a posted listener callback, with an INTERNAL_ERROR
            // when the session has no ad.
            AdSession session = playerView.session;
            int backgroundPos = playerView.getPosition();
            SizedAd currentAd = session.sizedAdRef.get();
            if (currentAd == null) {
                session.handleError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Integer.valueOf(backgroundPos),
                        AdSession.TAG + ": sizedAd is null on onResume()");
                return;
            }
            session.eventReporter.report(currentAd.ad, currentAd.adFormat, session.slotId, currentAd.impressionTimestamp,
                    session.soundEnabled.get(), backgroundPos, AdEventType.RESUME, session.getPlayerState(), null);
            session.fireTrackingEvent(AdData.TrackingEvent.RESUME);
            session.trackViewabilityEvent(ViewabilityTracker.EventType.AD_EVT_PLAYING, backgroundPos);
            AdListenerDispatcher dispatcher = session.listenerDispatcherRef.get();
            if (dispatcher != null) {
                dispatcher.handler.post(new AdListenerDispatcher$10(dispatcher));
            }
        }
    }

    /**
     * Uses each volume callback to refresh the countdown, pause or resume by visibility, and pass
     * the position to the session through onUpdate2.
     */
    static final class VolumeHandler implements VideoPlayerView.VolumeListener {

        final AdPlayerView playerView;

        VolumeHandler(AdPlayerView p) {
            playerView = p;
        }

        @Override
        public final void onVolumeChanged() {
            int pos = playerView.getPosition();

            try {
                // Example: duration 10000 and position 6500 leave 3500 ms, shown as 4; any value
                // above 5000 ms clears the text instead.
                int remainingTime = playerView.duration - pos;
                if (playerView.countdownText != null) {
                    if (remainingTime > 5000) {
                        playerView.countdownText.setText("");
                    } else {
                        // floor + 1 so that the countdown shows the started second
                        int remainingTimeS = (remainingTime / 1000) + 1;
                        playerView.countdownText.setText(String.valueOf(remainingTimeS));
                    }
                }
            } catch (IllegalStateException e) {
                // just swallow the exception since it doesn't affect the logic below
            }

            boolean hasPlayed;
            boolean hasPaused;

            synchronized (playerView.stateLock) {
                // Resumes only when visible, idle, not completed, not paused by the user and with the
                // pauseRequested flag off. Leaving visibility pauses regardless of the flags.
                if (playerView.isWindowVisible() && playerView.isMostlyVisible() && !playerView.isPlaying() && !playerView.isCompleted() && !playerView.paused && !playerView.pauseRequested) {
                    // visible again: resume playback
                    hasPlayed = true;
                    hasPaused = false;
                } else if ((!playerView.isWindowVisible() || !playerView.isMostlyVisible()) && playerView.isPlaying()) {
                    // no longer visible: pause playback
                    hasPlayed = false;
                    hasPaused = true;
                } else {
                    hasPlayed = false;
                    hasPaused = false;
                }
            }
            if (hasPlayed) {
                playerView.play();
            } else if (hasPaused) {
                playerView.pause();
            }
            // onUpdate2 gets the position read at the top of the method, even if play() or pause()
            // ran in between.
            playerView.session.onUpdate2(pos);
        }
    }

    /**
     * Runs the countdown click action of the layout that matches the ad format, once the playback
     * position has reached that action's threshold.
     */
    static final class ClickHandler implements VideoPlayerView.ClickListener {

        final AdPlayerView playerView;

        ClickHandler(AdPlayerView p) {
            playerView = p;
        }

        @Override
        public final void onClick2() {
            String tag = AdPlayerView.TAG;
            // With no campaign, or no layout for the ad's format, the click is ignored.
            AdData.AdContent adContent = playerView.session.getCurrentCampaign();
            if (adContent == null) {
                return;
            }
            int pos = playerView.getPosition();
            AdData.AdContent.CountdownInfo countdownInfo;
            switch (playerView.sizedAd.adFormat) {
                case INTERSTITIAL_LANDSCAPE:
                    if (adContent.landscapeLayout == null) {
                        return;
                    }
                    countdownInfo = adContent.landscapeLayout.countdownInfo;
                    break;
                case INTERSTITIAL_PORTRAIT:
                    if (adContent.portraitLayout == null) {
                        return;
                    }
                    countdownInfo = adContent.portraitLayout.countdownInfo;
                    break;
                case IN_FEED:
                    if (adContent.inFeedLayout == null) {
                        return;
                    }
                    countdownInfo = adContent.inFeedLayout.countdownInfo;
                    break;
                case BOUNCE:
                    if (adContent.bounceLayout == null) {
                        return;
                    }
                    countdownInfo = adContent.bounceLayout.countdownInfo;
                    break;
                case W320_H180:
                    if (adContent.w320h180Layout == null) {
                        return;
                    }
                    countdownInfo = adContent.w320h180Layout.countdownInfo;
                    break;
                case W300_H250:
                    if (adContent.w300h250Layout == null) {
                        return;
                    }
                    countdownInfo = adContent.w300h250Layout.countdownInfo;
                    break;
                // Custom layouts have no countdown info; the click calls enterFullScreen only when
                // the session reports isFullScreen, and returns in either case.
                case CUSTOM_LAYOUT:
                    if (!playerView.session.isFullScreen()) {
                        return;
                    }
                    playerView.session.enterFullScreen(pos, null);
                    return;
                default:
                    return;
            }
            // Example: with thresholdMs 3000, a click at 2500 ms does nothing and one at 3200 ms
            // runs the action.
            if (countdownInfo == null || pos < countdownInfo.thresholdMs) {
                return;
            }
            boolean hasPlayed;
            boolean hasPaused;
            switch (countdownInfo.action) {
                case NONE:
                    break;
                case REDIRECT:
                    playerView.session.onRedirect(pos);
                    break;
                case TOGGLE_SOUND:
                    // Flips the session's sound setting from its current value.
                    playerView.session.setSoundEnabled(!playerView.session.soundEnabled.get());
                    break;
                case PAUSE_RESUME:
                    hasPlayed = false;
                    hasPaused = false;
                    synchronized (playerView.stateLock) {
                        // A click before playback has started or after it has completed changes no
                        // flag and calls neither play() nor pause().
                        if (!playerView.hasStarted() || playerView.isCompleted()) {
                            return;
                        }
                        // toggle only while the paused flag matches the player state
                        if (playerView.paused == playerView.isPlaying()) {
                            // This break leaves the switch, so neither play() nor pause() is
                            // called.
                            break;
                        }
                        // Example: while playing with paused false, paused becomes true and
                        // pause() is called; while stopped with paused true, it becomes false and
                        // play() is called.
                        playerView.paused = !playerView.paused;
                        if (playerView.isPlaying()) {
                            hasPaused = true;
                        } else {
                            hasPlayed = true;
                        }
                    }
                    if (hasPlayed) {
                        playerView.play();
                    } else if (hasPaused) {
                        playerView.pause();
                    }
                    break;
                case PLAY_IN_FULLSCREEN:
                    return;
            }
        }
    }

    /**
     * Handles the end of playback: drops the overlays, may show a replay overlay and reports the
     * view-through.
     */
    static final class CompletionHandler implements VideoPlayerView.CompletionListener {

        final AdPlayerView playerView;

        CompletionHandler(AdPlayerView p) {
            playerView = p;
        }

        @Override
        public final void onComplete() {
            // The overlays are dropped here; StartHandler builds them again when the start
            // listener fires.
            ViewUtils.removeFromParent(playerView.topOverlay);
            playerView.topOverlay = null;
            ViewUtils.removeFromParent(playerView.countdownText);
            playerView.countdownText = null;
            {
                AdContainer replayOverlay = null;
                AdData.AdContent adContent = playerView.session.getCurrentCampaign();
                if (adContent != null && adContent.replay != null) {
                    AdData.AdContent.ReplayInfo replayInfo = adContent.replay;
                    if (replayInfo.mode == AdData.AdContent.ReplayMode.REPLAY_WITH_BEACON ||
                            replayInfo.mode == AdData.AdContent.ReplayMode.REPLAY_WITHOUT_BEACON) {
                        // replay modes show no overlay
                    } else {
                        // Only the fixed ad formats get a replay overlay, chosen by replay type
                        // and built only when that type's config is present.
                        switch (playerView.sizedAd.adFormat) {
                            case INTERSTITIAL_PORTRAIT:
                            case INTERSTITIAL_LANDSCAPE:
                            case IN_FEED:
                            case BOUNCE:
                            case W320_H180:
                            case W300_H250:
                                switch (replayInfo.type) {
                                    case NONE:
                                        break;
                                    case OS_PROMPT:
                                        if (replayInfo.osPromptConfig != null) {
                                            replayOverlay = new InstallDialogView(
                                                    playerView.context, playerView.sizedAd, playerView,
                                                    playerView.containerLayout, playerView.parentLayout, playerView.session, replayInfo.osPromptConfig);
                                        }
                                        break;
                                    case HTML_PROMPT:
                                        if (replayInfo.htmlPromptConfig != null) {
                                            replayOverlay = new WebAdView(
                                                    playerView.context, playerView.sizedAd, playerView,
                                                    playerView.containerLayout, playerView.parentLayout, playerView.session, replayInfo.htmlPromptConfig);
                                        }
                                        break;
                                    case LAST_FRAME:
                                        if (replayInfo.lastFrameConfig != null) {
                                            replayOverlay = new NativeAdOverlay(
                                                    playerView.context, playerView.sizedAd, playerView,
                                                    playerView.containerLayout, playerView.parentLayout, playerView.session, replayInfo.lastFrameConfig);
                                        }
                                        break;
                                }
                                break;
                            case CUSTOM_LAYOUT:
                                // no overlay for custom layouts
                                break;
                        }
                    }
                }
                // The overlay is stored on the session as replayAd, then stopped and started
                // before the view-through is reported.
                if (replayOverlay != null) {
                    playerView.session.replayAd = replayOverlay;
                    replayOverlay.stop();
                    replayOverlay.start();
                }
            }
            // The view-through is reported with the current position whether or not an overlay was
            // shown.
            playerView.session.onViewThrough2(playerView.getPosition());
        }
    }

    static final class ErrorHandler implements VideoPlayerView.ErrorListener {

        final AdPlayerView playerView;

        ErrorHandler(AdPlayerView p) {
            playerView = p;
        }

        @Override
        public final void onError(int errorCode, int extraInfo) {
            AdSession session = playerView.session;
            int pos = playerView.getPosition();
            long now = System.currentTimeMillis();
            AdPlayerView player = session.playerViewRef.get();
            SizedAd currentAd = session.sizedAdRef.get();
            // Only content-delivery ads with both a player and an ad in the session are retried;
            // any other error is reported as INTERNAL_ERROR and the session is closed at the
            // session player's position, or at 0 without a player.
            if (player != null && currentAd != null && currentAd.isContentDelivery) {
                // compareAndSet lets a single error start a retry; errors that arrive while
                // recovering is true are dropped.
                if (!session.recovering.compareAndSet(false, true)) {
                    // a recovery is already pending
                    new StringBuilder("wait recovery: what=").append(errorCode).append(", extra=").append(extraInfo)
                            .append(", ts=").append(now);
                    return;
                }
                // The attempt number counts retries since ResumeHandler last reset the counter to
                // 0.
                int attempt = session.recoveryAttempts.getAndIncrement();
                // Up to five retries, attempts 0 to 4, each delayed by 1000 * 2^(attempt + 1) ms:
                // 2000, 4000, 8000, 16000 and 32000 ms.
                if (attempt < 5) {
                    new StringBuilder("try recovery: try=").append(attempt).append(", what=").append(errorCode)
                            .append(", extra=").append(extraInfo).append(", ts=").append(now);
                    // Only the first attempt reports STALLED and notifies the listener, so one
                    // stall gives one report however many retries follow.
                    if (attempt == 0) {
                        session.eventReporter.report(currentAd.ad, currentAd.adFormat, session.slotId,
                                currentAd.impressionTimestamp, session.soundEnabled.get(), pos, AdEventType.STALLED,
                                session.getPlayerState(), null);
                        AdListenerDispatcher dispatcher = session.listenerDispatcherRef.get();
                        if (dispatcher != null) {
                            dispatcher.handler.post(new AdListenerDispatcher$3(dispatcher));
                        }
                    }
                    // retry with exponential backoff
                    session.mainHandler.postDelayed(new AdSession$9(session, player, attempt, errorCode, extraInfo, now),
                            (long) (1000.0 * Math.pow(2.0, attempt + 1)));
                    return;
                }
                new StringBuilder("abort recovery: try=").append(attempt).append(", what=").append(errorCode)
                        .append(", extra=").append(extraInfo).append(", ts=").append(now);
                // Once attempt reaches 5, the recovering flag is cleared and NETWORK_ERROR is
                // reported instead of another retry.
                session.recovering.set(false);
                session.handleError(FiveAdListener.ErrorCode.NETWORK_ERROR, Integer.valueOf(pos), null);
                return;
            }
            session.handleError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Integer.valueOf(pos),
                    AdSession.TAG + ": what = " + errorCode + ", extra=" + extraInfo);
            session.close(player != null ? player.getPosition() : 0);
        }
    }

    static final class ResumeHandler implements VideoPlayerView.ResumeListener {

        final AdPlayerView playerView;

        ResumeHandler(AdPlayerView p) {
            playerView = p;
        }

        @Override
        public final void onResume() {
            AdSession session = playerView.session;
            int pos = playerView.getPosition();
            SizedAd currentAd = session.getSizedAd();
            // getAndSet(0) clears the retry counter on every resume, even when the session has no
            // ad; RECOVERED is reported only when at least one retry was made and an ad is
            // present.
            if (session.recoveryAttempts.getAndSet(0) > 0 && currentAd != null) {
                session.eventReporter.report(currentAd.ad, currentAd.adFormat, session.slotId, currentAd.impressionTimestamp,
                        session.soundEnabled.get(), pos, AdEventType.RECOVERED, session.getPlayerState(), null);
                AdListenerDispatcher dispatcher = session.listenerDispatcherRef.get();
                if (dispatcher != null) {
                    dispatcher.handler.post(new AdListenerDispatcher$4(dispatcher));
                }
            }
        }
    }
}
