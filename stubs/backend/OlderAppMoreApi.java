/*
 * Stand-in for the parking backend: the older app's profile, other settings, validation, history
 * and zone cash API (see Backend), for the parker signed in with OlderAppApi's session token.
 * Answers carry their status in "status" and, for refusals, the reason in "errorcode", as the older
 * app reads them.
 */
package backend;

import static backend.OlderAppApi.ok;
import static backend.OlderAppApi.refuse;

import java.util.LinkedHashMap;
import java.util.Map;

final class OlderAppMoreApi {
    private final OlderAppApi accounts;

    OlderAppMoreApi(OlderAppApi accounts) {
        this.accounts = accounts;
        // Codes two merchants handed out to their customers.
        accounts.validationCodes.add("CAFE2024");
        accounts.validationCodes.add("MUSEUM77");
    }

    private static String text(Map<String, Object> parker, String key) {
        Object value = parker.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static Map<String, Object> settings(Map<String, Object> parker) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String choice : new String[] {"sendreminder", "remindersound", "enablereceipt", "autologin"})
            data.put(choice, Boolean.TRUE.equals(parker.get(choice)) ? 1 : 0);
        data.put("language", text(parker, "language"));
        data.put("emailaddress", text(parker, "emailaddress"));
        return data;
    }

    void register(Backend backend) {
        accounts.parkerRoute(backend, "GET", "checkvalidationcode", (r, parker) -> {
            String code = r.param("validationcode");
            return code != null && accounts.validationCodes.contains(code.trim().toUpperCase()) ? ok(Map.of())
                    : refuse(400, 104, "Not a validation code: " + code);
        });
        accounts.parkerRoute(backend, "GET", "getprofile", (r, parker) -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("firstname", text(parker, "firstname"));
            data.put("lastname", text(parker, "lastname"));
            data.put("emailaddress", text(parker, "emailaddress"));
            return ok(data);
        });
        accounts.parkerRoute(backend, "POST", "saveprofile", (r, parker) -> {
            String email = r.param("emailaddress");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                return refuse(400, 700, "Not an email address: " + email);
            parker.put("firstname", r.param("firstname"));
            parker.put("lastname", r.param("lastname"));
            parker.put("emailaddress", email);
            return ok(Map.of());
        });
        // Other settings: reminders and their sound, receipts by email (to the address on file, so
        // not without one), keep me signed in and the language; 1 or 0 as the app sends them.
        accounts.parkerRoute(backend, "GET", "getsettings", (r, parker) -> ok(settings(parker)));
        accounts.parkerRoute(backend, "POST", "savesettings", (r, parker) -> {
            if ("1".equals(r.param("enablereceipt")) && text(parker, "emailaddress").isEmpty())
                return refuse(400, 701, "No email address for receipts");
            for (String choice : new String[] {"sendreminder", "remindersound", "enablereceipt", "autologin"})
                parker.put(choice, "1".equals(r.param(choice)));
            parker.put("language", r.param("language") == null ? "" : r.param("language"));
            return ok(settings(parker));
        });
    }
}
