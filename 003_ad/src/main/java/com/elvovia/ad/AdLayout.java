/*
 * Builds an ad's views when start runs. If a cached image token exists and the spec has a start
 * rectangle, it adds a static image scaled from spec coordinates to the ad's real position. It
 * always adds a click cover that passes the current playback position to the controller. Up to
 * three corner controls go on the overlay, chosen by ad format and button display conditions. stop
 * does nothing and release detaches every view.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.Ad.AdContent;

/**
 * 広告におけるレイアウト要素 (画像、クリックカバー、四隅のボタン) を組み立てる。
 */
class AdLayout implements AdHost {
    private static final String LOG_TAG = AdLayout.class.getName();

    private final Context context;
    private final AdAssets cache;
    private final AdInfo adInfo;
    private final AdOverlayView session;
    private final FrameLayout rootLayout;
    private final FrameLayout overlayLayout;
    private final FiveAdController clickHandler;
    private final AdContent.SizeSpec layoutSpec;

    @Nullable
    private ImageView imageView;
    @Nullable
    private View clickView;
    @Nullable
    private View topRightButton;
    @Nullable
    private View topLeftButton;
    @Nullable
    private FrameLayout bottomRightLayout;

    AdLayout(Context context, AdAssets cache, AdInfo adInfo, AdOverlayView session, FrameLayout rootLayout, FrameLayout overlayLayout, FiveAdController clickHandler, AdContent.SizeSpec layoutSpec) {
        this.context = context;
        this.cache = cache;
        this.adInfo = adInfo;
        this.session = session;
        this.rootLayout = rootLayout;
        this.overlayLayout = overlayLayout;
        this.clickHandler = clickHandler;
        this.layoutSpec = layoutSpec;
    }

    /**
     * No-op: views stay attached until release.
     */
    @Override
    public final void stop() {
    }

    @Override
    public final void start() {
        Ad ad = adInfo.ad.source;

        // Set up static image.
        String staticImageToken;
        // The token is passed to BitmapFactory.decodeFile, so it is a file path; a null token
        // skips the image entirely.
        if ((staticImageToken = AdConfigUtils.getValidToken(cache, ad.tertiaryUrl)) != null) {
            if (layoutSpec.startRect != null) {
                imageView = new ImageView(context);

                // Spec coordinates scale to real pixels by multiplying before integer division,
                // e.g. right 160, position width 640, spec width 320 gives 160*640/320 = 320.
                // right and bottom are used directly as width and height. A spec width or height
                // of 0 throws ArithmeticException.
                int adjustedWidth = layoutSpec.startRect.right * adInfo.position.width / layoutSpec.width;
                int adjustedHeight = layoutSpec.startRect.bottom * adInfo.position.height / layoutSpec.height;
                int adjustedLeftMargin = layoutSpec.startRect.left * adInfo.position.width / layoutSpec.width;
                int adjustedTopMargin = layoutSpec.startRect.top * adInfo.position.height / layoutSpec.height;

                // decodeFile returns null when the file cannot be decoded, and the view then shows
                // no image.
                Bitmap bmp = BitmapFactory.decodeFile(staticImageToken);
                imageView.setImageBitmap(bmp);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(adjustedWidth, adjustedHeight);
                lp.setMargins(adjustedLeftMargin, adjustedTopMargin, 0, 0);
                rootLayout.addView(imageView, lp);

                // Setting any listener makes the view clickable, so taps on the image are consumed
                // here.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }

        // Set up click cover
        clickView = new View(context);
        {
            // endRect is scaled the same way as startRect but without a null check, so it must be
            // set.
            int adjustedWidth = layoutSpec.endRect.right * adInfo.position.width / layoutSpec.width;
            int adjustedHeight = layoutSpec.endRect.bottom * adInfo.position.height / layoutSpec.height;
            int adjustedLeftMargin = layoutSpec.endRect.left * adInfo.position.width / layoutSpec.width;
            int adjustedTopMargin = layoutSpec.endRect.top * adInfo.position.height / layoutSpec.height;

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(adjustedWidth, adjustedHeight);

            lp.setMargins(adjustedLeftMargin, adjustedTopMargin, 0, 0);
            rootLayout.addView(clickView, lp);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Throwable is caught so a controller failure is reported instead of escaping
                    // into the UI thread's click dispatch.
                    try {
                        AdLayout.this.clickHandler.onClick(session.getCurrentPosition());
                    } catch (Throwable e) {
                        ErrorReporter.reportError(e);
                    }
                }
            });
        }

        AdContent.ViewConditions buttonStyle = adInfo.getButtonStyle(clickHandler.getCurrentAdInfo());
        // All three corner views are created even when conditions below leave them unattached.
        topRightButton = ViewUtils.createTopRightView(context, session, clickHandler);
        topLeftButton = ViewUtils.createTopLeftView(context, session, clickHandler);
        bottomRightLayout = ViewUtils.createBottomRightLayout(context, clickHandler);

        // Interstitial formats get the top-right button whatever the button style says.
        boolean showSkipButton = (adInfo.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE || adInfo.format == FiveAdFormat.INTERSTITIAL_PORTRAIT);
        boolean enableTopRight = buttonStyle != null && (buttonStyle.startCondition == AdContent.DisplayCondition.AFTER_VIEW_THROUGH || buttonStyle.startCondition == AdContent.DisplayCondition.ALL_TIME);
        boolean enableTopLeft = buttonStyle != null && (buttonStyle.pauseCondition == AdContent.DisplayCondition.AFTER_VIEW_THROUGH || buttonStyle.pauseCondition == AdContent.DisplayCondition.ALL_TIME);
        boolean enableBottomRight = buttonStyle != null && (buttonStyle.endCondition == AdContent.DisplayCondition.AFTER_VIEW_THROUGH || buttonStyle.endCondition == AdContent.DisplayCondition.ALL_TIME);

        // Add top-right, top-left, and bottom right buttons
        if (showSkipButton || enableTopRight) {
            // Default width is 3/32 of the ad width, e.g. 320 px gives 30 px; a non-null style
            // replaces it with startRatio.
            double skipButtonWidthRatio = 0.09375; // 3/32
            if (buttonStyle != null)
                skipButtonWidthRatio = buttonStyle.startRatio;
            overlayLayout.addView(topRightButton, ViewUtils.createLayoutParams(AdContent.CornerPosition.TOP_RIGHT, (int) ((double) adInfo.size.width * skipButtonWidthRatio), 0, adInfo.size.width, adInfo.size.height));
        }
        if (enableTopLeft) {
            // enableTopLeft is only true when buttonStyle is non-null, so this dereference cannot
            // hit null.
            int inset = (int) ((double) adInfo.size.width * buttonStyle.pauseRatio);
            overlayLayout.addView(topLeftButton, ViewUtils.createLayoutParams(AdContent.CornerPosition.TOP_LEFT, inset, 0, adInfo.size.width, adInfo.size.height));
        }
        if (enableBottomRight) {
            int inset = (int) ((double) adInfo.size.width * buttonStyle.endRatio);
            // Unlike the other corners, this one is placed against the ad's right and bottom edges
            // (left + width, top + height) rather than adInfo.size.
            overlayLayout.addView(bottomRightLayout, ViewUtils.createLayoutParams(AdContent.CornerPosition.BOTTOM_RIGHT, inset, 0, adInfo.position.left + adInfo.position.width, adInfo.position.top + adInfo.position.height));
        }
    }

    @Override
    public final void release() {
        // imageView stays null when no token or start rectangle existed, and every field is null
        // if start never ran.
        ViewUtils.removeFromParent(imageView);
        ViewUtils.removeFromParent(clickView);
        ViewUtils.removeFromParent(topRightButton);
        ViewUtils.removeFromParent(topLeftButton);
        ViewUtils.removeFromParent(bottomRightLayout);
    }

    @Override
    public final FrameLayout getLayout() {
        // Returns the bottom-right container, which is null until start has run.
        return bottomRightLayout;
    }
}
