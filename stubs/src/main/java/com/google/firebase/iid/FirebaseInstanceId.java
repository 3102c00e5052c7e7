// Stand-in for Firebase's FirebaseInstanceId (Firebase push is a server's service; the served versions
// lack getToken): makes this app instance's push token and keeps it.
package com.google.firebase.iid;

import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseInstanceId instance;

    private final FirebaseApp app;
    private String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    /** The instance of the default FirebaseApp; IllegalStateException before the app is initialised. */
    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    /** "sender id:random instance id", made on the first call and kept for every later one. */
    public synchronized String getToken() {
        if (token == null) {
            byte[] id = new byte[24];
            RANDOM.nextBytes(id);
            token = app.getGcmSenderId() + ":" + Base64.encodeToString(id, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return token;
    }
}
