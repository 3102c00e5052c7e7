/*
 * Builds a horizontal playback bar for a full-screen ad, over a rounded coloured background. The
 * bar holds a position label, a seek bar, a duration label and optional rows of play/pause and
 * sound buttons on either side. The constructor reads the length and current position from the
 * controller's video player and sizes the bar from the screen width and fixed ratios. It also
 * routes seek-bar touches to a SeekStopListener, with the seeking flag carrying state between the
 * seek-bar callbacks. Each created button is kept in buttons, bound to its control enum, and
 * getIcon picks the icon for a control from the player's current state.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvovia.ad.Ad.AdFormat;

import java.util.ArrayList;
import java.util.List;

class PlaybackControlView extends FrameLayout {

    private static final String TAG = PlaybackControlView.class.getName();

    private final FullScreenAdController player;
    private final Context context;

    /**
     * Media length, read once at construction; it is the divisor for the initial seek-bar progress
     * and is shown through formatTime, which treats it as milliseconds.
     */
    final int duration;
    /**
     * The constructor fills in default ratios and then overwrites y (video) or height (other
     * kinds) with the ratio actually reached after clamping, so that height = ratio * width gives
     * back seekbarHeight.
     */
    final AdFormat.SizeRatio sizeRatios;

    private final Bitmap replayIcon;
    private final Bitmap pauseIcon;
    private final Bitmap playIcon;
    private final Bitmap soundOffIcon;
    private final Bitmap soundOnIcon;
    final TextView positionText;
    final SeekBar seekBar;

    /**
     * One binding per button actually created, keyed by its LeftControl or RightControl value,
     * which getIcon accepts to find the icon for that button.
     */
    final List<ButtonBinding<Object, ImageView>> buttons = new ArrayList<>();

    /**
     * Set only by user-driven progress changes while adSpec.enabled is true, and reset at the end
     * of every drag in onStopTrackingTouch.
     */
    boolean seeking;

    PlaybackControlView(
            final Context context, final FullScreenAdController player,
            final DeviceInfo screenInfo, final AdFormat.AdSpec adSpec,
            final SeekStopListener listener) {
        super(context);

        this.context = context;
        this.player = player;

        // prepare icons
        duration = player.videoPlayer.getMediaLength();
        // Position in the same units as duration; it sets both the initial seek-bar progress and
        // the position label.
        int position = player.videoPlayer.getCurrentPosition();

        // Hidden specs take the light icon set from ViewUtils; otherwise play and pause come from
        // the platform media drawables, and the other icons from the default ViewUtils set.
        if (adSpec.hidden) {
            pauseIcon = ViewUtils.pauseIconLight;
            playIcon = ViewUtils.playIconLight;
            replayIcon = ViewUtils.replayIconLight;
            soundOffIcon = ViewUtils.soundOffIconLight;
            soundOnIcon = ViewUtils.soundOnIconLight;
        }
        else {
            pauseIcon =
                    BitmapFactory.decodeResource(
                            this.context.getResources(), android.R.drawable.ic_media_pause);
            playIcon =
                    BitmapFactory.decodeResource(
                            this.context.getResources(), android.R.drawable.ic_media_play);
            replayIcon = ViewUtils.replayIcon;
            soundOffIcon = ViewUtils.soundOffIcon;
            soundOnIcon = ViewUtils.soundOnIcon;
        }

        // initialize seek bar
        seekBar = new SeekBar(context);
        // Progress is a percentage of the media length, so the listener receives seek positions in
        // 0..100.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    // The progress from SeekBar.OnSeekBarChangeListener notification
                    // that is continuously notified while the user drags a slider.
                    // We use this value to perform seek operation when the user drops a slider.
                    private int progress;

                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            // Programmatic setProgress calls arrive with fromUser false and leave
                            // seeking untouched, so only real drags are recorded.
                            if (adSpec.enabled && fromUser) {
                                seeking = true;
                                this.progress = progress;
                            }
                        } catch (Throwable t) {
                            ErrorReporter.reportError(t);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        try {
                            // Stop any running animation while the seek bar is operated
                            Animation animation = PlaybackControlView.this.getAnimation();
                            // The listener is removed before cancel so the cancelled animation's
                            // end callback does not run, such as the removal that
                            // ViewHelper.fadeOutAndRemove attaches.
                            if (animation != null) {
                                animation.setAnimationListener(null);
                                animation.cancel();
                            }

                            PlaybackControlView.this.clearAnimation();
                        } catch (Throwable t) {
                            ErrorReporter.reportError(t);
                        }
                    }

                    // Called when the user stops operating the seek bar control.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        try {
                            // If progress value is reported, it means onProgressChanged is called.
                            // Otherwise the value from this callback (that is always called
                            // at the end of the dragging motion) is used.
                            int seekPosition = seeking ? progress : seekBar.getProgress();
                            // The value is captured before the reset so the listener can tell a
                            // recorded drag from a plain release; without one, the bar's current
                            // progress is passed with isSeekAttempt false.
                            boolean wasSeeking = seeking;
                            seeking = false;
                            listener.onSeekStop(seekBar, seekPosition, wasSeeking);
                        } catch (Throwable t) {
                            ErrorReporter.reportError(t);
                        }
                    }
                });
        // Multiplying before dividing keeps integer precision: position 15000 of duration 60000
        // gives 100 * 15000 / 60000 = 25. Duration must be nonzero, because integer division by
        // zero throws.
        int playbackProgress = seekBar.getMax() * position / duration;
        seekBar.setProgress(playbackProgress);

        // prepare visuals
        sizeRatios = new AdFormat.SizeRatio();
        // x and width are the bar's share of the screen width; y and height are the bar's height
        // as a share of that bar width.
        sizeRatios.x = 0.9;
        sizeRatios.y = 0.111;
        sizeRatios.width = 0.9;
        sizeRatios.height = 0.0625;

        // The value returned by getOrientation is compared with MediaKind.VIDEO to choose the x/y
        // or the width/height ratio pair.
        int mediaKind = screenInfo.getOrientation();
        int mediaSize = screenInfo.getScreenWidth();
        screenInfo.getDensity();

        // Icon sizing applies only to hidden specs: a 48 dp wrapper and an icon 10/9 of it, so 144
        // px gives 160 px. Otherwise both are 0 and drop out of the max calls below.
        int iconWrapperSize = adSpec.hidden ? screenInfo.dpToPx(48) : 0;
        int iconSize = iconWrapperSize * 10 / 9;

        int seekbarHeight;
        int seekbarSize;
        if (mediaKind == MediaKind.VIDEO) {
            // minimum height of the bar
            seekbarHeight = seekBar.getProgressDrawable().getMinimumHeight();
            // Height is the largest of the drawable minimum, the ratio height and the icon size; a
            // 1080 px width gives 1080 * 0.9 * 0.111 ≈ 107 px.
            seekbarHeight = Math.max(seekbarHeight     ,(int) (mediaSize * sizeRatios.x * sizeRatios.y));
            seekbarHeight = Math.max(seekbarHeight     ,iconSize);
            // Button cell size is a tenth of the bar width (972 / 10 = 97 for a 1080 px screen),
            // but never smaller than the icon.
            seekbarSize = (int) (mediaSize * sizeRatios.x) / 10;
            seekbarSize = Math.max(seekbarSize,iconSize);
            // With the example numbers, 107 / 972 ≈ 0.110 replaces 0.111, matching how
            // ViewHelper.createLayoutParams derives height from width.
            sizeRatios.y = seekbarHeight / (mediaSize * sizeRatios.x);
        }
        else {
            // minimum height of the bar
            seekbarHeight = seekBar.getProgressDrawable().getMinimumHeight();
            // Same sizing with the width/height pair: a 1080 px width gives 1080 * 0.9 * 0.0625 ≈
            // 60 px before the other minimums apply.
            seekbarHeight = Math.max(seekbarHeight     ,(int) (mediaSize * sizeRatios.width * sizeRatios.height));
            seekbarHeight = Math.max(seekbarHeight     ,iconSize);
            seekbarSize = (int) (mediaSize * sizeRatios.width) / 10;
            seekbarSize = Math.max(seekbarSize,iconSize);
            sizeRatios.height = seekbarHeight / (mediaSize * sizeRatios.width);
        }


        positionText = new TextView(context);
        positionText.setText(formatTime(position));
        positionText.setTextColor(Color.WHITE);
        positionText.setGravity(Gravity.CENTER);

        positionText.setSingleLine(true);

        TextView durationText = new TextView(context);
        durationText.setText(formatTime(duration));
        durationText.setTextColor(Color.WHITE);
        durationText.setGravity(Gravity.CENTER);
        durationText.setSingleLine(true);

        LinearLayout leftButtons = null;
        // Left buttons keep spec order. A control with no matching case, or whose create method
        // returns null because getIcon had no icon, adds no view and no binding.
        if(adSpec.leftControls != null && adSpec.leftControls.size() > 0) {
            leftButtons = new LinearLayout(this.context);
            leftButtons.setOrientation(LinearLayout.HORIZONTAL);
            leftButtons.setGravity(Gravity.CENTER_VERTICAL);
            for(int i = 0 ; i < adSpec.leftControls.size() ; i++ ) {
                // prepare left sideControls and their event listeners
                AdFormat.LeftControl leftControl = adSpec.leftControls.get(i);
                final ImageView imageView;
                switch (leftControl) {
                    case PAUSE_RESUME:
                        imageView = createPlayPauseButton();
                        break;
                    case TOGGLE_SOUND:
                        imageView = createSoundButton();
                        break;
                    default:
                        imageView = null;
                        break;
                }

                if(imageView != null){
                    buttons.add(ButtonBinding.of(leftControl, imageView));
                    // Each button takes 9/10 of the cell, with 1/20 margins on each side; a 97 px
                    // cell gives an 87 px button with 4 px margins.
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams((seekbarSize * 9/10), (seekbarSize * 9/10));
                    layoutParams1.setMargins(seekbarSize / 20, seekbarSize / 20, seekbarSize / 20, seekbarSize / 20);
                    leftButtons.addView(imageView, layoutParams1);
                }
            }
        }

        int seekbarMinHeight;
        // getThumb needs API 16, so on older versions the seek bar's row height falls back to
        // seekbarHeight.
        if (Build.VERSION.SDK_INT >= 16) {
            seekbarMinHeight = seekBar.getThumb().getIntrinsicHeight();
        }else{
            seekbarMinHeight = seekbarHeight;
        }

        LinearLayout rightButtons = null;
        if(adSpec.rightControls != null && adSpec.rightControls.size() > 0) {
            rightButtons = new LinearLayout(this.context);
            rightButtons.setOrientation(LinearLayout.HORIZONTAL);
            rightButtons.setGravity(Gravity.CENTER_VERTICAL);
            // Right controls are walked from last to first, so both the row and buttons hold them
            // in reverse spec order.
            for (int i = adSpec.rightControls.size() - 1; i >= 0; i--) {
                AdFormat.RightControl rightControl = adSpec.rightControls.get(i);
                final ImageView imageView;
                switch (rightControl) {
                    case PAUSE_RESUME:
                        imageView = createPlayPauseButton();
                        break;
                    case TOGGLE_SOUND:
                        imageView = createSoundButton();
                        break;
                    default:
                        imageView = null;
                        break;
                }

                if(imageView != null){
                    buttons.add(ButtonBinding.of(rightControl, imageView));
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams((seekbarSize * 9/10), (seekbarSize * 9/10));
                    layoutParams1.setMargins(seekbarSize / 20, seekbarSize / 20, seekbarSize / 20, seekbarSize / 20);
                    rightButtons.addView(imageView, layoutParams1);
                }
            }
        }

        // The row order is left buttons, position, seek bar, duration, right buttons; the seek
        // bar's weight of 1 lets it take all width the others leave.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);

        if(leftButtons != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(leftButtons, layoutParams);
        }

        LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, seekbarHeight);

        linearLayout.addView(positionText, layoutParams0);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, seekbarMinHeight, 1.0f);

        linearLayout.addView(seekBar, layoutParams2);

        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, seekbarHeight);
        linearLayout.addView(durationText, layoutParams3);

        if(rightButtons != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(rightButtons, layoutParams);
        }

        LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // The row fills this frame and is centred in it.
        this.addView(linearLayout, layoutParams);

        // rounded rectangle background
        GradientDrawable bar = ViewHelper.createRoundedBackground(ViewUtils.parseColor(adSpec.label));
        ViewUtils.setBackground(this, bar);
    }

    /**
     * The icon is chosen from player state once, at creation. A click replays when the controller
     * has a secondary view and otherwise starts playback. Returns null when getIcon finds no icon.
     */
    @Nullable
    private ImageView createPlayPauseButton() {
        final Bitmap icon = getIcon(AdFormat.LeftControl.PAUSE_RESUME);
        if (icon == null) {
            return null;
        }
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(icon);

        imageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (player.hasSecondaryView()) {
                                player.replay();
                            } else {
                                player.startPlayback();
                            }
                        } catch (Throwable t) {
                            ErrorReporter.reportError(t);
                        }
                    }
                });
        return imageView;
    }

    /**
     * A click passes the negation of the controller's current soundEnabled value to
     * setSoundEnabled; the icon is set once here.
     */
    @Nullable
    private ImageView createSoundButton() {
        final Bitmap icon = getIcon(AdFormat.LeftControl.TOGGLE_SOUND);
        if (icon == null) {
            return null;
        }
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(icon);

        imageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // toggle audio state
                            player.setSoundEnabled(!player.playbackController.soundEnabled.get());
                        } catch (Throwable t) {
                            ErrorReporter.reportError(t);
                        }
                    }
                });
        return imageView;
    }

    /**
     * Truncates to whole seconds: 125400 ms gives 125 s, 2 minutes and (125400 - 120000) / 1000 =
     * 5, printed as "02:05". Minutes are not wrapped at 60, so 3600000 gives "60:00".
     */
    static String formatTime(int milliSeconds) {
        int totalSeconds = milliSeconds / 1000;
        int minutes = totalSeconds / 60;
        int leftSeconds = (milliSeconds - minutes * 1000 * 60) / 1000;
        return String.format("%02d:%02d", minutes, leftSeconds);
    }

    /**
     * PAUSE_RESUME from either enum maps to replay with a secondary view, otherwise to pause while
     * playing and play when not. TOGGLE_SOUND maps to soundOff while sound is enabled and soundOn
     * while it is disabled. Any other value returns null. Both icons are worked out before the
     * type checks, so the player is queried even then.
     */
    @Nullable
    final Bitmap getIcon(Object button) {
        final Bitmap playPauseIcon =
                player.hasSecondaryView()
                        ? replayIcon : ( player.videoPlayer.isPlaying() ? pauseIcon : playIcon);
        final Bitmap soundIcon = player.playbackController.soundEnabled.get() ? soundOffIcon : soundOnIcon;

        if (button instanceof AdFormat.LeftControl) {
            switch ((AdFormat.LeftControl)button) {
                case PAUSE_RESUME:
                    return playPauseIcon;
                case TOGGLE_SOUND:
                    return soundIcon;
            }
        }

        if (button instanceof AdFormat.RightControl) {
            switch ((AdFormat.RightControl)button) {
                case PAUSE_RESUME:
                    return playPauseIcon;
                case TOGGLE_SOUND:
                    return soundIcon;
            }
        }

        return null;
    }

    /**
     * The progress passed is in the seek bar's 0..100 range.
     */
    interface SeekStopListener {
        // Called when a seek gesture is done.
        // isSeekAttempt indicates whether this method is called as result of progress change.
        // See the comment at onStopTrackingTouch for details.
        void onSeekStop(SeekBar seekBar, int progress, boolean isSeekAttempt);
    }
}
