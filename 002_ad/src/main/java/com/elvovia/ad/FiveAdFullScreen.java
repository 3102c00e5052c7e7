/*
 * Shows a full-screen portrait video ad in a dialog by wrapping a square FiveAdCustomLayout sized
 * to the shorter screen side. The wrapper registers itself as the layout's listener and re-sends
 * every event to its own listener with itself as the source. show opens the dialog only for a
 * loaded ad, saves the activity's requested orientation and forces portrait. The close event tears
 * down the dialog and restores that orientation. The viewThrough flag, set and reset by playback
 * events, decides whether the back button may close the ad.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FiveAdFullScreen implements FiveAdInterface, FiveAdListener {
    @NonNull
    private final Activity activity;
    @NonNull
    private final FiveAdCustomLayout customLayout;
    @Nullable
    private FiveAdListener listener;
    /**
     * Set by show and restored by onFiveAdClose.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private Dialog dialog;
    /**
     * True only between a view-through and the next start or replay; read by the dialog's back
     * handler.
     */
    private boolean viewThrough = false;
    private FrameLayout container;

    /**
     * Constructor of {@link FiveAdFullScreen}
     *
     * @param activity your activity
     * @param slotId   5 slot id
     */
    public FiveAdFullScreen(@NonNull Activity activity, String slotId) {
        this.activity = activity;
        DeviceInfo di = AppEnvironment.getInstance().components.connectivityChecker;
        // The shorter of screen width and height, so the square layout fits in either orientation.
        int length = Math.min(di.getScreenWidth(), di.getScreenHeight());

        this.customLayout = new FiveAdCustomLayout(activity, slotId, length);
        // The inner layout reports to this object, which forwards each event to the outer
        // listener.
        this.customLayout.setListener(this);
    }

    /**
     * 5 dialog for full screen ad
     *
     * @return true if dialog shows successfully.
     */
    public boolean show() {
        // Returns false without opening anything unless the inner layout is LOADED.
        if (this.getState() != FiveAdState.LOADED) {
            return false;
        }
        // The old orientation is read before forcing portrait and stored so onFiveAdClose can
        // restore it.
        int requestedOrientation = this.activity.getRequestedOrientation();
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.savedOrientation = requestedOrientation;
        WindowManager.LayoutParams params = this.activity.getWindow().getAttributes();
        // The activity window's flags are copied onto the dialog window below so the dialog keeps
        // the same window behaviour.
        int flags = params.flags;
        this.dialog = new Dialog(activity) {
            @Override
            public void onBackPressed() {
                // Back presses are ignored until the ad has been viewed through; after that they
                // close the ad through its controller.
                if (FiveAdFullScreen.this.viewThrough) {
                    FiveAdFullScreen.this.customLayout.adController.close();
                }
            }
        };
        this.container = new FrameLayout(this.activity);
        this.container.setBackgroundColor(Color.BLACK);
        this.container.addView(this.customLayout);

        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(this.container);
        Window window = this.dialog.getWindow();
        // A transparent window background and zero dim leave only the black container visible.
        window.addFlags(flags);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // On API 16 and later the status and navigation bars are hidden for true full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0f;
        window.setAttributes(lp);

        this.dialog.show();
        return true;
    }

    @Override
    public FiveAdListener getListener() {
        return this.listener;
    }

    @Override
    public void setListener(FiveAdListener listener) {
        // Only stored: the inner layout's listener stays this object, which reads this field on
        // each event.
        this.listener = listener;
    }

    @Override
    public String getSlotId() {
        return this.customLayout.getSlotId();
    }

    @Override
    public boolean isSoundEnabled() {
        return this.customLayout.isSoundEnabled();
    }

    @Override
    public void enableSound(boolean enable) {
        this.customLayout.enableSound(enable);
    }

    @Override
    public void loadAd() {
        this.customLayout.loadAd();
    }

    @Override
    public FiveAdState getState() {
        return this.customLayout.getState();
    }

    @Override
    public String getAdParameter() {
        return this.customLayout.getAdParameter();
    }

    @Override
    public void onFiveAdLoad(FiveAdInterface ad) {
        if (this.listener != null) {
            // Passes this wrapper as the source, not the inner layout.
            this.listener.onFiveAdLoad(this);
        }
    }

    @Override
    public void onFiveAdError(FiveAdInterface ad, ErrorCode code) {
        if (this.listener != null) {
            this.listener.onFiveAdError(this, code);
        }
    }

    @Override
    public void onFiveAdClick(FiveAdInterface ad) {
        if (this.listener != null) {
            this.listener.onFiveAdClick(this);
        }
    }

    @Override
    public void onFiveAdClose(FiveAdInterface ad) {
        // Each teardown step is null-checked, so it is skipped when show never ran.
        if (this.container != null) {
            this.container.removeAllViews();
            ViewUtils.removeFromParent(this.container);
            this.container = null;
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        // Restores the orientation saved by show, or UNSPECIFIED if show never ran.
        this.activity.setRequestedOrientation(this.savedOrientation);
        if (this.listener != null) {
            this.listener.onFiveAdClose(this);
        }
    }

    @Override
    public void onFiveAdStart(FiveAdInterface ad) {
        // A new start or replay turns the back-button close off again.
        this.viewThrough = false;
        if (this.listener != null) {
            this.listener.onFiveAdStart(this);
        }
    }

    @Override
    public void onFiveAdPause(FiveAdInterface ad) {
        if (this.listener != null) {
            this.listener.onFiveAdPause(this);
        }
    }

    @Override
    public void onFiveAdResume(FiveAdInterface ad) {
        if (this.listener != null) {
            this.listener.onFiveAdResume(this);
        }
    }

    @Override
    public void onFiveAdViewThrough(FiveAdInterface ad) {
        this.viewThrough = true;
        if (this.listener != null) {
            this.listener.onFiveAdViewThrough(this);
        }
    }

    @Override
    public void onFiveAdReplay(FiveAdInterface ad) {
        this.viewThrough = false;
        if (this.listener != null) {
            this.listener.onFiveAdReplay(this);
        }
    }
}
