// Stand-in for the i-mobile ad SDK (an ad service, not served here): a spot's callbacks, each a no-op
// that the app overrides as it needs.
package jp.co.imobile.sdkads.android;

public abstract class ImobileSdkAdListener {
    /** The spot is ready: its ad can be shown. */
    public void onAdReadyCompleted() {
    }

    /** The spot could not be made ready. */
    public void onFailed(FailNotificationReason reason) {
    }

    /** A shown ad was closed. */
    public void onAdCloseCompleted() {
    }

    /** A shown ad was clicked. */
    public void onAdCliclkCompleted() {
    }
}
