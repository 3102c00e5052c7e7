/*
 * Custom-layout ad that shows either an ad already held by the AdSelector or one requested for it,
 * and exposes the shown ad's text fields. Both paths first ask the controller to start a load and
 * stop if it refuses. They then check that the configuration has a creative for this slot, build
 * an AdInfo from it and pass it to showAd, with the network path flagged as such. Errors go to the
 * controller's reportError at position 0, and click, replay and close forward to the controller.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;

class CustomLayoutAdView extends BaseAdView {

    private static final String TAG = CustomLayoutAdView.class.getName();

    private static final FiveAdFormat AD_FORMAT = FiveAdFormat.CUSTOM_LAYOUT;

    /**
     * Source of ad configurations; it is the components' adLoader.
     */
    private final @NonNull AdSelector adConfig;

    CustomLayoutAdView(@NonNull final Context context, @NonNull String placementId,
                       @NonNull AdView adView, @NonNull AdComponents components) {
        super(context, placementId, adView, components);
        this.adConfig = components.adLoader;
    }

    final void showSelectedAd() {
        // startLoad decides whether a load may begin; when it returns false nothing else happens.
        if (!adPlayer.startLoad())
            return;
        // 読み込んだ広告の情報が存在するかチェックします。
        Result<ResourceSession> result = adConfig.selectAd(AD_FORMAT, getAdKey());
        // A failed selection is reported with the error the selector returned.
        if (!result.success) {
            adPlayer.reportError(result.error, 0, null);
            return;
        }
        ResourceSession cfg = result.value;
        // 適切な広告のタイプの解決を行います。
        Ad.AdContent creative = AdConfigUtils.findCreative(cfg, getAdKey());
        if (cfg == null || creative == null) {
            adPlayer.reportError(AdErrorType.ASSERTION_ERROR, 0, TAG +
                    ": selectToShow(" + AD_FORMAT + ", " + getAdKey() + ") chose ad" + cfg +
                    ", but config is corrupted.");
            return;
        }
        AdInfo adResponse = AdView.createAdView(adResource, cfg);
        // False marks the ad as not freshly fetched from the network.
        showAd(adResponse, false);
    }

    final @NonNull String getPlacementId() {
        // Returns the controller's getTargetUrl value.
        return adPlayer.getTargetUrl();
    }

    final void loadAd() {

        if (!adPlayer.startLoad())
            return;

        // The listener runs once the request finishes. A loaded configuration goes through the
        // same creative check as showSelectedAd and is shown with fromNetwork true.
        adConfig.requestAd(adResources, AD_FORMAT, getAdKey(), new AdLoadListener() {
            @Override public void onAdLoaded(@NonNull final ResourceSession cfg) {
                Ad.AdContent creative = AdConfigUtils.findCreative(cfg, getAdKey());
                if (cfg == null || creative == null) {
                    adPlayer.reportError(AdErrorType.ASSERTION_ERROR, 0, TAG +
                            ": selectToShow(" + AD_FORMAT + ", " + getAdKey() + ") chose ad" + cfg +
                            ", but config is corrupted.");
                    return;
                }
                AdInfo adResponse = AdView.createAdView(adResource, cfg);
                showAd(adResponse, true);
            }

            @Override public void onError(AdErrorType error) {
                adPlayer.reportError(error, 0, null);
            }
        });
    }

    final @NonNull String getTitle() {
        // Returns the source title, or an empty string when the response, ad, source or title is
        // null, as it is before any ad is shown. The three getters below follow the same rule for
        // vendor, campaign and channel.
        return (adResponse != null && adResponse.ad != null &&
                adResponse.ad.source != null && adResponse.ad.source.title != null) ?
                adResponse.ad.source.title : "";
    }

    final void click() {
        // Uses the position of the player the controller still references, or 0 once that
        // reference is cleared.
        final ImageAdView instance = adPlayer.playerRef.get();
        adPlayer.onClick2(instance != null ? instance.getCurrentPosition() : 0);
    }

    final void replay() {
        adPlayer.restoreAd();
    }

    final void close() {
        // As click(): position 0 once the player reference is cleared.
        final ImageAdView instance = adPlayer.playerRef.get();
        adPlayer.onClose2(instance != null ? instance.getCurrentPosition() : 0);
    }

    final @NonNull String getCallToAction() {
        return (adResponse != null && adResponse.ad != null &&
                adResponse.ad.source != null && adResponse.ad.source.vendor != null) ?
                adResponse.ad.source.vendor : "";
    }

    final @NonNull String getDescription() {
        return (adResponse != null && adResponse.ad != null &&
                adResponse.ad.source != null && adResponse.ad.source.campaign != null) ?
                adResponse.ad.source.campaign : "";
    }

    final @NonNull String getAdvertiserName() {
        return (adResponse != null && adResponse.ad != null &&
                adResponse.ad.source != null && adResponse.ad.source.channel != null) ?
                adResponse.ad.source.channel : "";
    }
}
