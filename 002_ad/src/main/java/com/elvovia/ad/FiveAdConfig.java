/*
 * Holds the app id, the set of enabled ad formats and a test flag, with value equality and a copy
 * method that gives the copy its own formats set.
 */
package com.elvovia.ad;

import java.util.EnumSet;

/**
 * This class is a settings for 5 advertisements.
 */
public class FiveAdConfig {

    /**
     * Constructor of {@link FiveAdConfig}
     * @param appId publisher's app id
     */
    public FiveAdConfig(String appId) {
        this.appId = appId;
    }

    public final String appId;

    /**
     * Starts empty; public and mutable, so callers add formats directly.
     */
    public EnumSet<FiveAdFormat> formats = EnumSet.noneOf(FiveAdFormat.class);

    public boolean isTest = false;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FiveAdConfig config = (FiveAdConfig) o;

        if (isTest != config.isTest) {
            return false;
        }
        // appId and formats are compared null-safely, matching how hashCode treats them.
        if (appId != null ? !appId.equals(config.appId) : config.appId != null) {
            return false;
        }
        if (formats != null ? !formats.equals(config.formats) : config.formats != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = appId != null ? appId.hashCode() : 0;
        result = 31 * result + (formats != null ? formats.hashCode() : 0);
        result = 31 * result + (isTest ? 1 : 0);
        return result;
    }

    /**
     * The clone gets a new EnumSet, so adding or removing formats on it leaves this config's set
     * unchanged.
     */
    public FiveAdConfig deepCopy() {
        FiveAdConfig clone = new FiveAdConfig(this.appId);
        clone.formats = EnumSet.noneOf(FiveAdFormat.class);
        clone.formats.addAll(this.formats);
        clone.isTest = this.isTest;
        return clone;
    }
}
