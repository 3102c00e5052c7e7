/*
 * Builds a slide-down overlay ("bounce") that shows a landscape video ad and an end card over a
 * scrolling screen while the user scrolls a target view. The flow is setTargetView, then loadAd,
 * then onScrollChanged on each scroll. loadAd sizes the ad, builds the player, end card and
 * overlay, and hands them to the AdSession. onScrollChanged decides visibility from the target
 * view's scroll position, and updateVisibility attaches the overlay and animates it in or out.
 * Playback callbacks on the AdSession subclass add or remove the view-through end card through
 * createBounceLayout, sharing the endCardLayout field.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class FiveAdBounce implements FiveAdInterface {
    private static final String CLASS_NAME = FiveAdBounce.class.getName();
    private static final FiveAdFormat format = FiveAdFormat.BOUNCE;
    private final int width; // fixed width (px)
    private final int topPadding; // top padding (px)
    /**
     * Passed to the ScrollHelper built in setTargetView; it is not used for layout.
     */
    private final int screenHeight;
    private final Context context;
    @Nullable
    private AdPlayerView bounceView;
    @Nullable
    private FiveAdListener listener = null;
    private final DeviceInfo screenInfo;
    private final AdCache adSelector;
    private final AdSession adView;
    /**
     * Holds the player view and end card layouts; loadAd sizes it to the ad unit and places it
     * inside bounceLayout.
     */
    private final FrameLayout adContainer;

    /**
     * The overlay that slides in; added to the target view's parent on first show and removed from
     * its parent by destroy.
     */
    private final FrameLayout bounceLayout;
    @Nullable
    private FrameLayout endCardLayout;
    private ScrollHelper scrollTracker = null;
    private View targetView = null;
    private boolean destroyed = false;
    /**
     * Last computed visibility; onScrollChanged uses it to pick the appear or stay threshold.
     */
    private boolean bounceVisible = false;
    // true during bounce appear/disappear animation
    private final AtomicBoolean animating = new AtomicBoolean(false);

    /**
     * Both animation sets are built once in the constructor and reused for every transition.
     */
    private final AnimationSet showAnimation;
    private final AnimationSet hideAnimation;

    /**
     * Base-pixel layout constants for the four landscape size types; any other size type throws
     * IllegalArgumentException, so the end card layout only supports these.
     */
    static final class BounceMetrics {
        /**
         * Ratio of the rendered movie width to the ad's base width, e.g. 960 px over a 640 base
         * gives 1.5; every end card dimension is multiplied by it.
         */
        static double getScale(SizedAd sizedAd) {
            return (double) sizedAd.movieSizePx.width / sizedAd.ad.size.width;
        }

        /**
         * Height of the end card strip in base pixels before scaling.
         */
        static int getSlideDistance(AdSize size) {
            switch (size.sizeType) {
                case W300_H250:
                case W320_H180:
                    return 50;
                case W600_H500:
                case W640_H360:
                    return 100;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        static int getTopMargin(AdSize size) {
            switch (size.sizeType) {
                case W300_H250:
                case W320_H180:
                    return 10;
                case W600_H500:
                case W640_H360:
                    return 20;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        static int getSideMargin(AdSize size) {
            switch (size.sizeType) {
                case W300_H250:
                case W320_H180:
                    return 15;
                case W600_H500:
                case W640_H360:
                    return 30;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }
    }

    public FiveAdBounce(Context context, String slotId) {
        this(context, slotId, 0);
    }

    /**
     * A width of 0 makes loadAd derive the width from the ad's size type and the screen density.
     */
    public FiveAdBounce(Context context, String slotId, int width) {
        this(context, slotId, width, 0);
    }

    public FiveAdBounce(Context context, String slotId, int width, int topPadding) {
        // Delegates with a fixed screenHeight value and the environment taken from the AdManager
        // singleton.
        this(context, slotId, width, topPadding, 214748364,
                AdManager.getInstance().environment);
    }

    /**
     * @param context      your activity
     * @param slotId       5 slot id
     * @param topPadding   padding between top of the AdView and top of the advertisement
     * @param width        fixed width (px)
     * @param screenHeight screen height used to track the scroll position of the target view
     */
    public FiveAdBounce(Context context, String slotId, int width, int topPadding, int screenHeight) {
        this(context, slotId, width, topPadding, screenHeight, AdManager.getInstance().environment);
    }

    private FiveAdBounce(Context context, String slotId, int width, int topPadding, int screenHeight,
                         AdEnvironment env) {
        this.context = context;
        this.width = width;
        this.topPadding = topPadding;
        this.screenHeight = screenHeight;
        bounceVisible = false;
        adContainer = new FrameLayout(this.context);
        bounceLayout = new FrameLayout(this.context);
        adSelector = env.adSelector;
        screenInfo = env.screenInfo;
        // Subclass of AdSession whose playback callbacks add or remove the view-through end card
        // and then call the base behaviour.
        adView = new AdSession(this.context, slotId, adContainer, env.adSelector,
                env.requestSender, env.adCache, env.eventBus, env.viewabilityTracker) {
            // On each progress update, once a REDIRECT countdown's seconds value is passed, the
            // view-through end card is built if none exists yet.
            @Override
            public final void onUpdate2(int currentPosition) {
                AdData.AdContent content = adView.getCurrentCampaign();
                if (content == null || content.endCard == null ||
                        content.endCard.countdown == null) {
                    return;
                }
                AdData.AdContent.CountdownInfo countdown = content.endCard.countdown;
                if (countdown.action == AdData.AdContent.PlaybackAction.REDIRECT &&
                        currentPosition > countdown.seconds) {
                    // The null check stops repeated updates from stacking duplicate layouts; if
                    // creation returns null, the next update tries again.
                    if (endCardLayout == null) {
                        endCardLayout = createBounceLayout(true, adView.getSizedAd());
                        if (endCardLayout != null) {
                            adContainer.addView(endCardLayout);
                        }
                    }

                }
                super.onUpdate2(currentPosition);
            }

            // A completed view always ensures the view-through end card is present, even without a
            // countdown.
            @Override
            public final void onViewThrough2(int currentPosition) {
                if (endCardLayout == null) {
                    endCardLayout = createBounceLayout(true, adView.getSizedAd());
                    if (endCardLayout != null) {
                        adContainer.addView(endCardLayout);
                    }
                }
                super.onViewThrough2(currentPosition);
            }

            // Removing and nulling the card lets the next view-through or passed countdown build a
            // fresh one.
            @Override
            public final void onReplay2(int currentPosition) {
                ViewUtils.removeFromParent(endCardLayout);
                endCardLayout = null;
                super.onReplay2(currentPosition);
            }


        };

        // sliding down
        this.showAnimation = new AnimationSet(false);
        // Fades in from 0 to 1 while sliding down from one own height above to its place, both
        // over 300 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(300);
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(300);
        showAnimation.addAnimation(alphaAnimation);
        showAnimation.addAnimation(translateAnimation);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the flag here tells updateVisibility that no animation needs cancelling
                // before the next one.
                animating.set(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
        // sliding up
        this.hideAnimation = new AnimationSet(false);
        // Reverse of the show animation: fades out while sliding up by one own height over 300 ms.
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(1, 0);
        alphaAnimation2.setDuration(300);
        TranslateAnimation translateAnimation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1);
        translateAnimation2.setDuration(300);

        hideAnimation.addAnimation(alphaAnimation2);
        hideAnimation.addAnimation(translateAnimation2);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating.set(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
    }

    @Override
    public FiveAdListener getListener() {
        return this.listener;
    }

    @Override
    public void setListener(FiveAdListener listener) {
        this.listener = listener;
        // Session events are wrapped so the listener receives this object as the source; calling
        // again replaces the earlier wrapper.
        this.adView.setListener(new AdEventForwarder(this, this.listener));
    }

    @Override
    public String getSlotId() {
        return this.adView.slotId;
    }

    @Override
    public boolean isSoundEnabled() {
        return this.adView.soundEnabled.get();
    }

    @Override
    public void enableSound(boolean enable) {
        this.adView.setSoundEnabled(enable);
    }

    @Override
    public FiveAdState getState() {
        return this.adView.getState();
    }

    @Override
    public String getAdParameter() {
        return this.adView.getCampaignTag();
    }

    @Override
    public void loadAd() {
        // If the session's loadAd returns false, nothing further is done.
        if (!this.adView.loadAd()) {
            return;
        }
        // setTargetView must be called before loadAd, but this check runs only after the session
        // accepts the load.
        if (this.targetView == null) {
            throw new IllegalStateException("please call setTargetView");
        }
        AdSelection result = this.adSelector.selectAd(format, getSlotId());
        // Selection errors go to the session's error path and no views are built.
        if (result.isError()) {
            this.adView.onError(result.errorCode, 0, null);
            return;
        }
        AdData ad = result.ad;
        AdData.AdContent content = AdFinder.findAd(ad, getSlotId());
        // An ad without an end card falls through to the INTERNAL_ERROR report at the end.
        if (ad != null && content != null && (content.endCard != null)) {
            int viewWidth = width;
            // With width 0, each size type maps to its smaller base size, e.g. W640_H360 and
            // W320_H180 both map to W320_H180; FREE_SIZE keeps its own size.
            if (width == 0) {
                AdSize defaultSize = ad.size;
                AdSize movieSize;
                switch (defaultSize.sizeType) {
                    case W180_H320:
                    case W360_H640:
                        movieSize = AdSize.fromSizeType(AdSize.SizeType.W180_H320);
                        break;
                    case W250_H300:
                    case W500_H600:
                        movieSize = AdSize.fromSizeType(AdSize.SizeType.W250_H300);
                        break;
                    case W300_H250:
                    case W600_H500:
                        movieSize = AdSize.fromSizeType(AdSize.SizeType.W300_H250);
                        break;
                    case W320_H180:
                    case W640_H360:
                        movieSize = AdSize.fromSizeType(AdSize.SizeType.W320_H180);
                        break;
                    case FREE_SIZE:
                        movieSize = defaultSize;
                        break;
                    default:
                        throw new RuntimeException("unsupported size: " + defaultSize);
                }
                // Base width times density; e.g. a base width of 320 at density 2 gives 640 px.
                viewWidth = (int) (movieSize.width * screenInfo.getDensity());
            }


            // adUnitSize == ad view size
            // the movie will fit in adUnitSize in the landscape orientation
            int origMovieSizePxWidth = ad.size.width;
            int origMovieSizePxHeight = ad.size.height;

            int adUnitSizePxWidth = viewWidth;
            int sizedMovieSizePxWidth = viewWidth;
            // Multiplying before dividing keeps integer precision; e.g. viewWidth 640 for a
            // 640x360 ad gives height 640*360/640 = 360.
            int sizedMovieSizePxHeight = viewWidth * origMovieSizePxHeight / origMovieSizePxWidth;

            int movieSizePxWidth = sizedMovieSizePxWidth;
            int movieSizePxHeight = sizedMovieSizePxWidth * origMovieSizePxHeight / origMovieSizePxWidth;

            // extra room below the movie for the end card
            int adUnitSizePxHeight = sizedMovieSizePxHeight +
                    ((BounceMetrics.getTopMargin(ad.size) + BounceMetrics.getSlideDistance(ad.size)) *
                            sizedMovieSizePxHeight / origMovieSizePxHeight);

            // For a 640x360 ad at viewWidth 640, the movie area is 640x360 and the ad unit
            // 640x480, whose extra 120 is top margin 20 plus slide distance 100, scaled by
            // 360/360, leaving room for the end card below the movie.
            SizedAd sizedAd = new SizedAd(ad, format,
                    new SizedAd.SizePx(adUnitSizePxWidth, adUnitSizePxHeight),
                    new SizedAd.AreaPx(0, 0, sizedMovieSizePxWidth, sizedMovieSizePxHeight),
                    new SizedAd.SizePx(movieSizePxWidth, movieSizePxHeight),
                    new SizedAd.AreaPx(0, 0, movieSizePxWidth, movieSizePxHeight));
            this.bounceView = new AdPlayerView(this.context, sizedAd, null, adContainer, this.adView);
            // A REDIRECT countdown of 0 seconds counts as already viewed through, so the
            // view-through card is shown from the start.
            boolean autoReward = content.endCard.countdown != null &&
                    content.endCard.countdown.action == AdData.AdContent.PlaybackAction.REDIRECT &&
                    content.endCard.countdown.seconds == 0;
            // The view-through layout is stored in endCardLayout, so a later view-through or passed
            // countdown does not add its own layout as well.
            FrameLayout newBounceLayout = createBounceLayout(autoReward, sizedAd);
            // The plain card is added but not stored, so a later view-through adds the
            // view-through card next to it.
            if (newBounceLayout != null) {
                adContainer.addView(newBounceLayout);
                if (autoReward) {
                    this.endCardLayout = newBounceLayout;
                }
            }

            // The overlay starts hidden; updateVisibility makes it visible and animates it.
            bounceLayout.setPadding(0, this.topPadding, 0, 0);
            bounceLayout.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParam =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.gravity = Gravity.CENTER_HORIZONTAL;
            bounceLayout.setLayoutParams(layoutParam);
            // Falls back to a fixed default color string when the end card gives no background
            // color.
            String backgroundColor = (content.endCard.backgroundColor != null) ? content.endCard.backgroundColor : "cc000000";
            bounceLayout.setBackgroundColor(ViewUtils.parseColor(backgroundColor));

            // Adds 16 dp above and below the ad unit inside the overlay.
            int padding = screenInfo.dpToPx(16);
            FrameLayout.LayoutParams adContainerParam = new FrameLayout.LayoutParams(sizedAd.adUnitSizePx.width, sizedAd.adUnitSizePx.height);
            adContainerParam.setMargins(0, padding, 0, padding);
            adContainerParam.gravity = Gravity.CENTER_HORIZONTAL;
            this.bounceLayout.addView(this.adContainer, adContainerParam);

            // The session receives the sized ad before the player view is attached to it.
            this.adView.onAdLoaded(sizedAd);
            this.adView.attachAd(this.bounceView);
            return;
        }
        // Reached when the ad, its content or its end card is missing.
        this.adView.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                CLASS_NAME + ": selectToShow(" + format + ", " + getSlotId() +
                        ") chose ad" + ad + ", but config is corrupted.");
    }

    public void destroy() {
        // Setting destroyed stops updateVisibility from adding the overlay back on later scrolls.
        ViewUtils.removeFromParent(this.bounceLayout);
        destroyed = true;
    }

    /**
     * @param v The target view whose scroll position decides when the bounce view appears.
     */
    public void setTargetView(View v) {
        this.targetView = v;
        // A new ScrollHelper is built on each call, so only the latest target view is tracked.
        this.scrollTracker = new ScrollHelper(v, this.screenHeight);
    }

    /**
     * update the advertisement visibility. this must be called when the user scrolls the ScrollView.
     */
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Throws before anything else when setTargetView was never called.
        if (this.targetView == null) {
            throw new IllegalStateException("Please call setTargetView");
        }
        // In the ERROR state the overlay is only hidden and bounceVisible is left unchanged.
        if (this.getState() == FiveAdState.ERROR) {
            updateVisibility(false, true);
            return;
        }
        // A target view that is not shown always hides the overlay.
        boolean isTargetHidden = ViewUtils.isShown(this.targetView) == false;
        boolean bounceVisible = false;
        if (!isTargetHidden) {
            // Hysteresis: if dpToPx(30) is 90, a hidden overlay with remaining 50 stays hidden
            // until remaining reaches 0, while a shown one stays at 50 and hides above 90.
            int remaining = this.scrollTracker.calculator.calculate(t, this.scrollTracker.screenHeight);
            if (this.bounceVisible == false) {
                // not shown yet: appear once nothing of the target view remains
                bounceVisible = remaining <= 0;
            } else {
                // already shown: stay while within 30 dp
                bounceVisible = remaining <= this.screenInfo.dpToPx(30);
            }
        }
        this.bounceVisible = bounceVisible;
        if (this.bounceVisible) {
            updateVisibility(true, false);
        } else {
            updateVisibility(false, true);
        }
    }

    private void updateVisibility(boolean show, boolean hide) {
        // After destroy no visibility change is made, including hiding.
        if (destroyed) {
            // all ads are destroyed, can't show any advertisement inside this object.
            return;
        }
        if (show) {
            // The overlay is added as a sibling of the target view, so the target's parent must be
            // a FrameLayout, otherwise IllegalStateException.
            ViewParent parent = targetView.getParent();
            if (parent == null || parent instanceof FrameLayout == false) {
                throw new IllegalStateException("Bounce view must be a child of FrameLayout.");
            }
            FrameLayout parentLayout = (FrameLayout) parent;
            // The overlay is added only once; later shows reuse the attached view.
            if (bounceLayout.getParent() == null) {
                parentLayout.addView(bounceLayout);
            }
            // The animation runs only on a hidden-to-visible change; if one is still running, per
            // the flag, it is cleared before starting.
            if (bounceLayout.getVisibility() == View.GONE) {
                // play appear animation
                if (this.animating.getAndSet(true)) {
                    bounceLayout.clearAnimation();
                }
                bounceLayout.startAnimation(this.showAnimation);
            }
            bounceLayout.setVisibility(View.VISIBLE);
        } else if (hide) {
            // Mirrors the show path: the hide animation runs only when the overlay was visible.
            if (bounceLayout.getVisibility() == View.VISIBLE) {
                // play disappear animation
                if (this.animating.getAndSet(true)) {
                    bounceLayout.clearAnimation();
                }
                bounceLayout.startAnimation(this.hideAnimation);
            }
            // Visibility is set on each call, whether or not an animation started.
            bounceLayout.setVisibility(View.GONE);
        }

    }

    @Nullable
    private FrameLayout createBounceLayout(boolean playReward, @Nullable SizedAd sizedAd) {
        if (sizedAd == null) {
            return null;
        }
        AdData.AdContent content = AdFinder.findAd(sizedAd.ad, getSlotId());
        if (content == null || content.endCard == null) {
            return null;
        }
        AdData.AdContent.EndCard endCard = content.endCard;
        FrameLayout endCardLayout = new FrameLayout(context);
        ImageView imageView = new ImageView(context);
        // The view-through card uses its own image id and text color; the plain card uses the
        // ordinary ones.
        AdData.AdResource resource = sizedAd.ad.findResource(playReward ? endCard.viewThroughImageId : endCard.imageId);
        if (resource == null) {
            return null;
        }
        // The image is decoded from the cached resource file each time a card is built.
        imageView.setImageBitmap(BitmapFactory.decodeFile(resource.filePath));
        endCardLayout.addView(imageView);

        TextView textView = new TextView(context);
        textView.setText(endCard.text);
        if (playReward) {
            textView.setTextColor(ViewUtils.parseColor(endCard.viewThroughTextColor));
        } else {
            textView.setTextColor(ViewUtils.parseColor(endCard.textColor));
        }
        // Text size is 40% of the scaled strip height, e.g. 100 * 1.5 * 0.40 = 60 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((double) BounceMetrics.getSlideDistance(sizedAd.ad.size) *
                BounceMetrics.getScale(sizedAd) * 0.40));
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        endCardLayout.addView(textView);

        // Only the view-through card reacts to clicks, reporting the player's current position.
        if (playReward) {
            imageView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FiveAdBounce.this.adView.onClick3(FiveAdBounce.this.bounceView != null
                                    ? FiveAdBounce.this.bounceView.getPosition() : 0);
                        }
                    });
        }

        // Base width of the end card image for each landscape size type, scaled below like the
        // other dimensions.
        int movieWidth;
        switch (sizedAd.ad.size.sizeType) {
            case W300_H250:
                movieWidth = 300;
                break;
            case W600_H500:
                movieWidth = 600;
                break;
            case W320_H180:
                movieWidth = 300;
                break;
            case W640_H360:
                movieWidth = 600;
                break;
            default:
                throw new IllegalArgumentException("MovieSize must be landscape");
        }

        // The card is the scaled image width by the scaled strip height, e.g. 600x100 px at scale
        // 1.
        FrameLayout.LayoutParams imageViewParam = new FrameLayout.LayoutParams(
                (int) ((double) movieWidth * BounceMetrics.getScale(sizedAd)),
                (int) ((double) BounceMetrics.getSlideDistance(sizedAd.ad.size)
                        * BounceMetrics.getScale(sizedAd))
        );
        int leftMargin = (int) ((double) BounceMetrics.getSideMargin(sizedAd.ad.size)
                * BounceMetrics.getScale(sizedAd));
        // Places the card below the movie: with a 360 base height, top margin 20 and scale 1, it
        // starts 380 px from the top.
        int topMargin = (int) ((double) (sizedAd.ad.size.height + BounceMetrics.getTopMargin(sizedAd.ad.size))
                * BounceMetrics.getScale(sizedAd));
        int rightMargin = (int) ((double) BounceMetrics.getSideMargin(sizedAd.ad.size)
                * BounceMetrics.getScale(sizedAd));
        int bottomMargin;
        switch (sizedAd.ad.size.sizeType) {
            case W300_H250:
                bottomMargin = 10;
                break;
            case W600_H500:
                bottomMargin = 20;
                break;
            case W320_H180:
                bottomMargin = 10;
                break;
            case W640_H360:
                bottomMargin = 20;
                break;
            default:
                throw new IllegalArgumentException("MovieSize must be landscape");
        }
        imageViewParam.setMargins(
                leftMargin,
                topMargin,
                rightMargin,
                (int) ((double) bottomMargin * BounceMetrics.getScale(sizedAd))
        );
        imageViewParam.gravity = Gravity.CENTER_HORIZONTAL;
        endCardLayout.setLayoutParams(imageViewParam);
        return endCardLayout;
    }
}
