/*
 * Renders a custom-layout ad as positioned child views over a movie player. Every element, hotspot
 * and crop is scaled from the layout spec's base coordinates to this view's pixel width. setup
 * must run first: it stores the player, media size, spec and callbacks, derives the height and
 * installs tap handling. renderElements then rebuilds the visible children for a playback time,
 * and findHotspotAt maps touches to actions. createMovieRenderInfo and updateMovieLayout compute
 * the same movie geometry, one into a new SizedAd and one into an existing one.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.AdData.AdContent;
import com.elvovia.ad.AdData.AdContent.AdAction;
import com.elvovia.ad.AdData.AdContent.AnimatedImage;
import com.elvovia.ad.AdData.AdContent.DisplayCondition;
import com.elvovia.ad.AdData.AdContent.ElementType;
import com.elvovia.ad.AdData.AdContent.ImageCrop;
import com.elvovia.ad.AdData.AdContent.LayoutElement;
import com.elvovia.ad.AdData.AdContent.LayoutSpec;
import com.elvovia.ad.AdData.AdContent.TextStyle;
import com.elvovia.ad.AdData.ImageSource;
import com.elvovia.ad.SizedAd.AreaPx;
import com.elvovia.ad.SizedAd.SizePx;
import com.elvovia.ad.SwipeDismissListener.SwipeCallback;
import com.elvovia.ad.WebAdView.WebAdCallback;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The FrameLayout which contains multiple elements (images, HTML and text) for Custom Layout ad.
 */
class CustomLayoutView extends FrameLayout {
    private static final String TAG = CustomLayoutView.class.getName();
    private static final FiveAdFormat format = FiveAdFormat.CUSTOM_LAYOUT;

    final Context context;
    /**
     * Bound to the main looper, so animation frames posted to it run on the UI thread.
     */
    final Handler handler;

    /**
     * Caches the view built for each layout element so later renders reattach it instead of
     * recreating it; movie elements never get an entry.
     */
    private final HashMap<LayoutElement, View> viewsByElement = new HashMap<>();

    // constant
    private final int width;
    /**
     * Zero until setup or one of the movie-layout methods derives it, and renderElements does
     * nothing while it is zero.
     */
    private int height = 0; // depends on LayoutSpec

    // will be set when setup() is called.
    @Nullable private AdPlayerView player;
    /**
     * Size the hotspot rectangles are scaled to; findHotspotAt returns null while it is unset.
     */
    @Nullable private SizePx mediaSize;
    @Nullable private LayoutSpec layout;
    @Nullable private WebAdCallback htmlClickCallback;
    /**
     * When set, touches are intercepted even when they miss every hotspot.
     */
    @Nullable private SwipeCallback clickCallback;

    public CustomLayoutView(Context context, int width) {
        this(context, width, AdManager.getInstance().environment);
    }

    private CustomLayoutView(
            Context context,
            int width,
            AdEnvironment environment) {
        super(context);
        this.context = context;
        // A width of 0 falls back to 320 density-independent pixels, e.g. 640 at density 2.0.
        this.width = width == 0 ? (int)(320 * environment.displayInfo.getDensity()) : width;
        this.handler = new Handler(Looper.getMainLooper());
    }

    interface ElementClickListener {
        void onElementClick(AdAction action, int position);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting routes the touch to this view's own touch listener instead of to children
        // such as a WebView. That happens over an active hotspot at the player's current position,
        // or whenever a click callback is set, and never before setup.
        if (layout != null && player != null) {
            int position = player.getPosition();
            AdAction hit = findHotspotAt(position, layout.hotspots, ev.getX(), ev.getY());
            if (hit != null) {
                return true;
            } else {
                return clickCallback != null;
            }
        } else {
            return false;
        }
    }

    public final void setup(
            AdPlayerView player,
            SizePx mediaSize,
            LayoutSpec layout,
            @Nullable WebAdCallback htmlClickCallback,
            final ElementClickListener clickListener,
            @Nullable SwipeCallback clickCallback) {
        // capture the resources
        this.player = player;
        this.mediaSize = mediaSize;
        this.layout = layout;
        this.htmlClickCallback = htmlClickCallback;
        this.clickCallback = clickCallback;

        // Height keeps the spec's aspect ratio with integer division, e.g. width 640 with a
        // 320x180 base gives 360; baseWidth must be non-zero.
        this.height = this.width * layout.baseHeight / layout.baseWidth;

        this.setClickable(true);

        // create MotionEventListener to forward hit result to the caller.
        SwipeDismissListener.TapListener tapCallback = new SwipeDismissListener.TapListener() {
            @Override
            public final void onTap(float x, float y) {
                // Reads the fields at tap time, so a tap is ignored whenever either of them is
                // null.
                if (CustomLayoutView.this.layout == null || CustomLayoutView.this.player == null) {
                    return;
                }
                // The hotspot test uses the player's current position, the same time base used
                // when intercepting.
                int position = CustomLayoutView.this.player.getPosition();
                AdAction hit = findHotspotAt(position, CustomLayoutView.this.layout.hotspots, x, y);
                if (hit == null) {
                    return;
                }
                // fire the onclick event
                clickListener.onElementClick(hit, position);
            }
        };
        // attach the MotionEventListener.
        SwipeDismissListener gestureListener =
                new SwipeDismissListener(this, tapCallback, this.clickCallback);
        // The SwipeDismissListener receives both the tap callback and the click callback, and
        // replaces any touch listener set earlier.
        this.setOnTouchListener(gestureListener);

        // transparent background
        this.setBackgroundColor(Color.TRANSPARENT);

        // find out the right LayoutParams
        ViewGroup.LayoutParams baseParams = this.getLayoutParams();

        // Existing layout params are kept and only their size is changed, so other fields of that
        // params object, such as margins, survive.
        if (baseParams == null) {
            this.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        } else {
            baseParams.width = width;
            baseParams.height = height;
            this.setLayoutParams(baseParams);
        }
    }

    /**
     * Fills up this view with the elements of LayoutSpec.
     * Does nothing when the layout has not been set up.
     */
    public final void renderElements(int currentTimeMs, boolean movieOnTop) {
        if (layout == null || height == 0) {
            return;
        }

        // Step 1, detach all the elements.
        for (View v : viewsByElement.values()) {
            // Every cached view is detached first so the children re-added below follow the new
            // order and display conditions. Views whose elements now fail their condition stay off
            // screen but remain cached.
            ViewUtils.detach(v);
        }

        // Step 2, reorders elements
        Collections.sort(layout.elements, new Comparator<LayoutElement>() {
            // Sorts the spec's own list in place by ascending zIndex; FrameLayout draws later
            // children on top, so a higher zIndex ends up in front.
            public final int compare(LayoutElement a, LayoutElement b) {
                return a.zIndex - b.zIndex;
            }
        });

        for (LayoutElement element : layout.elements) {
            // Step 3, decide whether to show this element.
            if (element.displayCondition != null) {
                // Elements without a display condition are always shown.
                if (!matchesDisplayCondition(currentTimeMs, element.displayCondition)) {
                    continue;
                }
            }

            // Step 4, get or create the corresponding view, and add to this view.
            View v = viewsByElement.get(element);
            // No cached view means the element is built below. A build that yields no view leaves
            // the cache empty for that element, so it is tried again on the next render.
            if (v == null) {
                switch (element.content.type) {
                    case MOVIE: {
                        // Movie elements get no child view. Unless movieOnTop is set, the existing
                        // player is brought to the front of its parent, and because nothing is
                        // cached this runs on every render.
                        if (this.player != null && !movieOnTop) {
                            this.player.bringToFront();
                        }
                        break;
                    }
                    case HTML: {
                        if (element.content.htmlContent != null) {
                            // HTML content requires the callback passed to setup; without it,
                            // rendering throws.
                            if (htmlClickCallback == null) {
                                throw new RuntimeException("mHtmlClickCallback must not be null");
                            }
                            WebView webView = new WebView(context);
                            WebAdView.attachWebView(
                                    webView,
                                    element.content.htmlContent,
                                    null,
                                    htmlClickCallback);
                            webView.setVisibility(VISIBLE);
                            v = webView;
                        }
                        break;
                    }
                    case TEXT: {
                        if (element.content.textStyle != null) {
                            final TextStyle ts = element.content.textStyle;
                            // In the layout spec, line breaks are represented by <br>.
                            final String formattedText = ts.text.replace("<br>", "\n");
                            // Maps the spec's gravity to Android Gravity; any other value throws.
                            final int gravity;
                            switch (ts.gravity) {
                                case START: {
                                    gravity = Gravity.START;
                                    break;
                                }
                                case CENTER: {
                                    gravity = Gravity.CENTER;
                                    break;
                                }
                                case END: {
                                    gravity = Gravity.END;
                                    break;
                                }
                                default: {
                                    throw new RuntimeException("Unsupported gravity " + ts.gravity);
                                }
                            }
                            Float offsetX = null;
                            if (ts.offsetX != null && layout != null) {
                                // Both offsets are scaled by the horizontal ratio width/baseWidth,
                                // the Y offset included; e.g. an offset of 10 at width 640 over
                                // base 320 gives 20.0.
                                offsetX = (float) ts.offsetX.intValue() * width / layout.baseWidth;
                            }
                            Float offsetY = null;
                            if (ts.offsetY != null && layout != null) {
                                offsetY = (float) ts.offsetY.intValue() * width / layout.baseWidth;
                            }
                            v = ViewUtils.createTextView(
                                    context,
                                    formattedText,
                                    ts.fontSize,
                                    ts.fontColor,
                                    gravity,
                                    ts.fontStyle,
                                    offsetX,
                                    offsetY);
                        }
                        break;
                    }
                    case IMAGE: {
                        if (element.content.imageSource != null) {
                            ImageSource imageSource = element.content.imageSource;
                            String imagePath;
                            // The cache reference takes precedence over the local one; with
                            // neither, no view is built and the element is skipped for this
                            // render.
                            if (imageSource.cacheRef != null) {
                                imagePath = imageSource.cacheRef.path;
                            } else if (imageSource.localRef != null) {
                                imagePath = imageSource.localRef.path;
                            } else {
                                break;
                            }
                            ImageView imageView = new ImageView(context);
                            // The file is decoded synchronously on this thread, and FIT_XY
                            // stretches the bitmap to the element's box.
                            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
                            imageView.setImageBitmap(myBitmap);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            v = imageView;
                        }
                        break;
                    }
                    case ANIMATED_IMAGE: {
                        if (element.content.animatedImage != null) {
                            // Shows one frame at a time. Each frame is decoded on first use and
                            // kept, and the animator reposts itself after frameDelayMs while the
                            // container is attached to a window.
                            class ImageAnimator implements Runnable {
                                private final AnimatedImage animatedImage;
                                private final FrameLayout frameLayout;
                                /**
                                 * One slot per frame, filled lazily the first time each frame is
                                 * shown.
                                 */
                                private final ImageView[] views;
                                /**
                                 * Index of the frame the next run shows; it reaches images.size()
                                 * when a non-looping animation finishes.
                                 */
                                private int index = 0;

                                private ImageAnimator(
                                        final AnimatedImage image,
                                        final FrameLayout frameLayout) {
                                    this.animatedImage = image;
                                    this.frameLayout = frameLayout;
                                    this.views = new ImageView[this.animatedImage.images.size()];
                                }

                                @Override
                                public final void run() {
                                    ImageView v = views[index];
                                    // A frame whose source has neither reference returns without
                                    // rescheduling, which ends the animation at that point.
                                    if (v == null) {
                                        String imagePath;
                                        ImageSource imageSource = animatedImage.images.get(index);
                                        if (imageSource.cacheRef != null) {
                                            imagePath = imageSource.cacheRef.path;
                                        } else if (imageSource.localRef != null) {
                                            imagePath = imageSource.localRef.path;
                                        } else {
                                            return;
                                        }
                                        v = new ImageView(context);
                                        Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
                                        v.setImageBitmap(myBitmap);
                                        views[index] = v;
                                    }
                                    // detach all images except the current one.
                                    for (int i = 0; i < frameLayout.getChildCount(); ++i) {
                                        ViewUtils.detach(frameLayout.getChildAt(i));
                                    }
                                    // attach the current image.
                                    frameLayout.addView(
                                            v,
                                            new FrameLayout.LayoutParams(
                                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                                    FrameLayout.LayoutParams.MATCH_PARENT));
                                    // schedule to display the next.
                                    index++;
                                    // Looping wraps to the first frame; without loop, index stays
                                    // at size and no further run is posted. E.g. with 3 frames and
                                    // no loop, runs show frames 0, 1 and 2, then stop on frame 2.
                                    if (index >= animatedImage.images.size() && animatedImage.loop) {
                                        index = 0;
                                    }
                                    // Reposting only while attached to a window stops the chain
                                    // once the container leaves the screen; the attach listener
                                    // restarts it.
                                    if (index < animatedImage.images.size()
                                            && frameLayout.getWindowToken() != null) {
                                        handler.postDelayed(this, animatedImage.frameDelayMs);
                                    }
                                }
                            }

                            final AnimatedImage animatedImage = element.content.animatedImage;

                            // if there is no image, do nothing.
                            if (animatedImage.images.size() == 0) {
                                // Skipping an empty list matters because the animator's first run
                                // would otherwise read frame 0 of a zero-length array.
                                break;
                            }

                            final FrameLayout frameLayout = new FrameLayout(context);
                            final ImageAnimator animator = new ImageAnimator(animatedImage, frameLayout);
                            // Shows the first frame synchronously; the new container is not
                            // attached yet, so this run does not repost.
                            animator.run();
                            frameLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                                @Override
                                public void onViewAttachedToWindow(View view) {
                                    // Removing pending runs before posting keeps a single chain
                                    // even if attach happens more than once, and a finished
                                    // non-looping animation is not restarted.
                                    handler.removeCallbacks(animator);
                                    if (animator.index < animatedImage.images.size()) {
                                        handler.postDelayed(animator, animatedImage.frameDelayMs);
                                    }
                                }

                                @Override
                                public void onViewDetachedFromWindow(View view) {
                                    // Stops the chain while detached, such as when renderElements
                                    // detaches all children.
                                    handler.removeCallbacks(animator);
                                }
                            });

                            v = frameLayout;
                        }
                        break;
                    }
                }
                if (v != null) {
                    viewsByElement.put(element, v);
                }
            }

            if (v != null) {
                // This local width shadows the field. Size and margins are scaled from base units,
                // e.g. left 160 at width 640 over base 320 gives leftMargin 320.
                int width = element.width * this.width / layout.baseWidth;
                // If a text element has offsetY, set the view width as wrap_content.
                if (element.content.type == ElementType.TEXT && element.content.textStyle != null) {
                    if (element.content.textStyle.offsetY != null) {
                        // WRAP_CONTENT lets vertically offset text size its own width instead of
                        // taking the element's scaled width.
                        width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        width,
                        element.height * this.height / layout.baseHeight);
                params.leftMargin = element.left * this.width / layout.baseWidth;
                params.topMargin = element.top * this.height / layout.baseHeight;

                this.addView(v, params);
            }
        }
    }

    public final SizedAd createMovieRenderInfo(
            AdData ad, AdContent content) {
        // Returns null when the content has no layout, or no movie element with a movie config; if
        // several movie elements exist, the last one in the list is used.
        if (content == null || content.layout == null) {
            return null;
        }

        LayoutSpec spec = content.layout;
        LayoutElement movieElement = null;
        for (LayoutElement element : spec.elements) {
            if (element.content.type == ElementType.MOVIE) {
                movieElement = element;
            }
        }
        if (movieElement == null || movieElement.content.movieConfig == null) {
            return null;
        }

        // Recomputes and stores the height field from this spec, overwriting any value set by
        // setup.
        this.height = this.width * spec.baseHeight / spec.baseWidth;
        SizePx adUnit = new SizePx(this.width, this.height);
        // The movie area is the movie element's box scaled to pixels, e.g. left 32 at width 640
        // over base 320 gives x 64.
        AreaPx movieArea = new AreaPx(
                this.width * movieElement.left / spec.baseWidth,
                this.height * movieElement.top / spec.baseHeight,
                this.width * movieElement.width / spec.baseWidth,
                this.height * (movieElement.height) / spec.baseHeight);
        ImageCrop crop = movieElement.content.movieConfig.crop;
        SizePx movieSize;
        AreaPx cropArea;
        if (crop == null) {
            // Without a crop, the ad's native size is scaled by the same unit/base ratio as the
            // layout, and the crop area covers the whole movie.
            movieSize = new SizePx(
                    ad.sizeInfo.width * adUnit.width / spec.baseWidth,
                    ad.sizeInfo.height * adUnit.height / spec.baseHeight);
            cropArea = new AreaPx(0, 0, movieSize.width, movieSize.height);
        } else {
            // With a crop, the movie is scaled so the crop rectangle exactly fills the movie
            // element. E.g. unit width 640, base 320, element width 320, crop width 160 and native
            // width 320 give a movie width of 320*640*320/(320*160) = 1280. Crop x 80 maps to 320,
            // and the crop width maps to 640, the element's pixel width.
            movieSize = new SizePx(
                    ad.sizeInfo.width * adUnit.width * movieElement.width / (spec.baseWidth * crop.width),
                    ad.sizeInfo.height * adUnit.height * movieElement.height / (spec.baseHeight * crop.height));
            cropArea = new AreaPx(
                    crop.x * adUnit.width * movieElement.width / (spec.baseWidth * crop.width),
                    crop.y * adUnit.height * movieElement.height / (spec.baseHeight * crop.height),
                    crop.width * adUnit.width * movieElement.width / (spec.baseWidth * crop.width),
                    crop.height * adUnit.height * movieElement.height / (spec.baseHeight * crop.height));
        }

        return new SizedAd(
                ad, format, adUnit, movieArea, movieSize, cropArea);
    }

    /**
     * Repeats the geometry of createMovieRenderInfo for the given spec and writes the result into
     * the given SizedAd in place. It returns without changes when the spec has no usable movie
     * element. The two calculations mirror each other, so a change to one belongs in both.
     */
    public final void updateMovieLayout(SizedAd renderParams, LayoutSpec spec) {
        LayoutElement movieElement = null;
        for (LayoutElement element : spec.elements) {
            if (element.content.type == ElementType.MOVIE) {
                movieElement = element;
            }
        }
        if (movieElement == null || movieElement.content.movieConfig == null) {
            return;
        }

        // Also overwrites the stored height, so later renders and getLogicalHeight use this spec's
        // ratio.
        this.height = this.width * spec.baseHeight / spec.baseWidth;
        SizePx adUnit = new SizePx(this.width, this.height);
        AreaPx movieArea = new AreaPx(
                this.width * movieElement.left / spec.baseWidth,
                this.height * movieElement.top / spec.baseHeight,
                this.width * movieElement.width / spec.baseWidth,
                this.height * movieElement.height / spec.baseHeight);
        ImageCrop crop = movieElement.content.movieConfig.crop;

        SizePx movieSize;
        AreaPx cropArea;
        if (crop == null) {
            movieSize = new SizePx(
                    renderParams.ad.sizeInfo.width * adUnit.width / spec.baseWidth,
                    renderParams.ad.sizeInfo.height * adUnit.height / spec.baseHeight);
            cropArea = new AreaPx(0, 0, movieSize.width, movieSize.height);
        } else {
            movieSize = new SizePx(
                    renderParams.ad.sizeInfo.width * adUnit.width * movieElement.width / (spec.baseWidth * crop.width),
                    renderParams.ad.sizeInfo.height * adUnit.height * movieElement.height / (spec.baseHeight * crop.height));
            cropArea = new AreaPx(
                    crop.x * adUnit.width * movieElement.width / (spec.baseWidth * crop.width),
                    crop.y * adUnit.height * movieElement.height / (spec.baseHeight * crop.height),
                    crop.width * adUnit.width * movieElement.width / (spec.baseWidth * crop.width),
                    crop.height * adUnit.height * movieElement.height / (spec.baseHeight * crop.height));
        }

        // Assigned only after every value is computed, so an early return leaves renderParams
        // untouched.
        renderParams.adUnitSizePx = adUnit;
        renderParams.movieUnitAreaPx = movieArea;
        renderParams.movieSizePx = movieSize;
        renderParams.cropAreaOfMoviePx = cropArea;
    }

    @Nullable
    public final AdAction findHotspotAt(
            int currentTimeMs, List<AdAction> hotspots, float x, float y) {
        // Returns null before setup, since the scale needs the media size and the display
        // conditions need the player.
        if (this.layout == null || this.player == null || this.mediaSize == null) {
            return null;
        }

        // scale: movie coordinate system -> display coordinate system
        double scaleX = (double) this.mediaSize.width / layout.baseWidth;
        // Scales base coordinates to the media size rather than to this view's width, e.g. media
        // 640x360 over base 320x180 gives 2.0 on both axes.
        double scaleY = (double) this.mediaSize.height / layout.baseHeight;

        AdAction result = null;

        // find the foremost hotspot at the coordinates
        for (AdAction hotspot : hotspots) {
            // check the display condition
            if (hotspot.displayCondition != null) {
                if (!matchesDisplayCondition(currentTimeMs, hotspot.displayCondition)) {
                    continue;
                }
            }
            // scale the rectangle
            boolean isHit =
                    scaleX * hotspot.x <= x && x <= scaleX * (hotspot.x + hotspot.width) &&
                            scaleY * hotspot.y <= y && y <= scaleY * (hotspot.y + hotspot.height);
            // Edges are inclusive on all sides; with scale 2, a hotspot at x 10 with width 50 is
            // hit for 20 <= x <= 120.
            if (!isHit) {
                continue;
            }
            // choose the one with larger zIndex
            if (result != null && result.zIndex >= hotspot.zIndex) {
                continue;
            }
            result = hotspot;
        }

        return result;
    }

    private boolean matchesDisplayCondition(
            int currentTimeMs, DisplayCondition condition) {
        // Every condition fails without a player, which hides all conditioned elements and
        // hotspots.
        if (this.player == null) {
            return false;
        }

        // time condition check
        if (condition.timeCondition != null) {
            // A null time condition skips the time check; unknown types fail.
            switch (condition.timeCondition.type) {
                case AFTER_VIEW_THROUGH: {
                    if (!this.player.hasViewedThrough()) {
                        return false;
                    }
                    break;
                }
                case ALL_TIME: {
                    break;
                }
                case BEFORE_VIEW_THROUGH: {
                    if (this.player.hasViewedThrough()) {
                        return false;
                    }
                    break;
                }
                case START_END: {
                    // startMs is required and inclusive, while endMs is optional and exclusive;
                    // e.g. 1000 to 5000 matches 1000 through 4999.
                    if (condition.timeCondition.startMs == null) {
                        return false;
                    }
                    if (currentTimeMs < condition.timeCondition.startMs) {
                        return false;
                    }
                    if (condition.timeCondition.endMs != null) {
                        if (condition.timeCondition.endMs <= currentTimeMs) {
                            return false;
                        }
                    }
                    break;
                }
                case START_MS_TO_BEFORE_VIEW_THROUGH: {
                    // Shown from startMs until the player reports a view-through.
                    if (condition.timeCondition.startMs == null) {
                        return false;
                    }
                    if (currentTimeMs < condition.timeCondition.startMs) {
                        return false;
                    }
                    if (this.player.hasViewedThrough()) {
                        return false;
                    }
                    break;
                }
                default: {
                    return false;
                }
            }
        }

        // sound condition check
        switch (condition.soundCondition) {
            case ALWAYS: {
                break;
            }
            case ONLY_WHEN_ENABLED: {
                if (!this.player.isSoundEnabled()) {
                    return false;
                }
                break;
            }
            case ONLY_WHEN_DISABLED: {
                if (this.player.isSoundEnabled()) {
                    return false;
                }
                break;
            }
            default: {
                return false;
            }
        }

        // play condition check
        switch (condition.playCondition) {
            case ALWAYS: {
                break;
            }
            case ONLY_WHEN_PLAYING: {
                if (!this.player.isPlaying()) {
                    return false;
                }
                break;
            }
            case ONLY_WHEN_PAUSED: {
                if (this.player.isPlaying()) {
                    return false;
                }
                break;
            }
            default: {
                return false;
            }
        }

        // Reached only when the time, sound and play checks all pass. soundCondition and
        // playCondition are switched on directly, so both must be non-null, and unknown values
        // fail.
        return true;
    }

    /**
     * Returns the logical width.
     */
    public final int getLogicalWidth(FiveAdState adState) {
        // getWidth is 0 until the view is laid out; only in LOADED does the computed width stand
        // in, otherwise 0 is returned.
        int r = this.getWidth();
        if (r == 0 && (adState == FiveAdState.LOADED)) {
            r = this.width;
        }
        return r;
    }

    /**
     * Returns the logical height.
     */
    public final int getLogicalHeight(FiveAdState adState) {
        // Same fallback for height, which stays 0 until setup or a movie-layout method sets it.
        int r = this.getHeight();
        if (r == 0 && (adState == FiveAdState.LOADED)) {
            r = this.height;
        }
        return r;
    }
}
