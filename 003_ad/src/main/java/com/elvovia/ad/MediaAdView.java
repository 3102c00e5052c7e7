/*
 * Extends the base ad view for an InlineLayout, building the base config from the layout and the
 * ad's size. After each base layout it adds a background image to the ImageAdView container and a
 * vertical, centered column of extra action buttons. Each button maps its action to the player
 * controller: redirect with the layout's muted flag, replay or exit full screen. The column is
 * registered with addElement as ALWAYS, so the base class tracks it and detaches it on the next
 * layout.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvovia.ad.Ad.AdFormat.Alignment;
import com.elvovia.ad.Ad.AdFormat.DisplayMode;
import com.elvovia.ad.Ad.AdFormat.ExtraActionSpec;
import com.elvovia.ad.Ad.AdFormat.InlineLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad view that adds a background image and a column of buttons from a {@link InlineLayout}.
 */
class MediaAdView extends BaseAdView2 {

    private static final String TAG2 = MediaAdView.class.toString();

    private final Activity activity2;
    private final AdAssets resources2;
    private final ImageAdView container;
    private final FullScreenAdController playerController2;
    private final InlineLayout adData;
    private final DeviceInfo screenMetrics2;
    private final ResourceSession adSize;

    private final Map<View, DisplayMode> elementModes2 = new HashMap<>();

    @Nullable
    private PlaybackControlView progressControl2 = null;

    /**
     * Background added to the container rather than to this view; it is removed and recreated on
     * each layout and removed on clearContent.
     */
    @Nullable
    private ImageView backgroundImage2 = null;

    MediaAdView(
            final Activity activity, final AdAssets resources,
            final ImageAdView imageAdUnit, final AdInfo adInfo,
            final FullScreenAdController playerController,
            final InlineLayout adData,
            final DeviceInfo screenMetrics,
            final ListenerSetter videoViewListener,
            final AdView.ClickCallback onVideoClick,
            final SwipeDismissTouchListener.DismissCallbacks listener) {
        // No HTML click callback is passed. The ViewConfig bounds are built from the ad size,
        // since a InlineLayout carries none.
        super(activity, resources, imageAdUnit, adInfo, playerController,
                new ViewConfig(adData, adInfo.ad), screenMetrics,
                videoViewListener, null, onVideoClick, listener);

        this.activity2 = activity;
        this.resources2 = resources;
        this.container = imageAdUnit;
        this.playerController2 = playerController;
        this.adData = adData;
        this.screenMetrics2 = screenMetrics;
        this.adSize = adInfo.ad;
    }

    /**
     * Also detaches the container's background and drops the reference.
     */
    @Override
    final void clearContent() {
        super.clearContent();
        ViewUtils.removeFromParent(backgroundImage2);
        backgroundImage2 = null;
    }

    /**
     * Runs the base layout first, then replaces the background and the button column on top of it.
     */
    @Override
    protected final void layoutElements() {
        super.layoutElements();

        ViewHelper.removeViews(elementModes2.keySet());

        ViewUtils.removeFromParent(backgroundImage2);
        backgroundImage2 = null;

        // Replaces the click listener the base layout just set with one that runs the same tap
        // action.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    performTapAction();
                } catch (final Throwable tr) {
                    ErrorReporter.reportError(tr);
                }
            }
        });

        final String backgroundPath;
        // The background is created only when bannerUrl is set and getValidToken resolves it to a
        // path; the decoded file fills the container at match-parent size.
        if (this.adData.bannerUrl != null && this.backgroundImage2 == null && (backgroundPath = AdConfigUtils.getValidToken(this.resources2, adData.bannerUrl)) != null) {
            this.backgroundImage2 = new ImageView(this.activity2);
            final Bitmap backgroundBitmap = BitmapFactory.decodeFile(backgroundPath);
            this.backgroundImage2.setImageBitmap(backgroundBitmap);
            this.container.addView(
                    this.backgroundImage2,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // No column is built for a null or empty action list, and buttons whose view cannot be
        // created are skipped.
        if (this.adData.extraActions != null && this.adData.extraActions.size() > 0) {
            final int mediaKind = this.screenMetrics2.getOrientation();
            final int screenWidth = this.screenMetrics2.getScreenWidth();
            this.screenMetrics2.getDensity();

            final LinearLayout movieButtonContainer = new LinearLayout(this.activity2);
            movieButtonContainer.setOrientation(LinearLayout.VERTICAL);

            for (final ExtraActionSpec button : adData.extraActions) {
                final View v = ViewHelper.createComponentView(this.activity2, this.resources2, button.component);
                if (v == null) {
                    continue;
                }
                // Only the computed width and height are copied into the column's LinearLayout
                // params.
                final FrameLayout.LayoutParams layoutParams = ViewHelper.createLayoutParams(mediaKind, button.ratio, screenWidth);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        try {
                            // Actions without a case here do nothing when tapped.
                            switch (button.action) {
                                case REDIRECT:
                                    MediaAdView.this.playerController2.resumeContent(MediaAdView.this.adData.muted);
                                    break;
                                case REPLAY:
                                    MediaAdView.this.playerController2.replay();
                                    break;
                                case EXIT_FULL_SCREEN:
                                    MediaAdView.this.playerController2.exitFullScreen();
                                    break;
                                default:
                                    break;
                            }
                        } catch (final Throwable tr) {
                            ErrorReporter.reportError(tr);
                        }
                    }
                });
                movieButtonContainer.addView(
                        v,
                        new LinearLayout.LayoutParams(
                                layoutParams.width,
                                layoutParams.height));
            }

            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewHelper.applyGravity(layoutParams, Alignment.MIDDLE_CENTER);

            addElement(movieButtonContainer, layoutParams, DisplayMode.ALWAYS);
        }
    }
}
