/*
 * Turns JSON text from the ad server into AdResponse, AdData and MediaConfig objects. Each of the
 * three public entry points builds a JSONObject from a string and passes it to a private parser.
 * parseAdList calls parseAdItem for each element of "ads" and parseDisplayResponse for "mcfg", so
 * an ad parsed alone follows the same rules as one inside a full response. Every helper checks the
 * JSON type with requireJsonObject or requireJsonArray before casting. Required keys are read with
 * get or getX, which throw JSONException when a key is absent; optional keys are read only after
 * has(). The entry points turn the checked unknown-code exceptions into JSONException, and no
 * state is shared between calls.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no parsing state; its only field is a tag marked unused. One instance can serve any number
 * of parses, and each call builds new result objects.
 */
class AdResponseParser {
    @SuppressWarnings("unused")
    private static final String TAG = AdResponseParser.class.toString();

    /**
     * Guards every cast to JSONObject in this class. null and JSONObject.NULL also fail the
     * instanceof test, so a key whose value is JSON null is reported as "JSONObject expected"
     * instead of raising a ClassCastException.
     */
    private static void requireJsonObject(Object obj)
            throws JSONException {
        if (! (obj instanceof JSONObject)) {
            throw new JSONException("JSONObject expected");
        }
    }

    /**
     * The array counterpart of requireJsonObject. A value that is null, JSON null, an object or a
     * scalar gives "JSONArray expected".
     */
    private static void requireJsonArray(Object obj)
            throws JSONException {
        if (! (obj instanceof JSONArray)) {
            throw new JSONException("JSONArray expected");
        }
    }

    // throws JSONException if jsonString is malformed.
    public final AdResponse parseAdResponse(String jsonString)
            throws JSONException {
        // Malformed text fails in the JSONObject constructor, and missing keys or wrong types fail
        // in the helpers; both come out as JSONException without being caught here. The two
        // unknown-code exceptions are rewrapped with their full stack trace as the message, so the
        // cause survives as text but not as a chained exception.
        try {
            return parseAdList(new JSONObject(jsonString));
        }
        catch (AdData.UnknownEnumValueException | Ad.UnknownValueException e) {
            // Wrap an AdData.UnknownEnumValueException by a JSONException.
            throw new JSONException(android.util.Log.getStackTraceString(e));
        }
    }

    public final AdData parseAd(String jsonString)
            throws JSONException {
        // Takes one ad object, the same shape as one element of "ads". Only
        // AdData.UnknownEnumValueException is caught because parseAdItem does not declare
        // Ad.UnknownValueException, and Java rejects a catch of a checked exception the try block
        // cannot throw.
        try {
            return parseAdItem(new JSONObject(jsonString));
        }
        catch (AdData.UnknownEnumValueException e) {
            // Wrap an AdData.UnknownEnumValueException by a JSONException.
            throw new JSONException(android.util.Log.getStackTraceString(e));
        }
    }

    public final MediaConfig parseSettings(String jsonString)
            throws JSONException {
        // Takes the same object that appears under "mcfg" in a full response;
        // MediaConfig.jsonString, set in parseDisplayResponse, is text of this shape.
        try {
            return parseDisplayResponse(new JSONObject(jsonString));
        }
        catch (AdData.UnknownEnumValueException | Ad.UnknownValueException e) {
            // Wrap an AdData.UnknownEnumValueException by a JSONException.
            throw new JSONException(android.util.Log.getStackTraceString(e));
        }
    }

    private AdResponse parseAdList(JSONObject jsonObject)
            throws JSONException, AdData.UnknownEnumValueException, Ad.UnknownValueException {
        // The response is filled field by field. If any step throws, the object is dropped, so a
        // caller never receives a partly filled response.
        var returnedObject = new AdResponse();
        // The try covers the whole body. Any NullPointerException raised while filling the
        // response is rethrown as a JSONException carrying only its message, so callers of
        // parseAdResponse still see JSONException.
        try {
            // "ads" is required because get throws JSONException for a missing key. An empty array
            // is accepted and gives an empty list.
            var adList = jsonObject.get("ads");
            requireJsonArray(adList);
            List<AdData> ads = new ArrayList<>();
            JSONArray array = (JSONArray) adList;
            // Items are parsed in array order. One bad ad aborts the whole response; it is not
            // skipped.
            for (int i = 0; i < array.length(); ++i) {
                ads.add(parseAdItem(array.get(i)));
            }
            returnedObject.ads = ads;

            // "ss" is optional. When it is absent, adScores is never assigned here.
            if (jsonObject.has("ss")) {
                returnedObject.adScores = parseSessionMap(jsonObject.get("ss"));
            }

            // "mcfg" and "cc" are both read with get, so a response that lacks either one fails as
            // a whole.
            returnedObject.settings =
                    parseDisplayResponse(jsonObject.get("mcfg"));

            returnedObject.trackers = parseWeightedList(jsonObject.get("cc"));

            return returnedObject;
        }
        catch(NullPointerException e) {
            // Wrap a NullPointerException by a JSONException.
            throw new JSONException(e.getMessage());
        }
    }

    private AdData parseAdItem(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        // Takes Object because array elements arrive untyped. A non-object element fails here
        // before any field is read.
        requireJsonObject(object);
        var adItemJsonObject = (JSONObject) object;
        AdData ad = new AdData();

        // Serialized before any field is read, so jsonString holds the complete server object,
        // including keys this method never looks at.
        ad.jsonString = adItemJsonObject.toString();

        // "ots", "ts", "cm", "cmv", "cr", "fqt" and "cmt" are all required; a missing one throws
        // JSONException and the ad is rejected.
        ad.ots = adItemJsonObject.getString("ots");
        ad.timestampMs = adItemJsonObject.getLong("ts");
        // The three ints are passed to CcId by position in the order cm, cmv, cr. The score and
        // operation lists further down build CcId from "a", "av" and "c" in the same positions.
        ad.ccId = new CcId(adItemJsonObject.getInt("cm"),
                adItemJsonObject.getInt("cmv"),
                adItemJsonObject.getInt("cr"));
        // The frequency cap code goes through ViewType.fromCode; a code it does not accept rejects
        // the ad.
        ad.frequencyCapType =
                ViewType.fromCode(adItemJsonObject.getInt("fqt"));
        ad.campaignEndTimestampMs = adItemJsonObject.getLong("cmt");
        if(adItemJsonObject.has("sr")) {
            ad.screenRatio = adItemJsonObject.getDouble("sr");
        }
        // Explicit "w" and "h" are used only when both are present. With just one of them the code
        // takes the "as" branch, and "as" then becomes required.
        if (adItemJsonObject.has("w") && adItemJsonObject.has("h")) {
            ad.movieSize = new AdSize(adItemJsonObject.getInt("w"), adItemJsonObject.getInt("h"));
        } else {
            // Maps the asset size code to a fixed size. For example, "as": 6 selects W360_H640,
            // while "as": 0 or "as": 9 throws JSONException "Unsupported size: 9" (or 0) and
            // rejects the ad.
            var assetSize = adItemJsonObject.getInt("as");
            switch (assetSize) {
                case 1:
                    ad.movieSize = AdSize.fromSizeType(AdSize.SizeType.W320_H180);
                    break;
                case 2:
                    ad.movieSize = AdSize.fromSizeType(AdSize.SizeType.W640_H360);
                    break;
                case 3:
                    ad.movieSize = AdSize.fromSizeType(AdSize.SizeType.W300_H250);
                    break;
                case 4:
                    ad.movieSize = AdSize.fromSizeType(AdSize.SizeType.W600_H500);
                    break;
                case 5:
                    ad.movieSize = AdSize.fromSizeType(AdSize.SizeType.W180_H320);
                    break;
                case 6:
                    ad.movieSize = AdSize.fromSizeType(AdSize.SizeType.W360_H640);
                    break;
                case 7:
                    ad.movieSize = AdSize.fromSizeType(AdSize.SizeType.W250_H300);
                    break;
                case 8:
                    ad.movieSize = AdSize.fromSizeType(AdSize.SizeType.W500_H600);
                    break;
                default:
                    throw new JSONException("Unsupported size: " + assetSize);
            }
        }
        if(adItemJsonObject.has("p")) {
            ad.adParameter = adItemJsonObject.getString("p");
        }

        // "m" and "mms" are required. The movie file is wrapped in AdData.AdFile directly from its
        // string.
        ad.movie =
                new AdData.AdFile(adItemJsonObject.getString("m"));
        ad.movieLengthMs = adItemJsonObject.getInt("mms");

        // The postview image "pi" and the preview image "i" are optional and independent; each is
        // set only when its key exists.
        if (adItemJsonObject.has("pi")) {
            ad.postviewImage =
                    new AdData.AdFile(adItemJsonObject.getString("pi"));
        }

        if(adItemJsonObject.has("i")) {
            ad.previewImage = new AdData.AdFile(adItemJsonObject.getString("i"));
        }

        // sdkRedirectType is set only when "rt" is present, but a present code that fromCode
        // rejects still rejects the whole ad.
        if(adItemJsonObject.has("rt")) {
            ad.sdkRedirectType =
                    AdData.SdkRedirectType.fromCode(adItemJsonObject.getInt("rt"));
        }
        if (adItemJsonObject.has("au")) {
            ad.appUrl = adItemJsonObject.getString("au");
        }
        // The black and white slot lists are independent and optional. When present, each must be
        // an array, and every element is read with getString.
        if (adItemJsonObject.has("blcksi")) {
            ad.blackListedSlotIds = parseStringList(adItemJsonObject.get("blcksi"));
        }
        if (adItemJsonObject.has("whitesi")) {
            ad.whiteListedSlotIds = parseStringList(adItemJsonObject.get("whitesi"));
        }
        if( adItemJsonObject.has("an")) {
            ad.advertiserName = adItemJsonObject.getString("an");
        }
        if (adItemJsonObject.has("bt")) {
            ad.buttonText = adItemJsonObject.getString("bt");
        }

        // "r" is stored as the raw JSON value, of whatever JSON type it has, without further
        // checks here.
        if (adItemJsonObject.has("r")) {
            ad.restriction = adItemJsonObject.get("r");
        }

        // "v" must be an object when present. All its own keys are optional, but a present "p"
        // must be an object holding "ev" and "d", with "t" optional.
        if (adItemJsonObject.has("v")) {
            var vast = adItemJsonObject.get("v");
            requireJsonObject(vast);
            var vastJson = (JSONObject) vast;
            AdData.AdTracking vastAd = new AdData.AdTracking();
            if (vastJson.has("ct")) {
                vastAd.clickThrough = vastJson.getString("ct");
            }
            if (vastJson.has("bs")) {
                vastAd.extraTrackingBeacons = parseCounterList(vastJson.get("bs"));
            }
            if (vastJson.has("p")) {
                var payment = vastJson.get("p");
                requireJsonObject(payment);
                var paymentJson = (JSONObject) payment;
                var paymentInfo = new AdData.AdTracking.PaymentInfo();
                // The payment event code and payload are required inside "p", so a payment block
                // without either one rejects the ad.
                paymentInfo.paymentBeaconType = AdData.AdTracking.PaymentBeaconType.fromCode(paymentJson.getInt("ev"));
                paymentInfo.paymentPayload = paymentJson.getString("d");
                if (paymentJson.has("t")) {
                    paymentInfo.timeInMs = paymentJson.getInt("t");
                }
                vastAd.paymentInfo = paymentInfo;
            }
            ad.vast = vastAd;
        }

        // Optional: tracking beacon list.
        if (adItemJsonObject.has("tr")) {
            // The top-level "tr" beacons are stored in AdData itself, separately from the "bs"
            // beacons kept inside the "v" tracking object; both lists use parseCounterList.
            ad.extraTrackingBeacons = parseCounterList(adItemJsonObject.get("tr"));
        }

        // Array of slotToConfig
        ad.slotToConfigIds = parseSlotConfigs(adItemJsonObject.get("scfg"));

        // Array of configs
        ad.configWithIds = parseConfigList(adItemJsonObject.get("cfgs"));

        // "scfg" and "cfgs" were read with get just above, so both are required arrays; an ad
        // without them never reaches this point.
        if (adItemJsonObject.has("vimpms")) {
            ad.vimpMs = adItemJsonObject.getLong("vimpms");
        }

        // "tpf" and the "moat" key inside it are both optional. A present "moat" needs "pc",
        // "adids" and "t". The feature object is assigned even when it holds no moat config.
        if (adItemJsonObject.has("tpf")) {
            var thirdPartyFeature = adItemJsonObject.get("tpf");
            requireJsonObject(thirdPartyFeature);
            var tpf = (JSONObject)thirdPartyFeature;
            AdData.ThirdPartyAdFeature feature = new AdData.ThirdPartyAdFeature();
            if (tpf.has("moat")) {
                var moatAd = tpf.get("moat");
                requireJsonObject(moatAd);
                JSONObject json = (JSONObject)moatAd;
                AdData.MoatAdConfig moatConfig = new AdData.MoatAdConfig();
                moatConfig.partnerCode = json.getString("pc");
                moatConfig.moatAdIds = parseKeyValuePairs(json.get("adids"));
                // The start timing is decoded with AdData.AdSkipInfo.fromCode; an unknown code
                // rejects the ad.
                moatConfig.moatTrackingStartTiming =
                        AdData.AdSkipInfo.fromCode(json.getInt("t"));
                feature.moatAdConfig = moatConfig;
            }
            ad.thirdPartyAdFeature = feature;
        }

        return ad;
    }

    /**
     * Keeps the array's length and order. An empty array gives an empty list.
     */
    private static List<String> parseStringList(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(object);
        List<String> objects = new ArrayList<>();
        JSONArray array = (JSONArray) object;
        for (int i = 0; i < array.length(); ++i) {
            objects.add(array.getString(i));
        }
        return objects;
    }

    /**
     * Elements are fetched with getJSONObject, which throws JSONException for a non-object
     * element, so no requireJsonObject call is needed. Each entry needs a string "s" and an int
     * "c".
     */
    private static List<AdData.AdTarget> parseSlotConfigs(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(object);
        List<AdData.AdTarget> objects = new ArrayList<>();
        JSONArray array = (JSONArray) object;
        for (int i = 0; i < array.length(); ++i) {
            AdData.AdTarget config = new AdData.AdTarget();
            JSONObject o = array.getJSONObject(i);
            config.slotId = o.getString("s");
            config.configId = o.getInt("c");
            objects.add(config);
        }
        return objects;
    }

    /**
     * Each element becomes one AdContent. Only "id" is required. Every format section below is
     * optional and parsed on its own, so one config may carry several sections. A section that is
     * present but malformed rejects the whole ad.
     */
    private static List<AdData.AdContent> parseConfigList(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(object);
        List<AdData.AdContent> list = new ArrayList<>();
        JSONArray array = (JSONArray) object;
        for (int i = 0; i < array.length(); ++i) {
            var rawObject = array.get(i);
            requireJsonObject(rawObject);
            var o = (JSONObject)rawObject;
            AdData.AdContent config = new AdData.AdContent();
            config.configId = o.getInt("id");
            // Both overlay positions inside "mid" are optional. The OverlayInfo is assigned even
            // when neither is present.
            if (o.has("mid")) {
                var midMovieConfig = o.get("mid");
                requireJsonObject(midMovieConfig);
                var midJson = (JSONObject) midMovieConfig;
                AdData.AdContent.OverlayInfo mid = new AdData.AdContent.OverlayInfo();
                if (midJson.has("i")) {
                    mid.infoIconPosition =
                            AdData.AdContent.LayoutSlot.fromCode(
                                    midJson.getInt("i"));
                }
                if (midJson.has("c")) {
                    mid.countDownPosition =
                            AdData.AdContent.LayoutSlot.fromCode(
                                    midJson.getInt("c"));
                }
                config.midMovieConfig = mid;
            }
            if (o.has("post")) {
                var postMovieConfig = o.get("post");
                requireJsonObject(postMovieConfig);
                var postJson = (JSONObject) postMovieConfig;
                var postConfig = new AdData.AdContent.ReplayInfo();
                // A missing or non-numeric "e" or "t" falls back to code 0 through optInt, so
                // these two never fail for absence. fromCode can still reject an unknown code.
                postConfig.postMovieEventType =
                        AdData.AdContent.ReplayMode.fromCode(postJson.optInt("e", 0));
                postConfig.postMovieLayoutType =
                        AdData.AdContent.PromptType.fromCode(postJson.optInt(
                                "t", 0));
                // The prompt needs "t" and "d". Note that "b" fills installButtonText and "i"
                // fills backButtonText.
                if (postJson.has("o")) {
                    var osPrompt = postJson.get("o");
                    requireJsonObject(osPrompt);
                    var prompt = (JSONObject) osPrompt;
                    var promptConfig = new AdData.AdContent.OsPrompt();
                    promptConfig.titleText = prompt.getString("t");
                    promptConfig.descriptionText = prompt.getString("d");
                    if (prompt.has("b")) {
                        promptConfig.installButtonText = prompt.getString("b");
                    }
                    if (prompt.has("i")) {
                        promptConfig.backButtonText = prompt.getString("i");
                    }
                    postConfig.osPrompt = promptConfig;
                }
                if (postJson.has("h")) {
                    postConfig.htmlPrompt = parseSizeInfo(postJson.get("h"));
                }
                // The last frame needs "w", "h" and a click area "c"; the image area "i" is
                // optional. Both areas use parseBounds.
                if (postJson.has("f")) {
                    var lastFrame = postJson.get("f");
                    requireJsonObject(lastFrame);
                    var lastFrameJson = (JSONObject)lastFrame;
                    var lastFrameConfig =
                            new AdData.AdContent.LastFrame();
                    lastFrameConfig.width = lastFrameJson.getInt("w");
                    lastFrameConfig.height = lastFrameJson.getInt("h");
                    if (lastFrameJson.has("i")) {
                        lastFrameConfig.imageArea =
                                parseBounds(lastFrameJson.get("i"));
                    }
                    lastFrameConfig.clickArea = parseBounds(lastFrameJson.get("c"));
                    postConfig.lastFrame = lastFrameConfig;
                }
                config.postMovieConfig = postConfig;
            }

            // The landscape, portrait, in-feed, bounce and two fixed-size sections share
            // parseIconSettings for "cb" and parseClickType for "clk"; they differ only in the
            // keys that follow.
            if (o.has("il")) {
                var il = o.get("il");
                requireJsonObject(il);
                var ilJson = (JSONObject)il;
                var ilConfig = new AdData.AdContent.InterstitialLandscapeConfig();
                if (ilJson.has("cb")) {
                    ilConfig.controlButtonConfig = parseIconSettings(ilJson.get("cb"));
                }
                if (ilJson.has("clk")) {
                    ilConfig.clickConfig = parseClickType(ilJson.get("clk"));
                }
                if (ilJson.has("pre")) {
                    // "pre" goes through parseVideoInfo, where every key is optional, so an empty
                    // object here is valid.
                    ilConfig.preMovieConfig = parseVideoInfo(ilJson.get("pre"));
                }

                config.interstitialLandscapeConfig = ilConfig;
            }

            // "ip"
            if (o.has("ip")) {
                var ip = o.get("ip");
                requireJsonObject(ip);
                var ipJson = (JSONObject)ip;
                var ipConfig = new AdData.AdContent.InterstitialPortraitConfig();
                if (ipJson.has("cb")) {
                    ipConfig.controlButtonConfig = parseIconSettings(ipJson.get("cb"));
                }
                if (ipJson.has("clk")) {
                    ipConfig.clickConfig = parseClickType(ipJson.get("clk"));
                }
                if (ipJson.has("pre")) {
                    ipConfig.preMovieConfig = parseVideoInfo(ipJson.get("pre"));
                }
                // When "pop" is present, all seven keys "i", "bg", "nbt", "cbt", "t", "nc" and
                // "cc" are required.
                if (ipJson.has("pop")) {
                    var pop = ipJson.get("pop");
                    requireJsonObject(pop);

                    var json = (JSONObject)pop;
                    var popupConfig = new AdData.AdContent.PopupConfig();
                    popupConfig.designId = json.getInt("i");
                    popupConfig.backgroundImageUrl = json.getString("bg");
                    popupConfig.notClickableButtonImageUrl = json.getString("nbt");
                    popupConfig.clickableButtonImageUrl = json.getString("cbt");
                    popupConfig.buttonText = json.getString("t");
                    popupConfig.notClickableButtonTextColor = json.getString("nc");
                    popupConfig.clickableButtonTextColor = json.getString("cc");

                    // Builds resource ids from the design id and pairs each with its URL. With
                    // "i": 3 the ids are pop-bg3, pop-cbt3 and pop-nbt-3, in that order.
                    var pairs = Arrays.asList(
                            ButtonBinding.of("pop-bg" + popupConfig.designId,
                                    popupConfig.backgroundImageUrl),
                            ButtonBinding.of("pop-cbt" + popupConfig.designId,
                                    popupConfig.clickableButtonImageUrl),
                            ButtonBinding.of("pop-nbt-" + popupConfig.designId,
                                    popupConfig.notClickableButtonImageUrl));
                    popupConfig.sharedResources = toUrlList(pairs);

                    ipConfig.popupInterstitialConfig = popupConfig;
                }

                config.interstitialPortraitConfig = ipConfig;
            }

            // The in-feed section requires "w", "h", "x", "y", "r" and "s"; "cb", "clk", "d" and
            // "b" are optional.
            if (o.has("in")) {
                var in = o.get("in");
                requireJsonObject(in);
                var inJson = (JSONObject)in;
                var inConfig = new AdData.AdContent.AdCreative();
                if (inJson.has("cb")) {
                    inConfig.controlButtonConfig = parseIconSettings(inJson.get("cb"));
                }
                if (inJson.has("clk")) {
                    inConfig.clickConfig = parseClickType(inJson.get("clk"));
                }
                inConfig.width = inJson.getInt("w");
                inConfig.height = inJson.getInt("h");
                if (inJson.has("d")) {
                    inConfig.descriptionText = inJson.getString("d");
                }
                if (inJson.has("b")) {
                    inConfig.buttonText = inJson.getString("b");
                }
                inConfig.movieX = inJson.getInt("x");
                inConfig.movieY = inJson.getInt("y");
                // Here "r" is required, unlike the optional "r" inside parseSizeInfo; both read
                // id/url pairs through parseUrlPairs.
                inConfig.sharedResources = parseUrlPairs(inJson.get("r"));
                inConfig.html = inJson.getString("s");

                config.inFeedConfig = inConfig;
            }

            // The bounce section requires "i", "cbt", "nbt", "t", "cc" and "nc"; only "bg", "cb"
            // and "clk" are optional.
            if (o.has("bo")) {
                var bounce = o.get("bo");
                requireJsonObject(bounce);

                var json = (JSONObject)bounce;
                var config2 = new AdData.AdContent.BounceConfig();
                if (json.has("cb")) {
                    config2.controlButtonConfig = parseIconSettings(json.get("cb"));
                }
                if (json.has("clk")) {
                    config2.clickConfig = parseClickType(json.get("clk"));
                }
                config2.designId = json.getInt("i");
                config2.clickableButtonImageUrl = json.getString("cbt");
                config2.notClickableButtonImageUrl = json.getString("nbt");
                config2.buttonText = json.getString("t");
                config2.clickableButtonTextColor = json.getString("cc");
                config2.notClickableButtonTextColor = json.getString("nc");
                if (json.has("bg")) {
                    config2.bgColor = json.getString("bg");
                }

                // With "i": 3 the ids are bo-cbt-3 and bo-nbt-3. Unlike the popup section, no
                // background image is added to the shared resources.
                var pairs = Arrays.asList(
                        ButtonBinding.of("bo-cbt-" + config2.designId,
                                config2.clickableButtonImageUrl),
                        ButtonBinding.of("bo-nbt-" + config2.designId,
                                config2.notClickableButtonImageUrl));
                config2.sharedResources = toUrlList(pairs);

                config.bounceConfig = config2;
            }

            // The two fixed-size sections read only the optional "cb" and "clk" keys, so an empty
            // object still produces a config.
            if (o.has("w32h18")) {
                var w320h180 = o.get("w32h18");
                requireJsonObject(w320h180);

                var json = (JSONObject)w320h180;
                var config3 = new AdData.AdContent.W320H180Config();
                if (json.has("cb")) {
                    config3.controlButtonConfig = parseIconSettings(json.get("cb"));
                }
                if (json.has("clk")) {
                    config3.clickConfig = parseClickType(json.get("clk"));
                }

                config.w320H180Config = config3;
            }

            if (o.has("w30h25")) {
                var w300h250 = o.get("w30h25");
                requireJsonObject(w300h250);

                var json = (JSONObject)w300h250;
                var config4 = new AdData.AdContent.W300H250Config();
                if (json.has("cb")) {
                    config4.controlButtonConfig = parseIconSettings(json.get("cb"));
                }
                if (json.has("clk")) {
                    config4.clickConfig = parseClickType(json.get("clk"));
                }

                config.w300H250Config = config4;
            }

            // "lo" is optional at this level, but when present it must satisfy every requirement
            // in parseLayout.
            if (o.has("lo")) {
                config.customLayoutConfig = parseLayout(o.get("lo"));
            }

            // Once "fs" is present, all four of "fen", "fex", "fmid" and "fpost" are required.
            // Each one is parsed in its own block so that local names such as cfJson can repeat.
            if (o.has("fs")) {
                var fs = o.get("fs");
                requireJsonObject(fs);

                var json = (JSONObject)fs;
                var config5 = new AdData.AdConfig();

                // "fen"
                {
                    var enter = json.get("fen");
                    requireJsonObject(enter);

                    var enterJson = (JSONObject)enter;
                    var enterConfig =
                            new AdData.FullScreenConfigs.EnterConfig();
                    // "con" must be a boolean and "sn" a sound code accepted by
                    // EnterSoundSetting.fromCode.
                    enterConfig.continuePlaying = enterJson.getBoolean("con");
                    enterConfig.soundConfig =
                            AdData.FullScreenConfigs.EnterSoundSetting.fromCode(enterJson.getInt("sn"));

                    config5.enterConfig = enterConfig;
                }

                // "fex"
                {
                    var exit = json.get("fex");
                    requireJsonObject(exit);

                    var exitJson = (JSONObject)exit;
                    var exitConfig = new AdData.FullScreenConfigs.ExitConfig();
                    exitConfig.soundConfig =
                            AdData.FullScreenConfigs.ExitSoundSetting.fromCode(exitJson.getInt("sn"));

                    config5.exitConfig = exitConfig;
                }

                // "fmid"
                {
                    var mid = json.get("fmid");
                    requireJsonObject(mid);

                    var midJson = (JSONObject)mid;
                    var midConfig =
                            new AdData.FullScreenConfigs.MidConfig();
                    // "t" is required. "p" and "cf" are optional, and both may be present at once.
                    midConfig.midType =
                            AdData.FullScreenConfigs.MidType.fromCode(midJson.getInt("t"));
                    if (midJson.has("p")) {
                        var p = midJson.get("p");
                        requireJsonObject(p);

                        var pJson = (JSONObject)p;
                        var adConfig =
                                new AdData.FullScreenConfigs.MidButtonPlacementConfig();
                        // "p" requires "o" and "sw". The click types, tap control and the four
                        // button configs are optional.
                        adConfig.orientationType =
                                AdData.FullScreenConfigs.OrientationType.fromCode(pJson.getInt("o"));
                        adConfig.swipable = pJson.getBoolean("sw");
                        if (pJson.has("c")) {
                            adConfig.exitFullScreenAfterRedirect = pJson.getBoolean("c");
                        }
                        if (pJson.has("vc")) {
                            adConfig.videoClickType =
                                    AdData.FullScreenConfigs.VideoClickType.fromCode(pJson.getInt("vc"));
                        }
                        if (pJson.has("bc")) {
                            adConfig.blankSpaceClickType =
                                    AdData.FullScreenConfigs.BlankSpaceClickType.fromCode(pJson.getInt("bc"));
                        }
                        if (pJson.has("t")) {
                            adConfig.tapControlConfig = parseToggle(pJson.get("t"));
                        }
                        if (pJson.has("ex")) {
                            adConfig.exitButtonConfig =
                                    parseEndCardConfig(pJson.get("ex"));
                        }
                        if (pJson.has("rd")) {
                            adConfig.redirectButtonConfig =
                                    parseReadyConfig(pJson.get("rd"));
                        }
                        if (pJson.has("sn")) {
                            adConfig.toggleSoundButtonConfig =
                                    parseSkipConfig(pJson.get("sn"));
                        }
                        if (pJson.has("sk")) {
                            adConfig.seekBarConfig = parseEndScreen(pJson.get("sk"));
                        }
                        midConfig.midButtonPlacementConfig = adConfig;
                    }
                    if (midJson.has("cf")) {
                        var cf = midJson.get("cf");
                        requireJsonObject(cf);

                        var cfJson = (JSONObject)cf;
                        var cConfig =
                                new AdData.FullScreenConfigs.MidButtonPlacementWithLayoutConfig();
                        // "cf" reads the same keys as "p" into a different type and also requires
                        // a "lo" layout.
                        cConfig.orientationType =
                                AdData.FullScreenConfigs.OrientationType.fromCode(cfJson.getInt("o"));
                        cConfig.swipable = cfJson.getBoolean("sw");
                        if (cfJson.has("c")) {
                            cConfig.exitFullScreenAfterRedirect = cfJson.getBoolean("c");
                        }
                        if (cfJson.has("vc")) {
                            cConfig.videoClickType =
                                    AdData.FullScreenConfigs.VideoClickType.fromCode(cfJson.getInt("vc"));
                        }
                        if (cfJson.has("bc")) {
                            cConfig.blankSpaceClickType =
                                    AdData.FullScreenConfigs.BlankSpaceClickType.fromCode(cfJson.getInt("bc"));
                        }
                        if (cfJson.has("t")) {
                            cConfig.tapControlConfig = parseToggle(cfJson.get("t"));
                        }
                        if (cfJson.has("ex")) {
                            cConfig.exitButtonConfig =
                                    parseEndCardConfig(cfJson.get("ex"));
                        }
                        if (cfJson.has("rd")) {
                            cConfig.redirectButtonConfig =
                                    parseReadyConfig(cfJson.get("rd"));
                        }
                        if (cfJson.has("sn")) {
                            cConfig.toggleSoundButtonConfig =
                                    parseSkipConfig(cfJson.get("sn"));
                        }
                        if (cfJson.has("sk")) {
                            cConfig.seekBarConfig = parseEndScreen(cfJson.get("sk"));
                        }
                        // "lo" is always present
                        cConfig.customLayoutConfig = parseLayout(cfJson.get("lo"));
                        midConfig.midCustomLayoutConfig = cConfig;
                    }

                    config5.midConfig = midConfig;
                }

                // "fpost"
                {
                    var post = json.get("fpost");
                    requireJsonObject(post);

                    var postJson = (JSONObject)post;
                    var postConfig =
                            new AdData.FullScreenConfigs.PostConfig();
                    // "tp" is required. "cta" and "cf" are optional and independent.
                    postConfig.postType =
                            AdData.FullScreenConfigs.PostType.fromCode(postJson.getInt("tp"));
                    if (postJson.has("cta")) {
                        var cta = postJson.get("cta");
                        requireJsonObject(cta);

                        var ctaJson = (JSONObject)cta;
                        var bnsConfig =
                                new AdData.FullScreenConfigs.CallToActionButtonsConfig();
                        // "cta" requires "o" and "sw". Unlike the mid placements, it also accepts
                        // a button list "bns" and an image "i", and it reads no "sn" sound button.
                        bnsConfig.orientationType =
                                AdData.FullScreenConfigs.OrientationType.fromCode(ctaJson.getInt("o"));
                        bnsConfig.swipable = ctaJson.getBoolean("sw");
                        if (ctaJson.has("c")) {
                            bnsConfig.exitFullScreenAfterRedirect = ctaJson.getBoolean("c");
                        }
                        if (ctaJson.has("vc")) {
                            bnsConfig.videoClickType =
                                    AdData.FullScreenConfigs.VideoClickType.fromCode(ctaJson.getInt("vc"));
                        }
                        if (ctaJson.has("bc")) {
                            bnsConfig.blankSpaceClickType =
                                    AdData.FullScreenConfigs.BlankSpaceClickType.fromCode(ctaJson.getInt("bc"));
                        }
                        if (ctaJson.has("bns")) {
                            bnsConfig.buttons =
                                    parseBnsList(ctaJson.get("bns"));
                        }
                        if (ctaJson.has("t")) {
                            bnsConfig.tapControlConfig = parseToggle(ctaJson.get("t"));
                        }
                        if (ctaJson.has("i")) {
                            bnsConfig.image = parseUrlEntry(ctaJson.get("i"));
                        }
                        if (ctaJson.has("ex")) {
                            bnsConfig.exitButtonConfig =
                                    parseEndCardConfig(ctaJson.get("ex"));
                        }
                        if (ctaJson.has("rd")) {
                            bnsConfig.redirectButtonConfig =
                                    parseReadyConfig(ctaJson.get("rd"));
                        }
                        if (ctaJson.has("sk")) {
                            bnsConfig.seekBarConfig = parseEndScreen(ctaJson.get("sk"));
                        }
                        postConfig.callToActionButtonPlacementConfig = bnsConfig;
                    }
                    if (postJson.has("cf")) {
                        var cf = postJson.get("cf");
                        requireJsonObject(cf);

                        var cfJson = (JSONObject)cf;
                        var cConfig =
                                new AdData.FullScreenConfigs.CallToActionPlacementConfig();
                        // "cf" matches "cta" except that it reads no "bns" list and requires a
                        // "lo" layout.
                        cConfig.orientationType =
                                AdData.FullScreenConfigs.OrientationType.fromCode(cfJson.getInt("o"));
                        cConfig.swipable = cfJson.getBoolean("sw");
                        if (cfJson.has("c")) {
                            cConfig.exitFullScreenAfterRedirect = cfJson.getBoolean("c");
                        }
                        if (cfJson.has("vc")) {
                            cConfig.videoClickType =
                                    AdData.FullScreenConfigs.VideoClickType.fromCode(cfJson.getInt("vc"));
                        }
                        if (cfJson.has("bc")) {
                            cConfig.blankSpaceClickType =
                                    AdData.FullScreenConfigs.BlankSpaceClickType.fromCode(cfJson.getInt("bc"));
                        }
                        if (cfJson.has("t")) {
                            cConfig.tapControlConfig = parseToggle(cfJson.get("t"));
                        }
                        if (cfJson.has("i")) {
                            cConfig.image = parseUrlEntry(cfJson.get("i"));
                        }
                        if (cfJson.has("ex")) {
                            cConfig.exitButtonConfig =
                                    parseEndCardConfig(cfJson.get("ex"));
                        }
                        if (cfJson.has("rd")) {
                            cConfig.redirectButtonConfig =
                                    parseReadyConfig(cfJson.get("rd"));
                        }
                        if (cfJson.has("sk")) {
                            cConfig.seekBarConfig = parseEndScreen(cfJson.get("sk"));
                        }
                        // "lo" is always present
                        cConfig.customLayoutConfig = parseLayout(cfJson.get("lo"));
                        postConfig.callToActionPlacementConfig = cConfig;
                    }

                    config5.postConfig = postConfig;
                }

                config.newFullScreenConfig = config5;
            }

            // A config is added only after all of its sections parse, so the list never holds a
            // half-built entry.
            list.add(config);
        }
        return list;
    }

    /**
     * Every key is optional; a present "t" must be a code that EffectType.fromCode accepts, and
     * "len" is read as a long.
     */
    private static AdData.AdContent.AnimationConfig parseVideoInfo(Object preMovie)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(preMovie);

        var preComponent = (JSONObject)preMovie;
        var info = new AdData.AdContent.AnimationConfig();
        if (preComponent.has("t")) {
            info.effectType =
                    AdData.AdContent.EffectType.fromCode(preComponent.getInt("t"));
        }
        if (preComponent.has("len")) {
            info.lengthMs = preComponent.getLong("len");
        }
        if (preComponent.has("c")) {
            info.color = preComponent.getString("c");
        }
        return info;
    }

    /**
     * "w", "h", the element array "ls" and the click array "cs" are all required; either array may
     * be empty.
     */
    private static AdData.AdContent.LayoutSpec parseLayout(Object o)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(o);

        var json = (JSONObject)o;
        AdData.AdContent.LayoutSpec layout =
                new AdData.AdContent.LayoutSpec();
        layout.width = json.getInt("w");
        layout.height = json.getInt("h");

        var ls = json.get("ls");
        requireJsonArray(ls);

        var lsJson = (JSONArray)ls;
        var lsList = new ArrayList<AdData.AdContent.LayoutElement>();
        // Each element needs an object "o" holding a type code "o", plus integer "x", "y", "z",
        // "w" and "h"; the display condition "cn" is optional.
        for (int j = 0; j < lsJson.length(); ++j) {
            var lsItem = lsJson.get(j);
            requireJsonObject(lsItem);

            var lsItemJson = (JSONObject)lsItem;
            var item = new AdData.AdContent.LayoutElement();
            var obj = lsItemJson.get("o");
            requireJsonObject(obj);

            var objJson = (JSONObject)obj;
            var layoutObj = new AdData.AdContent.LayoutObject();
            layoutObj.objectType =
                    AdData.AdContent.ElementType.fromCode(objJson.getInt("o"));
            // Text requires "t", "c" and "bg". Gravity, frame, font size and "tvshackhs" are
            // optional.
            if (objJson.has("t")) {
                var txt = objJson.get("t");
                requireJsonObject(txt);
                var t = (JSONObject)txt;
                var text = new AdData.AdContent.TextStyle();
                text.text = t.getString("t");
                text.textColorArgb = t.getString("c");
                text.backgroundColorArgb = t.getString("bg");
                if (t.has("g")) {
                    text.gravity = AdData.AdContent.TextGravity.fromCode(t.getInt("g"));
                }
                if (t.has("f")) {
                    text.isRenderFrame = t.getBoolean("f");
                }
                if (t.has("s")) {
                    text.fontSize = t.getInt("s");
                }
                if (t.has("tvshackhs")) {
                    text.tvsHackHorizontalSpace = t.getInt("tvshackhs");
                }
                layoutObj.text = text;
            }
            if (objJson.has("i")) {
                layoutObj.resourceOrImage = parseUrlEntry(objJson.get("i"));
            }
            // A movie object may be empty. Its crop "c" is optional, but once present it needs all
            // four of "x", "y", "w" and "h".
            if (objJson.has("m")) {
                var m = objJson.get("m");
                requireJsonObject(m);
                var mJson = (JSONObject)m;
                var movie =
                        new AdData.AdContent.MovieObject();
                if (mJson.has("c")) {
                    var c = mJson.get("c");
                    requireJsonObject(c);
                    var cJson = (JSONObject)c;
                    var crop =
                            new AdData.AdContent.ImageCrop();
                    crop.x = cJson.getInt("x");
                    crop.y = cJson.getInt("y");
                    crop.width = cJson.getInt("w");
                    crop.height = cJson.getInt("h");
                    movie.cropConfig = crop;
                }
                layoutObj.movie = movie;
            }
            if (objJson.has("h")) {
                layoutObj.html = parseSizeInfo(objJson.get("h"));
            }
            // An animated image needs "r", an image array "is" and a period "ms".
            if (objJson.has("a")) {
                var a = objJson.get("a");
                requireJsonObject(a);
                var aJson = (JSONObject)a;
                var animatedImage =
                        new AdData.AdContent.AnimatedImage();
                animatedImage.repeated = aJson.getBoolean("r");
                animatedImage.images = parseImageList(aJson.get("is"));
                animatedImage.periodMs = aJson.getInt("ms");
                layoutObj.animatedImage = animatedImage;
            }

            item.object = layoutObj;
            item.x = lsItemJson.getInt("x");
            item.y = lsItemJson.getInt("y");
            item.zIndex = lsItemJson.getInt("z");
            item.width = lsItemJson.getInt("w");
            item.height = lsItemJson.getInt("h");
            if (lsItemJson.has("cn")) {
                item.condition = parseTrackingInfo(lsItemJson.get("cn"));
            }
            lsList.add(item);
        }
        layout.objects = lsList;
        // Click areas are parsed only after every layout element has succeeded, so a bad element
        // fails before any click is read.
        layout.clicks = parseClickSettings(json.get("cs"));

        return layout;
    }

    /**
     * Every key is optional, so an empty object yields a condition with no parts set. A present
     * "tr" needs its range type "t", while "s" and "e" stay optional.
     */
    private static AdData.AdContent.DisplayCondition parseTrackingInfo(Object o)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(o);

        var json = (JSONObject)o;
        var condition = new AdData.AdContent.DisplayCondition();
        if (json.has("tr")) {
            var tr = json.get("tr");
            requireJsonObject(tr);

            var trJson = (JSONObject)tr;
            var range = new AdData.TimeCondition();
            range.timeRangeType = AdData.TimeRangeType.fromCode(trJson.getInt("t"));
            if (trJson.has("s")) {
                range.startPlayTimeMs = trJson.getInt("s");
            }
            if (trJson.has("e")) {
                range.endPlayTimeMs = trJson.getInt("e");
            }
            condition.timeRange = range;
        }
        if (json.has("sn")) {
            condition.soundCondition =
                    AdData.AdContent.SoundCondition.fromCode(json.getInt("sn"));
        }
        if (json.has("ps")) {
            condition.playbackCondition =
                    AdData.AdContent.PlaybackCondition.fromCode(json.getInt("ps"));
        }
        return condition;
    }

    /**
     * Each element goes through parseUrlEntry, so each image becomes either a shared or a
     * non-shared resource depending on whether it has an "i" id.
     */
    private static List<AdData.ImageSource> parseImageList(Object o)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(o);

        var json = (JSONArray)o;
        var list = new ArrayList<AdData.ImageSource>();
        for (int i = 0; i < json.length(); ++i) {
            list.add(parseUrlEntry(json.get(i)));
        }
        return list;
    }

    /**
     * Each click needs a type "t" and "x", "y", "z", "w", "h"; a condition "cn" and a "url" are
     * optional.
     */
    private static List<AdData.AdContent.AdAction> parseClickSettings(Object o)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(o);

        var json = (JSONArray)o;
        var list = new ArrayList<AdData.AdContent.AdAction>();
        for (int i = 0; i < json.length(); ++i) {
            var obj = json.get(i);
            requireJsonObject(obj);

            var item = (JSONObject)obj;
            var click = new AdData.AdContent.AdAction();
            click.clickType =
                    AdData.AdContent.AdActionType.fromCode(item.getInt("t"));
            click.x = item.getInt("x");
            click.y = item.getInt("y");
            click.zIndex = item.getInt("z");
            click.width = item.getInt("w");
            click.height = item.getInt("h");
            if (item.has("cn")) {
                click.condition = parseTrackingInfo(item.get("cn"));
            }
            if (item.has("url")) {
                click.url = item.getString("url");
            }
            list.add(click);
        }
        return list;
    }

    /**
     * "w", "h" and the markup "s" are required; the shared resources "r" are optional here.
     */
    private static AdData.AdContent.HtmlContent parseSizeInfo(Object o)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(o);

        var json = (JSONObject)o;
        var scene = new AdData.AdContent.HtmlContent();
        scene.width = json.getInt("w");
        scene.height = json.getInt("h");
        if (json.has("r")) {
            scene.sharedResources = parseUrlPairs(json.get("r"));
        }
        scene.html = json.getString("s");
        return scene;
    }

    /**
     * Each element is fetched with getJSONObject and needs "i" and "u"; these become the id and
     * URL of an AdResource, in that order.
     */
    private static List<AdData.AdResource> parseUrlPairs(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(object);
        var array = (JSONArray)object;
        var list = new ArrayList<AdData.AdResource>();
        for (int i = 0; i < array.length(); ++i) {
            var o = array.getJSONObject(i);
            list.add(new AdData.AdResource(o.getString("i"),
                                           o.getString("u")));
        }
        return list;
    }

    /**
     * No JSON is involved here. Each pair's first value becomes the resource id and its second the
     * URL, in list order.
     */
    private static List<AdData.AdResource> toUrlList(List<ButtonBinding<String,String>> pairs) {
        var list = new ArrayList<AdData.AdResource>();
        for (int i = 0; i < pairs.size(); ++i) {
            var pair = pairs.get(i);
            list.add(new AdData.AdResource(pair.first, pair.second));
        }
        return list;
    }

    /**
     * All four of "x", "y", "w" and "h" are required integers.
     */
    private static AdData.AdContent.RectangleArea parseBounds(Object obj)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(obj);

        var json = (JSONObject)obj;
        var bounds = new AdData.AdContent.RectangleArea();
        bounds.x = json.getInt("x");
        bounds.y = json.getInt("y");
        bounds.width = json.getInt("w");
        bounds.height = json.getInt("h");
        return bounds;
    }

    /**
     * Every key is optional. Visibility codes go through ShowType.fromCode, and sizes are
     * read as doubles.
     */
    private static AdData.AdContent.ControlButtonConfig parseIconSettings(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(object);
        JSONObject jsonObjet = (JSONObject) object;
        var buttonConfig = new AdData.AdContent.ControlButtonConfig();
        if (jsonObjet.has("c")) {
            buttonConfig.showCloseButtonType =
                    AdData.AdContent.ShowType.fromCode(jsonObjet.getInt("c"));
        }
        if (jsonObjet.has("r")) {
            buttonConfig.showReplayButtonType =
                    AdData.AdContent.ShowType.fromCode(jsonObjet.getInt("r"));
        }
        if (jsonObjet.has("s")) {
            buttonConfig.showSoundButtonType =
                    AdData.AdContent.ShowType.fromCode(jsonObjet.getInt("s"));
        }
        // The three size ratios are read with getDouble, so an integer such as 1 is accepted as
        // 1.0.
        if (jsonObjet.has("cs")) {
            buttonConfig.closeButtonRatio = jsonObjet.getDouble("cs");
        }
        if (jsonObjet.has("rs")) {
            buttonConfig.replayButtonRatio = jsonObjet.getDouble("rs");
        }
        if (jsonObjet.has("ss")) {
            buttonConfig.soundButtonRatio = jsonObjet.getDouble("ss");
        }
        return buttonConfig;
    }

    /**
     * Both keys are optional. "t" is decoded by PlaybackAction.fromCode and "ms" is read as an
     * int.
     */
    private static AdData.AdContent.CountdownInfo parseClickType(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(object);
        var json = (JSONObject)object;
        var clickConfig = new AdData.AdContent.CountdownInfo();
        if (json.has("t")) {
            clickConfig.clickType = AdData.AdContent.PlaybackAction.fromCode(json.getInt("t"));
        }
        if (json.has("ms")) {
            clickConfig.enablePlaytimeMs = json.getInt("ms");
        }
        return clickConfig;
    }

    /**
     * Each beacon needs an event code "ev" and a URL "u"; the time "t" is optional. The event code
     * is decoded by AdData.AdPlacement.fromCode.
     */
    private static List<AdData.TrackingBeacon> parseCounterList(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(object);
        JSONArray array = (JSONArray) object;
        List<AdData.TrackingBeacon> list = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            var o = array.get(i);
            requireJsonObject(o);
            JSONObject counter = (JSONObject) o;
            AdData.TrackingBeacon beacon = new AdData.TrackingBeacon();
            beacon.extraTrackingEventType =
                    AdData.AdPlacement.fromCode(counter.getInt("ev"));
            if (counter.has("t")) {
                beacon.timeInMs = counter.getInt("t");
            }
            beacon.url = counter.getString("u");

            list.add(beacon);
        }
        return list;
    }

    /**
     * "u" is required and "i" optional. Exactly one of the two resource fields is set. For
     * example, {"i":"x1","u":"U"} gives sharedResource("x1", "U"), while {"u":"U"} gives
     * nonSharedResource AdFile("U").
     */
    private static AdData.ImageSource parseUrlEntry(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(object);

        AdData.ImageSource obj = new AdData.ImageSource();
        var e = (JSONObject)object;
        if (e.has("i")) {
            obj.resourceId = e.getString("i");
        }
        obj.url = e.getString("u");

        // resourceId is non-null only when "i" was present, because getString either returns a
        // value or throws.
        if (obj.resourceId != null) {
            obj.sharedResource =
                    new AdData.AdResource(obj.resourceId, obj.url);
        }
        else {
            obj.nonSharedResource =
                    new AdData.AdFile(obj.url);
        }
        return obj;
    }

    /**
     * Needs a position "p", a size "s", a display type "d" and an element object "o";
     * parseReadyConfig reads the same keys into a redirect button type.
     */
    private static AdData.FullScreenConfigs.ExitButtonConfig parseEndCardConfig(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(object);

        var json = (JSONObject)object;
        var btn = new AdData.FullScreenConfigs.ExitButtonConfig();
        btn.position =
                AdData.FullScreenConfigs.Position.fromCode(json.getInt("p"));
        btn.size = parseRange(json.get("s"));
        btn.displayType =
                AdData.FullScreenConfigs.DisplayType.fromCode(json.getInt("d"));
        btn.object = parseMediaFile(json.get("o"));

        return btn;
    }

    private static AdData.FullScreenConfigs.RedirectButtonConfig parseReadyConfig(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(object);

        var json = (JSONObject)object;
        var btn = new AdData.FullScreenConfigs.RedirectButtonConfig();
        btn.position =
                AdData.FullScreenConfigs.Position.fromCode(json.getInt("p"));
        btn.size = parseRange(json.get("s"));
        btn.displayType =
                AdData.FullScreenConfigs.DisplayType.fromCode(json.getInt("d"));
        btn.object = parseMediaFile(json.get("o"));

        return btn;
    }

    /**
     * Like the exit and redirect buttons, but it needs two element objects, "eo" and "do", instead
     * of a single "o".
     */
    private static AdData.FullScreenConfigs.ToggleSoundButtonConfig parseSkipConfig(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(object);

        var json = (JSONObject)object;
        var btn = new AdData.FullScreenConfigs.ToggleSoundButtonConfig();
        btn.position =
                AdData.FullScreenConfigs.Position.fromCode(json.getInt("p"));
        btn.size = parseRange(json.get("s"));
        btn.displayType =
                AdData.FullScreenConfigs.DisplayType.fromCode(json.getInt("d"));
        btn.enabledObject = parseMediaFile(json.get("eo"));
        btn.disabledObject = parseMediaFile(json.get("do"));

        return btn;
    }

    /**
     * "d", "bg" and "bl" are required. "l", "r" and "nshacklargebutton" are optional.
     */
    private static AdData.FullScreenConfigs.SeekBarConfig parseEndScreen(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(object);

        var json = (JSONObject)object;
        var btn = new AdData.FullScreenConfigs.SeekBarConfig();
        btn.displayType =
                AdData.FullScreenConfigs.DisplayType.fromCode(json.getInt("d"));
        btn.backgroundColorArgb = json.getString("bg");
        btn.seekable = json.getBoolean("bl");

        if (json.has("l")) {
            var l = json.get("l");
            requireJsonArray(l);

            JSONArray a = (JSONArray)l;
            List<AdData.FullScreenConfigs.SeekBarLeftElement> list = new ArrayList<>();
            // Each left element is read as an int and decoded in array order; an unknown code
            // rejects the whole seek bar and the ad.
            for (int j = 0; j < a.length(); ++j) {
                list.add(AdData.FullScreenConfigs.SeekBarLeftElement.fromCode(a.getInt(j)));
            }
            btn.leftElements = list;
        }

        if (json.has("r")) {
            btn.rightElements = parseEnumList(json.get("r"));
        }

        if (json.has("nshacklargebutton")) {
            btn.newsSuiteHackUseLargeButton = json.getBoolean("nshacklargebutton");
        }

        return btn;
    }

    /**
     * Decodes the right-hand elements the same way the left-hand loop in parseEndScreen does, but
     * into SeekBarRightElement codes.
     */
    private static List<AdData.FullScreenConfigs.SeekBarRightElement> parseEnumList(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(object);

        JSONArray a = (JSONArray)object;
        List<AdData.FullScreenConfigs.SeekBarRightElement> list =
                new ArrayList<>();
        for (int j = 0; j < a.length(); ++j) {
            list.add(AdData.FullScreenConfigs.SeekBarRightElement.fromCode(a.getInt(j)));
        }
        return list;
    }

    /**
     * All four of "pw", "pr", "lw" and "lr" are required and read as doubles, for example "pw": 1
     * becomes 1.0.
     */
    private static AdData.FullScreenConfigs.ElementSize parseRange(Object obj)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(obj);

        var json = (JSONObject)obj;
        var pos = new AdData.FullScreenConfigs.ElementSize();
        pos.portraitWidth = json.getDouble("pw");
        pos.portraitAspectRatio = json.getDouble("pr");
        pos.landscapeWidth = json.getDouble("lw");
        pos.landscapeAspectRatio = json.getDouble("lr");
        return pos;
    }

    /**
     * "t" is a required boolean; the two hide delays "o" and "i" are optional ints.
     */
    private static AdData.FullScreenConfigs.TapControlConfig parseToggle(Object obj)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(obj);

        var json = (JSONObject)obj;
        var toggle = new AdData.FullScreenConfigs.TapControlConfig();
        toggle.visibleByDefault = json.getBoolean("t");
        if (json.has("o")) {
            toggle.hideAfterBeginningMs = json.getInt("o");
        }
        if (json.has("i")) {
            toggle.hideWhenIdleMs = json.getInt("i");
        }
        return toggle;
    }

    /**
     * The type code "t" is required. Text "tx" and image "iu" are both optional and may both be
     * set; a present "tx" needs "bg", "t" and "tc".
     */
    private static AdData.FullScreenConfigs.ElementObject parseMediaFile(Object obj)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonObject(obj);

        var json = (JSONObject)obj;
        var layoutObj = new AdData.FullScreenConfigs.ElementObject();
        layoutObj.objectType =
                AdData.FullScreenConfigs.ElementObjectType.fromCode(json.getInt("t"));
        if (json.has("tx")) {
            var txt = json.get("tx");
            requireJsonObject(txt);
            var t = (JSONObject)txt;
            var text = new AdData.FullScreenConfigs.ElementText();
            text.backgroundColorArgb = t.getString("bg");
            text.buttonText = t.getString("t");
            text.buttonTextColor = t.getString("tc");
            layoutObj.text = text;
        }
        if (json.has("iu")) {
            layoutObj.resourceOrImage = parseUrlEntry(json.get("iu"));
        }
        return layoutObj;
    }

    /**
     * Each button needs a type "t", an element object "o" and a size "s". Buttons keep their array
     * order.
     */
    private static List<AdData.FullScreenConfigs.CtaButton> parseBnsList(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(object);

        JSONArray a = (JSONArray)object;
        List<AdData.FullScreenConfigs.CtaButton> list = new ArrayList<>();
        for (int i = 0; i < a.length(); ++i) {
            var itemObject = a.get(i);
            requireJsonObject(itemObject);
            var item = (JSONObject)itemObject;
            AdData.FullScreenConfigs.CtaButton btn =
                    new AdData.FullScreenConfigs.CtaButton();
            btn.buttonType =
                    AdData.FullScreenConfigs.CtaButtonType.fromCode(item.getInt("t"));
            btn.object = parseMediaFile(item.get("o"));
            btn.size = parseRange(item.get("s"));
            list.add(btn);
        }

        return list;
    }

    /**
     * Elements are fetched with getJSONObject; each needs the strings "k" and "v".
     */
    private static List<AdData.MoatAdId> parseKeyValuePairs(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(object);

        JSONArray array = (JSONArray) object;
        List<AdData.MoatAdId> list = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            var o = array.getJSONObject(i);
            var keyValuePair = new AdData.MoatAdId();
            keyValuePair.key = o.getString("k");
            keyValuePair.value = o.getString("v");
            list.add(keyValuePair);
        }
        return list;
    }

    /**
     * Builds a HashMap keyed by "i", so entry order is not kept. If an id repeats, the later entry
     * replaces the earlier one; for example, two entries with "i":"a" keep only the second score
     * list.
     */
    private static Map<String, List<AdScore>> parseSessionMap(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(object);

        JSONArray array = (JSONArray) object;
        Map<String, List<AdScore>> map = new HashMap<>();
        for (int i = 0; i < array.length(); ++i) {
            var o = array.getJSONObject(i);
            var adId = o.getString("i");
            var value = o.get("s");

            map.put(adId, parseSessionList(value));
        }
        return map;
    }

    /**
     * Each score needs "a", "av", "c" and an int "s"; the first three form the CcId in that order.
     */
    private static List<AdScore> parseSessionList(Object object)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(object);

        JSONArray array = (JSONArray) object;
        List<AdScore> list = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            var o = array.get(i);
            requireJsonObject(o);

            JSONObject item = (JSONObject) o;
            AdScore score = new AdScore();
            var campaignCredentials = new CcId(
                item.getInt("a"),
                item.getInt("av"),
                item.getInt("c"));

            score.ccId = campaignCredentials;
            score.score = item.getInt("s");

            list.add(score);
        }
        return list;
    }

    /**
     * "ds" and "sn" are required; "wm" and "tpf" are optional.
     */
    private static MediaConfig parseDisplayResponse(Object object)
            throws JSONException, AdData.UnknownEnumValueException, Ad.UnknownValueException {
        requireJsonObject(object);
        JSONObject displayResponseJson = (JSONObject) object;
        MediaConfig displayResponse = new MediaConfig();
        // Stored before any field is read, so the saved text is the full settings object and can
        // be passed back to parseSettings.
        displayResponse.jsonString = displayResponseJson.toString();
        Object dsObject = displayResponseJson.get("ds");
        requireJsonArray(dsObject);
        JSONArray deliverableSlots = (JSONArray) dsObject;
        List<MediaConfig.DeliverableSlot> result = new ArrayList<>();
        // Slots keep their array order, and one bad slot rejects the whole settings object.
        for (int i = 0; i < deliverableSlots.length(); i++) {
            MediaConfig.DeliverableSlot dSlot =
                    parseDisplayDetail(deliverableSlots.get(i));
            result.add(dSlot);
        }
        displayResponse.deliverableSlots = result;
        displayResponse.soundEnabled =
                displayResponseJson.getBoolean("sn");
        // optJSONArray returns null both when "wm" is absent and when it is not an array, so
        // either case leaves webViewMediaIds unassigned instead of failing.
        JSONArray mediaIds = displayResponseJson.optJSONArray("wm");
        if(mediaIds != null) {
            displayResponse.webViewMediaIds = new ArrayList<>();
            for(int i = 0; i < mediaIds.length(); i++) {
                displayResponse.webViewMediaIds.add(mediaIds.getInt(i));
            }
        }

        if (displayResponseJson.has("tpf")) {
            var thirdPartyFeature = displayResponseJson.get("tpf");
            requireJsonObject(thirdPartyFeature);
            var tpf = (JSONObject)thirdPartyFeature;
            MediaConfig.ThirdPartyMediaFeature feature =
                    new MediaConfig.ThirdPartyMediaFeature();
            if (tpf.has("moat")) {
                var moatMedia = tpf.get("moat");
                requireJsonObject(moatMedia);
                var json = (JSONObject)moatMedia;
                MediaConfig.MoatMediaConfig moatConfig =
                        new MediaConfig.MoatMediaConfig();
                // Any nonzero int counts as enabled; for example "en": 2 gives true and "en": 0
                // gives false.
                moatConfig.enabled = json.getInt("en") != 0;
                feature.moatMediaConfig = moatConfig;
            }
            displayResponse.thirdPartyMediaFeature = feature;
        }

        return displayResponse;
    }

    /**
     * "i" and the format array "f" are required, and each format code goes through
     * FiveAdFormat.fromCode. "nd" is optional and read as a double.
     */
    private static MediaConfig.DeliverableSlot parseDisplayDetail(Object o)
            throws JSONException, AdData.UnknownEnumValueException, Ad.UnknownValueException {
        requireJsonObject(o);
        JSONObject displaySlotJson = (JSONObject) o;
        MediaConfig.DeliverableSlot slot =
                new MediaConfig.DeliverableSlot();
        slot.slotId = displaySlotJson.getString("i");
        JSONArray adFormatArray = displaySlotJson.getJSONArray("f");
        slot.adFormats = new ArrayList<>();
        for(int i = 0; i < adFormatArray.length(); i++) {
            slot.adFormats.add(FiveAdFormat.fromCode(adFormatArray.getInt(i)));
        }
        if (displaySlotJson.has("nd")) {
            slot.notDeliverablePossibility =
                    displaySlotJson.getDouble("nd");
        }
        return slot;
    }

    /**
     * Each entry needs an operation code "t" plus "a", "av" and "c" for its CcId; "npt" is
     * optional and read as a long timestamp. The code is decoded by OperationType.fromInt.
     */
    private static List<CachedAdOperation> parseWeightedList(Object o)
            throws JSONException, AdData.UnknownEnumValueException {
        requireJsonArray(o);

        JSONArray array = (JSONArray) o;
        List<CachedAdOperation> list = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            var item = array.get(i);
            requireJsonObject(item);

            JSONObject json = (JSONObject) item;
            CachedAdOperation weighted = new CachedAdOperation();
            weighted.operationType = CachedAdOperation.OperationType.fromInt(json.getInt("t"));
            var cc = new CcId(
                json.getInt("a"),
                json.getInt("av"),
                json.getInt("c"));
            weighted.ccId = cc;
            if (json.has("npt")) {
                weighted.nextPlayableTimestampMs = json.getLong("npt");
            }

            list.add(weighted);
        }
        return list;
    }
}
