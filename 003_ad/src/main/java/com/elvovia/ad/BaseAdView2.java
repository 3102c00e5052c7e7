/*
 * Renders an ad as a centered AdView sized to the ad layout's aspect ratio, with an optional
 * orientation-specific background image behind it and overlay controls (skip, replay, play/pause,
 * progress bar) built from a ViewConfig. render() must run first: it binds the AdView, adds the
 * background and the AdView, then calls layoutElements(). When the measure specs change, onMeasure
 * picks portrait or landscape bounds, resizes the AdView and rebuilds the overlays. Each overlay
 * is recorded in elementModes with its DisplayMode, and tap handling and the progress bar's seek
 * callback read that map to show or hide ON_TAP views. Playback progress and video size changes
 * are forwarded to the AdView.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.elvovia.ad.Ad.AdFormat.AdSpec;
import com.elvovia.ad.Ad.AdFormat.Alignment;
import com.elvovia.ad.Ad.AdFormat.CompactLayout;
import com.elvovia.ad.Ad.AdFormat.ControlAction;
import com.elvovia.ad.Ad.AdFormat.DelayedShow;
import com.elvovia.ad.Ad.AdFormat.DisplayMode;
import com.elvovia.ad.Ad.AdFormat.DualComponent;
import com.elvovia.ad.Ad.AdFormat.ExpandedLayout;
import com.elvovia.ad.Ad.AdFormat.FullscreenLayout;
import com.elvovia.ad.Ad.AdFormat.InlineLayout;
import com.elvovia.ad.Ad.AdFormat.Orientation;
import com.elvovia.ad.Ad.AdFormat.OverlayComponent;
import com.elvovia.ad.Ad.AdFormat.SingleComponent;
import com.elvovia.ad.Ad.AdFormat.SizeRatio;
import com.elvovia.ad.Ad.AdFormat.TapAction;
import com.elvovia.ad.Ad.AdContent.AdItem;
import com.elvovia.ad.Ad.AdContent.AdLayout;
import com.elvovia.ad.Ad.AdContent.ButtonAction;
import com.elvovia.ad.Ad.AdContent.ClickArea;
import com.elvovia.ad.Ad.AdContent.ItemContent;
import com.elvovia.ad.Ad.AdContent.ItemType;
import com.elvovia.ad.Ad.AdContent.QuadHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class extends FrameLayout to render an ad together with its control elements.
 */
class BaseAdView2 extends FrameLayout implements ReadyListener, PlaybackProgressListener {
    private static final String TAG = BaseAdView2.class.toString();

    private final Activity activity;
    private final AdAssets resources;
    private final ImageAdView adLoader;
    private final AdInfo adResponse;
    private final FullScreenAdController playerController;
    private final ViewConfig config;
    private final DeviceInfo screenMetrics;
    private final ListenerSetter adViewListener;

    /**
     * Overlay views registered through addElement, each mapped to its DisplayMode; layoutElements
     * detaches all keys before rebuilding, and performTapAction scans the entries to toggle ON_TAP
     * views.
     */
    private final Map<View, DisplayMode> elementModes = new HashMap<>();

    private final AdView videoView;
    private final ImageView backgroundImage;

    /**
     * Assigned only when config.progressBar is present; while it is null, updateProgress skips the
     * bar and only syncs the play/pause overlay.
     */
    @Nullable
    private PlaybackControlView progressControl = null;

    /**
     * Views for the play/pause DualComponent's primary and secondary components; either may be
     * null if its view could not be created, and updatePlayPauseView keeps at most one of them
     * attached.
     */
    @Nullable
    private View pauseView;
    @Nullable
    private View playView;
    /**
     * Click target that hosts pauseView or playView; created by layoutElements only when
     * playPauseButton is set, and updatePlayPauseView returns early while it is null.
     */
    @Nullable
    private FrameLayout controlsLayer = null;

    /**
     * Shared match-parent params reused for whichever of pauseView and playView is attached.
     */
    private final FrameLayout.LayoutParams fullLayoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    @Nullable
    private HtmlClickHandler.HtmlClickCallback callback;
    private AdView.ClickCallback webListener;
    private final SwipeDismissTouchListener.DismissCallbacks listener;

    /**
     * Background bitmaps are loaded lazily by render() for the current shape; when the portrait
     * and landscape entries are the same object, one bitmap serves both.
     */
    private Bitmap portraitBitmap;

    private Bitmap landscapeBitmap;

    /**
     * Raw MeasureSpec values, not pixel sizes, from the last onMeasure pass; both start at 0, so
     * the first measure with any non-zero spec does the layout work.
     */
    private int lastWidth;
    private int lastHeight;

    /**
     * Stores the collaborators and creates the AdView and background ImageView; nothing is
     * attached to this view until render().
     */
    BaseAdView2(
            final Activity activity, final AdAssets resources,
            final ImageAdView imageAdUnit, final AdInfo adResponse,
            final FullScreenAdController playerController,
            final ViewConfig config,
            final DeviceInfo screenMetrics,
            final ListenerSetter videoViewListener,
            @Nullable final HtmlClickHandler.HtmlClickCallback onWebClick,
            final AdView.ClickCallback onVideoClick,
            final SwipeDismissTouchListener.DismissCallbacks listener
    ) {
        super(activity);
        this.activity = activity;
        this.resources = resources;
        this.adLoader = imageAdUnit;
        this.adResponse = adResponse;
        this.playerController = playerController;
        this.config = config;
        this.screenMetrics = screenMetrics;
        this.adViewListener = videoViewListener;
        this.callback = onWebClick;
        this.webListener = onVideoClick;
        this.videoView = new AdView(activity);
        this.backgroundImage = new ImageView(activity);
        this.listener = listener;
    }

    /**
     * Maps the configured Orientation and the current display rotation to an ActivityInfo
     * orientation constant. FIX_TO_CURRENT_ORIENTATION locks whichever of the four rotations is
     * active. FIX_TO_PORTRAIT returns reverse portrait only at ROTATION_180, so a device at
     * ROTATION_90 gets SCREEN_ORIENTATION_PORTRAIT. FIX_TO_LANDSCAPE returns reverse landscape
     * only at ROTATION_270 and landscape otherwise.
     */
    final int computeOrientation() {
        final Orientation displaySetting = this.config.orientation;
        final WindowManager manager = (WindowManager)this.activity.getSystemService(Context.WINDOW_SERVICE);
        final int rotation = manager.getDefaultDisplay().getRotation();

        switch (displaySetting) {
            case FOLLOW_TO_DEVICE_ORIENTATION:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            case FIX_TO_CURRENT_ORIENTATION:
                switch (rotation) {
                    case Surface.ROTATION_270:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    case Surface.ROTATION_180:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    case Surface.ROTATION_90:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    case Surface.ROTATION_0:
                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            case FIX_TO_PORTRAIT:
                switch (rotation) {
                    case Surface.ROTATION_180:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            case FIX_TO_LANDSCAPE:
                switch (rotation) {
                    case Surface.ROTATION_270:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
        }
        // Reached only for an Orientation constant with no case above.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * Builds the tree: bind the AdView, add the optional background, add the AdView centered at
     * zero size, then lay out the overlays.
     */
    final void render() {

        this.videoView.playbackController = this;
        // The swipe-dismiss callbacks reach the AdView only when config.audioEnabled is true;
        // otherwise null is passed.
        this.videoView.bind(this.adLoader, this.adResponse.ad, this.callback, this.webListener,
                this.config.audioEnabled ? this.listener : null);
        this.adViewListener.setListener(this.videoView);

        // The background depends only on portraitImage. In the expanded and fullscreen configs,
        // landscapeImage falls back to the same entry, so it is non-null whenever portraitImage
        // is.
        if (this.config.portraitImage != null) {
            this.addView(
                    this.backgroundImage,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER));

            final Bitmap bitmap;
            // The shape is judged from the current size. Before the first layout, getWidth() and
            // getHeight() are both 0, so the portrait branch is taken.
            if (getWidth() > getHeight()) {
                if (this.landscapeBitmap == null) {
                    // This is a reference comparison. The entries match when the config fell back
                    // to one entry for both shapes, and then the already decoded bitmap is reused.
                    if (this.portraitBitmap != null && this.config.portraitImage == this.config.landscapeImage) {
                        this.landscapeBitmap = this.portraitBitmap;
                    } else {
                        this.landscapeBitmap = ViewUtils.loadBitmap(this.resources, this.config.landscapeImage);
                    }
                }
                bitmap = this.landscapeBitmap;
            } else {
                if (this.portraitBitmap == null) {
                    if (this.landscapeBitmap != null && this.config.portraitImage == this.config.landscapeImage) {
                        this.portraitBitmap = this.landscapeBitmap;
                    } else {
                        this.portraitBitmap = ViewUtils.loadBitmap(this.resources, this.config.portraitImage);
                    }
                }
                bitmap = this.portraitBitmap;
            }
            this.backgroundImage.setImageBitmap(bitmap);
            this.backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The zero size holds only until onMeasure replaces these params with the aspect-fitted
        // size.
        this.addView(this.videoView, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        layoutElements();
    }

    /**
     * Clears only the AdView's children; the background and overlays stay attached.
     */
    void clearContent() {
        this.videoView.removeAllViews();
    }

    /**
     * Rebuilds only the overlays; the AdView binding and background are left as they are.
     */
    final void refresh() {
        layoutElements();
    }

    /**
     * Recomputes only when a spec differs from the last one, so repeated passes with equal specs
     * don't rebuild overlays. Space wider than tall selects fullscreenBounds, otherwise
     * defaultBounds, and setLayout runs only when the chosen object differs by reference. Errors
     * are reported and swallowed so that super.onMeasure still runs and sets the measured
     * dimension.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        try {
            if (this.lastWidth != widthMeasureSpec || this.lastHeight != heightMeasureSpec) {
                this.lastWidth = widthMeasureSpec;
                this.lastHeight = heightMeasureSpec;

                final int limitWidth = MeasureSpec.getSize(widthMeasureSpec);
                final int limitHeight = MeasureSpec.getSize(heightMeasureSpec);
                final AdLayout oldBounds = this.videoView.adLayout;
                final AdLayout newBounds = (limitWidth > limitHeight) ?
                        this.config.fullscreenBounds :
                        this.config.defaultBounds;
                if (oldBounds != newBounds) {
                    this.videoView.setLayout(newBounds);
                }
                // The size is derived from the AdView's current adLayout, so it must come after
                // setLayout.
                this.videoView.setLayoutParams(computeLayoutParams(limitWidth, limitHeight));

                layoutElements();
            }
        } catch (final Throwable tr) {
            ErrorReporter.reportError(tr);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Fits the layout's aspect ratio inside the limits by cross-multiplying in integers. For
     * limits 1080x1920 and bounds 16x9, 1080*9=9720 is less than 1920*16=30720, so the result is
     * width 1080 and height 9*1080/16=607. For limits 1920x1080, 17280 is not less than 17280, so
     * height is 1080 and width 16*1080/9=1920. Null bounds give a zero size.
     */
    private FrameLayout.LayoutParams computeLayoutParams(final int limitWidth, final int limitHeight) {
        final AdLayout bounds = this.videoView.adLayout;
        if (bounds == null) {
            return new FrameLayout.LayoutParams(0, 0);
        }

        // fit the layout's aspect ratio into the available space
        if (limitWidth * bounds.height < limitHeight * bounds.width) {
            return new FrameLayout.LayoutParams(
                    limitWidth,
                    bounds.height * limitWidth / bounds.width,
                    Gravity.CENTER);
        }
        return new FrameLayout.LayoutParams(
                bounds.width * limitHeight / bounds.height,
                limitHeight,
                Gravity.CENTER);
    }

    /**
     * Moves the seek bar unless the user is dragging it, updates the time text, refreshes each
     * button icon for which getIcon returns a bitmap, then syncs the play/pause overlay. Progress
     * is max*position/duration; for example, max 1000, position 15000 and duration 60000 give 250.
     */
    final void updateProgress(final int position) {
        final PlaybackControlView ctrl2 = this.progressControl;
        if (ctrl2 != null) {
            if (!ctrl2.seeking) {
                ctrl2.seekBar.setProgress(ctrl2.seekBar.getMax() * position / ctrl2.duration);
            }
            ctrl2.positionText.setText(PlaybackControlView.formatTime(position));
            for (final ButtonBinding<Object, ImageView> item : ctrl2.buttons) {
                final Bitmap bitmap = ctrl2.getIcon(item.first);
                if (bitmap != null) {
                    item.second.setImageBitmap(bitmap);
                }
            }
        }
        updatePlayPauseView();
    }

    /**
     * Attaches one of the two views according to the sound flag. When soundEnabled is true,
     * playView is detached and pauseView attached; otherwise the reverse. The getParent checks
     * stop a view being added a second time, which addView rejects with an exception.
     */
    private void updatePlayPauseView() {
        if (this.controlsLayer == null || this.config.playPauseButton == null) {
            return;
        }
        final boolean isMuted = this.playerController.playbackController.soundEnabled.get();
        if (isMuted) {
            ViewUtils.removeFromParent(this.playView);
            if (this.pauseView != null) {
                if (this.pauseView.getParent() == null) {
                    this.controlsLayer.addView(this.pauseView, fullLayoutParams);
                }
            }
        } else {
            ViewUtils.removeFromParent(this.pauseView);
            if (this.playView != null) {
                if (this.playView.getParent() == null) {
                    this.controlsLayer.addView(this.playView, fullLayoutParams);
                }
            }
        }
    }

    /**
     * Detaches every tracked element and drops their map entries.
     */
    final void refreshElements() {
        ViewHelper.removeViews(this.elementModes.keySet());
    }

    final void reload() {
        layoutElements();
    }

    /**
     * Rebuilds every overlay from config each call, creating new views. It detaches the tracked
     * views, sets the tap handler, then adds skip, replay, play/pause and progress bar in that
     * order, which is also their drawing order. The subclass override calls this first.
     */
    protected void layoutElements() {
        ViewHelper.removeViews(this.elementModes.keySet());

        // Taps on the container run the configured tap action; exceptions are reported, not
        // thrown.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    BaseAdView2.this.performTapAction();
                } catch (final Throwable tr) {
                    ErrorReporter.reportError(tr);
                }
            }
        });

        // The skip button leaves full screen when tapped. It is added only if its component view
        // could be created.
        if (this.config.skipButton != null) {
            final SingleComponent button = this.config.skipButton;
            final View v = ViewHelper.createComponentView(this.activity, this.resources, button.component);
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        try {
                            BaseAdView2.this.playerController.exitFullScreen();
                        } catch (final Throwable tr) {
                            ErrorReporter.reportError(tr);
                        }
                    }
                });
                addPositionedElement(v, button.ratio, button.alignment, button.displayMode);
            }
        }

        // The replay button resumes content, passing the config's redirect flag.
        if (this.config.replayButton != null) {
            final OverlayComponent button = this.config.replayButton;
            final View v = ViewHelper.createComponentView(this.activity, this.resources, button.component);
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        try {
                            BaseAdView2.this.playerController.resumeContent(BaseAdView2.this.config.redirectEnabled);
                        } catch (final Throwable tr) {
                            ErrorReporter.reportError(tr);
                        }
                    }
                });
                addPositionedElement(v, button.ratio, button.alignment, button.displayMode);
            }
        }

        if (this.config.playPauseButton != null) {
            final DualComponent button = this.config.playPauseButton;
            // New pause and play views replace any from an earlier layout. controlsLayer must
            // exist before updatePlayPauseView runs, because that method returns early while it is
            // null.
            this.pauseView = ViewHelper.createComponentView(this.activity, this.resources, button.primary);
            this.playView = ViewHelper.createComponentView(this.activity, this.resources, button.secondary);
            this.controlsLayer = new FrameLayout(this.activity);

            updatePlayPauseView();

            // Tapping sets sound to the opposite of its current state; the icon follows on the
            // next updatePlayPauseView call.
            this.controlsLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    try {
                        BaseAdView2.this.playerController.setSoundEnabled(
                                !BaseAdView2.this.playerController.playbackController.soundEnabled.get());
                    } catch (final Throwable tr) {
                        ErrorReporter.reportError(tr);
                    }
                }
            });

            addPositionedElement(this.controlsLayer, button.ratio, button.alignment, button.displayMode);
        }

        if (this.config.progressBar != null) {
            this.progressControl = new PlaybackControlView(
                    this.activity, this.playerController, this.screenMetrics, this.config.progressBar,
                    new PlaybackControlView.SeekStopListener() {
                        @Override
                        public void onSeekStop(final SeekBar seekBar, final int progress, final boolean fromUser) {
                            if (fromUser) {
                                if (BaseAdView2.this.playerController.hasSecondaryView()) {
                                    BaseAdView2.this.playerController.replay();
                                }
                                if (!BaseAdView2.this.playerController.videoPlayer.isPlaying()) {
                                    BaseAdView2.this.playerController.playbackController.resumeByUser();
                                }
                                BaseAdView2.this.playerController.seekTo(
                                        progress * BaseAdView2.this.playerController.videoPlayer.getMediaLength() / seekBar.getMax());
                            }
                            ViewHelper.showOnTap(BaseAdView2.this.elementModes, BaseAdView2.this.progressControl,
                                    BaseAdView2.this, BaseAdView2.this.config.elementDisplay);
                        }
                    });
            // The progress bar is always placed at the bottom center.
            addPositionedElement(
                this.progressControl,
                this.progressControl.sizeRatios,
                Alignment.BOTTOM_CENTER,
                this.config.progressBar.displayMode);
        }
    }

    /**
     * Sizes the element from the size ratio, current orientation and screen width through
     * ViewHelper, applies the alignment as gravity, then registers it with addElement.
     */
    private void addPositionedElement(final View element, final SizeRatio sizeRatio, final Alignment position, final DisplayMode displayMode) {
        final int mediaKind = this.screenMetrics.getOrientation();
        final int screenWidth = this.screenMetrics.getScreenWidth();
        this.screenMetrics.getDensity();

        final FrameLayout.LayoutParams layoutParams = ViewHelper.createLayoutParams(mediaKind, sizeRatio, screenWidth);
        ViewHelper.applyGravity(layoutParams, position);

        addElement(element, layoutParams, displayMode);
    }

    /**
     * Records the mode before attaching, so views that are not attached now are still tracked for
     * later tap toggling. ALWAYS attaches at once. ON_TAP attaches only when elementDisplay is
     * enabled and, if startMs is set, fades out after that many milliseconds. Other modes are
     * recorded but not attached.
     */
    protected final void addElement(final View element, final FrameLayout.LayoutParams layoutParams, final DisplayMode mode) {
        this.elementModes.put(element, mode);

        element.setLayoutParams(layoutParams);
        switch (mode) {
            case ALWAYS:
                addView(element);
                return;
            case ON_TAP:
                if (this.config.elementDisplay != null && this.config.elementDisplay.enabled) {
                    addView(element);
                    if (this.config.elementDisplay.startMs != null) {
                        ViewHelper.fadeOutAndRemove(element, this.config.elementDisplay.startMs.intValue());
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs config.tapAction, and null or NONE do nothing. PAUSE_RESUME calls startPlayback, and
     * REDIRECT resumes content with the redirect flag. DISPLAY_ELEMENTS toggles the ON_TAP
     * overlays: if none is attached, showOnTap is called for each tracked view; if any is
     * attached, each ON_TAP view fades out with zero delay.
     */
    final void performTapAction() {
        if (this.config.tapAction == null) {
            return;
        }
        switch (this.config.tapAction) {
            case NONE:
                return;
            case PAUSE_RESUME:
                this.playerController.startPlayback();
                return;
            case REDIRECT:
                this.playerController.resumeContent(this.config.redirectEnabled);
                return;
            case DISPLAY_ELEMENTS:

                // check whether any on-tap component is visible

                boolean allInvisible = true;
                for (final Map.Entry<View, DisplayMode> components : this.elementModes.entrySet()) {
                    final View component = components.getKey();
                    if (components.getValue() == DisplayMode.ON_TAP) {
                        if (component.getParent() != null) {
                            allInvisible = false;
                            break;
                        }
                    }
                }

                // if no on-tap component is visible, display them

                if (allInvisible) {
                    // showOnTap receives every tracked view whatever its mode.
                    for (final View component : this.elementModes.keySet()) {
                        ViewHelper.showOnTap(this.elementModes, component, this, this.config.elementDisplay);
                    }
                    return;
                }

                // otherwise hide the on-tap components

                for (final Map.Entry<View, DisplayMode> entry : this.elementModes.entrySet()) {
                    final View componentView = entry.getKey();
                    if (entry.getValue() == DisplayMode.ON_TAP) {
                        ViewHelper.fadeOutAndRemove(componentView, 0);
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onPlaybackProgress(final int positionMs, final int durationMs) {
        this.videoView.onPlaybackProgress(positionMs, durationMs);
    }

    @Override
    public final void onVideoSizeChanged(final int width, final int height) {
        this.videoView.onVideoSizeChanged(width, height);
    }

    /**
     * Readiness runs the tap action. With DISPLAY_ELEMENTS, for example, this shows or hides the
     * ON_TAP overlays when the ad becomes ready.
     */
    @Override
    public final void onReady() {
        performTapAction();
    }

    /**
     * All the information that is needed by the view controllers.
     */
    static final class ViewConfig {
        @NonNull
        final Orientation orientation;
        @NonNull
        final Boolean audioEnabled;
        @NonNull
        final Boolean redirectEnabled;
        @Nullable
        final ControlAction videoAction;
        @Nullable
        final TapAction tapAction;
        @Nullable
        final DelayedShow elementDisplay;
        @Nullable
        final SingleComponent skipButton;
        @Nullable
        final OverlayComponent replayButton;
        @Nullable
        final DualComponent playPauseButton;
        @Nullable
        final AdSpec progressBar;
        @NonNull
        final AdLayout defaultBounds;
        @NonNull
        final AdLayout fullscreenBounds;
        @Nullable
        final Ad.AdSlotEntry portraitImage;
        @Nullable
        final Ad.AdSlotEntry landscapeImage;

        /**
         * Compact and inline specs get no play/pause button and no background images. Both bounds
         * share one layout synthesized from the ad's source size, and redirectEnabled is copied
         * from the spec's muted field, as in every constructor.
         */
        ViewConfig(final CompactLayout spec, final ResourceSession adSize) {
            this.orientation = spec.orientation;
            this.audioEnabled = spec.enabled;
            this.redirectEnabled = spec.muted;
            this.videoAction = spec.controlAction;
            this.tapAction = spec.tapAction;
            this.elementDisplay = spec.delayedShow;
            this.skipButton = spec.single;
            this.replayButton = spec.overlay;
            this.playPauseButton = null;
            this.progressBar = spec.adSpec;
            this.defaultBounds = buildBounds(spec.controlAction, adSize);
            this.fullscreenBounds = this.defaultBounds;
            this.portraitImage = null;
            this.landscapeImage = null;
        }

        ViewConfig(final InlineLayout spec, final ResourceSession adSize) {
            this.orientation = spec.orientation;
            this.audioEnabled = spec.enabled;
            this.redirectEnabled = spec.muted;
            this.videoAction = spec.controlAction;
            this.tapAction = spec.tapAction;
            this.elementDisplay = spec.delayedShow;
            this.skipButton = spec.single;
            this.replayButton = spec.overlay;
            this.playPauseButton = null;
            this.progressBar = spec.adSpec;
            this.defaultBounds = buildBounds(spec.controlAction, adSize);
            this.fullscreenBounds = this.defaultBounds;
            this.portraitImage = null;
            this.landscapeImage = null;
        }

        /**
         * Expanded and fullscreen specs supply their own layouts. The landscape bounds and image
         * fall back to the portrait ones when absent, and only the fullscreen constructor sets
         * playPauseButton.
         */
        ViewConfig(final ExpandedLayout spec) {
            this.orientation = spec.orientation;
            this.audioEnabled = spec.enabled;
            this.redirectEnabled = spec.muted;
            this.videoAction = spec.controlAction;
            this.tapAction = spec.tapAction;
            this.elementDisplay = spec.delayedShow;
            this.skipButton = spec.single;
            this.replayButton = spec.overlay;
            this.playPauseButton = null;
            this.progressBar = spec.adSpec;
            this.defaultBounds = spec.skipLayout;
            this.fullscreenBounds = spec.replayLayout != null ? spec.replayLayout : spec.skipLayout;
            this.portraitImage = spec.skipUrl;
            this.landscapeImage = spec.replayUrl != null ? spec.replayUrl : spec.skipUrl;
        }

        ViewConfig(final FullscreenLayout spec) {
            this.orientation = spec.orientation;
            this.audioEnabled = spec.enabled;
            this.redirectEnabled = spec.muted;
            this.videoAction = spec.controlAction;
            this.tapAction = spec.tapAction;
            this.elementDisplay = spec.delayedShow;
            this.skipButton = spec.single;
            this.replayButton = spec.overlay;
            this.playPauseButton = spec.dual;
            this.progressBar = spec.adSpec;
            this.defaultBounds = spec.skipLayout;
            this.fullscreenBounds = spec.replayLayout != null ? spec.replayLayout : spec.skipLayout;
            this.portraitImage = spec.skipUrl;
            this.landscapeImage = spec.replayUrl != null ? spec.replayUrl : spec.skipUrl;
        }

        /**
         * Synthesizes an AdLayout the size of the ad source holding one MOVIE item that covers it.
         * A full-size click area is added for any action other than NONE and DISPLAY_ELEMENTS; its
         * action is set only for PAUSE_RESUME and REDIRECT and left null otherwise. A 640x360
         * source yields a 640x360 item at (0,0) with z-index 1.
         */
        private static AdLayout buildBounds(final ControlAction videoAction, final ResourceSession adSize) {
            final AdLayout bounds = new AdLayout();
            bounds.width = adSize.source.size.width;
            bounds.height = adSize.source.size.height;
            if (videoAction != ControlAction.NONE && videoAction != ControlAction.DISPLAY_ELEMENTS) {
                bounds.clickAreas = new ArrayList<ClickArea>();
                final ClickArea clickArea = new ClickArea();
                final ButtonAction actionType;
                switch (videoAction) {
                    case PAUSE_RESUME:
                        actionType = ButtonAction.PAUSE_RESUME;
                        break;
                    case REDIRECT:
                        actionType = ButtonAction.REDIRECT;
                        break;
                    default:
                        actionType = null;
                        break;
                }
                clickArea.action = actionType;
                clickArea.left = 0;
                clickArea.top = 0;
                clickArea.zIndex = 1;
                clickArea.width = bounds.width;
                clickArea.height = bounds.height;
                bounds.clickAreas.add(clickArea);
            }
            bounds.items = new ArrayList<AdItem>();
            final AdItem item = new AdItem();
            item.content = new ItemContent();
            item.content.type = ItemType.MOVIE;
            item.content.quadHolder = new QuadHolder();
            item.content.quadHolder.quad = null;
            item.left = 0;
            item.top = 0;
            item.zIndex = 1;
            item.width = bounds.width;
            item.height = bounds.height;
            bounds.items.add(item);
            return bounds;
        }
    }
}
