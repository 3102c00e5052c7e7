/*
 * Serves the SDK side of a protocol with ad pages running in a WebView. A page encodes a JSON
 * message into a URL that contains the marker "_/_fivewv_/_". RequestInterceptor decodes that
 * message, dispatches on its "_" code and answers with a WebResourceResponse. An ad request stores
 * the selected ResourceSession under a fresh iid in adsById. Later beacon and resource messages
 * name that iid to reach the same ad, and a RELEASE_AD message removes it. Redirect beacons build
 * their URL on a separate thread and finish on the main thread through RedirectAction.
 * ViewabilityPoll reposts itself every 200 ms on the main handler and pushes viewability changes
 * into the page. InterceptingClient plugs the interceptor into a WebViewClient.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.elvovia.ad.Ad.RedirectMode;

// Handles the message protocol between ad pages shown in a WebView and the SDK.
class WebViewBridge {

    static final String tag = WebViewBridge.class.getName();

    /**
     * Read again on every ENV_REQUEST, so a ConfigResponse that is set later is seen by the next
     * request without rebuilding the bridge.
     */
    final AtomicReference<ConfigResponse> mediaIds;
    final Context context;
    final AdAssets adStore;
    final AdSelector adSelector;
    final AdController adEventHandler;
    final AdUrlBuilder urlBuilder;
    final HttpClient resourceLoader;

    WebViewRequestInterceptor requestInterceptor = null;

    /**
     * Maps each iid handed to a page to its selected ad; it is synchronized because WebView calls
     * shouldInterceptRequest off the UI thread.
     */
    final Map<String, ResourceSession> adsById = Collections.synchronizedMap(new HashMap<String, ResourceSession>());
    /**
     * Bound to the main looper; ViewabilityPoll posts itself here, so its view and loadUrl calls
     * run on the UI thread.
     */
    final Handler mainHandler;

    /**
     * Reused by ViewabilityPoll so no Rect is allocated every 200 ms.
     */
    final Rect visibleRect = new Rect();

    WebViewBridge(AtomicReference<ConfigResponse> mediaIds, AdAssets adStore, Context context, AdSelector adSelector, AdController adEventHandler, AdUrlBuilder urlBuilder, HttpClient resourceLoader) {
        this.mediaIds = mediaIds;
        this.context = context;
        this.adStore = adStore;
        this.adSelector = adSelector;
        this.adEventHandler = adEventHandler;
        this.urlBuilder = urlBuilder;
        this.resourceLoader = resourceLoader;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Decodes and answers protocol requests. Malformed messages and handler failures come back as
     * JSON error bodies with an error code, not as exceptions thrown into WebView.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static final class RequestInterceptor implements WebViewRequestInterceptor {

        private final AtomicReference<ConfigResponse> mediaIds;
        final Context context;
        private final AdAssets adStore;
        private final AdSelector adSelector;
        final AdController adEventHandler;
        private final AdUrlBuilder urlBuilder;
        private final HttpClient resourceLoader;
        private final DeviceInfo session;
        private final Map<String, ResourceSession> adsById;

        private RequestInterceptor(
                AtomicReference<ConfigResponse> mediaIds,
                Context context,
                AdAssets adStore,
                AdSelector adSelector,
                AdController adEventHandler,
                AdUrlBuilder urlBuilder,
                HttpClient resourceLoader,
                Map<String, ResourceSession> adsById) {
            this.mediaIds = mediaIds;
            this.context = context;
            this.adStore = adStore;
            this.adSelector = adSelector;
            this.adEventHandler = adEventHandler;
            this.urlBuilder = urlBuilder;
            this.resourceLoader = resourceLoader;
            // The map is kept as given, so the ad, beacon, resource and release handlers all share
            // whichever map the creator passes in.
            this.adsById = adsById;
            session = AppEnvironment.getInstance().components.connectivityChecker;
        }

        /**
         * Entry point on Lollipop and later: it reduces the request to its URL string. Any
         * Throwable is reported and becomes null, and null lets WebView load the URL normally.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                return shouldInterceptRequest(view, request.getUrl().toString());
            } catch (Throwable e) {
                ErrorReporter.reportError(e);
                return null;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The fetched payload's bytes are used when present; otherwise its text is encoded as
            // UTF-8 and served as text/javascript.
            if (url.contains("//cdn.adcdn.example/ads.js")) {
                // serve the WebView variant of the script instead
                Payload payload = resourceLoader.fetch("https://cdn.adcdn.example/adswv.js");
                return new WebResourceResponse(
                        "text/javascript",
                        "UTF-8",
                        new ByteArrayInputStream(payload.data != null ? payload.data : (payload.text != null ? payload.text.getBytes(Charsets.UTF8) : null))
                );
            }
            // Returning null lets WebView fetch any URL that is not a protocol message itself.
            if (!url.contains("_/_fivewv_/_")) {
                return null;
            }
            // the message is a URL-encoded JSON object after the last path separator
            int start = url.lastIndexOf('/') + 2;
            String encoded = url.substring(start);
            String decoded;
            // A decoding failure and a JSON parse failure both answer WEBVIEW_INVALID_REQUEST as a
            // normal response, so the page's request does not fail at the network level.
            try {
                decoded = URLDecoder.decode(encoded, "UTF-8");
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            JSONObject object;
            try {
                object = new JSONObject(decoded);
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            try {
                // Every MessageType constant has its own case, so an unknown "_" code shows up as
                // the exception from fromCode, which the outer catch turns into
                // WEBVIEW_INVALID_REQUEST.
                MessageType messageType = MessageType.fromCode(object.getInt("_"));
                switch (messageType) {
                    case ENV_REQUEST: {
                        return envRequestResponse(object);
                    }
                    case AD_REQUEST: {
                        return adResponse(object);
                    }
                    case BEACON: {
                        return beaconResponse(object);
                    }
                    case PING_GIF: {
                        // Answers with this fixed byte array, served as image/png with the
                        // "binary" encoding label.
                        byte[] b = new byte[]{(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0D, (byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x08, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xB5, (byte) 0x1C, (byte) 0x0C, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0B, (byte) 0x49, (byte) 0x44, (byte) 0x41, (byte) 0x54, (byte) 0x78, (byte) 0x9C, (byte) 0x63, (byte) 0xFA, (byte) 0xCF, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x07, (byte) 0x01, (byte) 0x02, (byte) 0x9A, (byte) 0x1C, (byte) 0x31, (byte) 0x71, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44, (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82};
                        return new WebResourceResponse(
                                "image/png",
                                "binary",
                                new ByteArrayInputStream(b)
                        );
                    }
                    case RELEASE_AD: {
                        return releaseAdResponse(object);
                    }
                    case SDK_SPECIFIED: {
                        return sdkSpecifiedResponse(object);
                    }
                    // LOG and ERROR messages are only acknowledged with an empty body; nothing
                    // else in the message is read.
                    case LOG: {
                        return emptyResponse();
                    }
                    case ERROR: {
                        return emptyResponse();
                    }
                    default: {
                        return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
                    }
                }
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
        }

        /**
         * A zero-length text/plain body, used as the acknowledgement wherever no data goes back to
         * the page.
         */
        private static WebResourceResponse emptyResponse() {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }

        /**
         * The body is a JSON object with a single field, errorCode, which holds the integer from
         * AdErrorType.getErrorCode(errorType).
         */
        private static WebResourceResponse errorResponse(AdErrorType errorType) {
            Map<String, Object> hash = new HashMap<String, Object>();
            hash.put("errorCode", AdErrorType.getErrorCode(errorType).toInt());
            JSONObject json = new JSONObject(hash);
            byte[] b = json.toString().getBytes(Charsets.UTF8);
            return new WebResourceResponse(
                    "application/json",
                    "UTF-8",
                    new ByteArrayInputStream(b));
        }

        private WebResourceResponse envRequestResponse(JSONObject object) {
            Map<String, Object> hash = new HashMap<String, Object>();
            // The ad request payload is built from an empty CcId list.
            hash.put(
                    "adRequest",
                    urlBuilder.buildPayload(new ArrayList<CcId>())
            );
            ConfigResponse config = mediaIds.get();
            // Falls back to an empty array when no ConfigResponse is set yet or when it carries no
            // ids.
            hash.put("webViewMediaIds", config == null || config.ids == null ? new JSONArray() : new JSONArray(config.ids));
            JSONObject json = new JSONObject(hash);
            return new WebResourceResponse(
                    "application/json",
                    "UTF-8",
                    new ByteArrayInputStream(json.toString().getBytes(Charsets.UTF8)));
        }

        /**
         * Handles AD_REQUEST. It needs an integer "af" and a string "sl", and a missing or invalid
         * field answers WEBVIEW_INVALID_REQUEST before any selection runs.
         */
        private WebResourceResponse adResponse(JSONObject object) {
            FiveAdFormat af;
            try {
                af = FiveAdFormat.fromCode(object.getInt("af"));
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            // A missing "ldr" does not fail the request; in this handler the request id is used
            // only to report a failed selection.
            RequestId requestId = parseLoaderInfo(object);
            String sl = null;
            try {
                sl = object.getString("sl");
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            Result result = adSelector.selectAd(af, sl);
            // A failed selection is reported to the event handler with the request id and slot,
            // and the selector's own error type goes back to the page.
            if (!result.success) {
                adEventHandler.reportAdRequest(
                        requestId,
                        sl,
                        result.error,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
                return errorResponse(result.error);
            }
            // A successful result carries the chosen ResourceSession in value.
            ResourceSession config = (ResourceSession) result.value;

            // The random UUID suffix makes each request's iid distinct even when the same ad is
            // selected twice, so separate page instances never overwrite each other's entry.
            String iid = config.source.adId + UUID.randomUUID().toString();
            // The ad is stored before the response is built. If building then fails, this entry is
            // not removed here and stays until a RELEASE_AD names it.
            adsById.put(iid, config);
            try {
                JSONObject json = new JSONObject();
                json.put("iid", iid);
                // The ad's landingUrl string is parsed as a JSON object; if it is not valid JSON,
                // the catch below answers WEBVIEW_INVALID_RESPONSE.
                json.put(
                        "ad",
                        new JSONObject(config.source.landingUrl)
                );
                JSONArray resourceJSONArray = new JSONArray();
                // Each cached entry becomes one object: "key" holds the cache key, "s.src" holds a
                // URL that is itself a protocol message, and "r.src" holds the cache key again.
                for (CacheEntry cache : adStore.findEntries(config)) {
                    JSONObject resourceJSON = new JSONObject();
                    resourceJSON.put("key", cache.key);
                    JSONObject src = new JSONObject();
                    JSONObject msgJSON = new JSONObject();
                    // The nested message is SDK_SPECIFIED with stream code 1 and this ad's iid.
                    // When the page loads that URL, sdkSpecifiedResponse looks up the iid and
                    // serves the entry whose contentType equals "lp".
                    msgJSON.put("_", MessageType.SDK_SPECIFIED.code);
                    msgJSON.put("__", ResourceType.STREAM_SHARED_RESOURCE.code);
                    msgJSON.put("iid", iid);
                    msgJSON.put("lp", cache.contentType);
                    src.put("src", encodeMessage(msgJSON));
                    resourceJSON.put("s", src);
                    JSONObject r = new JSONObject();
                    r.put("src", cache.key);
                    resourceJSON.put("r", r);
                    resourceJSONArray.put(resourceJSON);
                }
                json.put("rs", resourceJSONArray);
                // The response has the fields iid, ad and rs; rs holds one object per cached entry
                // of this ad and is empty when there are none.
                return new WebResourceResponse(
                        "application/json",
                        "UTF-8",
                        new ByteArrayInputStream(json.toString().getBytes(Charsets.UTF8)));
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_RESPONSE);
            }
        }

        /**
         * Reads the loader id from the string field "ldr". Only JSONException is caught, which is
         * what getString throws when the field is missing.
         */
        private static RequestId parseLoaderInfo(JSONObject object) {
            try {
                return new RequestId(object.getString("ldr"));
            } catch (JSONException jsonException) {
                // no loader info in the message: fall back to empty values
                return new RequestId("", "");
            }
        }

        /**
         * Builds a path that contains the same marker shouldInterceptRequest looks for, so the
         * page's later request for it routes back into this interceptor.
         */
        private static String encodeMessage(JSONObject object) {
            try {
                return "/_/_fivewv_/_" + URLEncoder.encode(object.toString(), "UTF-8");
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Handles BEACON. The fields "t", "sl", "af", "iid", "v", "its" and "pt" must all be
         * present and well typed, or the reply is WEBVIEW_INVALID_REQUEST; only "ldr" is optional.
         */
        private WebResourceResponse beaconResponse(JSONObject object) {
            TrackingEventType t;
            try {
                t = TrackingEventType.fromCode(object.getInt("t"));
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            final RequestId requestId = parseLoaderInfo(object);
            String _sl;
            try {
                _sl = object.getString("sl");
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            final String slotId = _sl;
            final FiveAdFormat _af;
            try {
                _af = FiveAdFormat.fromCode(object.getInt("af"));
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            String _iid;
            try {
                _iid = object.getString("iid");
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            final boolean _v;
            try {
                // Only the integer 1 gives true; any other integer gives false.
                _v = object.getInt("v") == 1;
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            final long _its;
            try {
                _its = object.getLong("its");
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            final int _pt;
            try {
                _pt = object.getInt("pt");
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }

            // The iid is checked only after all fields parse; a released or never-issued iid
            // answers WEBVIEW_INVALID_REQUEST.
            final ResourceSession config = adsById.get(_iid);
            if (config == null) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }

            // Redirect beacons answer with an empty body at once; URL building and click handling
            // finish later, so the page does not wait for them.
            if (t == TrackingEventType.REDIRECT) {
                // build the redirect URL off the main thread, then handle the click on the main thread
                new Thread(new Action() {
                    @Override
                    final void execute() {
                        Map<String, String> extra = new HashMap<String, String>();
                        // Extra URL values: the REDIRECT tracking code and the NORMAL screen mode,
                        // both written as decimal strings.
                        extra.put("tp", TrackingEventType.REDIRECT.code + "");
                        extra.put("sm", ScreenMode.NORMAL.value + "");
                        // The selector's isAdSelected answer for this slot and the ad's attributes
                        // is passed to buildAdUrl as its selected argument.
                        boolean selected = adSelector.isAdSelected(slotId, config.source.attributes);
                        String url = urlBuilder.buildAdUrl(
                                "bc",
                                config,
                                _af,
                                requestId,
                                slotId,
                                _its,
                                _v,
                                _pt,
                                selected,
                                extra
                        );
                        Uri redirectUrl = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, redirectUrl);
                        // NEW_TASK is set because the intent may be started from the interceptor's
                        // Context, which need not be an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The interceptor holds no main handler of its own, so a main-looper
                        // Handler is created here; RedirectAction therefore reads redirectMode and
                        // starts activities on the main thread.
                        new Handler(Looper.getMainLooper()).post(new RedirectAction(
                                RequestInterceptor.this,
                                config,
                                intent,
                                _af,
                                requestId,
                                slotId,
                                _its,
                                _v,
                                _pt
                        ));
                    }
                }).start();
                return emptyResponse();
            }
            // Every beacon type other than REDIRECT is reported as an event in NORMAL screen mode.
            adEventHandler.reportImpression(
                    config,
                    _af,
                    requestId,
                    slotId,
                    _its,
                    _v,
                    _pt,
                    t,
                    ScreenMode.NORMAL,
                    null
            );
            // Only these three types also call adEventHandler.start() after the event is reported.
            if (t == TrackingEventType.IMPRESSION || t == TrackingEventType.VIMP || t == TrackingEventType.VIEW_THROUGH) {
                adEventHandler.start();
            }
            return emptyResponse();
        }

        /**
         * Handles SDK_SPECIFIED. The "__" code selects the stream type, and both defined types are
         * served the same way from this ad's cache entries.
         */
        private WebResourceResponse sdkSpecifiedResponse(JSONObject object) {
            int __;
            try {
                __ = object.getInt("__");
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            ResourceType resourceType;
            try {
                resourceType = ResourceType.fromCode(__);
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            switch (resourceType) {
                case STREAM_SHARED_RESOURCE:
                case STREAM_NON_SHARED_RESOURCE: {
                    String iid;
                    String lp;
                    try {
                        iid = object.getString("iid");
                        lp = object.getString("lp");
                    } catch (Throwable e) {
                        return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
                    }
                    // An iid that RELEASE_AD has removed, or that was never issued, fails here, so
                    // resources are no longer served once the page releases the ad.
                    ResourceSession config = adsById.get(iid);
                    if (config == null) {
                        return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
                    }

                    if (lp == null) {
                        return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
                    }
                    // only files cached for this ad may be served
                    for (CacheEntry cache : adStore.findEntries(config)) {
                        if (lp.equals(cache.contentType)) {
                            // The matching contentType string itself is opened as the file path.
                            // Because lp must equal one of this ad's entries, only those values
                            // reach fileResponse.
                            String filename = cache.contentType;
                            return fileResponse(filename);
                        }
                    }
                    return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
                }
                default: {
                    return emptyResponse();
                }
            }
        }

        /**
         * The MIME type comes from the path's extension and is null for an unknown extension. Any
         * failure, such as a missing file, answers STORAGE_ERROR.
         */
        private static WebResourceResponse fileResponse(String lp) {
            try {
                String extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(lp));
                return new WebResourceResponse(
                        extension,
                        "binary",
                        new FileInputStream(new File(lp))
                );
            } catch (Throwable e) {
                return errorResponse(AdErrorType.STORAGE_ERROR);
            }
        }

        /**
         * Handles RELEASE_AD by dropping the iid's entry; removing an unknown iid changes nothing
         * and still answers with an empty body.
         */
        private WebResourceResponse releaseAdResponse(JSONObject object) {
            String iid;
            try {
                iid = object.getString("iid");
            } catch (Throwable e) {
                return errorResponse(AdErrorType.WEBVIEW_INVALID_REQUEST);
            }
            adsById.remove(iid);
            return emptyResponse();
        }

        /**
         * Runs on the main thread once a redirect URL is built and chooses what the click does
         * from the ad's redirectMode. It keeps the beacon's fields so a REDIRECT event can be
         * reported with the same values.
         */
        static final class RedirectAction extends Action {

            final WebViewBridge.RequestInterceptor interceptor;
            final ResourceSession session;
            final Intent intent;
            final FiveAdFormat format;
            final RequestId requestId;
            final String slotId;
            final long timestamp;
            final boolean flag;
            final int playTime;

            RedirectAction(WebViewBridge.RequestInterceptor requestInterceptor, ResourceSession session, Intent intent, FiveAdFormat format, RequestId requestId, String slotId, long timestamp, boolean flag, int playTime) {
                interceptor = requestInterceptor;
                this.session = session;
                this.intent = intent;
                this.format = format;
                this.requestId = requestId;
                this.slotId = slotId;
                this.timestamp = timestamp;
                this.flag = flag;
                this.playTime = playTime;
            }

            @Override
            final void execute() {
                RedirectMode clickBehavior = session.source.redirectMode;
                if (clickBehavior == RedirectMode.REDIRECT_IN_BROWSER) {
                    // In REDIRECT_IN_BROWSER mode the built redirect URL is opened through the
                    // VIEW intent, and no event is reported here.
                    interceptor.context.startActivity(intent);
                } else if (clickBehavior == RedirectMode.REDIRECT_IN_WEBVIEW) {
                    // nothing is done for this behavior here
                } else if (clickBehavior == RedirectMode.BEACON) {
                    // In BEACON mode nothing is opened; the click is only reported as a REDIRECT
                    // event.
                    interceptor.adEventHandler.reportImpression(
                            session,
                            format,
                            requestId,
                            slotId,
                            timestamp,
                            flag,
                            playTime,
                            TrackingEventType.REDIRECT,
                            ScreenMode.NORMAL,
                            null
                    );
                } else if (clickBehavior == RedirectMode.REDIRECT_TO_APP) {
                    String appUrl = session.source.clickUrl;
                    // Without a clickUrl the built redirect URL opens in the browser, and no event
                    // is reported here.
                    if (appUrl == null) {
                        interceptor.context.startActivity(intent);
                    } else {
                        // The event is reported before the app link is tried, so it is counted
                        // whether the app intent or the browser fallback runs.
                        interceptor.adEventHandler.reportImpression(
                                session,
                                format,
                                requestId,
                                slotId,
                                timestamp,
                                flag,
                                playTime,
                                TrackingEventType.REDIRECT,
                                ScreenMode.NORMAL,
                                null
                        );
                        // The clickUrl is parsed as an intent URI and then narrowed before it is
                        // started. BROWSABLE is added, any explicit component is cleared, the
                        // selector is cleared on ICE_CREAM_SANDWICH_MR1 and later, and read/write
                        // URI grant flags are stripped.
                        try {
                            Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                            appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            appIntent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                appIntent.setSelector(null);
                            }
                            appIntent.setFlags(appIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                            interceptor.context.startActivity(appIntent);
                        } catch (Throwable e) {
                            // fall back to the redirect in the browser
                            interceptor.context.startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks a WebView's viewability on the main thread and writes the result into the page's
     * window.five__document_viewable flag; each run reposts itself through the bridge's
     * mainHandler.
     */
    static final class ViewabilityPoll extends Action {

        /**
         * Starts false, so nothing is sent while the view stays non-viewable, and the first
         * viewable poll sends true.
         */
        private boolean wasViewable = false;
        final WebView webView;
        final WebViewBridge owner;

        ViewabilityPoll(WebViewBridge webViewBridge, WebView webView) {
            owner = webViewBridge;
            this.webView = webView;
        }

        @Override
        final void execute() {
            Context context = webView.getContext();
            // A view with no Context counts as not visible.
            boolean visibleEnough = context != null && ViewUtils.isVisible(context, webView);
            boolean needsCountingViewability;
            ViewParent _parent = webView.getParent();
            if (_parent != null && _parent instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) _parent;
                // The threshold is half the parent's area; for example, a 1080x1920 parent gives
                // 1036800. That threshold is passed to isAreaVisible together with the shared
                // visibleRect.
                needsCountingViewability = ViewUtils.isAreaVisible(webView, owner.visibleRect, parent.getWidth() * parent.getHeight() / 2);
            } else {
                // A view with no ViewGroup parent, such as a detached one, is never viewable.
                needsCountingViewability = false;
            }
            boolean viewable = visibleEnough && needsCountingViewability;
            // tell the page only when the viewability changes
            if (viewable && !wasViewable) {
                // A javascript: URL runs the assignment in the page that is currently loaded.
                webView.loadUrl("javascript:window.five__document_viewable = true;");
            } else if (!viewable && wasViewable) {
                webView.loadUrl("javascript:window.five__document_viewable = false;");
            }
            wasViewable = viewable;
            // Reposted every time, so once started the polling repeats every 200 ms.
            owner.mainHandler.postDelayed(this, 200);
        }
    }

    /**
     * A WebViewClient that lets the interceptor answer first. It falls back to WebViewClient's
     * default handling when the interceptor returns null or throws, and a throw is also passed to
     * ErrorReporter.
     */
    static final class InterceptingClient extends WebViewClient {

        final WebViewRequestInterceptor interceptor;
        final WebViewBridge bridge;

        InterceptingClient(WebViewBridge webViewBridge, WebViewRequestInterceptor interceptor) {
            bridge = webViewBridge;
            this.interceptor = interceptor;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                WebResourceResponse response = interceptor.shouldInterceptRequest(view, url);
                if (response != null) {
                    return response;
                }
                return super.shouldInterceptRequest(view, url);
            } catch (Throwable e) {
                ErrorReporter.reportError(e);
                return super.shouldInterceptRequest(view, url);
            }
        }
    }
}
