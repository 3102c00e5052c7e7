/*
 * Mutable playback state read and written by MediaTimerPlayer's main-thread callbacks: the current
 * animator, the paused, seeking and stalled flags that decide whether start may run, the sound
 * toggle and the client listeners.
 */
package com.elvovia.ad;

import android.animation.TimeAnimator;
import android.support.annotation.Nullable;

final class PlayerState2 {

    TimeAnimator animator;
    boolean paused = false;
    boolean audioEnabled;

    @Nullable
    MoviePlayer.OnPreparedListener preparedListener;
    @Nullable
    MoviePlayer.OnCompletionListener completionListener;
    @Nullable
    MoviePlayer.OnSeekCompleteListener seekCompleteListener;
    @Nullable
    MoviePlayer.OnErrorListener errorListener;
    @Nullable
    MoviePlayer.OnMovieStallListener movieStallListener;

    boolean stalled = false;
    public boolean seeking = false;
}
