package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

/**
 * Custom-layout ad view: the creative's own layout of movie, texts and images, at a width given in
 * pixels (0: 320 times the density) and the height of the layout's aspect ratio.
 */
public class FiveAdCustomLayout extends FrameLayout implements FiveAdInterface {
    private final int width;
    final CustomLayoutAdView adController;

    @Nullable
    private FiveAdListener listener = null;

    public FiveAdCustomLayout(Context context, String slotId, int width) {
        this(context, slotId, width, AppEnvironment.getInstance().components);
    }

    /**
     * Failures are reported and rethrown, so the view is never half-built.
     */
    FiveAdCustomLayout(Context context, String slotId, int width, AdComponents components) {
        super(context);
        try {
            this.width = width == 0 ? (int) (320 * components.connectivityChecker.getDensity()) : width;
            AdView adView = new AdView(context);
            this.adController = new CustomLayoutAdView(context, slotId, adView, components);
            addView(adView);
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    @Override
    public FiveAdListener getListener() {
        return listener;
    }

    @Override
    public void setListener(FiveAdListener listener) {
        try {
            this.listener = listener;
            adController.setCallback(new CallbackDispatcher(this, this.listener));
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    @Override
    public String getSlotId() {
        return adController.getAdKey();
    }

    @Override
    public boolean isSoundEnabled() {
        return adController.isSoundOn();
    }

    @Override
    public void enableSound(boolean enabled) {
        try {
            adController.setSoundEnabled(enabled);
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    @Override
    public FiveAdState getState() {
        return adController.getState();
    }

    @Override
    public String getAdParameter() {
        return adController.getPlacementId();
    }

    @Override
    public void loadAd() {
        try {
            adController.loadAd();
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    /**
     * The ad keeps its layout's aspect ratio inside the space this view is given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            adController.layoutAd(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * getWidth() is 0 before layout; a loaded ad then reports the width it was built with.
     */
    public int getLogicalWidth() {
        int size = getWidth();
        if (size == 0 && getState() == FiveAdState.LOADED) {
            return width;
        }
        return size;
    }

    /**
     * Same rule as getLogicalWidth: the height of the layout's aspect ratio at that width.
     */
    public int getLogicalHeight() {
        int size = getHeight();
        if (size == 0 && getState() == FiveAdState.LOADED) {
            return adController.toHeightPx(width);
        }
        return size;
    }

    @NonNull
    String getButtonText() {
        return adController.getCallToAction();
    }

    @NonNull
    String getAdTitle() {
        return adController.getTitle();
    }

    @NonNull
    String getAdvertiserName() {
        return adController.getAdvertiserName();
    }

    @NonNull
    String getDescriptionText() {
        return adController.getDescription();
    }
}
