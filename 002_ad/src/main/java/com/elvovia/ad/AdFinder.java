/*
 * Resolves a slot to ad content: the slot picks a config id from slotToConfigIds, and the first
 * content with that id in configWithIds is returned, else null.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

final class AdFinder {

    @Nullable
    static AdData.AdContent findAd(@Nullable AdData data, @Nullable String slot) {
        if (data == null || slot == null) {
            return null;
        }
        Integer adSpace = null;
        // The loop has no break, so when several targets share the slot the last one's configId
        // wins.
        for (AdData.AdTarget target : data.slotToConfigIds) {
            if (slot.equals(target.slotId)) {
                adSpace = target.configId;
            }
        }
        if (adSpace == null) {
            return null;
        }
        for (AdData.AdContent content : data.configWithIds) {
            if (adSpace.equals(content.configId)) {
                return content;
            }
        }
        return null;
    }
}
