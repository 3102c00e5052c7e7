/*
 * A FrameLayout that plays a video ad on a TextureView inside an inner container, with a loading
 * spinner and a frozen-frame snapshot layered over it. Setup runs from prepareSurface to
 * SurfaceListener once the texture is available, then createPlayer, then PreparedListener, which
 * starts PositionTicker. startPlayback and pausePlayback drive the player from there, with
 * seekAndRun restoring the saved position before a start. Player, surface, texture views, both
 * states and the retry counters are shared with the listener classes and guarded by lock. Attach,
 * visibility and focus-gain events rebuild the surface; detach and focus loss tear it down.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicReference;

class VideoAdView extends FrameLayout {

    static final String TAG = VideoAdView.class.toString();

    // Player states
    static final int STATE_ERROR = -1;
    static final int STATE_IDLE = 0;
    static final int STATE_PREPARING = 1;
    static final int STATE_PREPARED = 2;
    static final int STATE_PLAYING = 3;
    static final int STATE_PAUSED = 4;
    static final int STATE_COMPLETED = 5;

    /**
     * Fixed geometry given at construction: the container size, plus the surface size and offsets
     * used to crop the video by shifting the surface with negative margins.
     */
    static final class VideoLayout {
        VideoLayout(int width, int height, int offsetX, int offsetY, int containerWidth, int containerHeight) {
            this.width = width;
            this.height = height;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.containerWidth = containerWidth;
            this.containerHeight = containerHeight;
        }

        final int width;
        final int height;
        final int offsetX;
        final int offsetY;
        final int containerWidth;
        final int containerHeight;
    }

    final AdCacheStore adConfig;
    final EventDispatcher mediaSource;
    /**
     * Guards player, surface, texture views, states, flags and retry counters; the listener
     * classes and PositionTicker lock on it too.
     */
    final Object lock = new Object();

    private final Context context;
    private final FrameLayout surfaceContainer;
    private final FrameLayout.LayoutParams surfaceLayoutParams;
    private final AdSize videoSize;
    final CacheEntry dataSource;
    final ConfigResponse.PlaybackSettings audioSettings;

    @Nullable
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener;

    private final boolean layoutEnabled;
    private final boolean showControls;

    @Nullable
    TextureView textureView;
    /**
     * The texture view moved aside by the last releaseResources. The next releaseResources
     * releases it 600 ms later, and releaseTextures releases it at once.
     */
    @Nullable
    private TextureView oldTextureView;
    @Nullable
    MoviePlayer moviePlayer;
    @Nullable
    Surface surface;
    @Nullable
    private ImageView snapshotView;
    /**
     * startPlayback checks targetState against IDLE to decide whether a surface must be built
     * before playing.
     */
    int playerState;
    int targetState;
    /**
     * False until the first real start. It separates the first start, which resets position to 0
     * and fires ResumeCallback, from later starts, which fire StartCallback.
     */
    private boolean startRequested;
    boolean stopped;
    /**
     * Allows one seek to the saved position in seekAndRun. The seek clears it; reset sets it
     * again, and so does resetState when playback had been playing or paused.
     */
    boolean canResume;
    /**
     * Set by attachSurface before re-preparing, so the next start reports
     * RenderCallback.onSeekCompleted instead of a resume.
     */
    private boolean seeking;

    /**
     * Last known playback position, used as the seek target when a rebuilt player resumes and
     * cached by getCurrentPosition.
     */
    int position = 0;
    int duration;
    private boolean audioEnabled = true;

    boolean progressPosting = false;
    boolean stalled = false;
    private final Rect visibleRect = new Rect();

    /**
     * retryCount limits player rebuilds in PlayerErrorListener; errorRetries limits ticker reposts
     * while no texture view exists. PositionTicker resets both to 3 while playing.
     */
    int retryCount = 3;
    int errorRetries = 3;

    @Nullable
    private Ad.AdContent.Quad videoLayout = null;
    private boolean layoutDirty = false;
    private int lastWidthSpec;
    private int lastHeightSpec;

    LoadingSpinnerView loadingSpinner;

    /**
     * True while a seekTo started by seekAndRun is pending; further seekAndRun calls are dropped
     * until the seek completion, pausePlayback or resetState clears it.
     */
    private boolean busy;

    final AtomicReference<Object> sessionToken = new AtomicReference<>();

    /**
     * Listeners sit in AtomicReferences so they can be set from any thread and read without taking
     * lock.
     */
    private final AtomicReference<ResumeCallback> resumeListener = new AtomicReference<>();

    void setResumeListener(ResumeCallback listener) {
        resumeListener.set(listener);
    }

    final AtomicReference<CompletionCallback> completionListener = new AtomicReference<>();
    final AtomicReference<PauseCallback> pauseListener = new AtomicReference<>();
    final AtomicReference<StartCallback> startListener = new AtomicReference<>();
    final AtomicReference<RenderCallback> renderedListener = new AtomicReference<>();
    final AtomicReference<StallCallback> stallListener = new AtomicReference<>();
    final AtomicReference<ErrorCallback> errorListener = new AtomicReference<>();
    final AtomicReference<ClickCallback> clickListener = new AtomicReference<>();

    VideoAdView(Context context, AdCacheStore adConfig, EventDispatcher mediaSource,
            AdSize videoSize, CacheEntry dataSource,
            ConfigResponse.PlaybackSettings audioSettings,
            @Nullable VideoLayout layout, boolean showControls) {
        super(context);
        this.context = context;
        this.adConfig = adConfig;
        this.mediaSource = mediaSource;
        this.videoSize = videoSize;
        this.dataSource = dataSource;
        this.audioSettings = audioSettings;

        surfaceContainer = new FrameLayout(context);
        // The focus listener is only used on API 24 and above. Gaining focus rebuilds the surface;
        // losing it releases the player, surface and both texture views.
        if (Build.VERSION.SDK_INT >= 24) {
            this.windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(final boolean hasFocus) {
                    try {
                        if (hasFocus) {
                            VideoAdView.this.prepareSurface(null);
                        } else {
                            VideoAdView.this.releaseTextures();
                        }
                    } catch (Throwable e1) {
                        ErrorReporter.reportError(e1);
                    }

                }
            };
        } else {
            windowFocusListener = null;
        }

        // With no fixed layout the surface params start at 0x0 and onMeasure sizes them. Otherwise
        // the container gets the given size and the surface is shifted by negative margins, e.g.
        // offsetX 40 with width 400 gives left margin -40 and right margin 360.
        if (layout == null) {
            addView(surfaceContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            surfaceLayoutParams = new FrameLayout.LayoutParams(0, 0);
            layoutEnabled = true;
        } else {
            addView(surfaceContainer,
                    new FrameLayout.LayoutParams(layout.containerWidth, layout.containerHeight));
            surfaceLayoutParams = new FrameLayout.LayoutParams(
                    layout.width,
                    layout.height);
            surfaceLayoutParams.leftMargin = -layout.offsetX;
            surfaceLayoutParams.topMargin = -layout.offsetY;
            surfaceLayoutParams.rightMargin = layout.width - layout.offsetX;
            surfaceLayoutParams.bottomMargin = layout.height - layout.offsetY;
            layoutEnabled = true;
        }

        loadingSpinner = new LoadingSpinnerView(context);
        addView(loadingSpinner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingSpinner.setVisibility(GONE);
        // Main-looper handler used for delayed texture releases and PositionTicker reposts.
        mainHandler = new Handler(Looper.getMainLooper());
        this.showControls = showControls;
        // reset leaves targetState IDLE, so the first startPlayback builds a surface rather than
        // starting a player.
        reset();
    }

    final Handler mainHandler;

    final void startPlayback() {
        final boolean needsPrepare;
        synchronized (lock) {
            // A surface is needed when nothing was ever requested (target still IDLE) or the
            // texture view is gone. The target becomes PLAYING either way.
            needsPrepare = targetState == STATE_IDLE || textureView == null;
            targetState = STATE_PLAYING;
        }
        if (needsPrepare) {
            prepareSurface(null);
        } else {
            synchronized (lock) {
                if (moviePlayer == null) {
                    return;
                }
                if (isPlayable() && !moviePlayer.isPlaying()) {
                    // seekAndRun seeks back to position first when canResume is set. The start and
                    // all callbacks run once that seek completes, or at once when no seek is
                    // needed.
                    seekAndRun(new Runnable() {
                        @Override
                        public void run() {
                            moviePlayer.start();
                            ViewUtils.release(snapshotView);
                            snapshotView = null;
                            playerState = STATE_PLAYING;
                            setKeepScreenOn(true);
                            stalled = false;
                            loadingSpinner.setVisibility(GONE);
                            // First start: position is reset to 0 and
                            // ResumeCallback.onPlaybackStarted fires. Later starts fire
                            // StartCallback.onStart. A start that follows attachSurface fires
                            // RenderCallback.onSeekCompleted instead of the resume, and on a first
                            // start it fires alongside onPlaybackStarted.
                            boolean startCallback = false;
                            boolean resumeCallback = false;
                            boolean renderCallback = false;
                            if (!startRequested) {
                                startRequested = true;
                                // put back the seek position to zero.
                                position = 0;
                                startCallback = true; // notify first playback start
                            } else {
                                resumeCallback = true; // notify resume playback.
                            }
                            if (seeking) {
                                seeking = false;
                                renderCallback = true; // notify seek done
                                resumeCallback = false;
                            }

                            if (startCallback) {
                                final ResumeCallback l = resumeListener.get();
                                if (l != null) {
                                    l.onPlaybackStarted();
                                }
                            }

                            if (resumeCallback) {
                                final StartCallback l = startListener.get();
                                if (l != null) {
                                    l.onStart(VideoAdView.this);
                                }
                            }

                            if (renderCallback) {
                                final RenderCallback l = renderedListener.get();
                                if (l != null) {
                                    l.onSeekCompleted();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    final void pausePlayback() {
        synchronized (lock) {
            if (moviePlayer == null) {
                return;
            }
            // Dropping the pending-seek guard means the next seekAndRun is not ignored.
            busy = false;
            if (isPlayable()) {
                moviePlayer.pause();
                // The snapshot covers the paused texture with a still image until startPlayback
                // releases it.
                showSnapshot();
                playerState = STATE_PAUSED;
            }
            // targetState becomes PAUSED even when the player is not playable, so a later
            // startPlayback rebuilds the surface only if the texture view is gone.
            targetState = STATE_PAUSED;
            setKeepScreenOn(false);
        }
        final PauseCallback l = pauseListener.get();
        if (l != null) {
            l.onPause();
        }
    }

    final void setAudioEnabled(boolean audioEnabled) {
        synchronized (lock) {
            this.audioEnabled = audioEnabled;
            applyAudioSettings();
        }
        // The stall callback also fires after an audio change, just as PositionTicker fires it on
        // every tick.
        final StallCallback l = stallListener.get();
        if (l != null) {
            l.onStall(this);
        }
    }

    /**
     * Caller must hold lock. createPlayer calls it so that a new player inherits the current audio
     * flag.
     */
    private void applyAudioSettings() {
        if (moviePlayer != null) {
            moviePlayer.setSoundEnabled(audioEnabled);
        }
    }

    final boolean isAudioEnabled() {
        synchronized (lock) {
            return audioEnabled;
        }
    }

    /**
     * Releases player and surface and returns both states and every playback flag to their start
     * values; canResume is set so the next seekAndRun may seek.
     */
    protected final void reset() {
        synchronized (lock) {
            releaseResources();
            playerState = STATE_IDLE;
            targetState = STATE_IDLE;
            startRequested = false;
            stopped = false;
            canResume = true;
            position = 0;
        }
    }

    // Show bitmap of the current frame
    final void showSnapshot() {
        final Bitmap snapshot;
        if (textureView != null) {
            snapshot = textureView.getBitmap();
        } else {
            snapshot = null;
        }
        if (snapshot != null && snapshotView == null) {
            snapshotView = new ImageView(context);
            snapshotView.setImageBitmap(snapshot);
            View.OnClickListener l = createClickListener();
            if (l != null) {
                snapshotView.setOnClickListener(l);
            }
            surfaceContainer.addView(snapshotView, surfaceLayoutParams);
        }
    }

    final void releasePlayer() {
        synchronized (lock) {
            releaseResources();
        }
    }

    /**
     * Callers hold lock. The current texture view moves to oldTextureView so its last frame stays
     * on screen. The previous old view loses its listener and is released 600 ms later on the main
     * thread. Player and surface are released and cleared.
     */
    void releaseResources() {
        setKeepScreenOn(false);
        if (moviePlayer != null) {
            moviePlayer.release();
            moviePlayer = null;
        }
        if (oldTextureView != null) {
            // With its listener removed, the old view's later destruction no longer reaches
            // SurfaceListener.
            oldTextureView.setSurfaceTextureListener(null);
            final TextureView v = oldTextureView;
            mainHandler.postDelayed(new Action() {
                @Override
                void execute() {
                    ViewUtils.release(v);
                }
            }, 600);
        }
        oldTextureView = textureView;
        textureView = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    final boolean isPlaying() {
        synchronized (lock) {
            return isPlayingInternal();
        }
    }

    /**
     * Caller must hold lock; PositionTicker and resetState call it under the lock.
     */
    boolean isPlayingInternal() {
        return (moviePlayer != null && isPlayable() && moviePlayer.isPlaying());
    }

    /**
     * True only while preparation is in progress (state PREPARING), not after PreparedListener has
     * run.
     */
    final boolean isPrepared() {
        synchronized (lock) {
            return (moviePlayer != null && playerState == STATE_PREPARING);
        }
    }

    /**
     * Builds a new TextureView only when none exists and completion has not set stopped. The
     * player itself is created later, when SurfaceListener sees the texture become available, and
     * the runnable is passed on to run after preparation. Repeated calls from attach, visibility
     * and focus events do nothing while a view exists.
     */
    final void prepareSurface(@Nullable Runnable runnable) {
        final SurfaceListener listener = new SurfaceListener(this, runnable);
        synchronized (lock) {
            if (textureView == null && !stopped) {
                textureView = new TextureView(context);
                // The listener needs its own view so onSurfaceTextureDestroyed can tell whether
                // that view is still current.
                listener.view = textureView;
                textureView.setSurfaceTextureListener(listener);
                View.OnClickListener l = createClickListener();
                if (l != null) {
                    textureView.setOnClickListener(l);
                }
                surfaceContainer.addView(textureView, surfaceLayoutParams);
            }
        }
    }

    final boolean isStartRequested() {
        synchronized (lock) {
            return startRequested;
        }
    }

    final boolean isStopped() {
        synchronized (lock) {
            return stopped;
        }
    }

    protected final boolean isActive() {
        synchronized (lock) {
            return isPlayable();
        }
    }

    /**
     * Playable after preparation: a player and a surface must exist and the state must be
     * PREPARED, PLAYING, PAUSED or COMPLETED.
     */
    private boolean isPlayable() {
        if (moviePlayer != null && surface != null
                &&
                (playerState != STATE_ERROR && playerState != STATE_IDLE && playerState != STATE_PREPARING)) {
            return true;
        }
        return false;
    }

    /**
     * Short-circuits: while a texture view exists no retry is spent. Without one each call uses
     * one errorRetries, so 3 gives true, true, true, then false.
     */
    boolean hasRetries() {
        synchronized (lock) {
            return textureView != null || errorRetries-- > 0;
        }
    }

    final boolean isVisibleOnScreen() {
        synchronized (lock) {
            return ViewUtils.isVisible(context, this);
        }
    }

    final boolean isMostlyVisible() {
        synchronized (lock) {
            // Half the container area in pixels, e.g. 640x360 gives 115200, passed as the
            // threshold to ViewUtils.isAreaVisible.
            final int size = surfaceContainer.getWidth() * surfaceContainer.getHeight() / 2;
            return ViewUtils.isAreaVisible(surfaceContainer, visibleRect, size);
        }
    }

    /**
     * Runs action after seeking to position, or at once when no seek is needed: not playable, no
     * player, or canResume already used. While a seek is pending, further calls are dropped and
     * their action never runs. Clearing canResume limits this to one seek per resume. A
     * ChainedException from seekTo sets the error states and notifies the error callback, and the
     * action does not run.
     */
    final void seekAndRun(final Runnable action) {
        if (busy) {
            return;
        }
        if (!isPlayable() || !canResume || moviePlayer == null) {
            action.run();
            return;
        }
        canResume = false;
        busy = true;
        try {
            moviePlayer.seekTo(position, new Action() {
                @Override
                void execute() {

                    busy = false;
                    action.run();
                }
            });
        } catch (ChainedException e) {
            synchronized (lock) {
                playerState = STATE_ERROR;
                targetState = STATE_ERROR;
            }
            final ErrorCallback l = errorListener.get();
            if (l != null) {
                l.onError(e);
            }
        }
    }

    /**
     * After completion it reports the full duration. While the player is playing it reads the
     * player's position and caches it; otherwise it returns the cached value.
     */
    final int getCurrentPosition() {
        synchronized (lock) {
            if (stopped) {
                return duration;
            } else if (playerState != STATE_ERROR && moviePlayer != null && moviePlayer.isPlaying()) {
                position = moviePlayer.getCurrentPosition();
                return position;
            } else {
                return position;
            }
        }
    }

    /**
     * With a player and surface it re-prepares the player on the surface and sets seeking, so the
     * next start reports seek-done; prepare failures set the error states and clear seeking.
     * Without them it falls back to building a surface.
     */
    final void attachSurface() {
        if (moviePlayer != null && surface != null) {
            synchronized (lock) {
                try {
                    seeking = true;
                    moviePlayer.prepare(dataSource, surface);
                    playerState = STATE_PREPARING;
                } catch (IllegalArgumentException e) {
                    playerState = STATE_ERROR;
                    targetState = STATE_ERROR;
                    seeking = false;
                } catch (ChainedException e) {
                    playerState = STATE_ERROR;
                    targetState = STATE_ERROR;
                    seeking = false;
                }
            }
        } else {
            prepareSurface(null);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        try {
            // Becoming visible rebuilds the surface if needed; hiding releases nothing here.
            if (visibility == View.VISIBLE) {
                prepareSurface(null);
            }
        } catch (Throwable e1) {
            ErrorReporter.reportError(e1);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        try {
            if (visibility == View.VISIBLE) {
                prepareSurface(null);
            }
        } catch (Throwable e1) {
            ErrorReporter.reportError(e1);
        }
    }

    /**
     * Caller holds lock. It records whether playback had been under way so a rebuilt player can
     * seek back to position, and pauses if playing; pausePlayback re-enters lock, which Java
     * allows. It then releases player and surface and returns both states to IDLE, so
     * startPlayback rebuilds from scratch. textureView is left to the caller.
     */
    void resetState() {
        canResume = (canResume || playerState == STATE_PLAYING || playerState == STATE_PAUSED);
        busy = false;
        if (isPlayingInternal()) {
            pausePlayback();
        }
        if (moviePlayer != null) {
            moviePlayer.release();
            moviePlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        playerState = STATE_IDLE;
        targetState = STATE_IDLE;
    }

    /**
     * Full teardown on focus loss and on detach: resetState, then immediate release of both the
     * current and the old texture view.
     */
    private void releaseTextures() {
        synchronized (lock) {
            resetState();
            if (textureView != null) {
                final TextureView v = textureView;
                textureView = null;
                ViewUtils.release(v);
            }
            if (oldTextureView != null) {
                final TextureView v = oldTextureView;
                oldTextureView = null;
                ViewUtils.release(v);
            }
        }
    }

    interface ResumeCallback {
        void onPlaybackStarted();
    }

    interface CompletionCallback {
        void onCompletion(VideoAdView videoAdView);
    }

    interface PauseCallback {
        void onPause();
    }

    interface StartCallback {
        void onStart(VideoAdView videoAdView);
    }

    interface RenderCallback {
        void onSeekCompleted();
    }

    interface StallCallback {
        void onStall(VideoAdView videoAdView);
    }

    interface ErrorCallback {
        void onError(ChainedException e);
    }

    interface ClickCallback {
        void onClick();
    }

    /**
     * Returns null when controls are hidden, so surface and snapshot get no click handler.
     * Otherwise it forwards clicks to whichever ClickCallback is set at click time.
     */
    @Nullable
    private View.OnClickListener createClickListener() {
        if (!showControls) {
            return null;
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    final ClickCallback l = clickListener.get();
                    if (l != null) {
                        l.onClick();
                    }
                } catch (Throwable throwable) {
                    ErrorReporter.reportError(throwable);
                }
            }
        };
    }

    @Nullable
    final MoviePlayer getPlayer() {
        synchronized (lock) {
            return moviePlayer;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            prepareSurface(null);

            if (Build.VERSION.SDK_INT >= 24) {
                getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
            }
        } catch (Throwable e1) {
            ErrorReporter.reportError(e1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Teardown on detach runs only on API 24 and above, where the focus listener was
            // registered.
            if (Build.VERSION.SDK_INT >= 24) {
                releaseTextures();
                getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
            }
        } catch (Throwable e1) {
            ErrorReporter.reportError(e1);
        }
    }

    /**
     * Stores a crop rectangle and marks the layout dirty only when the rectangle differs from the
     * current one; the new params take effect on the next measure pass, which nothing here
     * requests.
     */
    final void setVideoLayout(@Nullable Ad.AdContent.Quad layout) {
        if (!layoutEnabled) {
            return;
        }
        synchronized (lock) {
            if (layout == null && videoLayout == null) {
                return;
            } else if (layout != null && layout.equals(videoLayout)) {
                return;
            }
            layoutDirty = true;
            videoLayout = layout;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (!layoutEnabled) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        try {
            // Surface params are recomputed only when the measure specs change or setVideoLayout
            // marked them dirty.
            if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec
                    || layoutDirty) {
                lastWidthSpec = widthMeasureSpec;
                lastHeightSpec = heightMeasureSpec;
                layoutDirty = false;

                final int w = MeasureSpec.getSize(widthMeasureSpec);
                final int h = MeasureSpec.getSize(heightMeasureSpec);
                if (layoutEnabled) {
                    if (videoLayout == null) {
                        surfaceLayoutParams.width = w;
                        surfaceLayoutParams.height = h;
                        surfaceLayoutParams.topMargin = 0;
                        surfaceLayoutParams.leftMargin = 0;
                    } else {
                        // Scales the surface so the crop rectangle fills the view and shifts it by
                        // negative margins. For example, a 1280x720 video with a 640x360 crop at
                        // (320,180) in a 1080x608 view gives a 2160x1216 surface with left margin
                        // -540 and top margin -304.
                        surfaceLayoutParams.width = videoSize.width * w / videoLayout.width;
                        surfaceLayoutParams.height = videoSize.height * h / videoLayout.height;
                        surfaceLayoutParams.topMargin =
                                -(videoLayout.y * surfaceLayoutParams.height / videoSize.height);
                        surfaceLayoutParams.leftMargin = -(videoLayout.x * surfaceLayoutParams.width
                                / videoSize.width);
                    }
                    // Every child of the container, texture views and snapshot alike, gets the
                    // same params object.
                    for (int i = 0; i < surfaceContainer.getChildCount(); i++) {
                        surfaceContainer.getChildAt(i).setLayoutParams(surfaceLayoutParams);
                    }
                }
            }
        } catch (Throwable e1) {
            ErrorReporter.reportError(e1);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Does nothing without a surface. It builds a MediaTimerPlayer when the API level is at least
     * 16 and the audio settings enable it, otherwise a PlatformMoviePlayer. It then applies the
     * audio flag, wires all five listeners and starts preparing; PreparedListener takes over once
     * preparation finishes. Prepare failures set the error states.
     */
    static void createPlayer(final VideoAdView v, @Nullable final Runnable runnable) {
        if (v.surface == null) {
            return;
        }
        // Listeners are built before taking the lock and bound to this view, so their callbacks
        // act on its shared fields.
        final MoviePlayer.OnPreparedListener preparedListener = new PreparedListener(v, runnable);
        final MoviePlayer.OnErrorListener errorListener = new PlayerErrorListener(v);
        final MoviePlayer.OnCompletionListener completionListener = new CompletionListener(v);
        final MoviePlayer.OnSeekCompleteListener seekListener = new SeekListener(v);
        final MoviePlayer.OnMovieStallListener stallListener = new StallListener(v);

        synchronized (v.lock) {
            try {
                if (Build.VERSION.SDK_INT >= 16 && v.audioSettings.enabled) {
                    v.moviePlayer = new MediaTimerPlayer(v.audioSettings, v.mediaSource, v.adConfig);
                } else {
                    v.moviePlayer = new PlatformMoviePlayer();
                }
                v.applyAudioSettings();
                v.moviePlayer.setOnPreparedListener(preparedListener);
                v.moviePlayer.setOnCompletionListener(completionListener);
                v.moviePlayer.setOnSeekCompleteListener(seekListener);
                v.moviePlayer.setOnErrorListener(errorListener);
                v.moviePlayer.setOnMovieStallListener(stallListener);
                v.moviePlayer.prepare(v.dataSource, v.surface);
                // Set after prepare returns, so a PreparedListener that runs later sees PREPARING
                // and its seekAndRun action runs without a seek.
                v.playerState = STATE_PREPARING;
            } catch (ChainedException e) {
                v.playerState = STATE_ERROR;
                v.targetState = STATE_ERROR;
            } catch (IllegalArgumentException e) {
                v.playerState = STATE_ERROR;
                v.targetState = STATE_ERROR;
            }
        }
    }

    /**
     * Runs PositionTicker once directly unless a tick is already posted; the ticker then reposts
     * itself every 200 ms for as long as hasRetries allows.
     */
    static void schedulePositionUpdate(final VideoAdView v) {
        final Runnable begin = new PositionTicker(v);
        final boolean safe;
        synchronized (v.lock) {
            safe = !v.progressPosting;
        }
        if (safe) {
            begin.run();
        }
    }
}
