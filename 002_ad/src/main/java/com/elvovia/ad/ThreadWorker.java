package com.elvovia.ad;

// the worker that loads the ad resources for an ad in the AdCache
final class ThreadWorker implements Worker {
    final private AdAssetLoader checker;
    final private AdCache queue;
    final private AdProvider storage;

    private final Object lock = new Object();
    private Thread worker;
    private static final String TAG = Worker.class.toString();

    public ThreadWorker(final AdAssetLoader checker, final AdCache queue, final AdProvider storage) {
        this.checker = checker;
        this.queue = queue;
        this.storage = storage;
    }

    @Override
    public void start() {
        synchronized (lock) {
            // A new thread starts only if none is running, so repeated start calls do nothing.
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(new WorkerLoop());
                worker.start();
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (worker != null && worker.isAlive()) {
                // Only interrupts. The loop exits inside take or after the ad it is loading.
                worker.interrupt();
            }
        }
    }

    // loads the assets of the ad that are not cached yet; stops at the first failure and returns it
    private VoidResult loadAssets(AdData ad) {
        // Files load before resources. The first failure stops loading and skips the rest.
        for (AdData.AdFile file : ad.getAdFiles()) {
            if (!file.isTotal) {
                VoidResult res = checker.loadAdFile(ad, file);
                if (!res.succeeded) {
                    return res;
                }
            }
        }
        for (AdData.AdResource resource : ad.getResources()) {
            if (!resource.isTotal) {
                VoidResult res = checker.loadAdResource(resource);
                if (!res.succeeded) {
                    return res;
                }
            }
        }
        return VoidResult.success();
    }

    // the loop to cache assets for ads in the queue
    private final class WorkerLoop implements Runnable {
        private WorkerLoop() {
        }

        @Override
        public void run() {
            // loops until interrupted: takes an ad from the queue and loads its assets
            while (true) {
                AdData ad = null;
                try {
                    ad = queue.take();
                    // The result is ignored; whether the ad is cached decides what happens next.
                    loadAssets(ad);

                    // is the ad cached?
                    if (ad.isFullyDownloaded()) {
                        // Cached ads go back with put. An uncached ad is dropped from the queue
                        // unless the thread was interrupted.
                        queue.put(ad);
                    } else if (Thread.currentThread().isInterrupted()) {
                        // if interrupted, put ad back in queue and exit
                        queue.addFirst(ad);
                        break;
                    }
                } catch (final InterruptedException e) {
                    // ad is still null when the interrupt hit inside take.
                    if (ad != null && !ad.isFullyDownloaded()) {
                        queue.addFirst(ad);
                    }
                    break;
                }
            }
        }
    }
}
