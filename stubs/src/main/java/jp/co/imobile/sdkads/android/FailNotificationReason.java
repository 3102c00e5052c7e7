// Stand-in for the i-mobile ad SDK (an ad service, not served here): why a spot could not be made
// ready, as its listener's onFailed gets it.
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason {
    /** The spot was started without being registered. */
    UNREGISTERED_SPOT,
    /** The spot was registered with an empty partner, media or spot id. */
    EMPTY_ID
}
