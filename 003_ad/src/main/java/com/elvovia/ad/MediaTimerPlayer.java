/*
 * Plays a movie by steering three workers (an extractor thread, an audio decoder and a video
 * decoder) from a TimeAnimator that ticks on the main thread. Public calls enqueue actions on
 * those workers, and runWhenBothReady joins pairs of completions so that one callback is posted
 * through the holder after both sides report. Playback flags, the animator and client listeners
 * live in the holder's PlayerState2 and change inside callbacks posted to the main thread. prepare
 * sets up the decoders, and start runs the animator, whose every tick asks the video decoder to
 * render; stalls and seeks pause, reposition the extractor, then resume.
 */
package com.elvovia.ad;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MediaTimerPlayer implements TimeAnimator.TimeListener, MoviePlayer {
    private static final String TAG = MediaTimerPlayer.class.getName();

    /**
     * Given to the holder and to all three workers, so a Throwable that any of them catches
     * becomes a MOVIE_PLAYER_ERROR dispatch plus an onError callback through reportError.
     */
    private final Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler(){
        @Override
        public final void uncaughtException(Thread thread, Throwable throwable){
            reportError(new ChainedException("Uncaught exception", throwable));
        }
    };

    /**
     * Assigned by prepare and sent with every dispatched error; it is null until prepare runs.
     */
    @NonNull
    CacheEntry dataSource;

    final ConfigResponse.PlaybackSettings settings;

    final MainThreadHolder holder = new MainThreadHolder(new PlayerState2(), exceptionHandler);

    final MediaExtractorThread parser;
    final MediaCodecAudioDecoder audioRenderer;
    final MediaCodecVideoDecoder videoRenderer;

    final EventDispatcher errorReporter;

    /** Duration reported by the extractor once the source is parsed; -1 until then. */
    private int duration = -1;

    MediaTimerPlayer(@NonNull ConfigResponse.PlaybackSettings settings, EventDispatcher errorReporter, AdCacheStore cacheStore){
        this.settings = settings;
        this.errorReporter = errorReporter;

        // Receives extractor errors. Only recoverable types reach errorReporter, but the client's
        // error listener, if set, is told on the main thread for every type.
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public final void onError(final AdErrorType errorType){
                holder.addObserver(new Callback<PlayerState2>() {
                    @Override
                    public final void call(PlayerState2 state) {
                        if (errorType.recoverable) {
                            MediaTimerPlayer.this.errorReporter.dispatch(dataSource, errorType);
                        }
                        if (state.errorListener != null) {
                            state.errorListener.onError(MediaTimerPlayer.this, new ChainedException("Fatal network or parser error " + errorType, null));
                        }
                    }
                });

            }
        };
        parser = new MediaExtractorThread(this.exceptionHandler, cacheStore, errorListener);
        audioRenderer = new MediaCodecAudioDecoder(this.exceptionHandler, parser);
        videoRenderer = new MediaCodecVideoDecoder(this.exceptionHandler, parser);

        // addObserver posts to this handler, so every holder callback in this class runs on the
        // main thread.
        holder.handler = new Handler(Looper.getMainLooper());
    }


    @Override
    public final void prepare(@Nullable CacheEntry dataSource, @NonNull final Surface surface) throws ChainedException {
        this.dataSource = dataSource;
        try {
            parser.open();
            audioRenderer.open();
            videoRenderer.open();

            final Runnable onReady = runWhenBothReady(holder, new Callback<PlayerState2>() {
                @Override
                public final void call(PlayerState2 state) {
                    if (state.preparedListener != null) {
                        state.preparedListener.onPrepared(MediaTimerPlayer.this);
                    }
                }
            });
            parser.enqueueAction(new ExtractorSetup(parser, this.dataSource, new MediaExtractorThread.FormatCallback() {
                @Override
                public final void onFormatDetected(int duration, MediaFormat videoFormat, MediaFormat audioFormat){
                    // Written from the extractor's callback before decoder setup and passed to
                    // every render tick in onTimeUpdate; it stays -1 until this point.
                    MediaTimerPlayer.this.duration = duration;
                    if (videoFormat != null) {
                        videoRenderer.enqueueAction(new ConfigureCallback(
                                videoRenderer, videoFormat, exceptionConsumer, surface, onReady));
                    } else {
                        onReady.run();
                    }
                    if (audioFormat != null) {
                        audioRenderer.enqueueAction(new AudioDecoderSetupTask(
                                audioRenderer, audioFormat, exceptionConsumer, onReady));
                    } else {
                        onReady.run();
                    }
                }
            }));
        }catch(Throwable t){
            // Failures while opening or enqueueing go to reportError instead of leaving this
            // method.
            reportError(new ChainedException("Prepare failed", t));
        }
    }

    /**
     * Must be called on the main thread. The animator change itself is posted through the holder,
     * so it runs after any callback posted earlier.
     */
    @Override
    public final void start() {
        // start animator, from the holder thread
        MainThreadHolder.assertMainThread();
        holder.addObserver(new Callback<PlayerState2>() {
            @Override
            public final void call(PlayerState2 state) {
                // paused is cleared in every case. While a seek is in progress the seek callback
                // restarts playback; while stalled, nothing starts here; stall recovery calls
                // start instead.
                state.paused = false;
                if (!state.seeking && !state.stalled) {
                    if (state.animator != null) {
                        stopAnimator(state);
                    }
                    state.animator = new TimeAnimator();
                    state.animator.setTimeListener(MediaTimerPlayer.this);
                    state.animator.start();
                    if (state.audioEnabled) {
                        startAudioIfNeeded();
                    }
                }
            }
        });
    }

    /**
     * A user pause: pauseInternal(false, ...) sets paused, which stops seek completion and stall
     * recovery from restarting playback. It must run on the main thread.
     */
    @Override
    public final void pause(){
        pauseInternal(false, new EmptyRunnable());
    }

    /**
     * wasPlaying is sampled on the calling thread before anything is posted. On the main thread
     * the player marks seeking and pauses without touching the user's paused flag. Once both
     * decoders confirm, a SeekCallback on the extractor gets two hooks: one flushes both decoders
     * and reports to the extractor's seekDone after both finish, and the other resumes both
     * decoders and posts seekCallback after both.
     */
    @Override
    public final void seekTo(final int positionMsec, final Runnable onSeekDone) throws ChainedException {
        final boolean wasPlaying = isPlaying();
        // Converts milliseconds to microseconds in long arithmetic; 1500 ms becomes 1,500,000 us.
        final long timeUs = positionMsec * 1000L;
        final Callback<PlayerState2> seekCallback = new Callback<PlayerState2>() {
            @Override
            public final void call(PlayerState2 state) {
                state.seeking = false;
                if (state.seekCompleteListener != null) {
                    state.seekCompleteListener.onSeekComplete(MediaTimerPlayer.this);
                }
                onSeekDone.run();
                // Playback restarts only if it was running when seekTo was called and the user has
                // not paused since. Calling start() here passes its main-thread check because this
                // callback is posted through the holder.
                if (!state.paused && wasPlaying) {
                    start();
                }
            }
        };
        holder.addObserver(new Callback<PlayerState2>() {
            @Override
            public final void call(PlayerState2 state) {
                state.seeking = true;
                // pauseInternal asserts the main thread, which holds because this callback is
                // posted through the holder.
                pauseInternal(true, new Action() {
                    @Override
                    public final void execute() {
                        parser.enqueueAction(new SeekCallback(parser, timeUs, new Action() {
                            @Override
                            final void execute() {
                                Runnable onReady = runWhenBothReady(holder, seekCallback);
                                audioRenderer.enqueueAction(new AudioDecoderRunTask(audioRenderer, onReady));
                                videoRenderer.enqueueTask(onReady);
                            }
                        }, new MediaExtractorThread.ExtractorAction() {
                            @Override
                            public final void withExtractor(Callback<AdHolder> seekDone) {
                                // This join reports through the extractor's own addObserver rather
                                // than through the holder.
                                Runnable onReady = runWhenBothReady(parser, seekDone);
                                audioRenderer.enqueueAction(new AudioDecoderFlushTask(audioRenderer, onReady));
                                videoRenderer.enqueueAction(new FlushCallback(videoRenderer, onReady, positionMsec));
                            }
                        }));
                    }
                });
            }
        });
    }

    @Override
    public final void setSoundEnabled(final boolean enable) {
        holder.addObserver(new Callback<PlayerState2>() {
            @Override
            public final void call(PlayerState2 state) {
                state.audioEnabled = enable;
                // Enabling starts output only while the animator runs; if it is stopped, a later
                // start() sees audioEnabled and starts output then.
                if (enable) {
                    if (state.audioEnabled) {
                        startAudioIfNeeded();
                    }
                } else {
                    audioRenderer.enqueueTask(new EmptyRunnable());
                }
            }
        });
    }

    /**
     * Releases the media player
     */
    @Override
    public final void release() {
        try {
            // Each of the three async closes ends in countDown. The third one raises doneCount to
            // 3 and wakes the caller, which blocks here for at most 5000 ms.
            final Object lock = new Object();
            final AtomicInteger doneCount = new AtomicInteger(0);
            // we want to release all the three in parallel
            final int asyncCallCount = 3;
            Action countDown = new Action() {
                @Override
                final void execute() {
                    synchronized (lock) {
                        if (doneCount.incrementAndGet() >= asyncCallCount) {
                            lock.notify();
                        }
                    }
                }
            };
            audioRenderer.closeAsync(new AudioDecoderReleaseTask(audioRenderer, countDown));
            videoRenderer.closeAsync(new CodecReleaseCallback(videoRenderer, countDown));
            parser.closeAsync(new ReleaseCallback(parser, countDown));
            // The count is checked while holding the lock, and countDown also takes the lock, so a
            // close that finished before this point is seen and no notify can fall between the
            // check and the wait.
            synchronized (lock) {
                // if the values are still different, we have not finished the calls
                if (doneCount.get() < asyncCallCount) {
                    try {
                        // wait for at most 5 seconds for the count down to reach the number of calls
                        lock.wait(5000);
                    } catch (InterruptedException e) {
                        // ignore, we've waited for the timeout
                    }
                }
            }
            // The synchronous closes run whether the wait ended by notify, timeout or interrupt.
            audioRenderer.close();
            videoRenderer.close();
            parser.close();
        }catch(Throwable t){
            reportError(new ChainedException("release error", t));
        }
    }

    @Override
    public final boolean isPlaying() {
        // Reads the animator field directly instead of through a posted callback, so the answer
        // reflects the moment of the call.
        TimeAnimator animator = holder.state.animator;
        if (animator != null && animator.isRunning()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int getCurrentPosition() {
        return (int) videoRenderer.holder.currentPositionMs;
    }

    @Override
    public final int getDuration() {
        return duration;
    }

    @Override
    public final void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        // Each setter requires the main thread and writes straight into the state that posted
        // callbacks read, so a listener set later still applies to callbacks already queued.
        MainThreadHolder.assertMainThread();
        holder.state.preparedListener = onPreparedListener;
    }

    @Override
    public final void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        MainThreadHolder.assertMainThread();
        holder.state.completionListener = onCompletionListener;
    }

    @Override
    public final void setOnSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener) {
        MainThreadHolder.assertMainThread();
        holder.state.seekCompleteListener = onSeekCompleteListener;
    }

    @Override
    public final void setOnErrorListener(OnErrorListener onErrorListener) {
        MainThreadHolder.assertMainThread();
        holder.state.errorListener = onErrorListener;
    }

    @Override
    public final void setOnMovieStallListener(OnMovieStallListener onMovieStallListener) {
        MainThreadHolder.assertMainThread();
        holder.state.movieStallListener = onMovieStallListener;
    }

    /**
     * Called for each animator frame, and each call enqueues one RenderCallback carrying the total
     * elapsed ms and the duration. Any result ends the animator, and only a completed result
     * notifies the completion listener. A progress report starts stall handling: playback pauses
     * for seeking, the stall listener fires, and the extractor seeks toward a buffering target.
     */
    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalMsec, long deltaMsec) {
        MainThreadHolder.assertMainThread();

        videoRenderer.enqueueAction(new RenderCallback(videoRenderer,
                totalMsec,
                new MediaCodecVideoDecoder.ResultCallback() {
                    @Override
                    public final void onResult(final boolean completed) {
                        holder.addObserver(new Callback<PlayerState2>() {
                            @Override
                            public final void call(PlayerState2 state) {
                                stopAnimator(state);
                                if (completed) {
                                    if (state.completionListener != null) {
                                        state.completionListener.onCompletion(MediaTimerPlayer.this);
                                    }
                                }
                            }
                        });
                    }
                },
                duration,
                new ProgressListener() {
                    @Override
                    public final void onProgress(long playPosUs) {
                        // The buffering target is the play position plus timeoutMs; with the
                        // default 2000 ms at 3,000,000 us it is 5,000,000 us.
                        final long bufferingPosUs = playPosUs + (settings.timeoutMs * 1000L);
                        holder.addObserver(new Callback<PlayerState2>() {
                            @Override
                            public final void call(PlayerState2 state) {
                                // stalled blocks start() until recovery succeeds, and
                                // pauseInternal(true) keeps the user's paused flag.
                                state.stalled = true;
                                pauseInternal(true, new EmptyRunnable());
                                if (state.movieStallListener != null) {
                                    state.movieStallListener.onMovieStall(MediaTimerPlayer.this);
                                }

                                parser.enqueueAction(new SeekWithCallback(parser, new LoadCallback() {
                                    @Override
                                    public final void onSuccess() {
                                        Runnable onSuccessReady = runWhenBothReady(holder, new Callback<PlayerState2>() {
                                            @Override
                                            public final void call(PlayerState2 state) {
                                                // stalled is cleared before start() because start
                                                // skips creating the animator while it is set; a
                                                // user pause made during the stall still wins.
                                                state.stalled = false;
                                                if (state.movieStallListener != null) {
                                                    state.movieStallListener.onMovieStallResume(MediaTimerPlayer.this);
                                                }
                                                if (!state.paused) {
                                                    start();
                                                }
                                            }
                                        });
                                        audioRenderer.enqueueAction(new AudioDecoderRunTask(audioRenderer, onSuccessReady));
                                        videoRenderer.enqueueTask(onSuccessReady);
                                    }
                                    @Override
                                    public final void onFailure() {
                                        // Decoders are still resumed with the same two-count as
                                        // onSuccess; only the main-thread callback is empty.
                                        Runnable onSuccessReady = runWhenBothReady(holder, new Callback<PlayerState2>() {
                                            @Override
                                            public void call(PlayerState2 state) {
                                                // In case of failure, don't call listeners nor animator.
                                            }
                                        });
                                        audioRenderer.enqueueAction(new AudioDecoderRunTask(audioRenderer, onSuccessReady));
                                        videoRenderer.enqueueTask(onSuccessReady);
                                    }
                                }, bufferingPosUs));
                            }
                        });
                    }
                }));
    }

    /**
     * Ends and clears the animator so that isPlaying turns false and start builds a fresh one; it
     * does nothing when no animator exists.
     */
    static void stopAnimator(PlayerState2 state) {
        if (state.animator != null){
            state.animator.end();
            state.animator = null;
        }
    }

    /**
     * Stops the animator at once, then has the video decoder sync its position and the audio
     * worker run onReady. onPaused runs on the main thread after both have called onReady.
     */
    private void pauseInternal(final boolean forSeeking, final Runnable onPaused) {
        MainThreadHolder.assertMainThread();
        stopAnimator(holder.state);
        // A user pause sets paused, and a pause for seeking or stalling keeps it as it was. So
        // paused false with forSeeking true stays false, and forSeeking false always gives true.
        holder.state.paused = holder.state.paused || !forSeeking;
        Runnable onReady = MediaTimerPlayer.runWhenBothReady(holder, new Callback<PlayerState2>() {
            @Override
            public final void call(PlayerState2 state){
                onPaused.run();
            }
        });
        videoRenderer.enqueueAction(new SyncPositionCallback(videoRenderer, onReady));
        audioRenderer.enqueueTask(onReady);
    }

    private void startAudioIfNeeded() {
        if (isPlaying()) {
            audioRenderer.enqueueAction(new AudioOutputStartTask(audioRenderer));
        }
    }

    /**
     * Passed to the decoder setup tasks in prepare so their exceptions reach reportError. As a
     * field, it is initialized before the constructor body runs.
     */
    private final Callback<ChainedException> exceptionConsumer = new Callback<ChainedException>() {
        @Override
        public final void call(ChainedException e){
            reportError(e);
        }
    };

    /**
     * The errorReporter dispatch happens at once on the calling thread; the client's error
     * listener is called later on the main thread.
     */
    private void reportError(final ChainedException e) {
        errorReporter.dispatch(dataSource, AdErrorType.MOVIE_PLAYER_ERROR);
        holder.addObserver(new Callback<PlayerState2>() {
            @Override
            public final void call(PlayerState2 state) {
                if (state.errorListener != null) {
                    state.errorListener.onError(MediaTimerPlayer.this, e);
                }
            }
        });
    }

    // Returns a runnable that delivers the callback on the second call only.
    static <T> Runnable runWhenBothReady(
            final Observable<T> observable, final Callback<T> callback) {
        // Atomic because the two calls may come from different workers. A third or later call
        // takes the count below 0 and posts nothing.
        final AtomicInteger doneCount = new AtomicInteger(2);
        return new Action() {
            @Override
            public final void execute() {
                if (doneCount.decrementAndGet() == 0) {
                    observable.addObserver(callback);
                }
            }
        };
    }
}
