/*
 * Presents one interstitial slot as a single ad backed by up to two controllers, one per
 * orientation. Each controller is created only when the app settings list its format. loadAd loads
 * both, show uses the controller for the current device orientation, and getState merges their
 * states. Each controller reports to a FormatListener that substitutes this object as the source
 * and filters events. A load is forwarded once, only when the merged state is LOADED. Errors are
 * held back or paired while both controllers exist and no load has been forwarded.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class FiveAdInterstitial implements FiveAdInterface {

    private static final String TAG = FiveAdInterstitial.class.toString();
    @Nullable
    private final InterstitialAdController landscapeAd;
    @Nullable
    private final InterstitialAdController portraitAd;
    private final DeviceInfo config;
    private final String slotId;
    /**
     * Read afresh on every event; while it holds null, all events are dropped.
     */
    private AtomicReference<FiveAdListener> listenerRef = new AtomicReference<>(null);
    /**
     * Set when the first load is forwarded and never reset here; afterwards loads are not
     * forwarded and every error is.
     */
    private boolean shown = false;
    /**
     * Counts errors only while both controllers exist and no load has been forwarded.
     */
    private int errorCount = 0;

    /**
     * One instance per controller, remembering which orientation's events it relays.
     */
    private final class FormatListener implements FiveAdListener {

        private final FiveAdFormat format;

        FormatListener(final FiveAdFormat format) {
            this.format = format;
        }

        @Override
        public final void
        onFiveAdLoad(final FiveAdInterface ad) {
            final FiveAdListener listener = FiveAdInterstitial.this.listenerRef.get();
            // With two controllers, the merged state is LOADED only once both are LOADED. The
            // first controller's load is therefore ignored and the second one's is forwarded.
            if (listener != null && FiveAdInterstitial.this.getState() == FiveAdState.LOADED
                    && !FiveAdInterstitial.this.shown) {
                FiveAdInterstitial.this.shown = true;
                listener.onFiveAdLoad(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void
        onFiveAdError(final FiveAdInterface ad, final ErrorCode errorCode) {
            final FiveAdListener listener = FiveAdInterstitial.this.listenerRef.get();
            if (listener == null) {
                return;
            }
            final FiveAdFormat format = this.format;
            final boolean shouldNotify;
            // With a single controller, or after a load was forwarded, every error passes through.
            if (FiveAdInterstitial.this.landscapeAd == null ||
                    outer().portraitAd == null) {
                shouldNotify = true;
            } else if (outer().shown) {
                shouldNotify = true;
            } else {
                final FiveAdState lState = outer().landscapeAd.getState();
                final FiveAdState pState = outer().portraitAd.getState();
                // Every error is counted. While the other controller is still pending, it is
                // suppressed. Otherwise only even counts are forwarded; for example, the second
                // counted error is passed on.
                outer().errorCount += 1;
                // Example: landscape fails while portrait is LOADING, so the count is 1 and the
                // error is suppressed. Portrait then fails, landscape is ERROR, the count is 2,
                // and one error is forwarded for both.
                if (format == FiveAdFormat.INTERSTITIAL_LANDSCAPE) {
                    if (pState == FiveAdState.NOT_LOADED || pState == FiveAdState.LOADING) {
                        shouldNotify = false;
                    } else {
                        shouldNotify = (outer().errorCount % 2 == 0);
                    }
                } else if (format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
                    if (lState == FiveAdState.NOT_LOADED || lState == FiveAdState.LOADING) {
                        shouldNotify = false;
                    } else {
                        shouldNotify = (outer().errorCount % 2 == 0);
                    }
                } else {
                    shouldNotify = (outer().errorCount % 2 == 0);
                }
            }
            if (shouldNotify) {
                listener.onFiveAdError(FiveAdInterstitial.this, errorCode);
            }
        }

        /**
         * This and the remaining callbacks forward every event unfiltered, with this object as the
         * source.
         */
        @Override
        public final void
        onFiveAdClick(final FiveAdInterface ad) {
            final FiveAdListener listener = FiveAdInterstitial.this.listenerRef.get();
            if (listener != null) {
                listener.onFiveAdClick(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void
        onFiveAdClose(final FiveAdInterface ad) {
            final FiveAdListener listener = FiveAdInterstitial.this.listenerRef.get();
            if (listener != null) {
                listener.onFiveAdClose(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void
        onFiveAdStart(final FiveAdInterface ad) {
            final FiveAdListener listener = FiveAdInterstitial.this.listenerRef.get();
            if (listener != null) {
                listener.onFiveAdStart(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void
        onFiveAdPause(final FiveAdInterface ad) {
            final FiveAdListener listener = FiveAdInterstitial.this.listenerRef.get();
            if (listener != null) {
                listener.onFiveAdPause(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void
        onFiveAdResume(final FiveAdInterface ad) {
            final FiveAdListener listener = FiveAdInterstitial.this.listenerRef.get();
            if (listener != null) {
                listener.onFiveAdResume(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void
        onFiveAdViewThrough(final FiveAdInterface ad) {
            final FiveAdListener listener = FiveAdInterstitial.this.listenerRef.get();
            if (listener != null) {
                listener.onFiveAdViewThrough(FiveAdInterstitial.this);
            }
        }

        @Override
        public final void
        onFiveAdReplay(FiveAdInterface ad) {
            final FiveAdListener listener = FiveAdInterstitial.this.listenerRef.get();
            if (listener != null) {
                listener.onFiveAdReplay(FiveAdInterstitial.this);
            }
        }

        /**
         * Shorthand for the enclosing instance, used in the error logic.
         */
        private FiveAdInterstitial
        outer() {
            return FiveAdInterstitial.this;
        }
    }

    public
    FiveAdInterstitial(final Activity activity, final String slotId) {
        this(activity, slotId, AdManager.getInstance().environment);
    }

    private
    FiveAdInterstitial(final Activity activity, final String slotId, final AdEnvironment config) {
        this.slotId = slotId;
        // Only the device info is kept; show reads the orientation from it.
        this.config = config.deviceInfo;

        final Set<FiveAdFormat> idFormats = config.appSettings.formats;
        // Either controller may be left null. If both are, loadAd and show do nothing and getState
        // returns null.
        if (idFormats.contains(FiveAdFormat.INTERSTITIAL_LANDSCAPE)) {
            this.landscapeAd = new InterstitialAdController(
                    FiveAdFormat.INTERSTITIAL_LANDSCAPE,
                    activity, slotId, config);
            // The listener is attached right after creation, so no controller event escapes the
            // filtering.
            this.landscapeAd.setListener(new FormatListener(FiveAdFormat.INTERSTITIAL_LANDSCAPE));
        } else {
            this.landscapeAd = null;
        }
        if (idFormats.contains(FiveAdFormat.INTERSTITIAL_PORTRAIT)) {
            this.portraitAd = new InterstitialAdController(
                    FiveAdFormat.INTERSTITIAL_PORTRAIT,
                    activity, slotId, config);
            this.portraitAd.setListener(new FormatListener(FiveAdFormat.INTERSTITIAL_PORTRAIT));
        } else {
            this.portraitAd = null;
        }
    }

    public FiveAdListener
    getListener() {
        return this.listenerRef.get();
    }

    public void
    setListener(final FiveAdListener listener) {
        this.listenerRef.set(listener);
    }

    public String
    getSlotId() {
        return this.slotId;
    }

    /**
     * The landscape controller's setting wins when both exist; false when neither exists.
     */
    public boolean
    isSoundEnabled() {
        if (this.landscapeAd != null) {
            return this.landscapeAd.isSoundEnabled();
        } else if (this.portraitAd != null) {
            return this.portraitAd.isSoundEnabled();
        } else {
            return false;
        }
    }

    /**
     * Applied to every existing controller so both orientations stay in step.
     */
    public void
    enableSound(boolean soundEnabled) {
        if (this.landscapeAd != null) {
            this.landscapeAd.enableSound(soundEnabled);
        }
        if (this.portraitAd != null) {
            this.portraitAd.enableSound(soundEnabled);
        }
    }

    /**
     * A missing controller defers to the other. Otherwise the first match in the order NOT_LOADED,
     * LOADING, SHOWING, CLOSED, ERROR wins. For example, LOADED and ERROR give ERROR, SHOWING and
     * ERROR give SHOWING, and both LOADED give LOADED.
     */
    public FiveAdState
    getState() {
        final FiveAdState lState =
                this.landscapeAd != null ? this.landscapeAd.getState() : null;
        final FiveAdState pState =
                this.portraitAd != null ? this.portraitAd.getState() : null;
        if (lState == null) {
            return pState;
        }
        if (pState == null) {
            return lState;
        }
        if (lState == FiveAdState.NOT_LOADED || pState == FiveAdState.NOT_LOADED) {
            return FiveAdState.NOT_LOADED;
        }
        if (lState == FiveAdState.LOADING || pState == FiveAdState.LOADING) {
            return FiveAdState.LOADING;
        }
        if (lState == FiveAdState.SHOWING || pState == FiveAdState.SHOWING) {
            return FiveAdState.SHOWING;
        }
        if (lState == FiveAdState.CLOSED || pState == FiveAdState.CLOSED) {
            return FiveAdState.CLOSED;
        }
        if (lState == FiveAdState.ERROR || pState == FiveAdState.ERROR) {
            return FiveAdState.ERROR;
        }
        return FiveAdState.LOADED;
    }

    /**
     * With both controllers, returns the parameter of the one SHOWING or CLOSED, landscape checked
     * first, and null before either shows. With one controller, returns its parameter.
     */
    @Override
    public String
    getAdParameter() {
        if (this.landscapeAd != null && this.portraitAd != null) {
            final FiveAdState lState = this.landscapeAd.getState();
            final FiveAdState pState = this.portraitAd.getState();
            if (lState == FiveAdState.SHOWING || lState == FiveAdState.CLOSED) {
                return this.landscapeAd.getAdParameter();
            } else if (pState == FiveAdState.SHOWING || pState == FiveAdState.CLOSED) {
                return this.portraitAd.getAdParameter();
            } else {
                return null;
            }
        } else if (this.landscapeAd != null) {
            return this.landscapeAd.getAdParameter();
        } else if (this.portraitAd != null) {
            return this.portraitAd.getAdParameter();
        } else {
            return null;
        }
    }

    public void
    loadAd() {
        if (this.landscapeAd != null) {
            this.landscapeAd.loadAd();
        }
        if (this.portraitAd != null) {
            this.portraitAd.loadAd();
        }
    }

    /**
     * Uses only the controller matching the current orientation, with no fallback to the other.
     * Returns false when that controller is missing, its showAd fails, or the orientation is
     * neither value.
     */
    public boolean
    show() {
        final int orientation = this.config.getOrientation();
        if (orientation == FiveAdOrientation.PORTRAIT) {
            if (this.portraitAd != null) {
                if (this.portraitAd.showAd()) {
                    return true;
                }
            }
            return false;
        }
        if (orientation == FiveAdOrientation.LANDSCAPE) {
            if (this.landscapeAd != null) {
                if (this.landscapeAd.showAd()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
