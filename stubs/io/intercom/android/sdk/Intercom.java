/*
 * Stand-in for the Intercom support-chat SDK (not served here, and a sign-in service that is not
 * rebuilt): it holds the registered user and attributes in memory and writes them to the log.
 */
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;
import io.intercom.android.sdk.identity.Registration;

public final class Intercom {
    private static final String TAG = "Intercom";
    private static Intercom client;
    private Registration user;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
        Log.i(TAG, "initialized for app " + appId);
    }

    public static synchronized Intercom client() {
        if (client == null) throw new IllegalStateException("Intercom.initialize was not called");
        return client;
    }

    public void loginIdentifiedUser(Registration registration) {
        user = registration;
        Log.i(TAG, "user " + registration.getUserId());
    }

    public void updateUser(UserAttributes attributes) {
        Log.i(TAG, "attributes " + attributes.attributes);
    }

    /** Opens the chat's messenger (here: writes that it would to the log). */
    public void present() {
        present(IntercomSpace.Home);
    }

    /** Opens a space of the chat (here: writes that it would to the log). */
    public void present(IntercomSpace space) {
        Log.i(TAG, "present " + space);
    }

    public void logout() {
        user = null;
    }
}
