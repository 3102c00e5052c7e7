/*
 * Builds the URLs the ad client sends to its servers: ad payload fetch, slot check, event report,
 * error report, user attributes and the log base. Each builder starts from a fixed base through
 * atServer, which lets a system property swap in another scheme and authority. It then sets an
 * endpoint path and appends query parameters taken from the device info, the config, the current
 * location and the MOAT status. The only shared state is the final fields set in the constructor.
 * Each call reads device info, location and the clock afresh, so two calls can yield different
 * URLs, and no call order is required.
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

// concrete class for performing the work defined by the AdUrlBuilder interface
class AdUrlBuilder2 implements AdUrlBuilder {
    /**
     * Only keeps references; device values, location and locale are fetched on every build call,
     * not cached here.
     */
    AdUrlBuilder2(Context context, FiveAdConfig config,
                  DeviceInfo deviceInfo, LocationSource locationProvider, Placeholder trackingInfo) {
        this.context = context;
        this.config = config;
        this.deviceInfo = deviceInfo;
        this.locationProvider = locationProvider;
        this.trackingInfo = trackingInfo;
    }

    /**
     * Each id becomes campaignId-campaignVersion-creativeId, and ids are joined by commas, e.g.
     * (10,2,7) and (11,1,3) give "10-2-7,11-1-3"; an empty collection gives "".
     */
    private static String joinAdInfos(Collection<CcId> adInfos) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (CcId adInfo : adInfos) {
            // The first flag puts commas only between items, so there is no leading or trailing
            // comma.
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(adInfo.campaignId).append("-").append(adInfo.campaignVersion).append("-").append(adInfo.creativeId);
        }
        return sb.toString();
    }

    /**
     * The ad fetch URL at path "ad" sends the common params, screen metrics, every configured
     * format and the already-held creative ids in "cc".
     */
    @Override
    public final String buildPayload(Collection<CcId> adInfos) {
        RequestKey rk = deviceInfo.getAdvertisingInfo();

        Uri.Builder ub = atServer(PAYLOAD_URL_BASE);
        ub.path("ad");

        fillCommonRequestParams(ub);

        ub.appendQueryParameter("sw", "" + deviceInfo.getScreenWidth());
        ub.appendQueryParameter("sh", "" + deviceInfo.getScreenHeight());
        // Locale.US with three decimals keeps a point as the separator whatever the device locale,
        // e.g. density 2.625 gives "2.625" and 3 gives "3.000".
        ub.appendQueryParameter("dpr", "" + String.format(Locale.US, "%.3f", deviceInfo.getDensity()));
        // Each code is written with a leading comma, then substring(1) drops the first one, e.g.
        // codes 1 and 3 give ",1,3" and then "1,3"; config.formats must be non-empty, since
        // substring(1) on "" throws StringIndexOutOfBoundsException.
        StringBuilder afs = new StringBuilder();
        for (FiveAdFormat format : config.formats) {
            afs.append(',').append(format.getCode());
        }
        ub.appendQueryParameter("af", afs.toString().substring(1));
        ub.appendQueryParameter("cc", joinAdInfos(adInfos));
        ub.appendQueryParameter("v", String.format(Locale.US, "%.3f", deviceInfo.getVolumeRatio()));
        ub.appendQueryParameter("ty", rk.name);
        // Wall-clock milliseconds at build time, so repeated calls never give identical URLs
        // unless made in the same millisecond.
        ub.appendQueryParameter("rt", "" + System.currentTimeMillis());
        // "nt" is left out entirely when the flag is false rather than sent as "0".
        if (rk.flag) {
            ub.appendQueryParameter("nt", "1");
        }
        // This endpoint takes the locale from Locale.toString(), e.g. "ja_JP", while
        // buildRequestUrl uses deviceInfo.getLocale().
        ub.appendQueryParameter("l", Locale.getDefault().toString());

        // Latitude and longitude are sent together only when a location is available; with none,
        // both are omitted.
        Location location = locationProvider.getLocation();
        if (location != null) {
            ub.appendQueryParameter("la", "" + location.getLatitude());
            ub.appendQueryParameter("lo", "" + location.getLongitude());
        }

        if (config.isTest) {
            ub.appendQueryParameter("test", "1");
        }

        // STATUS_1 and STATUS_2 both map to "0", STATUS_3 to "1" and STATUS_4 to "2"; any other
        // status matches no case and adds no "moat" parameter.
        switch (MoatBridge.getStatus()) {
            case MoatStatus.STATUS_1:
            case MoatStatus.STATUS_2:
                ub.appendQueryParameter("moat", "0");
                break;
            case MoatStatus.STATUS_3:
                ub.appendQueryParameter("moat", "1");
                break;
            case MoatStatus.STATUS_4:
                ub.appendQueryParameter("moat", "2");
                break;
        }

        return ub.toString();
    }

    /**
     * The check URL at path "chk" repeats the device parameters of the payload URL but sends one
     * format code, the slot id and the state of each listed ad.
     */
    @Override
    public final String buildRequestUrl(String slotId, FiveAdFormat requestFormat, List<Pair> ads) {
        RequestKey rk = deviceInfo.getAdvertisingInfo();

        Uri.Builder ub = atServer(REQUEST_URL_BASE);
        ub.path("chk");

        fillCommonRequestParams(ub);

        ub.appendQueryParameter("sw", "" + deviceInfo.getScreenWidth());
        ub.appendQueryParameter("sh", "" + deviceInfo.getScreenHeight());
        ub.appendQueryParameter("dpr", "" + String.format(Locale.US, "%.3f", deviceInfo.getDensity()));
        ub.appendQueryParameter("v", String.format(Locale.US, "%.3f", deviceInfo.getVolumeRatio()));
        ub.appendQueryParameter("ty", rk.name);
        ub.appendQueryParameter("rt", "" + System.currentTimeMillis());
        if (rk.flag) {
            ub.appendQueryParameter("nt", "1");
        }
        ub.appendQueryParameter("l", deviceInfo.getLocale());

        Location location = locationProvider.getLocation();
        if (location != null) {
            ub.appendQueryParameter("la", "" + location.getLatitude());
            ub.appendQueryParameter("lo", "" + location.getLongitude());
        }

        if (config.isTest) {
            ub.appendQueryParameter("test", "1");
        }

        switch (MoatBridge.getStatus()) {
            case MoatStatus.STATUS_1:
            case MoatStatus.STATUS_2:
                ub.appendQueryParameter("moat", "0");
                break;
            case MoatStatus.STATUS_3:
                ub.appendQueryParameter("moat", "1");
                break;
            case MoatStatus.STATUS_4:
                ub.appendQueryParameter("moat", "2");
                break;
        }


        ub.appendQueryParameter("sl", slotId);

        ub.appendQueryParameter("af", Integer.toString(requestFormat.getCode()));

        // Each ad becomes six dot-separated fields,
        // campaignId.campaignVersion.creativeId.type.state.adId, and ads are comma-separated; an
        // empty list still sends "ads" with an empty value.
        StringBuilder adsParam = new StringBuilder();
        for (int i = 0; i < ads.size(); i++) {
            if (i != 0) {
                adsParam.append(",");
            }
            Pair ad = ads.get(i);
            adsParam.append(ad.key.attributes.campaignId);
            adsParam.append(".");
            adsParam.append(ad.key.attributes.campaignVersion);
            adsParam.append(".");
            adsParam.append(ad.key.attributes.creativeId);
            adsParam.append(".");
            adsParam.append(ad.key.type);
            adsParam.append(".");
            adsParam.append(ad.value.state);
            adsParam.append(".");
            adsParam.append(ad.key.adId);
        }
        ub.appendQueryParameter("ads", adsParam.toString());

        return ub.toString();
    }

    /**
     * The event report URL goes on the report server at a path the caller chooses; the ad's
     * identity comes from adConfig.source, and "ld" is a signature derived from the request id and
     * the current advertising info.
     */
    @Override
    public final String buildAdUrl(String path, ResourceSession adConfig, FiveAdFormat format,
                                   RequestId adRequestId, String slotId, long currentTime,
                                   boolean instl, int ldt, boolean check, @Nullable Map<String, String> extras) {
        String packageName = context.getPackageName();
        Uri.Builder ub = atServer(REPORT_URL_BASE);
        ub.path(path);

        ub.appendQueryParameter("sv", SCHEMA_VERSION);
        ub.appendQueryParameter("pv", deviceInfo.getAppVersion());
        ub.appendQueryParameter("t", adConfig.source.adId);
        ub.appendQueryParameter("at", "" + adConfig.source.type);
        ub.appendQueryParameter("a", "" + adConfig.source.attributes.campaignId);
        ub.appendQueryParameter("av", "" + adConfig.source.attributes.campaignVersion);
        ub.appendQueryParameter("c", "" + adConfig.source.attributes.creativeId);
        ub.appendQueryParameter("af", "" + format.getCode());
        ub.appendQueryParameter("dt", "Android");
        ub.appendQueryParameter("ty", deviceInfo.getAdvertisingInfo().name);
        ub.appendQueryParameter("s", packageName);
        ub.appendQueryParameter("i", config.appId);
        ub.appendQueryParameter("ld", adRequestId.computeSignature(deviceInfo.getAdvertisingInfo()));
        ub.appendQueryParameter("sl", slotId);
        // Volume is reported only when instl is true; otherwise the value is always "0.000".
        ub.appendQueryParameter("v", String.format(Locale.US,
                "%.3f", instl ? deviceInfo.getVolumeRatio() : 0.0));
        ub.appendQueryParameter("pt", String.valueOf(ldt));
        ub.appendQueryParameter("it", String.valueOf(currentTime));
        if (check) {
            ub.appendQueryParameter("chk", "1");
        }
        // "ext" is added only when the source carries a note.
        if (adConfig.source.note != null) {
            ub.appendQueryParameter("ext", "" + adConfig.source.note);
        }
        // Extras are appended last, and appendQueryParameter adds rather than replaces, so an
        // extras key such as "sl" ends up twice in the query.
        if (extras != null) {
            for (Map.Entry<String, String> e : extras.entrySet()) {
                ub.appendQueryParameter(e.getKey(), e.getValue());
            }
        }

        return ub.toString();
    }

    /**
     * Only errorType is required; each null argument just leaves its parameters out, so the URL
     * can be as small as the fixed identity fields.
     */
    @Override
    public final String buildErrorUrl(@Nullable RequestId requestId, @Nullable String slotId, AdErrorType errorType,
                                      @Nullable ResourceSession adConfig, @Nullable FiveAdFormat format, @Nullable Long currentTime,
                                      @Nullable Integer loopCnt, @Nullable Boolean isIns) {
        String packageName = context.getPackageName();
        Uri.Builder ub = atServer(REPORT_URL_BASE);
        ub.path("err");
        // "c" carries the grouped code from AdErrorType.getErrorCode, and "dc" carries the
        // detailed code of this error type.
        ub.appendQueryParameter("c", "" + AdErrorType.getErrorCode(errorType).toInt());
        ub.appendQueryParameter("dc", "" + errorType.code);
        ub.appendQueryParameter("sv", SCHEMA_VERSION);
        ub.appendQueryParameter("pv", deviceInfo.getAppVersion());
        ub.appendQueryParameter("dt", "Android");
        ub.appendQueryParameter("ty", deviceInfo.getAdvertisingInfo().name);
        ub.appendQueryParameter("s", packageName);
        ub.appendQueryParameter("i", config.appId);
        if (requestId != null) {
            ub.appendQueryParameter("ld", requestId.computeSignature(deviceInfo.getAdvertisingInfo()));
        }
        if (slotId != null) {
            ub.appendQueryParameter("sl", slotId);
        }
        ub.appendQueryParameter("v", String.format(Locale.US, "%.3f", deviceInfo.getVolumeRatio()));
        if (adConfig != null) {
            ub.appendQueryParameter("t", adConfig.source.adId);
            ub.appendQueryParameter("at", "" + adConfig.source.type);
            ub.appendQueryParameter("a", "" + adConfig.source.attributes.campaignId);
            ub.appendQueryParameter("av", "" + adConfig.source.attributes.campaignVersion);
            // The creative id goes under "cr" here, where buildAdUrl uses "c", because "c" already
            // holds the error code.
            ub.appendQueryParameter("cr", "" + adConfig.source.attributes.creativeId);
        }
        if (format != null) {
            ub.appendQueryParameter("af", "" + format.getCode());
        }
        if (loopCnt != null) {
            ub.appendQueryParameter("pt", String.valueOf(loopCnt));
        }
        if (currentTime != null) {
            ub.appendQueryParameter("it", String.valueOf(currentTime));
        }
        // A null isIns counts as false; the null check comes first so that unboxing cannot throw.
        if (isIns != null && isIns) {
            ub.appendQueryParameter("chk", "1");
        }

        return ub.toString();
    }

    /**
     * The "/ander" path of the base is kept even when the server property replaces scheme and
     * host.
     */
    @Override
    public final String getBaseUrl() {
        return atServer(BASE_URL).toString();
    }

    /**
     * Attributes are sent as indexed pairs in list order, e.g. two attributes give k0, v0, k1, v1;
     * an empty list sends only the identity fields.
     */
    @Override
    public final String buildUserAttributes(List<FiveAd.MediaUserAttribute> userAttributes) {
        String packageName = context.getPackageName();
        Uri.Builder ub = atServer(USER_ATTRIBUTES_URL_BASE);
        ub.path("mua");

        ub.appendQueryParameter("sv", SCHEMA_VERSION);
        ub.appendQueryParameter("pv", deviceInfo.getAppVersion());
        ub.appendQueryParameter("dt", "Android");
        ub.appendQueryParameter("ty", deviceInfo.getAdvertisingInfo().name);
        ub.appendQueryParameter("s", packageName);
        ub.appendQueryParameter("i", config.appId);

        for (int i = 0; i < userAttributes.size(); ++i) {
            ub.appendQueryParameter("k" + i, userAttributes.get(i).key);
            ub.appendQueryParameter("v" + i, userAttributes.get(i).value);
        }

        return ub.toString();
    }

    // Starts a URL on the given base, or on the server the "com.elvovia.ad.server" setting names
    // (scheme, host and port, e.g. a server on this machine), keeping the base's path.
    private static Uri.Builder atServer(String base) {
        Uri.Builder ub = Uri.parse(base).buildUpon();
        // The property is read on every call, so setting or clearing it affects the very next URL
        // built.
        String server = System.getProperty(SERVER_SETTING);
        if (server != null) {
            Uri uri = Uri.parse(server);
            // Only the scheme and authority are replaced, so the base's path (such as "/ander")
            // and any later path() call stay the same.
            ub.scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority());
        }
        return ub;
    }

    // appends the query parameters shared by the ad and check requests.
    private void fillCommonRequestParams(Uri.Builder ub) {
        // Called by both the payload and check builders before their own parameters, so these
        // identity and device fields lead both queries.
        ub.appendQueryParameter("sv", SCHEMA_VERSION);
        ub.appendQueryParameter("pv", deviceInfo.getAppVersion());
        ub.appendQueryParameter("dt", "Android");
        ub.appendQueryParameter("dv", deviceInfo.getOsVersion());
        ub.appendQueryParameter("hw", deviceInfo.getDeviceModel());
        ub.appendQueryParameter("cr", deviceInfo.getSimOperatorName());
        // The network type is optional; when it is null, "wf" is omitted.
        String wifiName = deviceInfo.getNetworkType();
        if (wifiName != null) {
            ub.appendQueryParameter("wf", wifiName);
        }
        ub.appendQueryParameter("s", context.getPackageName());
        ub.appendQueryParameter("i", config.appId);
    }

    private static final String TAG = AdUrlBuilder2.class.toString();

    // system property naming the ad server to use in place of the hosts below.
    static final String SERVER_SETTING = "com.elvovia.ad.server";

    // schema version sent with every request.
    private static final String SCHEMA_VERSION = "20180824";

    // base URL for the payload API.
    private static final String PAYLOAD_URL_BASE = "https://ad2.ads.example";
    // base URL for the request API.
    private static final String REQUEST_URL_BASE = "https://adchk.ads.example";
    // base URL for the report and error APIs.
    private static final String REPORT_URL_BASE = "https://bc2.ads.example";
    // base URL for the user attributes API.
    private static final String USER_ATTRIBUTES_URL_BASE = "https://data.ads.example";


    // URL of the log endpoint.
    private static final String BASE_URL = "https://log.ads.example/ander";

    private final Context context;
    private final FiveAdConfig config;
    private final DeviceInfo deviceInfo;
    private final LocationSource locationProvider;
    private final Placeholder trackingInfo;
}
