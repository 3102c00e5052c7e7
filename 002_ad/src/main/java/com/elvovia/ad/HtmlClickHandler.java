package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Shows an HTML creative in a WebView, with optional corner buttons either inside it or on the
 * overlay layout.
 */
class WebAdView implements AdContainer {
    interface WebAdCallback {
        void onClick();
        void onClose();
        void onChoice(int choice);
        void onError(Throwable e);
    }

    private static String TAG = WebAdView.class.getName();

    private final Context context;
    private final SizedAd ad;
    private final AdPlayerView state;
    private final FrameLayout rootLayout;
    private final FrameLayout overlayLayout;
    private final AdSession listener;
    private final AdData.AdContent.HtmlContent template;

    @Nullable
    private WebView webView;
    @Nullable
    private View topRightView;
    @Nullable
    private View topLeftView;
    @Nullable
    private FrameLayout bottomRightLayout;

    WebAdView(
            Context context,
            SizedAd ad,
            AdPlayerView state,
            FrameLayout rootLayout,
            FrameLayout overlayLayout,
            AdSession listener,
            AdData.AdContent.HtmlContent template) {
        this.context = context;
        this.ad = ad;
        this.state = state;
        this.rootLayout = rootLayout;
        this.overlayLayout = overlayLayout;
        this.listener = listener;
        this.template = template;
    }

    /**
     * Creates the WebView and loads the creative, which stays GONE. start() does nothing unless
     * this has run first.
     */
    @Override
    public final void stop() {
        this.webView = new WebView(this.context);

        WebAdView.loadContent(this.webView, this.template, this.ad.ad.imageFile, new WebAdView.WebAdCallback() {
            @Override
            public void onClick() {
                listener.onClick3(state.getCurrentPosition());
            }

            @Override
            public void onClose() {
                listener.onClose2(state.getCurrentPosition());
            }

            @Override
            public void onChoice(int number) {
                // After a choice is made, the top-left view is detached and dropped.
                ViewUtils.removeFromParent(topLeftView);
                topLeftView = null;
                listener.sendQuestionnaireBeacon(state.getCurrentPosition(), number);
            }

            @Override
            public void onError(Throwable e) {
                listener.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, state.getCurrentPosition(), Log.getStackTraceString(e));
            }
        });
    }

    @Override
    public final void start() {
        if (this.webView == null) {
            return;
        }

        // Scales the template from creative pixels to movie pixels, multiplying before dividing to
        // limit truncation. For example, 320 * 1080 / 640 = 540.
        int width = this.template.width * this.ad.movieSizePx.width / this.ad.ad.creativeSize.width;
        int height = this.template.height * ad.movieSizePx.height / this.ad.ad.creativeSize.height;

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;

        webView.setVisibility(View.VISIBLE);

        AdData.AdContent.ButtonDisplayConfig crop = ad.getCropArea(listener.getCurrentCampaign());

        // A landscape creative in a portrait interstitial puts the buttons inside the WebView,
        // sized to it. Every other case uses the overlay layout.
        boolean isInterstitial = ad.adFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT && ad.ad.creativeSize.isLandscape();

        // create the top right view in the web-ad
        topRightView = ViewUtils.createTopRightView(context, state, listener);
        // create the top left view in the web-ad.
        topLeftView = ViewUtils.createTopLeftView(context, state, listener);
        // create the bottom right view in the web-ad.
        bottomRightLayout = ViewUtils.createBottomRightLayout(context, listener);

        boolean showTopRightStandard = ad.adFormat == FiveAdFormat.INTERSTITIAL_LANDSCAPE || ad.adFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT;
        boolean showTopRight = crop != null && (crop.topRightTiming == AdData.AdContent.DisplayTiming.AFTER_VIEW_THROUGH || crop.topRightTiming == AdData.AdContent.DisplayTiming.ALL_TIME);
        boolean showTopLeft = crop != null && (crop.topLeftTiming == AdData.AdContent.DisplayTiming.AFTER_VIEW_THROUGH || crop.topLeftTiming == AdData.AdContent.DisplayTiming.ALL_TIME);
        boolean showBottomRight = crop != null && (crop.bottomRightTiming == AdData.AdContent.DisplayTiming.AFTER_VIEW_THROUGH || crop.bottomRightTiming == AdData.AdContent.DisplayTiming.ALL_TIME);

        if (showTopRightStandard || showTopRight) {
            // This default ratio applies only when there is no crop config. For example, 1080 *
            // 0.09375 = 101.25, which truncates to 101.
            double adjustedWidth = 0.09375;
            if (crop != null) {
                adjustedWidth = crop.topRightSizeRatio;
            }
            int buttonSize = (int) (this.ad.adUnitSizePx.width * adjustedWidth);
            if (isInterstitial) {
                this.webView.addView(this.topRightView, ViewUtils.createButtonLayoutParams(AdData.AdContent.LayoutSlot.TOP_RIGHT, buttonSize, width, height));
            } else {
                this.overlayLayout.addView(this.topRightView, ViewUtils.createOverlayButtonLayoutParams(AdData.AdContent.LayoutSlot.TOP_RIGHT, buttonSize, 0, this.ad.adUnitSizePx.width, this.ad.adUnitSizePx.height));
            }
        }

        if (showTopLeft) {
            // crop is non-null here because showTopLeft requires it.
            int adjustedWidth = (int) (this.ad.adUnitSizePx.width * crop.topLeftSizeRatio);
            if (isInterstitial) {
                this.webView.addView(this.topLeftView, ViewUtils.createButtonLayoutParams(AdData.AdContent.LayoutSlot.TOP_LEFT, adjustedWidth, width, height));
            } else {
                this.overlayLayout.addView(this.topLeftView, ViewUtils.createOverlayButtonLayoutParams(AdData.AdContent.LayoutSlot.TOP_LEFT, adjustedWidth, 0, this.ad.adUnitSizePx.width, this.ad.adUnitSizePx.height));
            }
        }

        if (showBottomRight) {
            int adjustedWidth = (int) (this.ad.adUnitSizePx.width * crop.bottomRightSizeRatio);
            if (isInterstitial) {
                this.webView.addView(bottomRightLayout, ViewUtils.createButtonLayoutParams(AdData.AdContent.LayoutSlot.BOTTOM_RIGHT, adjustedWidth, width, height));
            } else {
                // Unlike the other overlay buttons, this one is positioned against movie unit area
                // plus movie size, not the ad unit size.
                this.overlayLayout.addView(this.bottomRightLayout, ViewUtils.createOverlayButtonLayoutParams(AdData.AdContent.LayoutSlot.BOTTOM_RIGHT, adjustedWidth, 0, this.ad.movieUnitAreaPx.width + this.ad.movieSizePx.width, this.ad.movieUnitAreaPx.height + this.ad.movieSizePx.height));
            }
        }
        // The WebView is attached after any buttons were added to it, then animated in.
        this.rootLayout.addView(this.webView, params);
        webView.startAnimation(ViewUtils.createAppearAnimation());
    }

    @Override
    public final void destroy() {
        // Views are only detached, and the fields keep their references.
        ViewUtils.removeFromParent(this.webView);
        ViewUtils.removeFromParent(this.topRightView);
        ViewUtils.removeFromParent(this.topLeftView);
        ViewUtils.removeFromParent(this.bottomRightLayout);
    }

    @Override
    public final FrameLayout getContainer() {
        // This is null until start() runs.
        return this.bottomRightLayout;
    }

    static void loadContent(
            WebView webView,
            AdData.AdContent.HtmlContent content,
            @Nullable AdData.AdFile f,
            final WebAdCallback callback) {
        StringBuffer buf = new StringBuffer();
        buf.append("<html><head>");

        final String viewPort = "<meta charset='utf-8' />";
        buf.append(viewPort);
        // The viewport width is the template width. Together with wide viewport and overview mode,
        // this makes the page lay out at template width and then scale to the view.
        buf.append(String.format("<meta name='viewport' content='width=%dpx' />", content.width));

        buf.append("</head><body style='margin:0;padding:0'>");
        buf.append(buildHtml(content, f));
        buf.append("</body></html>");

        String html = buf.toString();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);

        webView.setBackgroundColor(Color.WHITE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setVerticalScrollbarOverlay(true);

        // Kept hidden until start() makes it visible.
        webView.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Consuming long clicks suppresses the WebView's default long-press handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Macro URLs are handled here, and returning true stops navigation. Any other URL,
                // including the replay macro, returns false, so the WebView loads it itself.
                if (url.equals("https://macro.ads.example/click")) {
                    callback.onClick();
                    return true;
                }
                if (url.equals("https://macro.ads.example/close")) {
                    callback.onClose();
                    return true;
                }
                if (url.startsWith("https://macro.ads.example/choice")) {
                    int number = -1;
                    try {
                        // The digits after the prefix are the choice number, as in "choice2"
                        // giving 2. On a parse failure, onError is reported and onChoice still
                        // runs with -1.
                        number = Integer.parseInt(url.replace("https://macro.ads.example/choice", ""));
                    } catch (Throwable e) {
                        callback.onError(e);
                    }
                    callback.onChoice(number);
                    return true;
                }
                return false;
            }
        });
        webView.loadDataWithBaseURL(
                "",
                html,
                "text/html",
                "UTF-8",
                "");
    }

    private static String buildHtml(AdData.AdContent.HtmlContent content, @Nullable AdData.AdFile f) {
        // Placeholders are substituted in a fixed order. {{image}} stays literal when there is no
        // local file.
        String html = content.html;
        if (f != null && f.localPath != null) {
            html = html.replace("{{image}}", "file://" + f.localPath);
        }
        html = html.replace("{{install-url}}", "https://macro.ads.example/click");
        html = html.replace("{{back-url}}", "https://macro.ads.example/close");
        html = html.replace("{{replay-url}}", "https://macro.ads.example/replay");
        // A regex with a back-reference, so {{choice7-url}} becomes the choice macro ending in 7.
        html = html.replaceAll("\\{\\{choice([0-9]+)-url\\}\\}", "https://macro.ads.example/choice$1");
        if (content.resources != null) {
            for (AdData.AdResource resource : content.resources) {
                // This is a literal replace, so resource names need no regex escaping.
                html = html.replace(
                        "{{resource:" + resource.name + "}}",
                        "file://" + resource.localPath);
            }
        }
        return html;
    }
}
