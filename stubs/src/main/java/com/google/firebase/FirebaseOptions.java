// Stand-in for Firebase's FirebaseOptions (Firebase push is a server's service; the served versions lack
// what the code calls): the ids an app is initialised with.
package com.google.firebase;

/** The application id and the push sender id of a FirebaseApp. */
public final class FirebaseOptions {
    final String applicationId;
    final String gcmSenderId;

    private FirebaseOptions(String applicationId, String gcmSenderId) {
        this.applicationId = applicationId;
        this.gcmSenderId = gcmSenderId;
    }

    public static final class Builder {
        private String applicationId;
        private String gcmSenderId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId, gcmSenderId);
        }
    }
}
