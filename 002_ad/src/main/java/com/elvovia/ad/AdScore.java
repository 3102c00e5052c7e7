/*
 * Pairs a CcId with an integer score; InMemoryScoreStore.putScores keys stored scores by this
 * CcId.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class AdScore {
    @NonNull CcId ccId;
    @NonNull Integer score;

    @Override
    public String toString() {
        return "AdScore{" +
                "ccId=" + ccId +
                ", score=" + score +
                '}';
    }
}
