/*
 * Builds one fullscreen ad page inside a FrameLayout. It has a CustomLayoutView placed over the
 * ad's video rectangle, plus optional close, replay, sound toggle and seek bar overlays, all
 * described by a ContentData. layoutAd builds everything once. setupButtons rebuilds the overlays
 * and runs again from onResize and onResume, while onPlaybackProgress keeps the seek bar, custom
 * elements and toggle icon in step with the player. Each overlay is recorded in viewEvents with
 * its DisplayTiming, which is how AdViewHelper later removes all overlays or reveals the tap-only
 * ones. Touch actions dispatch to FullscreenAd through runClickAction, bound to the whole view,
 * and runStartAction.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Map;

class AdContentView extends BaseAdView {
    private static final String TAG = AdContentView.class.toString();

    /**
     * Every overlay passed through placeElement, mapped to its display timing; the key set is what
     * refreshElements and setupButtons hand to AdViewHelper.removeViews, and the whole map is what
     * showViews receives.
     */
    private final Map<View, Ad.FullScreenAndButtonConfigs.DisplayTiming> viewEvents = new HashMap<>();

    private final Activity activity;
    private final AdPlayerView player;
    private final SizedAd adData;
    private final FullscreenAd fullscreenAd;
    private final ContentData data;
    @Nullable
    private AdWebView.WebAdCallback extras;
    private final DeviceInfo screenInfo;
    private final ViewAttacher layoutHelper;
    private final CustomLayoutView videoControls;
    private final SwipeDismissListener.SwipeCallback eventListener;
    private CustomLayoutView.ElementClickListener customLayoutData;

    @Nullable private PlaybackControlView seekBar = null;
    @Nullable private View mainContent;
    @Nullable private View secondaryContent;
    @Nullable private FrameLayout contentLayout = null;
    private final FrameLayout.LayoutParams fullLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    AdContentView(
            @NonNull Activity activity,
            @NonNull AdPlayerView player,
            @NonNull SizedAd adData, @NonNull FullscreenAd fullscreenAd,
            @NonNull ContentData data,
            @NonNull DeviceInfo screenInfo, @NonNull ViewAttacher layoutHelper,
            @Nullable AdWebView.WebAdCallback extras,
            CustomLayoutView.ElementClickListener customLayoutData,
            @NonNull SwipeDismissListener.SwipeCallback eventListener) {
        super(activity);

        this.activity = activity;
        this.player = player;
        this.adData = adData;
        this.fullscreenAd = fullscreenAd;
        this.data = data;
        this.screenInfo = screenInfo;
        this.layoutHelper = layoutHelper;
        this.extras = extras;
        this.customLayoutData = customLayoutData;
        // The element layer is created with the current screen width; layoutAd later gives it
        // layout params matching the video rectangle.
        this.videoControls = new CustomLayoutView(activity, screenInfo.getScreenWidth());
        this.eventListener = eventListener;
    }

    /**
     * Returns the requested-orientation value derived from data.orientation; the fullscreen host
     * passes it straight to setRequestedOrientation before layoutAd runs.
     */
    @Override
    final int getDesiredHeight() {
        return AdViewHelper.getRequestedOrientation(activity, data.orientation);
    }

    @Override
    final void layoutAd() {
        videoControls.updateMovieLayout(adData, data.layoutSpec);
        // The swipe callback is passed only when touchEnabled is true; otherwise the element layer
        // receives null in its place.
        videoControls.setup(player, adData.containerSize, data.layoutSpec, extras, customLayoutData, data.touchEnabled ? eventListener : null);
        // Right and bottom margins are what remains of the container. Example: container width
        // 1000, videoRect.x 100, videoRect width 800 gives marginX 100.
        int marginX = adData.containerSize.width - adData.videoRect.x - adData.videoRect.width;
        // Bottom margin follows the same rule using the rectangle's y and height.
        int marginY = adData.containerSize.height - adData.videoRect.y - adData.videoRect.height;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adData.videoRect.width, adData.videoRect.height);
        // Left and top margins are the rectangle's origin, so the four margins together pin the
        // view to exactly videoRect inside the container.
        layoutParams.setMargins(adData.videoRect.x, adData.videoRect.y, marginX, marginY);
        layoutHelper.attachTo(videoControls, layoutParams);
        // Draws the elements for the player's current position immediately rather than waiting for
        // the first progress tick.
        videoControls.renderElements(player.getPosition(), false);
        // The layer is added centred at its logical size for the LOADED state, not at the video
        // rectangle size used for attachTo.
        addView(videoControls, new FrameLayout.LayoutParams(videoControls.getLogicalWidth(FiveAdState.LOADED), videoControls.getLogicalHeight(FiveAdState.LOADED), Gravity.CENTER));
        // Overlays are built last so they are later children of this FrameLayout and draw above
        // the element layer.
        setupButtons();
    }

    /**
     * Only the element layer is emptied here; overlays stay until the caller's removeAllViews,
     * which FullscreenAd runs right after release.
     */
    @Override
    final void release() {
        videoControls.removeAllViews();
    }

    @Override
    final void onResize(int newWidth, int newHeight) {
        // Recomputes the player scale for the new size, then rebuilds the overlays because their
        // layout params depend on screen width and orientation.
        float scale = AdViewHelper.calculateScale(adData, newWidth, newHeight);
        player.setScaleValue(scale);
        videoControls.renderElements(player.getPosition(), false);
        setupButtons();
    }

    @Override
    final void onPlaybackProgress(int pos) {
        if (seekBar != null) {
            // While the user is dragging (seeking is true) the thumb is not moved, so a tick
            // cannot jump it under the finger; updateProgress still gets every position.
            if (!seekBar.seeking) {
                seekBar.setProgress(pos);
            }
            seekBar.updateProgress(pos);
        }
        videoControls.renderElements(pos, false);
        // Called on every tick so the toggle icon also follows sound changes made outside this
        // view.
        updateSecondaryContent();
    }

    private void placeElement(View view, Ad.FullScreenAndButtonConfigs.ElementPosition pos, Ad.FullScreenAndButtonConfigs.Gravity gravity, Ad.FullScreenAndButtonConfigs.DisplayTiming time) {
        // Layout params come from orientation, the element position and screen width; the gravity
        // is applied on top of them.
        int orientation = screenInfo.getOrientation();
        int screenWidth = screenInfo.getScreenWidth();
        screenInfo.getScreenHeight();
        FrameLayout.LayoutParams layoutParams = AdViewHelper.createLayoutParams(orientation, pos, screenWidth);
        AdViewHelper.setGravity(layoutParams, gravity);
        // The view is recorded before the timing check, so even views not attached now are known
        // to showViews and removeViews.
        viewEvents.put(view, time);
        view.setLayoutParams(layoutParams);
        // ALWAYS attaches at once; ON_TAP attaches only when data.elements is present and enabled,
        // fading out after fadeOutMs when set. Any other timing leaves the view recorded but not
        // attached.
        switch (time) {
            case ALWAYS:
                addView(view);
                break;
            case ON_TAP:
                if (data.elements != null && data.elements.enabled) {
                    addView(view);
                    if (data.elements.fadeOutMs != null) {
                        AdViewHelper.fadeOut(view, data.elements.fadeOutMs);
                    }
                }
                break;
        }
    }

    @Override
    final void runStartAction() {
        // A null or NONE primaryAction does nothing. PAUSE_RESUME toggles playback, REDIRECT
        // reports a redirect and may start the exit check per scheduleExit, and DISPLAY_ELEMENTS
        // hands viewEvents to AdViewHelper.showViews.
        if (data.primaryAction == null) {
            return;
        }
        switch (data.primaryAction) {
            case NONE:
                break;
            case PAUSE_RESUME:
                fullscreenAd.togglePlayback();
                break;
            case REDIRECT:
                fullscreenAd.scheduleExitCheck(data.scheduleExit);
                break;
            case DISPLAY_ELEMENTS:
                AdViewHelper.showViews(viewEvents, this, data.elements);
                break;
        }
    }

    @Override
    final void runClickAction() {
        // Same dispatch as runStartAction but driven by data.secondaryAction; setupButtons binds
        // this to clicks on the whole view.
        if (data.secondaryAction == null) {
            return;
        }
        switch (data.secondaryAction) {
            case NONE:
                break;
            case PAUSE_RESUME:
                fullscreenAd.togglePlayback();
                break;
            case REDIRECT:
                fullscreenAd.scheduleExitCheck(data.scheduleExit);
                break;
            case DISPLAY_ELEMENTS:
                AdViewHelper.showViews(viewEvents, this, data.elements);
                break;
        }
    }

    @Override
    final void refreshElements() {
        // Takes every overlay off screen; the swipe callback calls this at swipe start, and
        // onResume rebuilds them if the swipe is cancelled.
        AdViewHelper.removeViews(viewEvents.keySet());
    }

    @Override
    final void onResume() {
        // Rebuilds the overlays from scratch, since refreshElements removed them.
        setupButtons();
    }

    private void setupButtons() {
        // Overlays from the previous call are removed before new ones are made, because onResize
        // and onResume call this repeatedly. The close and replay buttons are skipped when their
        // config is null or createView returns null.
        AdViewHelper.removeViews(viewEvents.keySet());
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runClickAction();
            }
        });
        if (data.closeButton != null) {
            Ad.FullScreenAndButtonConfigs.CloseButton cfg = data.closeButton;
            View closeButton = AdViewHelper.createView(activity, cfg.viewSpec);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fullscreenAd.exitFullScreen();
                    }
                });
                placeElement(closeButton, cfg.position, cfg.gravity, cfg.timing);
            }
        }
        if (data.replayButton != null) {
            Ad.FullScreenAndButtonConfigs.ReplayButton cfg = data.replayButton;
            View replayButton = AdViewHelper.createView(activity, cfg.viewSpec);
            if (replayButton != null) {
                replayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fullscreenAd.scheduleExitCheck(data.scheduleExit);
                    }
                });
                placeElement(replayButton, cfg.position, cfg.gravity, cfg.timing);
            }
        }
        if (data.toggleButton != null) {
            Ad.FullScreenAndButtonConfigs.ToggleButton cfg = data.toggleButton;
            // mainContent is the icon shown while sound is on and secondaryContent while it is
            // off; contentLayout holds whichever one updateSecondaryContent attaches.
            mainContent = AdViewHelper.createView(activity, cfg.unmutedView);
            secondaryContent = AdViewHelper.createView(activity, cfg.mutedView);
            contentLayout = new FrameLayout(activity);
            updateSecondaryContent();
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the controller's sound flag flips here; the icon swaps on the next
                    // updateSecondaryContent call from onPlaybackProgress.
                    fullscreenAd.setPlaybackEnabled(!fullscreenAd.isActive());
                }
            });
            placeElement(contentLayout, cfg.position, cfg.gravity, cfg.timing);
        }
        if (data.seekBarConfig != null) {
            // Each call creates a new seek bar and overwrites the field; the listener below reads
            // the field when it fires, not when it was built.
            seekBar = new PlaybackControlView(activity, fullscreenAd, screenInfo, data.seekBarConfig, new PlaybackControlView.OnSeekListener() {
                @Override
                public void onSeekFinished(SeekBar controller, int duration, boolean touchStarted) {
                    // Only a seek that began with a touch moves playback; every finished seek,
                    // touched or not, re-shows the bar according to data.elements.
                    if (touchStarted) {
                        // When the secondary view is showing, replay rebuilds the primary view and
                        // restarts the ad before the seek is applied.
                        if (fullscreenAd.hasSecondaryView()) {
                            fullscreenAd.replay();
                        }
                        if (!fullscreenAd.player.isPlaying()) {
                            fullscreenAd.controller.resumeAd();
                        }
                        // Maps bar progress onto the video length, multiplying before dividing so
                        // integer division keeps precision. Example: progress 250 of max 1000 with
                        // duration 40000 seeks to 10000.
                        fullscreenAd.seekTo(duration * fullscreenAd.getDuration() / controller.getMax());
                    }
                    AdViewHelper.showView(viewEvents, seekBar, AdContentView.this, data.elements);
                }
            });
            // The seek bar always uses bottom-centre gravity; its position comes from the bar
            // itself, not from the config.
            placeElement(seekBar, seekBar.position, Ad.FullScreenAndButtonConfigs.Gravity.BOTTOM_CENTER, data.seekBarConfig.timing);
        }
    }

    private void updateSecondaryContent() {
        // Nothing to sync unless setupButtons built the toggle.
        if (contentLayout == null || data.toggleButton == null) {
            return;
        }
        // isActive is the sound flag: on shows mainContent, off shows secondaryContent.
        if (fullscreenAd.isActive()) {
            ViewUtils.detach(secondaryContent);
            // The icon is added only when it has no parent, since addView on a view that already
            // has a parent throws IllegalStateException. A null icon is never added.
            if (mainContent != null && mainContent.getParent() == null) {
                contentLayout.addView(mainContent, fullLayoutParams);
            }
        } else {
            ViewUtils.detach(mainContent);
            if (secondaryContent != null && secondaryContent.getParent() == null) {
                contentLayout.addView(secondaryContent, fullLayoutParams);
            }
        }
    }

    /**
     * Copies either spec type into one set of fields, so AdContentView reads both the same way.
     */
    static final class ContentData {
        @NonNull final Ad.FullScreenAndButtonConfigs.ScreenOrientation orientation;
        @NonNull final Boolean touchEnabled;
        @NonNull final Boolean scheduleExit;
        @Nullable final Ad.FullScreenAndButtonConfigs.EventAction primaryAction;
        @Nullable final Ad.FullScreenAndButtonConfigs.TouchAction secondaryAction;
        @Nullable final Ad.FullScreenAndButtonConfigs.ElementDisplay elements;
        @Nullable final Ad.FullScreenAndButtonConfigs.CloseButton closeButton;
        @Nullable final Ad.FullScreenAndButtonConfigs.ReplayButton replayButton;
        @Nullable final Ad.FullScreenAndButtonConfigs.ToggleButton toggleButton;
        @Nullable final Ad.FullScreenAndButtonConfigs.SeekBarConfig seekBarConfig;
        @NonNull final Ad.AdContent.LayoutSpec layoutSpec;

        ContentData(Ad.FullScreenAndButtonConfigs.ContentSpecA spec) {
            this.orientation = spec.orientation;
            this.touchEnabled = spec.touchEnabled;
            this.scheduleExit = spec.scheduleExit;
            this.primaryAction = spec.primaryAction;
            this.secondaryAction = spec.secondaryAction;
            this.elements = spec.elements;
            this.closeButton = spec.closeButton;
            this.replayButton = spec.replayButton;
            this.toggleButton = spec.toggleButton;
            this.seekBarConfig = spec.seekBarConfig;
            this.layoutSpec = spec.layoutSpec;
        }

        /**
         * ContentSpecB carries no toggle button, so toggleButton is null and setupButtons and
         * updateSecondaryContent skip the toggle.
         */
        ContentData(Ad.FullScreenAndButtonConfigs.ContentSpecB spec) {
            this.orientation = spec.orientation;
            this.touchEnabled = spec.touchEnabled;
            this.scheduleExit = spec.scheduleExit;
            this.primaryAction = spec.primaryAction;
            this.secondaryAction = spec.secondaryAction;
            this.elements = spec.elements;
            this.closeButton = spec.closeButton;
            this.replayButton = spec.replayButton;
            this.toggleButton = null;
            this.seekBarConfig = spec.seekBarConfig;
            this.layoutSpec = spec.layoutSpec;
        }
    }
}
