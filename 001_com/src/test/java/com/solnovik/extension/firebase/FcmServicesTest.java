/*
 * Delivers Firebase intents to FcmMessagingService and FcmInstanceIDService, then checks posted
 * notifications, runtime events and log output. Whether a message reaches the app depends on the
 * Extension's static context and activity. start() clears both and starts a new app, so each test
 * sets up only the state it calls for. The shadow NotificationManager records what the service
 * posted.
 */
package com.solnovik.extension.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.AirRuntime;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solnovik.extension.Extension;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FcmServicesTest {
    private static final String EXT = Extension.class.getName();
    private AirRuntime air;
    private ShadowNotificationManager notifications;

    @Before
    public void start() throws Exception {
        // The extension's statics outlive a test; a new app starts with neither.
        Extension.context = null;
        Extension.activity = null;
        air = new AirRuntime(AirRuntime.startApp());
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds a messaging intent with title, message, type and scheme extras, then runs the service
     * through create and one startCommand.
     */
    private void deliver(String type) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Hello").putExtra("message", "A new stage").putExtra("type", type)
                .putExtra("scheme", "calmedex");
        Robolectric.buildService(FcmMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void messageWithContextAndActivityIsPostedAndSentToTheApp() throws Exception {
        // This call is what sets up the extension for this test, so the message below finds both a
        // context and an activity.
        air.call(EXT, "SetKeepScreenFlag", true);
        deliver("3");
        assertEquals(Collections.singletonList(
                "COMING_FROM_NOTIFICATION {\"title\":\"Hello\",\"message\":\"A new stage\"}"), air.events);
        // The numeric type "3" becomes the notification's ID.
        Notification notification = notifications.getNotification(3);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new stage", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Tapping the notification opens this app's activity class.
        assertEquals(air.activity.getClass().getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageWithoutContextOpensTheSchemeAndANonNumericTypeIsId0() {
        deliver("news");
        // With no context, the content intent opens the scheme as a browsable URL, and the
        // non-numeric type gives ID 0.
        Intent open = shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent();
        assertEquals("calmedex://", open.getDataString());
        assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(1, notifications.size());
    }

    @Test
    public void messageWithContextButNoActivityIsDropped() throws Exception {
        // Creates only the extension's context, with no activity; the message then posts nothing
        // and sends no event.
        air.context(EXT);
        deliver("3");
        assertEquals(0, notifications.size());
        assertTrue(air.events.isEmpty());
    }

    @Test
    public void instanceIdServiceLogsTheRefreshedToken() {
        Robolectric.buildService(FcmInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // The service logs the refreshed token under the CS_FIIDS tag as its first message.
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(),
                ShadowLog.getLogsForTag("CS_FIIDS").get(0).msg);
    }
}
