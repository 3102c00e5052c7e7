/*
 * Static helpers for ad configuration. findCreative maps a slot name to a tag index and then to
 * the ad content with that id. sha256Base64 hashes a string into URL-safe Base64. getValidToken
 * returns a cache entry's contentType only once the entry is fully cached.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class AdConfigUtils {

    private static final String LOG_TAG = AdConfigUtils.class.getName();

    /**
     * 選んだ広告コンテンツの設定を返す
     * @param config AdConfig
     * @param slotName 枠名
     * @return 設定値、見つからなかった場合はnull
     */
    @Nullable
    static Ad.AdContent findCreative(@Nullable ResourceSession config, @Nullable String slotName) {
        if(config == null || slotName == null) {
            return null;
        }

        final Ad ad = config.source;
        if(ad == null) {
            return null;
        }

        // The loop does not stop at the first match, so if several tags share the slot name, the
        // last tag's index is used.
        Integer contentId = null;
        for(Ad.ResourceTag cf : ad.tags) {
            if(slotName.equals(cf.name)) {
                contentId = cf.index;
            }
        }
        if(contentId == null) {
            return null;
        }

        // Returns the first content whose id equals the index; Integer.equals compares values, not
        // references.
        for(Ad.AdContent ac : ad.contents) {
            if(contentId.equals(ac.contentId)) {
                return ac;
            }
        }

        return null;
    }

    @Nullable
    static String sha256Base64(String input) {
        MessageDigest md;
        // If no SHA-256 provider is available, the method returns null instead of throwing.
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }  catch (IllegalArgumentException e) {
            return null;
        }

        // getBytes uses the platform default charset, so the hash depends on that charset for
        // non-ASCII input.
        byte[] a = input.getBytes();
        md.update(a, 0, a.length);
        // The output has no padding and no line breaks, so a 32-byte digest becomes 43 characters.
        return Base64.encodeToString(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * キャッシュが完了しているエントリの値を返す
     * @return エントリの値、無ければnull
     */
    @Nullable
    static String getValidToken(AdAssets cache, @Nullable Ad.AdSlotEntry e) {
        if(e == null) {
            return null;
        }
        @Nullable final CacheEntry ce = cache.findEntry(e);
        // Entries that are still being cached count as absent.
        if(ce != null && ce.completed) {
            return ce.contentType;
        }
        return null;
    }
}
