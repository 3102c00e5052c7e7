/*
 * Forwards ad lifecycle events to up to two listener pairs: an ad interface with its listener, and
 * a content interface with its listener. Every call is posted to the main-thread looper. Each
 * notify method queues one task, and when that task runs it checks each pair for null and calls
 * only the pairs that are fully set. Stalled and recovered events go only to the content pair.
 * Fields are read when the task runs, not when it is posted, so setting or clearing a listener
 * after a post still affects that pending callback.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

// リスナーをトリガーするクラス。
// リスナーを呼び出しは UI スレッドに対して行う。
final class CallbackDispatcher {

    /**
     * Non-final, so callers can replace or clear it; a null here suppresses every ad-side
     * callback.
     */
    @Nullable
    FiveAdInterface adInterface = null;
    @Nullable
    FiveAdListener adListener = null;
    /**
     * The constructor does not set this; it stays null, and content callbacks are skipped, until a
     * caller assigns both this and contentListener.
     */
    @Nullable
    FiveContentInterface contentInterface = null;
    @Nullable
    FiveContentListener contentListener = null;
    /**
     * Bound to the main looper, so callbacks run on the UI thread in posting order whichever
     * thread calls a notify method.
     */
    @NonNull
    private Handler handler = new Handler(Looper.getMainLooper());

    CallbackDispatcher(FiveAdInterface adInterface, FiveAdListener adListener) {
        this.adInterface = adInterface;
        this.adListener = adListener;
    }

    /**
     * Queues the load notification and returns at once, without waiting for any listener to run.
     */
    final void notifyLoaded() {
        handler.post(new Action() {
            @Override
            final void execute() {
                // Both halves of a pair are required; an interface without a listener, or a
                // listener without an interface, is skipped silently.
                if (adInterface != null && adListener != null) {
                    adListener.onFiveAdLoad(adInterface);
                }
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentLoad(contentInterface);
                }
            }
        });
    }

    /**
     * The error code is captured as a final, so the posted task reports the value given at call
     * time.
     */
    final void notifyError(final FiveAdListener.ErrorCode errorCode) {
        handler.post(new Action() {
            @Override
            final void execute() {
                if (adInterface != null && adListener != null) {
                    adListener.onFiveAdError(adInterface, errorCode);
                }
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentError(contentInterface, errorCode);
                }
            }
        });
    }

    final void notifyClick() {
        handler.post(new Action() {
            @Override
            final void execute() {
                if (adInterface != null && adListener != null) {
                    adListener.onFiveAdClick(adInterface);
                }
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentClick(contentInterface);
                }
            }
        });
    }

    final void notifyClose() {
        handler.post(new Action() {
            @Override
            final void execute() {
                if (adInterface != null && adListener != null) {
                    adListener.onFiveAdClose(adInterface);
                }
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentClose(contentInterface);
                }
            }
        });
    }

    /**
     * Start, pause, resume, view-through and replay follow the same shape, each mapping to the
     * matching method on both listener types.
     */
    final void notifyStart() {
        handler.post(new Action() {
            @Override
            final void execute() {
                if (adInterface != null && adListener != null) {
                    adListener.onFiveAdStart(adInterface);
                }
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentStart(contentInterface);
                }
            }
        });
    }

    final void notifyPause() {
        handler.post(new Action() {
            @Override
            final void execute() {
                if (adInterface != null && adListener != null) {
                    adListener.onFiveAdPause(adInterface);
                }
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentPause(contentInterface);
                }
            }
        });
    }

    final void notifyResume() {
        handler.post(new Action() {
            @Override
            final void execute() {
                if (adInterface != null && adListener != null) {
                    adListener.onFiveAdResume(adInterface);
                }
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentResume(contentInterface);
                }
            }
        });
    }

    final void notifyViewThrough() {
        handler.post(new Action() {
            @Override
            final void execute() {
                if (adInterface != null && adListener != null) {
                    adListener.onFiveAdViewThrough(adInterface);
                }
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentViewThrough(contentInterface);
                }
            }
        });
    }

    final void notifyReplay() {
        handler.post(new Action() {
            @Override
            final void execute() {
                if (adInterface != null && adListener != null) {
                    adListener.onFiveAdReplay(adInterface);
                }
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentReplay(contentInterface);
                }
            }
        });
    }

    /**
     * Only the content pair receives stalled events; the ad listener has no matching method here.
     */
    final void notifyStalled() {
        handler.post(new Action() {
            @Override
            final void execute() {
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentStalled(contentInterface);
                }
            }
        });
    }

    final void notifyRecovered() {
        handler.post(new Action() {
            @Override
            final void execute() {
                if (contentInterface != null && contentListener != null) {
                    contentListener.onFiveContentRecovered(contentInterface);
                }
            }
        });
    }

}
