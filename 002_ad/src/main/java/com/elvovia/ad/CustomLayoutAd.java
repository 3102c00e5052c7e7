/*
 * Loads a custom-layout ad for one slot. It stops early if the view's loadAd check fails, then
 * asks the shared ad cache to select an ad for the CUSTOM_LAYOUT format and resolves that ad's
 * content for the slot. It then passes the render info built from both to setAdBundle. Selection
 * and lookup failures go to the view's onError and end the load.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;

import com.elvovia.ad.AdData.AdContent;

/**
 * Business logic for CustomLayout.
 */
final class CustomLayoutAd extends AdController {
    private static final String TAG = CustomLayoutView.class.getName();
    private static final FiveAdFormat format = FiveAdFormat.CUSTOM_LAYOUT;

    private final AdCache selector;

    /**
     * Constructor.
     *
     * @param customLayoutView corresponding {@link CustomLayoutView}.
     */
    public CustomLayoutAd(
            Context context,
            String slotId,
            CustomLayoutView customLayoutView,
            AdEnvironment environment) {
        super(context, slotId, customLayoutView, environment);
        // Kept from the environment so loadCustomLayout selects from the environment's ad cache.
        this.selector = environment.adCache;
    }

    /**
     * Returns the ad parameter.
     */
    public final String getParameter() {
        return adView.getCampaignTag();
    }

    /**
     * Load the ad.
     */
    public final void loadCustomLayout() {
        // When the view's loadAd returns false, nothing is selected and no error is reported.
        if (!adView.loadAd()) {
            return;
        }

        // check which ad to show
        AdSelection result = selector.selectAd(format, getSlotId());

        if (result.hasError()) {
            adView.onError(result.errorCode, 0, null);
            return;
        }

        AdData ad = result.ad;
        AdContent content = AdFinder.findAd(ad, getSlotId());
        // A null ad or unresolved content is reported as INTERNAL_ERROR, with a message naming the
        // format and slot.
        if (ad == null || content == null) {
            String msg =
                    TAG +
                    ": selectToShow(" + format + ", " + getSlotId() + ")" +
                    " chose ad" + ad +
                    ", but config is corrupted.";
            adView.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0, msg);
            return;
        }

        this.setAdBundle(eventBus.createMovieRenderInfo(ad, content));
    }

    /**
     * Returns the advertiser name.
     */
    @NonNull
    public final String getAdvertiserName() {
        // Falls back to an empty string, which keeps the @NonNull contract before a bundle exists
        // or when the ad has no advertiser name.
        if (adBundle != null && adBundle.ad != null && adBundle.ad.advertiserName != null) {
            return adBundle.ad.advertiserName;
        }
        return "";
    }
}
