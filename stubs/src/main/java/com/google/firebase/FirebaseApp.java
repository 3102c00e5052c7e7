// Stand-in for Firebase's FirebaseApp (Firebase push is a server's service; the served versions lack
// what the code calls): the process's default app, made once from its options.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    /** The default app; made on the first call, kept after. Null when the options name no application id. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (options.applicationId == null || options.applicationId.isEmpty()) {
            return null;
        }
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(options);
        }
        return defaultApp;
    }

    /** The default app; IllegalStateException before initializeApp made it. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    /** The push sender id the app was initialised with. */
    public String getGcmSenderId() {
        return options.gcmSenderId;
    }
}
