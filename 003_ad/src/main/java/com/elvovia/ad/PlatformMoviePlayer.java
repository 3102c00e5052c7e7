/*
 * Adapts android.media.MediaPlayer to MoviePlayer by forwarding each call. Listener setters wrap
 * the client's listener so that anything it throws goes to ErrorReporter instead of escaping from
 * the MediaPlayer callback. prepare points the player at a file path and the surface and prepares
 * asynchronously, so readiness arrives through the prepared listener. Stall events are not
 * supported.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class PlatformMoviePlayer implements MoviePlayer {
    private static final String TAG = PlatformMoviePlayer.class.getName();

    private final MediaPlayer player = new MediaPlayer();

    private OnErrorListener errorListener;

    PlatformMoviePlayer(){
        // Every info event is reported as unhandled by returning false.
        player.setOnInfoListener(new MediaPlayer.OnInfoListener(){
            @Override
            public final boolean onInfo(MediaPlayer mp, int what, int extra){
                return false;
            }
        });
    }

    /**
     * contentType is used as the file path, and the file is made readable by all users before
     * MediaPlayer opens it. setOnErrorListener must be called first, because an IOException calls
     * errorListener without a null check.
     */
    @Override
    public final void prepare(CacheEntry dataSource, @NonNull Surface surface) throws ChainedException {
        try {
            File f = new File(dataSource.contentType);
            f.setReadable(true, false);
            player.setDataSource(dataSource.contentType);
        }catch(IOException e){
            errorListener.onError(this, new ChainedException("Cannot open data source", e));
            return;
        }
        player.setSurface(surface);
        // Returns at once; the prepared listener signals when start may be called.
        player.prepareAsync();
    }

    @Override
    public final void start(){
        player.start();
    }

    @Override
    public final void pause() {
        player.pause();
    }

    /**
     * The callback runs right after the seek is requested, not when it finishes; the seek-complete
     * listener reports completion.
     */
    @Override
    public final void seekTo(int positionMsec, Runnable callback) {
        player.seekTo(positionMsec);
        callback.run();
    }

    @Override
    public final void setSoundEnabled(boolean enable) {
        // Full or zero volume, the same on both channels.
        float volume = enable ? 1.0f : 0f;
        player.setVolume(volume, volume);
    }

    /**
     * The surface is detached and the player reset before release frees it.
     */
    @Override
    public final void release() {
        player.setSurface(null);
        player.reset();
        player.release();
    }

    @Override
    public final boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public final int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public final int getDuration() {
        return player.getDuration();
    }

    @Override
    public final void setOnPreparedListener(final OnPreparedListener listener){
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public final void onPrepared(MediaPlayer mp) {
                // Errors thrown from callbacks are caught here,
                // and not crash the app.
                try {
                    listener.onPrepared(PlatformMoviePlayer.this);
                }catch(Throwable t){
                    ErrorReporter.reportError(t);
                }
            }
        });
    }

    @Override
    public final void setOnCompletionListener(final OnCompletionListener listener){
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mp) {
                try {
                    listener.onCompletion(PlatformMoviePlayer.this);
                }catch(Throwable t){
                    ErrorReporter.reportError(t);
                }
            }
        });
    }

    @Override
    public final void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public final void onSeekComplete(MediaPlayer mp) {
                try {
                    listener.onSeekComplete(PlatformMoviePlayer.this);
                }catch(Throwable t){
                    ErrorReporter.reportError(t);
                }
            }
        });
    }

    @Override
    public final void setOnErrorListener(final OnErrorListener listener) {
        this.errorListener = listener;

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                // Returns the listener's verdict. If the listener throws, false is returned and
                // MediaPlayer treats the error as unhandled, which leads it to call the completion
                // listener.
                try {
                    return listener.onError(PlatformMoviePlayer.this, new MediaPlayerError(what, extra));
                }catch(Throwable t){
                    ErrorReporter.reportError(t);
                }
                return false;
            }
        });
    }

    @Override
    public final void setOnMovieStallListener(OnMovieStallListener onMovieStallListener) {
        // does not support listening to stall events.
    }
}
