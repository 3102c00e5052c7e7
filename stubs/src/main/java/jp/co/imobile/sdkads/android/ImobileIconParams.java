// Stand-in for the i-mobile ad SDK (an ad service, not served here): how an icon ad is shown.
package jp.co.imobile.sdkads.android;

public class ImobileIconParams {
    /** How many icons the ad shows; one unless set. */
    int iconNumber = 1;

    public void setIconNumber(int iconNumber) {
        this.iconNumber = iconNumber;
    }
}
