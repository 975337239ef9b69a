/*
 * Stand-in for Firebase Remote Config's ConfigUpdate (firebase-config is not served here): what a
 * real-time update hands its listener; the app reads none of its members.
 */
package com.google.firebase.remoteconfig;

public abstract class ConfigUpdate {
}
