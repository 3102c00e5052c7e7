/*
 * Overlays a set of layout items on top of a movie player view, scaling them from design units to
 * the view's size, showing each item only while its playback conditions hold, and turning taps
 * into item clicks. bind supplies the player, the template, the callbacks and the touch listener.
 * setLayout supplies the design layout and drops every cached item view. onReady adds the player
 * view as a child. layoutViews runs from onMeasure when the measure specs change, from onReady and
 * from every playback progress tick; each pass detaches the cached views and re-adds the visible
 * ones in zIndex order, while viewsByItem both keeps created views for reuse and tells frame
 * animations whether they are still live.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the player's readiness through onReady and playback ticks through onPlaybackProgress,
 * the two listener interfaces it implements.
 */
class AdView extends FrameLayout implements AdEventListener, PlaybackProgressListener {
    private static final String className = AdView.class.getName();

    final Context context;
    /**
     * Bound to the main looper, so animation frames posted here run on the UI thread that owns the
     * child views.
     */
    final Handler mainHandler;
    /**
     * Asset store used to resolve image, HTML and animation frame resources for the items.
     */
    final AdAssets pageCache;
    @Nullable
    ImageAdView moviePlayer;
    /**
     * Read while laying out a countdown item, so bind must run before a layout with such an item
     * is shown.
     */
    private ResourceSession adTemplate;
    // Delegates to handle user interaction.
    @Nullable
    private HtmlClickHandler.HtmlClickCallback htmlClickCallback;
    @Nullable
    private SwipeDismissTouchListener.DismissCallbacks touchCallback;

    // Last measure specs; layout is only redone when they change.
    private int lastWidth;
    private int lastHeight;

    // Current ad layout.
    @Nullable
    Ad.AdContent.AdLayout adLayout;
    // Views created for the layout items.
    private final HashMap<Ad.AdContent.AdItem, View> viewsByItem = new HashMap<Ad.AdContent.AdItem, View>();
    // Animations that stopped while this view was detached; resumed when it is attached again.
    private final List<Runnable> pausedAnimations = new ArrayList<Runnable>();
    private static final FiveAdFormat adFormat = FiveAdFormat.CUSTOM_LAYOUT;
    /**
     * Called with onReady when a tap through the swipe listener hits no visible click area; it may
     * be null, in which case such taps are ignored.
     */
    ReadyListener playbackController;

    /**
     * The asset store comes from the shared components' executor field.
     */
    private AdView(final Context context, final AdComponents ac) {
        super(context);
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.pageCache = ac.executor;
    }

    AdView(final Context context) {
        // Takes its components from the AppEnvironment singleton.
        this(context, AppEnvironment.getInstance().components);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Copied and cleared before running, because a runnable that finds the view still without
        // a window token adds itself back to pausedAnimations.
        final List<Runnable> animations = new ArrayList<Runnable>(pausedAnimations);
        pausedAnimations.clear();
        for (Runnable r : animations) {
            r.run();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Before bind or setLayout nothing can be matched, so touches go on to the children.
            if (null == adLayout || null == moviePlayer) {
                return false;
            }
            // Intercept when an active item is tapped or a touch callback is set.
            return null != findTappedItem(moviePlayer.getCurrentPosition(), adLayout.clickAreas, ev.getX(), ev.getY()) || null != touchCallback;
        } catch (Throwable e) {
            // Errors are reported rather than thrown out of touch dispatch, and the children still
            // get the event.
            ErrorReporter.reportError(e);
            return false;
        }
    }

    final void bind(final ImageAdView iav, final ResourceSession adTemplate, @Nullable final HtmlClickHandler.HtmlClickCallback htmlClickCallback, final ClickCallback clickCallback, @Nullable final SwipeDismissTouchListener.DismissCallbacks touchCallback) {
        getParent();
        this.moviePlayer = iav;
        this.adTemplate = adTemplate;
        this.htmlClickCallback = htmlClickCallback;
        this.touchCallback = touchCallback;
        // Being clickable makes this view take the rest of the touch sequence, so the touch
        // listener below sees the whole gesture.
        setClickable(true);
        final SwipeDismissTouchListener.OnSwipeListener onSwipe = new SwipeDismissTouchListener.OnSwipeListener() {
            @Override
            public final void onSwipe(float x, float y) {
                if (null == AdView.this.adLayout || null == AdView.this.moviePlayer) {
                    return;
                }
                // The position is read once, so the hit test and the click callback use the same
                // value.
                final int currentPosition = moviePlayer.getCurrentPosition();
                final Ad.AdContent.ClickArea tappedItem = AdView.this.findTappedItem(currentPosition, AdView.this.adLayout.clickAreas, x, y);
                if (null == tappedItem) {
                    // A tap that misses every visible click area goes to playbackController
                    // instead of the click callback.
                    if (null != playbackController) {
                        playbackController.onReady();
                    }
                    return;
                }
                // send click event to the delegate.
                clickCallback.onItemClick(tappedItem, currentPosition);
            }
        };
        // The swipe listener gets this view, the tap handler above and the optional dismiss
        // callbacks; onInterceptTouchEvent steals touches from children whenever touchCallback is
        // set.
        setOnTouchListener(new SwipeDismissTouchListener(this, onSwipe, touchCallback));
        // Areas with no item stay transparent, so whatever is drawn behind this view shows
        // through.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // The whole measure spec is compared, mode included, so a change of mode alone also
            // triggers a new layout pass.
            if (lastWidth != widthMeasureSpec || lastHeight != heightMeasureSpec) {
                lastWidth = widthMeasureSpec;
                lastHeight = heightMeasureSpec;
                final int w = MeasureSpec.getSize(widthMeasureSpec);
                final int h = MeasureSpec.getSize(heightMeasureSpec);
                // With no player the position is 0, but then isItemVisible hides every conditional
                // item anyway.
                final int currentPosition = null != moviePlayer ? moviePlayer.getCurrentPosition() : 0;
                layoutViews(currentPosition, w, h);
            }
        } catch (Throwable e) {
            // Layout errors are reported so that measuring still completes.
            ErrorReporter.reportError(e);
        }
        // Always called, even after an error, because super.onMeasure sets the measured size a
        // measure pass must produce.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // View components are resized with simple
    // viewWidth = bannerWidth * designWidth / bannerDesignWidth formula
    final void layoutViews(final int currentPosition, final int viewWidth, final int viewHeight) {
        // Width and height are 0 before the first measure pass, and the division by the design
        // size below needs a layout.
        if (null == adLayout || 0 == viewWidth || 0 == viewHeight) {
            return; // not ready.
        }
        // detach all views
        for (View v : viewsByItem.values()) {
            // The movie player is never stored in viewsByItem, so it stays attached here; every
            // other item view is re-added below only if it is still visible.
            ViewUtils.removeFromParent(v);
        }
        // sort items by zIndex so that we'll draw higher up-front items at the end.
        Collections.sort(adLayout.items, new Comparator<Ad.AdContent.AdItem>() {
            public int compare(Ad.AdContent.AdItem i1, Ad.AdContent.AdItem i2) {
                return i1.zIndex - i2.zIndex;
            }
        });

        for (final Ad.AdContent.AdItem item : adLayout.items) {
            // Items without a condition are always shown.
            if (null != item.condition && !isItemVisible(currentPosition, item.condition)) {
                continue; // don't display this item.
            }

            // A view is built only the first time its item is visible, then reused on later
            // passes.
            View v = viewsByItem.get(item);
            if (null == v) {
                switch (item.content.type) {
                    case MOVIE:
                        // reuse existing view & make it foremost
                        if (null != moviePlayer && moviePlayer.getParent() == this) {
                            moviePlayer.bringToFront();
                            v = moviePlayer;
                        }
                        break;
                    case TEXT: {
                        if (null != item.content.textStyle) {
                            // Line breaks written as <br> in the text become real newlines in the
                            // TextView.
                            final String value = item.content.textStyle.text.replace("<br>", "\n");
                            final int gravity;
                            switch (item.content.textStyle.alignment) {
                                case CENTER:
                                    gravity = Gravity.CENTER;
                                    break;
                                case START:
                                    gravity = Gravity.START;
                                    break;
                                case END:
                                    gravity = Gravity.END;
                                    break;
                                default:
                                    // An unknown alignment aborts the pass; onMeasure catches and
                                    // reports it, while calls from onReady and onPlaybackProgress
                                    // let it propagate.
                                    throw new RuntimeException("Unsupported gravity " + item.content.textStyle.alignment);
                            }
                            v = ViewUtils.createTextView(context, value, item.content.textStyle.fontName, item.content.textStyle.color, gravity, item.content.textStyle.bold, null == item.content.textStyle.size);
                        }
                        break;
                    }
                    case IMAGE:
                        if (null == item.content.source) {
                            break;
                        }
                        // A null result leaves no view and nothing cached, so the image is tried
                        // again on the next pass.
                        v = ViewUtils.createImageView(context, pageCache, item.content.source);
                        if (null == v) {
                            break;
                        }
                        // stretch the loaded image to match the specified width & height
                        ((ImageView)v).setScaleType(ImageView.ScaleType.FIT_XY);
                        break;
                    case HTML:
                        if (null != item.content.sprite) {
                            // HTML items need the click callback given to bind.
                            if (null == this.htmlClickCallback) {
                                throw new RuntimeException("mHtmlClickCallback must not be null");
                            }
                            final WebView webView = new WebView(context);
                            HtmlClickHandler.loadHtml(webView, pageCache, item.content.sprite, null, this.htmlClickCallback);
                            webView.setVisibility(View.VISIBLE);
                            v = webView;
                        }
                        break;
                    case ANIMATED_IMAGE:
                        if (null != item.content.animation) {
                            // An empty frame list gives no view at all.
                            if (item.content.animation.urls.size() != 0) {
                                final FrameLayout frameLayout = new FrameLayout(context);
                                // shows the frames one after another, posting itself for the next frame
                                new Action() {
                                    // Frames are decoded lazily, one per URL, then kept so that
                                    // looping does not decode them again.
                                    private final ImageView[] frameViews = new ImageView[item.content.animation.urls.size()];
                                    private int frameIndex = 0;
                                    // The first execute runs at once, before viewsByItem maps the
                                    // item to frameLayout, so the liveness check below is skipped
                                    // until a frame has been shown.
                                    private boolean started = false;

                                    @Override
                                    final void execute() {
                                        // Stop once the layout no longer uses this view.
                                        if (started && viewsByItem.get(item) != frameLayout) {
                                            return;
                                        }
                                        // With no window token the view is detached; the animation
                                        // parks itself and onAttachedToWindow resumes it.
                                        if (null == AdView.this.getWindowToken()) {
                                            pausedAnimations.add(this);
                                            return;
                                        }
                                        started = true;
                                        ImageView frameView = frameViews[frameIndex];
                                        if (null == frameView) {
                                            final String path = AdConfigUtils.getValidToken(pageCache, item.content.animation.urls.get(frameIndex));
                                            // If the frame's asset cannot be resolved, execute
                                            // returns without reposting, so the animation stops on
                                            // the frame already shown.
                                            if (null == path) {
                                                return;
                                            }
                                            frameView = new ImageView(context);
                                            frameView.setImageBitmap(BitmapFactory.decodeFile(path));
                                            frameViews[frameIndex] = frameView;
                                        }
                                        // Removes the previous frame before adding the next one.
                                        for (int i = 0; i < frameLayout.getChildCount(); i++) {
                                            ViewUtils.removeFromParent(frameLayout.getChildAt(i));
                                        }
                                        frameLayout.addView(frameView, new FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                        frameIndex++;
                                        // With 3 URLs and looping enabled the frames go
                                        // 0,1,2,0,1,…; with looping disabled frameIndex reaches 3
                                        // after frame 2, nothing is reposted, and frame 2 stays on
                                        // screen.
                                        if (frameIndex >= item.content.animation.urls.size() && item.content.animation.enabled) {
                                            frameIndex = 0;
                                        }
                                        if (frameIndex < item.content.animation.urls.size()) {
                                            // The animation's count is used as the delay in
                                            // milliseconds between frames.
                                            mainHandler.postDelayed(this, item.content.animation.count.intValue());
                                        }
                                    }
                                }.run();
                                v = frameLayout;
                            }
                        }
                        break;
                    case PROGRESS_BAR:
                        if (null != item.content.pair) {
                            v = new ImagePairView(context, pageCache, item.content.pair);
                        }
                        break;
                    case COUNT_CIRCLE:
                        if (null != item.content.strings) {
                            // Reads adTemplate, which bind sets.
                            v = new CountdownView(context, item.content.strings, adTemplate.source.priority);
                        }
                        break;
                }
                // remember created views, except the movie view.
                if (null != v && item.content.type != Ad.AdContent.ItemType.MOVIE) {
                    viewsByItem.put(item, v);
                }
            }

            if (null != v) {
                // Multiplying before the integer division keeps precision: a design width of 320
                // on a 640-unit layout in a 1080-pixel view gives 320 * 1080 / 640 = 540.
                int width = item.width * viewWidth / adLayout.width;
                if (item.content.type == Ad.AdContent.ItemType.TEXT) {
                    TextView tv = (TextView)v;
                    if (null == item.content.textStyle) {
                        continue;
                    }
                    Float padding = null;
                    if (null != item.content.textStyle.size) {
                        // The text style's size, scaled like the other design values, becomes the
                        // horizontal padding.
                        padding = (float) item.content.textStyle.size.intValue() * viewWidth / adLayout.width;
                    }
                    if (null != padding) {
                        // With padding set, the text is aligned inside its own box, centred
                        // vertically, and its width follows its content instead of the design
                        // width.
                        tv.setPadding(padding.intValue(), 0, padding.intValue(), 0);
                        int gravity;
                        switch (item.content.textStyle.alignment) {
                            case CENTER:
                                gravity = Gravity.CENTER;
                                break;
                            case START:
                                gravity = Gravity.START;
                                break;
                            case END:
                                gravity = Gravity.END;
                                break;
                            default:
                                gravity = Gravity.CENTER;
                                break;
                        }
                        tv.setGravity(gravity | Gravity.CENTER_VERTICAL);
                        width = LayoutParams.WRAP_CONTENT; // adjust the width to the content
                    }
                    Float fontSize = null;
                    if (null != item.content.textStyle.maxLines) {
                        // The style's maxLines value, scaled by the same width ratio, becomes the
                        // font size in pixels.
                        fontSize = (float) item.content.textStyle.maxLines.intValue() * viewWidth / adLayout.width;
                    }
                    if (null != fontSize) {
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.floatValue());
                    }
                }
                // Height and margins use the same design-to-view ratio, height against the layout
                // height.
                LayoutParams lp = new LayoutParams(
                        width,
                        item.height * viewHeight / adLayout.height);
                lp.leftMargin = item.left * viewWidth / adLayout.width;
                lp.topMargin = item.top * viewHeight / adLayout.height;
                // The player is already a child from onReady, so only its layout params change;
                // other views were detached above and are added again here.
                if (item.content.type == Ad.AdContent.ItemType.MOVIE) {
                    v.setLayoutParams(lp);
                } else {
                    addView(v, lp);
                }
            }
        }
    }

    @Override
    public final void onPlaybackProgress(final int currentPosition, final int movieDurationMs) {
        // update items that respond to playback progress events.
        for (final Map.Entry<Ad.AdContent.AdItem, View> kv : viewsByItem.entrySet()) {
            // Only item views that implement PlaybackProgressListener get the tick.
            if (kv.getValue() instanceof PlaybackProgressListener) {
                final PlaybackProgressListener pl = (PlaybackProgressListener)kv.getValue();
                pl.onPlaybackProgress(currentPosition, movieDurationMs);
            }
        }
        // make sure these gauges appear/disappear at correct points.
        layoutViews(currentPosition, getWidth(), getHeight());
    }

    /**
     * Builds an AdInfo with this view's custom layout format and null for the last four arguments.
     */
    static AdInfo createAdView(final AdAssets cs, final ResourceSession adTemplate) {
        return new AdInfo(cs, adTemplate, adFormat, null, null, null, null);
    }

    /**
     * Gets the click area hit by a tap and the playback position at that moment.
     */
    interface ClickCallback {
        void onItemClick(final Ad.AdContent.ClickArea i, final int currentPosition);
    }

    @Nullable
    final Ad.AdContent.ClickArea findTappedItem(int currentPosition, List<Ad.AdContent.ClickArea> items, float x, float y) {
        if (null == adLayout || null == moviePlayer) {
            return null;
        }
        // convert our coordinates into design coordinates space
        final double xScale = getWidth() / (double)adLayout.width;
        final double yScale = getHeight() / (double)adLayout.height;
        // find out which item was pressed.
        Ad.AdContent.ClickArea mostForeMostItem = null;
        for (final Ad.AdContent.ClickArea i : items) {
            if (null != i.condition && !isItemVisible(currentPosition, i.condition)) {
                continue; // this item is not visible.
            }

            // Edges count as inside: with xScale 2, an area with left 10 and width 100 covers x
            // from 20 to 220.
            if (xScale * i.left <= x && x <= xScale * (i.left + i.width)
                    && yScale * i.top <= y && y <= yScale * (i.top + i.height)) {
                // user pressed this i
                if (null == mostForeMostItem || mostForeMostItem.zIndex < i.zIndex) {
                    mostForeMostItem = i;
                }
            }
        }
        return mostForeMostItem;
    }

    // returns true if an item with |condition| is visible at |moviePositionMs|
    private boolean isItemVisible(int moviePositionMs, Ad.AdContent.ItemCondition condition) {
        if (null == moviePlayer) {
            // Without a movie player the conditions can't be evaluated.
            return false;
        }
        // An item without a time condition skips this check and is judged only by audio and
        // playback state.
        if (null != condition.timeCondition) {
            final Ad.TimeCondition tc = condition.timeCondition;
            switch (condition.timeCondition.type) {
                // With start 3000 and end 5000 the item shows from 3000 ms up to 4999 ms; with no
                // end it stays from start onward, and with no start it never shows.
                case START_END:
                    if (null == tc.startValue) {
                        return false;
                    }
                    if (moviePositionMs < tc.startValue) {
                        return false;
                    }
                    if (null != tc.endValue && tc.endValue <= moviePositionMs) {
                        return false;
                    }
                    break;
                // Shown until the player reports it has stopped; AFTER_VIEW_THROUGH is its exact
                // opposite.
                case BEFORE_VIEW_THROUGH:
                    if (moviePlayer.isStopped()) {
                        return false;
                    }
                    break;
                case AFTER_VIEW_THROUGH:
                    if (!moviePlayer.isStopped()) {
                        return false;
                    }
                    break;
                // Needs both the start time reached and the player not yet stopped.
                case START_MS_TO_BEFORE_VIEW_THROUGH:
                    if (null == tc.startValue) {
                        return false;
                    }
                    if (moviePositionMs < tc.startValue) {
                        return false;
                    }
                    if (moviePlayer.isStopped()) {
                        return false;
                    }
                    break;
                case ALL_TIME:
                    break;
                default:
                    // A condition type not handled here hides the item.
                    return false;
            }
        }
        // Then the audio state must match; every check in this method must pass for the item to
        // show.
        switch (condition.enabledCondition) {
            case ONLY_WHEN_ENABLED:
                if (!moviePlayer.isAudioEnabled()) {
                    return false;
                }
                break;
            case ONLY_WHEN_DISABLED:
                if (moviePlayer.isAudioEnabled()) {
                    return false;
                }
                break;
            case ALWAYS:
                break;
            default:
                return false;
        }
        // Finally the playing state must match.
        switch (condition.playbackCondition) {
            case ONLY_WHEN_PLAYING:
                if (!moviePlayer.isPlaying()) {
                    return false;
                }
                break;
            case ONLY_WHEN_PAUSED:
                if (moviePlayer.isPlaying()) {
                    return false;
                }
                break;
            case ALWAYS:
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Installs a new design layout; it does not run a layout pass itself, so the new items appear
     * on the next onReady, playback tick or changed measure spec.
     */
    final void setLayout(Ad.AdContent.AdLayout adLayout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isInLayout();
        }
        this.adLayout = adLayout;
        if (null != this.moviePlayer) {
            // Gives the player the end card data of the new layout, or null if it has none.
            this.moviePlayer.setVideoLayout(findEndCard(adLayout));
        }
        for (Map.Entry<Ad.AdContent.AdItem, View> kv : viewsByItem.entrySet()) {
            ViewUtils.removeFromParent(kv.getValue());
        }
        // Running frame animations see that their item no longer maps to their view and stop at
        // their next frame.
        viewsByItem.clear();
        // Parked animations from the old layout are dropped instead of resumed on reattach.
        pausedAnimations.clear();
    }

    /**
     * Returns the quad of the first movie item that has a quad holder, or null if no movie item
     * has one.
     */
    private static Ad.AdContent.Quad findEndCard(Ad.AdContent.AdLayout adLayout) {
        // end card data
        Ad.AdContent.Quad ec = null;
        for (Ad.AdContent.AdItem i : adLayout.items) {
            if (Ad.AdContent.ItemType.MOVIE != i.content.type || null == i.content.quadHolder) {
                continue;
            }
            ec = i.content.quadHolder.quad;
            break;
        }
        return ec;
    }

    @Override
    public final void onReady(final ImageAdView iav) {
        // Making the player a child lets the MOVIE branch of layoutViews find it and place it by
        // its zIndex.
        addView(iav);
        if (null != adLayout) {
            // adLayout may not have arrived yet.
            iav.setVideoLayout(findEndCard(adLayout));
            // Items can now be evaluated against the player's state, so the layout is redone with
            // the current size.
            layoutViews(iav.getCurrentPosition(), getWidth(), getHeight());
        }
    }
}
