package com.elvovia.ad;

/*
 * Listener that receives events from FiveContent.
 */
public interface FiveContentListener {
    /*
     * Tell the listener that the content has been fetched from the server.
     */
    void onFiveContentLoad(FiveContentInterface content);

    /*
     * Tell the listener that the content is ready to play.
     */
    void onFiveContentReady(FiveContentInterface content);

    /*
     * Tell the listener that some error has occurred.
     *
     * @param error error description
     *
     */
    void onFiveContentError(FiveContentInterface content, FiveAdListener.ErrorCode error);

    /*
     * Called when the user taps on the content.
     */
    void onFiveContentClick(FiveContentInterface content);

    /*
     * Called when the user taps on the close button.
     */
    void onFiveContentClose(FiveContentInterface content);

    /*
     * Called when the content starts to play.
     */
    void onFiveContentStart(FiveContentInterface content);

    /*
     * Called when the content pauses.
     */
    void onFiveContentPause(FiveContentInterface content);

    /*
     * Called after the content has paused, and then resumes.
     */
    void onFiveContentResume(FiveContentInterface content);

    /*
     * Called when the content completes to play.
     */
    void onFiveContentViewThrough(FiveContentInterface content);

    /*
     * Called after the content has viewed-through, and then starts to play again.
     */
    void onFiveContentReplay(FiveContentInterface content);

    /**
     * Called when the content is stalled.
     */
    void onFiveContentStalled(FiveContentInterface content);

    /**
     * Called when the content is recovered after stalled.
     */
    void onFiveContentRecovered(FiveContentInterface content);
}
