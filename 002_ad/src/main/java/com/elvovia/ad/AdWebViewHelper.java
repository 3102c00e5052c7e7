/*
 * Connects an ad page running in a WebView to the native ad layer by intercepting the page's
 * resource loads. A URL carrying the "_/_fivewv_/_" marker holds a URL-encoded JSON message, and
 * its "_" field picks a handler. Ad requests take an ad from the cache and register it under a new
 * instance id. Beacons forward tracking events or start redirects, SDK-specified requests stream
 * cached files, and release requests drop an instance. The instance map is shared between helper
 * and interceptor, so an ad stays addressable from its ad response until a release message removes
 * it. Each handled URL gets a built WebResourceResponse, while null lets the WebView load the URL
 * itself.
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
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

class AdWebViewHelper {
    static final String TAG = AdWebViewHelper.class.getName();
    final AtomicReference<MediaConfig> adStateRef;
    final Context context;
    final AdCache adRepository;
    final RequestSender requestSender;
    final AdRequestEncoder tracker;
    final AdProvider loader;
    WebViewRequestInterceptor interceptor = null;
    /**
     * Maps instance id to ad for every ad handed to the page. It is a ConcurrentHashMap, so the
     * interceptor can add, read and remove entries from whichever thread the WebView calls it on.
     */
    final Map<String, AdData> adsById = new ConcurrentHashMap<>();
    /**
     * Bound to the main looper: ViewabilityPoller reposts itself through this handler, so its
     * checks and loadUrl calls run on the UI thread.
     */
    final Handler handler;
    /**
     * Scratch rectangle that ViewabilityPoller passes to its area check on every poll, so no new
     * Rect is needed each time.
     */
    final Rect viewBounds = new Rect();

    AdWebViewHelper(final AtomicReference<MediaConfig> adStateRef,
                    final Context context,
                    final AdCache adRepository,
                    final RequestSender requestSender,
                    final AdRequestEncoder tracker,
                    final AdProvider loader) {
        this.adStateRef = adStateRef;
        this.context = context;
        this.adRepository = adRepository;
        this.requestSender = requestSender;
        this.tracker = tracker;
        this.loader = loader;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Answers intercepted requests using the helper's collaborators and the shared instance map.
     * It keeps no other state, so every handler reads what it needs from the message or from
     * adsById.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static final class AdRequestInterceptor implements WebViewRequestInterceptor {
        final Context context;
        final RequestSender requestSender;
        private final AdRequestEncoder tracker;
        private final AdProvider loader;
        private final Map<String, AdData> adsById;
        private final AtomicReference<MediaConfig> adStateRef;
        private final AdCache adRepository;

        private AdRequestInterceptor(final AtomicReference<MediaConfig> adStateRef,
                                     final Context context,
                                     final AdCache adRepository,
                                     final RequestSender requestSender,
                                     final AdRequestEncoder tracker,
                                     final AdProvider loader,
                                     final Map<String, AdData> adsById) {
            this.adStateRef = adStateRef;
            this.context = context;
            this.adRepository = adRepository;
            this.requestSender = requestSender;
            this.tracker = tracker;
            this.loader = loader;
            this.adsById = adsById;
        }

        /**
         * Reduces the request to its URL string and defers to the String overload. Any throwable,
         * including one from a null request or URL, yields null, so the WebView loads the URL
         * normally instead of failing.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view,
                                                                final WebResourceRequest request) {
            try {
                return shouldInterceptRequest(view, request.getUrl().toString());
            } catch (Throwable e) {
                return null;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view,
                                                                final String url) {
            // The stock ad script is swapped for the WebView variant returned by the loader, and
            // the response waits for that call to return. Matching with contains also catches any
            // scheme in front and any query after the path.
            if (url.contains("//cdn.adserver.example/adscript.js")) {
                HttpResponse res = loader.getAd("https://cdn.adserver.example/adscriptwv.js");
                return new WebResourceResponse("text/javascript", "UTF-8",
                        new ByteArrayInputStream(res.toBytes()));
            }

            final String prefix = "_/_fivewv_/_";
            // URLs without the message marker are not handled here; returning null lets the
            // WebView fetch them itself.
            if (!url.contains(prefix)) {
                return null;
            }
            // Takes what follows the last '/' and drops one more character, the '_' that ends the
            // marker. For ".../_/_fivewv_/_%7B%22iid%22%3A%22x%22%7D" the last '/' is the one
            // before "_%7B", so path is "%7B%22iid%22%3A%22x%22%7D". This works because the
            // payload holds no raw '/', and URLs built by encodeMessageUrl write '/' as %2F.
            final String path = url.substring(url.lastIndexOf('/') + 2);

            String rawMessage;
            try {
                // Failures in decoding or JSON parsing return an INTERNAL_ERROR JSON body rather
                // than null, so a marked URL always gets an answer from here.
                rawMessage = URLDecoder.decode(path, "UTF-8");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            JSONObject message;
            try {
                message = new JSONObject(rawMessage);
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            WebResourceResponse res;
            try {
                // A missing or unknown "_" code throws, and the outer catch turns that into
                // INTERNAL_ERROR, as it does for any throwable from the handlers below.
                final MessageType messageType = MessageType.fromCode(
                        message.getInt("_"));
                switch (messageType) {
                    case AD_REQUEST:
                        res = adResponse(message);
                        break;
                    case BEACON:
                        res = handleBeacon(message);
                        break;
                    case SDK_SPECIFIED:
                        res = handleSdkSpecified(message);
                        break;
                    case RELEASE_AD:
                        res = handleReleaseAd(message);
                        break;
                    case PING_GIF:
                        // A fixed byte array served with the image/png content type, so a ping
                        // made as an image load receives image content.
                        byte[] data = new byte[]{
                                (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
                                (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A,
                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0D,
                                (byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52,
                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                                (byte) 0x08, (byte) 0x04, (byte) 0x00, (byte) 0x00,
                                (byte) 0x00, (byte) 0xB5, (byte) 0x1C, (byte) 0x0C,
                                (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                                (byte) 0x0B, (byte) 0x49, (byte) 0x44, (byte) 0x41,
                                (byte) 0x54, (byte) 0x78, (byte) 0x9C, (byte) 0x63,
                                (byte) 0xFA, (byte) 0xCF, (byte) 0x00, (byte) 0x00,
                                (byte) 0x02, (byte) 0x07, (byte) 0x01, (byte) 0x02,
                                (byte) 0x9A, (byte) 0x1C, (byte) 0x31, (byte) 0x71,
                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                                (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44,
                                (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82,
                        };
                        res = new WebResourceResponse("image/png", "binary",
                                new ByteArrayInputStream(data));
                        break;
                    case ENV_REQUEST:
                        {
                            // This local map hides the context field inside the block. It becomes
                            // the JSON body: an "adRequest" array encoded from an empty id list,
                            // plus the configured WebView media ids.
                            final HashMap<String, Object> context = new HashMap<>();
                            context.put("adRequest",
                                    tracker.toJsonArray(new ArrayList<CcId>()));
                            MediaConfig config = adStateRef.get();
                            JSONArray mediaIds = new JSONArray();
                            // With no config or no media id list, the page still gets an empty
                            // array under "webViewMediaIds", never a missing key.
                            if (config != null && config.webViewMediaIds != null) {
                                mediaIds = new JSONArray(config.webViewMediaIds);
                            }
                            context.put("webViewMediaIds", mediaIds);
                            byte[] b = new JSONObject(context).toString().getBytes(
                                    Utf8Constants.UTF_8);
                            ByteArrayInputStream is = new ByteArrayInputStream(b);
                            res = new WebResourceResponse("application/json", "UTF-8", is);
                        }
                        break;
                    case LOG:
                        // LOG and ERROR messages are only acknowledged with an empty text body;
                        // nothing is recorded here.
                        res = emptyResponse();
                        break;
                    case ERROR:
                        res = emptyResponse();
                        break;
                    default:
                        res = errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }
            } catch (Throwable e) {
                res = errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            return res;
        }

        /**
         * Zero-length text/plain body, used as a plain acknowledgement.
         */
        private static WebResourceResponse emptyResponse() {
            return new WebResourceResponse("text/plain", "UTF-8",
                    new ByteArrayInputStream(new byte[]{}));
        }

        /**
         * Builds the body {"errorCode": n}, where n is the code's toInt() value, as
         * application/json.
         */
        private static WebResourceResponse errorResponse(final FiveAdListener.ErrorCode errorCode) {
            final HashMap<String, Object> error = new HashMap<>();
            error.put("errorCode", errorCode.toInt());
            JSONObject props = new JSONObject(error);
            byte[] b = props.toString().getBytes(Utf8Constants.UTF_8);
            ByteArrayInputStream is = new ByteArrayInputStream(b);
            return new WebResourceResponse("application/json", "UTF-8", is);
        }

        /**
         * Reads the format "af" and slot "sl" and asks the cache for an ad. On success it returns
         * {"iid","ad","rs"}. On failure it reports the cache's error code for the slot and returns
         * that same code to the page.
         */
        private WebResourceResponse adResponse(final JSONObject message) {
            final FiveAdFormat slotFormat;
            try {
                slotFormat = FiveAdFormat.fromCode(message.getInt("af"));
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final String slotId;
            try {
                slotId = message.getString("sl");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final AdResult<AdData> selection = adRepository.selectAd(slotFormat, slotId);
            if (selection.succeeded) {
                final AdData ad = (AdData) selection.value;
                // The instance id is the ad's ots value followed by a random UUID, so two requests
                // for the same ad get separate ids and map entries. The entry is stored before the
                // JSON is built, so it stays in the map even when building fails below.
                final String adInstanceId = ad.ots + UUID.randomUUID().toString();
                adsById.put(adInstanceId, ad);

                final JSONObject result;
                try {
                    result = new JSONObject();
                    result.put("iid", adInstanceId);
                    result.put("ad", new JSONObject(ad.jsonString));
                    // Each "rs" entry maps an original resource URL ("key" and "r.src") to a
                    // marker URL ("s.src"). When the page loads that marker URL, it comes back
                    // here as an SDK_SPECIFIED message naming the instance and the cached local
                    // path.
                    final JSONArray rs = new JSONArray();
                    for (AdData.AdResource r : ad.getResources()) {
                        JSONObject entry = new JSONObject();
                        entry.put("key", r.url);
                        JSONObject s = new JSONObject();
                        JSONObject in = new JSONObject();
                        in.put("_", MessageType.SDK_SPECIFIED.code);
                        in.put("__", ResourceType.STREAM_SHARED_RESOURCE.code);
                        in.put("iid", adInstanceId);
                        in.put("lp", r.localPath);
                        s.put("src", encodeMessageUrl(in));
                        entry.put("s", s);
                        JSONObject out = new JSONObject();
                        out.put("src", r.url);
                        entry.put("r", out);
                        rs.put(entry);
                    }
                    // Ad files are listed the same way but tagged as non-shared, so
                    // handleSdkSpecified checks them against getAdFiles instead of getResources.
                    for (AdData.AdFile r : ad.getAdFiles()) {
                        JSONObject entry = new JSONObject();
                        entry.put("key", r.url);
                        JSONObject s = new JSONObject();
                        JSONObject in = new JSONObject();
                        in.put("_", MessageType.SDK_SPECIFIED.code);
                        in.put("__", ResourceType.STREAM_NON_SHARED_RESOURCE.code);
                        in.put("iid", adInstanceId);
                        in.put("lp", r.localPath);
                        s.put("src", encodeMessageUrl(in));
                        entry.put("s", s);
                        JSONObject out = new JSONObject();
                        out.put("src", r.url);
                        entry.put("r", out);
                        rs.put(entry);
                    }
                    result.put("rs", rs);
                } catch (Throwable e) {
                    return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }

                byte[] b = result.toString().getBytes(Utf8Constants.UTF_8);
                ByteArrayInputStream is = new ByteArrayInputStream(b);
                return new WebResourceResponse("application/json", "UTF-8", is);
            } else {
                final FiveAdListener.ErrorCode errorCode = selection.errorCode;
                // Only the slot id and error code are known at this point, so every other report
                // field is passed as null.
                requestSender.reportError(slotId, errorCode, null, null, null, null, null, null);
                return errorResponse(errorCode);
            }
        }

        /**
         * Produces the root-relative marker URL that the page loads. URL-encoding the JSON keeps
         * '/' out of the payload, so the parser's lastIndexOf('/') lands on the marker. An
         * encoding failure is rethrown unchecked; in adResponse the surrounding catch turns it
         * into INTERNAL_ERROR.
         */
        private static String encodeMessageUrl(final JSONObject message) {
            try {
                return "/_/_fivewv_/_" + URLEncoder.encode(message.toString(), "UTF-8");
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Requires every field: "t", "sl", "af", "iid", "v", "its" and "pt". A missing or
         * malformed field, or an instance id that is not in the map, gives INTERNAL_ERROR before
         * anything is sent. "v" counts as visible only when it equals 1.
         */
        private WebResourceResponse handleBeacon(final JSONObject message) {
            final AdEventType eventType;
            try {
                eventType = AdEventType.fromCode(message.getInt("t"));
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final String slotId;
            try {
                slotId = message.getString("sl");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final FiveAdFormat format;
            try {
                format = FiveAdFormat.fromCode(message.getInt("af"));
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final String instanceId;
            try {
                instanceId = message.getString("iid");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final boolean visible;
            try {
                visible = message.getInt("v") == 1;
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final long timestamp;
            try {
                timestamp = message.getLong("its");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final int playTime;
            try {
                playTime = message.getInt("pt");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final AdData ad = adsById.get(instanceId);
            if (ad == null) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            // Redirects reply at once with an empty body while the redirect goes on in a worker
            // thread, so the intercepted request does not wait for URL building or activity
            // launch.
            if (eventType == AdEventType.REDIRECT) {
                // The redirect URL is built off the main thread; the redirect itself runs on it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> eventParams = new HashMap<>();
                        eventParams.put("tp", String.valueOf(AdEventType.REDIRECT.code));
                        eventParams.put("sm", String.valueOf(ScreenMode.NORMAL.value));
                        Uri redirectUrl = Uri.parse(
                                tracker.buildRequestJson("bc", ad, format,
                                    slotId, timestamp, visible, playTime, eventParams)
                        );
                        // The tracking URL built by the encoder becomes the target of a view
                        // intent. NEW_TASK is needed because launching from a Context that is not
                        // an Activity requires it.
                        final Intent intent = new Intent(Intent.ACTION_VIEW, redirectUrl);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // By redirect type: in-browser opens the tracking URL, in-webview
                                // does nothing here, and beacon only sends the redirect event. App
                                // redirect opens the tracking URL when there is no appUrl;
                                // otherwise it sends the event and then opens appUrl.
                                if (ad.sdkRedirectType == AdData.SdkRedirectType.REDIRECT_IN_BROWSER) {
                                    context.startActivity(intent);
                                } else if (ad.sdkRedirectType == AdData.SdkRedirectType.REDIRECT_IN_WEBVIEW) {
                                    // No action for in-webview redirects.
                                } else if (ad.sdkRedirectType == AdData.SdkRedirectType.BEACON) {
                                    requestSender.sendAdRequest(ad, format, slotId, timestamp, visible,
                                            playTime, AdEventType.REDIRECT, ScreenMode.NORMAL, null);
                                } else if (ad.sdkRedirectType == AdData.SdkRedirectType.REDIRECT_TO_APP) {
                                    if (ad.appUrl == null) {
                                        context.startActivity(intent);
                                    } else {
                                        requestSender.sendAdRequest(ad, format, slotId, timestamp,
                                                visible, playTime, AdEventType.REDIRECT, ScreenMode.NORMAL, null);
                                        try {
                                            // appUrl is parsed as an intent: URI and restricted to
                                            // browsable activities. Its component and, where
                                            // supported, its selector are cleared, so the URI
                                            // cannot name a specific component.
                                            final Intent intent = Intent.parseUri(ad.appUrl,
                                                    Intent.URI_INTENT_SCHEME);
                                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            intent.setComponent(null);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                                intent.setSelector(null);
                                            }
                                            context.startActivity(intent);
                                        } catch (Throwable e) {
                                            // Fall back to opening the redirect in the browser.
                                            context.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }).start();
                return emptyResponse();
            }

            // Every non-redirect event is forwarded as one tracking request with NORMAL screen
            // mode.
            requestSender.sendAdRequest(ad, format, slotId, timestamp, visible, playTime,
                    eventType, ScreenMode.NORMAL, null);

            // Impression-type events also flush any requests the sender has queued earlier.
            if (eventType == AdEventType.IMPRESSION ||
                    eventType == AdEventType.VIMP ||
                    eventType == AdEventType.VIEW_THROUGH) {
                requestSender.sendPendingRequests();
            }

            return emptyResponse();
        }

        /**
         * "__" selects the resource kind, and both kinds need "iid" and "lp". A file is served
         * only when lp matches a local path listed on that instance's resources or files, so the
         * page can stream only paths its own ad lists.
         */
        private WebResourceResponse handleSdkSpecified(final JSONObject message) {
            final int rt;
            try {
                rt = message.getInt("__");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final ResourceType resourceType;
            try {
                resourceType = ResourceType.fromCode(rt);
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            switch (resourceType) {
                case STREAM_SHARED_RESOURCE: {
                    final String instanceId;
                    final String localPath;
                    try {
                        instanceId = message.getString("iid");
                        localPath = message.getString("lp");
                    } catch (Throwable e) {
                        return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    }
                    final AdData ad = adsById.get(instanceId);
                    if (ad == null) {
                        return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    }
                    for (AdData.AdResource r : ad.getResources()) {
                        if (r.localPath.equals(localPath)) {
                            return fileResponse(localPath);
                        }
                    }
                    return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }
                case STREAM_NON_SHARED_RESOURCE: {
                    final String instanceId;
                    final String localPath;
                    try {
                        instanceId = message.getString("iid");
                        localPath = message.getString("lp");
                    } catch (Throwable e) {
                        return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    }
                    final AdData ad = adsById.get(instanceId);
                    if (ad == null) {
                        return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    }
                    for (AdData.AdFile r : ad.getAdFiles()) {
                        if (r.localPath.equals(localPath)) {
                            return fileResponse(localPath);
                        }
                    }
                    return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }
            }
            return emptyResponse();
        }

        /**
         * The MIME type comes from the text after the last '.': "/data/x/clip.mp4" gives "mp4",
         * and an unknown extension gives a null type. If the file cannot be opened, the page gets
         * STORAGE_ERROR instead.
         */
        private static WebResourceResponse fileResponse(final String localPath) {
            try {
                String extension = localPath.substring(localPath.lastIndexOf('.') + 1);
                return new WebResourceResponse(
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension),
                        "binary",
                        new FileInputStream(new File(localPath)));
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }

        /**
         * Removes the instance, so later beacons or resource requests for that id get
         * INTERNAL_ERROR. Removing an unknown id changes nothing and still returns an empty body.
         */
        private WebResourceResponse handleReleaseAd(final JSONObject message) {
            final String instanceId;
            try {
                instanceId = message.getString("iid");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            adsById.remove(instanceId);
            return emptyResponse();
        }
    }
}
