package com.elvovia.ad;

// in charge of caching assets from the queue
interface Worker {
    /**
     * Starts caching in the background; stop ends it.
     */
    void start();

    void stop();
}
