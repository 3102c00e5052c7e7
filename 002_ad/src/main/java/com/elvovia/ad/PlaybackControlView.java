/*
 * Builds a horizontal playback bar: optional primary buttons, elapsed time, a seek bar running 0
 * to 100, total duration and optional secondary buttons, over a background color from the config.
 * Sizes are derived in the constructor from the screen width and device metrics, and the final
 * height ratio is written back into sizeSpec so the owning ad view can lay the bar out. The owner
 * then drives it with setProgress for the seek bar and updateProgress for the time text and button
 * icons, reading seeking to skip setProgress during a drag. When a touch on the seek bar ends,
 * OnSeekListener receives the progress and whether the user moved it.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.util.ArrayList;
import java.util.List;

class PlaybackControlView extends FrameLayout {
    private static final String TAG = PlaybackControlView.class.getName();
    private final Context context;
    private final FullscreenAd player;
    /**
     * Read once at construction; the constructor and setProgress divide by it, so it must be
     * non-zero.
     */
    private final int duration;
    /**
     * Package-visible so owners can pass it to their layout code; the constructor replaces the
     * height ratio for the current orientation with the one the clamped height actually uses.
     */
    final AdData.FullScreenAndButtonConfigs.ElementLayout sizeSpec;
    /**
     * Icon bitmaps are picked once from customIcons and reused by getIconFor on every update.
     */
    private final Bitmap pauseBitmap;
    private final Bitmap playBitmap;
    private final Bitmap pausedBitmap;
    private final Bitmap soundOnBitmap;
    private final Bitmap soundOffBitmap;
    private final SeekBar seekBar;
    private final TextView timeText;
    /**
     * True from the first user move on a seekable bar until the touch ends; owners read it to
     * leave the seek bar alone while it is dragged.
     */
    boolean seeking;
    /**
     * Each created button paired with its control type (either enum), so updateProgress can swap
     * its icon to match the player state.
     */
    private final List<Pair<Object, ImageView>> buttonViews = new ArrayList<>();

    PlaybackControlView(
        Context context, FullscreenAd player, DeviceInfo metrics,
        final AdData.FullScreenAndButtonConfigs.PlaybackControlConfig config,
        final OnSeekListener onSeek) {
        super(context);
        this.context = context;
        this.player = player;
        this.duration = this.player.getDuration();
        // Position comes from the wrapped player object and seeds both the seek bar and the
        // elapsed-time text.
        int position = this.player.player.getPosition();

        // Custom icons come from ViewUtils' static bitmaps; otherwise pause and play use the
        // platform media drawables.
        if (config.customIcons) {
            this.pauseBitmap = ViewUtils.customPauseIcon;
            this.playBitmap = ViewUtils.customPlayIcon;
            this.pausedBitmap = ViewUtils.customPausedIcon;
            this.soundOnBitmap = ViewUtils.customSoundOnIcon;
            this.soundOffBitmap = ViewUtils.customSoundOffIcon;
        } else {
            this.pauseBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_pause);
            this.playBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_play);
            this.pausedBitmap = ViewUtils.pausedIcon;
            this.soundOnBitmap = ViewUtils.soundOnIcon;
            this.soundOffBitmap = ViewUtils.soundOffIcon;
        }

        // create seek bar
        this.seekBar = new SeekBar(context);
        // A max of 100 makes progress a percentage of the duration.
        this.seekBar.setMax(100);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last progress set by the user, reported at touch end instead of the bar's current
            // value.
            private int lastProgress;

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // On a non-seekable bar user moves are not recorded and seeking stays false, so
                // the touch end reports the bar's own progress with fromUser false and owners do
                // not seek.
                if (config.seekable) {
                    if (fromUser) {
                        PlaybackControlView.this.seeking = true;
                        this.lastProgress = progress;
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // Stop animations
                Animation localAnim = getAnimation();
                // The bar's running animation, such as a fade, is stopped while it is touched;
                // clearing its listener first keeps that listener from running on cancel.
                if (localAnim != null) {
                    localAnim.setAnimationListener(null);
                    localAnim.cancel();
                }
                clearAnimation();
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // seeking is cleared before the callback, so progress updates from the owner
                // resume as soon as the seek is handled.
                int progress = PlaybackControlView.this.seeking ? lastProgress : seekBar.getProgress();
                boolean fromUser = PlaybackControlView.this.seeking;
                PlaybackControlView.this.seeking = false;

                onSeek.onSeekFinished(seekBar, progress, fromUser);
            }
        });
        // Example: position 7500 with a 30000 duration gives 100 * 7500 / 30000 = 25.
        this.seekBar.setProgress((this.seekBar.getMax() * position) / duration);

        // Default ratios: the bar spans 90% of the screen width, and its height is a ratio of that
        // width, replaced below once the real height is known.
        this.sizeSpec = new AdData.FullScreenAndButtonConfigs.ElementLayout();
        this.sizeSpec.landscapeWidthRatio = 0.9;
        this.sizeSpec.landscapeHeightRatio = 0.111;
        this.sizeSpec.portraitWidthRatio = 0.9;
        this.sizeSpec.portraitHeightRatio = 0.0625; // 1.0 / 16.0

        int orientation = metrics.getOrientation();
        int screenWidth = metrics.getScreenWidth();
        int screenHeight = metrics.getScreenHeight();

        // minimum size
        int minPx = (config.customIcons ? metrics.dpToPx(48) : 0) * 10 / 9;

        // minPx is 48dp raised by 10/9 when custom icons are used, because buttons are drawn at
        // 9/10 of buttonSize; e.g. 48dp = 144px gives 160, and 160 * 9/10 = 144. Without custom
        // icons there is no minimum.
        int height;
        int buttonSize;
        if (orientation == Orientation.LANDSCAPE) {
            // Height is the largest of the seek bar drawable's minimum, the ratio-based height and
            // minPx; e.g. a 1920px wide screen gives 1920 * 0.9 * 0.111 = 191, and buttonSize 1728
            // / 10 = 172.
            height = Math.max(Math.max(this.seekBar.getProgressDrawable().getMinimumHeight(),
                (int) (screenWidth*this.sizeSpec.landscapeWidthRatio*this.sizeSpec.landscapeHeightRatio)), minPx);
            buttonSize = Math.max((int) (screenWidth*this.sizeSpec.landscapeWidthRatio) / 10, minPx);

            // The ratio is recomputed from the clamped height so sizeSpec yields that height
            // again; e.g. 191 / 1728 ≈ 0.1105.
            this.sizeSpec.landscapeHeightRatio = height / (screenWidth*this.sizeSpec.landscapeWidthRatio);
        } else {
            // Portrait example: a 1080px width gives 972 * 0.0625 = 60 and buttonSize 97, but with
            // custom icons at 144px per 48dp both become 160, so the ratio becomes 160 / 972 ≈
            // 0.165.
            height = Math.max(Math.max(this.seekBar.getProgressDrawable().getMinimumHeight(),
                (int) (screenWidth*this.sizeSpec.portraitWidthRatio*this.sizeSpec.portraitHeightRatio)), minPx);
            buttonSize = Math.max((int) (screenWidth*this.sizeSpec.portraitWidthRatio) / 10, minPx);

            this.sizeSpec.portraitHeightRatio = height / (screenWidth*this.sizeSpec.portraitWidthRatio);
        }

        // create text fields
        this.timeText = new TextView(context);
        // timeText is kept in a field so updateProgress can change it; the duration text below is
        // set once.
        this.timeText.setText(formatTime(position));
        this.timeText.setTextColor(0xffffffff);
        this.timeText.setGravity(Gravity.CENTER);
        this.timeText.setSingleLine(true);

        TextView durationText = new TextView(context);
        durationText.setText(formatTime(duration));
        durationText.setTextColor(0xffffffff);
        durationText.setGravity(Gravity.CENTER);
        durationText.setSingleLine(true);

        // primary controls
        LinearLayout primaryControls = null;
        // Control types without a matching button, or whose icon lookup returns null, are skipped
        // and not registered.
        if (config.primaryControls != null &&
            config.primaryControls.size() > 0) {
            primaryControls = new LinearLayout(this.context);
            primaryControls.setOrientation(LinearLayout.HORIZONTAL);
            primaryControls.setGravity(Gravity.CENTER_VERTICAL);

            for (int i = 0; i < config.primaryControls.size(); i++) {
                AdData.FullScreenAndButtonConfigs.PlaybackControlButtonR t = config.primaryControls.get(i);

                ImageView b = null;
                switch (t) {
                    case PAUSE_RESUME:
                        b = createPauseButton();
                        break;
                    case TOGGLE_SOUND:
                        b = createSoundButton();
                        break;
                    default:
                        break;
                }

                if (b == null) continue;
                // add button to a table, so that it can be used to change the icon when the player's state is updated
                buttonViews.add(Pair.of((Object)t, b));

                // Each button is 9/10 of buttonSize with a 1/20 margin on every side, filling
                // about buttonSize; e.g. 172 gives 154 plus 8 on each side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize*9/10, buttonSize*9/10);
                params.setMargins(buttonSize/20, buttonSize/20, buttonSize/20, buttonSize/20);
                primaryControls.addView(b, params);
            }
        }

        // getThumb exists only from API 16, so older releases fall back to the bar height.
        int seekBarHeight;
        // on API 16+ the seek bar is as tall as its thumb
        if (Build.VERSION.SDK_INT >= 16) {
            seekBarHeight = this.seekBar.getThumb().getIntrinsicHeight();
        } else {
            seekBarHeight = height;
        }

        // secondary controls
        LinearLayout secondaryControls = null;
        if (config.secondaryControls != null &&
            config.secondaryControls.size() > 0) {
            // Iterating backwards places the last configured secondary control first from the
            // left.
            secondaryControls = new LinearLayout(context);
            secondaryControls.setOrientation(LinearLayout.HORIZONTAL);
            secondaryControls.setGravity(Gravity.CENTER_VERTICAL);

            // secondary controls are added in reverse order
            for (int i = config.secondaryControls.size() - 1; i >= 0; i--) {
                AdData.FullScreenAndButtonConfigs.PlaybackControlButtonV t = config.secondaryControls.get(i);

                ImageView b = null;
                switch (t) {
                    case PAUSE_RESUME:
                        b = createPauseButton();
                        break;
                    case TOGGLE_SOUND:
                        b = createSoundButton();
                        break;
                    default:
                        break;
                }

                if (b == null) continue;
                // add button to a table, so that it can be used to change the icon when the player's state is updated
                buttonViews.add(Pair.of((Object)t, b));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize*9/10, buttonSize*9/10);
                params.setMargins(buttonSize/20, buttonSize/20, buttonSize/20, buttonSize/20);
                secondaryControls.addView(b, params);
            }
        }

        // layout
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // Children run left to right: primary buttons, elapsed time, seek bar, duration, secondary
        // buttons; the seek bar's weight of 1 gives it the width left over.
        if (primaryControls != null) linearLayout.addView(primaryControls, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        linearLayout.addView(this.timeText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height));
        linearLayout.addView(this.seekBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, seekBarHeight, 1));
        linearLayout.addView(durationText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height));
        if (secondaryControls != null) linearLayout.addView(secondaryControls, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The background is a drawable built by AdViewHelper from the parsed config color.
        ViewUtils.setBackground(this, AdViewHelper.createBackground(ViewUtils.parseColor(config.background)));
    }

    /**
     * @return null if the pause/resume button is not displayed
     */
    @Nullable
    private ImageView createPauseButton() {
        // The PlaybackControlButtonR value serves both enums here, since getIconFor maps
        // PAUSE_RESUME to the same icon for either.
        Bitmap icon = getIconFor(AdData.FullScreenAndButtonConfigs.PlaybackControlButtonR.PAUSE_RESUME);
        if (icon == null) return null;

        ImageView b = new ImageView(this.context);
        b.setImageBitmap(icon);

        b.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // While the player has a secondary view the button replays instead of toggling.
                if (player.hasSecondaryView()) {
                    player.replay();
                } else {
                    player.togglePlayback();
                }
            }
        });

        return b;
    }

    /**
     * @return null if the toggle sound button is not displayed
     */
    @Nullable
    private ImageView createSoundButton() {
        Bitmap icon = getIconFor(AdData.FullScreenAndButtonConfigs.PlaybackControlButtonR.TOGGLE_SOUND);
        if (icon == null) return null;

        ImageView b = new ImageView(this.context);
        b.setImageBitmap(icon);

        b.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Sets playback enabled to the opposite of isActive, the same flag getIconFor
                // reads to pick the sound on or off icon.
                player.setPlaybackEnabled(!player.isActive());
            }
        });

        return b;
    }

    /**
     * Treats time as milliseconds and formats it as mm:ss, dropping sub-second remainders; e.g.
     * 125000 gives 125 s, 2 minutes and 5 seconds, "02:05".
     */
    private static String formatTime(int time) {
        time /= 1000;
        final int minutes = time/60;
        time -= minutes*60;
        return String.format("%02d:%02d", minutes, time);
    }

    final void setProgress(int position) {
        // Same scaling as the constructor; owners skip this call while seeking is true.
        seekBar.setProgress((seekBar.getMax() * position) / duration);
    }

    final void updateProgress(int position) {
        timeText.setText(formatTime(position));

        // Icons are fetched again on each update so they follow player state changes made
        // anywhere, such as a toggle from another control.
        for (Pair<Object, ImageView> p : this.buttonViews) {
            Bitmap b = getIconFor(p.first);
            if (b != null) p.second.setImageBitmap(b);
        }
    }

    /**
     * @param controlType a {@link AdData.FullScreenAndButtonConfigs.PlaybackControlButtonR} or a
     *                    {@link AdData.FullScreenAndButtonConfigs.PlaybackControlButtonV}
     * @return {@code null} if the {@code controlType} is neither
     */
    @Nullable
    private Bitmap getIconFor(Object controlType) {
        // With a secondary view the paused icon wins; otherwise the pause icon shows while playing
        // and the play icon while stopped.
        Bitmap playPauseIcon = player.hasSecondaryView() ? this.pausedBitmap : player.player.isPlaying() ? this.pauseBitmap : this.playBitmap;
        Bitmap muteUnmuteIcon = player.isActive() ? this.soundOnBitmap : this.soundOffBitmap;

        if (controlType instanceof AdData.FullScreenAndButtonConfigs.PlaybackControlButtonR) {
            switch ((AdData.FullScreenAndButtonConfigs.PlaybackControlButtonR)controlType) {
                case PAUSE_RESUME:
                    return playPauseIcon;
                case TOGGLE_SOUND:
                    return muteUnmuteIcon;
                default:
                    break;
            }
        }
        if (controlType instanceof AdData.FullScreenAndButtonConfigs.PlaybackControlButtonV) {
            switch ((AdData.FullScreenAndButtonConfigs.PlaybackControlButtonV)controlType) {
                case PAUSE_RESUME:
                    return playPauseIcon;
                case TOGGLE_SOUND:
                    return muteUnmuteIcon;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Called once per seek bar touch end, with fromUser true only when a seekable bar was moved by
     * the user.
     */
    interface OnSeekListener {
        void onSeekFinished(SeekBar seekBar, int progress, boolean fromUser);
    }
}
