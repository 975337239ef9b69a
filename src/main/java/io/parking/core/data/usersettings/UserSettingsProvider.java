package io.parking.core.data.usersettings;

import android.content.SharedPreferences;
import javax.inject.Inject;

/** The user's own settings on this device, kept in the app's preferences. */
public class UserSettingsProvider {
    private static final String KEY_LPR_AUTO_RELOAD_ENABLED = "lpr_auto_reload_enabled";

    private final SharedPreferences preferences;

    @Inject
    public UserSettingsProvider(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** Whether the wallet reloads on its own for licence-plate (gated) parking; off until the user turns it on. */
    public boolean getLprAutoReloadEnabled() {
        return preferences.getBoolean(KEY_LPR_AUTO_RELOAD_ENABLED, false);
    }
}
