/*
 * Hosts a 320x180-ratio ad in a FrameLayout sized at construction, delegating slot id, sound,
 * state and campaign tag to an AdSession. loadAd asks the environment's ad cache for a W320_H180
 * ad and checks that it resolves to content with a config. It then builds a SizedAd that maps the
 * whole movie onto the whole view without a crop offset, reports the load and attaches an
 * AdPlayerView. Width and height are fixed once and reused for the render params and the logical
 * size getters.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import com.elvovia.ad.AdData.AdContent;
import com.elvovia.ad.SizedAd.AreaPx;
import com.elvovia.ad.SizedAd.SizePx;

/**
 * The container for W320_H180 ad.
 */
public class FiveAdW320H180 extends FrameLayout implements FiveAdInterface {
    private static final String TAG = FiveAdW320H180.class.getName();
    private static final FiveAdFormat format = FiveAdFormat.W320_H180;

    private final Context context; // needed to create AdPlayerView
    /**
     * The slot's session; slot id, sound, state and campaign tag are all read through it.
     */
    private final AdSession slotController;
    private final AdEnvironment environment;

    /**
     * Constructs a FiveAdW320H180 view with the given slot id.
     */
    public FiveAdW320H180(Context context, String slotId) {
        this(context, slotId, 0);
    }

    /**
     * Constructs a FiveAdW320H180 view which fills the given width with the given slot id.
     */
    public FiveAdW320H180(Context context, String slotId, int width) {
        this(context, slotId, width, AdManager.getInstance().environment);
    }

    public FiveAdW320H180(Context context) {
        super(context);
        // Always throws after the super call, so the view must be built through a constructor that
        // takes a slot id.
        throw new IllegalArgumentException("please use other constructor.");
    }

    private FiveAdW320H180(Context context, String slotId, int width, AdEnvironment environment) {
        super(context);

        this.context = context;
        this.environment = environment;

        // A width of 0 means 320 density-independent pixels, e.g. 960 at density 3.0. The height
        // keeps the 320:180 ratio with integer division, so width 1080 gives 1080*180/320 = 607.
        this.width = width == 0 ? (int)(320 * environment.displayInfo.getDensity()) : width;
        this.height = this.width * 180 / 320;

        this.slotController = new AdSession(
                context,
                slotId,
                this,
                environment.adCache,
                environment.requestSender,
                environment.assetLoader,
                environment.scoreStore,
                environment.taskRunner);

        // Sizes the view to the computed pixels so it reserves its space before any ad loads.
        LayoutParams params = new LayoutParams(this.width, this.height);
        this.setLayoutParams(params);
    }

    // listener

    @Nullable
    private FiveAdListener listener = null;

    /**
     * Sets the listener that receives the ad events.
     */
    @Override
    public void setListener(FiveAdListener listener) {
        // Each call wraps the new listener in a fresh AdEventForwarder bound to this view,
        // replacing the one the session held.
        this.listener = listener;
        this.slotController.setListener(new AdEventForwarder(this, this.listener));
    }

    /**
     * Returns the listener that receives the ad events.
     */
    @Override
    public FiveAdListener getListener() {
        return this.listener;
    }

    // methods called by application

    /**
     * Returns the slot id.
     */
    @Override
    public String getSlotId() {
        return slotController.slotId;
    }

    /**
     * Returns if the sound is enabled or not.
     */
    @Override
    public boolean isSoundEnabled() {
        return slotController.soundEnabled.get();
    }

    /**
     * Sets if the sound is enabled or not.
     */
    @Override
    public void enableSound(boolean enabled) {
        slotController.setSoundEnabled(enabled);
    }

    /**
     * Gets the state of the ad.
     */
    @Override
    public FiveAdState getState() {
        return slotController.getState();
    }

    /**
     * Gets the ad parameter.
     */
    @Override
    public String getAdParameter() {
        return slotController.getCampaignTag();
    }

    // constant properties

    private final int width, height;
    @Nullable
    private SizedAd renderParams;

    /**
     * Loads the ad.
     */
    @Override
    public void loadAd() {
        // If the session declines the load, nothing is selected and no error is raised here.
        if (!slotController.loadAd()) {
            return;
        }

        // check which ad to show
        AdSelection result = environment.adCache.selectAd(format, getSlotId());

        if (result.hasError()) {
            slotController.onError(result.errorCode, 0, null);
            return;
        }

        AdData chosen = result.ad;
        // A selection that has no error but also no ad is reported as INTERNAL_ERROR.
        if (chosen == null) {
            String msg =
                TAG +
                ": selectToShow(" + format + ", " + getSlotId() + ")" +
                " chose ad" + chosen +
                ", but config is corrupted.";
            slotController.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0, msg);
            return;
        }

        AdContent content = AdFinder.findAd(chosen, getSlotId());
        // The ad must resolve to content for this slot with a non-null config before it can be
        // rendered.
        if (content == null || content.config == null) {
            String msg =
                TAG +
                ": selectToShow(" + format + ", " + getSlotId() + ")" +
                " chose ad" + chosen +
                ", but config is corrupted.";
            slotController.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0, msg);
            return;
        }

        int playerWidth = this.width;
        int playerHeight = this.height;
        // Unit size, movie area, movie size and crop area all equal the full view, so the movie
        // fills the unit with no crop offset.
        this.renderParams = new SizedAd(
                chosen,
                format,
                new SizePx(width, height),
                new AreaPx(0, 0, playerWidth, playerHeight),
                new SizePx(width, height),
                new AreaPx(0, 0, playerWidth, playerHeight));

        // Reports the load with these render params before attaching a player built from the same
        // params.
        slotController.onAdLoaded(renderParams);
        slotController.attachAd(new AdPlayerView(context, renderParams, null, this, slotController));
    }

    // public utility

    /*
     * Returns the advertiser name.
     */
    @NonNull
    public String getAdvertiserName() {
        // Empty string until loadAd succeeds, or when the ad has no advertiser name, which keeps
        // the @NonNull result.
        if (renderParams != null && renderParams.ad != null && renderParams.ad.advertiserName != null) {
            return renderParams.ad.advertiserName;
        }
        return "";
    }

    /*
     * Returns the logical width.
     */
    public int getLogicalWidth() {
        // getWidth is 0 before the first layout pass; in LOADED the constructor's computed width
        // is returned instead, while other states still give 0.
        int r = this.getWidth();
        if (r == 0 && (getState() == FiveAdState.LOADED)) {
            r = width;
        }
        return r;
    }

    /*
     * Returns the logical height.
     */
    public int getLogicalHeight() {
        int r = this.getHeight();
        if (r == 0 && (getState() == FiveAdState.LOADED)) {
            r = height;
        }
        return r;
    }
}
