/*
 * Builds GET URLs for four server endpoints: an ad request that lists creatives already held,
 * per-ad event beacons, error reports, and media user attribute uploads. Each method parses a
 * fixed host, sets a path, and appends query parameters drawn from DeviceInfo, FiveAdConfig,
 * LocationProvider and its own arguments. The methods share only fields that are assigned once in
 * the constructor. Every URL carries the device id from getAdvertisingInfo under ty and the
 * package name under s. Each method returns the Uri.Builder's string form rather than JSON.
 */
package com.elvovia.ad;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Builds Uri from given parameters.
class AdUrlBuilder implements AdRequestEncoder {
    private static final String TAG = AdUrlBuilder.class.toString();

    private final Context context;
    private final FiveAdConfig appConfig;
    private final DeviceInfo deviceInfo;
    private final LocationProvider locationProvider;

    public AdUrlBuilder(Context context, FiveAdConfig appConfig, DeviceInfo deviceInfo, LocationProvider locationProvider) {
        this.context = context;
        this.appConfig = appConfig;
        this.deviceInfo = deviceInfo;
        this.locationProvider = locationProvider;
    }

    /**
     * Joins each id as campaignId-campaignVersion-creativeId, separated by commas, with no
     * trailing comma. For example, ids (12,3,7) and (5,1,9) give "12-3-7,5-1-9", and an empty
     * collection gives "".
     */
    private static String buildCreativeCodes(Collection<CcId> ccIds) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (CcId ccId : ccIds) {
            if (first) {
                first = false;
            } else {
                builder.append(",");
            }
            builder.append(ccId.campaignId);
            builder.append("-");
            builder.append(ccId.campaignVersion);
            builder.append("-");
            builder.append(ccId.creativeId);
        }
        return builder.toString();
    }

    /**
     * Builds the ad request URL on the ad host under path ad; the cc parameter tells the server
     * which creatives are already present.
     */
    @Override
    public final String toJsonArray(Collection<CcId> ccIds) {
        AdId idfa = deviceInfo.getAdvertisingInfo();
        Uri.Builder builder = Uri.parse("https://ad2.adserver.example").buildUpon();
        builder.path("ad");
        builder.appendQueryParameter("sv", "20180113");
        builder.appendQueryParameter("pv", deviceInfo.getAppVersion());
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("dv", deviceInfo.getOsVersion());
        builder.appendQueryParameter("hw", deviceInfo.getDeviceModel());
        builder.appendQueryParameter("cr", deviceInfo.getSimOperator());
        // getNetworkType returns null when neither wifi nor mobile is connected, or when it fails,
        // so wf is left out rather than sent empty.
        String networkType = deviceInfo.getNetworkType();
        if (networkType != null) {
            builder.appendQueryParameter("wf", networkType);
        }
        builder.appendQueryParameter("s", context.getPackageName());
        builder.appendQueryParameter("i", appConfig.appId);
        builder.appendQueryParameter("sw", String.valueOf(deviceInfo.getScreenWidth()));
        builder.appendQueryParameter("sh", String.valueOf(deviceInfo.getScreenHeight()));
        // Locale.US keeps the decimal point a dot on every device locale; a density of 2.0 is sent
        // as "2.000".
        builder.appendQueryParameter("dpr", String.valueOf(String.format(Locale.US, "%.3f", deviceInfo.getDensity())));
        // A comma is prepended before each code and the first character is cut off, so the codes 1
        // and 3 give "1,3". The formats must not be empty, because substring(1) on an empty string
        // throws.
        StringBuilder af = new StringBuilder();
        for (FiveAdFormat format : appConfig.formats) {
            af.append(',');
            af.append(format.getCode());
        }
        builder.appendQueryParameter("af", af.toString().substring(1));
        builder.appendQueryParameter("cc", buildCreativeCodes(ccIds));
        builder.appendQueryParameter("v", String.format(Locale.US, "%.3f", deviceInfo.getVolumeRatio()));
        builder.appendQueryParameter("ty", idfa.udid);
        // rt is the wall-clock time in milliseconds when the URL is built, so two requests built
        // at different times differ in this value.
        long rt = System.currentTimeMillis();
        builder.appendQueryParameter("rt", String.valueOf(rt));
        // nt is only added when the advertising id reports limited ad tracking; the fallback UUID
        // id always has this flag false.
        if (idfa.dontTrack) {
            builder.appendQueryParameter("nt", "1");
        }
        builder.appendQueryParameter("l", Locale.getDefault().toString());
        // Coordinates are sent only when the provider has a location, and are written with
        // String.valueOf at full double precision.
        Location location = locationProvider.getLocation();
        if (location != null) {
            builder.appendQueryParameter("la", String.valueOf(location.getLatitude()));
            builder.appendQueryParameter("lo", String.valueOf(location.getLongitude()));
        }
        if (appConfig.isTest) {
            builder.appendQueryParameter("test", "1");
        }
        // States that match none of the four cases leave the moat parameter out entirely.
        switch (MoatTracker.getState()) {
            case LogLevel.NONE:
            case LogLevel.DISABLED:
                builder.appendQueryParameter("moat", "0");
                break;
            case LogLevel.ENABLED:
                builder.appendQueryParameter("moat", "1");
                break;
            case LogLevel.ACTIVE:
                builder.appendQueryParameter("moat", "2");
                break;
        }
        return builder.toString();
    }

    /**
     * Builds an event beacon on the bc2 host under the caller's path, identifying the ad by its
     * token, type and campaign/creative triple.
     */
    @Override
    public final String buildRequestJson(String path, Ad ad, FiveAdFormat af, String slotId, long creativePlayTime, boolean soundEnabled, int position, @Nullable Map<String, String> extra) {
        String appPackageId = context.getPackageName();
        Uri.Builder builder = Uri.parse("https://bc2.adserver.example").buildUpon();
        builder.path(path);
        builder.appendQueryParameter("sv", "20180113");
        builder.appendQueryParameter("pv", deviceInfo.getAppVersion());
        builder.appendQueryParameter("t", ad.token);
        builder.appendQueryParameter("at", String.valueOf(ad.adType));
        builder.appendQueryParameter("a", String.valueOf(ad.ccId.campaignId));
        builder.appendQueryParameter("av", String.valueOf(ad.ccId.campaignVersion));
        builder.appendQueryParameter("c", String.valueOf(ad.ccId.creativeId));
        builder.appendQueryParameter("af", String.valueOf(af.getCode()));
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("ty", deviceInfo.getAdvertisingInfo().udid);
        builder.appendQueryParameter("s", appPackageId);
        builder.appendQueryParameter("i", appConfig.appId);
        builder.appendQueryParameter("sl", slotId);
        // With sound disabled, the volume is sent as "0.000" whatever the device volume is.
        double currentVolume = 0;
        if (soundEnabled) {
            currentVolume = deviceInfo.getVolumeRatio();
        }
        builder.appendQueryParameter("v", String.format(Locale.US, "%.3f", currentVolume));
        builder.appendQueryParameter("pt", String.valueOf(position));
        builder.appendQueryParameter("it", String.valueOf(creativePlayTime));
        // Extra pairs come after the fixed parameters, so a key that repeats one of them appears
        // twice in the query rather than replacing it. Uri.Builder encodes keys and values.
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        return builder.toString();
    }

    /**
     * Builds an error report on the bc2 host under path err. Each nullable argument contributes
     * its parameters only when present, so a report with only an error code still carries the
     * device and app fields.
     */
    @Override
    public final String buildErrorJson(@Nullable String slotId, FiveAdListener.ErrorCode errorCode,
            @Nullable Ad ad, @Nullable FiveAdFormat format, @Nullable Long playbackTime, @Nullable Integer position) {
        String appPackageId = context.getPackageName();
        Uri.Builder builder = Uri.parse("https://bc2.adserver.example").buildUpon();
        builder.path("err");
        // c holds the error code here, so the creative id further down goes under cr instead of c.
        builder.appendQueryParameter("c", String.valueOf(errorCode.toInt()));
        builder.appendQueryParameter("sv", "20180113");
        builder.appendQueryParameter("pv", deviceInfo.getAppVersion());
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("ty", deviceInfo.getAdvertisingInfo().udid);
        builder.appendQueryParameter("s", appPackageId);
        builder.appendQueryParameter("i", appConfig.appId);
        if (slotId != null) {
            builder.appendQueryParameter("sl", slotId);
        }
        builder.appendQueryParameter("v", String.format(Locale.US, "%.3f", deviceInfo.getVolumeRatio()));
        if (ad != null) {
            builder.appendQueryParameter("t", ad.token);
            builder.appendQueryParameter("at", String.valueOf(ad.adType));
            builder.appendQueryParameter("a", String.valueOf(ad.ccId.campaignId));
            builder.appendQueryParameter("av", String.valueOf(ad.ccId.campaignVersion));
            builder.appendQueryParameter("cr", String.valueOf(ad.ccId.creativeId));
        }
        if (format != null) {
            builder.appendQueryParameter("af", String.valueOf(format.getCode()));
        }
        if (position != null) {
            builder.appendQueryParameter("pt", String.valueOf(position));
        }
        if (playbackTime != null) {
            builder.appendQueryParameter("it", String.valueOf(playbackTime));
        }

        return builder.toString();
    }

    /**
     * Builds the attribute upload URL on the data host under path mua.
     */
    @Override
    public final String toAttributesJson(List<FiveAd.MediaUserAttribute> attributes) {

        String appPackageId = context.getPackageName();
        Uri.Builder builder = Uri.parse("https://data.adserver.example").buildUpon();
        builder.path("mua");
        builder.appendQueryParameter("sv", "20180113");
        builder.appendQueryParameter("pv", deviceInfo.getAppVersion());
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("ty", deviceInfo.getAdvertisingInfo().udid);
        builder.appendQueryParameter("s", appPackageId);
        builder.appendQueryParameter("i", appConfig.appId);
        // Attributes become indexed pairs in list order: two attributes give k0, v0, k1 and v1. An
        // empty list adds no pairs.
        for (int i = 0; i < attributes.size(); ++i) {
            builder.appendQueryParameter("k" + String.valueOf(i), attributes.get(i).key);
            builder.appendQueryParameter("v" + String.valueOf(i), attributes.get(i).value);
        }

        return builder.toString();
    }
}
