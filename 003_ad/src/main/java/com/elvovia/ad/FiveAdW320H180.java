/*
 * Public 320x180 ad view. It sizes itself at a 9:16 height-to-width ratio and passes state, sound,
 * listener and slot queries to a FiveAdController. On loadAd it selects an ad for its slot, checks
 * the creative, builds an AdInfo layout and attaches an AdOverlayView that plays it. Its
 * collaborators come from an AdComponents environment, by default the one AppEnvironment holds.
 * Public entry points report any Throwable to ErrorReporter and rethrow it. layout stays null
 * until a load succeeds and is the source of the advertiser name.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

/**
 * 320x180の広告バナーを表示するためのView
 */
@SuppressWarnings("unused")
public class FiveAdW320H180 extends FrameLayout implements FiveAdInterface {

    private static final String LOG_TAG = FiveAdW320H180.class.getName();

    /**
     * The same format drives both ad selection and the click and end-card choices in
     * AdOverlayView.
     */
    private static final FiveAdFormat format = FiveAdFormat.W320_H180;

    private final Context context;
    /**
     * Pixel sizes fixed at construction; height is always 180 * width / 320.
     */
    private final int width;
    private final int height;

    private final AdComponents environment;
    private final AdAssets cache;
    
    private final AdCacheStore requestContext;
    private final EventDispatcher tracker;
    private final AdSelector selector;

    private final FiveAdController controller;

    @Nullable
    private FiveAdListener listener = null;

    @Nullable
    private AdInfo layout;
    
    /**
     * 使用不可。常に IllegalArgumentException を投げる。
     */
    public FiveAdW320H180(Context context) {
        super(context);

        throw new IllegalArgumentException("please use other constructor.");
    }

    /**
     * @param s 広告枠ID
     */
    public FiveAdW320H180(Context context, String s) {
        // A width of 0 requests the default width derived from screen density.
        this(context, s, 0);
    }
    
    public FiveAdW320H180(Context context, String s, int width) {
        this(context, s, width, AppEnvironment.getInstance().components);
    }

    private FiveAdW320H180(final Context context, String s, int width, AdComponents environment) {
        super(context);
        try {
            this.context = context;
            this.environment = environment;

            this.cache = environment.executor;
            this.requestContext = environment.storage;
            this.tracker = environment.callbackHolder;
            this.selector = environment.adLoader;

            // Example: density 2.0 gives a width of 640 and a height of 360; a given width of 500
            // gives a height of 90000 / 320 = 281 by integer division.
            if(width == 0) {
                float cw = environment.connectivityChecker.getDensity();

                // 未指定の場合は 320 * 密度 の幅にする
                width = (int)(320 * cw);
            }
            this.width = width;
            this.height = 180 * width / 320;

            this.controller = new FiveAdController(context, s, this, environment.adLoader, environment.loader, environment.adController, environment.adPlayer, environment.errorRef, environment.receiverRegistered);
            // The view's own layout params carry the computed size.
            setLayoutParams(new LayoutParams(this.width, this.height));
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    @Override
    public FiveAdListener getListener() {
        return this.listener;
    }

    /**
     * イベントハンドラ。広告の再生状態の変化などを受け取る
     */
    @Override
    public void setListener(FiveAdListener listener) {
        try {
            this.listener = listener;
            // Every call builds a new CallbackDispatcher around this view and the listener, even
            // when the listener is null.
            controller.setListener(new CallbackDispatcher(this, this.listener));
        } catch (Throwable e) {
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
    public void enableSound(boolean enable) {
        try {
            this.controller.toggleSound(enable);
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }
    
    @Override
    public FiveAdState getState() {
        return this.controller.getState();
    }

    /**
     * 広告に付加されたパラメータを取得する。
     */
    @Override
    public String getAdParameter() {
        return controller.getLandingUrl();
    }

    /**
     * 広告を読み込み、表示用のViewを準備する。
     */
    @Override
    public void loadAd() {
        try {
            // When controller.load() returns false, no ad is selected.
            if(!controller.load()) {
                return;
            }

            Result<ResourceSession> result = environment.adLoader.selectAd(format, getSlotId());

            // A selection failure goes to the controller as an error, and no view is attached.
            if (!result.success) {
                controller.onError(result.error, 0, null);
                return;
            }
            ResourceSession selectedConfig = result.value;
            if (selectedConfig == null) {
                controller.onError(AdErrorType.ASSERTION_ERROR, 0,
                        LOG_TAG + ": selectToShow(" + format + ", " + getSlotId() + ") chose ad" + selectedConfig
                        + ", but config is corrupted.");
                return;
            }

            @Nullable final Ad.AdContent creative = AdConfigUtils.findCreative(selectedConfig, getSlotId());
            // The creative for this slot must exist and carry endActions, which the W320_H180
            // click path reads; otherwise the config counts as corrupted.
            if (creative == null || creative.endActions == null) {
                controller.onError(AdErrorType.ASSERTION_ERROR, 0,
                        LOG_TAG + ": selectToShow(" + format + ", " + getSlotId() + ") chose ad" + selectedConfig
                        + ", but config is corrupted.");
                return;
            }

            // Media size and position both equal the full view size, with both rectangles starting
            // at the origin.
            layout = new AdInfo(cache, selectedConfig, format,
                    new AdInfo.AdSize(width, height),
                    new AdInfo.AdRect(0, 0, width, height),
                    new AdInfo.AdSize(width, height),
                    new AdInfo.AdRect(0, 0, width, height));
            // onLoaded runs before the overlay view is built and attached.
            controller.onLoaded(layout);

            ConfigResponse config = selector.getCacheConfig();
            // Without a cache config, default PlaybackSettings are used; otherwise the settings
            // for this slot are looked up.
            @Nullable final ConfigResponse.PlaybackSettings settings = config != null ? config.getSettingsFor(getSlotId()) : new ConfigResponse.PlaybackSettings();
            // This view is passed as the container that the end cards are placed into.
            AdOverlayView adView = new AdOverlayView(
                    context,
                    requestContext,
                    tracker,
                    cache,
                    layout,
                    settings,
                    this,
                    controller);
            controller.attachAdView(adView);
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    @NonNull
    public String getAdvertiserName() {
        // Returns an empty string, never null, when no ad is loaded or the source has no channel.
        return ((layout != null && layout.ad != null && layout.ad.source != null && layout.ad.source.channel != null)
                ? layout.ad.source.channel
                : "");
    }

    public int getLogicalWidth() {
        int size = getWidth();
        // Before layout getWidth returns 0; once the state is LOADED, the configured width is
        // returned instead, for example 640 rather than 0.
        if(size == 0 && getState() == FiveAdState.LOADED) {
            return width;
        }
        return size;
    }

    public int getLogicalHeight() {
        int size = getHeight();
        if(size == 0 && getState() == FiveAdState.LOADED) {
            return height;
        }
        return size;
    }
}
