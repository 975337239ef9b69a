/*
 * Stand-in for the parking backend: the older app's API (see Backend), the calls of its start-up:
 * the app's texts, the countries, each region's operator settings (with the oldest app version the
 * operator supports) and the signed-in user's info (OlderAppLoginApi signs in). Answers carry their
 * status in "status" as well, as the older app reads it there.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OlderAppApi {
    /** The version of the texts below; a client that has it gets 204. */
    private static final String STRINGS_VERSION = "7";
    private final Map<String, String> strings = new LinkedHashMap<>();
    private final Map<String, String> countries = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> operators = new HashMap<>();
    /** The parkers and their sessions (session token to parker), shared with OlderAppLoginApi. */
    final List<Map<String, Object>> parkers = new ArrayList<>();
    final Map<String, Map<String, Object>> sessions = new HashMap<>();

    OlderAppApi() {
        strings.put("ws_welcome_message2", "Welcome! Pay for parking from your phone");
        strings.put("ws_sign_up", "Sign up");
        strings.put("ws_log_in", "Log in");
        strings.put("ws_terms", "Terms of Service");
        strings.put("ta_decline_alert", "To use %s you need to accept its terms of service.");
        strings.put("tw_accept_title", "Accept");
        strings.put("tw_decline_title", "Decline");
        strings.put("gps_required_title", "Location");
        strings.put("gps_required_message", "Turn on location to find the parking zones near you?");

        countries.put("US", "United States of America");
        countries.put("CA", "Canada");
        countries.put("GB", "United Kingdom");
        countries.put("IE", "Ireland");
        countries.put("AU", "Australia");
        operator("US", "3.0", true, "8005550142");
        operator("CA", "3.0", true, "8665550177");
        operator("GB", "3.1", false, "02075550134");
        operator("AU", "4.0", true, "1800555019");
        // The sign-in methods each operator offers: all three in the US, phone and email in Canada,
        // phone alone (the default) elsewhere.
        operators.get("US").putAll(Map.of("facebooklogin", true, "phonelogin", true, "emaillogin", true));
        operators.get("CA").putAll(Map.of("phonelogin", true, "emaillogin", true));
        // The US operator takes merchants' validation codes as payment (OlderAppMoreApi).
        operators.get("US").put("validationstatus", 1);
        // The US operator sells zone cash (OlderAppZoneCashApi) that pays for parking.
        operators.get("US").put("zonecashstatus", 1);

        Map<String, Object> parker = new LinkedHashMap<>();
        parker.put("parkerid", "1001");
        parker.put("phoneid", "2001");
        parker.put("phonenumber", "5551234567");
        parker.put("pin", "1234");
        parker.put("emailaddress", "driver@example.com");
        parker.put("paymentcard", Map.of("cardtype", "VISA", "cardtail", "4242"));
        parker.put("sendreminder", true);
        parker.put("helpnumber", "8005550100");
        parker.put("vehicles", List.of(Map.of("lpn", "7ABC123", "state", "CA")));
        parkers.add(parker);
    }

    /** An operator's settings: the oldest app version it supports, whether it needs the location, its support number. */
    private void operator(String region, String minVersion, boolean locationRequired, String phoneNumber) {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("operatorid", region);
        settings.put("phonenumber", phoneNumber);
        settings.put("minversion", minVersion);
        settings.put("locationrequired", locationRequired);
        settings.put("finishonnavigate", true);
        operators.put(region, settings);
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 200);
        answer.put("data", data);
        return answer;
    }

    static Backend.Reply refuse(int status, int errorCode, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("errorcode", errorCode);
        answer.put("message", message);
        return new Backend.Reply(status, answer);
    }

    interface ParkerHandler { Object handle(Backend.Request request, Map<String, Object> parker) throws Exception; }

    /** A route for the signed-in parker: 403 without a known session token. */
    void parkerRoute(Backend backend, String method, String path, ParkerHandler handler) {
        backend.route(method, path, r -> {
            Map<String, Object> parker = parker(r.param("ppsessiondata"));
            if (parker == null) return new Backend.Reply(403, Map.of("status", 403, "message", "No such session"));
            return handler.handle(r, parker);
        });
    }

    private static Backend.Reply error(int status, String message) {
        return new Backend.Reply(status, Map.of("status", status, "message", message));
    }

    void register(Backend backend) {
        backend.route("GET", "getstrings", r -> {
            if (STRINGS_VERSION.equals(r.param("stringsversion"))) return new Backend.Reply(204, "");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("0_version", STRINGS_VERSION);
            data.putAll(strings);
            return ok(data);
        });
        backend.route("GET", "getcountries", r -> {
            List<Map<String, String>> list = new ArrayList<>();
            countries.forEach((code, name) -> list.add(Map.of("code", code, "name", name)));
            return ok(list);
        });
        backend.route("GET", "getoperatorsettings", r -> {
            Map<String, Object> settings = operators.get(r.param("region"));
            return settings != null ? ok(settings) : error(404, "No operator for region " + r.param("region"));
        });
        backend.route("GET", "getuserinfo", r -> {
            Map<String, Object> parker = sessions.get(r.param("ppsessiondata"));
            if (parker == null) return error(403, "No such session");
            Map<String, Object> data = new LinkedHashMap<>(parker);
            data.remove("pin");
            data.put("hasemailaddress", !"".equals(parker.get("emailaddress")));
            return ok(data);
        });
    }

    /** The parker signed in with the session token (login), null for an unknown token. */
    Map<String, Object> parker(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Validation codes the merchants handed out, not yet used; each pays for one parking. */
    final java.util.Set<String> validationCodes = new java.util.HashSet<>();

    /** Uses up the validation code: null when it pays, else the refusal (errorcode 104). */
    synchronized Backend.Reply redeemValidation(String code) {
        if (code != null && validationCodes.remove(code.trim().toUpperCase())) return null;
        return new Backend.Reply(400, Map.of("status", 400, "errorcode", 104, "message", "Not a validation code: " + code));
    }
}
