package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player on the MP4 sample. Robolectric's MediaCodec passes the samples through, so the
 * decoders, the extractor thread and the animator-driven rendering run as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTimerPlayerTest {
    private final List<String> events = new ArrayList<>();
    private MediaTimerPlayer player;
    private Surface surface;

    @Before
    public void setUp() throws Exception {
        FileStorage storage = new FileStorage(RuntimeEnvironment.getApplication(), null);
        storage.clearAll();
        byte[] sample;
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            sample = in.readAllBytes();
        }
        CacheEntry entry = Mp4DemuxerTest.store(storage, "player", sample);
        player = new MediaTimerPlayer(new ConfigResponse.PlaybackSettings(), new EventDispatcher(), storage);
        player.setOnPreparedListener(new MoviePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MoviePlayer p) {
                events.add("prepared");
            }
        });
        player.setOnSeekCompleteListener(new MoviePlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MoviePlayer p) {
                events.add("seeked");
            }
        });
        player.setOnCompletionListener(new MoviePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MoviePlayer p) {
                events.add("completed");
            }
        });
        player.setOnErrorListener(new MoviePlayer.OnErrorListener() {
            @Override
            public boolean onError(MoviePlayer p, ChainedException e) {
                events.add("error " + e);
                return true;
            }
        });
        surface = new Surface(new SurfaceTexture(0));
        player.prepare(entry, surface);
    }

    @After
    public void tearDown() {
        player.release();
    }

    /**
     * Lets the worker threads and the main looper run until the event has come; the main looper's
     * clock moves on only while playing, where the animator's frames need it.
     */
    private void awaitEvent(String event, boolean playing) throws InterruptedException {
        for (int i = 0; i < 1000 && !events.contains(event); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(playing ? 10 : 0));
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    /** Asks isPlaying on the main looper after what is queued there: start() posts its work. */
    private boolean isPlayingOnMainLooper() {
        final boolean[] playing = {false};
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                playing[0] = player.isPlaying();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return playing[0];
    }

    @Test
    public void prepareSeekPlayPauseAndComplete() throws Exception {
        awaitEvent("prepared", false);
        assertEquals(2000, player.getDuration());
        assertFalse(player.isPlaying());

        // The view seeks to its saved position before each start.
        player.seekTo(0, new EmptyRunnable());
        awaitEvent("seeked", false);
        player.start();
        assertTrue(isPlayingOnMainLooper());

        // After a pause and a start, the stalls on the way (the decoders run on real threads, the
        // animator on the looper's clock) still resume playback up to the end.
        player.pause();
        assertFalse(player.isPlaying());
        player.start();

        awaitEvent("completed", true);
        assertFalse(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("[prepared, seeked, completed]", events.toString());
    }

    @Test
    public void seekDecodesFromTheKeyFrameUpToThePosition() throws Exception {
        awaitEvent("prepared", false);
        player.seekTo(1500, new EmptyRunnable());
        awaitEvent("seeked", false);
        assertEquals(1500, player.getCurrentPosition());
        assertEquals(2000, player.getDuration());
        assertFalse(player.isPlaying());
    }
}
