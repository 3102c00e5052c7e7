/*
 * Shows an HTML ad template in a WebView over an ad and turns the template's macro links into
 * click, close and answer events. stop creates the WebView and loads the markup built by
 * buildHtml, keeping it hidden; start then sizes and centres it, adds the corner controls and
 * fades it in; release detaches everything. handleMacro intercepts each navigation, and the
 * callbacks forward events to the controller with the overlay state's current position. start does
 * nothing unless stop has run first, because it needs the WebView that stop creates.
 */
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

class HtmlClickHandler implements AdHost {
    /**
     * Receives the macro events that handleMacro recognises; onAnswer gets the choice number, or
     * -1 when the number could not be parsed.
     */
    interface HtmlClickCallback {
        void onClick();
        void onClose();
        void onAnswer(int answer);
        void onError(Throwable e);
    }

    private final Context context;
    private final AdAssets cache;
    private final AdInfo ad;
    private final AdOverlayView state;
    private final FrameLayout rootLayout;
    private final FrameLayout overlayLayout;
    private final FiveAdController listener;
    private final Ad.AdContent.Sprite template;

    /**
     * Null until stop creates it; start checks it before laying anything out.
     */
    @Nullable
    private WebView webView;
    /**
     * Created in start; release detaches it but keeps the reference.
     */
    @Nullable
    private View topRightView;
    /**
     * Created in start; onAnswer detaches it and clears this field.
     */
    @Nullable
    private View topLeftView;
    @Nullable
    private FrameLayout bottomRightLayout;

    /**
     * Only stores its collaborators; no view exists until stop runs.
     */
    HtmlClickHandler(
            Context context,
            AdAssets cache,
            AdInfo ad,
            AdOverlayView state,
            FrameLayout rootLayout,
            FrameLayout overlayLayout,
            FiveAdController listener,
            Ad.AdContent.Sprite template) {
        this.context = context;
        this.cache = cache;
        this.ad = ad;
        this.state = state;
        this.rootLayout = rootLayout;
        this.overlayLayout = overlayLayout;
        this.listener = listener;
        this.template = template;
    }

    /**
     * Builds a fresh WebView and loads the template into it; the view stays GONE until start. Each
     * callback reads the state's position at the moment of the event.
     */
    @Override
    public final void stop() {
        this.webView = new WebView(this.context);

        HtmlClickHandler.loadHtml(this.webView, this.cache, this.template, this.ad.ad.source.tertiaryUrl, new HtmlClickCallback() {
            @Override
            public void onClick() {
                listener.onClick(state.getCurrentPosition());
            }

            @Override
            public void onClose() {
                listener.onClose(state.getCurrentPosition());
            }

            @Override
            public void onAnswer(int number) {
                // Once an answer arrives, the top-left control is detached and its field cleared
                // before the controller hears the answer.
                ViewUtils.removeFromParent(topLeftView);
                topLeftView = null;
                listener.onAnswer(state.getCurrentPosition(), number);
            }

            @Override
            public void onError(Throwable e) {
                listener.onError(AdErrorType.HTML_CONTENT_ERROR, state.getCurrentPosition(), Log.getStackTraceString(e));
            }
        });
    }

    @Override
    public final void start() {
        if (this.webView == null) {
            return;
        }

        // Scales the template's size from source pixels to the displayed media size, multiplying
        // before dividing to keep integer precision. For example, a 320-wide template, a 1080-wide
        // media area and a 640-wide source give 320 * 1080 / 640 = 540.
        int width = this.template.width * this.ad.mediaSize.width / this.ad.ad.source.size.width;
        int height = this.template.height * this.ad.mediaSize.height / this.ad.ad.source.size.height;

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;

        webView.setVisibility(View.VISIBLE);

        Ad.AdContent.ViewConditions buttonStyle = ad.getButtonStyle(listener.getCurrentAdInfo());

        // A portrait interstitial showing a landscape source anchors its controls inside the
        // WebView's own box. Every other case places them on the overlay layout.
        boolean isInterstitial = ad.format == FiveAdFormat.INTERSTITIAL_PORTRAIT && ad.ad.source.size.isLandscape();

        topRightView = ViewUtils.createTopRightView(context, state, listener);
        topLeftView = ViewUtils.createTopLeftView(context, state, listener);
        bottomRightLayout = ViewUtils.createBottomRightLayout(context, listener);

        // Interstitial formats get the top-right control even without a button style. Otherwise
        // each corner appears only when its condition is AFTER_VIEW_THROUGH or ALL_TIME, and a
        // null style shows none of the three styled corners.
        boolean showTopRightStandard = ad.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE || ad.format == FiveAdFormat.INTERSTITIAL_PORTRAIT;
        boolean showTopRight = buttonStyle != null && (buttonStyle.startCondition == Ad.AdContent.DisplayCondition.AFTER_VIEW_THROUGH || buttonStyle.startCondition == Ad.AdContent.DisplayCondition.ALL_TIME);
        boolean showTopLeft = buttonStyle != null && (buttonStyle.pauseCondition == Ad.AdContent.DisplayCondition.AFTER_VIEW_THROUGH || buttonStyle.pauseCondition == Ad.AdContent.DisplayCondition.ALL_TIME);
        boolean showBottomRight = buttonStyle != null && (buttonStyle.endCondition == Ad.AdContent.DisplayCondition.AFTER_VIEW_THROUGH || buttonStyle.endCondition == Ad.AdContent.DisplayCondition.ALL_TIME);

        if (showTopRightStandard || showTopRight) {
            // This default ratio applies only without a button style. For example, 1080 * 0.09375
            // = 101.25, which truncates to 101.
            double ratio = 0.09375;
            if (buttonStyle != null) {
                ratio = buttonStyle.startRatio;
            }
            int buttonSize = (int) (this.ad.size.width * ratio);
            if (isInterstitial) {
                this.webView.addView(this.topRightView, ViewUtils.createLayoutParams(Ad.AdContent.CornerPosition.TOP_RIGHT, buttonSize, 0, width, height));
            } else {
                this.overlayLayout.addView(this.topRightView, ViewUtils.createLayoutParams(Ad.AdContent.CornerPosition.TOP_RIGHT, buttonSize, 0, this.ad.size.width, this.ad.size.height));
            }
        }

        if (showTopLeft) {
            // buttonStyle is non-null here because showTopLeft requires it.
            int buttonSize = (int) (this.ad.size.width * buttonStyle.pauseRatio);
            if (isInterstitial) {
                this.webView.addView(this.topLeftView, ViewUtils.createLayoutParams(Ad.AdContent.CornerPosition.TOP_LEFT, buttonSize, 0, width, height));
            } else {
                this.overlayLayout.addView(this.topLeftView, ViewUtils.createLayoutParams(Ad.AdContent.CornerPosition.TOP_LEFT, buttonSize, 0, this.ad.size.width, this.ad.size.height));
            }
        }

        if (showBottomRight) {
            // showBottomRight also requires a non-null buttonStyle, so endRatio is read without a
            // null check.
            int buttonSize = (int) (this.ad.size.width * buttonStyle.endRatio);
            if (isInterstitial) {
                this.webView.addView(bottomRightLayout, ViewUtils.createLayoutParams(Ad.AdContent.CornerPosition.BOTTOM_RIGHT, buttonSize, 0, width, height));
            } else {
                // Unlike the other overlay buttons, this one is placed against the movie's area,
                // not the ad unit's size.
                this.overlayLayout.addView(this.bottomRightLayout, ViewUtils.createLayoutParams(Ad.AdContent.CornerPosition.BOTTOM_RIGHT, buttonSize, 0, this.ad.position.left + this.ad.position.width, this.ad.position.top + this.ad.position.height));
            }
        }
        // The WebView is attached after the controls that may live inside it, centred at the
        // scaled size, and was made visible above so that the fade-in can be seen.
        this.rootLayout.addView(this.webView, params);
        webView.startAnimation(ViewUtils.createFadeInAnimation());
    }

    /**
     * Detaches the WebView and the three controls but keeps the references, so getLayout still
     * returns the bottom-right layout afterwards.
     */
    @Override
    public final void release() {
        ViewUtils.removeFromParent(this.webView);
        ViewUtils.removeFromParent(this.topRightView);
        ViewUtils.removeFromParent(this.topLeftView);
        ViewUtils.removeFromParent(this.bottomRightLayout);
    }

    /**
     * Returns null before start runs.
     */
    @Override
    public final FrameLayout getLayout() {
        return this.bottomRightLayout;
    }

    /**
     * Wraps the template body in a minimal UTF-8 page whose viewport is the template's width,
     * configures the WebView, and loads the page from the string instead of from a URL.
     */
    static void loadHtml(
            WebView webView,
            AdAssets cache,
            Ad.AdContent.Sprite content,
            @Nullable Ad.AdSlotEntry image,
            final HtmlClickCallback callback) {
        StringBuilder buf = new StringBuilder();
        buf.append("<html><head>");
        buf.append("<meta charset='utf-8' />");
        buf.append(String.format("<meta name='viewport' content='width=%dpx' />", content.width));
        buf.append("</head><body style='margin:0;padding:0'>");
        buf.append(buildHtml(cache, content, image));
        buf.append("</body></html>");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A wide viewport with overview mode lets the page, laid out at the template's width, be
        // scaled to fit the WebView. Zoom is off, so users cannot change that scale.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);

        webView.setBackgroundColor(Color.WHITE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);

        // Kept GONE until start makes it visible and attaches it.
        webView.setVisibility(View.GONE);

        // setLayerType exists from API 11, so older devices skip it. The software layer renders
        // the WebView without hardware acceleration.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Consuming every long click stops the WebView's default long-press handling, such as text
        // selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Every navigation the page starts goes through handleMacro, and a true result keeps the
        // WebView on the current page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleMacro(url, callback);
            }
        });
        webView.loadDataWithBaseURL("", buf.toString(), "text/html", "UTF-8", "");
    }

    /**
     * Macro URLs are handled here, and true stops navigation. Any other URL, including the replay
     * macro, gives false, so the WebView loads it itself.
     */
    static boolean handleMacro(String url, HtmlClickCallback callback) {
        if (url.equals("https://macro.ads.example/click")) {
            callback.onClick();
            return true;
        }
        if (url.equals("https://macro.ads.example/close")) {
            callback.onClose();
            return true;
        }
        // Matched by prefix because the choice number follows it.
        if (url.startsWith("https://macro.ads.example/choice")) {
            int number = -1;
            try {
                // The digits after the prefix are the choice number, as in "choice2" giving 2. On
                // a parse failure, onError is reported and onAnswer still runs with -1.
                number = Integer.parseInt(url.replace("https://macro.ads.example/choice", ""));
            } catch (Throwable e) {
                callback.onError(e);
            }
            callback.onAnswer(number);
            return true;
        }
        return false;
    }

    /**
     * Placeholders are substituted in a fixed order. {{image}} stays literal while the image is
     * not cached; a resource's name is its entry's referrer.
     */
    static String buildHtml(AdAssets cache, Ad.AdContent.Sprite content, @Nullable Ad.AdSlotEntry image) {
        // The template's markup is read from content.name.
        String html = content.name;
        String imagePath = AdConfigUtils.getValidToken(cache, image);
        if (imagePath != null) {
            html = html.replace("{{image}}", "file://" + imagePath);
        }
        html = html.replace("{{install-url}}", "https://macro.ads.example/click");
        html = html.replace("{{back-url}}", "https://macro.ads.example/close");
        html = html.replace("{{replay-url}}", "https://macro.ads.example/replay");
        // A numbered placeholder keeps its digits, so {{choice12-url}} becomes the choice macro
        // ending in 12, which handleMacro parses back to 12.
        html = html.replaceAll("\\{\\{choice([0-9]+)-url\\}\\}", "https://macro.ads.example/choice$1");
        if (content.urls != null) {
            for (Ad.AdSlotEntry resource : content.urls) {
                // A literal replace, so resource names need no regex escaping.
                html = html.replace(
                        "{{resource:" + resource.referrer + "}}",
                        "file://" + AdConfigUtils.getValidToken(cache, resource));
            }
        }
        return html;
    }
}
