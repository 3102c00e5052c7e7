/*
 * Shows a full-screen interstitial ad over an Activity. loadAd picks an ad from the repository,
 * checks its portrait or landscape config and works out pixel sizes for the ad unit, the movie
 * area inside it and the movie itself. show then locks the screen orientation and opens a Dialog
 * that holds a touch-absorbing background and the centred ad container. After an optional entry
 * animation, it attaches the player. Playback state, sound and listener calls go to an AdSession
 * subclass built in the constructor; its overrides tear the dialog and views down on close or
 * error, and add a popup button overlay when a landscape movie runs in portrait format. show needs
 * the session to be LOADED, so a successful loadAd must come first.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Implements FiveAdInterface by passing state, sound and listener calls to adController, and adds
 * the interstitial layout and sizing rules on top.
 */
class InterstitialAdController implements FiveAdInterface {

    /**
     * Prefix for the error messages passed to onError; Class.toString yields "class " followed by
     * the qualified name.
     */
    private static final String TAG = InterstitialAdController.class.toString();

    /**
     * Session that holds the slot id, state, sound flag, loaded SizedAd and playback callbacks;
     * the constructor's anonymous subclass adds the view teardown and popup handling.
     */
    @NonNull
    private final AdSession adController;

    /**
     * Decides which config, portrait or landscape, is checked in loadAd and show, and whether the
     * landscape-movie-in-portrait sizing and popup rules apply.
     */
    @NonNull
    private final FiveAdFormat adFormat;

    @NonNull
    private final Activity activity;

    /**
     * Supplies the ad repository, device info, app config and the services handed to AdSession.
     */
    @NonNull
    private final AdEnvironment adSettings;

    // 広告動画（やHTMLプロンプト）を表示するコンテンツ広告用レイアウト。
    @NonNull
    private final FrameLayout adContainer;

    // タッチを吸収する背景レイアウト。
    @Nullable
    private RelativeLayout touchBlockLayout;

    // ダイアログのコンテンツ。touchBlockLayoutとadContainerを持つ。
    @Nullable
    private FrameLayout dialogContentLayout;

    // ダイアログ広告管理用オブジェクト。
    @Nullable
    private Dialog dialog;

    // 広告動画とHTMLプロンプトを表示するレイアウト。
    @Nullable
    private AdPlayerView adView;

    /**
     * Active popup button overlay inside adContainer; null means it is not shown, which stops
     * onUpdate and onViewThrough from adding it twice, and onReplay clears it so it can appear
     * again.
     */
    @Nullable
    private FrameLayout closingOverlayLayout;

    @Nullable
    private FiveAdListener listener = null;

    /**
     * Requested orientation saved by show before it locks the screen, and restored by onClose;
     * before any show it is UNSPECIFIED.
     */
    private int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    @Override
    public FiveAdListener getListener() {
        return listener;
    }

    @Override
    public void setListener(@NonNull FiveAdListener listener) {
        // The listener is not given to the session directly but wrapped, together with this
        // controller, in an AdEventForwarder.
        this.listener = listener;
        this.adController.setListener(new AdEventForwarder(this, this.listener));
    }

    @NonNull
    @Override
    public String getSlotId() {
        return this.adController.slotId;
    }

    @Override
    public boolean isSoundEnabled() {
        return this.adController.soundEnabled.get();
    }

    @Override
    public void enableSound(boolean enabled) {
        this.adController.setSoundEnabled(enabled);
    }

    @NonNull
    @Override
    public FiveAdState getState() {
        return this.adController.getState();
    }

    @NonNull
    @Override
    public String getAdParameter() {
        return this.adController.getCampaignTag();
    }

    @Override
    public void loadAd() {
        // When the session's own loadAd returns false, nothing more happens here and no error is
        // reported from this method.
        if(!this.adController.loadAd()) {
            return;
        }

        // The selection carries either an error code, which is reported as is, or the chosen ad as
        // its value.
        final AdSelection as = this.adSettings.adRepository.selectToShow(this.adFormat, this.getSlotId());
        if(as.isError()) {
            this.adController.onError((FiveAdListener.ErrorCode) as.error, 0, null);
            return;
        }

        final AdData ad = (AdData) as.value;
        if(ad == null) {
            this.adController.onError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    TAG + ": selectToShow(" + this.adFormat + ", " + this.getSlotId() + ") chose ad, but config is corrupted." + ad);
            return;
        }

        // Looks up the content config for this slot in the chosen ad; without it the ad cannot be
        // sized or shown.
        final AdData.AdContent config = AdFinder.findAd(ad, getSlotId());
        if(config == null) {
            this.adController.onError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    TAG + ": selectToShow(" + this.adFormat + ", " + this.getSlotId() + ") chose ad, but config is corrupted." + ad);
            return;
        }

        // Portrait format needs a portrait config; a landscape movie in portrait format also needs
        // popupInterstitialConfig, because show and buildPopupLayout draw the background image and
        // button from it.
        if(this.adFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            if(config.interstitialPortraitConfig == null) {
                this.adController.onError(
                        FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        TAG + ": selectToShow(" + this.adFormat + ", " + this.getSlotId()
                                + ") chose ad, but config.interstitialPortraitConfig is empty." + ad);
                return;
            }
            if(ad.movieSize.isLandscape() && config.interstitialPortraitConfig.popupInterstitialConfig == null) {
                this.adController.onError(
                        FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        TAG + ": selectToShow(" + this.adFormat + ", " + this.getSlotId()
                                + ") chose ad, but config.interstitialPortraitConfig.popupInterstitialConfig is empty." + ad);
                return;
            }
        }

        if(this.adFormat == FiveAdFormat.INTERSTITIAL_LANDSCAPE) {
            if(config.interstitialLandscapeConfig == null) {
                this.adController.onError(
                        FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        TAG + ": selectToShow(" + this.adFormat + ", " + this.getSlotId()
                                + ") chose ad, but config.interstitialLandscapeConfig is empty." + ad);
                return;
            }
        }

        final SizedAd sizedAd;

        // An orientation of 0 is treated as unknown; the error is reported and sizedAd stays null,
        // so onAdLoaded is not called.
        final int orientation = this.adSettings.deviceInfo.getOrientation();
        if(orientation == 0) {
            this.adController.onError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    TAG + ": cannot determine current screen orientation.");
            sizedAd = null;
        } else {
            final int widthPx;
            final int heightPx;
            // Sizes are taken for the screen as it will be once the ad's orientation applies: a
            // 1080x1920 portrait screen with landscape format gives widthPx 1920, heightPx 1080.
            if(orientation == Orientation.PORTRAIT && this.adFormat == FiveAdFormat.INTERSTITIAL_LANDSCAPE
                    || orientation == Orientation.LANDSCAPE && this.adFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
                // 画面の向きと広告の向きが異なる場合は幅と高さを入れ替える。
                widthPx = this.adSettings.deviceInfo.getScreenHeight();
                heightPx = this.adSettings.deviceInfo.getScreenWidth();
            } else {
                widthPx = this.adSettings.deviceInfo.getScreenWidth();
                heightPx = this.adSettings.deviceInfo.getScreenHeight();
            }
            final int movieWidthPx;
            final int movieHeightPx;
            // A landscape movie in portrait format is laid out in a taller frame: the base width
            // comes from getBaseWidth and the base height is fixed per size type, e.g. W320_H180
            // gives a 330x360 frame that leaves room for the margin and popup button.
            if(this.adFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT && ad.movieSize.isLandscape()) {
                movieWidthPx = MovieSizeUtil.getBaseWidth(ad.movieSize);
                switch (ad.movieSize.sizeType) {
                case W320_H180:
                    movieHeightPx = 360;
                    break;
                case W640_H360:
                    movieHeightPx = 720;
                    break;
                case W300_H250:
                    movieHeightPx = 360;
                    break;
                case W600_H500:
                    movieHeightPx = 720;
                    break;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
                }
            } else {
                movieWidthPx = ad.movieSize.width;
                movieHeightPx = ad.movieSize.height;
            }

            // 広告単位のサイズを求める。
            final int adUnitWidthPx, adUnitHeightPx;
            // Compares aspect ratios by cross-multiplication to pick the bounding side. Example:
            // screen 1080x1920, frame 330x360, sizeRatio 0.9: 633600 > 388800, so the width bounds
            // it; unit width (int)(972.0)=972, height 972*360/330=1060.
            if (movieWidthPx * heightPx > movieHeightPx * widthPx) {
                adUnitWidthPx = (int)(widthPx * ad.sizeRatio);
                adUnitHeightPx = adUnitWidthPx * movieHeightPx / movieWidthPx;
            } else {
                adUnitHeightPx = (int)(heightPx * ad.sizeRatio);
                adUnitWidthPx = adUnitHeightPx * movieWidthPx / movieHeightPx;
            }

            // A sizeRatio above 1 can make the unit exceed the screen; that is reported as an
            // error and nothing is loaded.
            if(adUnitWidthPx > widthPx || adUnitHeightPx > heightPx) {
                this.adController.onError(
                        FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        TAG + ": ad is larger than screen");
                sizedAd = null;
            } else {
                // 広告単位の中での広告動画の領域を求める。
                final int movieLeftPx, movieTopPx, movieAreaWidthPx, movieAreaHeightPx;
                // Places the movie inside the frame using the frame's base values scaled by unit
                // width over base width. Example: ratio 972/330≈2.945; W320_H180 gives left
                // (int)14.7=14, top (int)176.7=176, area 942x530.
                if(this.adFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT && ad.movieSize.isLandscape()) {
                    final double ratio = (double)adUnitWidthPx / MovieSizeUtil.getBaseWidth(ad.movieSize);
                    final int baseLeft;
                    switch (ad.movieSize.sizeType) {
                    case W320_H180:
                        baseLeft = 5;
                        break;
                    case W640_H360:
                        baseLeft = 10;
                        break;
                    case W300_H250:
                        baseLeft = 15;
                        break;
                    case W600_H500:
                        baseLeft = 30;
                        break;
                    default:
                        throw new IllegalArgumentException("MovieSize must be landscape");
                    }
                    movieLeftPx = (int)(baseLeft * ratio);
                    movieTopPx = (int)(MovieSizeUtil.getBaseMargin(ad.movieSize) * ratio);
                    movieAreaWidthPx = (int)(ad.movieSize.width * ratio);
                    movieAreaHeightPx = (int)(ad.movieSize.height * ratio);
                } else {
                    // Otherwise the movie area is the whole ad unit.
                    movieLeftPx = 0;
                    movieTopPx = 0;
                    movieAreaWidthPx = adUnitWidthPx;
                    movieAreaHeightPx = adUnitHeightPx;
                }

                // 広告動画サイズを求める。
                final int originalMovieWidth = ad.movieSize.width;
                final int originalMovieHeight = ad.movieSize.height;
                final int movieWidthPx_, movieHeightPx_;
                // Fits the movie's own aspect into its area. Example: 320x180 into 942x530: 169600
                // > 169560, so width 942 and height 942*180/320=529.
                if(originalMovieWidth * movieAreaHeightPx > originalMovieHeight * movieAreaWidthPx) {
                    movieWidthPx_ = movieAreaWidthPx;
                    movieHeightPx_ = movieAreaWidthPx * originalMovieHeight / originalMovieWidth;
                } else {
                    movieHeightPx_ = movieAreaHeightPx;
                    movieWidthPx_ = movieAreaHeightPx * originalMovieWidth / originalMovieHeight;
                }

                // Bundles the ad unit size, the movie area inside the unit, the fitted movie size
                // and a movie rectangle at the origin; show and buildPopupLayout read it back
                // through the session.
                sizedAd = new SizedAd(
                        ad,
                        this.adFormat,
                        new SizedAd.SizePx(adUnitWidthPx, adUnitHeightPx),
                        new SizedAd.AreaPx(movieLeftPx, movieTopPx, movieAreaWidthPx, movieAreaHeightPx),
                        new SizedAd.SizePx(movieWidthPx_, movieHeightPx_),
                        new SizedAd.AreaPx(0, 0, movieWidthPx_, movieHeightPx_)
                );
            }
        }

        // A null here means an error was already reported above.
        if(sizedAd == null) {
            return;
        }

        this.adController.onAdLoaded(sizedAd);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    InterstitialAdController(@NonNull FiveAdFormat format,
                             @NonNull Activity activity,
                             @NonNull String slotId,
                             @NonNull AdEnvironment settings) {
        this.adFormat = format;
        this.adSettings = settings;
        this.activity = activity;

        // One container is created per controller and shared with the session and player; onClose
        // empties it so the next show can fill it again.
        this.adContainer = new FrameLayout(this.activity);

        this.adController = new AdSession(this.activity, slotId, this.adContainer, settings.adRepository, settings.logger, settings.eventSender, settings.resourceCache, settings.timeProvider) {
            // Lets the session handle the click first. For the two app ids checked below, the ad
            // keeps playing; for any other app, the click also closes the ad at the clicked
            // position.
            @Override
            public final void onClick(int positionInMilliseconds) {
                super.onClick(positionInMilliseconds);

                if(adSettings.fiveAdConfig.appId.equals("<APP_ID_1>") || adSettings.fiveAdConfig.appId.equals("<APP_ID_2>")) {
                    // Don't close here and continue playing ad.
                } else {
                    onClose(positionInMilliseconds);
                }
            }

            // Tears down in order: background, player, container contents, dialog content, dialog,
            // orientation, and only then the session's close, so the listener hears of the close
            // after the views are gone. Each field is set to null, so later checks see nothing to
            // clean up.
            @Override
            public final void onClose(int positionInMilliseconds) {
                // タッチを吸収する背景レイアウトを削除する。
                ViewUtils.removeFromParent(touchBlockLayout);
                touchBlockLayout = null;

                if(adView != null) {
                    adView.release();
                    adView = null;
                }

                // dialogContentLayout.removeAllViews below detaches adContainer from its parent;
                // Android refuses to add a view that still has a parent, so the next show could
                // not re-add it otherwise.
                adContainer.removeAllViews();

                if (dialogContentLayout != null) {
                    dialogContentLayout.removeAllViews();

                    ViewUtils.removeFromParent(dialogContentLayout);
                    dialogContentLayout = null;
                }
                if(dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                // Restores the orientation saved in show.
                activity.setRequestedOrientation(originalOrientation);

                // ビューの片付けが終わってから呼ぶ。
                super.onClose(positionInMilliseconds);
            }

            // On each progress update, checks the current campaign's portrait countdown; with a
            // REDIRECT action, once the position passes positionMsec, the active popup overlay is
            // added once. Missing config or countdown ends the method without change.
            @Override
            public final void onUpdate(int currentPositionMsec) {
                super.onUpdate(currentPositionMsec);

                final AdData.AdContent config = this.getCurrentCampaign();
                if(config == null || config.interstitialPortraitConfig == null || config.interstitialPortraitConfig.countdownInfo == null) {
                    return;
                }

                final AdData.AdContent.CountdownInfo countdownInfo = config.interstitialPortraitConfig.countdownInfo;

                // The comparison is strict: at exactly positionMsec nothing happens yet.
                if (countdownInfo.action == AdData.AdContent.PlaybackAction.REDIRECT && currentPositionMsec > countdownInfo.positionMsec) {
                    if (closingOverlayLayout == null) {
                        // buildPopupLayout returns null for landscape format, portrait movies or
                        // missing resources; the field then stays null and the build is tried
                        // again on the next update.
                        closingOverlayLayout = buildPopupLayout(true, this.getSizedAd());
                        if (closingOverlayLayout != null) {
                            adContainer.addView(closingOverlayLayout);
                        }
                    }
                }

            }

            // When the ad is watched to the end, the active popup is added if it is not already
            // there, before the session handles the event.
            @Override
            public final void onViewThrough(int positionInMilliseconds) {
                if (closingOverlayLayout == null) {
                    closingOverlayLayout = buildPopupLayout(true, this.getSizedAd());
                    if (closingOverlayLayout != null) {
                        adContainer.addView(closingOverlayLayout);
                    }
                }

                super.onViewThrough(positionInMilliseconds);
            }

            // Removes the overlay so that onUpdate or onViewThrough can add it again during the
            // replay.
            @Override
            public final void onReplay(int positionInMilliseconds) {
                ViewUtils.removeFromParent(closingOverlayLayout);
                closingOverlayLayout = null;

                super.onReplay(positionInMilliseconds);
            }

            // After the session reports the error, the UI is closed only if show had created any
            // of these objects. During loadAd they are all null, so no teardown runs there.
            @Override
            public final void onError(@NonNull FiveAdListener.ErrorCode error,
                                      @Nullable Integer originSdkCode,
                                      @Nullable String message) {
                super.onError(error, originSdkCode, message);

                if(touchBlockLayout != null || adView != null || dialogContentLayout != null || dialog != null) {
                    // UIの片付けをする。
                    onClose(0);
                }
            }
        };
    }

    /**
     * Base dimensions for the four landscape size types, in units that getScale maps to pixels;
     * every base lookup throws IllegalArgumentException for any other size type.
     */
    @SuppressWarnings("SpellCheckingInspection")
    static final class MovieSizeUtil {

        /**
         * Base width of the portrait frame: the movie width plus equal side insets, e.g.
         * 320+5+5=330 and 300+15+15=330.
         */
        static int getBaseWidth(@NonNull AdSize movieSize) {
            switch (movieSize.sizeType) {
            case W320_H180:
                return 330;
            case W640_H360:
                return 660;
            case W300_H250:
                return 330;
            case W600_H500:
                return 660;
            default:
                break;
            }
            throw new IllegalArgumentException("MovieSize must be landscape");
        }

        /**
         * Base space above the movie inside the frame, used as the movie's top and as the start of
         * the popup's top margin.
         */
        static int getBaseMargin(@NonNull AdSize movieSize) {
            switch (movieSize.sizeType) {
            case W320_H180:
                return 60;
            case W640_H360:
                return 120;
            case W300_H250:
                return 40;
            case W600_H500:
                return 80;
            default:
                break;
            }
            throw new IllegalArgumentException("MovieSize must be landscape");
        }

        /**
         * Base left and right margin of the popup button.
         */
        static int getBaseOffset(@NonNull AdSize movieSize) {
            switch (movieSize.sizeType) {
            case W320_H180:
                return 15;
            case W640_H360:
                return 30;
            case W300_H250:
                return 15;
            case W600_H500:
                return 30;
            default:
                break;
            }
            throw new IllegalArgumentException("MovieSize must be landscape");
        }

        /**
         * Base height of the popup button, also the basis of its text size.
         */
        static int getBaseHeight(@NonNull AdSize movieSize) {
            switch (movieSize.sizeType) {
            case W320_H180:
                return 50;
            case W640_H360:
                return 100;
            case W300_H250:
                return 50;
            case W600_H500:
                return 100;
            default:
                break;
            }
            throw new IllegalArgumentException("MovieSize must be landscape");
        }

        // 広告単位の幅と基準幅の比率。
        static double getScale(@NonNull SizedAd sizedAd) {
            // Example: a 972 px wide unit for W320_H180 gives 972/330≈2.945.
            return sizedAd.adUnitSizePx.width / (double)MovieSizeUtil.getBaseWidth(sizedAd.ad.movieSize);
        }
    }

    @Nullable
    private FrameLayout buildPopupLayout(boolean isPopup, @Nullable SizedAd sizedAd) {
        if(this.adFormat != FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            return null;
        }

        if(sizedAd == null) {
            return null;
        }

        final AdData.AdContent config = AdFinder.findAd(sizedAd.ad, this.getSlotId());
        if(config == null || config.interstitialPortraitConfig == null || config.interstitialPortraitConfig.popupInterstitialConfig == null) {
            return null;
        }

        // sizedAd.ad.movieSize.isPortrait() の場合はnullを返している
        if(!sizedAd.ad.movieSize.isLandscape()) {
            return null;
        }

        final AdData.AdContent.PopupConfig popupConfig = config.interstitialPortraitConfig.popupInterstitialConfig;

        // Layout作成
        FrameLayout popupLayout = new FrameLayout(this.activity);

        ImageView imageView = new ImageView(this.activity);

        // 広告画像取得
        AdData.AdResource popupImageResource;
        if(isPopup) {
            popupImageResource = sizedAd.ad.findResource(popupConfig.activeButtonImage);
        } else {
            popupImageResource = sizedAd.ad.findResource(popupConfig.inactiveButtonImage);
        }
        if(popupImageResource == null) {
            return null;
        }
        // BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the
        // image view empty rather than failing.
        final Bitmap bitmap = BitmapFactory.decodeFile(popupImageResource.filePath);

        imageView.setImageBitmap(bitmap);
        popupLayout.addView(imageView);

        // テキスト追加
        TextView textView = new TextView(this.activity);
        textView.setText(popupConfig.text);
        if(isPopup) {
            textView.setTextColor(ViewUtils.parseColor(popupConfig.activeTextColor));
        } else {
            textView.setTextColor(ViewUtils.parseColor(popupConfig.inactiveTextColor));
        }

        // Text is 40% of the button height: W320_H180 at scale 2.945 gives (int)(50*2.945*0.4)=58
        // px.
        double popupTextScale = 0.4;
        int baseTextSize = (int)(MovieSizeUtil.getBaseHeight(sizedAd.ad.movieSize) * MovieSizeUtil.getScale(sizedAd) * popupTextScale);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        popupLayout.addView(textView);

        if(isPopup) {
            // A tap is handled as an ad click at the player's current position (0 without a
            // player); through the onClick override it can also close the ad.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    adController.onClick(adView != null ? adView.getCurrentPositionMsec() : 0);
                }
            });
        }

        // ポップアップの幅の基準値
        final int popupBaseWidth;
        switch (sizedAd.ad.movieSize.sizeType) {
        case W320_H180:
            popupBaseWidth = 300;
            break;
        case W640_H360:
            popupBaseWidth = 600;
            break;
        case W300_H250:
            popupBaseWidth = 300;
            break;
        case W600_H500:
            popupBaseWidth = 600;
            break;
        default:
            throw new IllegalArgumentException("MovieSize must be landscape");
        }
        // Example at scale 2.945 for W320_H180: 883x147 px.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int)(popupBaseWidth * MovieSizeUtil.getScale(sizedAd)),
                (int)(MovieSizeUtil.getBaseHeight(sizedAd.ad.movieSize) * MovieSizeUtil.getScale(sizedAd)));
        int left = (int)(MovieSizeUtil.getBaseOffset(sizedAd.ad.movieSize) * MovieSizeUtil.getScale(sizedAd));
        // 動画とポップアップの間隔の基準値
        final int popupBaseSpacing;
        switch (sizedAd.ad.movieSize.sizeType) {
        case W320_H180:
            popupBaseSpacing = 20;
            break;
        case W640_H360:
            popupBaseSpacing = 40;
            break;
        case W300_H250:
            popupBaseSpacing = 10;
            break;
        case W600_H500:
            popupBaseSpacing = 20;
            break;
        default:
            throw new IllegalArgumentException("MovieSize must be landscape");
        }
        // Puts the button below the movie: for W320_H180, (60+180+20)*2.945 gives 765 px. With the
        // 50 button height and 30 bottom margin, the base values sum to 340 of the 360 frame
        // height.
        int top = (int)((MovieSizeUtil.getBaseMargin(sizedAd.ad.movieSize) + sizedAd.ad.movieSize.height + popupBaseSpacing) * MovieSizeUtil.getScale(sizedAd));
        int right = (int)(MovieSizeUtil.getBaseOffset(sizedAd.ad.movieSize) * MovieSizeUtil.getScale(sizedAd));
        // ポップアップ下の余白の基準値
        final int popupBaseBottomMargin;
        switch (sizedAd.ad.movieSize.sizeType) {
        case W320_H180:
            popupBaseBottomMargin = 30;
            break;
        case W640_H360:
            popupBaseBottomMargin = 60;
            break;
        case W300_H250:
            popupBaseBottomMargin = 10;
            break;
        case W600_H500:
            popupBaseBottomMargin = 20;
            break;
        default:
            throw new IllegalArgumentException("MovieSize must be landscape");
        }
        int bottom = (int)(popupBaseBottomMargin * MovieSizeUtil.getScale(sizedAd));
        layoutParams.setMargins(left, top, right, bottom);
        // The left and right offsets are equal, so the button is centred in the frame.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        popupLayout.setLayoutParams(layoutParams);

        return popupLayout;
    }

    /**
     * Returns false without showing if the session is not LOADED or has no SizedAd. On success the
     * dialog is visible and playback is attached, at once or after the entry animation.
     */
    public final boolean show() {
        if (this.getState() != FiveAdState.LOADED) {
            return false;
        }

        final SizedAd sizedAd = this.adController.getSizedAd();
        if(sizedAd == null) {
            return false;
        }

        // A device orientation that does not match the format returns false without reporting an
        // error, while missing config is reported through onError.
        final int orientationInSettings = this.adSettings.deviceInfo.getOrientation();

        final AdData.AdContent config = this.adController.getCurrentCampaign();
        if(config == null) {
            this.adController.onError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    TAG + ": config == null in show()");
            return false;
        }

        // 画面の向きと広告の設定が合っていなければ表示しない。
        if(adFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            if(orientationInSettings != Orientation.PORTRAIT) {
                return false;
            }
            if(config.interstitialPortraitConfig == null) {
                this.adController.onError(
                        FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        TAG + " " + adFormat + ": config.interstitialPortraitConfig == null in show()");
                return false;
            }
            if(sizedAd.ad.movieSize.isLandscape() && config.interstitialPortraitConfig.popupInterstitialConfig == null) {
                this.adController.onError(
                        FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        TAG + " " + adFormat + ": sized.ad.movieSize.isLandscape() && config.interstitialPortraitConfig.popupInterstitialConfig == null in show()");
                return false;
            }
        }
        if(adFormat == FiveAdFormat.INTERSTITIAL_LANDSCAPE) {
            if(orientationInSettings != Orientation.LANDSCAPE) {
                return false;
            }
            if(config.interstitialLandscapeConfig == null) {
                this.adController.onError(
                        FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        TAG + " " + adFormat + ": config.interstitialLandscapeConfig == null in show()");
                return false;
            }
        }

        // 表示中は現在の画面の向きに固定する。
        final int requestedOrientation = this.activity.getRequestedOrientation();

        final int orientation;
        switch(((WindowManager)this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }
        this.activity.setRequestedOrientation(orientation);
        // Saved only after the checks above pass; the failure paths below restore
        // requestedOrientation directly.
        originalOrientation = requestedOrientation;

        // 機種縦だが広告横の場合に表示する背景広告を決定する。
        if(adFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT && sizedAd.ad.movieSize.isLandscape()) {

            final AdData.AdContent.CountdownInfo countdownInfo = config.interstitialPortraitConfig.countdownInfo;
            final AdData.AdContent.PopupConfig popupConfig = config.interstitialPortraitConfig.popupInterstitialConfig;

            ImageView imageView = new ImageView(this.activity);
            final AdData.AdResource popupElement = sizedAd.ad.findResource(popupConfig.backgroundImage);
            if(popupElement == null) {
                // No dialog or views exist yet, so the onError override does no teardown; the
                // orientation must be restored here.
                this.activity.setRequestedOrientation(requestedOrientation);
                this.adController.onError(
                        FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        TAG + " " + adFormat + ": background image resource not found in show()");
                return false;
            }
            imageView.setImageBitmap(BitmapFactory.decodeFile(popupElement.filePath));

            // 背景画像を表示する。
            adContainer.addView(
                    imageView,
                    new FrameLayout.LayoutParams(sizedAd.adUnitSizePx.width, sizedAd.adUnitSizePx.height));

            final FrameLayout popupLayout = buildPopupLayout(
                    countdownInfo!=null && countdownInfo.action == AdData.AdContent.PlaybackAction.REDIRECT && countdownInfo.positionMsec==0,
                    sizedAd);
            if (popupLayout == null) {
                // Removes the background image that was already added before reporting.
                this.adContainer.removeAllViews();
                this.activity.setRequestedOrientation(requestedOrientation);
                this.adController.onError(
                        FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                        TAG + " " + adFormat + ": popup layout could not be built in show()");
                return false;
            }
            this.adContainer.addView(popupLayout);
        }

        // The activity's window flags are copied to the dialog window below so the dialog keeps
        // the same window settings.
        final int windowFlags = activity.getWindow().getAttributes().flags;

        // Covers the screen under the ad and consumes every touch, so taps outside the ad do not
        // reach the activity.
        touchBlockLayout = new RelativeLayout(this.activity) {
            // タッチイベントを消費し、下の画面に渡さない。
            @Override
            public final boolean onTouchEvent(@NonNull MotionEvent ev) {
                return true;
            }
        };

        // 戻るボタンで広告を閉じる。
        dialog = new Dialog(this.activity) {
            @Override
            public final void onBackPressed() {
                adController.onClose(adView != null ? adView.getCurrentPositionMsec() : 0);
            }
        };

        dialogContentLayout = new FrameLayout(this.activity);

        // An HTML prompt is used only for portrait format with a portrait movie, and gets the
        // whole dialog content as its container rather than the ad unit.
        FrameLayout promptContainer = null;
        if (config.promptConfig != null && config.promptConfig.type == AdData.AdContent.PromptType.HTML_PROMPT && this.adFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT && sizedAd.ad.movieSize.isPortrait()) {
            promptContainer = dialogContentLayout;
        }
        adView = new AdPlayerView(this.activity, sizedAd, promptContainer, adContainer, adController);

        // 黒で塗る
        adView.setBackgroundColor(Color.BLACK);

        // 背景色を設定する。
        touchBlockLayout.setBackgroundColor(ViewUtils.backgroundColor);

        // Added first so it lies beneath adContainer, which is added later and drawn on top.
        dialogContentLayout.addView(touchBlockLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Android requires requestWindowFeature before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogContentLayout);

        final Window window = dialog.getWindow();
        // Transparent, full-size and undimmed, so the touch-block background colour is the only
        // backdrop seen.
        window.addFlags(windowFlags);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.dimAmount = 0;
        window.setAttributes(layoutParams);

        dialog.show();

        // 広告を背景付きで表示する。
        final FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                sizedAd.adUnitSizePx.width,
                sizedAd.adUnitSizePx.height);
        // The ad unit keeps its computed pixel size and is centred in the dialog.
        layoutParams2.gravity = Gravity.CENTER;
        dialogContentLayout.addView(adContainer, layoutParams2);

        // アニメーションと広告再生開始をつなぐ。
        final AdData.AdContent.AnimationConfig animationConfig;
        // Only the two interstitial formats have an animation config; any other format starts
        // without animation.
        switch (adFormat) {
        case INTERSTITIAL_PORTRAIT:
            animationConfig = config.interstitialPortraitConfig.animationConfig;
            break;
        case INTERSTITIAL_LANDSCAPE:
            animationConfig = config.interstitialLandscapeConfig.animationConfig;
            break;
        default:
            animationConfig = null;
        }

        final Animation anim;
        // Attaching the player is delayed until the entry animation ends, so playback starts after
        // it. The adView check covers a close during the animation, which sets adView to null.
        if (animationConfig != null && (anim = ViewUtils.createAnimation(animationConfig)) != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    if (adView != null) {
                        adController.attachAd(adView);
                    }
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }
            });
            adContainer.startAnimation(anim);
        } else {
            if (adView != null) {
                adController.attachAd(adView);
            }
        }

        return true;
    }
}
