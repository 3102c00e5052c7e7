package com.elvovia.ad;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * In-feed ad view: renders the creative's feed template as HTML in a WebView as wide as this view,
 * with the height taken from the template's aspect ratio.
 */
public class FiveAdInFeed extends FrameLayout implements FiveAdInterface {
    private final Context context;
    private final int width;
    /**
     * Stays 0 until loadAd gets past the template lookup. getLogicalHeight only falls back to it
     * in the LOADED state.
     */
    private int height = 0;
    final FiveAdController controller;
    private final AdComponents components;
    private final AdAssets assets;
    private final AdCacheStore cacheStore;
    private final EventDispatcher eventDispatcher;
    private final AdSelector adSelector;
    @Nullable AdOverlayView overlayView;
    @Nullable
    private FiveAdListener listener = null;

    private static final FiveAdFormat FORMAT = FiveAdFormat.IN_FEED;
    private static final String TAG = FiveAdInFeed.class.toString();

    // Constructors
    //
    // Here are two ways to construct this class.
    // 1. Only providing slotId. In this case, width defaults to 320 and is converted to pixel.
    // 2. Providing both slotId and width. In this case, width is used as is.

    public FiveAdInFeed(final Context context) {
        super(context);
        // The single-argument constructor always throws. super(context) still comes first because
        // Java requires it before any other statement.
        throw new IllegalArgumentException("please use other constructor.");
    }

    // 1. Only providing slotId.
    public FiveAdInFeed(final Context context, final String slotId) {
        // A width of 0 means "use the default width", which the private constructor resolves.
        this(context, slotId, 0);
    }

    // 2. Providing both slotId and width.
    public FiveAdInFeed(final Context context, final String slotId, final int width) {
        this(context, slotId, width, AppEnvironment.getInstance().components);
    }

    private FiveAdInFeed(final Context context, final String slotId, final int width,
                         final AdComponents components) {
        super(context);
        // Any failure here is reported and rethrown, so the caller never gets a half-built view.
        // The default width is 320 times the density from components.connectivityChecker,
        // truncated: a density of 2.0 gives 640 px.
        try {
            this.context = context;
            this.components = components;

            // calculate width in pixels.
            if (width == 0) {
                // width is not provided. use the default width and convert it to pixels.
                this.width = (int) (320.0F * components.
                        connectivityChecker.getDensity());
            } else {
                // width is provided. user is supposed to give this in pixels. Use it as is.
                this.width = width;
            }

            assets = components.executor;
            cacheStore = components.storage;
            eventDispatcher = components.callbackHolder;
            adSelector = components.adLoader;
            controller = new FiveAdController(this.context, slotId, this,
                    components.adLoader, components.loader, components.adController,
                    components.adPlayer, components.errorRef, components.receiverRegistered);
        } catch (final Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    // getter/setter

    @Override
    public FiveAdListener getListener() {
        return listener;
    }

    @Override
    public void setListener(final FiveAdListener listener) {
        try {
            this.listener = listener;
            // Each call wraps the new listener, possibly null, in a new CallbackDispatcher with
            // this view as its source.
            this.controller.setListener(new CallbackDispatcher(this, this.listener));
        } catch (final Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    @Override
    public String getSlotId() {
        return this.controller.slotId;
    }

    @Override
    public boolean isSoundEnabled() {
        return this.controller.soundEnabled.get();
    }

    @Override
    public void enableSound(boolean enabled) {
        try {
            this.controller.toggleSound(enabled);
        } catch (final Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    @Override
    public FiveAdState getState() {
        return this.controller.getState();
    }

    @Override
    public String getAdParameter() {
        return this.controller.getLandingUrl();
    }

    // API

    @Override
    public void loadAd() {
        try {
            // a. check state.
            if (!this.controller.load()) {
                return;
            }

            // b. find the corresponding ad content; if no ad is found, then bail
            final Result r = components.adLoader.selectAd(FORMAT, getSlotId());
            // A failed selection is forwarded with its own error type. 0 and null fill the
            // remaining arguments.
            if (!r.success) {
                this.controller.onError(r.error, 0, null);
                return;
            }
            final ResourceSession config = (ResourceSession) r.value;
            // A successful result can still hold a null value, which is reported as an assertion
            // error.
            if (config == null) {
                this.controller.onError(AdErrorType.ASSERTION_ERROR,
                        0,
                        TAG + ": selectToShow(" + FORMAT + ", " + getSlotId() + ") chose ad" +
                                config + ", but config is corrupted.");
                return;
            }
            // look for the corresponding AdContent, and extract template from ad creative
            final Ad.AdContent content = AdConfigUtils.findCreative(config, getSlotId());
            // Without a feed template there is nothing to render, so this is reported the same way
            // as a null config.
            if (content == null || content.overlay == null) {
                this.controller.onError(AdErrorType.ASSERTION_ERROR,
                        0,
                        TAG + ": selectToShow(" + FORMAT + ", " + getSlotId() + ") chose ad" +
                                config + ", but config is corrupted.");
                return;
            }
            // The height keeps the template's aspect ratio in integer math. For example, a 300x250
            // template at width 640 gives 640*250/300 = 533. A template width of 0 throws
            // ArithmeticException, which the outer catch reports and rethrows.
            final Ad.AdContent.OverlayItem template = content.overlay;
            final Ad ad = config.source;
            // decide height of this FiveAdView view based on the template's aspect ratio and
            // this view's width
            this.height = this.width * template.height / template.width;

            // construct an AdInfo object. this can be used to specify the layout of the image
            // and its bounding box within the original ad resources.

            final int adWidth = ad.size.width;
            final int adHeight = ad.size.height;
            // The ad image is scaled by the same factors as the template. For example, ad width
            // 300 in a 600-wide template at width 640 gives 300*640/600 = 320.
            final int originalImageWidth = adWidth * this.width / template.width;
            final int originalImageHeight = adHeight * this.height / template.height;
            final AdInfo.AdSize imageSize = new AdInfo.AdSize(originalImageWidth,
                    originalImageHeight);
            // the bounding box seen from the publisher. originated from the top left corner of this view
            final AdInfo.AdRect boundingBox = new AdInfo.AdRect(
                    template.left * this.width / template.width,
                    template.top * this.height / template.height,
                    originalImageWidth,
                    originalImageHeight
            );
            // the bounding box seen from the SDK. originated from the top left corner of the resources
            final AdInfo.AdRect boundingBoxInOriginal = new AdInfo.AdRect(0, 0,
                    originalImageWidth, originalImageHeight);
            // The outer size is this view's size. The bounding box is placed at the template's x
            // and y, scaled to this view.
            final AdInfo layout = new AdInfo(assets, config, FORMAT,
                    new AdInfo.AdSize(this.width, this.height), boundingBox, imageSize,
                    boundingBoxInOriginal);

            final String adTemplate = content.overlay.name;
            final Ad.AdSlotEntry templateEntry = config.source.tertiaryUrl;

            // set background color to transparent
            setBackgroundColor(0);
            // construct a UI element from resources. we use webview here.
            final WebView webView = new WebView(context);
            // The WebView is pinned to this view's computed pixel size.
            webView.setLayoutParams(new LayoutParams(this.width, this.height));
            // wrap the filled-in template into a full html document
            final String content_str = "<html><head>"
                    + "<meta charset='utf-8' />"
                    + "</head><body style='margin:0;padding:0'>"
                    + buildHtml(adTemplate, templateEntry, content.overlay)
                    + "</body></html>";
            // JavaScript is enabled for the template. Wide viewport, overview mode and zoom are
            // off, so only setInitialScale decides how the page is scaled.
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(false);
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            // The scale is a percentage that maps template pixels onto the view width. For
            // example, a 300-wide template at 640 px gives 100*640/300 = 213.
            webView.setInitialScale(100 * this.width / template.width);
            webView.setBackgroundColor(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null); // for Android 3.0 and later
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setVerticalScrollbarOverlay(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null); // for Android 3.0 and later
            // Returning true consumes the long press, so the WebView's own long-press handling
            // never runs.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true; // return true to disable longclick
                }
            });
            // buildHtml swaps the template's click, close and replay placeholders for these fixed
            // URLs. Loading one of them becomes a controller call with the overlay's current
            // position, or 0 before the overlay exists. Any other URL returns false, so the
            // WebView loads it itself. Exceptions are reported and also yield false.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        if (url.equals("https://macro.fivecdm.com/click")) {
                            controller.onClick(overlayView == null ? 0 : overlayView.getCurrentPosition());
                            return true;
                        } else if (url.equals("https://macro.fivecdm.com/close")) {
                            controller.onClose(overlayView == null ? 0 : overlayView.getCurrentPosition());
                            return true;
                        } else if (url.equals("https://macro.fivecdm.com/replay")) {
                            controller.replay(overlayView == null ? 0 : overlayView.getCurrentPosition());
                            return true;
                        } else {
                            return false;
                        }
                    } catch (Throwable e) {
                        ErrorReporter.reportError(e);
                    }
                    return false;
                }
            });
            webView.loadDataWithBaseURL("", content_str, "text/html", "UTF-8", "");
            addView(webView);

            // Without a cache config, default playback settings are used.
            final ConfigResponse cacheConfig = adSelector.getCacheConfig();
            ConfigResponse.PlaybackSettings settings =
                    (cacheConfig != null) ? cacheConfig.getSettingsFor(getSlotId()) :
                            new ConfigResponse.PlaybackSettings();
            // this is where we set the view to control the ad start, end, etc.
            overlayView = new AdOverlayView(context, cacheStore, eventDispatcher,
                    assets, layout, settings, this, controller);
            // set the width and height of the layout. we pin the width to this.width
            final ViewGroup.LayoutParams layoutParams;
            // Existing layout params are kept but their size is overwritten, so the parent lays
            // this view out at the computed width and height.
            if ((layoutParams = getLayoutParams()) == null) {
                setLayoutParams(new ViewGroup.LayoutParams(this.width, this.height));
            } else {
                layoutParams.width = this.width;
                layoutParams.height = this.height;
                setLayoutParams(layoutParams);
            }
            // notify the controller that the ad is loaded.
            this.controller.onLoaded(layout);
            // attach the overlay view to the controller.
            this.controller.attachAdView(overlayView);
        } catch (final Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    /**
     * Plain text substitution: String.replace changes every occurrence of a placeholder. An image
     * whose token is null leaves its placeholder in the HTML. A null description or button text
     * becomes an empty string. Named images fill the matching image placeholder for each entry
     * name.
     */
    private String buildHtml(String adTemplate, @Nullable Ad.AdSlotEntry templateEntry, Ad.AdContent.OverlayItem template) {
        String result = adTemplate;
        String image = AdConfigUtils.getValidToken(assets, templateEntry);
        if (image != null) result = result.replace("{{image}}", "file://" + image);
        result = result.replace("{{click-url}}", "https://macro.fivecdm.com/click");
        result = result.replace("{{close-url}}", "https://macro.fivecdm.com/close");
        result = result.replace("{{replay-url}}", "https://macro.fivecdm.com/replay");
        result = result.replace("{{description}}", template.text != null ? template.text : "");
        result = result.replace("{{button}}", template.url != null ? template.url : "");
        if (template.urls != null) {
            for (Ad.AdSlotEntry entry : template.urls) {
                String img = AdConfigUtils.getValidToken(assets, entry);
                if (img != null) result = result.replace("{{image:" + entry.referrer + "}}", "file://" + img);
            }
        }
        return result;
    }

    /**
     * Before layout, getWidth() returns 0. A loaded ad then reports the computed width instead. In
     * any other state the result can stay 0.
     */
    public int getLogicalWidth() {
        int ret = getWidth();
        if (ret == 0 && getState() == FiveAdState.LOADED) {
            ret = this.width;
        }

        return ret;
    }

    /**
     * Same fallback as getLogicalWidth, using the height computed in loadAd.
     */
    public int getLogicalHeight() {
        int ret = getHeight();
        if (ret == 0 && getState() == FiveAdState.LOADED) {
            ret = this.height;
        }

        return ret;
    }
}
