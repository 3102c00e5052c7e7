/*
 * Holds a configuration payload: a name, an enabled flag, optional ids and a nested toggle, and
 * named entries, each with formats, a weight and PlaybackSettings.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

final class ConfigResponse {
    @NonNull
    String name;
    @NonNull
    List<FormatEntry> entries;

    @Nullable
    List<Integer> ids;

    @NonNull
    Boolean enabled;

    @Nullable
    ConfigWrapper extra;

    /**
     * Scans entries in list order and returns the settings of the first entry whose name equals
     * the argument. When nothing matches, it returns a new PlaybackSettings that is disabled and
     * has a 2000 ms timeout.
     */
    @NonNull
    final PlaybackSettings getSettingsFor(String name) {
        for (FormatEntry a : this.entries) {
            if (a.name.equals(name)) {
                return a.settings;
            }
        }
        return new PlaybackSettings();
    }

    final static class FormatEntry {
        @NonNull
        String name;

        @NonNull
        List<FiveAdFormat> formats;

        @NonNull
        Double weight = 0.0;

        @NonNull
        PlaybackSettings settings = new PlaybackSettings();

        @NonNull
        Boolean enabled;
    }

    final static class PlaybackSettings {
        boolean enabled = false;
        long timeoutMs = 2000;
    }

    final static class ConfigWrapper {
        @Nullable
        ToggleConfig flag;
    }

    final static class ToggleConfig {
        @NonNull
        Boolean flag;
    }
}
