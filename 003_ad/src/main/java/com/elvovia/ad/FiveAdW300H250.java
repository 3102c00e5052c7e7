package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

/**
 * Fixed 300:250 banner view. Its size is known at construction, so layout params are set before
 * any ad loads.
 */
public class FiveAdW300H250 extends FrameLayout implements FiveAdInterface {
    private final Context context;
    private final AdComponents components;
    private final AdAssets assets;
    private final AdCacheStore cacheStore;
    private final EventDispatcher eventDispatcher;
    private final AdSelector adLoader;
    final FiveAdController controller;
    private final int width;
    private final int height;

    private static final FiveAdFormat FORMAT = FiveAdFormat.W300_H250;
    private static final String TAG = FiveAdW300H250.class.toString();
    @Nullable
    private FiveAdListener listener = null;

    // Constructors

    public FiveAdW300H250(final Context context) {
        super(context);
        throw new IllegalArgumentException("please use other constructor.");
    }

    // 1. Only providing slotId.
    public FiveAdW300H250(final Context context, final String slotId) {
        this(context, slotId, 0);
    }

    // 2. Providing both slotId and width.
    public FiveAdW300H250(final Context context, final String slotId, final int width) {
        this(context, slotId, width, AppEnvironment.getInstance().components);
    }

    private FiveAdW300H250(final Context context, final String slotId, final int width,
                          final AdComponents components) {
        super(context);
        try {
            this.context = context;
            this.components = components;

            assets = components.executor;
            cacheStore = components.storage;
            eventDispatcher = components.callbackHolder;
            adLoader = components.adLoader;
            // A width of 0 means 300 times the density, truncated: a density of 3.0 gives 900 px.
            // Any other value is taken as pixels.
            if (width == 0) {
                this.width = (int) (300 * this.components.connectivityChecker.getDensity());
            } else {
                this.width = width;
            }
            // The height is always 250/300 of the width in integer math: 900 gives 750, and 640
            // gives 533.
            this.height = 250 * this.width / 300;
            controller = new FiveAdController(this.context, slotId, this,
                    components.adLoader, components.loader,
                    components.adController, components.adPlayer, components.errorRef,
                        components.receiverRegistered);
            // These layout params are set once here. loadAd does not resize the view.
            setLayoutParams(
                    new LayoutParams(this.width, this.height));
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
            this.controller.setListener(new CallbackDispatcher(this, this.listener));
        } catch (final Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    @Override
    public String getSlotId() {
        return controller.slotId;
    }

    @Override
    public boolean isSoundEnabled() {
        return controller.soundEnabled.get();
    }

    @Override
    public void enableSound(boolean enabled) {
        try {
            controller.toggleSound(enabled);
        } catch (final Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    @Override
    public FiveAdState getState() {
        return controller.getState();
    }

    @Override
    public String getAdParameter() {
        return controller.getLandingUrl();
    }

    // API

    @Override
    public void loadAd() {
        try {
            // a. check state.
            if (!controller.load()) {
                return;
            }

            // b. find the corresponding ad content; if no ad is found, then bail
            final Result r = adLoader.selectAd(FORMAT, getSlotId());
            if (!r.success) {
                controller.onError(r.error, 0, null);
                return;
            }
            final ResourceSession config = (ResourceSession) r.value;
            if (config == null) {
                controller.onError(AdErrorType.ASSERTION_ERROR,
                        0,
                        TAG + ": selectToShow(" + FORMAT + ", " + getSlotId() + ") chose ad" +
                                config + ", but config is corrupted.");
                return;
            }
            // look for the corresponding AdContent, and extract template from ad creative
            final Ad.AdContent content = AdConfigUtils.findCreative(config, getSlotId());
            // This format renders only its own content block. A missing block is reported like a null
            // config.
            if (content == null || content.startActions == null) {
                controller.onError(AdErrorType.ASSERTION_ERROR,
                        0,
                        TAG + ": selectToShow(" + FORMAT + ", " + getSlotId() + ") chose ad" +
                                config + ", but config is corrupted.");
                return;
            }

            // construct an AdInfo object. this can be used to specify the layout of the image
            // and its bounding box within the original ad resources.

            final Ad ad = config.source;
            final int adWidth = ad.size.width;
            final int adHeight = ad.size.height;
            // The image spans the full view width, with its height taken from the ad's aspect
            // ratio. For example, a 1920x1080 ad at width 600 gives 600*1080/1920 = 337. An ad
            // width of 0 throws ArithmeticException, which the outer catch reports and rethrows.
            final int originalImageWidth = this.width;
            final int originalImageHeight = this.width * adHeight / adWidth;
            final AdInfo.AdSize imageSize = new AdInfo.AdSize(originalImageWidth,
                    originalImageHeight);
            // the bounding box seen from the publisher. originated from the top left corner of this view
            final AdInfo.AdRect boundingBox = new AdInfo.AdRect(
                    0,
                    0,
                    this.width,
                    this.height
            );
            // the bounding box seen from the SDK. originated from the top left corner of the resources
            final AdInfo.AdRect boundingBoxInOriginal = new AdInfo.AdRect(0, 0,
                    originalImageWidth, originalImageHeight);
            final AdInfo layout = new AdInfo(assets, config, FORMAT,
                    new AdInfo.AdSize(this.width, this.height), boundingBox, imageSize,
                    boundingBoxInOriginal);

            // notify the controller that the ad is loaded before the overlay view is attached.
            controller.onLoaded(layout);

            // Without a cache config, default playback settings are used.
            final ConfigResponse cacheConfig = adLoader.getCacheConfig();
            ConfigResponse.PlaybackSettings settings =
                    (cacheConfig != null) ? cacheConfig.getSettingsFor(getSlotId()) :
                            new ConfigResponse.PlaybackSettings();
            // this is where we set the view to control the ad start, end, etc.
            final AdOverlayView overlayView = new AdOverlayView(context, cacheStore, eventDispatcher,
                    assets, layout, settings, this, controller);
            controller.attachAdView(overlayView);
        } catch (final Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }
}
