/*
 * Turns each incoming Firebase data message into a system notification. When Extension.context is
 * null, tapping the notification opens a URI built from the message's scheme value. Otherwise it
 * reopens the recorded activity's class, and the title and message are also sent at once to the
 * runtime as a COMING_FROM_NOTIFICATION JSON event. The notification id comes from the type field.
 * On Android O and later the channel is created before posting.
 */
package com.solnovik.extension.firebase;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solnovik.extension.Extension;
import com.solnovik.extension.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class FcmMessagingService extends FirebaseMessagingService {
	private final String TAG = "CS_FMS";
    private static final String NOTIFICATION_CHANNEL_ID = "calmedex_notification_channel";

	// Overrides
	@Override
	public void onMessageReceived(RemoteMessage message) {
        // Uses a raw map, so each value is cast to String. The fields read are title, message,
        // type and scheme.
        Map data = message.getData();

        String title   = (String) data.get("title");
        // May be null, and unlike the title it is never given a default.
        String content = (String) data.get("message");

        // Defaults to 0 when type is absent or not an integer: "7" gives 7, while "abc" gives 0.
        // Messages with the same id replace each other's notification.
        int notificationID = 0;
        try {
            notificationID = Integer.parseInt((String) data.get("type"));
        } catch (Exception e) {
        }

        Intent intent = null;

        if (Extension.context == null) {
            String scheme = (String) data.get("scheme");

            try {
                intent = Intent.parseUri(scheme + "://", Intent.URI_INTENT_SCHEME);

                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector leaves an implicit intent that is matched by
                // its URI and the BROWSABLE category.
                intent.setComponent(null);
                intent.setSelector(null);
                // NEW_TASK is required to start an activity from a service context. setFlags also
                // replaces any flags parsed from the URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (URISyntaxException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            Activity activity = Extension.activity;

            // When a context exists but no activity has been recorded, the method returns and no
            // notification is posted.
            if (activity == null) return;

            intent = new Intent(this, activity.getClass());

            try {
                // Produces an object such as {"title":"Hi","message":"Body"}. A null field is
                // written as JSON null, because the title default is applied only further down.
                JSONStringer builder = new JSONStringer().object().key("title").value(title).key("message").value(content).endObject();

                Extension.context.dispatchStatusEventAsync("COMING_FROM_NOTIFICATION", builder.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                Extension.log(e.getMessage());
            }
        }

        // Applied after the JSON event, so the runtime may see null while the notification shows
        // an empty title.
        if (title == null) title = "";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

        if (intent != null) {
            // With request code 0 and FLAG_UPDATE_CURRENT, a matching earlier pending intent is
            // reused and its extras are updated rather than a new one being created.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Small monochrome icon.
        builder.setSmallIcon(R.drawable.notice);
        // Large color icon.
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(content);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setNumber(0);
        // Auto cancel when notification.
        builder.setAutoCancel(true);

        // The style wraps the builder, and style.build() builds from that same builder, so
        // settings added to the builder afterwards, such as the vibration pattern, still apply.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
        
        style.setBigContentTitle(title);
        style.bigText(content);

        // Disable vibration.
        builder.setVibrate(new long[] { 0, 0, 0, 0 });

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists is allowed. Settings such as vibration and lights
        // keep their first-created values, and on O and later these channel settings take the
        // place of the builder's sound, light and vibration choices.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Notifications", importance);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Builds through the style so that the big-text layout is part of the posted notification.
        notificationManager.notify(notificationID, style.build());
    }
}
