/*
 * Progress bar built from two images: the primary stretched over the whole frame, and the
 * secondary stacked on top with a width that grows with playback. If either image cannot be
 * created, the view stays empty and ignores progress.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class ImagePairView extends FrameLayout implements PlaybackProgressListener {

    private final Ad.AdContent.EntryPair adData;

    private final ImageView baseImage;
    private final ImageView progressImage;

    ImagePairView(Context ctx, AdAssets cs, Ad.AdContent.EntryPair adData) {
        super(ctx);
        this.adData = adData;

        baseImage = ViewUtils.createImageView(ctx, cs, adData.primary);
        progressImage = ViewUtils.createImageView(ctx, cs, adData.secondary);
        if (baseImage == null || progressImage == null) {
            return;
        }
        baseImage.setScaleType(ImageView.ScaleType.FIT_XY);
        progressImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // 幅(width)のみ変えて、高さ(height)は変えないパラメータを渡す。
        addView(baseImage, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(progressImage, new LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onPlaybackProgress(int pos, int dur) {
        if (baseImage == null || progressImage == null) {
            return;
        }
        ViewGroup.LayoutParams params = progressImage.getLayoutParams();
        // The overlay width is the elapsed fraction of the view width: 2000 of 6000 ms on a 300 px
        // view gives 100 px. dur must be non-zero.
        params.width = getWidth() * pos / dur;
        progressImage.setLayoutParams(params);
    }
}
