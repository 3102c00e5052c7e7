/*
 * Plain data holder for media-level settings. It carries a JSON string, the slots that may deliver
 * ads along with their formats, a sound flag, optional WebView media ids and optional third-party
 * measurement settings. Each nested type carries one part, and every type has a toString that
 * prints all its fields.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

final class MediaConfig {

    @NonNull
    String jsonString;

    @NonNull
    List<DeliverableSlot> deliverableSlots;

    /**
     * One slot id with the ad formats it accepts.
     */
    static final class DeliverableSlot {

        @NonNull
        String slotId;

        @NonNull
        List<FiveAdFormat> adFormats;

        /**
         * Defaults to 0.0 when nothing assigns it.
         */
        @NonNull
        Double notDeliverablePossibility = 0.0;

        @Override
        public final String toString() {
            return "DeliverableSlot{" +
                    "slotId='" + slotId + '\'' +
                    ", adFormats=" + adFormats +
                    ", notDeliverablePossibility=" + notDeliverablePossibility +
                    '}';
        }
    }

    @NonNull
    Boolean soundEnabled;

    @Nullable
    List<Integer> webViewMediaIds;

    @Nullable
    ThirdPartyMediaFeature thirdPartyMediaFeature;

    /**
     * Holds only an enabled flag and is reached through ThirdPartyMediaFeature.moatMediaConfig.
     */
    static final class MoatMediaConfig {

        @NonNull
        Boolean enabled;

        @Override
        public final String toString() {
            return "MoatMediaConfig{" +
                    "enabled=" + enabled +
                    '}';
        }
    }

    static final class ThirdPartyMediaFeature {

        @Override
        public final String toString() {
            return "ThirdPartyMediaFeature{" +
                    "moatMediaConfig=" + moatMediaConfig +
                    '}';
        }

        @Nullable
        MoatMediaConfig moatMediaConfig;
    }

    @Override
    public final String toString() {
        return "MediaConfig{" +
                "jsonString='" + jsonString + '\'' +
                ", deliverableSlots=" + deliverableSlots +
                ", soundEnabled=" + soundEnabled +
                ", webViewMediaIds=" + webViewMediaIds +
                ", thirdPartyMediaFeature=" + thirdPartyMediaFeature +
                '}';
    }
}
