/*
 * Identifies one creative within one version of a campaign as three ints. equals and hashCode use
 * all three fields together, so two instances with the same values match as map or set keys.
 */
package com.elvovia.ad;

/**
 * キャンペーン・バージョン・クリエイティブの識別子
 */
final class CcId {
    int campaignId;
    int campaignVersion;
    int creativeId;
    CcId(final int _campaignId, final int _campaignVersion, final int _creativeId) {
        campaignId = _campaignId;
        campaignVersion = _campaignVersion;
        creativeId = _creativeId;
    }
    @Override
    public final boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final CcId ccId = (CcId) o;

        if (campaignId != ccId.campaignId)
            return false;
        if (campaignVersion != ccId.campaignVersion)
            return false;
        if (creativeId != ccId.creativeId)
            return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the ids with multiplier 31. For example, 1, 2 and 3 give (1 * 31 + 2) * 31 + 3 =
        // 1026, and large ids simply wrap on int overflow.
        int result = campaignId;
        result = 31 * result + campaignVersion;
        result = 31 * result + creativeId;
        return result;
    }

    @Override
    public final String toString() {
        return "CcId{" +
            "campaignId=" + campaignId +
            ", campaignVersion=" + campaignVersion +
            ", creativeId=" + creativeId +
            '}';
    }
}
