package com.elvovia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that decides whether the ad should be played or not.
 *
 * 広告を再生するかどうかを決めるクラス。
 */
class AdAvailabilityChecker implements AdValidator {
    private final static String TAG = AdAvailabilityChecker.class.toString();

    private final Context context;
    private final FiveAdConfig config;
    private final AdAssets settings;
    private final Random random;
    private final CacheStore2 expiryStore;

    AdAvailabilityChecker(final Context context, final FiveAdConfig config,
                          final AdAssets settings, final Random random,
                          final CacheStore2 expiryStore) {
        this.context = context;
        this.settings = settings;
        this.config = config;
        this.random = random;
        this.expiryStore = expiryStore;
    }

    // Returns true if the ad is not cancelled, not expired, satisfies its condition and
    // has a file for at least one of its contents.
    @Override
    public final boolean isExpired(final ResourceSession rs, final long currentTimeSec) {
        Ad ad = rs.source;

        if (rs.isCancelled()) {
            return false;
        }

        // 有効期限切れの広告かどうか
        // Check whether the ad is expired or not
        if (ad.expiresAt < currentTimeSec) {
            // The comparison is strict, so an ad whose expiryTime equals currentTimeSec still
            // passes.
            return false;
        }

        if (ad.extra != null) {
            if (! evaluateCondition(ad.extra)) {
                return false;
            }
        }

        // どのcontentに対してもContentFileがひとつも無い場合はavailableでない
        boolean hasAtLeastOne = false;
        // One content with a matching file is enough, so both loops stop at the first match. An ad
        // with no contents or no files is rejected.
        for (final Ad.AdContent content : ad.contents) {
            for (final Ad.ResourceTag contentFile : ad.tags) {
                if (contentFile.index == content.contentId) {
                    hasAtLeastOne = true;
                    break;
                }
            }
            if (hasAtLeastOne) {
                break;
            }
        }
        if (!hasAtLeastOne) {
            return false;
        }

        return true;
    }

    /**
     * Check if {@code param} is satisfied or not; recursive function.
     *
     * A String is satisfied if a package of that name is installed.
     * A JSON object has the keys "op" (n: not, a: and, o: or) and "v", the list of
     * conditions (each either a String or such an object) that the operator combines.
     */
    private boolean evaluateCondition(final Object param) {
        if (param instanceof String) {
            String appId = param.toString();
            try {
                // Only whether the lookup succeeds matters; a missing package throws
                // NameNotFoundException and counts as unsatisfied.
                context.getPackageManager().getApplicationInfo(appId, PackageManager.GET_META_DATA);
                return true;
            } catch (final PackageManager.NameNotFoundException e) {
                return false;
            }
        } else if (param instanceof JSONObject) {
            try {
                final JSONObject paramObj = (JSONObject) param;
                final String op = paramObj.getString("op");
                final JSONArray array = paramObj.getJSONArray("v");

                if (op.equals("n")) {
                    if (array.length() != 1) {
                        throw new JSONException("not operator should take exact one param.");
                    }
                    // A malformed nested object evaluates to false in its own call, so negating it
                    // gives true here.
                    return !evaluateCondition(array.get(0));
                } else if (op.equals("a")) {
                    // An empty "v" list gives true for "a" and false for "o". Both loops stop at
                    // the first deciding element, so later package lookups are skipped.
                    for (int i = 0; i < array.length(); i++) {
                        if (evaluateCondition(array.get(i)) == false) {
                            return false;
                        }
                    }
                    return true;
                } else if (op.equals("o")) {
                    for (int i = 0; i < array.length(); i++) {
                        if (evaluateCondition(array.get(i)) == true){
                            return true;
                        }
                    }
                    return false;
                } else {
                    throw new JSONException("unsupported operator: " + op);
                }
            } catch (final JSONException e) {
                // Missing keys, a non-array "v", a wrong arity for "n" and unknown operators all
                // end here as unsatisfied.
                return false;  // Ignore if there is JSON parse error.
            }
        } else {
            // Any other element type, such as a number or a nested array, counts as unsatisfied.
            return false;
        }
    }

    @Override
    @Nullable
    public final AdErrorType validateRequest(final String slotId, final FiveAdFormat format,
                                             final ConfigResponse config) {
        if (config == null) {
            return AdErrorType.EMPTY_MEDIA_CONFIG;
        }

        for (final ConfigResponse.FormatEntry entry : config.entries) {
            if (entry.formats.contains(format) && entry.name.equals(slotId)) {
                // The first entry matching both format and slot name decides. nextDouble lies in
                // [0, 1), so weight acts as a suppression probability: 0 never suppresses, 1 or
                // more always does, and 0.25 suppresses about one request in four. A null return
                // lets the request go on.
                if (random.nextDouble() < entry.weight) {
                    return AdErrorType.SUPPRESSED;
                } else {
                    return null;
                }
            }
        }

        // Reached when no entry matches, including when entries is empty.
        return AdErrorType.BAD_SLOT_ID;
    }

    @Override
    public final boolean isAvailable(final ResourceSession rs, final String slotId,
                                     final FiveAdFormat format, final long currentTimeSec) {
        Ad ad = rs.source;

        // Checked first so a slot without a creative is rejected before the loading and expiry
        // checks.
        if (AdConfigUtils.findCreative(rs, slotId) == null) {
            return false;
        }

        if (!rs.allLoaded()) {
            return false;
        }

        // isExpired returns true while the ad is still usable, so a false result rejects it here;
        // the call also covers the cancelled, condition and content-file checks.
        if (!isExpired(rs, currentTimeSec)) {
            return false;
        }

        // A null or empty list means no airing limit. Ranges include start but not end, so with
        // 100 to 200, currentTimeSec 200 is off air.
        if (ad.timeRanges != null && ad.timeRanges.size() > 0) {
            boolean onAir = false;
            for (Ad.TimeRange timeRange : ad.timeRanges) {
                if (timeRange.start <= currentTimeSec && currentTimeSec < timeRange.end) {
                    onAir = true;
                    break;
                }
            }
            if (!onAir) {
                return false;
            }
        }

        // 広告枠のフォーマットが設定で有効になっているか
        // Is the format of the ad slot enabled in the config?
        if (!config.formats.contains(format)) {
            return false;
        }

        // Exclude in the case that the slot is in excludedIds
        if (ad.impressionUrls != null) {
            if (ad.impressionUrls.contains(slotId)) {
                return false;
            }
        }

        // Exclude in the case that the slot is not in allowedIds
        if (ad.viewUrls != null) {
            // A null allowedIds admits every slot, while an empty one admits none. A slot must
            // pass both the exclusion and the allow list.
            if (!ad.viewUrls.contains(slotId)) {
                return false;
            }
        }

        // Viewability 計測ツール読込に失敗していたら表示しない
        // The SDK does not display if loading tools for counting Viewability fails
        if (ad.action != null) {
            boolean viewabilityReady = true;
            if (ad.action != null && ad.action.spec != null) {
                // Only an ad with a viewability URL waits for the measurement bridge to be READY;
                // a viewability entry without a URL does not block it.
                if (MoatBridge.getStatus() != MoatStatus.READY) {
                    viewabilityReady = false;
                }
            }
            if (!viewabilityReady) {
                return false;
            }
        }

        // クリエイティブが要求されたフォーマットと広告のサイズに対応しているか
        // Does the creative support the requested format and the size of the ad?
        AdSize size = rs.source.size;
        boolean available = false;
        final Ad.AdContent content = AdConfigUtils.findCreative(rs, slotId);
        if (content == null) {
            available = false;
        } else {
            final FiveAdFormat adFormat = format;
            final AdSize.SizeType size1 = size.sizeType;
            switch (adFormat) {
                case INTERSTITIAL_LANDSCAPE:
                    if (content.actionBlock == null) {
                        available = false;
                    } else if (size1 != AdSize.SizeType.W320_H180 && size1 != AdSize.SizeType.W640_H360
                            && size1 != AdSize.SizeType.W300_H250 && size1 != AdSize.SizeType.W600_H500) {
                        // インタースティシャル(横向き)は320x180、640x360、300x250、600x500のみ対応
                        // Only 320x180, 640x360, 300x250, and 600x500 are supported for interstitial (landscape)
                        available = false;
                    } else {
                        available = true;
                    }
                    break;
                case INTERSTITIAL_PORTRAIT:
                    if (content.actionGroup == null) {
                        available = false;
                    } else {
                        final AdSize adSize = rs.source.size;
                        // Width equal to height counts as landscape here, so a square ad also
                        // needs a portrait fallback.
                        if (adSize.width >= adSize.height && content.actionGroup.details == null) {
                            // 横長の広告で縦向きでのfallbackが存在しないcontentはportraitとしてavailableでない
                            // Content of a landscape-sized ad with no fallback in portrait is not available as a portrait image
                            available = false;
                        } else if (size1 == AdSize.SizeType.FREE_SIZE) {
                            // デフォルトのインタースティシャルとしての利用では自由サイズは未対応
                            // Free size is not supported for default interstitial ads
                            available = false;
                        } else {
                            available = true;
                        }
                    }
                    break;
                case IN_FEED:
                    if (content.overlay == null) {
                        available = false;
                    } else if (size1 == AdSize.SizeType.FREE_SIZE) {
                        available = false;
                    } else {
                        available = true;
                    }
                    break;
                case BOUNCE:
                    if (content.banner == null) {
                        available = false;
                    } else if (size1 != AdSize.SizeType.W320_H180 && size1 != AdSize.SizeType.W640_H360
                            && size1 != AdSize.SizeType.W300_H250 && size1 != AdSize.SizeType.W600_H500) {
                        // バウンスは320x180、640x360、300x250、600x500のみ対応
                        // Only 320x180, 640x360, 300x250, and 600x500 are supported for bounce ads
                        available = false;
                    } else {
                        available = true;
                    }
                    break;
                case W320_H180:
                    if (content.endActions == null) {
                        available = false;
                    } else if (size1 != AdSize.SizeType.W320_H180 && size1 != AdSize.SizeType.W640_H360) {
                        // 320x180枠には320x180と640x360のみ対応
                        // Only 320x180 and 640x360 are supported for 320x180 banner ads
                        available = false;
                    } else {
                        available = true;
                    }
                    break;
                case W300_H250:
                    if (content.startActions == null) {
                        available = false;
                    } else if (size1 != AdSize.SizeType.W300_H250 && size1 != AdSize.SizeType.W600_H500) {
                        // 300x250枠では300x250と600x500はサポートされる
                        // Only 300x250 and 600x500 are supported for 300x250 banner ads
                        available = false;
                    } else {
                        available = true;
                    }
                    break;
                // Custom layout and video reward need only their content entry; any size, free
                // size included, is accepted.
                case CUSTOM_LAYOUT:
                    if (content.layout == null) {
                        available = false;
                    } else {
                        available = true;
                    }
                    break;
                case VIDEO_REWARD:
                    if (content.layoutConfig == null) {
                        available = false;
                    } else {
                        available = true;
                    }
                    break;
                // Formats not listed above are accepted with no content or size check.
                default:
                    available = true;
            }
        }
        if (!available) {
            return false;
        }

        // 配信期間の終了した広告は、timestampで配信期間を確認
        // Check the delivery period of expired ads using timestamp
        final Long expiryTime = expiryStore.getTimestamp(ad.attributes);
        // A stored timestamp later than currentTimeSec blocks the ad, and no entry or an earlier
        // or equal one lets it through. Example: stored 1000 rejects at currentTimeSec 999 and
        // accepts at 1000.
        if (expiryTime != null) {
            if (expiryTime > currentTimeSec) {
                return false;
            }
        }

        return true;
    }
}
