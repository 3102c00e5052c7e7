/*
 * Holds the parsed data of one ad content: its source JSON, its identifying CcId and timestamp,
 * its layout sizes, and optional images, tracking beacons and play mode. Other code assigns the
 * fields directly, and nothing here enforces the NonNull marks.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

final class Content {
    /**
     * Each mode carries a fixed integer code, 1 or 2, which is separate from its ordinal, which
     * starts at 0.
     */
    enum PlayMode {
        AUTO_PLAY(1),
        PLAY_ON_USER_ACTION(2);

        final int value;

        PlayMode(int v) {
            value = v;
        }
    }

    String jsonString;
    @NonNull
    String ots;
    @NonNull
    Long timestampMs;
    @NonNull
    CcId ccId;
    @NonNull
    Double screenRatio;
    @NonNull
    AdSize movieSize;
    @Nullable
    AdData.AdFile previewImage;
    @Nullable
    AdData.AdFile postviewImage;
    @Nullable
    List<AdData.TrackingBeacon> extraTrackingBeacons;
    @Nullable
    PlayMode playMode;
    public List<AdData.AdTarget> slotToConfigIds;
    public List<Object> configWithIds;

    /**
     * Prints the whole JSON text, so the output can be long.
     */
    @Override
    public final String toString() {
        return "Content{" +
            "jsonString='" + jsonString + '\'' +
            ", ots='" + ots + '\'' +
            ", timestampMs=" + timestampMs +
            ", ccId=" + ccId +
            ", screenRatio=" + screenRatio +
            ", movieSize=" + movieSize +
            ", previewImage=" + previewImage +
            ", postviewImage=" + postviewImage +
            ", extraTrackingBeacons=" + extraTrackingBeacons +
            ", playMode=" + playMode +
            ", slotToConfigIds=" + slotToConfigIds +
            ", configWithIds=" + configWithIds +
            '}';
    }
}
