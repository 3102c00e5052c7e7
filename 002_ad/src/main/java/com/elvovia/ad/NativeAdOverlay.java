/*
 * Lays out the end-of-ad overlay: an optional image and a tap area placed in the player's content
 * container, plus corner control buttons in a separate overlay container. start() builds and adds
 * the views, destroy() removes them, and stop() does nothing. Areas from the last-frame metadata
 * are given in the ad's own size and are scaled to the movie's pixel size before use. Taps on the
 * tap area are passed to the session along with the player's current position.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

class NativeAdOverlay implements AdContainer {

    private static final String TAG = NativeAdOverlay.class.getName();

    private final Context context;

    // view properties
    private final SizedAd adUnit;
    private final AdPlayerView displayInfo;
    private final FrameLayout container;
    private final FrameLayout overlayContainer;

    // event dispatcher
    private final AdSession clickHandler;

    // ComponentViews
    @Nullable
    private ImageView imageView;
    @Nullable
    private View clickView;
    @Nullable
    private View topRightView;
    @Nullable
    private View topLeftView;
    @Nullable
    private FrameLayout bottomRightView;

    /**
     * Last-frame layout in ad coordinates; imageArea may be absent, and clickArea is read on every
     * start.
     */
    private final AdData.Config.LastFrame adMetadata;


    NativeAdOverlay(Context context,
                    SizedAd adUnit,
                    AdPlayerView displayInfo,
                    FrameLayout container,
                    FrameLayout overlayContainer,
                    AdSession clickHandler,
                    AdData.Config.LastFrame lastFrameMetadata) {
        this.context = context;
        this.adUnit = adUnit;
        this.displayInfo = displayInfo;
        this.container = container;
        this.overlayContainer = overlayContainer;
        this.clickHandler = clickHandler;
        this.adMetadata = lastFrameMetadata;
    }

    @Override
    public final void start() {
        // The image is drawn only when the ad has an image file path and the metadata gives an
        // image area.
        if (adUnit.ad.image != null && adUnit.ad.image.path != null && adMetadata.imageArea != null) {
            // image
            imageView = new ImageView(context);
            // size
            int width = adMetadata.imageArea.width * adUnit.movieSizePx.width / adUnit.ad.adSize.width;
            // Each value scales as value times movie pixels divided by ad size along its axis,
            // multiplying first so the integer division truncates once. For example, with ad
            // height 180 and movie height 360, an area height of 50 becomes 100.
            int height = adMetadata.imageArea.height * adUnit.movieSizePx.height / adUnit.ad.adSize.height;
            // positions
            int rel_x = adMetadata.imageArea.x * adUnit.movieSizePx.width / adUnit.ad.adSize.width;
            int rel_y = adMetadata.imageArea.y * adUnit.movieSizePx.height / adUnit.ad.adSize.height;
            // bitmap
            Bitmap b = BitmapFactory.decodeFile(adUnit.ad.image.path);
            imageView.setImageBitmap(b);

            // set layout params
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(width, height);
            // Placed by top and left margins from the container's top-left corner.
            imageParams.setMargins(rel_x, rel_y, 0, 0);
            container.addView(imageView, imageParams);

            // Setting a listener makes the image clickable, so taps on it are consumed and do
            // nothing instead of reaching views below.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        // The tap area is a plain View with no content, sized and placed with the same scaling. It
        // is added after the image, so it sits above the image where the two overlap.
        clickView = new View(context);
        int width = adMetadata.clickArea.width * adUnit.movieSizePx.width / adUnit.ad.adSize.width;
        int height = adMetadata.clickArea.height * adUnit.movieSizePx.height / adUnit.ad.adSize.height;
        // positions
        int rel_x = adMetadata.clickArea.x * adUnit.movieSizePx.width / adUnit.ad.adSize.width;
        int rel_y = adMetadata.clickArea.y * adUnit.movieSizePx.height / adUnit.ad.adSize.height;
        // layout params
        FrameLayout.LayoutParams clickParams = new FrameLayout.LayoutParams(width, height);
        clickParams.setMargins(rel_x, rel_y, 0 ,0);
        container.addView(clickView, clickParams);

        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the player's position at the moment of the tap.
                clickHandler.onClick3(displayInfo.getPosition());
            }
        });

        // May be null; topRightButton, topLeftButton and bottomRightButton are then all false, so
        // only the interstitial case can add a button.
        final AdData.Config.ControlButtonConfig controlConfig = this.adUnit.getCropArea(this.clickHandler.getCurrentCampaign());

        topRightView = ViewUtils.createTopRightView(context, displayInfo, clickHandler);
        topLeftView = ViewUtils.createTopLeftView(context, displayInfo, clickHandler);
        bottomRightView = ViewUtils.createBottomRightView(context, clickHandler);

        // Interstitial formats always get the top-right button, whatever the control config says.
        boolean interstitialTopRight = adUnit.adFormat == FiveAdFormat.INTERSTITIAL_LANDSCAPE || adUnit.adFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT;
        boolean topRightButton = controlConfig != null && (controlConfig.topRightShowType == AdData.Config.ShowType.AFTER_VIEW_THROUGH || controlConfig.topRightShowType == AdData.Config.ShowType.ALL_TIME);
        boolean topLeftButton = controlConfig != null && (controlConfig.topLeftShowType == AdData.Config.ShowType.AFTER_VIEW_THROUGH || controlConfig.topLeftShowType == AdData.Config.ShowType.ALL_TIME);
        boolean bottomRightButton = controlConfig != null && (controlConfig.bottomRightShowType == AdData.Config.ShowType.AFTER_VIEW_THROUGH || controlConfig.bottomRightShowType == AdData.Config.ShowType.ALL_TIME);

        if (interstitialTopRight || topRightButton) {
            // top right
            double scale = 0.09375;
            // Without a config the default scale applies: at a unit width of 640 px, 0.09375 gives
            // a 60 px button.
            if (controlConfig != null) {
                scale = controlConfig.topRightScale;
            }
            int size = (int) (adUnit.adUnitSizePx.width * scale);
            FrameLayout.LayoutParams params = ViewUtils.createLayoutParams(AdData.Config.InfoIconPosition.TOP_RIGHT, size, 0, adUnit.adUnitSizePx.width, adUnit.adUnitSizePx.height);
            overlayContainer.addView(topRightView, params);
        }

        // topLeftButton is true only when controlConfig is non-null, so reading its scale here
        // cannot hit null.
        if (topLeftButton) {
            // top left
            int size = (int) (adUnit.adUnitSizePx.width * controlConfig.topLeftScale);
            FrameLayout.LayoutParams params = ViewUtils.createLayoutParams(AdData.Config.InfoIconPosition.TOP_LEFT, size, 0, adUnit.adUnitSizePx.width, adUnit.adUnitSizePx.height);
            overlayContainer.addView(topLeftView, params);
        }

        if (bottomRightButton) {
            // bottom right
            int size = (int) (adUnit.adUnitSizePx.width * controlConfig.bottomRightScale);
            // Unlike the top buttons, this one is placed against the movie area's right and bottom
            // edges, that is its origin plus the movie size, rather than the whole unit.
            FrameLayout.LayoutParams params = ViewUtils.createLayoutParams(AdData.Config.InfoIconPosition.BOTTOM_RIGHT, size, 0, adUnit.movieUnitAreaPx.x + adUnit.movieSizePx.width, adUnit.movieUnitAreaPx.y + adUnit.movieSizePx.height);
            overlayContainer.addView(bottomRightView, params);
        }
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void destroy() {
        // Removes each view start() may have created; the image field stays null when no image was
        // built.
        ViewUtils.removeView(this.imageView);
        ViewUtils.removeView(this.clickView);
        ViewUtils.removeView(this.topRightView);
        ViewUtils.removeView(this.topLeftView);
        ViewUtils.removeView(this.bottomRightView);
    }

    @Override
    public final FrameLayout getContainer() {
        // Returns the bottom-right button's frame, not either container passed to the constructor.
        return this.bottomRightView;
    }

}
