/*
 * Starts an app through AirRuntime.startApp and calls the Extension's functions by name. The tests
 * check the window's keep-screen-on flag, and the events sent for the advertising ID, the
 * notification setting and the push token. Only the advertising-ID result arrives later, so that
 * test waits for it.
 */
package com.solnovik.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.adobe.fre.AirRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {
    private static final String EXT = Extension.class.getName();
    private AirRuntime air;

    @Before
    public void start() throws Exception {
        air = new AirRuntime(AirRuntime.startApp());
    }

    private boolean keepsScreenOn() {
        // Masks the window flags so that only the keep-screen-on bit decides the result.
        return (air.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void keepScreenFlagIsSetAndClearedAndAWrongTypeLeavesIt() throws Exception {
        assertNull(air.call(EXT, "SetKeepScreenFlag", true));
        assertTrue(keepsScreenOn());
        air.call(EXT, "SetKeepScreenFlag", false);
        assertFalse(keepsScreenOn());
        // A string instead of a boolean leaves the flag as the previous call left it, which here
        // is cleared.
        air.call(EXT, "SetKeepScreenFlag", "true");
        assertFalse(keepsScreenOn());
    }

    @Test
    public void advertisingIdFailsWherePlayServicesIsAbsent() throws Exception {
        assertNull(air.call(EXT, "GetAdvertisingId"));
        // Polls every 50 ms for up to 5 s and stops as soon as any event appears, because the
        // result comes back later.
        for (int waited = 0; air.events.isEmpty() && waited < 5000; waited += 50) {
            air.waitFor(50);
        }
        assertEquals(Collections.singletonList("ADVERTISING_ID_FAIL "), air.events);
    }

    @Test
    public void pushEnableReportsTheNotificationSetting() throws Exception {
        assertNull(air.call(EXT, "GetPushEnable"));
        assertEquals(Collections.singletonList("PUSH_ENABLE true"), air.events);
    }

    @Test
    public void pushTokenIsTheSenderFromTheManifestsMetaData() throws Exception {
        air.call(EXT, "GetPushToken");
        assertEquals(1, air.events.size());
        // The token is the fixed sender ID, a colon, and at least 16 word or hyphen characters.
        assertTrue(air.events.get(0).matches("TOKEN_SUCCESS 100000000000:[\\w-]{16,}"));
    }
}
