/*
 * Contract for a player that renders a CacheEntry onto a Surface. It offers start, pause, seek,
 * sound and release controls and position and duration queries in milliseconds. Separate listener
 * interfaces, each with its own setter, report prepared, completion, seek completion, error and
 * stall events.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.view.Surface;

/**
 * Playback of a cached file onto a Surface. seekTo calls onComplete once the seek ends. prepare
 * and seekTo report failure as ChainedException.
 */
interface MoviePlayer {
    void prepare(@NonNull CacheEntry file, @NonNull Surface s) throws ChainedException;
    void start();
    void pause();
    void seekTo(int milliSeconds, Runnable onComplete) throws ChainedException;
    void setSoundEnabled(boolean enabled);
    
    void release();
    
    boolean isPlaying();
    int getCurrentPosition();
    int getDuration();
    
    interface OnPreparedListener {
        void onPrepared(MoviePlayer player);
    }
    
    interface OnCompletionListener {
        void onCompletion(MoviePlayer player);
    }
    
    interface OnSeekCompleteListener {
        void onSeekComplete(MoviePlayer player);
    }
    
    interface OnErrorListener {
        boolean onError(MoviePlayer player, ChainedException e);
    }

    /**
     * Stall callbacks come as a pair: one when playback stalls and one when it resumes.
     */
    interface OnMovieStallListener {
        void onMovieStall(MoviePlayer player);
        void onMovieStallResume(MoviePlayer player);
    }
    
    void setOnPreparedListener(OnPreparedListener l);
    void setOnCompletionListener(OnCompletionListener l);
    void setOnSeekCompleteListener(OnSeekCompleteListener l);
    void setOnErrorListener(OnErrorListener l);
    void setOnMovieStallListener(OnMovieStallListener l);
}
