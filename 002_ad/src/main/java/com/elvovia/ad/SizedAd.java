/*
 * Holds one ad with its format and the pixel geometry used to show it: ad unit size, movie unit
 * area, movie size and crop area of the movie. The four geometry fields stay mutable after
 * construction, while the ad and format are fixed. getCropArea picks, from the ad's content, the
 * control button config that matches adFormat.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

class SizedAd {
    private static String TAG = SizedAd.class.getName();

    final AdData ad;

    final FiveAdFormat adFormat;

    SizePx adUnitSizePx;
    AreaPx movieUnitAreaPx;
    SizePx movieSizePx;
    AreaPx cropAreaOfMoviePx;

    final boolean isContentDelivery;

    /**
     * Starts at 0; no code in this class changes it.
     */
    long impressionTimestampMs = 0;

    SizedAd(AdData ad, FiveAdFormat adFormat,
            SizePx adUnitSizePx,  AreaPx movieUnitAreaPx,
            SizePx movieSizePx, AreaPx cropAreaOfMoviePx) {
        this.ad = ad;
        this.adFormat = adFormat;
        this.adUnitSizePx = adUnitSizePx;
        this.movieUnitAreaPx = movieUnitAreaPx;
        this.movieSizePx = movieSizePx;
        this.cropAreaOfMoviePx = cropAreaOfMoviePx;
        // The only constructor sets this to false.
        this.isContentDelivery = false;
    }

    /**
     * Width and height in pixels, stored as given without checks.
     */
    static final class SizePx {
        final int width, height;

        SizePx(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "SizePx{" +
                    "width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    /**
     * Position x, y plus width and height in pixels, stored as given without checks.
     */
    static final class AreaPx {
        final int x, y, width, height;

        AreaPx(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "AreaPx{" +
                    "x=" + x +
                    ", y=" + y +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "SizedAd{" +
                "ad=" + ad +
                ", adFormat=" + adFormat +
                ", adUnitSizePx=" + adUnitSizePx +
                ", movieUnitAreaPx=" + movieUnitAreaPx +
                ", movieSizePx=" + movieSizePx +
                ", cropAreaOfMoviePx=" + cropAreaOfMoviePx +
                ", isContentDelivery=" + isContentDelivery +
                ", impressionTimestampMs=" + impressionTimestampMs +
                '}';
    }

    // 広告フォーマットに一致するクロップ設定情報(CropArea)を返す
    public @Nullable AdData.AdContent.ControlButtonConfig getCropArea(final @Nullable AdData.AdContent adContent) {
        // With no content there is no config to pick, so the result is null.
        if (adContent == null) {
            return null;
        }

        // Each format reads its own config; a missing config breaks to the final null, and
        // CUSTOM_LAYOUT is always null. For example, IN_FEED with a null inFeedConfig returns
        // null. A null adFormat makes the switch throw NullPointerException.
        switch (adFormat) {
            case INTERSTITIAL_LANDSCAPE:
                if (adContent.interstitialLandscapeConfig != null) {
                    return adContent.interstitialLandscapeConfig.controlButtonConfig;
                }
                break;
            case INTERSTITIAL_PORTRAIT:
                if (adContent.interstitialPortraitConfig != null) {
                    return adContent.interstitialPortraitConfig.controlButtonConfig;
                }
                break;
            case IN_FEED:
                if (adContent.inFeedConfig != null) {
                    return adContent.inFeedConfig.controlButtonConfig;
                }
                break;
            case BOUNCE:
                if (adContent.bounceConfig != null) {
                    return adContent.bounceConfig.controlButtonConfig;
                }
                break;
            case W320_H180:
                if (adContent.w320H180Config != null) {
                    return adContent.w320H180Config.controlButtonConfig;
                }
                break;
            case W300_H250:
                if (adContent.w300H250Config != null) {
                    return adContent.w300H250Config.controlButtonConfig;
                }
                break;
            case CUSTOM_LAYOUT:
                return null;
        }
        return null;
    }
}
