/* Stand-in for the parking backend: the app's API (see Backend). */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AppApi {
    /** A user account and what it has accepted. */
    public static final class Account {
        public final long id;
        public String firstName, lastName, email, phone;
        public Long paypalId;
        /** How the account signs in ("phone" or "email") and its SMS choices ("enabled", "disabled", "never_set"). */
        public String type, smsReceipts = "never_set", smsReminders = "never_set";
        /** The gated-parking pass the gates read (its QR code), once the account asked for one. */
        public String gatedToken;
        /** The vehicles whose plates the gates let in and bill (licence-plate auto pay). */
        public List<Map<String, Object>> gatedVehicles = new ArrayList<>();
        final Map<String, Long> accepted = new HashMap<>();
        Account(long id) { this.id = id; }
    }

    /** The legal documents in force, by id: each one's type, version and text. */
    final Map<String, String[]> documents = new LinkedHashMap<>();
    public final Map<String, Account> accountsByToken = new HashMap<>();
    private long nextId = 1;

    void register(Backend backend) {
        publishDocument("terms-1", "Terms of Service", "1", "<h1>Terms of Service</h1><p>Pay for the time you park.</p>");
        publishDocument("privacy-1", "Privacy Policy", "1", "<h1>Privacy Policy</h1><p>We keep your plate and phone number.</p>");

        backend.route("GET", "users/me", r -> {
            Account a = account(r);
            return a == null ? unauthorized() : user(a);
        });
        backend.route("GET", "terms", r -> documentList(null));
        backend.route("GET", "terms/unaccepted", r -> {
            Account a = account(r);
            return a == null ? unauthorized() : documentList(a);
        });
        backend.route("POST", "terms/accept", r -> {
            Account a = account(r);
            if (a == null) return unauthorized();
            for (com.google.gson.JsonElement id : com.google.gson.JsonParser.parseString(r.body).getAsJsonArray()) {
                if (!documents.containsKey(id.getAsString())) return new Backend.Reply(400, Map.of("error", "no such document " + id));
                a.accepted.put(id.getAsString(), System.currentTimeMillis() / 1000);
            }
            return null;
        });
    }

    /** Puts a document in force; a new id for a type replaces the older version of that type. */
    public synchronized void publishDocument(String id, String type, String version, String content) {
        documents.values().removeIf(d -> d[0].equals(type));
        documents.put(id, new String[] {type, version, content});
    }

    /** Opens an account, as a completed sign-in does, and gives its session token. */
    public synchronized String openAccount(String phone) {
        Account a = new Account(nextId++);
        a.phone = phone;
        a.type = phone == null ? "email" : "phone";
        String token = UUID.randomUUID().toString();
        accountsByToken.put(token, a);
        return token;
    }

    /** The account whose gate pass is [pass], null when none. */
    Account accountByGatedToken(String pass) {
        return accountsByToken.values().stream().filter(a -> pass.equals(a.gatedToken)).findFirst().orElse(null);
    }

    Account account(Backend.Request r) {
        String auth = r.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? accountsByToken.get(auth.substring(7)) : null;
    }

    static Backend.Reply unauthorized() { return new Backend.Reply(401, Map.of("error", "not signed in")); }

    static Map<String, Object> user(Account a) {
        Map<String, Object> u = new HashMap<>();
        u.put("id", a.id);
        u.put("firstName", a.firstName);
        u.put("lastName", a.lastName);
        u.put("email", a.email);
        u.put("phone", a.phone);
        u.put("paypalId", a.paypalId);
        u.put("type", a.type);
        u.put("settings", Map.of("sms_receipts", a.smsReceipts, "sms_reminders", a.smsReminders));
        if (a.gatedToken != null) u.put("gated", gated(a));
        return u;
    }

    /** The account's gated entry: its pass and the vehicles let in by their plates. */
    static Map<String, Object> gated(Account a) {
        return Map.of("gatedToken", Map.of("userToken", a.gatedToken), "vehicles", a.gatedVehicles);
    }

    /** The documents in force, or those of them that the account has not accepted. */
    List<Map<String, Object>> documentList(Account a) {
        List<Map<String, Object>> list = new ArrayList<>();
        documents.forEach((id, d) -> {
            if (a != null && a.accepted.containsKey(id)) return;
            Map<String, Object> doc = new HashMap<>();
            doc.put("id", id);
            doc.put("url", "");
            doc.put("type", d[0]);
            doc.put("version", d[1]);
            doc.put("accepted", 0);
            doc.put("required", 1);
            doc.put("content", d[2]);
            doc.put("updatedAt", 0);
            list.add(doc);
        });
        return list;
    }
}
