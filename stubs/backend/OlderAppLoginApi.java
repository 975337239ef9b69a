/*
 * Stand-in for the parking backend: the older app's sign-up and login (see Backend). It sends
 * verification codes by text, call or email (each code it sends is printed to System.out, as the
 * message would deliver it), checks them, opens accounts with a PIN, changes and resets PINs, logs in
 * with the PIN or a Facebook login, and tells a parker's status. It shares the parkers and sessions of
 * OlderAppApi. Answers carry their status in "status" as well, and refusals an "errorcode", as the
 * older app reads them there.
 */
package backend;

import static backend.OlderAppApi.ok;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class OlderAppLoginApi {
    private final OlderAppApi olderApp;
    private final Random random = new Random();
    /** The code last sent to each contact ("phone:5551234567", "email:a@b.c"). */
    private final Map<String, String> codes = new HashMap<>();
    /** The contact each verified-parker token (ppverifiedparker) was given for. */
    private final Map<String, String> verified = new HashMap<>();
    private int nextId = 1;

    OlderAppLoginApi(OlderAppApi olderApp) {
        this.olderApp = olderApp;
    }

    private static Backend.Reply refuse(int status, String message) {
        return new Backend.Reply(status, Map.of("status", status, "errorcode", status, "message", message));
    }

    private String contact(Backend.Request r) {
        if (r.param("emailaddress") != null) return "email:" + r.param("emailaddress").trim().toLowerCase();
        if (r.param("phonenumber") != null) return "phone:" + r.param("phonenumber").replaceAll("[^0-9]", "");
        return null;
    }

    private Map<String, Object> parkerOf(String contact) {
        if (contact == null) return null;
        String value = contact.substring(contact.indexOf(':') + 1);
        String key = contact.startsWith("email:") ? "emailaddress" : "phonenumber";
        for (Map<String, Object> parker : olderApp.parkers) {
            if (value.equalsIgnoreCase(String.valueOf(parker.get(key)))) return parker;
        }
        return null;
    }

    private Map<String, Object> parkerWith(String key, String value) {
        for (Map<String, Object> parker : olderApp.parkers) {
            if (value != null && value.equals(String.valueOf(parker.get(key)))) return parker;
        }
        return null;
    }

    /** The parker's account as the status call and the logins tell it: no PIN, flags worked out. */
    private static Map<String, Object> status(Map<String, Object> parker) {
        Map<String, Object> data = new LinkedHashMap<>(parker);
        data.remove("pin");
        data.remove("pinreset");
        data.put("hasemailaddress", parker.get("emailaddress") != null && !"".equals(parker.get("emailaddress")));
        data.putIfAbsent("hasoffers", false);
        data.putIfAbsent("paypalapproved", false);
        data.putIfAbsent("parkerentries", new ArrayList<>());
        data.putIfAbsent("recentzones", new ArrayList<>());
        return data;
    }

    private String openSession(Map<String, Object> parker) {
        String token = UUID.randomUUID().toString();
        olderApp.sessions.put(token, parker);
        return token;
    }

    private String sendCode(String contact, String how, String to) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(contact, code);
        System.out.println(how + " to " + to + ": Your Veldavik code is " + code);
        return code;
    }

    void register(Backend backend) {
        backend.route("POST", "sendcode", r -> {
            String number = r.param("phonenumber") == null ? "" : r.param("phonenumber").replaceAll("[^0-9]", "");
            if (number.length() < 5) return refuse(400, "A phone number has at least five digits");
            boolean call = "call".equals(r.param("method"));
            String prefix = r.param("phoneprefix") == null ? "" : r.param("phoneprefix");
            sendCode("phone:" + number, call ? "Call" : "SMS", (prefix + " " + number).trim());
            return ok(Map.of("method", call ? "call" : "sms"));
        });
        backend.route("POST", "sendemailcode", r -> {
            String email = r.param("emailaddress");
            if (email == null || !email.contains("@")) return refuse(400, "No email address");
            sendCode("email:" + email.trim().toLowerCase(), "Email", email.trim());
            return ok(Map.of("method", "email"));
        });
        backend.route("GET", "lookupphone", r -> {
            Map<String, Object> parker = parkerOf(contact(r));
            if (parker == null) return refuse(404, "No account for this phone number");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("haspin", parker.get("pin") != null);
            data.put("phoneid", parker.get("phoneid"));
            data.put("parkerid", parker.get("parkerid"));
            data.put("emailaddress", parker.getOrDefault("emailaddress", ""));
            return ok(data);
        });
        backend.route("POST", "verifycode", r -> {
            String contact = contact(r);
            String code = codes.get(contact);
            if (code == null || !code.equals(r.param("code"))) return refuse(404, "Wrong code");
            codes.remove(contact);
            String token = UUID.randomUUID().toString();
            verified.put(token, contact);
            Map<String, Object> parker = parkerOf(contact);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("ppverifiedparker", token);
            data.put("haspin", parker != null && parker.get("pin") != null);
            if (parker != null) {
                data.put("phoneid", parker.get("phoneid"));
                data.put("parkerid", parker.get("parkerid"));
                data.put("emailaddress", parker.getOrDefault("emailaddress", ""));
            }
            return ok(data);
        });
        backend.route("POST", "createpin", r -> {
            String contact = verified.get(r.param("ppverifiedparker"));
            if (contact == null) return refuse(403, "Not verified");
            String pin = r.param("pin");
            if (pin == null || !pin.matches("[0-9]{4}")) return refuse(400, "A PIN has four digits");
            Map<String, Object> parker = parkerOf(contact);
            if (parker != null && parker.get("pin") != null) return refuse(409, "This account has a PIN");
            if (parker == null) {
                parker = new LinkedHashMap<>();
                parker.put("parkerid", String.valueOf(5000 + nextId));
                parker.put("phoneid", String.valueOf(6000 + nextId++));
                String value = contact.substring(contact.indexOf(':') + 1);
                parker.put(contact.startsWith("email:") ? "emailaddress" : "phonenumber", value);
                parker.putIfAbsent("emailaddress", "");
                parker.put("sendreminder", false);
                parker.put("helpnumber", "8005550100");
                olderApp.parkers.add(parker);
            }
            parker.put("pin", pin);
            return ok(Map.of("phoneid", parker.get("phoneid"), "parkerid", parker.get("parkerid")));
        });
        backend.route("POST", "updatepin", r -> {
            Map<String, Object> parker = parkerWith("phoneid", r.param("phoneid"));
            String contact = verified.get(r.param("ppverifiedparker"));
            if (parker == null || contact == null || parkerOf(contact) != parker) return refuse(403, "Not verified for this account");
            String pin = r.param("pin");
            if (pin == null || !pin.matches("[0-9]{4}")) return refuse(400, "A PIN has four digits");
            parker.put("pin", pin);
            parker.remove("pinreset");
            return ok(Map.of("phoneid", parker.get("phoneid")));
        });
        backend.route("POST", "resetpin", r -> {
            Map<String, Object> parker = parkerWith("phoneid", r.param("phoneid"));
            if (parker == null) return refuse(404, "No such account");
            parker.put("pinreset", true);
            return ok(Map.of("phoneid", parker.get("phoneid")));
        });
        backend.route("POST", "login", r -> {
            Map<String, Object> parker = r.param("phoneid") != null ? parkerWith("phoneid", r.param("phoneid"))
                    : parkerWith("phonenumber", r.param("phonenumber"));
            if (parker == null || parker.get("pin") == null) return refuse(404, "No such account");
            if (Boolean.TRUE.equals(parker.get("pinreset"))) return refuse(403, "The PIN of this account is being reset");
            if (!parker.get("pin").equals(r.param("pin"))) return refuse(401, "Wrong PIN");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("ppsessiondata", openSession(parker));
            data.put("parkerid", parker.get("parkerid"));
            data.put("term", new ArrayList<>());
            return ok(data);
        });
        backend.route("GET", "parkerstatus", r -> {
            Map<String, Object> parker = r.param("ppsessiondata") != null ? olderApp.sessions.get(r.param("ppsessiondata")) : null;
            if (parker == null && r.param("ppverifiedparker") != null) parker = parkerOf(verified.get(r.param("ppverifiedparker")));
            if (parker == null) return refuse(403, "No such session");
            return ok(status(parker));
        });
        backend.route("POST", "facebooklogin", r -> {
            if (r.param("accesstoken") == null) return refuse(401, "No Facebook login");
            Map<String, Object> parker = r.param("ppsessiondata") != null ? olderApp.sessions.get(r.param("ppsessiondata")) : null;
            if (parker == null) parker = parkerWith("facebookid", r.param("facebookid"));
            if (parker == null) {
                if (r.param("facebookid") == null) return refuse(404, "No account for this Facebook login");
                parker = new LinkedHashMap<>();
                parker.put("parkerid", String.valueOf(5000 + nextId));
                parker.put("phoneid", String.valueOf(6000 + nextId++));
                parker.put("emailaddress", r.param("emailaddress") == null ? "" : r.param("emailaddress"));
                parker.put("sendreminder", false);
                parker.put("helpnumber", "8005550100");
                olderApp.parkers.add(parker);
            }
            if (r.param("facebookid") != null) parker.put("facebookid", r.param("facebookid"));
            Map<String, Object> data = status(parker);
            data.put("ppsessiondata", openSession(parker));
            return ok(data);
        });
    }
}
