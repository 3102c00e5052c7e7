/*
 * Overlays controls on a playing video ad: exit and redirect buttons, a sound toggle that swaps
 * between a muted and an unmuted view, and an optional playback control bar. layoutAd attaches
 * this view at the ad's movie pixel size and builds the overlays with setupViews, which onResume
 * and onResize run again. onPlaybackProgress is the per-update path: it moves the control bar's
 * seek bar unless the user is dragging, refreshes its time text and icons, and re-syncs the sound
 * toggle with the player. Overlays are tracked with their display type in elementViews for
 * refreshElements and the DISPLAY_ELEMENTS actions.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Map;

class VideoAdView extends BaseAdView {
    private static final String TAG = VideoAdView.class.toString();
    private final Activity activity;
    private final AdPlayerView container;
    private final SizedAd adSize;
    private final FullscreenAd player;
    private final AdData.FullScreenAndButtonConfigs.AdConfig config;
    private final DeviceInfo metrics;
    private final ViewAttacher layoutHost;
    /**
     * Each overlay with its display type; setupViews removes these views before rebuilding, and
     * showViews and showView get the whole map.
     */
    private final Map<View, AdData.FullScreenAndButtonConfigs.ElementDisplayType> elementViews = new HashMap<>();
    /**
     * {@code null} means there is no control bar.
     */
    @Nullable private PlaybackControlView controlBar = null;
    /**
     * Built from the toggle config on each setupViews; either can be null when createView returns
     * null, and that state then shows an empty container.
     */
    @Nullable private View unmutedView;
    @Nullable private View mutedView;
    /**
     * Null until a toggle-sound config has been built; updateToggleView does nothing while it is
     * null.
     */
    @Nullable private FrameLayout toggleContainer = null;
    /**
     * Shared by both toggle views so either one fills the container.
     */
    private final FrameLayout.LayoutParams fullScreenParams =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    VideoAdView(
        Activity activity, AdPlayerView container, SizedAd adSize, FullscreenAd player,
        AdData.FullScreenAndButtonConfigs.AdConfig config, DeviceInfo metrics, ViewAttacher layoutHost) {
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
        // orientation.
        return AdViewHelper.getRequestedOrientation(this.activity, config.orientation);
    }

    @Override
    final void layoutAd() {
        // The view is attached before setupViews runs, so overlays land on a view already placed
        // in its host.
        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(adSize.movieSizePx.width, adSize.movieSizePx.height, Gravity.CENTER);
        layoutHost.attachTo(this, params);
        setupViews();
    }

    /**
     * Nothing is released here; overlays stay until refreshElements or the next setupViews.
     */
    @Override
    final void release() {
    }

    /**
     * The computed scale goes to container.setScaleValue. Views are then rebuilt because element
     * sizes come from the current device metrics.
     */
    @Override
    final void onResize(int width, int height) {
        // The container applies the scale; this view only computes it from the ad size against the
        // new width and height.
        float scale = AdViewHelper.calculateScale(adSize, width, height);
        container.setScaleValue(scale);

        setupViews();
    }

    @Override
    final void onPlaybackProgress(int position) {
        if (controlBar != null) {
            // The seek bar is left alone while the user drags it so the thumb is not pulled back;
            // the time text and icons still update.
            if (!controlBar.seeking) {
                controlBar.setProgress(position);
            }

            controlBar.updateProgress(position);
        }

        // Runs on every update so a change of the player's active state made anywhere shows up in
        // the toggle.
        updateToggleView();
    }

    /**
     * The view is recorded before its visibility is chosen, so one not added now can still be
     * shown later; ALWAYS views are added at once, ON_TAP views only while displayElements exists
     * and is enabled, and other display types are only recorded. Layout comes from the current
     * orientation and screen width, gravity from the alignment.
     */
    private void addElement(View view, AdData.FullScreenAndButtonConfigs.ElementLayout size, AdData.FullScreenAndButtonConfigs.Alignment alignment,
                            AdData.FullScreenAndButtonConfigs.ElementDisplayType displayType) {
        // setup layout and alignment with respect to the current device metrics
        int orientation = metrics.getOrientation();
        int screenWidth = metrics.getScreenWidth();
        int screenHeight = metrics.getScreenHeight();
        android.widget.FrameLayout.LayoutParams params = AdViewHelper.createLayoutParams(orientation, size, screenWidth);
        AdViewHelper.setGravity(params, alignment);

        // add layout to the elements map
        elementViews.put(view, displayType);

        view.setLayoutParams(params);

        // determine initial visibility
        switch (displayType) {
        case ALWAYS:
            addView(view);
            break;
        case ON_TAP:
            if (config.displayElements != null &&
                config.displayElements.enabled) {
                addView(view);

                // A set fadeOutMs is passed to AdViewHelper.fadeOut for the view just added.
                if (config.displayElements.fadeOutMs != null) {
                    AdViewHelper.fadeOut(view, config.displayElements.fadeOutMs);
                }
            }
            break;
        }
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
            player.scheduleExitCheck(config.redirectFlag);
            break;
        case DISPLAY_ELEMENTS:
            // Shows the tracked overlays with the displayElements settings, which is how ON_TAP
            // elements not added at setup can appear.
            AdViewHelper.showViews(elementViews, VideoAdView.this, config.displayElements);
            break;
        }
    }

    @Override
    final void runClickAction() {
        // Reached from the listener set in setupViews; with no click action taps do nothing.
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
                AdViewHelper.showViews(elementViews, VideoAdView.this, config.displayElements);
                break;
        }
    }

    @Override
    final void refreshElements() {
        // Overlays are removed, not rebuilt; the next setupViews brings them back.
        AdViewHelper.removeViews(this.elementViews.keySet());
    }

    @Override
    final void onResume() {
        setupViews();
    }

    /**
     * Rebuilds all overlays from the config after removing the tracked ones, so repeated calls do
     * not stack duplicates; each rebuild also replaces the listener that sends taps on the ad area
     * to runClickAction. Later additions (toggle, then control bar) draw above earlier ones.
     */
    private void setupViews() {
        // clear ad layout
        AdViewHelper.removeViews(this.elementViews.keySet());
        // enable ad click
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                runClickAction();
            }
        });

        // Constructing ad contents according to the configuration

        // exit button
        if (config.exitButton != null) {
            AdData.FullScreenAndButtonConfigs.ExitButtonConfig exitButton = config.exitButton;
            // createView can return null, and the button is then skipped.
            View view = AdViewHelper.createView(activity, exitButton.buttonId);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        player.exitFullScreen();
                    }
                });
                addElement(view, exitButton.layout, exitButton.alignment, exitButton.displayType);
            }
        }

        // redirect button
        if (config.redirectButton != null) {
            AdData.FullScreenAndButtonConfigs.RedirectButtonConfig redirectButton = config.redirectButton;
            View view = AdViewHelper.createView(activity, redirectButton.buttonId);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        player.scheduleExitCheck(config.redirectFlag);
                    }
                });
                addElement(view, redirectButton.layout, redirectButton.alignment, redirectButton.displayType);
            }
        }

        // toggle sound button
        if (config.toggleSound != null) {
            AdData.FullScreenAndButtonConfigs.ToggleSoundButtonConfig toggleSound = config.toggleSound;
            // Fresh muted and unmuted views are created on each rebuild; only one of them sits in
            // the container at a time.
            unmutedView = AdViewHelper.createView(activity, toggleSound.unmutedViewId);
            mutedView = AdViewHelper.createView(activity, toggleSound.mutedViewId);
            toggleContainer = new FrameLayout(activity);
            // Runs before the container is added so it already holds the view for the current
            // sound state.
            updateToggleView();

            toggleContainer.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The toggle flips playback enabled against isActive; the shown view swaps on
                    // the next onPlaybackProgress or rebuild, since updateToggleView is not called
                    // from this listener.
                    player.setPlaybackEnabled(!player.isActive());
                }
            });

            addElement(toggleContainer, toggleSound.layout, toggleSound.alignment, toggleSound.displayType);
        }

        // playback control
        if (config.playbackControl != null) {
            controlBar = new PlaybackControlView(
                    activity, player, metrics, config.playbackControl, new PlaybackControlView.OnSeekListener() {
                @Override
                public final void onSeekFinished(SeekBar seekBar, int progress, boolean fromUser) {
                    // A user seek pauses through the controller when the player is not playing,
                    // then jumps to progress scaled by duration over max, e.g. 50 of 100 on a
                    // 30000 duration gives 15000; after any seek end the elements are shown again
                    // with the displayElements settings.
                    if (fromUser) {
                        if (!player.player.isPlaying()) {
                            player.controller.pause();
                        }
                        player.seekTo((progress * player.getDuration()) / seekBar.getMax());
                    }
                    // Show the elements as per the display element configuration in ad config
                    AdViewHelper.showView(elementViews, controlBar, VideoAdView.this, config.displayElements);
                }
            });

            // The control bar's sizeSpec already reflects its clamped height, and the bar is
            // aligned bottom center.
            addElement(
                controlBar, controlBar.sizeSpec, AdData.FullScreenAndButtonConfigs.Alignment.BOTTOM_CENTER,
                config.playbackControl.displayType
            );
        }
    }

    private void updateToggleView() {
        if (toggleContainer == null) {
            return;
        }
        // Both guards pass only after a toggle-sound config has been built in setupViews.
        if (config.toggleSound == null) {
            return;
        }

        // An active player shows the unmuted view and an inactive one the muted view; the
        // getParent check keeps addView from being called on a view that already has a parent,
        // which Android rejects with IllegalStateException.
        if (player.isActive()) {
            ViewUtils.detach(mutedView);

            if (unmutedView != null && unmutedView.getParent() == null) {
                toggleContainer.addView(unmutedView, fullScreenParams);
            }
        } else {
            ViewUtils.detach(unmutedView);

            if (mutedView != null && mutedView.getParent() == null) {
                toggleContainer.addView(mutedView, fullScreenParams);
            }
        }
    }
}
