/*
 * Builds VideoAdView directly with a 1280x720 ad size and a cache entry named "video". The first
 * test measures the view with exact specs and reads the TextureView's layout params to check how
 * the surface is scaled and offset for a layout region. The second test registers media info with
 * ShadowMediaPlayer and then drives the main looper to read the duration and the playback
 * position.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The video view lays its surface out from the region of the ad's layout config, and plays. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdViewTest {

    /**
     * The region is given in video pixels of the 1280x720 ad size.
     */
    private static Ad.AdContent.Quad region(int x, int y, int width, int height) {
        Ad.AdContent.Quad quad = new Ad.AdContent.Quad();
        quad.x = x;
        quad.y = y;
        quad.width = width;
        quad.height = height;
        return quad;
    }

    /**
     * Measuring with EXACTLY specs runs the surface layout, so the returned params reflect the
     * given view size.
     */
    private static FrameLayout.LayoutParams measure(VideoAdView view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return (FrameLayout.LayoutParams) view.textureView.getLayoutParams();
    }

    @Test
    public void surfaceFollowsTheLayoutRegion() {
        VideoAdView view = new VideoAdView(RuntimeEnvironment.getApplication(), null, new EventDispatcher(),
                new AdSize(1280, 720), new CacheEntry("video", true), new ConfigResponse.PlaybackSettings(),
                null, false);
        // prepareSurface creates textureView, whose layout params measure reads.
        view.prepareSurface(null);

        // No region: the surface fills the view.
        FrameLayout.LayoutParams params = measure(view, 320, 180);
        assertEquals(320, params.width);
        assertEquals(180, params.height);
        assertEquals(0, params.leftMargin);

        // The region 640x360 at (320, 180) of the 1280x720 video fills a 320x180 view.
        view.setVideoLayout(region(320, 180, 640, 360));
        params = measure(view, 320, 180);
        assertEquals(640, params.width);
        assertEquals(360, params.height);
        assertEquals(-160, params.leftMargin);
        assertEquals(-90, params.topMargin);

        // An equal region changes nothing; a new view size rescales the surface.
        view.setVideoLayout(region(320, 180, 640, 360));
        // At 640x360 the scale is 640/640 = 1, so the surface is the full 1280 wide and is shifted
        // left by 320.
        params = measure(view, 640, 360);
        assertEquals(1280, params.width);
        assertEquals(-320, params.leftMargin);

        // Back to no region.
        view.setVideoLayout(null);
        // With no region the surface again matches the view: 640 wide, with no offset.
        params = measure(view, 640, 360);
        assertEquals(640, params.width);
        assertEquals(0, params.topMargin);
    }

    @Test
    public void thePlatformPlayerGivesTheLengthAndThePosition() {
        // Without the SDK's own player in the settings, the platform's player plays the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        CacheEntry file = new CacheEntry("video", true);
        file.setHeaders("video", true, 1);
        VideoAdView view = new VideoAdView(RuntimeEnvironment.getApplication(), null, new EventDispatcher(),
                new AdSize(1280, 720), file, new ConfigResponse.PlaybackSettings(), null, false);
        view.prepareSurface(null);
        // Reporting the surface as available starts the player, and idling the main looper
        // delivers the prepared callback that sets duration.
        view.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, view.duration);

        view.getPlayer().start();
        // Running 500 ms of main-looper time advances the shadow player's position to 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(500, view.getCurrentPosition());
    }
}
