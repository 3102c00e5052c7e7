/*
 * Links one TextureView's surface lifecycle to the player. When the texture becomes available it
 * wraps it in a Surface stored on the view and builds the player with the pending runnable. When
 * the texture is destroyed it resets the player state, but only if this listener's view is still
 * the current one, and it always posts the view's release to the main thread. Size changes and
 * frame updates are ignored.
 */
package com.elvovia.ad;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

final class SurfaceListener implements TextureView.SurfaceTextureListener {
    private final String tag = TextureView.SurfaceTextureListener.class.toString();
    final VideoAdView playback;
    final Runnable runnable;
    TextureView view;

    SurfaceListener(VideoAdView playback, Runnable runnable) {
        this.playback = playback;
        this.runnable = runnable;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            synchronized (playback.lock) {
                playback.surface = new Surface(surface);
            }
            VideoAdView.createPlayer(playback, runnable);
        } catch (Throwable e1) {
            ErrorReporter.reportError(e1);
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {

            // prepareSurface sets view right after construction. Comparing it with
            // playback.textureView keeps a stale listener from tearing down the player of a newer
            // view.
            final TextureView textureView = this.view;
            synchronized (playback.lock) {
                if (playback.textureView == textureView) {
                    playback.resetState();
                    playback.textureView = null;
                }
            }
            playback.mainHandler.post(new ReleaseAction(SurfaceListener.this, textureView));
        } catch (Throwable e1) {
            ErrorReporter.reportError(e1);
        }
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
