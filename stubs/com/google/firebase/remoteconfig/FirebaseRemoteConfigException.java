/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigException (firebase-config is not served
 * here; the real one extends firebase-common's FirebaseException, an Exception).
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {
    public FirebaseRemoteConfigException(String message) {
        super(message);
    }
}
