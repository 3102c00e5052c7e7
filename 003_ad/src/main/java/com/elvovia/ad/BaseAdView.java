/*
 * Shared base for an ad shown inside an AdView. The constructor wires the storage, callback,
 * controller and executor components and wraps them in an AdController2 that drives playback
 * state, sound, clicks and error reporting. showAd turns a loaded AdInfo into an ImageAdView,
 * binds it and the creative's layout to the container, then hands it to the controller. Click
 * areas, and HTML callbacks for layouts with HTML items, are routed to controller methods. The
 * sizing helpers derive pixel sizes from the container's layout aspect ratio, and the width and
 * height converters only answer once the ad is loaded or showing.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

class BaseAdView {

    private static final String TAG = BaseAdView.class.getName();

    protected final AdController adResources;

    /**
     * Maps the action of a tapped click area to the matching controller call, passing the current
     * playback position where the call takes one.
     */
    protected final AdView.ClickCallback actionListener = new AdView.ClickCallback() {
        @Override public void onItemClick(@NonNull Ad.AdContent.ClickArea area,
                                          int adPlayingPosition) {
            switch (area.action) {
                case NONE:
                    // 何もしない
                    break;
                case OPEN_URL:
                    // An OPEN_URL area without a label is ignored, since openUrl is given the
                    // label.
                    if (area.label == null) {
                        break;
                    }
                    adPlayer.openUrl(adPlayingPosition, area.label);
                    break;
                case REPLAY:
                    adPlayer.restoreAd();
                    break;
                case CLOSE:
                    adPlayer.onClose2(adPlayingPosition);
                    break;
                case TOGGLE_SOUND:
                    // Flips the current sound setting and saves it.
                    adPlayer.saveSoundSetting(!adPlayer.soundEnabled.get());
                    break;
                case PLAY_IN_FULLSCREEN:
                    adPlayer.startPlayerFallback(adPlayingPosition);
                    break;
                case PAUSE_RESUME:
                    // Before showAd has created the player view there is nothing to pause or
                    // resume, so the tap is dropped.
                    if (videoView == null) {
                        break;
                    }
                    if (videoView.isPlaying()) {
                        adPlayer.pauseByUser();
                    } else {
                        adPlayer.resumeByUser();
                    }
                    break;
                case REDIRECT:
                    // After the redirect the case falls through to default, which only breaks.
                    adPlayer.onClick2(adPlayingPosition);
                    // FALLTHRU
                default:
                    break;
            }
        }
    };

    // 広告のコンテキスト
    protected final Context context;
    // UI
    protected final AdView adContainer;
    protected final AdCacheStore adInfo;
    private final EventDispatcher adSettings;
    /**
     * Null until showAd builds it; the click handlers check for null before using it.
     */
    protected ImageAdView videoView;
    protected final AdController2 adPlayer;
    /**
     * Set by showAd and null before it; CustomLayoutAdView's text getters read from it.
     */
    @Nullable protected AdInfo adResponse;
    protected final AdAssets adResource;

    BaseAdView(@NonNull final Context context,
               @NonNull String placementId, @NonNull AdView adView,
               @NonNull AdComponents components) {
        this.context = context;
        this.adContainer = adView;
        this.adInfo = components.storage;
        this.adSettings = components.callbackHolder;
        this.adResources = components.adController;
        this.adResource = components.executor;
        // An anonymous AdController2 subclass, so that after each page load the container lays out
        // its views again for the movie player's current position and the container's current
        // size. Nothing is laid out when there is no movie player.
        this.adPlayer = new AdController2(
                this.context, adResource, placementId, adContainer,
                components.adLoader, components.loader, components.adController,
                components.adPlayer, components.errorRef, components.receiverRegistered) {
                    @Override public void onPageLoaded(final int position) {
                        super.onPageLoaded(position);
                        if (BaseAdView.this.adContainer.moviePlayer != null) {
                            BaseAdView.this.adContainer.layoutViews(
                                    BaseAdView.this.adContainer.moviePlayer.getCurrentPosition(),
                                    BaseAdView.this.adContainer.getWidth(),
                                    BaseAdView.this.adContainer.getHeight());
                        }
                    }
        };
    }

    final void setCallback(@NonNull CallbackDispatcher cb) {
        adPlayer.setListener(cb);
    }

    final @NonNull String getAdKey() {
        return adPlayer.slotId;
    }

    final boolean isSoundOn() {
        return adPlayer.soundEnabled.get();
    }

    final void setSoundEnabled(boolean enabled) {
        adPlayer.updateSound(enabled);
    }

    final @NonNull FiveAdState getState() {
        return adPlayer.getState();
    }

    protected final void showAd(@NonNull final AdInfo response, boolean fromNetwork) {

        // Stored before the creative lookup, so adResponse keeps the response even when the method
        // then reports an error and returns.
        this.adResponse = response;
        final Ad.AdContent creative = AdConfigUtils.findCreative(adResponse.ad, adPlayer.slotId);
        // A missing creative, or a creative without a layout, is reported as ASSERTION_ERROR at
        // position 0 and nothing is bound.
        if (adResponse == null || creative == null || creative.layout == null) {
            // bugcheck: ad not found.
            adPlayer.reportError(AdErrorType.ASSERTION_ERROR, 0, TAG +
                    ": no ad found.");
            return;
        }
        videoView = new ImageAdView(context, adInfo, adSettings, adResource,
                                    adResponse, adPlayer, adPlayer.getConfigBuilder(),
                                    null, false);
        // The HTML callback stays null unless some layout item is HTML. Each of its methods reads
        // the player's current position, so each first checks that videoView exists.
        HtmlClickHandler.HtmlClickCallback cb = null;
        if (HtmlAdDetector.containsHtml(creative.layout)) {
            cb = new HtmlClickHandler.HtmlClickCallback() {
                @Override public void onClick() {
                    if (videoView == null) {
                        adPlayer.reportError(AdErrorType.ASSERTION_ERROR,
                                0,
                                "AdVideoView is null on click timing.");
                        return;
                    }
                    adPlayer.onClick2(videoView.getCurrentPosition());
                }

                @Override public void onClose() {
                    if (videoView == null) {
                        adPlayer.reportError(AdErrorType.ASSERTION_ERROR,
                                0,
                                "AdVideoView is null on close timing.");
                        return;
                    }
                    adPlayer.onClose2(videoView.getCurrentPosition());
                }

                @Override public void onAnswer(int index) {
                    if (videoView == null) {
                        adPlayer.reportError(AdErrorType.ASSERTION_ERROR,
                                0,
                                "AdVideoView is null on answer timing.");
                        return;
                    }
                    adPlayer.onAnswer2(videoView.getCurrentPosition(), index);
                }

                // Reports the error's stack trace, using position 0 when no player view exists.
                @Override public void onError(@NonNull Throwable e) {
                    adPlayer.reportError(AdErrorType.ASSERTION_ERROR,
                            videoView == null ? 0 : videoView.getCurrentPosition(),
                            Log.getStackTraceString(e));
                }
            };
        }
        adContainer.bind(videoView, adResponse.ad, cb, actionListener, null);
        adContainer.setLayout(creative.layout);
        adPlayer.onAdLoaded(adResponse, fromNetwork);
        adPlayer.attachPlayer(videoView);
    }

    // 広告の縦横比を保ったまま、与えられた領域に収まるように adContainer のサイズを設定します。
    final void layoutAd(int width, int height) {
        // Without a layout the container keeps its current layout params.
        Ad.AdContent.AdLayout al = adContainer.adLayout;
        if (al == null) {
            return;
        }
        // Compares aspect ratios by cross-multiplying instead of dividing. A 16x9 ad in 1000x400
        // gives 6400 < 9000, so height limits it and the size is 400*16/9 = 711 by 400. In
        // 400x1000 it gives 16000 >= 3600, so width limits it and the size is 400 by 400*9/16 =
        // 225. Integer division truncates.
        if (al.width * height < al.height * width) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    height * al.width / al.height,
                    height,
                    Gravity.CENTER);
            adContainer.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    width,
                    width * al.height / al.width,
                    Gravity.CENTER);
            adContainer.setLayoutParams(params);
        }
    }

    // 表示中でも読み込み済みでもない場合は 0 を返します。
    final int toWidthPx(int heightPx) {
        Ad.AdContent.AdLayout al = adContainer.adLayout;
        // Example: for a 16x9 layout, a height of 90 px gives 90*16/9 = 160 px.
        if ((adPlayer.getState() != FiveAdState.SHOWING && adPlayer.getState() != FiveAdState.LOADED)
                || al == null) {
            return 0;
        }
        return heightPx * al.width / al.height;
    }

    /**
     * Inverse of toWidthPx, with the same state and layout checks returning 0: for a 16x9 layout,
     * a width of 320 px gives 320*9/16 = 180 px.
     */
    final int toHeightPx(int widthPx) {
        Ad.AdContent.AdLayout al = adContainer.adLayout;
        if ((adPlayer.getState() != FiveAdState.SHOWING && adPlayer.getState() != FiveAdState.LOADED)
                || al == null) {
            return 0;
        }
        return widthPx * al.height / al.width;
    }

    final AdView getContainer() {
        return adContainer;
    }
}
