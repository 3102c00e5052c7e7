/*
 * Holds a sound flag that converts to and from "key:value" lines. parse reads back the text
 * written by toString, so "soundEnabled:UNSPECIFIED\n" restores UNSPECIFIED. Unusable input leaves
 * the default in place.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class SoundSettings {

    @NonNull Ad.FlagState soundEnabled = Ad.FlagState.UNSPECIFIED;

    SoundSettings() {
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("soundEnabled");
        builder.append(":");
        builder.append(soundEnabled.toString());
        builder.append("\n");
        return builder.toString();
    }

    @NonNull
    static SoundSettings parse(final String attr) {
        final SoundSettings defaultValue = new SoundSettings();
        // Lines whose split on ":" does not give exactly two parts are skipped. Unknown keys are
        // ignored, and if several soundEnabled lines are valid, the last one wins.
        for (final String line: attr.split("\n")) {
            final String[] keyValue = line.split(":");
            if (keyValue.length != 2) {
                continue;
            }
            final String key = keyValue[0];
            final String value = keyValue[1];
            if (key.equals("soundEnabled")) {
                try {
                    // valueOf needs the exact constant name, so a value with stray spaces or the
                    // wrong case throws and the previous value is kept.
                    defaultValue.soundEnabled = Ad.FlagState.valueOf(value);
                } catch (final Throwable ignore) {
                }
            }
        }
        return defaultValue;
    }
}
