package com.elvovia.ad;

import android.support.annotation.Nullable;

/**
 * A selected ad with its format and the pixel geometry it is shown in: the ad unit's size, the
 * movie's area in the unit, the movie's scaled size and the part of it that is shown.
 */
class AdInfo {
    final AdAssets cache;

    final ResourceSession ad;

    final FiveAdFormat format;

    final AdSize size;
    final AdRect position;
    final AdSize mediaSize;
    final AdRect cropArea;

    /**
     * This constructor always sets it to false: the ad is used up when shown and a player error
     * ends it.
     */
    final boolean canRecover;

    /**
     * Stays 0 until the ad is loaded and then shown; the beacons carry it.
     */
    long loadTime = 0;

    AdInfo(AdAssets cache, ResourceSession ad, FiveAdFormat format,
           AdSize size, AdRect position, AdSize mediaSize, AdRect cropArea) {
        this.cache = cache;
        this.ad = ad;
        this.format = format;
        this.size = size;
        this.position = position;
        this.mediaSize = mediaSize;
        this.cropArea = cropArea;
        this.canRecover = false;
    }

    static final class AdSize {
        final int width, height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * An offset (left, top) plus a size in pixels.
     */
    static final class AdRect {
        final int left, top, width, height;

        AdRect(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The corner buttons' settings of this ad's format, or null for the formats that have none.
     */
    @Nullable
    final Ad.AdContent.ViewConditions getButtonStyle(@Nullable final Ad.AdContent adContent) {
        if (adContent == null) {
            return null;
        }
        switch (format) {
            case INTERSTITIAL_LANDSCAPE:
                return adContent.actionBlock != null ? adContent.actionBlock.conditions : null;
            case INTERSTITIAL_PORTRAIT:
                return adContent.actionGroup != null ? adContent.actionGroup.conditions : null;
            case IN_FEED:
                return adContent.overlay != null ? adContent.overlay.conditions : null;
            case BOUNCE:
                return adContent.banner != null ? adContent.banner.conditions : null;
            case W320_H180:
                return adContent.endActions != null ? adContent.endActions.conditions : null;
            case W300_H250:
                return adContent.startActions != null ? adContent.startActions.conditions : null;
            default:
                return null;
        }
    }
}
