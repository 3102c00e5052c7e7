/*
 * Shows a still image ad with overlay controls built from a call-to-action placement config: exit
 * and redirect buttons, a centered column of call-to-action buttons, and an optional playback
 * control bar. layoutAd attaches this view through the ViewAttacher at the ad's movie pixel size,
 * then setupViews builds the overlays; onResume and onResize rebuild them the same way. Overlays
 * are tracked with their display type in elementViews, which both the DISPLAY_ELEMENTS actions and
 * refreshElements read. The image itself goes into the AdPlayerView container, not into this view,
 * and taps on this view run the configured click action.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Map;

class ImageAdView extends BaseAdView {
    private static final String TAG = ImageAdView.class.toString();
    private final Activity activity;
    private final AdPlayerView container;
    private final SizedAd adSize;
    private final FullscreenAd player;
    private final AdData.FullScreenAndButtonConfigs.CallToActionButtonPlacementConfigWithButtons config;
    private final DeviceInfo metrics;
    /**
     * Each overlay added through addElement, with its display type; setupViews removes the views
     * listed here before rebuilding, and AdViewHelper.showViews receives the whole map to decide
     * what to show on tap.
     */
    private final Map<View, AdData.FullScreenAndButtonConfigs.ElementDisplayType> elementViews = new HashMap<>();
    /**
     * {@code null} means there is no control bar.
     */
    @Nullable private PlaybackControlView controlBar = null;
    /**
     * Decoded ad image, held so release and setupViews can detach it from the container it was
     * added to.
     */
    @Nullable private ImageView imageView = null;
    /**
     * Receives this view and its centered, movie-sized layout params in layoutAd.
     */
    private final ViewAttacher layoutHost;

    ImageAdView(
        Activity activity, AdPlayerView container, SizedAd adSize, FullscreenAd player,
        AdData.FullScreenAndButtonConfigs.CallToActionButtonPlacementConfigWithButtons config, DeviceInfo metrics,
        ViewAttacher layoutHost) {
        super(activity);
        this.activity = activity;
        this.container = container;
        this.adSize = adSize;
        this.player = player;
        this.config = config;
        this.metrics = metrics;
        this.layoutHost = layoutHost;
    }

    @Override
    final int getDesiredHeight() {
        // The value is whatever AdViewHelper.getRequestedOrientation returns for the configured
        // orientation; this class adds nothing to it.
        return AdViewHelper.getRequestedOrientation(this.activity, this.config.orientation);
    }

    @Override
    final void layoutAd() {
        // The view is attached before setupViews runs, so the overlays are added to a view that
        // already sits in its host.
        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(adSize.movieSizePx.width, adSize.movieSizePx.height, Gravity.CENTER);
        layoutHost.attachTo(this, params);
        setupViews();
    }

    @Override
    final void release() {
        // Only the image is dropped here; overlay views stay in this view until refreshElements or
        // the next setupViews.
        ViewUtils.detach(imageView);
        imageView = null;
    }

    @Override
    final void runStartAction() {
        // A missing start action means nothing runs when the ad starts.
        if (this.config.startAction == null) {
            return;
        }
        switch (this.config.startAction) {
        case NONE:
            break;
        case PAUSE_RESUME:
            // pause a playing content or resume a paused content
            player.togglePlayback();
            break;
        case REDIRECT:
            // The redirect itself is left to the player, which gets the configured redirect flag.
            player.scheduleExitCheck(config.redirectFlag);
            break;
        case DISPLAY_ELEMENTS:
            // Shows the tracked overlays using the tapDisplay settings, which is how ON_TAP
            // elements that were not added at setup can appear.
            AdViewHelper.showViews(elementViews, this, config.tapDisplay);
            break;
        }
    }

    @Override
    final void runClickAction() {
        // Reached from the click listener set in setupViews; a missing click action makes taps do
        // nothing.
        if (this.config.clickAction == null) {
            return;
        }

        switch (this.config.clickAction) {
            case NONE:
                break;
            case PAUSE_RESUME:
                // pause a playing content or resume a paused content
                player.togglePlayback();
                break;
            case REDIRECT:
                player.scheduleExitCheck(config.redirectFlag);
                break;
            case DISPLAY_ELEMENTS:
                AdViewHelper.showViews(elementViews, this, config.tapDisplay);
                break;
        }
    }

    @Override
    final void refreshElements() {
        // Overlays are removed without being rebuilt; they come back on the next setupViews, from
        // layoutAd, onResume or onResize.
        AdViewHelper.removeViews(this.elementViews.keySet());
    }

    @Override
    final void onResume() {
        setupViews();
    }

    /**
     * The computed scale goes to container.setScaleValue. Views are then rebuilt because sizes
     * come from the current metrics.
     */
    @Override
    final void onResize(int width, int height) {
        // The scale is computed from the ad size against the new width and height and applied by
        // the container, not by this view.
        float scale = AdViewHelper.calculateScale(adSize, width, height);
        container.setScaleValue(scale);
        setupViews();
    }

    /**
     * Playback position is not used by image ads.
     */
    @Override
    final void onPlaybackProgress(int position) {}

    /**
     * The view goes into elementViews before the visibility choice, so one that is not added now
     * can still be shown later by showViews; its layout params are set in either case so a later
     * addView keeps its size. ALWAYS views are added at once, ON_TAP views only while tapDisplay
     * exists and is enabled, and any other display type is only recorded.
     */
    private void addElement(View view, FrameLayout.LayoutParams params, AdData.FullScreenAndButtonConfigs.ElementDisplayType displayType) {
        // add layout to the elements map
        elementViews.put(view, displayType);

        view.setLayoutParams(params);

        // determine initial visibility
        switch (displayType) {
        case ALWAYS:
            addView(view);
            break;
        case ON_TAP:
            if (config.tapDisplay != null &&
                config.tapDisplay.enabled) {
                addView(view);

                // A set fadeOutMs is handed to AdViewHelper.fadeOut for the view just added;
                // without it the view stays as added.
                if (config.tapDisplay.fadeOutMs != null) {
                    AdViewHelper.fadeOut(view, config.tapDisplay.fadeOutMs);
                }
            }
            break;
        }
    }

    /**
     * Width, height and position come from the current orientation and screen width through
     * createLayoutParams, and gravity from the alignment, so the result follows the device's
     * orientation at build time.
     */
    private void addElementWithLayout(View view, AdData.FullScreenAndButtonConfigs.ElementLayout size, AdData.FullScreenAndButtonConfigs.Alignment alignment,
                            AdData.FullScreenAndButtonConfigs.ElementDisplayType displayType) {
        // setup layout and alignment with respect to the current device metrics
        int orientation = metrics.getOrientation();
        int screenWidth = metrics.getScreenWidth();
        int screenHeight = metrics.getScreenHeight();
        android.widget.FrameLayout.LayoutParams params = AdViewHelper.createLayoutParams(orientation, size, screenWidth);
        AdViewHelper.setGravity(params, alignment);

        addElement(view, params, displayType);
    }

    /**
     * Rebuilds every overlay from the config; removing the tracked views and the image first keeps
     * repeated calls from onResume or onResize from stacking duplicates. A fresh click listener
     * replaces the old one on each rebuild and sends taps on the ad area to runClickAction.
     * Overlays added later (exit, redirect, button column, control bar) draw above earlier ones in
     * this FrameLayout.
     */
    private void setupViews() {
        // clear ad layout
        AdViewHelper.removeViews(this.elementViews.keySet());
        ViewUtils.detach(imageView);
        imageView = null;
        // enable ad click
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                runClickAction();
            }
        });

        // Constructing ad contents according to the configuration
        if (this.config.image != null && imageView == null) {
            String path = null;
            // The primary image path wins; the fallback is used only when no primary image is
            // configured, and with neither no image view is created.
            if (this.config.image.primaryImage != null) {
                path = this.config.image.primaryImage.filePath;
            } else if (this.config.image.fallbackImage != null) {
                path = this.config.image.fallbackImage.filePath;
            }
            if (path != null) {
                imageView = new ImageView(this.activity);
                // BitmapFactory.decodeFile returns null when the file cannot be decoded, and the
                // image view then shows nothing.
                Bitmap bmp = BitmapFactory.decodeFile(path);
                imageView.setImageBitmap(bmp);
                // The image fills the AdPlayerView container, so its size follows the container
                // rather than this view's movie-sized params.
                this.container.addView(imageView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        if (this.config.exitButton != null) {
            AdData.FullScreenAndButtonConfigs.ExitButtonConfig exitButton = this.config.exitButton;
            // createView can return null, and the button is then skipped.
            View view = AdViewHelper.createView(this.activity, exitButton.buttonId);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        player.exitFullScreen();
                    }
                });
                addElementWithLayout(view, exitButton.layout, exitButton.alignment, exitButton.displayType);
            }
        }

        if (this.config.redirectButton != null) {
            AdData.FullScreenAndButtonConfigs.RedirectButtonConfig redirectButton = this.config.redirectButton;
            View view = AdViewHelper.createView(this.activity, redirectButton.buttonId);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        player.scheduleExitCheck(config.redirectFlag);
                    }
                });

                addElementWithLayout(view, redirectButton.layout, redirectButton.alignment, redirectButton.displayType);
            }
        }

        // Call-to-action buttons are stacked vertically in one LinearLayout that is added as a
        // single ALWAYS element at MIDDLE_CENTER, so no button uses an alignment or display type
        // of its own.
        if (this.config.buttons != null && this.config.buttons.size() > 0) {
            // setup layout and alignment with respect to the current device metrics
            int orientation = metrics.getOrientation();
            int screenWidth = metrics.getScreenWidth();
            int screenHeight = metrics.getScreenHeight();

            LinearLayout group = new LinearLayout(this.activity);
            group.setOrientation(LinearLayout.VERTICAL);

            // The loop variable is final so each click listener keeps its own button's action.
            for (final AdData.FullScreenAndButtonConfigs.CtaButton button : this.config.buttons) {
                View view = AdViewHelper.createView(this.activity, button.id);
                if (view == null) continue;
                FrameLayout.LayoutParams params =
                    AdViewHelper.createLayoutParams(orientation, button.layout, screenWidth);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Each button action maps to one player call; any other action value does
                        // nothing.
                        switch (button.action) {
                        case EXIT_FULL_SCREEN:
                            player.exitFullScreen();
                            break;
                        case REDIRECT:
                            player.scheduleExitCheck(config.redirectFlag);
                            break;
                        case REPLAY:
                            player.replay();
                            break;
                        }
                    }
                });
                // Only the computed width and height carry over into the column.
                group.addView(view, new LinearLayout.LayoutParams(params.width, params.height));
            }

            FrameLayout.LayoutParams wrapContent = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            );
            AdViewHelper.setGravity(wrapContent, AdData.FullScreenAndButtonConfigs.Alignment.MIDDLE_CENTER);
            addElement(group, wrapContent, AdData.FullScreenAndButtonConfigs.ElementDisplayType.ALWAYS);
        }

        // A new control bar replaces controlBar on each rebuild; its constructor reads the
        // player's current position and duration.
        if (this.config.playbackControl != null) {
            controlBar = new PlaybackControlView(activity, this.player, this.metrics, this.config.playbackControl, new PlaybackControlView.OnSeekListener() {
                @Override
                public final void onSeekFinished(SeekBar seekBar, int progress, boolean fromUser) {
                    // A user seek restarts playback with replay and then jumps to the chosen
                    // point, scaling progress by duration over the seek bar max, e.g. progress 25
                    // of 100 on a 20000 duration gives 5000. Whether or not the user moved the
                    // bar, the elements are then shown again with the tapDisplay settings.
                    if (fromUser) {
                        player.replay();
                        player.seekTo((progress * player.getDuration()) / seekBar.getMax());
                    }

                    // Show the elements as per the display element configuration in ad config
                    AdViewHelper.showView(elementViews, controlBar, ImageAdView.this, config.tapDisplay);
                }
            });

            // sizeSpec was computed by the control bar from the screen width, so its height ratio
            // already includes the bar's minimum sizes; the bar is aligned to the bottom center.
            addElementWithLayout(controlBar, controlBar.sizeSpec,
                AdData.FullScreenAndButtonConfigs.Alignment.BOTTOM_CENTER, this.config.playbackControl.displayType);
        }
    }
}
