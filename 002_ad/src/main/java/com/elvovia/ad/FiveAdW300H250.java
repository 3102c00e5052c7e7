/*
 * Loads and plays an ad in a fixed 300:250 box for one slot through an AdSession. Width comes from
 * the caller or is 300 density-scaled pixels, and height follows the 300:250 ratio. Both are fixed
 * at construction and applied as layout params. loadAd runs the same selection and validation
 * steps as the in-feed view but requires the w300H250 config. It fits the movie to the full width
 * while keeping its aspect, then hands a player view to the session without any WebView.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

public class FiveAdW300H250 extends FrameLayout implements FiveAdInterface {

    private static final String TAG = FiveAdW300H250.class.toString();
    private static final FiveAdFormat FORMAT = FiveAdFormat.W300_H250;
    private final AdSession slot;
    private final AdEnvironment config;
    @Nullable
    private FiveAdListener listener = null;
    private final int width;
    private final int height;
    private final Context context;

    public FiveAdW300H250(Context context) {
        super(context);
        throw new IllegalArgumentException("please use other constructor.");
    }

    public FiveAdW300H250(Context context, String slotId) {
        this(context, slotId, 0);
    }

    public FiveAdW300H250(Context context, String slotId, int widthPx) {
        this(context, slotId, widthPx, AdManager.getInstance().environment);
    }

    private FiveAdW300H250(
            final Context context, final String slotId, final int widthPx,
            final AdEnvironment config) {
        super(context);
        this.context = context;
        this.config = config;
        // A widthPx of 0 selects 300 scaled by density; at density 3.0 that is 900 px.
        this.width = (widthPx != 0) ? widthPx : (int)(300 * this.config.deviceInfo.getDensity());
        // Integer ratio: width 900 gives 900*250/300 = 750.
        this.height = this.width * 250 / 300;
        this.slot = new AdSession(this.context, slotId, this, this.config.adSelector, this.config.storage,
                this.config.reporter, this.config.clock, this.config.handler);
        // Layout params are set at construction, since the size never changes.
        this.setLayoutParams(new FrameLayout.LayoutParams(this.width, this.height));
    }

    public FiveAdListener
    getListener() {
        return this.listener;
    }

    public void
    setListener(final FiveAdListener listener) {
        this.listener = listener;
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
        // The session decides whether a load may begin; on false no ad is selected.
        if (!this.slot.loadAd()) {
            return;
        }
        final AdSelection selection = this.config.adSelector.selectToShow(FiveAdW300H250.FORMAT, this.getSlotId());
        if (selection.isError()) {
            this.slot.onError((FiveAdListener.ErrorCode) selection.error, 0, null);
            return;
        }
        final AdData ad = (AdData) selection.value;
        if (ad == null) {
            this.slot.onError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    FiveAdW300H250.TAG + ": selectToShow(" + FiveAdW300H250.FORMAT + ", " + this.getSlotId() + ") chose ad" +
                            ad + ", but config is corrupted.");
            return;
        }
        final AdData.Config config = AdFinder.findAd(ad, this.getSlotId());
        // The config is only checked for presence; sizing uses the ad's movie size.
        if (config == null || config.w300H250 == null) {
            this.slot.onError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                    FiveAdW300H250.TAG + ": selectToShow(" + FiveAdW300H250.FORMAT + ", " + this.getSlotId() + ") chose ad" +
                            ad + ", but config is corrupted.");
            return;
        }

        // determine size of each sizes
        final int movieWidth = this.width;
        // Keeps the movie's aspect at full width: 900 wide with a 160x90 movie gives 900*90/160 =
        // 506, truncated, so it can differ from the box height.
        final int movieHeight = this.width * ad.movieSize.height / ad.movieSize.width;
        // The whole box is the display area; the movie area starts at its origin.
        final SizedAd sizedAd = new SizedAd(
                ad, FiveAdW300H250.FORMAT,
                new SizedAd.SizePx(this.width, this.height),
                new SizedAd.AreaPx(0, 0, this.width, this.height),
                new SizedAd.SizePx(movieWidth, movieHeight),
                new SizedAd.AreaPx(0, 0, movieWidth, movieHeight));
        // create views
        final AdPlayerView renderer = new AdPlayerView(this.context, sizedAd, null, this, this.slot);
        // inform slot that ad is loaded
        this.slot.onAdLoaded(sizedAd);
        // The player view is held only locally and is attached after the session has received the
        // sized ad.
        this.slot.attachAd(renderer);
    }
}
