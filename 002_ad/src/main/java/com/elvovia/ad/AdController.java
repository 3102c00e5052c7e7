/*
 * Ties one ad slot's session state to its custom layout view and turns user actions into session
 * calls. The constructor builds an AdSession subclass whose update and view-through hooks redraw
 * the layout for a position and the current fullscreen state. setAdBundle finds this slot's
 * content and creates the player view. It then wires the layout and any HTML callbacks, tells the
 * session the ad is loaded and attached, and draws position 0. Taps on layout elements arrive
 * through eventCallback, while sound, state and close requests go straight to the session.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

class AdController {
    private static final String TAG = CustomLayoutView.class.getName();
    protected final Context context;

    protected final CustomLayoutView eventBus;
    protected final RequestSender requestSender;
    protected final AdSession adView;
    protected @Nullable SizedAd adBundle;
    protected AdPlayerView videoView;

    /**
     * Dispatches a tapped element's action by its type; NONE does nothing, and pos is passed
     * unchanged to the session calls that take a position.
     */
    protected final CustomLayoutView.ElementClickListener eventCallback = new CustomLayoutView.ElementClickListener() {
        @Override
        public void onElementClick(AdData.AdContent.AdAction action, int pos) {
            switch (action.type) {
                case NONE: {
                    return;
                }
                case TOGGLE_SOUND: {
                    adView.setSoundEnabled(!adView.soundEnabled.get(), null);
                    return;
                }
                case PLAY_IN_FULLSCREEN: {
                    // The runnable handed to the session looks up this slot's content again and
                    // swaps in its layout; it reads adBundle.ad, so it relies on setAdBundle
                    // having stored a bundle.
                    adView.enterFullScreen(pos, new Runnable() {
                        @Override
                        public void run() {
                            AdData.AdContent adContent = AdFinder.findAd(adBundle.ad, getSlotId());
                            eventBus.updateMovieLayout(adBundle, adContent.layout);
                        }
                    });
                    return;
                }
                case PAUSE_RESUME: {
                    // switch on pause and resume.
                    if(videoView == null) {
                        // The player exists only once setAdBundle has run, so earlier taps are
                        // ignored.
                        return;
                    }
                    // The call is chosen from the player's live state, so a tap while playing
                    // pauses and a tap while paused resumes.
                    if(videoView.isPlaying()) {
                        adView.pauseAd();
                    } else {
                        adView.resumeAd();
                    }
                    return;
                }
                case REPLAY: {
                    adView.replayAd();
                    return;
                }
                case OPEN_URL: {
                    // A URL action without a url is dropped rather than passed to the session.
                    if(action.url == null) {
                        return;
                    }
                    adView.openUrl(pos, action.url);
                    return;
                }
                case REDIRECT: {
                    adView.onClick3(pos);
                    return;
                }
                case CLOSE: {
                    adView.onClose2(pos);
                    return;
                }
            }
        }
    };

    AdController(final Context context, String slotId, CustomLayoutView eventBus, AdEnvironment env) {
        this.context = context;
        this.eventBus = eventBus;
        this.requestSender = env.requestSender;
        // The anonymous subclass runs the base behaviour first, then redraws the layout elements
        // for the given position and the current fullscreen flag.
        this.adView = new AdSession(context, slotId, eventBus, env.sessionConfig, env.deviceInfo, env.requestSender, env.pendingEvents,
                env.useCustomTab) {
            @Override
            public final void onUpdate2(int pos) {
                super.onUpdate2(pos);
                eventBus.renderElements(pos, adView.isFullScreen());
            }

            @Override
            public final void onViewThrough2(int pos) {
                super.onViewThrough2(pos);
                // Once a bundle is set, view-through draws at the ad's index instead of the
                // reported position; before that it falls back to pos.
                eventBus.renderElements(adBundle != null ? adBundle.ad.index : pos, adView.isFullScreen());
            }
        };
    }

    /**
     * Only registers the forwarder as the session listener; nothing is fetched or drawn here.
     */
    public final void load(final AdEventForwarder e) {
        adView.setListener(e);
    }

    public final String getSlotId() {
        return adView.slotId;
    }

    public final boolean isSoundOn() {
        return adView.soundEnabled.get();
    }

    public final void setSoundOn(boolean isSoundOn) {
        adView.setSoundEnabled(isSoundOn);
    }

    public final FiveAdState getState() {
        return adView.getState();
    }
    public final int getErrorCode(){return eventBus.getLogicalWidth(adView.getState());}
    public final int getErrorCount(){return eventBus.getLogicalHeight(adView.getState());}

    /**
     * The bundle is stored before it is checked, so even a failing call leaves adBundle set,
     * possibly to null. A null bundle, no content for this slot, or content without a layout
     * reports INTERNAL_ERROR and stops before any view is built.
     */
    protected final void setAdBundle(final SizedAd ad) {
        this.adBundle = ad;
        AdData.AdContent adContent = adBundle == null ? null : AdFinder.findAd(adBundle.ad, adView.slotId);
        if (adBundle == null || adContent == null || adContent.layout == null) {
            adView.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0, TAG + ": no ad found.");
            return;
        }
        videoView = new AdPlayerView(context, adBundle, null, eventBus, adView);

        WebAdView.WebAdCallback callback = null;
        // HTML callbacks are created only when the layout has an HTML element; otherwise setup
        // receives null. Each callback reports against the player's current position, and click,
        // close and choice report INTERNAL_ERROR instead when no player exists.
        if (AdLayoutUtils.hasHtmlElement(adContent.layout)) {
            callback = new WebAdView.WebAdCallback() {
                @Override
                public void onClick() {
                    if(videoView == null){
                        adView.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                0,
                                "AdVideoView is null on click timing.");
                        return;
                    }
                    adView.onClick3(videoView.getPosition());
                }

                @Override
                public void onClose() {
                    if(videoView == null){
                        adView.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                0,
                                "AdVideoView is null on close timing.");
                        return;
                    }
                    adView.onClose2(videoView.getPosition());
                }

                @Override
                public void onChoice(int choiceId) {
                    if(videoView == null){
                        adView.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                0,
                                "AdVideoView is null on answer timing.");
                        return;
                    }

                    adView.sendQuestionnaireBeacon(videoView.getPosition(), choiceId);
                }

                @Override
                public void onError(Throwable e) {
                    adView.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, videoView.getPosition(), Log.getStackTraceString(e));
                }
            };
        }

        // Set up the views along with their listeners.
        eventBus.setup(videoView, adBundle.adUnitSizePx, adContent.layout, callback, eventCallback, null);

        // The session receives the bundle before the player is attached, and only then is the
        // first layout drawn.
        this.adView.onAdLoaded(adBundle);
        this.adView.attachAd(videoView);

        // display the first layout.
        eventBus.renderElements(0, adView.isFullScreen());
    }
    final void close() {
        // With no player, the close is reported at position 0.
        int position = videoView == null ? 0 : videoView.getPosition();
        adView.onClose2(position);
    }
}
