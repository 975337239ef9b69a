/*
 * Stand-in for the parking backend: the older app's profile, settings, validation, history and
 * zone cash API (see Backend), for the parker signed in with OlderAppApi's session token. Answers
 * carry their status in "status" and, for refusals, the reason in "errorcode", as the older app
 * reads them.
 */
package backend;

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

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 200);
        answer.put("data", data);
        return answer;
    }

    private static Backend.Reply refuse(int status, int errorCode, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("errorcode", errorCode);
        answer.put("message", message);
        return new Backend.Reply(status, answer);
    }

    interface ParkerHandler { Object handle(Backend.Request request, Map<String, Object> parker) throws Exception; }

    /** A route for the signed-in parker: 403 without a known session token. */
    private void parkerRoute(Backend backend, String method, String path, ParkerHandler handler) {
        backend.route(method, path, r -> {
            Map<String, Object> parker = accounts.parker(r.param("ppsessiondata"));
            if (parker == null) return new Backend.Reply(403, Map.of("status", 403, "message", "No such session"));
            return handler.handle(r, parker);
        });
    }

    private static String text(Map<String, Object> parker, String key) {
        Object value = parker.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    void register(Backend backend) {
        parkerRoute(backend, "GET", "getprofile", (r, parker) -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("firstname", text(parker, "firstname"));
            data.put("lastname", text(parker, "lastname"));
            data.put("emailaddress", text(parker, "emailaddress"));
            return ok(data);
        });
        parkerRoute(backend, "POST", "saveprofile", (r, parker) -> {
            String email = r.param("emailaddress");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                return refuse(400, 700, "Not an email address: " + email);
            parker.put("firstname", r.param("firstname"));
            parker.put("lastname", r.param("lastname"));
            parker.put("emailaddress", email);
            return ok(Map.of());
        });
    }
}
