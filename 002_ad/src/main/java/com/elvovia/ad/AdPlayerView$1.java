package com.elvovia.ad;

import android.view.ViewGroup;

import java.util.Map;

/**
 * Adds the overlays, removes the banner and reports the start of the ad once.
 */
final class AdPlayerView$1 implements VideoPlayerView.FirstStartListener {

    final AdPlayerView playerView;

    AdPlayerView$1(AdPlayerView p) {
        playerView = p;
    }

    /**
     * Adds overlays only when they are missing or detached, drops the banner and clears both
     * flags. The first call reports the start; every later call notifies the listener instead.
     */
    @Override
    public final void onFirstStart() {
        {
            // One counter per LayoutSlot index, giving each view its order within its slot. When
            // both views share a slot they get orders 0 and 1.
            int[] orderInSlot = new int[] { 0, 0, 0, 0, 0 };
            // add the overlay views that are not attached yet
            {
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
            // The banner only covers the player until playback begins.
            ViewUtils.removeFromParent(playerView.bannerImage);
            playerView.bannerImage = null;
            playerView.paused = false;
            playerView.running = false;
            if (playerView.startPending) {
                AdSession session = playerView.session;
                boolean started;
                // The LOADED to SHOWING check and transition happen under the session lock, so
                // only one caller can start the ad. Any other state reports INVALID_STATE and
                // skips all impression reporting.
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
                        // Set before reporting; the later pause, resume, stall and recovery
                        // reports reuse this timestamp.
                        currentAd.impressionTimestamp = System.currentTimeMillis();
                        AdData.Beacon beacon = currentAd.ad.impressionBeacon;
                        // The flag is true only when the beacon's own trigger is the impression.
                        Map params = session.buildBeaconParams(beacon, beacon != null && beacon.trigger != null
                                && beacon.trigger.type == AdData.Beacon.Type.IMPRESSION);
                        session.eventReporter.report(currentAd.ad, currentAd.adFormat, session.slotId,
                                currentAd.impressionTimestamp, session.soundEnabled.get(), 0, AdEventType.IMPRESSION,
                                session.getPlayerState(), params);
                        session.fireTrackingEvent(AdData.TrackingEvent.IMPRESSION);
                        // Cache bookkeeping and the flush apply only to ads that are not content
                        // delivery. With a beacon the ad counts as impressed; without one it
                        // counts as started only under START removal timing.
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
                        // Needs an initialized tracker and viewability settings. An Impression
                        // trigger posts a new session unless one exists; any other trigger sends
                        // AD_EVT_START.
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
                // Reached on every call after the first.
                AdPlayerView.Listener listener = playerView.listenerRef.get();
                if (listener != null) {
                    listener.onFinished(playerView);
                }
            }
        }
    }
}
