/*
 * Converts JSON response text into the package's ad model objects: a full payload of ads with slot
 * mappings, display config and cache operations, a single ad, a slot selection, or a display
 * config alone. Each public entry point builds a JSONObject from the string and hands it to a
 * private parser, which walks down through static helpers that each turn one nested object or
 * array into one model object. Required keys are read with get or typed getters, which throw
 * JSONException when absent, while optional keys are guarded by has. Helpers share no state; they
 * check the JSON type before every cast, and entry points fold Ad.UnknownValueException into
 * JSONException, so callers see one checked exception type.
 */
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
 * Holds no fields besides the static tag, so calls on one instance share no mutable state and each
 * call returns freshly built objects.
 */
class ResponseParserImpl implements ResponseParser {

    /**
     * Class.toString yields the word "class" followed by the fully qualified name, so the tag
     * carries that prefix rather than the simple class name.
     */
    private static final String TAG = ResponseParserImpl.class.toString();

    /**
     * Guards every cast to JSONObject in this class. A JSONArray, string, number or null all fail
     * the instanceof test and become a JSONException reading "JSONObject expected" instead of a
     * ClassCastException, which callers would not be catching.
     */
    private static void checkJsonObject(Object o) throws JSONException {
        if (o instanceof JSONObject) return;
        throw new JSONException("JSONObject expected");
    }

    /**
     * Array counterpart of checkJsonObject: anything that is not a JSONArray, including null, ends
     * in JSONException "JSONArray expected".
     */
    private static void checkJsonArray(Object o) throws JSONException {
        if (o instanceof JSONArray) return;
        throw new JSONException("JSONArray expected");
    }

    /**
     * Parses a complete response whose top-level object carries "ads", "mcfg", "cc" and optionally
     * "ss". Malformed text fails in the JSONObject constructor with JSONException, and any
     * required key missing deeper down aborts the whole payload, so the caller gets either a fully
     * built payload or an exception.
     */
    @Override
    public final AdPayload parsePayload(String responseBody) throws JSONException {

        try {
            final JSONObject json = new JSONObject(responseBody);
            return parseAdsObject(json);
        } catch (Ad.UnknownValueException ex) {
            // Ad.UnknownValueException is folded into JSONException so callers catch one type. The
            // exception is not chained, so the stack trace string is carried as the message to
            // keep its frames.
            throw new JSONException(Log.getStackTraceString(ex));
        }
    }

    /**
     * Parses a body whose top-level object is a single ad, with the same keys as one element of
     * the "ads" array handled by parsePayload, and with the same folding of
     * Ad.UnknownValueException into JSONException.
     */
    @Override
    public final Ad parseItem(String responseBody) throws JSONException {
        try {
            final JSONObject json = new JSONObject(responseBody);
            return parseAdInfo(json);
        } catch (Ad.UnknownValueException ex) {
            throw new JSONException(Log.getStackTraceString(ex));
        }
    }

    /**
     * Unlike the other entry points this one catches every Exception, so a ClassCastException from
     * the unchecked cast below, or an exception from the CcId constructor, also surfaces as
     * JSONException carrying its stack trace text.
     */
    @Override
    public final AdSelection parseEntry(String responseBody) throws JSONException {
        // Created before the try so that a body without an "ad" key still yields a selection, with
        // adRef never assigned.
        final AdSelection selection = new AdSelection();

        JSONObject adSlotResponseObject;
        try {
            adSlotResponseObject = new JSONObject(responseBody);
            // Without an "ad" entry the selection is returned empty.
            if (adSlotResponseObject.has("ad")) {
                JSONObject adObject;
                // No checkJsonObject here; if "ad" holds an array or string the cast throws
                // ClassCastException, which the broad catch below converts.
                adObject = (JSONObject) adSlotResponseObject.get("ad");
                // Once "ad" is present all three of "a", "av" and "c" are required; these are the
                // same three keys that parseSlotArray and parseCounts feed into CcId in the same
                // order.
                int adTypeRaw = adObject.getInt("a");
                int adVersionRaw = adObject.getInt("av");
                int cacheSurfaceRaw = adObject.getInt("c");
                selection.adRef = new CcId(adTypeRaw, adVersionRaw, cacheSurfaceRaw);
            }
        } catch (Exception ex) {
            throw new JSONException(Log.getStackTraceString(ex));
        }
        return selection;
    }

    /**
     * The whole body is the config object itself, the same shape that parsePayload finds under
     * "mcfg", and it goes through the same parseDisplayConfig.
     */
    @Override
    public final ConfigResponse parseConfig(String responseBody) throws JSONException {
        try {
            final JSONObject responseJson = new JSONObject(responseBody);
            return parseDisplayConfig(responseJson);
        } catch (Ad.UnknownValueException ex) {
            throw new JSONException(Log.getStackTraceString(ex));
        }
    }

    /**
     * Required keys are "ads", "mcfg" and "cc"; "ss" is optional. The ads are parsed first, so one
     * bad ad aborts the call before the config or cache operations are read.
     */
    private AdPayload parseAdsObject(JSONObject adCacheResponse) throws JSONException, Ad.UnknownValueException {
        final AdPayload payload = new AdPayload();
        try {
            // get throws JSONException when "ads" is missing; the type check then rejects a value
            // that is present but not an array.
            Object adsObject = adCacheResponse.get("ads");
            checkJsonArray(adsObject);
            List<Ad> list = new ArrayList<>();
            JSONArray adsArray = (JSONArray) adsObject;
            // An empty "ads" array gives an empty items list, not an error; each element must be
            // an object, which parseAdInfo checks.
            for (int i = 0; i < adsArray.length(); ++i) {
                list.add(parseAdInfo(adsArray.get(i)));
            }
            payload.items = list;

            // Without "ss" the itemMap field is left unassigned rather than set to an empty map.
            if (adCacheResponse.has("ss")) {
                payload.itemMap = parseIdSlots(adCacheResponse.get("ss"));
            }

            payload.config = parseDisplayConfig(adCacheResponse.get("mcfg"));

            // "cc" is required and holds the cache operation list parsed by parseCounts.
            payload.banners = parseCounts(adCacheResponse.get("cc"));
            return payload;
        } catch (NullPointerException ex) {
            throw new JSONException(ex.getMessage());
        }
    }

    /**
     * Builds one Ad from a flat object of short keys. Required keys are "ots", "ts", "cm", "cmv",
     * "cr", "fqt", "cmt", "m", "mms", "scfg", "cfgs", plus either both "w" and "h" or "as"; every
     * other key is optional and leaves its field unassigned when absent. The first failing key
     * aborts the item.
     */
    private Ad parseAdInfo(Object adCacheResponse) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(adCacheResponse);
        JSONObject adInfoResponse = (JSONObject) adCacheResponse;
        final Ad item = new Ad();

        // Stores the complete JSON text of this ad object, nested parts included, before any field
        // is read, so the field holds the raw object as received.
        item.landingUrl = adInfoResponse.toString();
        item.adId = adInfoResponse.getString("ots");
        item.createdAt = adInfoResponse.getLong("ts");
        // "cm", "cmv" and "cr" become the three CcId arguments in that order.
        item.attributes = new CcId(
                adInfoResponse.getInt("cm"),
                adInfoResponse.getInt("cmv"),
                adInfoResponse.getInt("cr"));
        // The integer under "fqt" is mapped through ViewType.fromCode, so an unmapped code fails
        // there rather than producing a raw number.
        item.type = ViewType.fromCode(adInfoResponse.getInt("fqt"));
        item.expiresAt = adInfoResponse.getLong("cmt");

        // "cts" is optional; when present each element must be an object with long "s" and "e",
        // and the ranges keep the array order.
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
            item.visibilityRatio = adInfoResponse.getDouble("sr");
        }
        AdSize size;
        // Explicit dimensions win over the size code, but only when both are present; an object
        // with only "w" falls through to "as", and if "as" is also missing getInt throws
        // JSONException.
        if (adInfoResponse.has("w") && adInfoResponse.has("h")) {
            size = new AdSize(adInfoResponse.getInt("w"), adInfoResponse.getInt("h"));
        } else {
            int sizeType = adInfoResponse.getInt("as");
            // Codes 1 to 8 each pick one preset, for example 3 gives W300_H250 and 6 gives
            // W360_H640; any other code, such as 0 or 9, throws JSONException with text like
            // "Unsupported size: 9".
            switch (sizeType) {
                case 1:
                    size = AdSize.fromSizeType(AdSize.SizeType.W320_H180);
                    break;
                case 2:
                    size = AdSize.fromSizeType(AdSize.SizeType.W640_H360);
                    break;
                case 3:
                    size = AdSize.fromSizeType(AdSize.SizeType.W300_H250);
                    break;
                case 4:
                    size = AdSize.fromSizeType(AdSize.SizeType.W600_H500);
                    break;
                case 5:
                    size = AdSize.fromSizeType(AdSize.SizeType.W180_H320);
                    break;
                case 6:
                    size = AdSize.fromSizeType(AdSize.SizeType.W360_H640);
                    break;
                case 7:
                    size = AdSize.fromSizeType(AdSize.SizeType.W250_H300);
                    break;
                case 8:
                    size = AdSize.fromSizeType(AdSize.SizeType.W500_H600);
                    break;
                default:
                    throw new JSONException("Unsupported size: " + sizeType);
            }
        }
        item.size = size;
        if (adInfoResponse.has("p")) {
            item.trackingId = adInfoResponse.getString("p");
        }
        // "m" is required and wrapped by Ad.newEntry with a single argument; "pi" and "i" below go
        // through the same call only when present.
        item.primaryUrl = Ad.newEntry(adInfoResponse.getString("m"));
        // "mms" is required; getInt also accepts a numeric string or a double, which org.json
        // coerces to int.
        item.priority = adInfoResponse.getInt("mms");
        if (adInfoResponse.has("pi")) {
            item.secondaryUrl = Ad.newEntry(adInfoResponse.getString("pi"));
        }
        if (adInfoResponse.has("i")) {
            item.tertiaryUrl = Ad.newEntry(adInfoResponse.getString("i"));
        }
        // The redirect code, when present, is mapped through Ad.RedirectMode.fromCode rather than
        // stored as a number.
        if (adInfoResponse.has("rt")) {
            item.redirectMode = Ad.RedirectMode.fromCode(adInfoResponse.getInt("rt"));
        }
        if (adInfoResponse.has("au")) {
            item.clickUrl = adInfoResponse.getString("au");
        }

        // "blcksi" and "whitesi" are each an array of strings read by parseStringList; absent keys
        // leave the lists unassigned.
        if (adInfoResponse.has("blcksi")) {
            item.impressionUrls = parseStringList(adInfoResponse.get("blcksi"));
        }

        if (adInfoResponse.has("whitesi")) {
            item.viewUrls = parseStringList(adInfoResponse.get("whitesi"));
        }
        if (adInfoResponse.has("an")) {
            item.channel = adInfoResponse.getString("an");
        }
        if (adInfoResponse.has("ti")) {
            item.title = adInfoResponse.getString("ti");
        }

        if (adInfoResponse.has("bt")) {
            item.vendor = adInfoResponse.getString("bt");
        }
        if (adInfoResponse.has("dt")) {
            item.campaign = adInfoResponse.getString("dt");
        }

        // The "r" value is kept as the raw JSON value of whatever type arrives, with no conversion
        // or type check.
        if (adInfoResponse.has("r")) {
            item.extra = adInfoResponse.get("r");
        }

        // The optional "v" block: "ct" and "bs" inside it are optional, but once "p" is present
        // its "ev" and "d" are required while "t" stays optional.
        if (adInfoResponse.has("v")) {
            Object vast = adInfoResponse.get("v");
            checkJsonObject(vast);
            JSONObject vastJson = (JSONObject) vast;
            Ad.ReportRule vastInner = new Ad.ReportRule();
            if (vastJson.has("ct")) {
                vastInner.id = vastJson.getString("ct");
            }
            if (vastJson.has("bs")) {
                // "bs" uses the same event element shape as the top-level "tr" below, both going
                // through parseEvents.
                vastInner.events = parseEvents(vastJson.get("bs"));
            }
            if (vastJson.has("p")) {
                Object pevent = vastJson.get("p");
                checkJsonObject(pevent);
                JSONObject peventJson = (JSONObject) pevent;
                Ad.ReportRule.ReportTarget peventInner = new Ad.ReportRule.ReportTarget();
                // The event code under "ev" is mapped by ReportType.fromCode.
                peventInner.type = Ad.ReportRule.ReportType.fromCode(peventJson.getInt("ev"));
                peventInner.url = peventJson.getString("d");
                if (peventJson.has("t")) {
                    peventInner.delay = peventJson.getInt("t");
                }
                vastInner.target = peventInner;
            }
            item.reportRule = vastInner;
        }
        if (adInfoResponse.has("tr")) {
            item.trackingEvents = parseEvents(adInfoResponse.get("tr"));
        }
        // "scfg" and "cfgs" are read with get, so they are required even though the values may be
        // empty arrays.
        item.tags = parseCountedStrings(adInfoResponse.get("scfg"));

        item.contents = parseSlotList(adInfoResponse.get("cfgs"));
        // "vimpms" is read as a long, so a numeric value beyond int range is kept whole.
        if (adInfoResponse.has("vimpms")) {
            item.durationMs = adInfoResponse.getLong("vimpms");
        }

        // The optional "tpf" block may be an empty object; only when its nested tracker object is
        // present are "pc", "adids" and "t" inside it required.
        if (adInfoResponse.has("tpf")) {
            Object tpf = adInfoResponse.get("tpf");
            checkJsonObject(tpf);
            JSONObject tpfJson = (JSONObject) tpf;
            Ad.ActionHolder tpfInner = new Ad.ActionHolder();
            if (tpfJson.has("moat")) {
                Object tracker = tpfJson.get("moat");
                checkJsonObject(tracker);
                JSONObject trackerJson = (JSONObject) tracker;
                Ad.ActionSpec trackerInner = new Ad.ActionSpec();
                trackerInner.name = trackerJson.getString("pc");
                // "adids" must be an array of objects, each with "k" and "v" strings, parsed by
                // parseHeaders.
                trackerInner.params = parseHeaders(trackerJson.get("adids"));
                trackerInner.event = Ad.LoadEvent.fromCode(trackerJson.getInt("t"));
                tpfInner.spec = trackerInner;
            }
            item.action = tpfInner;
        }
        if (adInfoResponse.has("ext")) {
            item.note = adInfoResponse.getString("ext");
        }
        return item;
    }

    /**
     * Each element is read with getString, which in org.json coerces non-string scalars, so a
     * number 5 in the array becomes "5". Empty arrays give empty lists.
     */
    private static List<String> parseStringList(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonArray(input);
        List<String> output = new ArrayList<>();
        JSONArray inputArr = (JSONArray) input;
        for (int i = 0; i < inputArr.length(); ++i) {
            output.add(inputArr.getString(i));
        }
        return output;
    }

    /**
     * Each element must be an object, since getJSONObject throws otherwise, and must carry string
     * "s" and int "c".
     */
    private static List<Ad.ResourceTag> parseCountedStrings(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonArray(input);
        List<Ad.ResourceTag> output = new ArrayList<>();
        JSONArray inputArr = (JSONArray) input;
        for (int i = 0; i < inputArr.length(); ++i) {
            Ad.ResourceTag stage = new Ad.ResourceTag();
            JSONObject inputJson = inputArr.getJSONObject(i);
            stage.name = inputJson.getString("s");
            stage.index = inputJson.getInt("c");
            output.add(stage);
        }
        return output;
    }

    /**
     * Parses the "cfgs" array into content entries. Only "id" is required per entry; every other
     * section is optional and builds its own sub-object when present. Some keys are reused with
     * different meanings in different sections, so each block reads its own object, and fields of
     * absent sections stay unassigned.
     */
    private static List<Ad.AdContent> parseSlotList(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonArray(input);
        List<Ad.AdContent> output = new ArrayList<>();
        JSONArray inputArr = (JSONArray) input;
        for (int i = 0; i < inputArr.length(); ++i) {
            Object tmpItem = inputArr.get(i);
            checkJsonObject(tmpItem);
            JSONObject item = (JSONObject) tmpItem;
            Ad.AdContent itemInner = new Ad.AdContent();
            itemInner.contentId = item.getInt("id");
            if (item.has("mid")) {
                Object tmpMid = item.get("mid");
                checkJsonObject(tmpMid);
                JSONObject mid = (JSONObject) tmpMid;
                // Each corner inside "mid" is independent; an empty "mid" object still yields a
                // CornerSettings with both corners unset.
                Ad.AdContent.CornerSettings midInner = new Ad.AdContent.CornerSettings();
                if (mid.has("i")) {
                    midInner.primaryCorner = Ad.AdContent.CornerPosition.fromCode(mid.getInt("i"));
                }
                if (mid.has("c")) {
                    midInner.secondaryCorner = Ad.AdContent.CornerPosition.fromCode(mid.getInt("c"));
                }
                itemInner.corners = midInner;
            }
            if (item.has("post")) {
                Object tmpPost = item.get("post");
                checkJsonObject(tmpPost);
                JSONObject post = (JSONObject) tmpPost;
                Ad.AdContent.EndScreenConfig postInner = new Ad.AdContent.EndScreenConfig();
                // optInt supplies 0 when "e" or "t" is absent or not numeric, so both modes are
                // always assigned, via fromCode(0) in that case.
                postInner.replayMode = Ad.AdContent.ReplayMode.fromCode(post.optInt("e", 0));
                postInner.promptMode = Ad.AdContent.PromptMode.fromCode(post.optInt("t", 0));
                // The image block under "o" needs strings "t" and "d"; "b" and "i" are optional.
                if (post.has("o")) {
                    Object tmpOuter = post.get("o");
                    checkJsonObject(tmpOuter);
                    JSONObject outer = (JSONObject) tmpOuter;
                    Ad.AdContent.ImageInfo outerInner = new Ad.AdContent.ImageInfo();
                    outerInner.url = outer.getString("t");
                    outerInner.path = outer.getString("d");
                    if (outer.has("b")) {
                        outerInner.tag = outer.getString("b");
                    }
                    if (outer.has("i")) {
                        outerInner.alt = outer.getString("i");
                    }
                    postInner.imageInfo = outerInner;
                }
                if (post.has("h")) {
                    postInner.sprite = parseBanner(post.get("h"));
                }
                // The size block needs "w", "h" and the end rectangle "c"; only the start
                // rectangle "i" is optional.
                if (post.has("f")) {
                    Object tmpFrame = post.get("f");
                    checkJsonObject(tmpFrame);
                    JSONObject frame = (JSONObject) tmpFrame;
                    Ad.AdContent.SizeSpec frameInner = new Ad.AdContent.SizeSpec();
                    frameInner.width = frame.getInt("w");
                    frameInner.height = frame.getInt("h");
                    if (frame.has("i")) {
                        frameInner.startRect = parseRect(frame.get("i"));
                    }
                    frameInner.endRect = parseRect(frame.get("c"));
                    postInner.size = frameInner;
                }
                itemInner.endScreen = postInner;
            }
            // The "il", "ip", "in", "bo", "w32h18" and "w30h25" sections all read conditions from
            // "cb" via parseScaling and an action from "clk" via parseTimeout, each optional.
            if (item.has("il")) {
                Object tmpInterstitial = item.get("il");
                checkJsonObject(tmpInterstitial);
                JSONObject interstitial = (JSONObject) tmpInterstitial;
                Ad.AdContent.ActionBlock interstitialInner = new Ad.AdContent.ActionBlock();
                if (interstitial.has("cb")) {
                    interstitialInner.conditions = parseScaling(interstitial.get("cb"));
                }
                if (interstitial.has("clk")) {
                    interstitialInner.action = parseTimeout(interstitial.get("clk"));
                }
                if (interstitial.has("pre")) {
                    interstitialInner.transition = parseLinkAsset(interstitial.get("pre"));
                }
                itemInner.actionBlock = interstitialInner;
            }

            if (item.has("ip")) {
                Object tmpIp = item.get("ip");
                checkJsonObject(tmpIp);
                JSONObject ip = (JSONObject) tmpIp;
                Ad.AdContent.ActionGroup ipInner = new Ad.AdContent.ActionGroup();
                if (ip.has("cb")) {
                    ipInner.conditions = parseScaling(ip.get("cb"));
                }
                if (ip.has("clk")) {
                    ipInner.action = parseTimeout(ip.get("clk"));
                }
                if (ip.has("pre")) {
                    ipInner.transition = parseLinkAsset(ip.get("pre"));
                }
                // Once "pop" is present all seven keys inside it are required.
                if (ip.has("pop")) {
                    Object tmpPop = ip.get("pop");
                    checkJsonObject(tmpPop);
                    JSONObject pop = (JSONObject) tmpPop;
                    Ad.AdContent.ItemDetails popInner = new Ad.AdContent.ItemDetails();
                    popInner.id = pop.getInt("i");
                    popInner.title = pop.getString("bg");
                    popInner.description = pop.getString("nbt");
                    popInner.iconUrl = pop.getString("cbt");
                    popInner.imageUrl = pop.getString("t");
                    popInner.landingUrl = pop.getString("nc");
                    popInner.buttonText = pop.getString("cc");
                    // Derives three name/value entries from the popup's own texts, naming each by
                    // a prefix plus the id; for id 7 the names are "pop-bg7", "pop-cbt7" and
                    // "pop-nbt-7", paired with title, iconUrl and description.
                    List<ButtonBinding<String, String>> ppList =
                            Arrays.asList(
                                    ButtonBinding.of("pop-bg" + popInner.id, popInner.title),
                                    ButtonBinding.of("pop-cbt" + popInner.id, popInner.iconUrl),
                                    ButtonBinding.of("pop-nbt-" + popInner.id, popInner.description));
                    popInner.urls = parseNameValues(ppList);
                    ipInner.details = popInner;
                }
                itemInner.actionGroup = ipInner;
            }
            // In "in", the numbers "w", "h", "x", "y", the asset array "r" and the string "s" are
            // required; only "d" and "b" are optional.
            if (item.has("in")) {
                Object tmpIn = item.get("in");
                checkJsonObject(tmpIn);
                JSONObject in = (JSONObject) tmpIn;
                Ad.AdContent.OverlayItem inInner = new Ad.AdContent.OverlayItem();
                if (in.has("cb")) {
                    inInner.conditions = parseScaling(in.get("cb"));
                }
                if (in.has("clk")) {
                    inInner.action = parseTimeout(in.get("clk"));
                }

                inInner.width = in.getInt("w");
                inInner.height = in.getInt("h");
                if (in.has("d")) {
                    inInner.text = in.getString("d");
                }

                if (in.has("b")) {
                    inInner.url = in.getString("b");
                }

                inInner.left = in.getInt("x");
                inInner.top = in.getInt("y");
                // "r" is an array of asset objects, each needing its own "u", parsed by
                // parseFrameList.
                inInner.urls = parseFrameList(in.get("r"));
                inInner.name = in.getString("s");
                itemInner.overlay = inInner;
            }
            if (item.has("bo")) {
                Object tmpBo = item.get("bo");
                checkJsonObject(tmpBo);
                JSONObject bo = (JSONObject) tmpBo;
                Ad.AdContent.BannerInfo boInner = new Ad.AdContent.BannerInfo();
                if (bo.has("cb")) {
                    boInner.conditions = parseScaling(bo.get("cb"));
                }
                if (bo.has("clk")) {
                    boInner.action = parseTimeout(bo.get("clk"));
                }
                // In "bo" the int "i" and five strings are required; only "bg" is optional.
                boInner.index = bo.getInt("i");
                boInner.title = bo.getString("cbt");
                boInner.body = bo.getString("nbt");
                boInner.imageUrl = bo.getString("t");          // キャプション
                boInner.iconUrl = bo.getString("cc");
                boInner.ctaText = bo.getString("nc");
                if (bo.has("bg")) {
                    boInner.packageName = bo.getString("bg");
                }
                // Entry names are built from the index, so index 3 yields "bo-cbt-3" paired with
                // title and "bo-nbt-3" paired with body.
                List<ButtonBinding<String, String>> boList =
                        Arrays.asList(
                                ButtonBinding.of("bo-cbt-" + boInner.index, boInner.title),
                                ButtonBinding.of("bo-nbt-" + boInner.index, boInner.body));
                boInner.urls = parseNameValues(boList);
                itemInner.banner = boInner;
            }
            // "w32h18" and "w30h25" carry only conditions and an action; an empty object still
            // produces a holder with both unset.
            if (item.has("w32h18")) {
                Object tmpSecond = item.get("w32h18");
                checkJsonObject(tmpSecond);
                JSONObject second = (JSONObject) tmpSecond;
                Ad.AdContent.EndActions secondInner = new Ad.AdContent.EndActions();
                if (second.has("cb")) {
                    secondInner.conditions = parseScaling(second.get("cb"));
                }
                if (second.has("clk")) {
                    secondInner.action = parseTimeout(second.get("clk"));
                }
                itemInner.endActions = secondInner;
            }
            if (item.has("w30h25")) {
                Object tmpFirst = item.get("w30h25");
                checkJsonObject(tmpFirst);
                JSONObject first = (JSONObject) tmpFirst;
                Ad.AdContent.StartActions firstInner = new Ad.AdContent.StartActions();
                if (first.has("cb")) {
                    firstInner.conditions = parseScaling(first.get("cb"));
                }
                if (first.has("clk")) {
                    firstInner.action = parseTimeout(first.get("clk"));
                }
                itemInner.startActions = firstInner;
            }
            if (item.has("lo")) {
                itemInner.layout = parseLayout(item.get("lo"));
            }
            // Once "fs" is present, all four of "fen", "fex", "fmid" and "fpost" are required,
            // each read with get and type-checked.
            if (item.has("fs")) {
                Object tmpFs = item.get("fs");
                checkJsonObject(tmpFs);
                JSONObject fs = (JSONObject) tmpFs;
                Ad.AdLayoutConfig fsInner = new Ad.AdLayoutConfig();

                Object tmpFsEn = fs.get("fen");
                checkJsonObject(tmpFsEn);
                JSONObject fsEn = (JSONObject) tmpFsEn;
                Ad.AdFormat.FullscreenConfig fsEnInner = new Ad.AdFormat.FullscreenConfig();
                // getBoolean accepts a JSON boolean or the strings "true" and "false"; other
                // values throw.
                fsEnInner.enabled = fsEn.getBoolean("con");
                fsEnInner.policy = Ad.AdFormat.FullscreenPolicy.fromCode(fsEn.getInt("sn"));
                fsInner.fullscreen = fsEnInner;

                Object tmpFsEx = fs.get("fex");
                checkJsonObject(tmpFsEx);
                JSONObject fsEx = (JSONObject) tmpFsEx;
                Ad.AdFormat.FullscreenSpec fsExInner = new Ad.AdFormat.FullscreenSpec();
                fsExInner.mode = Ad.AdFormat.FullscreenMode.fromCode(fsEx.getInt("sn"));
                fsInner.fullscreenSpec = fsExInner;

                Object tmpFsMid = fs.get("fmid");
                checkJsonObject(tmpFsMid);
                JSONObject fsMid = (JSONObject) tmpFsMid;
                Ad.AdFormat.LayoutSpec fsMidInner = new Ad.AdFormat.LayoutSpec();
                // The layout type is required, while the compact "p" and fullscreen "cf" variants
                // are each optional and may both be present.
                fsMidInner.type = Ad.AdFormat.LayoutType.fromCode(fsMid.getInt("t"));
                // In the compact block "o" and "sw" are required; the other eight keys are
                // optional and parsed by the shared helpers.
                if (fsMid.has("p")) {
                    Object tmpFsMidP = fsMid.get("p");
                    checkJsonObject(tmpFsMidP);
                    JSONObject fsMidP = (JSONObject) tmpFsMidP;
                    Ad.AdFormat.CompactLayout fsMidPInner = new Ad.AdFormat.CompactLayout();
                    fsMidPInner.orientation = Ad.AdFormat.Orientation.fromCode(fsMidP.getInt("o"));
                    fsMidPInner.enabled = fsMidP.getBoolean("sw");
                    if (fsMidP.has("c")) {
                        fsMidPInner.muted = fsMidP.getBoolean("c");
                    }
                    if (fsMidP.has("vc")) {
                        fsMidPInner.tapAction = Ad.AdFormat.TapAction.fromCode(fsMidP.getInt("vc"));
                    }
                    if (fsMidP.has("bc")) {
                        fsMidPInner.controlAction = Ad.AdFormat.ControlAction.fromCode(fsMidP.getInt("bc"));
                    }
                    if (fsMidP.has("t")) {
                        fsMidPInner.delayedShow = parseDelayedShow(fsMidP.get("t"));
                    }
                    if (fsMidP.has("ex")) {
                        fsMidPInner.single = parseExtra(fsMidP.get("ex"));
                    }
                    if (fsMidP.has("rd")) {
                        fsMidPInner.overlay = parseRedirect(fsMidP.get("rd"));
                    }
                    if (fsMidP.has("sn")) {
                        fsMidPInner.dual = parseSniff(fsMidP.get("sn"));
                    }
                    if (fsMidP.has("sk")) {
                        fsMidPInner.adSpec = parseSkip(fsMidP.get("sk"));
                    }
                    fsMidInner.compact = fsMidPInner;
                }
                // The fullscreen block repeats the compact keys and adds "bg", "lbg" and "llo",
                // which are optional, and "lo", which is required.
                if (fsMid.has("cf")) {
                    Object tmpFsMidCf = fsMid.get("cf");
                    checkJsonObject(tmpFsMidCf);
                    JSONObject fsMidCf = (JSONObject) tmpFsMidCf;
                    Ad.AdFormat.FullscreenLayout fsMidCfInner = new Ad.AdFormat.FullscreenLayout();
                    fsMidCfInner.orientation = Ad.AdFormat.Orientation.fromCode(fsMidCf.getInt("o"));
                    fsMidCfInner.enabled = fsMidCf.getBoolean("sw");
                    if (fsMidCf.has("c")) {
                        fsMidCfInner.muted = fsMidCf.getBoolean("c");
                    }
                    if (fsMidCf.has("vc")) {
                        fsMidCfInner.tapAction = Ad.AdFormat.TapAction.fromCode(fsMidCf.getInt("vc"));
                    }
                    if (fsMidCf.has("bc")) {
                        fsMidCfInner.controlAction = Ad.AdFormat.ControlAction.fromCode(fsMidCf.getInt("bc"));
                    }
                    if (fsMidCf.has("t")) {
                        fsMidCfInner.delayedShow = parseDelayedShow(fsMidCf.get("t"));
                    }
                    if (fsMidCf.has("ex")) {
                        fsMidCfInner.single = parseExtra(fsMidCf.get("ex"));
                    }
                    if (fsMidCf.has("rd")) {
                        fsMidCfInner.overlay = parseRedirect(fsMidCf.get("rd"));
                    }
                    if (fsMidCf.has("sn")) {
                        fsMidCfInner.dual = parseSniff(fsMidCf.get("sn"));
                    }
                    if (fsMidCf.has("sk")) {
                        fsMidCfInner.adSpec = parseSkip(fsMidCf.get("sk"));
                    }
                    if (fsMidCf.has("bg")) {
                        fsMidCfInner.skipUrl = parseAsset(fsMidCf.get("bg"));
                    }
                    // "lo" is read without a has check, so a fullscreen block lacking it fails the
                    // whole ad.
                    fsMidCfInner.skipLayout = parseLayout(fsMidCf.get("lo"));
                    if (fsMidCf.has("lbg")) {
                        fsMidCfInner.replayUrl = parseAsset(fsMidCf.get("lbg"));
                    }
                    if (fsMidCf.has("llo")) {
                        fsMidCfInner.replayLayout = parseLayout(fsMidCf.get("llo"));
                    }
                    fsMidInner.fullscreen = fsMidCfInner;
                }
                fsInner.layout = fsMidInner;

                // "fpost" requires the control type "tp"; the inline "cta" and expanded "cf"
                // blocks are optional.
                Object tmpFsPost = fs.get("fpost");
                checkJsonObject(tmpFsPost);
                JSONObject fsPost = (JSONObject) tmpFsPost;
                Ad.AdFormat.ControlLayout fsPostInner = new Ad.AdFormat.ControlLayout();
                fsPostInner.type = Ad.AdFormat.ControlType.fromCode(fsPost.getInt("tp"));

                // The inline block mirrors the compact one but adds "bns" buttons and a banner
                // asset under "i", and has no "sn" key.
                if (fsPost.has("cta")) {
                    Object tmpFsPostCta = fsPost.get("cta");
                    checkJsonObject(tmpFsPostCta);
                    JSONObject fsPostCta = (JSONObject) tmpFsPostCta;
                    Ad.AdFormat.InlineLayout fsPostCtaInner = new Ad.AdFormat.InlineLayout();
                    fsPostCtaInner.orientation = Ad.AdFormat.Orientation.fromCode(fsPostCta.getInt("o"));
                    fsPostCtaInner.enabled = fsPostCta.getBoolean("sw");
                    if (fsPostCta.has("c")) {
                        fsPostCtaInner.muted = fsPostCta.getBoolean("c");
                    }
                    if (fsPostCta.has("vc")) {
                        fsPostCtaInner.tapAction = Ad.AdFormat.TapAction.fromCode(fsPostCta.getInt("vc"));
                    }
                    if (fsPostCta.has("bc")) {
                        fsPostCtaInner.controlAction = Ad.AdFormat.ControlAction.fromCode(fsPostCta.getInt("bc"));
                    }
                    if (fsPostCta.has("bns")) {
                        fsPostCtaInner.extraActions = parseButtonList(fsPostCta.get("bns"));
                    }
                    if (fsPostCta.has("t")) {
                        fsPostCtaInner.delayedShow = parseDelayedShow(fsPostCta.get("t"));
                    }
                    if (fsPostCta.has("i")) {
                        fsPostCtaInner.bannerUrl = parseAsset(fsPostCta.get("i"));
                    }
                    if (fsPostCta.has("ex")) {
                        fsPostCtaInner.single = parseExtra(fsPostCta.get("ex"));
                    }
                    if (fsPostCta.has("rd")) {
                        fsPostCtaInner.overlay = parseRedirect(fsPostCta.get("rd"));
                    }
                    if (fsPostCta.has("sk")) {
                        fsPostCtaInner.adSpec = parseSkip(fsPostCta.get("sk"));
                    }
                    fsPostInner.inline = fsPostCtaInner;
                }
                // The expanded block combines the inline keys, without "bns", with the "bg",
                // required "lo", "lbg" and "llo" keys of fmid's fullscreen block.
                if (fsPost.has("cf")) {
                    Object tmpFsPostCf = fsPost.get("cf");
                    checkJsonObject(tmpFsPostCf);
                    JSONObject fsPostCf = (JSONObject) tmpFsPostCf;
                    Ad.AdFormat.ExpandedLayout fsPostCfInner = new Ad.AdFormat.ExpandedLayout();
                    fsPostCfInner.orientation = Ad.AdFormat.Orientation.fromCode(fsPostCf.getInt("o"));
                    fsPostCfInner.enabled = fsPostCf.getBoolean("sw");
                    if (fsPostCf.has("c")) {
                        fsPostCfInner.muted = fsPostCf.getBoolean("c");
                    }
                    if (fsPostCf.has("vc")) {
                        fsPostCfInner.tapAction = Ad.AdFormat.TapAction.fromCode(fsPostCf.getInt("vc"));
                    }
                    if (fsPostCf.has("bc")) {
                        fsPostCfInner.controlAction = Ad.AdFormat.ControlAction.fromCode(fsPostCf.getInt("bc"));
                    }
                    if (fsPostCf.has("t")) {
                        fsPostCfInner.delayedShow = parseDelayedShow(fsPostCf.get("t"));
                    }
                    if (fsPostCf.has("i")) {
                        fsPostCfInner.bannerUrl = parseAsset(fsPostCf.get("i"));
                    }
                    if (fsPostCf.has("ex")) {
                        fsPostCfInner.single = parseExtra(fsPostCf.get("ex"));
                    }
                    if (fsPostCf.has("rd")) {
                        fsPostCfInner.overlay = parseRedirect(fsPostCf.get("rd"));
                    }
                    if (fsPostCf.has("sk")) {
                        fsPostCfInner.adSpec = parseSkip(fsPostCf.get("sk"));
                    }
                    if (fsPostCf.has("bg")) {
                        fsPostCfInner.skipUrl = parseAsset(fsPostCf.get("bg"));
                    }
                    fsPostCfInner.skipLayout = parseLayout(fsPostCf.get("lo"));
                    if (fsPostCf.has("lbg")) {
                        fsPostCfInner.replayUrl = parseAsset(fsPostCf.get("lbg"));
                    }
                    if (fsPostCf.has("llo")) {
                        fsPostCfInner.replayLayout = parseLayout(fsPostCf.get("llo"));
                    }
                    fsPostInner.expanded = fsPostCfInner;
                }

                fsInner.controls = fsPostInner;
                itemInner.layoutConfig = fsInner;
            }

            // Entries are appended in array order, so the list index matches the JSON index.
            output.add(itemInner);
        }

        return output;
    }

    /**
     * Every key is optional, so an empty object yields a TransitionSpec with nothing assigned;
     * "len" is read as a long.
     */
    private static Ad.AdContent.TransitionSpec parseLinkAsset(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;
        Ad.AdContent.TransitionSpec linkItem = new Ad.AdContent.TransitionSpec();
        if (rawInput.has("t")) {
            linkItem.animationType = Ad.AdContent.AnimationType.fromCode(rawInput.getInt("t"));
        }
        if (rawInput.has("len")) {
            linkItem.durationMs = rawInput.getLong("len");
        }
        if (rawInput.has("c")) {
            linkItem.url = rawInput.getString("c");
        }
        return linkItem;
    }

    /**
     * Requires "w", "h", the element array "ls" and the click area array "cs". Each "ls" element
     * needs an "o" object with its own int "o" type, plus "x", "y", "z", "w" and "h"; the content
     * variants inside are optional.
     */
    private static Ad.AdContent.AdLayout parseLayout(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;
        Ad.AdContent.AdLayout rawItem = new Ad.AdContent.AdLayout();
        rawItem.width = rawInput.getInt("w");
        rawItem.height = rawInput.getInt("h");
        Object tmpAdps = rawInput.get("ls");
        checkJsonArray(tmpAdps);
        JSONArray rawRes = (JSONArray) tmpAdps;
        List<Ad.AdContent.AdItem> adpsOuter = new ArrayList<>();
        for (int i = 0; i < rawRes.length(); ++i) {
            Object tmpAdpsItem = rawRes.get(i);
            checkJsonObject(tmpAdpsItem);
            JSONObject rawItemJson = (JSONObject) tmpAdpsItem;
            Ad.AdContent.AdItem adpsItem = new Ad.AdContent.AdItem();

            Object tmpAdObject = rawItemJson.get("o");
            checkJsonObject(tmpAdObject);
            JSONObject rawObject = (JSONObject) tmpAdObject;
            Ad.AdContent.ItemContent object = new Ad.AdContent.ItemContent();
            object.type = Ad.AdContent.ItemType.fromCode(rawObject.getInt("o"));

            // A text block needs "t", "c" and "bg" strings; alignment "g", bold "f", maxLines "s"
            // and size "tvshackhs" are optional.
            if (rawObject.has("t")) {
                Object tmpText = rawObject.get("t");
                checkJsonObject(tmpText);
                JSONObject rawText = (JSONObject) tmpText;
                Ad.AdContent.TextStyle text = new Ad.AdContent.TextStyle();
                text.text = rawText.getString("t");
                text.fontName = rawText.getString("c");
                text.color = rawText.getString("bg");
                if (rawText.has("g")) {
                    text.alignment = Ad.AdContent.TextAlign.fromCode(rawText.getInt("g"));
                }
                if (rawText.has("f")) {
                    text.bold = rawText.getBoolean("f");
                }
                if (rawText.has("s")) {
                    text.maxLines = rawText.getInt("s");
                }
                if (rawText.has("tvshackhs")) {
                    text.size = rawText.getInt("tvshackhs");
                }
                object.textStyle = text;
            }
            if (rawObject.has("i")) {
                object.source = parseAsset(rawObject.get("i"));
            }
            // The meta holder is assigned whenever "m" is present, even if it lacks the "c"
            // rectangle, in which case quad stays unset.
            if (rawObject.has("m")) {
                Object tmpMeta = rawObject.get("m");
                checkJsonObject(tmpMeta);
                JSONObject rawMeta = (JSONObject) tmpMeta;
                Ad.AdContent.QuadHolder meta = new Ad.AdContent.QuadHolder();

                if (rawMeta.has("c")) {
                    Object tmpRect = rawMeta.get("c");
                    checkJsonObject(tmpRect);
                    JSONObject rawRect = (JSONObject) tmpRect;
                    Ad.AdContent.Quad rect = new Ad.AdContent.Quad();

                    rect.x = rawRect.getInt("x");
                    rect.y = rawRect.getInt("y");
                    rect.width = rawRect.getInt("w");
                    rect.height = rawRect.getInt("h");
                    meta.quad = rect;
                }
                object.quadHolder = meta;
            }
            if (rawObject.has("h")) {
                object.sprite = parseBanner(rawObject.get("h"));
            }

            // Animation needs all of "r", "is" and "ms"; "is" is an asset array parsed like any
            // frame list.
            if (rawObject.has("a")) {
                Object tmpAnim = rawObject.get("a");
                checkJsonObject(tmpAnim);
                JSONObject rawAnim = (JSONObject) tmpAnim;
                Ad.AdContent.AnimatedImage animation = new Ad.AdContent.AnimatedImage();

                animation.enabled = rawAnim.getBoolean("r");
                animation.urls = parseFrameList(rawAnim.get("is"));
                animation.count = rawAnim.getInt("ms");
                object.animation = animation;
            }

            // Both "f" and "b" are required assets when "p" is present.
            if (rawObject.has("p")) {
                Object tmpPage = rawObject.get("p");
                checkJsonObject(tmpPage);
                JSONObject rawPage = (JSONObject) tmpPage;
                Ad.AdContent.EntryPair page = new Ad.AdContent.EntryPair();
                page.primary = parseAsset(rawPage.get("f"));
                page.secondary = parseAsset(rawPage.get("b"));
                object.pair = page;
            }

            // All four state strings "cc", "pc", "bc" and "fc" are required once "c" is present.
            if (rawObject.has("c")) {
                Object tmpLink = rawObject.get("c");
                checkJsonObject(tmpLink);
                JSONObject rawLink = (JSONObject) tmpLink;
                Ad.AdContent.StringSet link = new Ad.AdContent.StringSet();
                link.normal = rawLink.getString("cc");
                link.pressed = rawLink.getString("pc");
                link.disabled = rawLink.getString("bc");
                link.focused = rawLink.getString("fc");
                object.strings = link;
            }
            adpsItem.content = object;
            adpsItem.left = rawItemJson.getInt("x");
            adpsItem.top = rawItemJson.getInt("y");
            adpsItem.zIndex = rawItemJson.getInt("z");
            adpsItem.width = rawItemJson.getInt("w");
            adpsItem.height = rawItemJson.getInt("h");

            // The condition is optional; without "cn" the element has no condition object at all.
            if (rawItemJson.has("cn")) {
                adpsItem.condition = parseItemCondition(rawItemJson.get("cn"));
            }
            adpsOuter.add(adpsItem);
        }

        rawItem.items = adpsOuter;
        // "cs" is required even when no click areas exist, in which case it must still be an
        // array.
        rawItem.clickAreas = parseSizeList(rawInput.get("cs"));

        return rawItem;
    }

    /**
     * All three parts are optional; inside "tr" the type code "t" is required while "s" and "e"
     * are optional ints.
     */
    private static Ad.AdContent.ItemCondition parseItemCondition(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;
        Ad.AdContent.ItemCondition rawItem = new Ad.AdContent.ItemCondition();

        if (rawInput.has("tr")) {
            Object tmpTimeRanges = rawInput.get("tr");
            checkJsonObject(tmpTimeRanges);
            JSONObject rawTimeRanges = (JSONObject) tmpTimeRanges;
            Ad.TimeCondition timeRanges = new Ad.TimeCondition();
            timeRanges.type = Ad.TimeConditionType.fromCode(rawTimeRanges.getInt("t"));
            if (rawTimeRanges.has("s")) {
                timeRanges.startValue = rawTimeRanges.getInt("s");
            }
            if (rawTimeRanges.has("e")) {
                timeRanges.endValue = rawTimeRanges.getInt("e");
            }
            rawItem.timeCondition = timeRanges;
        }

        if (rawInput.has("sn")) {
            rawItem.enabledCondition = Ad.AdContent.EnabledCondition.fromCode(rawInput.getInt("sn"));
        }

        if (rawInput.has("ps")) {
            rawItem.playbackCondition = Ad.AdContent.PlaybackCondition.fromCode(rawInput.getInt("ps"));
        }

        return rawItem;
    }

    /**
     * Each element must be an object with a "u" string, handled by parseAsset; an empty array
     * gives an empty list.
     */
    private static List<Ad.AdSlotEntry> parseFrameList(Object from) throws JSONException, Ad.UnknownValueException {
        checkJsonArray(from);
        JSONArray frameArr = (JSONArray) from;
        List<Ad.AdSlotEntry> result = new ArrayList<>();
        for (int i = 0; i < frameArr.length(); ++i) {
            result.add(parseAsset(frameArr.get(i)));
        }
        return result;
    }

    /**
     * Each area needs the action code "t" and "x", "y", "z", "w", "h"; optional "url" is stored as
     * the label and optional "cn" goes through parseItemCondition.
     */
    private static List<Ad.AdContent.ClickArea> parseSizeList(Object from) throws JSONException, Ad.UnknownValueException {
        checkJsonArray(from);
        JSONArray rawArr = (JSONArray) from;
        List<Ad.AdContent.ClickArea> rawItem = new ArrayList<>();
        for (int i = 0; i < rawArr.length(); ++i) {
            Object tmpObj = rawArr.get(i);
            checkJsonObject(tmpObj);
            JSONObject rawItemJson = (JSONObject) tmpObj;
            Ad.AdContent.ClickArea item = new Ad.AdContent.ClickArea();
            item.action = Ad.AdContent.ButtonAction.fromCode(rawItemJson.getInt("t"));
            item.left = rawItemJson.getInt("x");
            item.top = rawItemJson.getInt("y");
            item.zIndex = rawItemJson.getInt("z");
            item.width = rawItemJson.getInt("w");
            item.height = rawItemJson.getInt("h");
            if (rawItemJson.has("cn")) {
                item.condition = parseItemCondition(rawItemJson.get("cn"));
            }
            if (rawItemJson.has("url")) {
                item.label = rawItemJson.getString("url");
            }
            rawItem.add(item);
        }
        return rawItem;
    }

    /**
     * "w", "h" and "s" are required; the frame list "r" is optional and stays unassigned when
     * absent.
     */
    private static Ad.AdContent.Sprite parseBanner(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdContent.Sprite output = new Ad.AdContent.Sprite();

        output.width = rawInput.getInt("w");
        output.height = rawInput.getInt("h");
        if (rawInput.has("r")) {
            output.urls = parseFrameList(rawInput.get("r"));
        }
        output.name = rawInput.getString("s");

        return output;
    }

    /**
     * Reads no JSON and declares no exceptions. Each pair's second element is passed as the first
     * newEntry argument and its generated name as the second, matching the order parseAsset uses
     * for "u" and "i".
     */
    private static List<Ad.AdSlotEntry> parseNameValues(List<ButtonBinding<String,String>> pairs) {
        List<Ad.AdSlotEntry> result = new ArrayList<>();
        for (int i=0; i<pairs.size(); ++i) {
            ButtonBinding<String, String> item = pairs.get(i);
            result.add(Ad.newEntry(item.second, item.first));
        }
        return result;
    }

    /**
     * The four values are copied without arithmetic, so {"x":10,"y":20,"w":100,"h":50} gives left
     * 10, top 20, right 100 and bottom 50.
     */
    private static Ad.AdContent.Rect parseRect(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdContent.Rect output = new Ad.AdContent.Rect();

        output.left = rawInput.getInt("x");
        output.top = rawInput.getInt("y");
        output.right = rawInput.getInt("w");
        output.bottom = rawInput.getInt("h");

        return output;
    }

    /**
     * The three condition codes share DisplayCondition and the three ratios are doubles; every key
     * is optional, so any subset may be set.
     */
    private static Ad.AdContent.ViewConditions parseScaling(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdContent.ViewConditions output = new Ad.AdContent.ViewConditions();

        if (rawInput.has("c")) {
            output.startCondition = Ad.AdContent.DisplayCondition.fromCode(rawInput.getInt("c"));
        }
        if (rawInput.has("r")) {
            output.pauseCondition = Ad.AdContent.DisplayCondition.fromCode(rawInput.getInt("r"));
        }
        if (rawInput.has("s")) {
            output.endCondition = Ad.AdContent.DisplayCondition.fromCode(rawInput.getInt("s"));
        }
        if (rawInput.has("cs")) {
            output.startRatio = rawInput.getDouble("cs");
        }
        if (rawInput.has("rs")) {
            output.pauseRatio = rawInput.getDouble("rs");
        }
        if (rawInput.has("ss")) {
            output.endRatio = rawInput.getDouble("ss");
        }

        return output;
    }
    /**
     * Both keys are optional; "ms" is read as an int, so it must fit in int range.
     */
    private static Ad.AdContent.ActionInfo parseTimeout(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdContent.ActionInfo output = new Ad.AdContent.ActionInfo();

        if (rawInput.has("t")) {
            output.type = Ad.AdContent.ActionType.fromCode(rawInput.getInt("t"));
        }
        if (rawInput.has("ms")) {
            output.value = rawInput.getInt("ms");
        }

        return output;
    }

    /**
     * Each event object needs "ev" and "u"; the int "t" is optional. Events keep array order.
     */
    private static List<Ad.TrackingEvent> parseEvents(Object from) throws JSONException, Ad.UnknownValueException {
        checkJsonArray(from);
        JSONArray rawArr = (JSONArray) from;
        List<Ad.TrackingEvent> castItem = new ArrayList<>();
        for (int i=0; i<rawArr.length(); ++i) {
            Object tmpObj = rawArr.get(i);
            checkJsonObject(tmpObj);
            JSONObject rawItemJson = (JSONObject) tmpObj;
            Ad.TrackingEvent ev = new Ad.TrackingEvent();
            ev.type = Ad.TrackingEventType.fromCode(rawItemJson.getInt("ev"));
            if (rawItemJson.has("t")) {
                ev.value = rawItemJson.getInt("t");
            }
            ev.url = rawItemJson.getString("u");
            castItem.add(ev);
        }
        return castItem;
    }

    /**
     * "u" is required; when "i" is absent null goes to Ad.newEntry as the second argument.
     */
    private static Ad.AdSlotEntry parseAsset(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        String url = rawInput.getString("u");
        String previewUrl = null;
        if (rawInput.has("i")) {
            previewUrl = rawInput.getString("i");
        }

        return Ad.newEntry(url, previewUrl);
    }

    /**
     * Requires "p", "s", "d" and "o"; "s" holds the four ratio doubles and "o" a component object.
     */
    private static Ad.AdFormat.SingleComponent parseExtra(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.SingleComponent output = new Ad.AdFormat.SingleComponent();

        output.alignment = Ad.AdFormat.Alignment.fromCode(rawInput.getInt("p"));
        output.ratio = parseWeights(rawInput.get("s"));
        output.displayMode = Ad.AdFormat.DisplayMode.fromCode(rawInput.getInt("d"));
        output.component = parseTarget(rawInput.get("o"));

        return output;
    }

    /**
     * Reads exactly the same four keys as parseExtra, building an OverlayComponent instead of a
     * SingleComponent.
     */
    private static Ad.AdFormat.OverlayComponent parseRedirect(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.OverlayComponent output = new Ad.AdFormat.OverlayComponent();

        output.alignment = Ad.AdFormat.Alignment.fromCode(rawInput.getInt("p"));
        output.ratio = parseWeights(rawInput.get("s"));
        output.displayMode = Ad.AdFormat.DisplayMode.fromCode(rawInput.getInt("d"));
        output.component = parseTarget(rawInput.get("o"));

        return output;
    }

    /**
     * Like parseExtra but with two components under "eo" and "do", both required.
     */
    private static Ad.AdFormat.DualComponent parseSniff(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.DualComponent output = new Ad.AdFormat.DualComponent();

        output.alignment = Ad.AdFormat.Alignment.fromCode(rawInput.getInt("p"));
        output.ratio = parseWeights(rawInput.get("s"));
        output.displayMode = Ad.AdFormat.DisplayMode.fromCode(rawInput.getInt("d"));
        output.primary = parseTarget(rawInput.get("eo"));
        output.secondary = parseTarget(rawInput.get("do"));

        return output;
    }

    /**
     * "d", "bg" and "bl" are required; the left control codes "l", the right control codes "r" and
     * the boolean "nshacklargebutton" are optional.
     */
    private static Ad.AdFormat.AdSpec parseSkip(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.AdSpec output = new Ad.AdFormat.AdSpec();

        output.displayMode = Ad.AdFormat.DisplayMode.fromCode(rawInput.getInt("d"));
        output.label = rawInput.getString("bg");
        output.enabled = rawInput.getBoolean("bl");
        if (rawInput.has("l")) {
            Object tmpMarks = rawInput.get("l");
            checkJsonArray(tmpMarks);
            JSONArray rawMarks = (JSONArray) tmpMarks;
            List<Ad.AdFormat.LeftControl> marks = new ArrayList<>();
            for (int i = 0; i < rawMarks.length(); ++i) {
                // Each array element is read with getInt and mapped by LeftControl.fromCode, so a
                // non-numeric element throws JSONException.
                marks.add(Ad.AdFormat.LeftControl.fromCode(rawMarks.getInt(i)));
            }
            output.leftControls = marks;

        }
        if (rawInput.has("r")) {
            output.rightControls = parseRightControls(rawInput.get("r"));
        }
        if (rawInput.has("nshacklargebutton")) {
            output.hidden = rawInput.getBoolean("nshacklargebutton");
        }
        return output;
    }

    /**
     * Same loop as the left controls in parseSkip, mapping each int through RightControl.fromCode.
     */
    private static List<Ad.AdFormat.RightControl> parseRightControls(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonArray(input);
        JSONArray rawMarks = (JSONArray) input;
        List<Ad.AdFormat.RightControl> output = new ArrayList<>();
        for (int i = 0; i < rawMarks.length(); ++i) {
            output.add(Ad.AdFormat.RightControl.fromCode(rawMarks.getInt(i)));
        }
        return output;
    }

    /**
     * All four doubles are required; getDouble also accepts integers and numeric strings, so 1 is
     * stored as 1.0.
     */
    private static Ad.AdFormat.SizeRatio parseWeights(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.SizeRatio output = new Ad.AdFormat.SizeRatio();

        output.x = rawInput.getDouble("pw");
        output.y = rawInput.getDouble("pr");
        output.width = rawInput.getDouble("lw");
        output.height = rawInput.getDouble("lr");

        return output;
    }

    /**
     * The boolean "t" is required; "o" and "i" are optional ints for the start and end values.
     */
    private static Ad.AdFormat.DelayedShow parseDelayedShow(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.DelayedShow output = new Ad.AdFormat.DelayedShow();

        output.enabled = rawInput.getBoolean("t");
        if (rawInput.has("o")) {
            output.startMs = rawInput.getInt("o");
        }
        if (rawInput.has("i")) {
            output.endMs = rawInput.getInt("i");
        }

        return output;
    }

    /**
     * The type code "t" is required; a "tx" block needs "bg", "t" and "tc" strings, and "iu" is an
     * optional asset.
     */
    private static Ad.AdFormat.Component parseTarget(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawInput = (JSONObject) input;

        Ad.AdFormat.Component output = new Ad.AdFormat.Component();

        output.type = Ad.AdFormat.ComponentType.fromCode(rawInput.getInt("t"));
        if (rawInput.has("tx")) {
            Object tmpText = rawInput.get("tx");
            checkJsonObject(tmpText);
            JSONObject rawText = (JSONObject) tmpText;
            Ad.AdFormat.TextBlock text = new Ad.AdFormat.TextBlock();
            text.color = rawText.getString("bg");
            text.text = rawText.getString("t");
            text.fontName = rawText.getString("tc");
            output.text = text;
        }
        if (rawInput.has("iu")) {
            output.image = parseAsset(rawInput.get("iu"));
        }

        return output;
    }

    /**
     * Each button object needs the action code "t", a component "o" and ratios "s".
     */
    private static List<Ad.AdFormat.ExtraActionSpec> parseButtonList(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonArray(input);
        JSONArray rawButtons = (JSONArray) input;
        List<Ad.AdFormat.ExtraActionSpec> buttons = new ArrayList<>();
        for (int i = 0; i < rawButtons.length(); ++i) {
            Object tmpButton = rawButtons.get(i);
            checkJsonObject(tmpButton);
            JSONObject rawButton = (JSONObject) tmpButton;
            Ad.AdFormat.ExtraActionSpec output = new Ad.AdFormat.ExtraActionSpec();
            output.action = Ad.AdFormat.ExtraAction.fromCode(rawButton.getInt("t"));
            output.component = parseTarget(rawButton.get("o"));
            output.ratio = parseWeights(rawButton.get("s"));
            buttons.add(output);
        }
        return buttons;
    }

    /**
     * Each element must be an object with "k" and "v" strings; getJSONObject throws for anything
     * else.
     */
    private static List<Ad.KeyValue> parseHeaders(Object trackers) throws JSONException, Ad.UnknownValueException {
        checkJsonArray(trackers);
        JSONArray trackerArr = (JSONArray) trackers;
        List<Ad.KeyValue> acTrackers = new ArrayList<>();
        for (int i = 0; i < trackerArr.length(); ++i) {
            JSONObject rec = trackerArr.getJSONObject(i);
            Ad.KeyValue acTracker = new Ad.KeyValue();
            acTracker.key = rec.getString("k");
            acTracker.value = rec.getString("v");
            acTrackers.add(acTracker);
        }
        return acTrackers;
    }

    /**
     * Each pair needs "i" and the slot array "s". Duplicate "i" values overwrite earlier ones in
     * the HashMap, so the last pair with a given key wins.
     */
    private static Map<String, List<AdSlotEntry>> parseIdSlots(Object rawList) throws JSONException, Ad.UnknownValueException {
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
     * Each slot object needs "a", "av" and "c" for its CcId plus the int "s" for its index.
     */
    private static List<AdSlotEntry> parseSlotArray(Object rawList) throws JSONException, Ad.UnknownValueException {
        checkJsonArray(rawList);
        JSONArray rawArray = (JSONArray) rawList;
        List<AdSlotEntry> result = new ArrayList<>();
        for (int i = 0; i < rawArray.length(); ++i) {
            Object tmpSlot = rawArray.get(i);
            checkJsonObject(tmpSlot);
            JSONObject rawSlot = (JSONObject) tmpSlot;
            AdSlotEntry slot = new AdSlotEntry();
            slot.ad = new CcId(
                    rawSlot.getInt("a"),
                    rawSlot.getInt("av"),
                    rawSlot.getInt("c"));
            slot.index = rawSlot.getInt("s");
            result.add(slot);
        }
        return result;
    }

    /**
     * Stores the full JSON text of the config object, then requires the format array "ds" and the
     * boolean "sn"; "wm" and "tpf" are optional.
     */
    private static ConfigResponse parseDisplayConfig(Object rawConfig) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(rawConfig);
        JSONObject displayConfig = (JSONObject) rawConfig;
        ConfigResponse output = new ConfigResponse();
        output.name = displayConfig.toString();
        Object tmpDs = displayConfig.get("ds");
        checkJsonArray(tmpDs);
        JSONArray rawDs = (JSONArray) tmpDs;
        List<ConfigResponse.FormatEntry> formats = new ArrayList<>();
        for (int i = 0; i < rawDs.length(); ++i) {
            formats.add(parseDisplayItem(rawDs.get(i)));
        }
        output.entries = formats;
        output.enabled = displayConfig.getBoolean("sn");
        // optJSONArray returns null both when "wm" is absent and when it is not an array, so in
        // either case ids stays unassigned instead of failing.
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
            ConfigResponse.ConfigWrapper tpfInner = new ConfigResponse.ConfigWrapper();
            if (tpfJson.has("moat")) {
                Object tracker = tpfJson.get("moat");
                checkJsonObject(tracker);
                JSONObject trackerJson = (JSONObject) tracker;
                ConfigResponse.ToggleConfig trackerInner = new ConfigResponse.ToggleConfig();
                // The flag is any nonzero integer, so 1 or 2 gives true and 0 gives false; a
                // missing "en" throws.
                trackerInner.flag = trackerJson.getInt("en")!=0;
                tpfInner.flag = trackerInner;
            }
            output.extra = tpfInner;
        }
        return output;
    }

    /**
     * Requires the string "i" and the int array "f"; "chk", "df" and "nd" are optional.
     */
    private static ConfigResponse.FormatEntry parseDisplayItem(Object input) throws JSONException, Ad.UnknownValueException {
        checkJsonObject(input);
        JSONObject rawFormat = (JSONObject) input;

        ConfigResponse.FormatEntry format = new ConfigResponse.FormatEntry();
        format.name = rawFormat.getString("i");
        JSONArray rawFormats = rawFormat.getJSONArray("f");
        format.formats = new ArrayList<>();
        for (int j = 0; j < rawFormats.length(); ++j) {
            int fmt = rawFormats.getInt(j);
            // Every code in "f" goes through FiveAdFormat.fromCode, so an empty array gives an
            // empty formats list.
            format.formats.add(FiveAdFormat.fromCode(fmt));
        }
        // The has check comes first, so a missing "chk" gives false instead of throwing; a present
        // but non-boolean value still throws.
        format.enabled = rawFormat.has("chk") && rawFormat.getBoolean("chk");
        if (rawFormat.has("df")) {
            Object tmpInner = rawFormat.get("df");
            checkJsonObject(tmpInner);
            JSONObject inner = (JSONObject) tmpInner;
            ConfigResponse.PlaybackSettings settings = new ConfigResponse.PlaybackSettings();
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
     * Each entry needs the operation code "t", mapped with OperationType.fromInt, and "a", "av",
     * "c" for its CcId; the long "npt" is optional.
     */
    private static List<CachedAdOperation> parseCounts(Object rawResponse) throws JSONException, Ad.UnknownValueException {
        checkJsonArray(rawResponse);
        JSONArray rawArr = (JSONArray) rawResponse;
        List<CachedAdOperation> mappedArr = new ArrayList<>();
        for (int i = 0; i < rawArr.length(); ++i) {
            Object tmpObj = rawArr.get(i);
            checkJsonObject(tmpObj);
            JSONObject rawObj = (JSONObject) tmpObj;
            CachedAdOperation ref = new CachedAdOperation();
            ref.operationType = CachedAdOperation.OperationType.fromInt(rawObj.getInt("t"));
            ref.ccId = new CcId(rawObj.getInt("a"), rawObj.getInt("av"), rawObj.getInt("c"));
            if (rawObj.has("npt")) {
                ref.nextPlayableTimestampMs = rawObj.getLong("npt");
            }
            mappedArr.add(ref);
        }
        return mappedArr;
    }

}
