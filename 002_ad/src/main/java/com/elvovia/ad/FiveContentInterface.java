package com.elvovia.ad;

/**
 * Interface used by FiveContent.
 */
public interface FiveContentInterface {
    /**
     * Sets the listener that receives the content events.
     */
    void setListener(FiveContentListener listener);

    /**
     * Returns the listener that receives the content events.
     */
    FiveContentListener getListener();

    /**
     * Returns the content id.
     */
    String getContentId();

    /**
     * Returns if the sound is enabled or not.
     */
    boolean isSoundEnabled();

    /**
     * Sets if the sound is enabled or not.
     */
    void enableSound(boolean enabled);

    /**
     * Loads the content.
     */
    void loadContentAsync();

    /**
     * Gets the state of the content.
     */
    FiveAdState getState();
}
