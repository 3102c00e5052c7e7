/*
 * Runs the AR extension's functions by name through an AirRuntime wrapped around a Robolectric
 * activity, then checks their return values and the event strings the runtime records. Each test
 * gets a new runtime from start(). Several tests set air.granting first so that permission or
 * consent requests are refused. The helpers read that same runtime: assertStatuses calls the three
 * status functions, last returns the newest event, displayNames lists the current displays, and
 * awaitEvent polls for events that come from other threads.
 */
package com.solnovik.SmartARNativeExtension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;

import com.adobe.fre.AirRuntime;
import com.adobe.fre.FREByteArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartARNativeExtensionTest {
    /**
     * The extension's fully qualified class name, passed as the first argument of every air.call.
     */
    private static final String EXT = SmartARNativeExtension.class.getName();
    /**
     * The three status functions, which take no arguments; assertStatuses expects each to return
     * an AuthorizationStatus ordinal.
     */
    private static final List<String> STATUSES = Arrays.asList("getCameraPermissionStatusAR",
            "getCameraRollPermissionStatusAR", "getRecordAudioPermissionStatusAR");
    private AirRuntime air;

    @Before
    public void start() {
        // setup() takes the Robolectric activity through create, start and resume before the
        // runtime wraps it.
        air = new AirRuntime(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void createARReportsTheExpiredLicence() throws Exception {
        // createAR gives null and records exactly one event, which names the expired licence.
        assertNull(air.call(EXT, "createAR"));
        assertEquals(Collections.singletonList("log_event sarCoreCreateFailed ERROR_EXPIRED_LICENSE"), air.events);
    }

    @Test
    public void initARFillsTheCameraSetup() throws Exception {
        FREByteArray setup = (FREByteArray) air.call(EXT, "initAR");
        // The bytes are read only between acquire and release, and they are viewed in native order
        // so the ints come out as written.
        setup.acquire();
        IntBuffer ints = setup.getBytes().order(ByteOrder.nativeOrder()).asIntBuffer();
        // Five ints come back, but only the first two are checked.
        assertEquals(5, ints.remaining());
        assertEquals(640, ints.get(0));
        assertEquals(480, ints.get(1));
        setup.release();
        assertEquals(Collections.singletonList("ready_ar_event "), air.events);
    }

    @Test
    public void behindTheLicenceCheckTheCoreFunctionsReturnNull() throws Exception {
        air.call(EXT, "createAR");
        // createAR's own event is cleared, so the empty-events check below covers only the calls
        // in the loop.
        air.events.clear();
        Object[][] calls = {{"startAR"}, {"renderAR"}, {"pauseAR"}, {"resumeAR"}, {"finishAR"}, {"exit"},
                {"addTargetAR", 1}, {"removeTargetAR", 1}, {"startAppearanceAR", 1}, {"resetRecognizerAR"},
                {"toggleRecognizerAR", true}, {"changeCameraAR"}, {"unprojectAR", 1, 5000, 5000},
                {"captureRequestAR"}, {"getCaptureAR"}, {"saveAR"}, {"requestPermissionAR", true},
                {STATUSES.get(0)}, {STATUSES.get(1)}, {STATUSES.get(2)}};
        for (Object[] call : calls) {
            // copyOfRange passes everything after the name as arguments, and one-element rows pass
            // an empty array; the function name is the failure message.
            assertNull((String) call[0], air.call(EXT, (String) call[0], Arrays.copyOfRange(call, 1, call.length)));
        }
        assertEquals(Collections.emptyList(), air.events);
        // Neither finishAR nor exit finished the activity here.
        assertFalse(air.activity.isFinishing());
    }

    @Test
    public void aFirstRequestGrantedSendsTheInductionEvent() throws Exception {
        // No request has been made yet, so all three statuses are NotCheck.
        assertStatuses(ARManager.AuthorizationStatus.NotCheck);
        air.call(EXT, "requestPermissionAR", true);
        assertEquals("result_requested_permissions_induction_permission_event ", last());
        assertStatuses(ARManager.AuthorizationStatus.Authorized);
    }

    @Test
    public void aRefusalIsDeniedAndThenExplainedSoTheNextRequestSendsFalse() throws Exception {
        // With granting off, the first request still sends the induction event, but the statuses
        // become Denied, and a second request sends false.
        air.granting = false;
        air.call(EXT, "requestPermissionAR", true);
        assertEquals("result_requested_permissions_induction_permission_event ", last());
        assertStatuses(ARManager.AuthorizationStatus.Denied);
        air.call(EXT, "requestPermissionAR", true);
        assertEquals("result_requested_permissions_event false", last());
    }

    @Test
    public void aRequestWithEverythingGrantedSendsTrueWithoutAsking() throws Exception {
        // All three permissions are granted up front, so the request, made with false, produces
        // only one "true" result event.
        shadowOf(air.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        air.call(EXT, "requestPermissionAR", false);
        assertEquals(Collections.singletonList("result_requested_permissions_event true"), air.events);
    }

    @Test
    public void openPermissionAROpensTheAppsSettings() throws Exception {
        air.call(EXT, "openPermissionAR");
        // shown holds the intents the runtime was asked to show; the first one targets this
        // package's details page as "package:<name>".
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, air.shown.get(0).getAction());
        assertEquals("package:" + air.activity.getPackageName(), air.shown.get(0).getDataString());
    }

    @Test
    public void aRecordingMirrorsTheScreenAndWritesAFile() throws Exception {
        assertTrue(air.call(EXT, "isSupportedScreenRecord").getAsBool());
        air.call(EXT, "setupScreenRecord");
        assertEquals(Collections.singletonList("setuped_screen_recording_event "), air.events);
        air.call(EXT, "startScreenRecord");
        // While recording is running, a display named ScreenRecorder exists; after stop it must be
        // gone again.
        assertTrue(displayNames().contains("ScreenRecorder"));
        // Gives the recorder 300 ms before it is stopped.
        air.waitFor(300);
        air.call(EXT, "stopScreenRecord");

        // The stop event arrives from the recorder's threads, so it is polled for; the event's
        // level is the written file's path.
        File file = new File(awaitEvent("stoped_screen_recording_event"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "CalmedexAR"), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4"));
        assertTrue(file.length() > 0);
        assertFalse(displayNames().contains("ScreenRecorder"));
    }

    @Test
    public void aRefusedConsentCancelsTheSetup() throws Exception {
        air.granting = false;
        air.call(EXT, "setupScreenRecord");
        assertEquals(Collections.singletonList("canceled_screen_recording_event "), air.events);
    }

    @Test
    public void shareScreenRecordOffersTheFile() throws Exception {
        air.call(EXT, "shareScreenRecord", "/sdcard/Movies/CalmedexAR/a.mp4", "My AR video");
        Intent chooser = air.shown.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, which carries the type, the file URI
        // and the subject.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/avc", send.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/Movies/CalmedexAR/a.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("My AR video", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private void assertStatuses(ARManager.AuthorizationStatus status) throws Exception {
        for (String function : STATUSES) {
            // The function name is the failure message, so a mismatch shows which status call was
            // wrong.
            assertEquals(function, status.ordinal(), air.call(EXT, function).getAsInt());
        }
    }

    private String last() {
        // Fails with an index error when no event has been recorded.
        return air.events.get(air.events.size() - 1);
    }

    private List<String> displayNames() {
        List<String> names = new ArrayList<>();
        for (Display display : air.activity.getSystemService(DisplayManager.class).getDisplays()) {
            names.add(display.getName());
        }
        return names;
    }

    /** The level of the first event of that code, waited for up to 5 s (the recorder ends on its threads). */
    private String awaitEvent(String code) throws InterruptedException {
        // Checks every 50 ms, 100 times (0 through 4950), before failing.
        for (int waited = 0; waited < 5000; waited += 50) {
            // Takes a snapshot array so that events added by other threads during the scan cannot
            // disturb the loop.
            for (String event : air.events.toArray(new String[0])) {
                if (event.startsWith(code + " ")) {
                    // Drops the code and one space; for example, "stoped_screen_recording_event
                    // /m/a.mp4" gives "/m/a.mp4".
                    return event.substring(code.length() + 1);
                }
            }
            air.waitFor(50);
        }
        // The failure lists every event seen, to show what arrived instead.
        throw new AssertionError("no " + code + " in " + air.events);
    }
}
