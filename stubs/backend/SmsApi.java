/* Stand-in for the parking backend: the app's SMS settings (see Backend). */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's SMS choices (receipts, reminders) and phone, changed with PUT users/me (through
 * ProfileApi, which hands each update here first); each zone's
 * SMS settings (whether the zone sends texts, and the choices it starts a user on).
 */
final class SmsApi {
    /** By zone number: SMS enabled, receipts on by default, reminders on by default. */
    private static final Map<String, boolean[]> ZONES = Map.of(
            "101", new boolean[] {true, true, false},
            "202", new boolean[] {false, false, false},
            "303", new boolean[] {true, true, true});

    private final AppApi app;

    SmsApi(AppApi app) { this.app = app; }

    /** The zone's settings with its SMS settings added. */
    static Map<String, Object> zoneSettings(String zoneNumber, Map<String, Object> settings) {
        Map<String, Object> all = new LinkedHashMap<>(settings);
        boolean[] sms = ZONES.getOrDefault(zoneNumber, new boolean[3]);
        all.put("sms_enabled", sms[0]);
        all.put("sms_receipts_enabled_by_default", sms[1]);
        all.put("sms_reminders_enabled_by_default", sms[2]);
        return all;
    }

    // Fields left out stay as they are; a choice must be "enabled" or "disabled", and texts
    // need a phone number on the account.
    Object update(Backend.Request r) {
        AppApi.Account a = app.account(r);
        if (a == null) return AppApi.unauthorized();
        String phone = r.param("phone");
        com.google.gson.JsonObject json = r.json();
        com.google.gson.JsonObject settings = json != null && json.has("settings") ? json.getAsJsonObject("settings") : null;
        String receipts = settings != null && settings.has("sms_receipts") ? settings.get("sms_receipts").getAsString() : a.smsReceipts;
        String reminders = settings != null && settings.has("sms_reminders") ? settings.get("sms_reminders").getAsString() : a.smsReminders;
        if (settings != null && !(choice(receipts) && choice(reminders)))
            return new Backend.Reply(400, Map.of("error", "an SMS choice is enabled or disabled"));
        String newPhone = phone == null ? a.phone : (phone.isEmpty() ? null : phone);
        if (("enabled".equals(receipts) || "enabled".equals(reminders)) && newPhone == null)
            return new Backend.Reply(400, Map.of("error", "text messages need a phone number"));
        synchronized (app) {
            a.phone = newPhone;
            a.smsReceipts = receipts;
            a.smsReminders = reminders;
        }
        Map<String, Object> taken = new LinkedHashMap<>();
        if (phone != null) taken.put("phone", a.phone);
        if (settings != null) taken.put("settings", Map.of("sms_receipts", receipts, "sms_reminders", reminders));
        return taken;
    }

    private static boolean choice(String value) { return "enabled".equals(value) || "disabled".equals(value); }
}
