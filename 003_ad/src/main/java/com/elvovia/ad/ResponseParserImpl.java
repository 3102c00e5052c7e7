package com.elvovia.ad;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's JSON responses into model objects. Required keys are read with get/getX,
 * which throw JSONException when the key is absent. Optional keys are guarded by has() and leave
 * the target field untouched when missing. Every public method reports failure as JSONException
 * only.
 */
class ResponseParserImpl implements ResponseParser {

    private static final String TAG = ResponseParserImpl.class.toString();

    /**
     * A null element, or JSONObject.NULL, is not a JSONObject instance, so an explicit JSON null
     * is rejected here with "JSONObject expected". This check is what makes the cast that follows
     * each call safe from ClassCastException.
     */
    private static void checkJsonObject(Object o) throws JSONException {
        if (o instanceof JSONObject) return;
        throw new JSONException("JSONObject expected");
    }

    /**
     * Same contract as checkJsonObject: null, JSONObject.NULL and any non-array value all throw
     * "JSONArray expected" before the caller casts.
     */
    private static void checkJsonArray(Object o) throws JSONException {
        if (o instanceof JSONArray) return;
        throw new JSONException("JSONArray expected");
    }

    @Override
    public final AdPayload parsePayload(String responseBody) throws JSONException {

        try {
            final JSONObject json = new JSONObject(responseBody);
            return parseAdsObject(json);
        } catch (Ad.ParseException ex) {
            // Ad.ParseException is folded into JSONException so callers catch one type. The
            // exception is not chained, so the stack trace string is carried as the message to
            // keep its frames.
            throw new JSONException(Log.getStackTraceString(ex));
        }
    }

    @Override
    public final Ad parseItem(String responseBody) throws JSONException {
        try {
            final JSONObject json = new JSONObject(responseBody);
            return parseAdInfo(json);
        } catch (Ad.ParseException ex) {
            throw new JSONException(Log.getStackTraceString(ex));
        }
    }

    @Override
    public final AdSelection parseEntry(String responseBody) throws JSONException {
        final AdSelection selection = new AdSelection();

        JSONObject adSlotResponseObject;
        try {
            adSlotResponseObject = new JSONObject(responseBody);
            // Without an "ad" entry the selection is returned empty.
            if (adSlotResponseObject.has("ad")) {
                JSONObject adObject;
                // This cast has no checkJsonObject before it. A non-object "ad" raises
                // ClassCastException, and only the catch-all below turns it into JSONException.
                adObject = (JSONObject) adSlotResponseObject.get("ad");
                // The selection's AdId uses the short keys "a", "av" and "c". These are the same
                // keys parseSlotArray and parseCounts read, and all three are required once "ad"
                // is present.
                int adTypeRaw = adObject.getInt("a");
                int adVersionRaw = adObject.getInt("av");
                int cacheSurfaceRaw = adObject.getInt("c");
                selection.adRef = new AdId(adTypeRaw, adVersionRaw, cacheSurfaceRaw);
            }
        } catch (Exception ex) {
            // Catches every Exception, including JSONException from the constructor. The result is
            // always a JSONException whose message is the full stack trace text.
            throw new JSONException(Log.getStackTraceString(ex));
        }
        return selection;
    }

    @Override
    public final AdSlotConfig parseConfig(String responseBody) throws JSONException {
        try {
            final JSONObject responseJson = new JSONObject(responseBody);
            return parseDisplayConfig(responseJson);
        } catch (Ad.ParseException ex) {
            throw new JSONException(Log.getStackTraceString(ex));
        }
    }

    /**
     * Parses the full cache response. "ads", "mcfg" and "cc" are required and "ss" is optional.
     * Any failure in any nested part aborts the whole payload, and no partial result is returned.
     */
    private AdPayload parseAdsObject(JSONObject adCacheResponse) throws JSONException, Ad.ParseException {
        final AdPayload payload = new AdPayload();
        try {
            Object adsObject = adCacheResponse.get("ads");
            checkJsonArray(adsObject);
            List<Ad> list = new ArrayList<>();
            JSONArray adsArray = (JSONArray) adsObject;
            // One malformed ad fails the entire response, because parseAdInfo throws and the loop
            // does not skip entries. An empty "ads" array gives an empty items list.
            for (int i = 0; i < adsArray.length(); ++i) {
                list.add(parseAdInfo(adsArray.get(i)));
            }
            payload.items = list;

            // Without "ss", itemMap is never assigned, so it keeps whatever AdPayload initializes
            // it to. That is not necessarily an empty map.
            if (adCacheResponse.has("ss")) {
                payload.itemMap = parseIdSlots(adCacheResponse.get("ss"));
            }

            // "mcfg" goes through the same parseDisplayConfig as parseConfig, so it must meet that
            // method's required keys ("ds" and "sn").
            payload.config = parseDisplayConfig(adCacheResponse.get("mcfg"));

            payload.banners = parseCounts(adCacheResponse.get("cc"));
            return payload;
        } catch (NullPointerException ex) {
            // The NullPointerException is rethrown as JSONException with the same message, which
            // may itself be null.
            throw new JSONException(ex.getMessage());
        }
    }

    /**
     * Parses one ad object. Required keys: "ots", "ts", "cm", "cmv", "cr", "fqt", "cmt", "m",
     * "mms", "scfg" and "cfgs". The rest are optional, and fields for absent keys keep their Ad
     * defaults.
     */
    private Ad parseAdInfo(Object adCacheResponse) throws JSONException, Ad.ParseException {
        checkJsonObject(adCacheResponse);
        JSONObject adInfoResponse = (JSONObject) adCacheResponse;
        final Ad item = new Ad();

        // This is a re-serialization of the parsed object, not the original response substring, so
        // spacing and key order can differ from the wire text. It is taken before any field is
        // read, so it is set even for objects that later fail.
        item.raw = adInfoResponse.toString();
        item.otsToken = adInfoResponse.getString("ots");
        item.timestamp = adInfoResponse.getLong("ts");
        item.adId = new AdId(
                adInfoResponse.getInt("cm"),
                adInfoResponse.getInt("cmv"),
                adInfoResponse.getInt("cr"));
        item.viewType = ViewType.fromCode(adInfoResponse.getInt("fqt"));
        item.cmTimeout = adInfoResponse.getLong("cmt");

        if (adInfoResponse.has("cts")) {
            Object tmpAdinfoCts = adInfoResponse.get("cts");
            checkJsonArray(tmpAdinfoCts);
            List<Ad.TimeRange> adinfoCtsInner = new ArrayList<>();
            JSONArray adinfoCts = (JSONArray) tmpAdinfoCts;
            for (int i = 0; i < adinfoCts.length(); ++i) {
                Object ctsItem = adinfoCts.get(i);
                checkJsonObject(ctsItem);
                Ad.TimeRange range = new Ad.TimeRange();
                JSONObject ctsItemJson = (JSONObject) ctsItem;
                range.start = ctsItemJson.getLong("s");
                range.end = ctsItemJson.getLong("e");
                adinfoCtsInner.add(range);
            }
            item.timeRanges = adinfoCtsInner;
        }
        if (adInfoResponse.has("sr")) {
            item.sizeRatio = adInfoResponse.getDouble("sr");
        }
        AdSize size;
        // An explicit size needs both "w" and "h". If only one of them is present, the code falls
        // through to "as", which then becomes required. For example, {"w":320,"as":2} yields
        // W640_H360 and ignores the 320.
        if (adInfoResponse.has("w") && adInfoResponse.has("h")) {
            size = new AdSize(adInfoResponse.getInt("w"), adInfoResponse.getInt("h"));
        } else {
            // Codes 1 to 8 are the only accepted size types. Any other value, including 0 or a
            // negative number, throws with the offending code in the message.
            int sizeType = adInfoResponse.getInt("as");
            switch (sizeType) {
                case 1:
                    size = AdSize.of(AdSize.SizeType.W320_H180);
                    break;
                case 2:
                    size = AdSize.of(AdSize.SizeType.W640_H360);
                    break;
                case 3:
                    size = AdSize.of(AdSize.SizeType.W300_H250);
                    break;
                case 4:
                    size = AdSize.of(AdSize.SizeType.W600_H500);
                    break;
                case 5:
                    size = AdSize.of(AdSize.SizeType.W180_H320);
                    break;
                case 6:
                    size = AdSize.of(AdSize.SizeType.W360_H640);
                    break;
                case 7:
                    size = AdSize.of(AdSize.SizeType.W250_H300);
                    break;
                case 8:
                    size = AdSize.of(AdSize.SizeType.W500_H600);
                    break;
                default:
                    // Throwing here also guarantees that size is definitely assigned on every path
                    // that reaches item.size.
                    throw new JSONException("Unsupported size: " + sizeType);
            }
        }
        item.size = size;
        if (adInfoResponse.has("p")) {
            item.pageId = adInfoResponse.getString("p");
        }
        item.mediaUrl = Ad.urlOf(adInfoResponse.getString("m"));
        item.mediaMaxSize = adInfoResponse.getInt("mms");
        if (adInfoResponse.has("pi")) {
            item.posterImage = Ad.urlOf(adInfoResponse.getString("pi"));
        }
        if (adInfoResponse.has("i")) {
            item.image = Ad.urlOf(adInfoResponse.getString("i"));
        }
        if (adInfoResponse.has("rt")) {
            item.renderType = Ad.LastFrameAction.fromCode(adInfoResponse.getInt("rt"));
        }
        if (adInfoResponse.has("au")) {
            item.auth = adInfoResponse.getString("au");
        }

        if (adInfoResponse.has("blcksi")) {
            item.blackList = parseStringList(adInfoResponse.get("blcksi"));
        }

        if (adInfoResponse.has("whitesi")) {
            item.whiteList = parseStringList(adInfoResponse.get("whitesi"));
        }
        if (adInfoResponse.has("an")) {
            item.adName = adInfoResponse.getString("an");
        }
        if (adInfoResponse.has("ti")) {
            item.title = adInfoResponse.getString("ti");
        }

        if (adInfoResponse.has("bt")) {
            item.buttonText = adInfoResponse.getString("bt");
        }
        if (adInfoResponse.has("dt")) {
            item.description = adInfoResponse.getString("dt");
        }

        if (adInfoResponse.has("r")) {
            // The reward is stored as the raw JSON value, with no type check. It may be a
            // JSONObject, JSONArray, string, number, boolean or JSONObject.NULL.
            item.reward = adInfoResponse.get("r");
        }

        if (adInfoResponse.has("v")) {
            // Once "v" is present it must be an object. Inside it, "ct", "bs" and "p" are each
            // optional.
            Object vast = adInfoResponse.get("v");
            checkJsonObject(vast);
            JSONObject vastJson = (JSONObject) vast;
            Ad.VideoTracking vastInner = new Ad.VideoTracking();
            if (vastJson.has("ct")) {
                vastInner.contentType = vastJson.getString("ct");
            }
            if (vastJson.has("bs")) {
                vastInner.beacons = parseEvents(vastJson.get("bs"));
            }
            if (vastJson.has("p")) {
                Object pevent = vastJson.get("p");
                checkJsonObject(pevent);
                JSONObject peventJson = (JSONObject) pevent;
                Ad.VideoTracking.TimedEvent peventInner = new Ad.VideoTracking.TimedEvent();
                // Inside "p", the keys "ev" and "d" are required and only the delay "t" is
                // optional.
                peventInner.kind = Ad.VideoTracking.TrackingKind.fromCode(peventJson.getInt("ev"));
                peventInner.url = peventJson.getString("d");
                if (peventJson.has("t")) {
                    peventInner.delay = peventJson.getInt("t");
                }
                vastInner.timedEvent = peventInner;
            }
            item.tracking = vastInner;
        }
        if (adInfoResponse.has("tr")) {
            item.trackers = parseEvents(adInfoResponse.get("tr"));
        }
        // Unlike most neighbouring fields, "scfg" and "cfgs" are read without has(), so an ad
        // lacking either one fails to parse.
        item.serverConfig = parseCountedStrings(adInfoResponse.get("scfg"));

        item.configs = parseSlotList(adInfoResponse.get("cfgs"));
        if (adInfoResponse.has("vimpms")) {
            item.vimpMs = adInfoResponse.getLong("vimpms");
        }

        if (adInfoResponse.has("tpf")) {
            Object tpf = adInfoResponse.get("tpf");
            checkJsonObject(tpf);
            JSONObject tpfJson = (JSONObject) tpf;
            Ad.TrackerHolder tpfInner = new Ad.TrackerHolder();
            if (tpfJson.has("moat")) {
                Object tracker = tpfJson.get("moat");
                checkJsonObject(tracker);
                JSONObject trackerJson = (JSONObject) tracker;
                Ad.TrackerSpec trackerInner = new Ad.TrackerSpec();
                trackerInner.partnerCode = trackerJson.getString("pc");
                // Within "moat", the keys "pc", "adids" and "t" are all required. Without a "moat"
                // key, trackerHolder is still set, just with an empty holder.
                trackerInner.adIds = parseHeaders(trackerJson.get("adids"));
                trackerInner.trigger = Ad.TriggerType.fromCode(trackerJson.getInt("t"));
                tpfInner.moat = trackerInner;
            }
            item.trackerHolder = tpfInner;
        }
        if (adInfoResponse.has("ext")) {
            item.extra = adInfoResponse.getString("ext");
        }
        return item;
    }

    /**
     * Every element is read with getString. An empty array yields an empty list rather than
     * leaving the field unset.
     */
    private static List<String> parseStringList(Object input) throws JSONException, Ad.ParseException {
        checkJsonArray(input);
        List<String> output = new ArrayList<>();
        JSONArray inputArr = (JSONArray) input;
        for (int i = 0; i < inputArr.length(); ++i) {
            output.add(inputArr.getString(i));
        }
        return output;
    }

    /**
     * Each element must be an object with "s" and "c". getJSONObject throws JSONException for a
     * non-object element, which has the same effect as checkJsonObject.
     */
    private static List<Ad.ContentFile> parseCountedStrings(Object input) throws JSONException, Ad.ParseException {
        checkJsonArray(input);
        List<Ad.ContentFile> output = new ArrayList<>();
        JSONArray inputArr = (JSONArray) input;
        for (int i = 0; i < inputArr.length(); ++i) {
            Ad.ContentFile stage = new Ad.ContentFile();
            JSONObject inputJson = inputArr.getJSONObject(i);
            stage.hash = inputJson.getString("s");
            stage.count = inputJson.getInt("c");
            output.add(stage);
        }
        return output;
    }

    /**
     * Parses the "cfgs" array. Each entry needs "id"; every other section is optional. However,
     * once a section is present, its own required keys apply and a miss fails the whole ad.
     */
    private static List<Ad.Config> parseSlotList(Object input) throws JSONException, Ad.ParseException {
        checkJsonArray(input);
        List<Ad.Config> output = new ArrayList<>();
        JSONArray inputArr = (JSONArray) input;
        for (int i = 0; i < inputArr.length(); ++i) {
            Object tmpItem = inputArr.get(i);
            checkJsonObject(tmpItem);
            JSONObject item = (JSONObject) tmpItem;
            Ad.Config itemInner = new Ad.Config();
            itemInner.id = item.getInt("id");
            if (item.has("mid")) {
                Object tmpMid = item.get("mid");
                checkJsonObject(tmpMid);
                JSONObject mid = (JSONObject) tmpMid;
                Ad.Config.ControlStyle midInner = new Ad.Config.ControlStyle();
                if (mid.has("i")) {
                    midInner.inner = Ad.Config.CornerPosition.fromCode(mid.getInt("i"));
                }
                if (mid.has("c")) {
                    midInner.corner = Ad.Config.CornerPosition.fromCode(mid.getInt("c"));
                }
                itemInner.style = midInner;
            }
            if (item.has("post")) {
                Object tmpPost = item.get("post");
                checkJsonObject(tmpPost);
                JSONObject post = (JSONObject) tmpPost;
                Ad.Config.ProgressSpec postInner = new Ad.Config.ProgressSpec();
                // optInt returns 0 when "e" or "t" is absent or not numeric, so fromCode always
                // receives a value here instead of the field being left unset.
                postInner.replay = Ad.Config.ReplayPolicy.fromCode(post.optInt("e", 0));
                postInner.skip = Ad.Config.SkipPolicy.fromCode(post.optInt("t", 0));
                if (post.has("o")) {
                    Object tmpOuter = post.get("o");
                    checkJsonObject(tmpOuter);
                    JSONObject outer = (JSONObject) tmpOuter;
                    Ad.Config.LabelPair outerInner = new Ad.Config.LabelPair();
                    outerInner.title = outer.getString("t");
                    outerInner.description = outer.getString("d");
                    if (outer.has("b")) {
                        outerInner.button = outer.getString("b");
                    }
                    if (outer.has("i")) {
                        outerInner.icon = outer.getString("i");
                    }
                    postInner.label = outerInner;
                }
                if (post.has("h")) {
                    postInner.bounds = parseBanner(post.get("h"));
                }
                if (post.has("f")) {
                    Object tmpFrame = post.get("f");
                    checkJsonObject(tmpFrame);
                    JSONObject frame = (JSONObject) tmpFrame;
                    Ad.Config.FrameSpec frameInner = new Ad.Config.FrameSpec();
                    frameInner.width = frame.getInt("w");
                    frameInner.height = frame.getInt("h");
                    if (frame.has("i")) {
                        frameInner.inner = parseRect(frame.get("i"));
                    }
                    // Within a frame, the inner rect "i" is optional but the content rect "c" is
                    // required, along with "w" and "h".
                    frameInner.content = parseRect(frame.get("c"));
                    postInner.frame = frameInner;
                }
                itemInner.post = postInner;
            }
            if (item.has("il")) {
                Object tmpInterstitial = item.get("il");
                checkJsonObject(tmpInterstitial);
                JSONObject interstitial = (JSONObject) tmpInterstitial;
                Ad.Config.CloseSpec interstitialInner = new Ad.Config.CloseSpec();
                if (interstitial.has("cb")) {
                    interstitialInner.callback = parseScaling(interstitial.get("cb"));
                }
                if (interstitial.has("clk")) {
                    interstitialInner.click = parseTimeout(interstitial.get("clk"));
                }
                if (interstitial.has("pre")) {
                    interstitialInner.pre = parseLinkAsset(interstitial.get("pre"));
                }
                itemInner.close = interstitialInner;
            }

            if (item.has("ip")) {
                Object tmpIp = item.get("ip");
                checkJsonObject(tmpIp);
                JSONObject ip = (JSONObject) tmpIp;
                Ad.Config.ClickSpec ipInner = new Ad.Config.ClickSpec();
                if (ip.has("cb")) {
                    ipInner.callback = parseScaling(ip.get("cb"));
                }
                if (ip.has("clk")) {
                    ipInner.click = parseTimeout(ip.get("clk"));
                }
                if (ip.has("pre")) {
                    ipInner.pre = parseLinkAsset(ip.get("pre"));
                }
                if (ip.has("pop")) {
                    Object tmpPop = ip.get("pop");
                    checkJsonObject(tmpPop);
                    JSONObject pop = (JSONObject) tmpPop;
                    Ad.Config.PopupSpec popInner = new Ad.Config.PopupSpec();
                    // Every popup field is required. The pairs below are built from these
                    // already-read values, so the reads must stay ahead of the list.
                    popInner.index = pop.getInt("i");
                    popInner.background = pop.getString("bg");
                    popInner.normalButton = pop.getString("nbt");
                    popInner.clickButton = pop.getString("cbt");
                    popInner.text = pop.getString("t");
                    popInner.normalColor = pop.getString("nc");
                    popInner.clickColor = pop.getString("cc");
                    // Binding names are the prefix plus the index. For index 2 they are "pop-bg2",
                    // "pop-cbt2" and "pop-nbt-2"; only the last prefix has a trailing hyphen. List
                    // order fixes the order of popInner.pairs.
                    List<ButtonBinding<String, String>> ppList =
                            Arrays.asList(
                                    ButtonBinding.of("pop-bg" + popInner.index, popInner.background),
                                    ButtonBinding.of("pop-cbt" + popInner.index, popInner.clickButton),
                                    ButtonBinding.of("pop-nbt-" + popInner.index, popInner.normalButton));
                    popInner.pairs = parseNameValues(ppList);
                    ipInner.popup = popInner;
                }
                itemInner.click = ipInner;
            }
            if (item.has("in")) {
                Object tmpIn = item.get("in");
                checkJsonObject(tmpIn);
                JSONObject in = (JSONObject) tmpIn;
                Ad.Config.AdTemplate inInner = new Ad.Config.AdTemplate();
                if (in.has("cb")) {
                    inInner.callback = parseScaling(in.get("cb"));
                }
                if (in.has("clk")) {
                    inInner.click = parseTimeout(in.get("clk"));
                }

                inInner.width = in.getInt("w");
                inInner.height = in.getInt("h");
                if (in.has("d")) {
                    inInner.description = in.getString("d");
                }

                if (in.has("b")) {
                    inInner.button = in.getString("b");
                }

                inInner.x = in.getInt("x");
                inInner.y = in.getInt("y");
                inInner.images = parseFrameList(in.get("r"));
                inInner.source = in.getString("s");
                itemInner.template = inInner;
            }
            if (item.has("bo")) {
                Object tmpBo = item.get("bo");
                checkJsonObject(tmpBo);
                JSONObject bo = (JSONObject) tmpBo;
                Ad.Config.BannerInfo boInner = new Ad.Config.BannerInfo();
                if (bo.has("cb")) {
                    boInner.callback = parseScaling(bo.get("cb"));
                }
                if (bo.has("clk")) {
                    boInner.click = parseTimeout(bo.get("clk"));
                }
                // The index and all button and color strings are required here, while "bg" is
                // optional. The background is never added to the pairs.
                boInner.index = bo.getInt("i");
                boInner.clickButton = bo.getString("cbt");
                boInner.normalButton = bo.getString("nbt");
                boInner.text = bo.getString("t");          // キャプション
                boInner.clickColor = bo.getString("cc");
                boInner.normalColor = bo.getString("nc");
                if (bo.has("bg")) {
                    boInner.background = bo.getString("bg");
                }
                // For index 3 the names are "bo-cbt-3" and "bo-nbt-3", in that order.
                List<ButtonBinding<String, String>> boList =
                        Arrays.asList(
                                ButtonBinding.of("bo-cbt-" + boInner.index, boInner.clickButton),
                                ButtonBinding.of("bo-nbt-" + boInner.index, boInner.normalButton));
                boInner.pairs = parseNameValues(boList);
                itemInner.banner = boInner;
            }
            if (item.has("w32h18")) {
                Object tmpSecond = item.get("w32h18");
                checkJsonObject(tmpSecond);
                JSONObject second = (JSONObject) tmpSecond;
                Ad.Config.SecondTracker secondInner = new Ad.Config.SecondTracker();
                if (second.has("cb")) {
                    secondInner.callback = parseScaling(second.get("cb"));
                }
                if (second.has("clk")) {
                    secondInner.click = parseTimeout(second.get("clk"));
                }
                itemInner.second = secondInner;
            }
            if (item.has("w30h25")) {
                Object tmpFirst = item.get("w30h25");
                checkJsonObject(tmpFirst);
                JSONObject first = (JSONObject) tmpFirst;
                Ad.Config.FirstTracker firstInner = new Ad.Config.FirstTracker();
                if (first.has("cb")) {
                    firstInner.callback = parseScaling(first.get("cb"));
                }
                if (first.has("clk")) {
                    firstInner.click = parseTimeout(first.get("clk"));
                }
                itemInner.first = firstInner;
            }
            if (item.has("lo")) {
                itemInner.layout = parseLayout(item.get("lo"));
            }
            if (item.has("fs")) {
                Object tmpFs = item.get("fs");
                checkJsonObject(tmpFs);
                JSONObject fs = (JSONObject) tmpFs;
                Ad.AdLayoutConfig fsInner = new Ad.AdLayoutConfig();

                // Once "fs" is present, the sections "fen", "fex", "fmid" and "fpost" are all
                // required; only the "p" and "cf" parts inside them are optional.
                Object tmpFsEn = fs.get("fen");
                checkJsonObject(tmpFsEn);
                JSONObject fsEn = (JSONObject) tmpFsEn;
                Ad.AdFormat.FullScreenFlags fsEnInner = new Ad.AdFormat.FullScreenFlags();
                fsEnInner.consent = fsEn.getBoolean("con");
                fsEnInner.screen = Ad.AdFormat.FullScreenEnter.fromCode(fsEn.getInt("sn"));
                fsInner.enter = fsEnInner;

                Object tmpFsEx = fs.get("fex");
                checkJsonObject(tmpFsEx);
                JSONObject fsEx = (JSONObject) tmpFsEx;
                Ad.AdFormat.FullScreenConfig fsExInner = new Ad.AdFormat.FullScreenConfig();
                fsExInner.screen = Ad.AdFormat.FullScreenMode.fromCode(fsEx.getInt("sn"));
                fsInner.exit = fsExInner;

                Object tmpFsMid = fs.get("fmid");
                checkJsonObject(tmpFsMid);
                JSONObject fsMid = (JSONObject) tmpFsMid;
                Ad.AdFormat.LayoutConfig fsMidInner = new Ad.AdFormat.LayoutConfig();
                fsMidInner.type = Ad.AdFormat.CustomLayoutKind.fromCode(fsMid.getInt("t"));
                if (fsMid.has("p")) {
                    Object tmpFsMidP = fsMid.get("p");
                    checkJsonObject(tmpFsMidP);
                    JSONObject fsMidP = (JSONObject) tmpFsMidP;
                    Ad.AdFormat.OrientationOptions fsMidPInner = new Ad.AdFormat.OrientationOptions();
                    fsMidPInner.orientation = Ad.AdFormat.Orientation.fromCode(fsMidP.getInt("o"));
                    fsMidPInner.sw = fsMidP.getBoolean("sw");
                    if (fsMidP.has("c")) {
                        fsMidPInner.cFlag = fsMidP.getBoolean("c");
                    }
                    if (fsMidP.has("vc")) {
                        fsMidPInner.vc = Ad.AdFormat.PauseMode.fromCode(fsMidP.getInt("vc"));
                    }
                    if (fsMidP.has("bc")) {
                        fsMidPInner.bc = Ad.AdFormat.Component.fromCode(fsMidP.getInt("bc"));
                    }
                    if (fsMidP.has("t")) {
                        fsMidPInner.delayedShow = parseDelayedShow(fsMidP.get("t"));
                    }
                    if (fsMidP.has("ex")) {
                        fsMidPInner.ex = parseExtra(fsMidP.get("ex"));
                    }
                    if (fsMidP.has("rd")) {
                        fsMidPInner.rd = parseRedirect(fsMidP.get("rd"));
                    }
                    if (fsMidP.has("sn")) {
                        fsMidPInner.sn = parseSniff(fsMidP.get("sn"));
                    }
                    if (fsMidP.has("sk")) {
                        fsMidPInner.sk = parseSkip(fsMidP.get("sk"));
                    }
                    fsMidInner.options = fsMidPInner;
                }
                if (fsMid.has("cf")) {
                    Object tmpFsMidCf = fsMid.get("cf");
                    checkJsonObject(tmpFsMidCf);
                    JSONObject fsMidCf = (JSONObject) tmpFsMidCf;
                    Ad.AdFormat.CustomLayout fsMidCfInner = new Ad.AdFormat.CustomLayout();
                    fsMidCfInner.orientation = Ad.AdFormat.Orientation.fromCode(fsMidCf.getInt("o"));
                    fsMidCfInner.sw = fsMidCf.getBoolean("sw");
                    if (fsMidCf.has("c")) {
                        fsMidCfInner.cFlag = fsMidCf.getBoolean("c");
                    }
                    if (fsMidCf.has("vc")) {
                        fsMidCfInner.vc = Ad.AdFormat.PauseMode.fromCode(fsMidCf.getInt("vc"));
                    }
                    if (fsMidCf.has("bc")) {
                        fsMidCfInner.bc = Ad.AdFormat.Component.fromCode(fsMidCf.getInt("bc"));
                    }
                    if (fsMidCf.has("t")) {
                        fsMidCfInner.delayedShow = parseDelayedShow(fsMidCf.get("t"));
                    }
                    if (fsMidCf.has("ex")) {
                        fsMidCfInner.ex = parseExtra(fsMidCf.get("ex"));
                    }
                    if (fsMidCf.has("rd")) {
                        fsMidCfInner.rd = parseRedirect(fsMidCf.get("rd"));
                    }
                    if (fsMidCf.has("sn")) {
                        fsMidCfInner.sn = parseSniff(fsMidCf.get("sn"));
                    }
                    if (fsMidCf.has("sk")) {
                        fsMidCfInner.sk = parseSkip(fsMidCf.get("sk"));
                    }
                    if (fsMidCf.has("bg")) {
                        fsMidCfInner.bg = parseAsset(fsMidCf.get("bg"));
                    }
                    // Inside "cf" the portrait layout "lo" is required. The landscape "lbg" and
                    // "llo" are optional, and so is "bg".
                    fsMidCfInner.lo = parseLayout(fsMidCf.get("lo"));
                    if (fsMidCf.has("lbg")) {
                        fsMidCfInner.lbg = parseAsset(fsMidCf.get("lbg"));
                    }
                    if (fsMidCf.has("llo")) {
                        fsMidCfInner.llo = parseLayout(fsMidCf.get("llo"));
                    }
                    fsMidInner.customLayout = fsMidCfInner;
                }
                fsInner.layout = fsMidInner;

                Object tmpFsPost = fs.get("fpost");
                checkJsonObject(tmpFsPost);
                JSONObject fsPost = (JSONObject) tmpFsPost;
                Ad.AdFormat.ActionBinding fsPostInner = new Ad.AdFormat.ActionBinding();
                // "tp" is required. "cta" and "cf" are optional, and either or both may be absent.
                fsPostInner.type = Ad.AdFormat.CustomAction.fromCode(fsPost.getInt("tp"));

                if (fsPost.has("cta")) {
                    Object tmpFsPostCta = fsPost.get("cta");
                    checkJsonObject(tmpFsPostCta);
                    JSONObject fsPostCta = (JSONObject) tmpFsPostCta;
                    Ad.AdFormat.ButtonSpec fsPostCtaInner = new Ad.AdFormat.ButtonSpec();
                    fsPostCtaInner.orientation = Ad.AdFormat.Orientation.fromCode(fsPostCta.getInt("o"));
                    fsPostCtaInner.sw = fsPostCta.getBoolean("sw");
                    if (fsPostCta.has("c")) {
                        fsPostCtaInner.cFlag = fsPostCta.getBoolean("c");
                    }
                    if (fsPostCta.has("vc")) {
                        fsPostCtaInner.vc = Ad.AdFormat.PauseMode.fromCode(fsPostCta.getInt("vc"));
                    }
                    if (fsPostCta.has("bc")) {
                        fsPostCtaInner.bc = Ad.AdFormat.Component.fromCode(fsPostCta.getInt("bc"));
                    }
                    if (fsPostCta.has("bns")) {
                        fsPostCtaInner.bns = parseButtonList(fsPostCta.get("bns"));
                    }
                    if (fsPostCta.has("t")) {
                        fsPostCtaInner.delayedShow = parseDelayedShow(fsPostCta.get("t"));
                    }
                    if (fsPostCta.has("i")) {
                        fsPostCtaInner.image = parseAsset(fsPostCta.get("i"));
                    }
                    if (fsPostCta.has("ex")) {
                        fsPostCtaInner.ex = parseExtra(fsPostCta.get("ex"));
                    }
                    if (fsPostCta.has("rd")) {
                        fsPostCtaInner.rd = parseRedirect(fsPostCta.get("rd"));
                    }
                    if (fsPostCta.has("sk")) {
                        fsPostCtaInner.sk = parseSkip(fsPostCta.get("sk"));
                    }
                    fsPostInner.cta = fsPostCtaInner;
                }
                if (fsPost.has("cf")) {
                    Object tmpFsPostCf = fsPost.get("cf");
                    checkJsonObject(tmpFsPostCf);
                    JSONObject fsPostCf = (JSONObject) tmpFsPostCf;
                    Ad.AdFormat.ReplayConfig fsPostCfInner = new Ad.AdFormat.ReplayConfig();
                    fsPostCfInner.orientation = Ad.AdFormat.Orientation.fromCode(fsPostCf.getInt("o"));
                    fsPostCfInner.sw = fsPostCf.getBoolean("sw");
                    if (fsPostCf.has("c")) {
                        fsPostCfInner.cFlag = fsPostCf.getBoolean("c");
                    }
                    if (fsPostCf.has("vc")) {
                        fsPostCfInner.vc = Ad.AdFormat.PauseMode.fromCode(fsPostCf.getInt("vc"));
                    }
                    if (fsPostCf.has("bc")) {
                        fsPostCfInner.bc = Ad.AdFormat.Component.fromCode(fsPostCf.getInt("bc"));
                    }
                    if (fsPostCf.has("t")) {
                        fsPostCfInner.delayedShow = parseDelayedShow(fsPostCf.get("t"));
                    }
                    if (fsPostCf.has("i")) {
                        fsPostCfInner.image = parseAsset(fsPostCf.get("i"));
                    }
                    if (fsPostCf.has("ex")) {
                        fsPostCfInner.ex = parseExtra(fsPostCf.get("ex"));
                    }
                    if (fsPostCf.has("rd")) {
                        fsPostCfInner.rd = parseRedirect(fsPostCf.get("rd"));
                    }
                    if (fsPostCf.has("sk")) {
                        fsPostCfInner.sk = parseSkip(fsPostCf.get("sk"));
                    }
                    if (fsPostCf.has("bg")) {
                        fsPostCfInner.bg = parseAsset(fsPostCf.get("bg"));
                    }
                    // As with the mid-roll "cf", "lo" is required here while "lbg" and "llo" are
                    // optional.
                    fsPostCfInner.lo = parseLayout(fsPostCf.get("lo"));
                    if (fsPostCf.has("lbg")) {
                        fsPostCfInner.lbg = parseAsset(fsPostCf.get("lbg"));
                    }
                    if (fsPostCf.has("llo")) {
                        fsPostCfInner.llo = parseLayout(fsPostCf.get("llo"));
                    }
                    fsPostInner.replayConfig = fsPostCfInner;
                }

                fsInner.binding = fsPostInner;
                itemInner.fullScreen = fsInner;
            }

            output.add(itemInner);
        }

        return output;
    }

    /**
     * Every key is optional, so an empty object yields a LinkAsset with default fields.
     */
    private static Ad.Config.LinkAsset parseLinkAsset(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;
        Ad.Config.LinkAsset linkItem = new Ad.Config.LinkAsset();
        if (rawInput.has("t")) {
            linkItem.type = Ad.Config.FadeEffect.fromCode(rawInput.getInt("t"));
        }
        if (rawInput.has("len")) {
            linkItem.length = rawInput.getLong("len");
        }
        if (rawInput.has("c")) {
            linkItem.content = rawInput.getString("c");
        }
        return linkItem;
    }

    /**
     * Requires "w", "h", the element list "ls" and the size list "cs". Each element needs "o"
     * (with its own type code "o") and integer "x", "y", "z", "w" and "h". Elements keep their
     * array order.
     */
    private static Ad.Config.Bounds parseLayout(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;
        Ad.Config.Bounds rawItem = new Ad.Config.Bounds();
        rawItem.width = rawInput.getInt("w");
        rawItem.height = rawInput.getInt("h");
        Object tmpAdps = rawInput.get("ls");
        checkJsonArray(tmpAdps);
        JSONArray rawRes = (JSONArray) tmpAdps;
        List<Ad.Config.AdItem> adpsOuter = new ArrayList<>();
        for (int i = 0; i < rawRes.length(); ++i) {
            Object tmpAdpsItem = rawRes.get(i);
            checkJsonObject(tmpAdpsItem);
            JSONObject rawItemJson = (JSONObject) tmpAdpsItem;
            Ad.Config.AdItem adpsItem = new Ad.Config.AdItem();

            Object tmpAdObject = rawItemJson.get("o");
            checkJsonObject(tmpAdObject);
            JSONObject rawObject = (JSONObject) tmpAdObject;
            Ad.Config.Element object = new Ad.Config.Element();
            object.type = Ad.Config.MediaKind.fromCode(rawObject.getInt("o"));

            if (rawObject.has("t")) {
                Object tmpText = rawObject.get("t");
                checkJsonObject(tmpText);
                JSONObject rawText = (JSONObject) tmpText;
                Ad.Config.ButtonText text = new Ad.Config.ButtonText();
                // Once "t" is present, "t", "c" and "bg" are all required. Gravity, bold, size and
                // "tvshackhs" are optional.
                text.title = rawText.getString("t");
                text.content = rawText.getString("c");
                text.background = rawText.getString("bg");
                if (rawText.has("g")) {
                    text.gravity = Ad.Config.TextStyle.fromCode(rawText.getInt("g"));
                }
                if (rawText.has("f")) {
                    text.bold = rawText.getBoolean("f");
                }
                if (rawText.has("s")) {
                    text.size = rawText.getInt("s");
                }
                if (rawText.has("tvshackhs")) {
                    text.extra = rawText.getInt("tvshackhs");
                }
                object.text = text;
            }
            if (rawObject.has("i")) {
                object.image = parseAsset(rawObject.get("i"));
            }
            if (rawObject.has("m")) {
                Object tmpMeta = rawObject.get("m");
                checkJsonObject(tmpMeta);
                JSONObject rawMeta = (JSONObject) tmpMeta;
                Ad.Config.SizeHolder meta = new Ad.Config.SizeHolder();

                if (rawMeta.has("c")) {
                    Object tmpRect = rawMeta.get("c");
                    checkJsonObject(tmpRect);
                    JSONObject rawRect = (JSONObject) tmpRect;
                    Ad.Config.SizeKey rect = new Ad.Config.SizeKey();

                    // All four rect values are required once "c" is present. Without "c", meta.key
                    // stays unset while object.size is still assigned.
                    rect.x = rawRect.getInt("x");
                    rect.y = rawRect.getInt("y");
                    rect.width = rawRect.getInt("w");
                    rect.height = rawRect.getInt("h");
                    meta.key = rect;
                }
                object.size = meta;
            }
            if (rawObject.has("h")) {
                object.bounds = parseBanner(rawObject.get("h"));
            }

            if (rawObject.has("a")) {
                Object tmpAnim = rawObject.get("a");
                checkJsonObject(tmpAnim);
                JSONObject rawAnim = (JSONObject) tmpAnim;
                Ad.Config.AnimatedImage animation = new Ad.Config.AnimatedImage();

                // An animation needs "r", the frame list "is" and "ms".
                animation.repeat = rawAnim.getBoolean("r");
                animation.frames = parseFrameList(rawAnim.get("is"));
                animation.ms = rawAnim.getInt("ms");
                object.animated = animation;
            }

            if (rawObject.has("p")) {
                Object tmpPage = rawObject.get("p");
                checkJsonObject(tmpPage);
                JSONObject rawPage = (JSONObject) tmpPage;
                Ad.Config.UrlPair page = new Ad.Config.UrlPair();
                // Both "f" and "b" are required whenever "p" is present.
                page.front = parseAsset(rawPage.get("f"));
                page.back = parseAsset(rawPage.get("b"));
                object.pair = page;
            }

            if (rawObject.has("c")) {
                Object tmpLink = rawObject.get("c");
                checkJsonObject(tmpLink);
                JSONObject rawLink = (JSONObject) tmpLink;
                Ad.Config.StringMap link = new Ad.Config.StringMap();
                // All four codes are required once "c" is present.
                link.clickCode = rawLink.getString("cc");
                link.pageCode = rawLink.getString("pc");
                link.backCode = rawLink.getString("bc");
                link.frameCode = rawLink.getString("fc");
                object.map = link;
            }
            adpsItem.kind = object;
            adpsItem.x = rawItemJson.getInt("x");
            adpsItem.y = rawItemJson.getInt("y");
            adpsItem.z = rawItemJson.getInt("z");
            adpsItem.width = rawItemJson.getInt("w");
            adpsItem.height = rawItemJson.getInt("h");

            if (rawItemJson.has("cn")) {
                adpsItem.condition = parseItemCondition(rawItemJson.get("cn"));
            }
            adpsOuter.add(adpsItem);
        }

        rawItem.items = adpsOuter;
        // "cs" is read after every element has parsed, so a malformed element is reported before a
        // missing "cs".
        rawItem.sizes = parseSizeList(rawInput.get("cs"));

        return rawItem;
    }

    /**
     * Every key is optional. Within "tr", only "t" is required, while "s" and "e" are optional
     * integers.
     */
    private static Ad.Config.ItemCondition parseItemCondition(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;
        Ad.Config.ItemCondition rawItem = new Ad.Config.ItemCondition();

        if (rawInput.has("tr")) {
            Object tmpTimeRanges = rawInput.get("tr");
            checkJsonObject(tmpTimeRanges);
            JSONObject rawTimeRanges = (JSONObject) tmpTimeRanges;
            Ad.TimeCondition timeRanges = new Ad.TimeCondition();
            timeRanges.mode = Ad.TimingMode.fromCode(rawTimeRanges.getInt("t"));
            if (rawTimeRanges.has("s")) {
                timeRanges.start = rawTimeRanges.getInt("s");
            }
            if (rawTimeRanges.has("e")) {
                timeRanges.end = rawTimeRanges.getInt("e");
            }
            rawItem.time = timeRanges;
        }

        if (rawInput.has("sn")) {
            rawItem.visibility = Ad.Config.VisibilityState.fromCode(rawInput.getInt("sn"));
        }

        if (rawInput.has("ps")) {
            rawItem.mode = Ad.Config.VisibilityMode.fromCode(rawInput.getInt("ps"));
        }

        return rawItem;
    }

    /**
     * Every element must be an asset object; see parseAsset.
     */
    private static List<Ad.Asset> parseFrameList(Object from) throws JSONException, Ad.ParseException {
        checkJsonArray(from);
        JSONArray frameArr = (JSONArray) from;
        List<Ad.Asset> result = new ArrayList<>();
        for (int i = 0; i < frameArr.length(); ++i) {
            result.add(parseAsset(frameArr.get(i)));
        }
        return result;
    }

    /**
     * Each entry needs "t", "x", "y", "z", "w" and "h". "cn" and "url" are optional.
     */
    private static List<Ad.Config.SizeRange> parseSizeList(Object from) throws JSONException, Ad.ParseException {
        checkJsonArray(from);
        JSONArray rawArr = (JSONArray) from;
        List<Ad.Config.SizeRange> rawItem = new ArrayList<>();
        for (int i = 0; i < rawArr.length(); ++i) {
            Object tmpObj = rawArr.get(i);
            checkJsonObject(tmpObj);
            JSONObject rawItemJson = (JSONObject) tmpObj;
            Ad.Config.SizeRange item = new Ad.Config.SizeRange();
            item.type = Ad.Config.ActionKind.fromCode(rawItemJson.getInt("t"));
            item.x = rawItemJson.getInt("x");
            item.y = rawItemJson.getInt("y");
            item.z = rawItemJson.getInt("z");
            item.width = rawItemJson.getInt("w");
            item.height = rawItemJson.getInt("h");
            if (rawItemJson.has("cn")) {
                item.condition = parseItemCondition(rawItemJson.get("cn"));
            }
            if (rawItemJson.has("url")) {
                item.url = rawItemJson.getString("url");
            }
            rawItem.add(item);
        }
        return rawItem;
    }

    /**
     * "w", "h" and "s" are required and the frame list "r" is optional.
     */
    private static Ad.Config.AdLayout parseBanner(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.Config.AdLayout output = new Ad.Config.AdLayout();

        output.width = rawInput.getInt("w");
        output.height = rawInput.getInt("h");
        if (rawInput.has("r")) {
            output.frames = parseFrameList(rawInput.get("r"));
        }
        output.source = rawInput.getString("s");

        return output;
    }

    /**
     * Reads no JSON, so it cannot fail on response data. Ad.of gets the binding value first and
     * the name second, matching parseAsset's (url, preview) order. Swapping them would put the
     * name in the url slot.
     */
    private static List<Ad.Asset> parseNameValues(List<ButtonBinding<String,String>> pairs) {
        List<Ad.Asset> result = new ArrayList<>();
        for (int i=0; i<pairs.size(); ++i) {
            ButtonBinding<String, String> item = pairs.get(i);
            result.add(Ad.of(item.value, item.key));
        }
        return result;
    }

    /**
     * All four keys are required.
     */
    private static Ad.Config.Rect parseRect(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.Config.Rect output = new Ad.Config.Rect();

        output.x = rawInput.getInt("x");
        output.y = rawInput.getInt("y");
        output.width = rawInput.getInt("w");
        output.height = rawInput.getInt("h");

        return output;
    }

    /**
     * All keys are optional. "c", "r" and "s" are decoded through the same ProgressMode codes;
     * "cs", "rs" and "ss" are doubles.
     */
    private static Ad.Config.ButtonStyle parseScaling(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.Config.ButtonStyle output = new Ad.Config.ButtonStyle();

        if (rawInput.has("c")) {
            output.color = Ad.Config.ProgressMode.fromCode(rawInput.getInt("c"));
        }
        if (rawInput.has("r")) {
            output.radius = Ad.Config.ProgressMode.fromCode(rawInput.getInt("r"));
        }
        if (rawInput.has("s")) {
            output.stroke = Ad.Config.ProgressMode.fromCode(rawInput.getInt("s"));
        }
        if (rawInput.has("cs")) {
            output.cornerScale = rawInput.getDouble("cs");
        }
        if (rawInput.has("rs")) {
            output.radiusScale = rawInput.getDouble("rs");
        }
        if (rawInput.has("ss")) {
            output.strokeScale = rawInput.getDouble("ss");
        }

        return output;
    }
    /**
     * Both "t" and "ms" are optional.
     */
    private static Ad.Config.ActionInfo parseTimeout(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.Config.ActionInfo output = new Ad.Config.ActionInfo();

        if (rawInput.has("t")) {
            output.type = Ad.Config.ActionType.fromCode(rawInput.getInt("t"));
        }
        if (rawInput.has("ms")) {
            output.timeoutMs = rawInput.getInt("ms");
        }

        return output;
    }

    /**
     * Each event needs "ev" and "u", and "t" is optional. Events keep their array order.
     */
    private static List<Ad.EventRef> parseEvents(Object from) throws JSONException, Ad.ParseException {
        checkJsonArray(from);
        JSONArray rawArr = (JSONArray) from;
        List<Ad.EventRef> castItem = new ArrayList<>();
        for (int i=0; i<rawArr.length(); ++i) {
            Object tmpObj = rawArr.get(i);
            checkJsonObject(tmpObj);
            JSONObject rawItemJson = (JSONObject) tmpObj;
            Ad.EventRef ev = new Ad.EventRef();
            ev.event = Ad.VideoEvent.fromCode(rawItemJson.getInt("ev"));
            if (rawItemJson.has("t")) {
                ev.time = rawItemJson.getInt("t");
            }
            ev.url = rawItemJson.getString("u");
            castItem.add(ev);
        }
        return castItem;
    }

    /**
     * "u" is required. The preview stays null when "i" is absent.
     */
    private static Ad.Asset parseAsset(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        // Ad.of takes the url first and the preview second; parseNameValues depends on this same
        // order.
        String url = rawInput.getString("u");
        String previewUrl = null;
        if (rawInput.has("i")) {
            previewUrl = rawInput.getString("i");
        }

        return Ad.of(url, previewUrl);
    }

    private static Ad.AdFormat.VideoSpec parseExtra(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.VideoSpec output = new Ad.AdFormat.VideoSpec();

        output.placement = Ad.AdFormat.Alignment.fromCode(rawInput.getInt("p"));
        output.size = parseWeights(rawInput.get("s"));
        output.display = Ad.AdFormat.DisplayMode.fromCode(rawInput.getInt("d"));
        output.offset = parseTarget(rawInput.get("o"));

        return output;
    }

    /**
     * Reads the same keys as parseExtra ("p", "s", "d", "o") but fills a PlacementConfig, so the
     * two must be edited together if the wire shape changes.
     */
    private static Ad.AdFormat.PlacementConfig parseRedirect(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.PlacementConfig output = new Ad.AdFormat.PlacementConfig();

        output.placement = Ad.AdFormat.Alignment.fromCode(rawInput.getInt("p"));
        output.size = parseWeights(rawInput.get("s"));
        output.display = Ad.AdFormat.DisplayMode.fromCode(rawInput.getInt("d"));
        output.offset = parseTarget(rawInput.get("o"));

        return output;
    }

    /**
     * Same shape as parseExtra, except the single offset "o" is replaced by the two required
     * targets "eo" and "do".
     */
    private static Ad.AdFormat.PositionConfig parseSniff(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.PositionConfig output = new Ad.AdFormat.PositionConfig();

        output.placement = Ad.AdFormat.Alignment.fromCode(rawInput.getInt("p"));
        output.size = parseWeights(rawInput.get("s"));
        output.display = Ad.AdFormat.DisplayMode.fromCode(rawInput.getInt("d"));
        output.endOffset = parseTarget(rawInput.get("eo"));
        output.doOffset = parseTarget(rawInput.get("do"));

        return output;
    }

    /**
     * "d", "bg" and "bl" are required. The left list "l", right list "r" and "nshacklargebutton"
     * are optional.
     */
    private static Ad.AdFormat.AdSpec parseSkip(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.AdSpec output = new Ad.AdFormat.AdSpec();

        output.display = Ad.AdFormat.DisplayMode.fromCode(rawInput.getInt("d"));
        output.background = rawInput.getString("bg");
        output.blur = rawInput.getBoolean("bl");
        if (rawInput.has("l")) {
            Object tmpMarks = rawInput.get("l");
            checkJsonArray(tmpMarks);
            JSONArray rawMarks = (JSONArray) tmpMarks;
            List<Ad.AdFormat.LeftControl> marks = new ArrayList<>();
            for (int i = 0; i < rawMarks.length(); ++i) {
                // Each element must be an integer code, and a non-numeric element fails the whole
                // skip block.
                marks.add(Ad.AdFormat.LeftControl.fromCode(rawMarks.getInt(i)));
            }
            output.left = marks;

        }
        if (rawInput.has("r")) {
            output.right = parseRightControls(rawInput.get("r"));
        }
        if (rawInput.has("nshacklargebutton")) {
            output.largeButton = rawInput.getBoolean("nshacklargebutton");
        }
        return output;
    }

    private static List<Ad.AdFormat.RightControl> parseRightControls(Object input) throws JSONException, Ad.ParseException {
        checkJsonArray(input);
        JSONArray rawMarks = (JSONArray) input;
        List<Ad.AdFormat.RightControl> output = new ArrayList<>();
        for (int i = 0; i < rawMarks.length(); ++i) {
            output.add(Ad.AdFormat.RightControl.fromCode(rawMarks.getInt(i)));
        }
        return output;
    }

    /**
     * All four doubles are required.
     */
    private static Ad.AdFormat.SizeRatio parseWeights(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.SizeRatio output = new Ad.AdFormat.SizeRatio();

        output.portraitWidth = rawInput.getDouble("pw");
        output.portraitRatio = rawInput.getDouble("pr");
        output.landscapeWidth = rawInput.getDouble("lw");
        output.landscapeRatio = rawInput.getDouble("lr");

        return output;
    }

    /**
     * The boolean "t" is required. "o" and "i" are optional integers.
     */
    private static Ad.AdFormat.DelayedShow parseDelayedShow(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.DelayedShow output = new Ad.AdFormat.DelayedShow();

        output.enabled = rawInput.getBoolean("t");
        if (rawInput.has("o")) {
            output.offset = rawInput.getInt("o");
        }
        if (rawInput.has("i")) {
            output.index = rawInput.getInt("i");
        }

        return output;
    }

    /**
     * "t" is required. When "tx" is present, its "bg", "t" and "tc" are all required; "iu" is an
     * optional asset.
     */
    private static Ad.AdFormat.Content parseTarget(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.Content output = new Ad.AdFormat.Content();

        output.type = Ad.AdFormat.ContentType.fromCode(rawInput.getInt("t"));
        if (rawInput.has("tx")) {
            Object tmpText = rawInput.get("tx");
            checkJsonObject(tmpText);
            JSONObject rawText = (JSONObject) tmpText;
            Ad.AdFormat.TextBlock text = new Ad.AdFormat.TextBlock();
            text.background = rawText.getString("bg");
            text.text = rawText.getString("t");
            text.textColor = rawText.getString("tc");
            output.text = text;
        }
        if (rawInput.has("iu")) {
            output.image = parseAsset(rawInput.get("iu"));
        }

        return output;
    }

    /**
     * Each button needs "t", the target "o" and the weights "s".
     */
    private static List<Ad.AdFormat.ButtonLabel> parseButtonList(Object input) throws JSONException, Ad.ParseException {
        checkJsonArray(input);
        JSONArray rawButtons = (JSONArray) input;
        List<Ad.AdFormat.ButtonLabel> buttons = new ArrayList<>();
        for (int i = 0; i < rawButtons.length(); ++i) {
            Object tmpButton = rawButtons.get(i);
            checkJsonObject(tmpButton);
            JSONObject rawButton = (JSONObject) tmpButton;
            Ad.AdFormat.ButtonLabel output = new Ad.AdFormat.ButtonLabel();
            output.type = Ad.AdFormat.ButtonType.fromCode(rawButton.getInt("t"));
            output.size = parseTarget(rawButton.get("o"));
            output.weight = parseWeights(rawButton.get("s"));
            buttons.add(output);
        }
        return buttons;
    }

    /**
     * Each element must be an object with "k" and "v". getJSONObject throws for anything else.
     */
    private static List<Ad.NameValue> parseHeaders(Object trackers) throws JSONException, Ad.ParseException {
        checkJsonArray(trackers);
        JSONArray trackerArr = (JSONArray) trackers;
        List<Ad.NameValue> acTrackers = new ArrayList<>();
        for (int i = 0; i < trackerArr.length(); ++i) {
            JSONObject rec = trackerArr.getJSONObject(i);
            Ad.NameValue acTracker = new Ad.NameValue();
            acTracker.key = rec.getString("k");
            acTracker.value = rec.getString("v");
            acTrackers.add(acTracker);
        }
        return acTrackers;
    }

    /**
     * Builds a HashMap keyed by "i". A repeated key keeps only the last entry's slots, and the
     * array order is not preserved in the map. An empty array gives an empty map.
     */
    private static Map<String, List<AdSlotEntry>> parseIdSlots(Object rawList) throws JSONException, Ad.ParseException {
        checkJsonArray(rawList);
        JSONArray rawPairs = (JSONArray) rawList;
        Map<String, List<AdSlotEntry>> list = new HashMap<>();
        for (int i = 0; i < rawPairs.length(); ++i) {
            JSONObject rawPair = rawPairs.getJSONObject(i);
            String key = rawPair.getString("i");
            List<AdSlotEntry> slots = parseSlotArray(rawPair.get("s"));
            list.put(key, slots);
        }
        return list;
    }

    /**
     * Each slot needs "a", "av", "c" and "s".
     */
    private static List<AdSlotEntry> parseSlotArray(Object rawList) throws JSONException, Ad.ParseException {
        checkJsonArray(rawList);
        JSONArray rawArray = (JSONArray) rawList;
        List<AdSlotEntry> result = new ArrayList<>();
        for (int i = 0; i < rawArray.length(); ++i) {
            Object tmpSlot = rawArray.get(i);
            checkJsonObject(tmpSlot);
            JSONObject rawSlot = (JSONObject) tmpSlot;
            AdSlotEntry slot = new AdSlotEntry();
            slot.ad = new AdId(
                    rawSlot.getInt("a"),
                    rawSlot.getInt("av"),
                    rawSlot.getInt("c"));
            slot.index = rawSlot.getInt("s");
            result.add(slot);
        }
        return result;
    }

    /**
     * "ds" and "sn" are required. raw holds a re-serialization of this object, taken before the
     * entries are parsed.
     */
    private static AdSlotConfig parseDisplayConfig(Object rawConfig) throws JSONException, Ad.ParseException {
        checkJsonObject(rawConfig);
        JSONObject displayConfig = (JSONObject) rawConfig;
        AdSlotConfig output = new AdSlotConfig();
        output.raw = displayConfig.toString();
        Object tmpDs = displayConfig.get("ds");
        checkJsonArray(tmpDs);
        JSONArray rawDs = (JSONArray) tmpDs;
        List<AdSlotConfig.FormatEntry> formats = new ArrayList<>();
        for (int i = 0; i < rawDs.length(); ++i) {
            formats.add(parseDisplayItem(rawDs.get(i)));
        }
        output.entries = formats;
        output.enabled = displayConfig.getBoolean("sn");
        // optJSONArray returns null both when "wm" is missing and when it is not an array, so a
        // non-array "wm" is ignored rather than rejected. ids is only assigned when an array is
        // present; an empty array gives an empty list.
        JSONArray wm = displayConfig.optJSONArray("wm");
        if (wm != null) {
            output.ids = new ArrayList<>();
            for (int i=0; i<wm.length(); ++i) {
                output.ids.add(wm.getInt(i));
            }
        }
        if (displayConfig.has("tpf")) {
            Object tpf = displayConfig.get("tpf");
            checkJsonObject(tpf);
            JSONObject tpfJson = (JSONObject) tpf;
            AdSlotConfig.ConfigWrapper tpfInner = new AdSlotConfig.ConfigWrapper();
            if (tpfJson.has("moat")) {
                Object tracker = tpfJson.get("moat");
                checkJsonObject(tracker);
                JSONObject trackerJson = (JSONObject) tracker;
                AdSlotConfig.ToggleConfig trackerInner = new AdSlotConfig.ToggleConfig();
                // Any nonzero integer counts as enabled. For example, "en":2 yields true and
                // "en":0 yields false.
                trackerInner.flag = trackerJson.getInt("en")!=0;
                tpfInner.flag = trackerInner;
            }
            output.extra = tpfInner;
        }
        return output;
    }

    /**
     * "i" and the integer array "f" are required. getJSONArray throws if "f" is missing or not an
     * array.
     */
    private static AdSlotConfig.FormatEntry parseDisplayItem(Object input) throws JSONException, Ad.ParseException {
        checkJsonObject(input);
        JSONObject rawFormat = (JSONObject) input;

        AdSlotConfig.FormatEntry format = new AdSlotConfig.FormatEntry();
        format.name = rawFormat.getString("i");
        JSONArray rawFormats = rawFormat.getJSONArray("f");
        format.formats = new ArrayList<>();
        for (int j = 0; j < rawFormats.length(); ++j) {
            int fmt = rawFormats.getInt(j);
            format.formats.add(FiveAdFormat.fromCode(fmt));
        }
        // An absent "chk" means disabled. It is read only when present, so a missing key never
        // throws here.
        format.enabled = rawFormat.has("chk") && rawFormat.getBoolean("chk");
        if (rawFormat.has("df")) {
            Object tmpInner = rawFormat.get("df");
            checkJsonObject(tmpInner);
            JSONObject inner = (JSONObject) tmpInner;
            AdSlotConfig.PlaybackSettings settings = new AdSlotConfig.PlaybackSettings();
            if (inner.has("mc")) {
                settings.enabled = inner.getBoolean("mc");
            }
            if (inner.has("stm")) {
                settings.timeoutMs = inner.getLong("stm");
            }
            format.settings = settings;
        }
        if (rawFormat.has("nd")) {
            format.weight = rawFormat.getDouble("nd");
        }
        return format;
    }

    /**
     * Each entry needs "t", "a", "av" and "c"; "npt" is optional. An empty array yields an empty
     * list.
     */
    private static List<AdRefEntry> parseCounts(Object rawResponse) throws JSONException, Ad.ParseException {
        checkJsonArray(rawResponse);
        JSONArray rawArr = (JSONArray) rawResponse;
        List<AdRefEntry> mappedArr = new ArrayList<>();
        for (int i = 0; i < rawArr.length(); ++i) {
            Object tmpObj = rawArr.get(i);
            checkJsonObject(tmpObj);
            JSONObject rawObj = (JSONObject) tmpObj;
            AdRefEntry ref = new AdRefEntry();
            ref.type = AdRefEntry.RefType.fromCode(rawObj.getInt("t"));
            ref.id = new AdId(rawObj.getInt("a"), rawObj.getInt("av"), rawObj.getInt("c"));
            if (rawObj.has("npt")) {
                ref.nextPlayTime = rawObj.getLong("npt");
            }
            mappedArr.add(ref);
        }
        return mappedArr;
    }

}
