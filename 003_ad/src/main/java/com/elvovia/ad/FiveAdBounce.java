/*
 * Builds a banner that slides down over a scrolling view. setTargetView must come before loadAd,
 * because loadAd throws without a target. loadAd picks a landscape creative, sizes a player plus a
 * text strip beneath it, and nests the shared container inside bounceLayout. Each scroll change
 * passed to onScrollChanged decides from the tracked distance whether the banner is reached, and
 * setBounceVisible then attaches and animates bounceLayout in the target's FrameLayout parent. A
 * FiveAdController subclass watches page callbacks and adds a clickable overlay built by
 * createLayout, removing it again on replay.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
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

/**
 * Bounce ad that slides in above a target view placed inside a FrameLayout.
 */
public class FiveAdBounce implements FiveAdInterface {

    /**
     * Prefixes the error message for a corrupted config in loadAd.
     */
    private static final String TAG = FiveAdBounce.class.getName();
    /**
     * Format passed both to configRepository.selectAd and to AdInfo in loadAd.
     */
    private static final FiveAdFormat FORMAT = FiveAdFormat.BOUNCE;

    private final Context context;
    /**
     * Player width in pixels; 0 makes loadAd derive it from the creative size and the screen
     * density.
     */
    private final int width;
    private final int topPadding;
    /**
     * Passed to ScrollTracker in setTargetView; the shorter constructors supply Integer.MAX_VALUE
     * / 10.
     */
    private final int threshold;
    /**
     * Created in setTargetView; onScrollChanged reads it only after checking that targetView is
     * set.
     */
    private ScrollTracker scrollTracker = null;
    private final AdSelector configRepository;
    private final AdCacheStore resourceLoader;
    private final AdAssets cacheManager;
    private final EventDispatcher tracker;
    private final DeviceInfo screenInfo;
    private final FiveAdController adController;
    /**
     * Shared with the controller and the renderer; createLayout results are added to it, and
     * loadAd nests it inside bounceLayout.
     */
    private final FrameLayout container;

    /**
     * Set in loadAd; the click handler falls back to position 0 while it is null.
     */
    @Nullable
    private AdOverlayView renderer;
    /**
     * Clickable overlay once built; while it is non-null the page hooks add no second copy, and
     * replay clears it so it can be rebuilt.
     */
    @Nullable
    private FrameLayout overlayLayout;

    /**
     * Outer banner, added lazily to the target's parent; whether it is GONE or VISIBLE decides if
     * setBounceVisible animates.
     */
    private final FrameLayout bounceLayout;
    @Nullable
    private FiveAdListener listener = null;
    private View targetView = null;
    /**
     * Set by destroy; afterwards setBounceVisible returns at once, so later scroll events cannot
     * re-attach the banner.
     */
    private boolean destroyed = false;
    /**
     * Whether the last scroll event counted as reached; it selects which distance test
     * onScrollChanged applies next.
     */
    private boolean inView = false;

    private final AnimationSet showAnimation;
    private final AnimationSet hideAnimation;

    /**
     * True while a show or hide animation runs; each set's end listener clears it, and a new start
     * clears a still-running animation first.
     */
    private final AtomicBoolean animating = new AtomicBoolean(false);

    /**
     * Per-size layout numbers in source-creative units; only W300_H250, W320_H180, W600_H500 and
     * W640_H360 are accepted, every other size throws IllegalArgumentException. The two larger
     * sizes get double the values of the two smaller ones.
     */
    static final class Metrics {
        static int getHorizontalMargin(AdSize movieSize) {
            switch (movieSize.sizeType) {
                case W180_H320:
                case W250_H300:
                    throw new IllegalArgumentException("MovieSize must be landscape");
                case W300_H250:
                    return 15;
                case W320_H180:
                    return 15;
                case W360_H640:
                    throw new IllegalArgumentException("MovieSize must be landscape");
                case W500_H600:
                    throw new IllegalArgumentException("MovieSize must be landscape");
                case W600_H500:
                    return 30;
                case W640_H360:
                    return 30;
                case FREE_SIZE:
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        static int getVerticalOffset(AdSize movieSize) {
            switch (movieSize.sizeType) {
                case W180_H320:
                case W250_H300:
                    throw new IllegalArgumentException("MovieSize must be landscape");
                case W300_H250:
                    return 10;
                case W320_H180:
                    return 10;
                case W360_H640:
                    throw new IllegalArgumentException("MovieSize must be landscape");
                case W500_H600:
                    throw new IllegalArgumentException("MovieSize must be landscape");
                case W600_H500:
                    return 20;
                case W640_H360:
                    return 20;
                case FREE_SIZE:
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        static int getTextSize(AdSize movieSize) {
            switch (movieSize.sizeType) {
                case W180_H320:
                case W250_H300:
                    throw new IllegalArgumentException("MovieSize must be landscape");
                case W300_H250:
                    return 50;
                case W320_H180:
                    return 50;
                case W360_H640:
                    throw new IllegalArgumentException("MovieSize must be landscape");
                case W500_H600:
                    throw new IllegalArgumentException("MovieSize must be landscape");
                case W600_H500:
                    return 100;
                case W640_H360:
                    return 100;
                case FREE_SIZE:
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        /**
         * Ratio of placed width to source width; 960 over 640 gives 1.5, which createLayout
         * multiplies into every text-strip measurement.
         */
        static double getScale(AdInfo adInfo) {
            return (double)adInfo.position.width / (double)adInfo.ad.source.size.width;
        }
    }


    /**
     * The shorter constructors default width to 0, top padding to 0 and the threshold to
     * Integer.MAX_VALUE / 10, and all of them use AppEnvironment's shared components.
     */
    public FiveAdBounce(final Context context, final String slotId) {
        this(context, slotId, 0);
    }

    public FiveAdBounce(final Context context, final String slotId, final int width) {
        this(context, slotId, width,  0);
    }

    public FiveAdBounce(final Context context, final String slotId, final int width, final int topPadding) {
        this(context, slotId, width, topPadding, Integer.MAX_VALUE / 10, AppEnvironment.getInstance().components);
    }

    public FiveAdBounce(final Context context, final String slotId, final int width, final int topPadding, final int threshold) {
        this(context, slotId, width, topPadding, threshold, AppEnvironment.getInstance().components);
    }

    /**
     * Wires collaborators from AdComponents and builds the controller subclass and both animation
     * sets; any Throwable is reported to ErrorReporter and rethrown, the same pattern the public
     * methods use.
     */
    private FiveAdBounce(final Context context, final String slotId, final int width, final int topPadding, final int threshold, final AdComponents components) {
        try {
            this.context = context;
            this.width = width;
            this.topPadding = topPadding;
            this.threshold = threshold;
            this.inView = false;
            this.container = new FrameLayout(this.context);
            this.bounceLayout = new FrameLayout(this.context);
            this.configRepository = components.adLoader;
            this.screenInfo = components.connectivityChecker;
            this.tracker = components.callbackHolder;
            this.resourceLoader = components.storage;
            this.cacheManager = components.executor;
            this.adController = new FiveAdController(context, slotId, container, components.adLoader, components.loader, components.adController, components.adPlayer, components.errorRef, components.receiverRegistered) {
                // Once a page index passes the redirect action's value, builds the clickable title
                // layout from the controller's sized ad and adds it to container.
                @Override
                public final void onPageStarted(int index) {
                    Ad.AdContent adContent = FiveAdBounce.this.adController.getCurrentAdInfo();
                    // Returns early, so super.onPageStarted is not reached when the creative has
                    // no banner action.
                    if (adContent == null || adContent.banner == null || adContent.banner.action == null) {
                        return;
                    }

                    Ad.AdContent.ActionInfo actionInfo = adContent.banner.action;
                    // With an action value of 3, pages 0 through 3 leave the layout alone and page
                    // 4 adds it.
                    if (actionInfo.type == Ad.AdContent.ActionType.REDIRECT && index > actionInfo.value) {
                        if (FiveAdBounce.this.overlayLayout == null) {
                            FiveAdBounce.this.overlayLayout = FiveAdBounce.this.createLayout(true, FiveAdBounce.this.adController.getSizedAd());
                            if (FiveAdBounce.this.overlayLayout != null) {
                                FiveAdBounce.this.container.addView(FiveAdBounce.this.overlayLayout);
                            }
                        }
                    }
                    super.onPageStarted(index);
                }

                // A cancelled page adds the overlay regardless of the redirect threshold, again
                // only if none exists yet.
                @Override
                public final void onPageCancelled(int index) {
                    if (FiveAdBounce.this.overlayLayout == null) {
                        FiveAdBounce.this.overlayLayout = FiveAdBounce.this.createLayout(true, FiveAdBounce.this.adController.getSizedAd());
                        if (FiveAdBounce.this.overlayLayout != null) {
                            FiveAdBounce.this.container.addView(FiveAdBounce.this.overlayLayout);
                        }
                    }
                    super.onPageCancelled(index);
                }

                // Removing and nulling the overlay lets the page hooks build a fresh one during
                // the replayed run.
                @Override
                final void replay(final int offset) {
                    ViewUtils.removeFromParent(FiveAdBounce.this.overlayLayout);
                    FiveAdBounce.this.overlayLayout = null;
                    super.replay(offset);
                }
            };

            // Show set: fades from 0 to 1 while sliding down from one own height above to rest,
            // both over 300 ms; AnimationSet(false) keeps each child's own interpolator.
            AlphaAnimation showFade = new AlphaAnimation(0f, 1f);
            showFade.setDuration(300);
            TranslateAnimation showSlide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
            showSlide.setDuration(300);
            this.showAnimation = new AnimationSet(false);
            this.showAnimation.addAnimation(showFade);
            this.showAnimation.addAnimation(showSlide);
            this.showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the flag here lets the next transition start without calling
                    // clearAnimation.
                    animating.set(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Hide set mirrors the show set: fades out while sliding up by its own height over 300
            // ms.
            AlphaAnimation hideAnimation = new AlphaAnimation(1f, 0f);
            hideAnimation.setDuration(300);
            TranslateAnimation hideTranslate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f);
            hideTranslate.setDuration(300);
            this.hideAnimation = new AnimationSet(false);
            this.hideAnimation.addAnimation(hideAnimation);
            this.hideAnimation.addAnimation(hideTranslate);
            this.hideAnimation.setAnimationListener(new AnimationSet.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating.set(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    @Override
    public FiveAdListener getListener() {
        return listener;
    }

    /**
     * The controller receives the listener wrapped in a CallbackDispatcher together with this ad;
     * getListener returns the unwrapped one.
     */
    @Override
    public void setListener(FiveAdListener listener) {
        try {
            this.listener = listener;
            this.adController.setListener(new CallbackDispatcher(this, this.listener));
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    @Override
    public String getSlotId() {
        return this.adController.slotId;
    }

    @Override
    public boolean isSoundEnabled() {
        return this.adController.soundEnabled.get();
    }

    @Override
    public void enableSound(boolean enable) {
        try {
            this.adController.toggleSound(enable);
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
        return adController.getLandingUrl();
    }

    /**
     * Does nothing unless adController.load() returns true. It then selects a creative, computes
     * sizes, and builds the renderer, the text layout and bounceLayout. Last, it reports the
     * AdInfo to the controller and attaches the renderer.
     */
    @Override
    public void loadAd() {
        try {
            if (adController.load()) {
                // Checked only after load() succeeds, so a missing target throws only when a load
                // actually proceeds.
                if (this.targetView == null) {
                    throw new IllegalStateException("please call setTargetView");
                }

                final Result<ResourceSession> result = configRepository.selectAd(FORMAT, getSlotId());
                // Selection failures go to the controller's error path instead of being thrown.
                if(!result.success) {
                    adController.onError(result.error, 0, null);
                    return;
                }

                final ResourceSession resource = result.value;
                final Ad.AdContent adContent = AdConfigUtils.findCreative(resource, getSlotId());
                // A selected ad with no matching creative or banner is reported as
                // ASSERTION_ERROR, with the slot and source in the message.
                if(resource == null || adContent == null || adContent.banner == null) {
                    adController.onError(AdErrorType.ASSERTION_ERROR, 0, TAG + ": selectToShow(" + FORMAT + ", " + getSlotId() + ") chose ad" + (resource != null ? resource.source : null) + ", but config is corrupted.");
                    return;
                }

                final AdSize adSize = resource.source.size;

                int playerWidth;
                // A fixed width wins. Otherwise each larger source maps to the smaller size of the
                // same shape (W640_H360 to W320_H180, W600_H500 to W300_H250, and likewise for
                // portrait), and that width is multiplied by screen density. FREE_SIZE keeps its
                // own size; anything else throws RuntimeException.
                if(this.width != 0) {
                    playerWidth = this.width;

                } else {
                    AdSize sized;
                    switch (adSize.sizeType) {
                        case FREE_SIZE: sized = adSize; break;
                        case W320_H180: sized = AdSize.fromSizeType(AdSize.SizeType.W320_H180); break; // 16:9
                        case W180_H320: sized = AdSize.fromSizeType(AdSize.SizeType.W180_H320); break; // 9:16
                        case W640_H360: sized = AdSize.fromSizeType(AdSize.SizeType.W320_H180); break;
                        case W360_H640: sized = AdSize.fromSizeType(AdSize.SizeType.W180_H320); break;
                        case W300_H250: sized = AdSize.fromSizeType(AdSize.SizeType.W300_H250); break; // 6:5
                        case W250_H300: sized = AdSize.fromSizeType(AdSize.SizeType.W250_H300); break; // 5:6
                        case W600_H500: sized = AdSize.fromSizeType(AdSize.SizeType.W300_H250); break;
                        case W500_H600: sized = AdSize.fromSizeType(AdSize.SizeType.W250_H300); break;
                        default: throw new RuntimeException("unsupported size: " + adSize);
                    }
                    playerWidth = (int)(sized.width * this.screenInfo.getDensity());
                }

                int containerWidth = playerWidth;
                // Heights keep the source aspect ratio in integer arithmetic; width 960 with a 640
                // by 360 source gives 960*360/640 = 540.
                int containerHeight = playerWidth * adSize.height / adSize.width;
                int playerHeight = playerWidth * adSize.height / adSize.width;
                // Adds room for the text strip: vertical offset plus text size, in source units,
                // scaled by playerHeight over source height. For 640 by 360 that is
                // (20+100)*540/360 = 180, so height is 720. Portrait sources throw here from
                // Metrics.
                int height = playerHeight + (Metrics.getVerticalOffset(adSize) + Metrics.getTextSize(adSize)) * playerHeight / adSize.height;

                AdInfo adInfo = new AdInfo(this.cacheManager, resource, FORMAT, new AdInfo.AdSize(containerWidth, height), new AdInfo.AdRect(0, 0, playerWidth, playerHeight), new AdInfo.AdSize(containerWidth, containerHeight), new AdInfo.AdRect(0, 0, containerWidth, containerHeight));

                // Playback Settings
                final ConfigResponse cacheConfig = this.configRepository.getCacheConfig();
                // Without a cached config, a default PlaybackSettings is used.
                final ConfigResponse.PlaybackSettings playbackSettings = cacheConfig != null ? cacheConfig.getSettingsFor(getSlotId()) : new ConfigResponse.PlaybackSettings();

                this.renderer = new AdOverlayView(this.context, this.resourceLoader, this.tracker, this.cacheManager, adInfo, playbackSettings, this.container, this.adController);

                // A redirect action with value 0 builds the clickable title layout right away and
                // keeps it as overlayLayout; otherwise the body layout is added and the page hooks
                // add the overlay later.
                boolean clickImage = adContent.banner.action != null && adContent.banner.action.type == Ad.AdContent.ActionType.REDIRECT && adContent.banner.action.value == 0;
                FrameLayout clickLayout = createLayout(clickImage, adInfo);
                // createLayout returns null when an entry or a valid image token is missing, and
                // then nothing is added.
                if (clickLayout != null) {
                    this.container.addView(clickLayout);
                    if (clickImage) {
                        this.overlayLayout = clickLayout;
                    }
                }

                bounceLayout.setPadding(0, this.topPadding, 0, 0);
                // Starting GONE makes the first setBounceVisible(true) run the show animation; the
                // layout spans the parent's width and wraps its content.
                bounceLayout.setVisibility(View.GONE);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                bounceLayout.setLayoutParams(layoutParams);
                // The banner's own colour string, when present, replaces this default.
                String backgroundColor = "cc000000";
                if (adContent.banner.packageName != null) {
                    backgroundColor = adContent.banner.packageName;
                }
                bounceLayout.setBackgroundColor(ViewUtils.parseColor(backgroundColor));

                int margin = this.screenInfo.dpToPx(16); // 16 dp margin
                // container gets the exact AdInfo size, centred horizontally, with that margin
                // above and below.
                FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(adInfo.size.width, adInfo.size.height);
                layoutParams1.setMargins(0, margin, 0, margin);
                layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
                this.bounceLayout.addView(this.container, layoutParams1);

                // The controller receives the loaded AdInfo before the renderer is attached to it.
                adController.onLoaded(adInfo);
                adController.attachAdView(this.renderer);
            }
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    public void setTargetView(final View targetView) {
        try {
            this.targetView = targetView;
            // Each new target replaces the tracker; the threshold stays the one set at
            // construction.
            this.scrollTracker = new ScrollTracker(this.targetView, this.threshold);
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    /**
     * Only the new vertical offset t is used; the other three arguments are ignored.
     */
    public void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        try {
            if (this.targetView == null) {
                throw new IllegalStateException("Please call setTargetView");
            }

            // In the error state the banner is hidden with animation, and no distance is checked.
            if (getState() == FiveAdState.ERROR) {
                setBounceVisible(false, true);
                return;
            }

            boolean reach = false;
            // A target that is not shown never counts as reached, so the banner hides.
            if (ViewUtils.isShown(this.targetView)) {
                // Before showing, the remaining distance must be 0 or less. With 20 dp remaining,
                // a hidden banner stays hidden but a shown one stays shown.
                int distance = this.scrollTracker.scroller.remaining(t, this.scrollTracker.threshold);
                // once shown, the bounce stays until the distance exceeds 30 dp
                if (!this.inView ? distance <= 0 : distance <= this.screenInfo.dpToPx(30)) {
                    reach = true;
                }
            }
            // Stored so that the next call uses the matching test.
            this.inView = reach;

            if (this.inView) {
                setBounceVisible(true, false);
            } else {
                setBounceVisible(false, true);
            }
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    /**
     * When visible, attaches bounceLayout if needed and animates only on a change from GONE. When
     * hidden with animation, animates only from VISIBLE; either way it ends GONE. Repeating the
     * same state starts no new animation.
     */
    private void setBounceVisible(final boolean visible, final boolean animation) {
        // すでにdestroyされている場合は処理しない
        if (this.destroyed) return;

        if(visible) {
            // The target's parent must be a FrameLayout or IllegalStateException is thrown; the
            // hide branch has no such check.
            ViewParent parent = this.targetView.getParent();
            if (parent != null && parent instanceof FrameLayout) {
                FrameLayout parentLayout = (FrameLayout) parent;
                if (this.bounceLayout.getParent() == null) {
                    parentLayout.addView(this.bounceLayout);
                }
                if(this.bounceLayout.getVisibility() == View.GONE) {
                    // A still-running animation is cleared before the new one starts; the flag
                    // stays true until the new one ends.
                    if (this.animating.getAndSet(true)) {
                        this.bounceLayout.clearAnimation();
                    }
                    this.bounceLayout.startAnimation(this.showAnimation);
                }
                this.bounceLayout.setVisibility(View.VISIBLE);
            } else {
                throw new IllegalStateException("Bounce view must be a child of FrameLayout.");
            }
        } else {
            if (animation) {
                if (this.bounceLayout.getVisibility() == View.VISIBLE) {
                    if (this.animating.getAndSet(true)) {
                        this.bounceLayout.clearAnimation();
                    }
                    this.bounceLayout.startAnimation(this.hideAnimation);
                }
            }

            this.bounceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Detaches bounceLayout and sets destroyed, after which all visibility changes are ignored.
     */
    public void destroy() {
        try {
            ViewUtils.removeFromParent(this.bounceLayout);
            this.destroyed = true;
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    /**
     * Builds a FrameLayout holding a cached image and a text strip below the video area.
     * clickImage selects the title entry, iconUrl as the text colour and a click listener.
     * Otherwise it uses the body entry and ctaText, with no listener. Returns null when adInfo,
     * the creative, the entry or a valid token is missing.
     */
    @Nullable
    private FrameLayout createLayout(boolean clickImage, @Nullable AdInfo adInfo) {
        if (adInfo == null) {
            return null;
        }
        Ad.AdContent adContent = AdConfigUtils.findCreative(adInfo.ad, getSlotId());
        if (adContent == null || adContent.banner == null) {
            return null;
        }

        Ad.AdContent.BannerInfo bannerInfo = adContent.banner;
        FrameLayout clickable = new FrameLayout(this.context);
        ImageView imageView = new ImageView(this.context);

        // clickImage属性でtokenの選択肢を変える
        Ad.AdSlotEntry entry;
        if (clickImage) {
            entry = adInfo.ad.findEntry(bannerInfo.title);
        } else {
            entry = adInfo.ad.findEntry(bannerInfo.body);
        }
        if (entry == null) {
            return null;
        }
        // tokenが無ければ何もしない
        String token = AdConfigUtils.getValidToken(this.cacheManager, entry);
        if (token == null) {
            return null;
        }

        // The token serves as the file path handed to BitmapFactory.decodeFile.
        final Bitmap image = BitmapFactory.decodeFile(token);
        imageView.setImageBitmap(image);
        clickable.addView(imageView);

        TextView textView = new TextView(this.context);
        textView.setText(bannerInfo.imageUrl);

        if (clickImage) {
            textView.setTextColor(ViewUtils.parseColor(bannerInfo.iconUrl));
        } else {
            textView.setTextColor(ViewUtils.parseColor(bannerInfo.ctaText));
        }
        // Text size in pixels is 0.4 of the scaled strip height; text 100 at scale 1.5 gives 60
        // px.
        int size = (int)(Metrics.getTextSize(adInfo.ad.source.size) * Metrics.getScale(adInfo) * 0.4);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        clickable.addView(textView);

        if (clickImage) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Sends the renderer's playback position with the click, or 0 before a
                        // renderer exists; errors are reported but not rethrown inside this
                        // callback.
                        FiveAdBounce.this.adController.onClick(renderer != null ? renderer.getCurrentPosition() : 0);
                    } catch (Throwable e) {
                        ErrorReporter.reportError(e);
                    }
                }
            });
        }

        // Strip width in source units: 300 for the smaller landscape sizes and 600 for the larger
        // ones; other sizes throw.
        int w;
        switch (adInfo.ad.source.size.sizeType) {
            case W320_H180: w = 300; break;
            case W640_H360: w = 600; break;
            case W300_H250: w = 300; break;
            case W600_H500: w = 600; break;
            default: throw new IllegalArgumentException("MovieSize must be landscape");
        }

        // At scale 1.5, a 640 by 360 source gives a strip of 900 by 150 px.
        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams((int)(w * Metrics.getScale(adInfo)), (int)(Metrics.getTextSize(adInfo.ad.source.size) * Metrics.getScale(adInfo)));

        // sizeに応じた計算式を必要とするパラメータ
        int left = (int)(Metrics.getHorizontalMargin(adInfo.ad.source.size) * Metrics.getScale(adInfo));
        // The top margin places the strip below the video plus the vertical offset: (360 + 20) *
        // 1.5 = 570 px. The side margins are 30 * 1.5 = 45 px.
        int top = (int)(((adInfo.ad.source.size).height + Metrics.getVerticalOffset(adInfo.ad.source.size)) * Metrics.getScale(adInfo));
        int right = (int)(Metrics.getHorizontalMargin(adInfo.ad.source.size) * Metrics.getScale(adInfo));
        // For each size the bottom margin equals getVerticalOffset; at scale 1.5 the larger sizes
        // give 30 px.
        int bottom;
        switch (adInfo.ad.source.size.sizeType) {
            case W320_H180: bottom = 10; break;
            case W640_H360: bottom = 20; break;
            case W300_H250: bottom = 10; break;
            case W600_H500: bottom = 20; break;
            default: throw new IllegalArgumentException("MovieSize must be landscape");
        }

        textLayoutParams.setMargins(left, top, right, (int)(bottom * Metrics.getScale(adInfo)));
        textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The params are set on the layout itself, so callers add it with a plain addView.
        clickable.setLayoutParams(textLayoutParams);

        return clickable;
    }
}
