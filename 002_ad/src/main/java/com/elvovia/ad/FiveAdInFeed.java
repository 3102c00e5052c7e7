/*
 * Loads an in-feed ad for one slot and shows it as an HTML template in a WebView, sized from the
 * ad's configuration. The constructor fixes the pixel width and builds an AdSession from the
 * shared environment. loadAd lets the session decide whether to start, then picks an ad through
 * the selector and finds its in-feed config. It derives the height and movie area by scaling the
 * config's base dimensions, fills the template, and hands the sized ad and a player view to the
 * session. The WebView intercepts three macro URLs and reports click, close and replay to the
 * session with the player's current position.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class FiveAdInFeed extends FrameLayout implements FiveAdInterface {

    private static final String TAG = FiveAdInFeed.class.toString();
    private static final FiveAdFormat FORMAT = FiveAdFormat.IN_FEED;
    /**
     * Package-private so the anonymous WebViewClient in loadAd can report clicks, closes and
     * replays through it.
     */
    final AdSession slot;
    private final AdEnvironment config;
    @Nullable
    private FiveAdListener listener = null;
    private final int width;
    /**
     * Stays 0 until loadAd derives it from the config, so getLogicalHeight reports 0 before a
     * load.
     */
    private int height = 0;
    @Nullable
    AdPlayerView renderer;
    private final Context context;

    public FiveAdInFeed(Context context) {
        super(context);
        // super runs first, but the throw means a view can never be built from a context alone.
        throw new IllegalArgumentException("please use other constructor.");
    }

    public FiveAdInFeed(Context context, String slotId) {
        this(context, slotId, 0);
    }

    public FiveAdInFeed(Context context, String slotId, int widthPx) {
        this(context, slotId, widthPx, AdManager.getInstance().environment);
    }

    private FiveAdInFeed(
            final Context context, final String slotId, final int widthPx,
            final AdEnvironment config) {
        super(context);
        this.context = context;
        this.config = config;
        // A widthPx of 0 selects the default of 320 scaled by density, for example 640 px at
        // density 2.0; any other value is used as given.
        this.width = (widthPx != 0) ? widthPx : (int)(320 * this.config.deviceInfo.getDensity());
        // The session gets this view as its ad, plus the selector, storage, reporter, clock and
        // handler from the environment.
        this.slot = new AdSession(this.context, slotId, this, this.config.adSelector, this.config.storage,
                this.config.reporter, this.config.clock, this.config.handler);
    }

    public FiveAdListener
    getListener() {
        return this.listener;
    }

    public void
    setListener(final FiveAdListener listener) {
        this.listener = listener;
        // A new forwarder is built on every call and replaces the session's previous one, even
        // when listener is null.
        this.slot.setListener(new AdEventForwarder(this, this.listener));
    }

    public String
    getSlotId() {
        return this.slot.slotId;
    }

    public boolean
    isSoundEnabled() {
        return this.slot.soundEnabled.get();
    }

    public void
    enableSound(final boolean soundEnabled) {
        this.slot.setSoundEnabled(soundEnabled);
    }

    public FiveAdState
    getState() {
        final FiveAdState state = this.slot.getState();
        return state;
    }

    @Override
    public String
    getAdParameter() {
        return this.slot.getCampaignTag();
    }

    public void
    loadAd() {
        // The session decides whether a load may begin; on false nothing is selected and no view
        // is built.
        if (!this.slot.loadAd()) {
            return;
        }
        final AdSelection selection = this.config.adSelector.selectToShow(FiveAdInFeed.FORMAT, this.getSlotId());
        if (selection.isError()) {
            // The selector's error value is cast straight to ErrorCode and reported with 0 and no
            // message.
            this.slot.onError((FiveAdListener.ErrorCode) selection.error, 0, null);
            return;
        }
        final AdData ad = (AdData) selection.value;
        if (ad == null) {
            this.slot.onError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    FiveAdInFeed.TAG + ": selectToShow(" + FiveAdInFeed.FORMAT + ", " + this.getSlotId() + ") chose ad" +
                            ad + ", but config is corrupted.");
            return;
        }

        final AdData.Config config = AdFinder.findAd(ad, this.getSlotId());
        // An ad without an in-feed config cannot be sized, so it is reported as INTERNAL_ERROR.
        if (config == null || config.inFeed == null) {
            this.slot.onError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    FiveAdInFeed.TAG + ": selectToShow(" + FiveAdInFeed.FORMAT + ", " + this.getSlotId() + ") chose ad" +
                            ad + ", but config is corrupted.");
            return;
        }

        // determine size of each sizes
        this.height = this.width * config.inFeed.baseHeight / config.inFeed.baseWidth;
        final AdData.Config.InFeedConfig inEffectConfig = config.inFeed;
        // The movie size is scaled by the same factors as the view. For example, movie 160x90 with
        // width 640 over base 320 gives 320, and height 200 over base 100 gives 180.
        final int movieWidth = this.width * ad.movieSize.width / inEffectConfig.baseWidth;
        final int movieHeight = this.height * ad.movieSize.height / inEffectConfig.baseHeight;
        // The arguments are the whole view size, the movie area inside it with movieX and movieY
        // scaled the same way, the movie size, and the movie area at its own origin.
        final SizedAd sizedAd = new SizedAd(
                ad, FiveAdInFeed.FORMAT,
                new SizedAd.SizePx(this.width, this.height),
                new SizedAd.AreaPx(inEffectConfig.movieX * this.width / inEffectConfig.baseWidth,
                        inEffectConfig.movieY * this.height / inEffectConfig.baseHeight, movieWidth, movieHeight),
                new SizedAd.SizePx(movieWidth, movieHeight),
                new SizedAd.AreaPx(0, 0, movieWidth, movieHeight));
        final AdData.Config.InFeedConfig in = config.inFeed;
        this.setBackgroundColor(Color.TRANSPARENT);

        final WebView webView = new WebView(this.context);
        webView.setLayoutParams(new FrameLayout.LayoutParams(this.width, this.height));
        {
            final AdData.Config.InFeedConfig inFeedConfig = in;
            final AdData ad1 = ad;
            final WebView webView1 = webView;
            final FiveAdInFeed fiveAdInFeed = this;

            // Wraps the filled template in a minimal UTF-8 page with zero body margin, so template
            // coordinates start at the view's corner.
            final StringBuffer sb = new StringBuffer();
            sb.append("<html><head>");
            sb.append("<meta charset='utf-8' />");
            sb.append("</head><body style='margin:0;padding:0'>");
            sb.append(buildHtml(inFeedConfig.html, ad1.imageResource, inFeedConfig));
            sb.append("</body></html>");
            final String html = sb.toString();
            final WebSettings webSettings = webView1.getSettings();
            // JavaScript is on. Wide viewport, overview mode and zoom are off, so the page renders
            // at the initial scale set below.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(false);
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);

            // The scale is a percentage mapping the base width onto the view: 640*100/320 = 200,
            // so a template authored at 320 fills 640 px.
            webView1.setInitialScale(fiveAdInFeed.width * 100 / inFeedConfig.baseWidth);
            webView1.setBackgroundColor(Color.TRANSPARENT);
            // setLayerType exists only from API 11, hence the version check.
            if (Build.VERSION.SDK_INT >= 11) {
                webView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webView1.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView1.setVerticalScrollbarOverlay(true);

            if (Build.VERSION.SDK_INT >= 11) {
                webView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // Returning true consumes long presses, so the WebView's default long-press handling
            // never runs.
            webView1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // The three macro URLs are the ones buildHtml writes into the template. Each is
            // consumed and routed to the session, and any other URL returns false so the WebView
            // loads it itself.
            webView1.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.equals("https://macro.adsdk.example/click")) {
                        fiveAdInFeed.slot.onClick(
                                (fiveAdInFeed.renderer != null)
                                        ? fiveAdInFeed.renderer.getCurrentPosition() : 0);
                        return true;
                    } else if (url.equals("https://macro.adsdk.example/close")) {
                        fiveAdInFeed.slot.onClose(
                                (fiveAdInFeed.renderer != null)
                                        ? fiveAdInFeed.renderer.getCurrentPosition() : 0);
                        return true;
                    } else if (url.equals("https://macro.adsdk.example/replay")) {
                        fiveAdInFeed.slot.onReplay(
                                (fiveAdInFeed.renderer != null)
                                        ? fiveAdInFeed.renderer.getCurrentPosition() : 0);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            webView1.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            // The WebView is added as a child before the player view is created.
            this.addView(webView);
        }

        // create views
        this.renderer = new AdPlayerView(this.context, sizedAd, null, this, this.slot);

        // inform slot that ad is loaded
        {
            // The computed size is applied to existing layout params, or to new ones when the view
            // has none yet.
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(this.width, this.height);
            } else {
                layoutParams.width = this.width;
                layoutParams.height = this.height;
            }
            this.setLayoutParams(layoutParams);
        }
        // The session receives the sized ad before the player view is attached to it.
        this.slot.onAdLoaded(sizedAd);
        this.slot.attachAd(this.renderer);
    }

    private static String buildHtml(
            final String srcHtml, @Nullable final AdData.NonSharedResource res,
            final AdData.Config.InFeedConfig inFeedConfig) {
        String finalHtml = srcHtml;
        if (res != null) {
            if (res.path != null) {
                finalHtml = finalHtml.replace("{{image}}", res.path);
            }
        }
        finalHtml = finalHtml
                .replace("{{click-url}}", "https://macro.adsdk.example/click")
                .replace("{{close-url}}", "https://macro.adsdk.example/close")
                .replace("{{replay-url}}", "https://macro.adsdk.example/replay");
        {
            if (inFeedConfig.description != null) {
                finalHtml = finalHtml.replace("{{description}}", inFeedConfig.description);
            } else {
                finalHtml = finalHtml.replace("{{description}}", "");
            }
            if (inFeedConfig.buttonText != null) {
                finalHtml = finalHtml.replace("{{button}}", inFeedConfig.buttonText);
            } else {
                finalHtml = finalHtml.replace("{{button}}", "");
            }
        }
        if (inFeedConfig.resources != null) {
            for (final AdData.SharedResource rx : inFeedConfig.resources) {
                finalHtml = finalHtml.replace(
                        "{{resource:" + rx.name + "}}",
                        "file://" + rx.localPath);
            }
        }
        return finalHtml;
    }

    /**
     * Returns the laid-out width. Before layout, when that is 0 and the ad is LOADED, it returns
     * the width fixed at construction.
     */
    public int
    getLogicalWidth() {
        final int actualWidth = this.getWidth();
        if (actualWidth == 0 && this.getState() == FiveAdState.LOADED) {
            return this.width;
        }
        return actualWidth;
    }

    /**
     * Same fallback as getLogicalWidth, using the height computed by loadAd.
     */
    public int
    getLogicalHeight() {
        final int actualHeight = this.getHeight();
        if (actualHeight == 0 && this.getState() == FiveAdState.LOADED) {
            return this.height;
        }
        return actualHeight;
    }
}
