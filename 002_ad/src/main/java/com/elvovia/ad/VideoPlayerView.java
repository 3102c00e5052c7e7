/*
 * Plays one video URL inside a FrameLayout, with a MediaPlayer rendering onto a TextureView's
 * surface. Calls to play, visibility changes and window focus run attachTexture, which adds a
 * TextureView whose surface-available callback stores a Surface and calls prepareMediaPlayer;
 * PreparedListener then applies any pending seek and starts ProgressPoller. The separate listener
 * classes change this view's fields while holding lock. Pausing a playing video or reaching the
 * end shows the current frame as a clickable thumbnail, and losing the surface or focus tears the
 * player down but keeps seekPosition, so the next player resumes there.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

class VideoPlayerView extends FrameLayout {
    interface FirstStartListener {
        void onFirstStart();
    }

    interface CompletionListener {
        void onComplete();
    }

    interface ClickListener {
        void onClick2();
    }

    interface PauseListener {
        void onPause2();
    }

    interface StartListener {
        void onStart();
    }

    interface ResumeListener {
        void onResume();
    }

    interface VolumeListener {
        void onVolumeChanged();
    }

    interface ErrorListener {
        void onError(int what, int extra);
    }

    final static String TAG = VideoPlayerView.class.toString();

    final String videoUrl;
    /**
     * Monitor for player state, the MediaPlayer, the surface and the texture views; the listener
     * classes and ProgressPoller synchronize on it too.
     */
    final Object lock = new Object();

    private final Context context;
    private final FrameLayout inlineContainer;
    private final FrameLayout.LayoutParams inlineLayoutParams;
    /**
     * Parent for the texture view and thumbnail: setFullscreen(true) selects inlineContainer with
     * inlineLayoutParams, and setFullscreen(false) selects this view with centered MATCH_PARENT
     * params.
     */
    private FrameLayout container;
    private FrameLayout.LayoutParams containerLayoutParams;

    @Nullable private TextureView textureView;
    /**
     * Texture view set aside by the last releaseResources; the next release removes it after 600
     * ms, while releaseViews removes it at once.
     */
    @Nullable private TextureView previousTextureView;
    @Nullable MediaPlayer mediaPlayer;
    @Nullable private Surface surface;
    @Nullable private ImageView thumbnail;
    @Nullable private ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    // player states: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed
    int playerState;
    /**
     * Requested state, using the same codes as playerState; play treats 0 as a signal to attach a
     * texture rather than start.
     */
    int targetState;
    private boolean hasStarted;

    boolean completed;
    /**
     * Tells applySeek to seek to seekPosition once the player is playable; resetPlayer sets it so
     * a rebuilt player resumes where the old one stopped.
     */
    boolean seekPending;
    /**
     * When set at a successful start in play, that start is reported to ResumeListener instead of
     * StartListener.
     */
    boolean pendingStart;
    /**
     * Saved playback position in milliseconds, refreshed by getPosition while playing;
     * ProgressPoller stores it only when it is positive.
     */
    int seekPosition = 0;
    int duration;
    private boolean audioEnabled = true;
    /**
     * True while a ProgressPoller run is posted on mainHandler; it is checked before another run
     * is started or posted.
     */
    boolean progressScheduled = false;
    final Handler mainHandler;
    private final Rect visibleRect = new Rect();
    /**
     * Retry budgets: MediaErrorListener spends prepareRetries, shouldPoll spends errorRetries, and
     * ProgressPoller refills both to 3 whenever media is playing.
     */
    int prepareRetries = 3;
    int errorRetries = 3;

    final AtomicReference<Object> dataRef = new AtomicReference<>();

    /**
     * Callback slots; callers read each slot once and invoke the listener only when it is
     * non-null, so an empty slot just skips the event.
     */
    final AtomicReference<FirstStartListener> firstStartListenerRef = new AtomicReference<>();
    final AtomicReference<CompletionListener> completionListenerRef = new AtomicReference<>();
    final AtomicReference<ClickListener> clickListenerRef = new AtomicReference<>();
    final AtomicReference<PauseListener> pauseListenerRef = new AtomicReference<>();
    final AtomicReference<StartListener> startListenerRef = new AtomicReference<>();
    final AtomicReference<ResumeListener> resumeListenerRef = new AtomicReference<>();
    final AtomicReference<VolumeListener> volumeListenerRef = new AtomicReference<>();
    final AtomicReference<ErrorListener> errorListenerRef = new AtomicReference<>();

    /**
     * Sizes inlineLayoutParams to the whole video and shifts it by the negative margins, so the
     * video's (marginLeft, marginTop) point lands at the inline container's corner; for width 1000
     * and marginLeft 200, leftMargin is -200 and rightMargin is 800. No texture exists until
     * attachTexture runs.
     */
    public VideoPlayerView(final Context context, final String videoUrl, int videoPlayerViewWidth, int videoPlayerViewHeight, int marginLeft, int marginTop, int layoutWidth, int layoutHeight) {
        super(context);

        this.context = context;

        this.videoUrl = videoUrl;

        inlineContainer = new FrameLayout(context);
        addView(inlineContainer, new FrameLayout.LayoutParams(layoutWidth, layoutHeight));

        inlineLayoutParams = new FrameLayout.LayoutParams(videoPlayerViewWidth, videoPlayerViewHeight);
        inlineLayoutParams.leftMargin = -marginLeft;
        inlineLayoutParams.topMargin = -marginTop;
        inlineLayoutParams.rightMargin = videoPlayerViewWidth - marginLeft;
        inlineLayoutParams.bottomMargin = videoPlayerViewHeight - marginTop;

        container = inlineContainer;
        containerLayoutParams = inlineLayoutParams;

        mainHandler = new Handler(Looper.getMainLooper());

        resetState();
    }

    /**
     * When targetState is 0 or no texture exists, it only attaches a texture and returns, passing
     * no callback to run after preparation. Otherwise, a playable player that is not playing gets
     * the surface and any pending seek, then starts; the thumbnail is dropped, and the flags below
     * decide which of the first-start, start or resume callbacks fire.
     */
    public final void play() {
        boolean mainThread;
        synchronized(lock) {
            mainThread = targetState == 0 ||
                textureView == null;

            targetState = 3;
        }

        if (mainThread) {
            attachTexture(null);
            return;
        }

        boolean firstStart = false;
        boolean secondStart = false;
        boolean resume = false;
        synchronized (lock) {
            if (canPlay() && !mediaPlayer.isPlaying()) {
                mediaPlayer.setSurface(surface);

                applySeek();

                mediaPlayer.start();
                ViewUtils.removeView(thumbnail);
                thumbnail = null;

                playerState = 3;
                setKeepScreenOn(true);

                if (!hasStarted) {
                    hasStarted = true;
                    // The first start zeroes the stored position after the seek above has used it.
                    seekPosition = 0;
                    firstStart = true;
                } else {
                    secondStart = true;
                }

                if (pendingStart) {
                    pendingStart = false;
                    secondStart = false;
                    resume = true;
                }
            }

            // Unlike in pause, these callbacks run while lock is still held.
            if (firstStart) {
                FirstStartListener listener = firstStartListenerRef.get();
                if (listener != null) {
                    listener.onFirstStart();
                }
            }

            if (secondStart) {
                StartListener listener = startListenerRef.get();
                if (listener != null) {
                    listener.onStart();
                }
            }

            if (resume) {
                ResumeListener listener = resumeListenerRef.get();
                if (listener != null) {
                    listener.onResume();
                }
            }
        }
    }

    /**
     * Only a playable player that is playing gets paused and thumbnailed. In every case
     * targetState becomes 4, screen-on is cleared and PauseListener fires, and the listener runs
     * outside the lock.
     */
    public final void pause() {
        synchronized (lock) {
            if (canPlay()) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    showThumbnail();
                    playerState = 4;
                }
            }

            targetState = 4;
            setKeepScreenOn(false);
        }

        PauseListener listener = pauseListenerRef.get();
        if (listener != null) {
            listener.onPause2();
        }
    }

    /**
     * prepareMediaPlayer reapplies audioEnabled to each new player, so the setting survives
     * resets.
     */
    public final void setAudioEnabled(boolean enabled) {
        synchronized (lock) {
            audioEnabled = enabled;
            applyVolume();
        }

        VolumeListener volumeListener = volumeListenerRef.get();
        if (volumeListener != null) {
            volumeListener.onVolumeChanged();
        }
    }

    private void applyVolume() {
        if (mediaPlayer == null) {
            return;
        }

        float volume = audioEnabled ? 1f : 0f;
        mediaPlayer.setVolume(volume, volume);
    }

    public final boolean isAudioEnabled() {
        synchronized (lock) {
            return audioEnabled;
        }
    }

    /**
     * Releases the player and texture, then returns the states, the start, completion and seek
     * flags, and the position to their idle values; the constructor calls it.
     */
    protected final void resetState() {
        synchronized (lock) {
            releaseResources();

            playerState = 0;
            targetState = 0;
            hasStarted = false;
            completed = false;
            seekPending = false;
            seekPosition = 0;
        }
    }

    /**
     * Copies the current texture frame into an ImageView added to the container above the video,
     * with the same click callback as the texture; nothing is added when there is no texture or no
     * bitmap. pause and MediaCompletionListener call it while holding lock.
     */
    void showThumbnail() {
        Bitmap bitmap = null;

        if (textureView != null) {
            bitmap = textureView.getBitmap();
        }
        if (bitmap != null) {
            thumbnail = new ImageView(context);
            thumbnail.setImageBitmap(bitmap);

            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ClickListener listener = clickListenerRef.get();
                    if (listener != null) {
                        listener.onClick2();
                    }
                }
            });

            container.addView(thumbnail, containerLayoutParams);
        }
    }

    public final void release() {
        synchronized (lock) {
            releaseResources();
        }
    }

    // must acquire lock first
    final void releaseResources() {
        setKeepScreenOn(false);

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The previous view's surface listener is cleared so its destroy callback no longer runs,
        // and the view is removed 600 ms later on the main thread.
        if (previousTextureView != null) {
            previousTextureView.setSurfaceTextureListener(null);
            final TextureView previous = previousTextureView;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ViewUtils.removeView(previous);
                }
            }, 600);
        }

        // The current view is not removed here; it waits as previousTextureView for the next
        // release or for releaseViews.
        previousTextureView = textureView;
        textureView = null;

        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public final boolean isPlaying() {
        synchronized (lock) {
            return isMediaPlaying();
        }
    }

    final boolean isMediaPlaying() {
        if (mediaPlayer == null || !canPlay()) {
            return false;
        }

        return mediaPlayer.isPlaying();
    }

    /**
     * True only while preparation is in progress (state 1); PreparedListener moves the state on to
     * 2.
     */
    public final boolean isPrepared() {
        synchronized (lock) {
            return mediaPlayer != null && playerState == 1;
        }
    }

    public final boolean hasStarted() {
        synchronized (lock) {
            return hasStarted;
        }
    }

    public final boolean isCompleted() {
        synchronized (lock) {
            return completed;
        }
    }

    protected final boolean isReady() {
        synchronized (lock) {
            return canPlay();
        }
    }

    /**
     * A player counts as playable when both player and surface exist and the state is not error
     * (-1), idle (0) or preparing (1).
     */
    private boolean canPlay() {
        if (mediaPlayer == null || surface == null) {
            return false;
        }

        if (playerState == -1 ||
                playerState == 0 ||
                    playerState == 1) {
            return false;
        }

        return true;
    }

    /**
     * Polling continues while a texture exists. Without one, each call spends one errorRetries:
     * with 3 left it returns true three times, then false, and the count falls to -1 and below.
     */
    final boolean shouldPoll() {
        synchronized (lock) {
            return textureView != null || errorRetries-- > 0;
        }
    }

    public final boolean isWindowVisible() {
        synchronized (lock) {
            return ViewUtils.isVisible(context, this);
        }
    }

    /**
     * Half the inline container's area is passed as the threshold; a 400 by 300 container gives
     * 60000.
     */
    public final boolean isMostlyVisible() {
        synchronized (lock) {
            int area = inlineContainer.getWidth() * inlineContainer.getHeight() / 2;
            return ViewUtils.isVisible(inlineContainer, visibleRect, area);
        }
    }

    /**
     * A pending seek on an unplayable player stays pending until PreparedListener or play calls
     * this again.
     */
    final void applySeek() {
        if (!canPlay()) {
            return;
        }

        if (seekPending && mediaPlayer != null) {
            seekPending = false;
            mediaPlayer.seekTo(seekPosition);
        }
    }

    /**
     * After completion it reports the duration, and on error or with no player it reports the
     * saved position. seekPosition is refreshed only while playing, so a paused player reports the
     * position saved at the last call.
     */
    public final int getPosition() {
        synchronized (lock) {
            if (completed) {
                return duration;
            }

            if (playerState == -1 || mediaPlayer == null) {
                return seekPosition;
            }

            if (mediaPlayer.isPlaying()) {
                seekPosition = mediaPlayer.getCurrentPosition();
            }

            return seekPosition;
        }
    }

    /**
     * Becoming visible attaches a texture if none exists, and that leads to a new player being
     * prepared.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            attachTexture(null);
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == View.VISIBLE) {
            attachTexture(null);
        }
    }

    /**
     * Called with lock held. Drops the player and surface but keeps seekPosition and sets
     * seekPending, so the next prepared player seeks back. If media is playing, pause re-enters
     * lock and fires PauseListener, which leaves targetState at 4 instead of the 0 set first.
     */
    private void resetPlayer() {
        targetState = 0;

        if (isMediaPlaying()) {
            pause();
        }

        seekPending = true;

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Adds a TextureView only when none exists and playback has not completed. Its available
     * callback creates the Surface and prepares a player that runs onPrepareSuccess once prepared.
     * Its destroyed callback resets the player only if that view is still current, then removes
     * the view on the main thread.
     */
    final void attachTexture(@Nullable final Runnable onPrepareSuccess) {
        // The one-element array gives the listener access to the view created below, which is made
        // after the listener itself.
        final TextureView[] created = new TextureView[1];
        TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
            private final String tag = TextureView.SurfaceTextureListener.class.toString();

            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                synchronized (lock) {
                    surface = new Surface(surfaceTexture);
                }
                prepareMediaPlayer(onPrepareSuccess);
            }

            @Override
            public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                final TextureView view;
                synchronized (lock) {
                    view = created[0];
                    // Only the current view's destroy resets the player; an older view's player
                    // was already released when it became the previous view.
                    if (textureView == view) {
                        resetPlayer();
                        textureView = null;
                    }
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        ViewUtils.removeView(view);
                    }
                });

                return true;
            }

            @Override
            public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        };

        synchronized (lock) {
            // The completed check keeps a finished video from building a new player on later
            // visibility or focus events.
            if (textureView == null && !completed) {
                textureView = new TextureView(context);
                created[0] = textureView;
                textureView.setSurfaceTextureListener(listener);

                textureView.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ClickListener clickListener = clickListenerRef.get();
                        if (clickListener != null) {
                            clickListener.onClick2();
                        }
                    }
                });

                container.addView(textureView, containerLayoutParams);
            }
        }
    }

    /**
     * Switches the target container without taking lock: true selects the inline container and
     * offset params, false selects this view with centered full-size params. A shown thumbnail is
     * moved across; a shown texture is removed and attachTexture is called.
     */
    final void setFullscreen(boolean fullscreen) {

        if (fullscreen) {
            containerLayoutParams = inlineLayoutParams;
            container = inlineContainer;
        } else {
            containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            container = this;
        }

        if (textureView != null && textureView.getParent() != null) {
            ViewUtils.removeView(textureView);
            attachTexture(null);
        }

        if (thumbnail != null && thumbnail.getParent() != null) {
            ViewUtils.removeView(thumbnail);
            container.addView(thumbnail, containerLayoutParams);
        }
    }

    @Nullable
    final MediaPlayer getMediaPlayer() {
        synchronized (lock) {
            return mediaPlayer;
        }
    }

    /**
     * On API 24 and later, window focus drives the player: gaining focus attaches a texture, and
     * losing it resets the player and removes both texture views. onDetachedFromWindow unregisters
     * this listener.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public final void onWindowFocusChanged(boolean hasFocus) {
                    if (hasFocus) {
                        attachTexture(null);
                    } else {
                        releaseViews();
                    }
                }
            };
            getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && focusListener != null) {
            getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
            focusListener = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Builds a new MediaPlayer with fresh listener objects, the current volume and the URL, then
     * prepares it asynchronously in state 1; MediaErrorListener calls this again for retries. An
     * IOException or IllegalArgumentException during setup sets both states to -1 without
     * notifying any listener.
     */
    void prepareMediaPlayer(final Runnable onPrepareSuccess) {
        MediaPlayer.OnPreparedListener preparedListener = new PreparedListener(this, onPrepareSuccess);
        MediaPlayer.OnErrorListener errorListener = new MediaErrorListener(this);
        MediaPlayer.OnInfoListener infoListener = new InfoListener(this);
        MediaPlayer.OnCompletionListener completionListener = new MediaCompletionListener(this);
        MediaPlayer.OnSeekCompleteListener seekListener = new SeekCompleteListener(this);

        synchronized (lock) {

            try {
                mediaPlayer = new MediaPlayer();
                applyVolume();
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnInfoListener(infoListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnSeekCompleteListener(seekListener);
                mediaPlayer.setOnErrorListener(errorListener);

                mediaPlayer.setDataSource(videoUrl);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mediaPlayer.prepareAsync();

                playerState = 1;
            } catch (IOException e) {
                new StringBuilder("Unable to open video: ").append(videoUrl);
                playerState = targetState = -1;
            } catch (IllegalArgumentException e) {
                new StringBuilder("Unable to open video: ").append(videoUrl);
                playerState = targetState = -1;
            }
        }
    }

    /**
     * Runs a new poller at once unless one is already posted. The flag is read under lock, the run
     * happens outside it, and the poller reposts itself every 200 ms.
     */
    void startProgressPoller() {
        final Runnable progressPoller = new ProgressPoller(this);

        boolean shouldContinue;

        synchronized (lock) {
            shouldContinue = !progressScheduled;
        }

        if (shouldContinue) {
            progressPoller.run();
        }
    }

    /**
     * Called on focus loss: resets the player, keeping the resume point, and removes both texture
     * views immediately rather than after the 600 ms delay.
     */
    private void releaseViews() {
        synchronized (lock) {
            resetPlayer();

            if (textureView != null) {
                final TextureView view = textureView;
                textureView = null;
                ViewUtils.removeView(view);
            }

            if (previousTextureView != null) {
                final TextureView view = previousTextureView;
                previousTextureView = null;
                ViewUtils.removeView(view);
            }
        }
    }
}
