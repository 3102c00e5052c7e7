/*
 * Immutable pair of a device id string and a do-not-track flag, with a toString that prints both.
 */
package com.elvovia.ad;

final class AdId {
    final String udid;
    final boolean dontTrack;

    public AdId(String udid, boolean dontTrack) {
        this.udid = udid;
        this.dontTrack = dontTrack;
    }

    @Override
    public String toString() {
        return "AdId{" +
                "udid='" + udid + '\'' +
                ", dontTrack=" + dontTrack +
                '}';
    }
}
