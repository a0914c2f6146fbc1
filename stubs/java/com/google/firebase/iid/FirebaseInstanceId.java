// Stand-in for Firebase's FirebaseInstanceId (push service; the token is the system property firebase.token).
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Null when the firebase.token property is unset. */
    public String getToken() {
        return System.getProperty("firebase.token");
    }
}
