/*
 * Drives SoundPoolExt through init, load, play, volume, stop and unload, checking the events that
 * load sends and the values each call returns. A second test checks that calls made before init,
 * and calls with wrongly typed arguments, return null.
 */
package com.solnovik.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioManager;

import com.adobe.fre.AirRuntime;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundPoolExtTest {
    private static final String EXT = SoundPoolExt.class.getName();
    /**
     * Each test gets a fresh directory, which is deleted afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private AirRuntime air;

    @Before
    public void start() {
        air = new AirRuntime(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void loadPlayVolumeStopUnload() throws Exception {
        File sound = folder.newFile("click.wav");
        // The file holds 64 zero bytes, and the test expects a load-completed event for it.
        Files.write(sound.toPath(), new byte[64]);
        assertNull(air.call(EXT, "init"));
        // init switches the activity's volume keys to the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, air.activity.getVolumeControlStream());

        int id = air.call(EXT, "load", sound.getPath()).getAsInt();
        // This path is never created, so its load must send SOUND_LOAD_FAILED with the id it
        // returned.
        int missing = air.call(EXT, "load", new File(folder.getRoot(), "none.wav").getPath()).getAsInt();
        // The events come in call order, and each ends with the id that its load returned.
        assertEquals(Arrays.asList("SOUND_LOAD_COMPLETED " + id, "SOUND_LOAD_FAILED " + missing), air.events);

        assertTrue(air.call(EXT, "play", id, 1.0, 0.5, 0, 1.0).getAsInt() > 0);
        assertNull(air.call(EXT, "volume", 1, 0.3, 0.3));
        assertNull(air.call(EXT, "stop", 1));
        assertTrue(air.call(EXT, "unload", id).getAsBool());
    }

    @Test
    public void callsBeforeInitAndWrongTypesReturnNull() throws Exception {
        // Before init, both play and load return null.
        assertNull(air.call(EXT, "play", 1, 1.0, 1.0, 0, 1.0));
        assertNull(air.call(EXT, "load", "x.wav"));
        air.call(EXT, "init");
        // After init, a string where a number belongs ("1", "loud") still makes the call return
        // null.
        assertNull(air.call(EXT, "unload", "1"));
        assertNull(air.call(EXT, "play", 1, "loud", 1.0, 0, 1.0));
    }
}
