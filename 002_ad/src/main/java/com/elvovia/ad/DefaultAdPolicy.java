/*
 * Decides from an ad's data, the media config and a frequency-cap store whether an ad or a slot
 * can be served. isAdAvailable covers hiding, campaign end, an optional restriction tree and a
 * content/target configId match. canShow builds on it with the slot lookup, download completeness,
 * enabled formats, slot allow and deny lists, a tracker requirement, format and size fit, and the
 * frequency cap. checkSlot does not look at any single ad and may randomly suppress a known slot.
 * evaluateCondition interprets restrictions recursively.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DefaultAdPolicy implements AdPolicy {
    private static final String TAG = DefaultAdPolicy.class.toString();

    private final Context context;
    private final FiveAdConfig config;
    private final Random random;
    /**
     * Maps an ad's ccId to a time in milliseconds; while that time lies in the future, canShow
     * refuses the ad.
     */
    private final ScoreStore frequencyCap;
    public DefaultAdPolicy(Context context, FiveAdConfig config, Random random, ScoreStore frequencyCap) {
        this.context = context;
        this.config = config;
        this.random = random;
        this.frequencyCap = frequencyCap;
    }
    public final boolean isAdAvailable(AdData ad) {
        // check if the ad isn't hidden and hasn't expired.
        if(ad.deletedByCachedAdOperation) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Expired only when the end timestamp is strictly before now; an end equal to the current
        // millisecond still counts as available.
        if(ad.campaignEndTimestampMs < now) {
            return false;
        }
        if (ad.restriction != null && !evaluateCondition(ad.restriction)) {
            return false;
        }
        // Available only if some content's configId equals some target's configId; if either list
        // is empty, bad stays true. Example: contents {3, 7} and targets {7} match on 7.
        boolean bad = true;
        for(AdData.AdContent content: ad.configWithIds) {
            for(AdData.AdTarget target: ad.slotToConfigIds) {
                if(target.configId == content.configId) {
                    bad = false;
                    break;
                }
            }
            if(!bad) {
                break;
            }
        }
        if(bad) {
            return false;
        }
        return true;
    }
    @Nullable public final FiveAdListener.ErrorCode checkSlot(String slotId, FiveAdFormat adFormat, MediaConfig mediaConfig) {
        if(mediaConfig == null) {
            return FiveAdListener.ErrorCode.NO_CACHED_AD;
        }
        // check if the slot is known, and if yes, check if it needs to be reported as suppressed or not.
        for(MediaConfig.DeliverableSlot deliverableSlot: mediaConfig.deliverableSlots) {
            if(deliverableSlot.adFormats.contains(adFormat) && deliverableSlot.slotId.equals(slotId)) {
                // nextDouble is in [0, 1), so a possibility of 0 never suppresses, 1 always does,
                // and 0.25 suppresses about a quarter of checks; a null return means the slot may
                // be served.
                if(random.nextDouble() < deliverableSlot.notDeliverablePossibility) {
                    return FiveAdListener.ErrorCode.SUPPRESSED;
                }

                return null;
            }
        }
        // No slot matched both the id and the format, so the id is reported as bad even when it
        // exists for another format.
        return FiveAdListener.ErrorCode.BAD_SLOT_ID;
    }
    public final boolean canShow(AdData ad, String slotId, FiveAdFormat adFormat) {
        // AdContent content of this ad which contains slotId.
        AdData.AdContent adContent = AdFinder.findAd(ad, slotId);
        if(adContent == null) {
            return false;
        }

        if(!ad.isFullyDownloaded()) {
            return false;
        }
        if(!isAdAvailable(ad)) {
            return false;
        }

        // check if the format is enabled for the default media config.
        if(!config.formats.contains(adFormat)) {
            return false;
        }

        // check slot_ids if they're in the correct state too.
        // if a slot ID is excluded for this ad, don't display this ad for such a slot ID.
        if(ad.blackListedSlotIds != null && ad.blackListedSlotIds.contains(slotId)) {
            return false;
        }
        // if force included slot filter exists, filter out all other entries.
        if(ad.whiteListedSlotIds != null && !ad.whiteListedSlotIds.contains(slotId)) {
            return false;
        }
        // check moat configs
        if(ad.thirdPartyAdFeature != null) {
            boolean bad = false;
            if(ad.thirdPartyAdFeature != null) {
                bad = ad.thirdPartyAdFeature.moatAdConfig != null && MoatTracker.getState() != MoatStatus.STARTED;
            }
            if(bad) {
                return false;
            }
        }
        // check if the content and the ad size fit the requested format.
        AdSize size = ad.movieSize;
        AdData.AdContent formatContent = AdFinder.findAd(ad, slotId);
        boolean compatible;
        if(formatContent == null) {
            compatible = false;
        } else {
            switch(adFormat) {
                // Landscape interstitials need their config and one of the four fixed sizes
                // 320x180, 640x360, 300x250 or 600x500; FREE_SIZE or any other size fails.
                case INTERSTITIAL_LANDSCAPE:
                    compatible = formatContent.interstitialLandscapeConfig != null
                            && (size.sizeType == AdSize.SizeType.W320_H180 || size.sizeType == AdSize.SizeType.W640_H360
                            || size.sizeType == AdSize.SizeType.W300_H250 || size.sizeType == AdSize.SizeType.W600_H500);
                    break;
                case INTERSTITIAL_PORTRAIT:
                    // Portrait interstitials refuse FREE_SIZE, and a landscape movie is accepted
                    // only when a popup interstitial config is present.
                    compatible = formatContent.interstitialPortraitConfig != null
                            && !(ad.movieSize.isLandscape() && formatContent.interstitialPortraitConfig.popupInterstitialConfig == null)
                            && size.sizeType != AdSize.SizeType.FREE_SIZE;
                    break;
                case IN_FEED:
                    compatible = formatContent.inFeedConfig != null && size.sizeType != AdSize.SizeType.FREE_SIZE;
                    break;
                case BOUNCE:
                    compatible = formatContent.bounceConfig != null
                            && (size.sizeType == AdSize.SizeType.W320_H180 || size.sizeType == AdSize.SizeType.W640_H360
                            || size.sizeType == AdSize.SizeType.W300_H250 || size.sizeType == AdSize.SizeType.W600_H500);
                    break;
                // Fixed-size formats take their base size or its doubled counterpart, e.g.
                // W320_H180 accepts 320x180 or 640x360.
                case W320_H180:
                    compatible = formatContent.w320H180Config != null
                            && (size.sizeType == AdSize.SizeType.W320_H180 || size.sizeType == AdSize.SizeType.W640_H360);
                    break;
                case W300_H250:
                    compatible = formatContent.w300H250Config != null
                            && (size.sizeType == AdSize.SizeType.W300_H250 || size.sizeType == AdSize.SizeType.W600_H500);
                    break;
                case CUSTOM_LAYOUT:
                    compatible = formatContent.customLayoutConfig != null;
                    break;
                default:
                    compatible = true;
                    break;
            }
        }
        if(!compatible) {
            return false;
        }

        // check the frequency cap of this ad.
        Long currentFreecap = frequencyCap.getTime(ad.ccId);
        // A stored cap time later than now blocks the ad; no entry, or a time already past, lets
        // it through.
        if(currentFreecap != null && currentFreecap > System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    /**
     * A String condition is a package name and is true when that package is installed. A
     * JSONObject carries op and a v array: n negates its single element, a needs every element and
     * o needs any, each checked recursively. Malformed JSON, an unknown op, an n without exactly
     * one element, or any other value type gives false. Example:
     * {"op":"a","v":["x",{"op":"n","v":["y"]}]} is true when x is installed and y is not.
     */
    private boolean evaluateCondition(Object condition) {
        // if it's a String, treat it as a package name: true if that app is installed.
        if(condition instanceof String) {
            String item = condition.toString();
            try {
                context.getPackageManager().getApplicationInfo(item, 128);
                // successfully acquired an app by its packageName.
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // the specified app didn't exist.
                return false;
            }
        }
        if(condition instanceof JSONObject) {
            // this is a predicate.
            try {
                JSONObject predicate = (JSONObject)condition;
                String operator = predicate.getString("op");
                JSONArray param = predicate.getJSONArray("v");
                if(operator.equals("n")) {
                    if(param.length() != 1) {
                        throw new JSONException("not operator should take exact one param.");
                    }
                    return !(evaluateCondition(param.get(0)));
                }
                if(operator.equals("a")) {
                    boolean result = true;
                    for(int i = 0; i < param.length(); i++) {
                        // Once result is false, && skips later evaluations, so no further package
                        // lookups run; an empty array yields true.
                        result = result && evaluateCondition(param.get(i));
                    }
                    return result;
                }
                if(operator.equals("o")) {
                    boolean result = false;
                    for(int i = 0; i < param.length(); i++) {
                        // || stops evaluating after the first true; an empty array yields false.
                        result = result || evaluateCondition(param.get(i));
                    }
                    return result;
                }
                throw new JSONException("unsupported operator: " + operator);
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }
}
