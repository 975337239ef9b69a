/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo (firebase-config is not served
 * here): the result type of ensureInitialized(); the app reads none of its members.
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
}
