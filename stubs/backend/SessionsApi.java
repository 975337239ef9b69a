/* Stand-in for the parking backend: the app's parking sessions and saved quick-park sessions, per signed-in account (see Backend). */
package backend;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SessionsApi {
    /** A session: where, for which vehicle or space, from when to when (no end while an entry/exit session is open). */
    static final class Session {
        final long id; final ZonesApi.ZoneRow zone; final String entryExitType, spaceNumber, plate;
        OffsetDateTime start; final OffsetDateTime purchasedEnd; OffsetDateTime end;
        /** What an EV session charges at: its charger (EVSE) and the power, in kW, that it draws. */
        String evseUid; double kw;
        /** Its payments (QuotesApi, AddTimeApi): the purchase, then each extension; none for a session parked otherwise. */
        final List<Map<String, Object>> transactions = new ArrayList<>();
        /** The validation code a merchant validated it with (QuotesApi.VALIDATION_CODES), which lowers its price. */
        String validationCode;
        /** What paid its purchase (QuotesApi): the card or the wallet; none when it was free. */
        Object card, wallet;
        Session(long id, ZonesApi.ZoneRow zone, String entryExitType, String spaceNumber, String plate, OffsetDateTime start, OffsetDateTime end) {
            this.id = id; this.zone = zone; this.entryExitType = entryExitType; this.spaceNumber = spaceNumber;
            this.plate = plate; this.start = start; this.end = end; this.purchasedEnd = end;
        }
    }

    private final AppApi app;
    /** The zone table, where sessions are held and whose chargers EV sessions charge at: set by Backend. */
    ZonesApi zonesApi;
    private final Map<Long, List<Session>> sessionsByAccount = new HashMap<>();
    private final Map<Long, Map<String, Map<String, Object>>> quickParkByAccount = new HashMap<>();
    private long nextId = 1001, nextQuickParkId = 1;
    /** Each receipt sent: the address, the session and its total, as the email would read. */
    public final List<String> receipts = new ArrayList<>();

    SessionsApi(AppApi app) { this.app = app; }

    /** The wallets that pay gated and EV sessions, and the chargers in use (ZonesApi shows them charging): set by Backend. */
    CardsApi cards;
    Set<String> charging;

    /**
     * The plates gated parking lets in for the account: each one newly let in is in the lot from now on
     * (an open session), each one no longer let in leaves it (its session ends, paid from the wallet).
     */
    synchronized void gatedPlates(AppApi.Account a, List<String> plates) {
        for (Session s : sessions(a)) {
            if (s.entryExitType.equals("qrgated") && s.end == null && s.plate != null && !plates.contains(s.plate)) end(a, s);
        }
        for (String plate : plates) {
            boolean inLot = sessions(a).stream().anyMatch(s -> s.entryExitType.equals("qrgated") && s.end == null && plate.equals(s.plate));
            if (!inLot) sessions(a).add(new Session(nextId++, zonesApi.byNumber("5500"), "qrgated", null, plate, now(), null));
        }
    }

    /**
     * The lot's gates read a gate pass (the account's gated token, as its QR code shows it): at entry
     * a session opens, at exit it ends, paid from the account's wallet. The session's id.
     */
    public synchronized long gate(String pass) {
        AppApi.Account a = app.accountByGatedToken(pass);
        if (a == null) throw new IllegalArgumentException("no such pass");
        for (Session s : sessions(a)) if (s.entryExitType.equals("qrgated") && s.end == null && s.plate == null) { end(a, s); return s.id; }
        Session s = new Session(nextId++, zonesApi.byNumber("5500"), "qrgated", null, null, now(), null);
        sessions(a).add(s);
        return s.id;
    }

    /** Moves a session's start back by minutes, as if it had run that long. */
    public synchronized void backdate(long sessionId, long minutes) {
        for (List<Session> list : sessionsByAccount.values()) for (Session s : list) if (s.id == sessionId) s.start = s.start.minusMinutes(minutes);
    }

    /** Ends a session now; an entry/exit (gated, EV) one is paid from the account's wallet. */
    private void end(AppApi.Account a, Session s) {
        s.end = now();
        if (s.evseUid != null) charging.remove(s.evseUid);
        if (!s.entryExitType.equals("app")) cards.chargeWallet(a, total(s));
    }

    void register(Backend backend) {
        backend.route("GET", "sessions", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            List<Map<String, Object>> list = new ArrayList<>();
            sessions(a).stream().sorted(Comparator.comparing((Session s) -> s.start).reversed()).forEach(s -> list.add(json(s)));
            return list;
        });
        backend.route("GET", "sessions/active", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            List<Map<String, Object>> list = new ArrayList<>();
            sessions(a).stream().filter(SessionsApi::active).sorted(Comparator.comparing((Session s) -> s.start).reversed()).forEach(s -> list.add(json(s)));
            return list;
        });
        backend.route("GET", "sessions/quickpark", r -> {
            AppApi.Account a = app.account(r);
            return a == null ? AppApi.unauthorized() : new ArrayList<>(quickPark(a).values());
        });
        backend.route("POST", "sessions/quickpark", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Session s = find(a, r.param("sessionId"));
            if (s == null) return notFound();
            Map<String, Object> saved = new LinkedHashMap<>();
            saved.put("id", String.valueOf(nextQuickParkId++));
            saved.put("coupon_id", null);
            saved.put("duration", Long.parseLong(r.param("duration")));
            saved.put("sessionId", String.valueOf(s.id));
            saved.put("space", space(s));
            saved.put("zone", zone(s.zone));
            saved.put("vehicle", vehicle(s));
            quickPark(a).put((String) saved.get("id"), saved);
            return saved;
        });
        backend.route("DELETE", "sessions/quickpark/{id}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Map<String, Object> removed = quickPark(a).remove(r.param("id"));
            return removed == null ? notFound() : removed;
        });
        backend.route("GET", "sessions/{id}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Session s = find(a, r.param("id"));
            return s == null ? notFound() : json(s);
        });
        backend.route("POST", "sessions/{id}/stop", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Session s = find(a, r.param("id"));
            if (s == null) return notFound();
            if (!active(s)) return new Backend.Reply(409, Map.of("error", "session has ended"));
            // A session stopped before it begins is canceled: it ends as it starts, and nothing is charged.
            Map<String, Object> stopped = new LinkedHashMap<>();
            if (s.start.isAfter(now())) {
                s.end = s.start;
                stopped.put("canceled", true);
            } else {
                end(a, s);
                stopped.put("session", json(s));
                stopped.put("canceled", false);
            }
            return stopped;
        });
        backend.route("POST", "sessions/{id}/receipt", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Session s = find(a, r.param("id"));
            if (s == null) return notFound();
            if (a.email == null || a.email.isEmpty()) return new Backend.Reply(400, Map.of("error", "no email address"));
            String receipt = a.email + ": session " + s.id + ", zone " + s.zone.number + ", total " + total(s) + " " + s.zone.currency;
            System.out.println("Receipt to " + receipt);
            synchronized (this) { receipts.add(receipt); }
            return Map.of("email", a.email, "session_id", s.id);
        });
        // A merchant's validation code lowers the session's price by its share, once.
        backend.route("POST", "sessions/{id}/validation", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Session s = find(a, r.param("id"));
            if (s == null) return notFound();
            String code = String.valueOf(r.param("validation_code")).trim().toUpperCase();
            if (!QuotesApi.VALIDATION_CODES.containsKey(code)) return new Backend.Reply(400, "invalid_validation_code");
            if (s.validationCode != null) return new Backend.Reply(400, "validation_code_reuse");
            s.validationCode = code;
            return json(s);
        });
        // Charging starts at a free charger of a station: an open EV session, which the wallet pays when
        // it stops (none, or one that can't pay even a kWh, is refused).
        backend.route("POST", "sessions/charging", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            ZonesApi.ZoneRow row = zonesApi.zones.values().stream().filter(z -> z.uuid.equals(r.param("zone_uuid"))).findFirst().orElse(null);
            String uid = r.param("evse_uid");
            int index = row == null || uid == null || !uid.startsWith(row.uuid + "-") ? -1 : Integer.parseInt(uid.substring(row.uuid.length() + 1));
            if (index < 0 || index >= row.chargers.size()) return new Backend.Reply(404, Map.of("error", "no such charger"));
            if (charging.contains(uid)) return new Backend.Reply(409, Map.of("error", "charger in use"));
            if (!cards.chargeWallet(a, 0)) return new Backend.Reply(402, Map.of("error", "no wallet"));
            Session s = new Session(nextId++, row, "ocpi_ev", null, null, now(), null);
            s.evseUid = uid;
            s.kw = ZonesApi.power(row.chargers.get(index)) / 1000.0;
            sessions(a).add(s);
            charging.add(uid);
            return json(s);
        });
        // An open (gated or EV) session as the platform that runs it tells it.
        backend.route("GET", "sessions/open/{platformId}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Session s = sessions(a).stream().filter(x -> r.param("platformId").equals(platformId(x))).findFirst().orElse(null);
            return s == null ? notFound() : openJson(s);
        });
    }

    /**
     * Parks the token's account in a zone, as a paid session does: it starts startMinutes from now
     * (negative for the past) and lasts minutes; minutes null is an open entry/exit session with no end.
     */
    public synchronized long park(String token, String zoneNumber, String entryExitType, String plate, String spaceNumber, long startMinutes, Long minutes) {
        AppApi.Account a = app.accountsByToken.get(token);
        ZonesApi.ZoneRow zone = zonesApi.byNumber(zoneNumber);
        if (a == null || zone == null) throw new IllegalArgumentException("no such account or zone");
        OffsetDateTime start = now().plusMinutes(startMinutes);
        Session s = new Session(nextId++, zone, entryExitType, spaceNumber, plate, start, minutes == null ? null : start.plusMinutes(minutes));
        sessions(a).add(s);
        return s.id;
    }

    /** Records a payment of a session with a quote ("initial" or "extension"), for the time from start to end. */
    synchronized void paid(long sessionId, long quoteId, double amount, String type, OffsetDateTime start, OffsetDateTime end) {
        for (List<Session> list : sessionsByAccount.values()) for (Session s : list) if (s.id == sessionId) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("id", quoteId);
            t.put("quote_id", quoteId);
            t.put("amount", amount);
            t.put("type", type);
            t.put("start_time", start.toString());
            t.put("end_time", end.toString());
            t.put("line_items", List.of(Map.of("type", "parking_fee", "amount", amount)));
            s.transactions.add(t);
        }
    }

    /** Records what paid session [sessionId]'s purchase: a card, or a wallet. */
    synchronized void paidBy(long sessionId, Object card, Object wallet) {
        for (List<Session> list : sessionsByAccount.values()) for (Session s : list) if (s.id == sessionId) { s.card = card; s.wallet = wallet; }
    }

    /** One session of the account as the app reads it. */
    Map<String, Object> json(AppApi.Account a, long sessionId) { return json(find(a, String.valueOf(sessionId))); }

    private List<Session> sessions(AppApi.Account a) { return sessionsByAccount.computeIfAbsent(a.id, k -> new ArrayList<>()); }

    private Map<String, Map<String, Object>> quickPark(AppApi.Account a) { return quickParkByAccount.computeIfAbsent(a.id, k -> new LinkedHashMap<>()); }

    Session find(AppApi.Account a, String id) {
        if (id == null) return null;
        return sessions(a).stream().filter(s -> String.valueOf(s.id).equals(id)).findFirst().orElse(null);
    }

    private static OffsetDateTime now() { return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS); }

    private static boolean active(Session s) { return s.end == null || s.end.isAfter(now()); }

    private static Backend.Reply notFound() { return new Backend.Reply(404, Map.of("error", "no such session")); }

    /** The price of the time parked, or bought, in whole minutes at the zone's rate; of a charge, its energy. */
    private static double total(Session s) {
        OffsetDateTime end = s.end == null ? now() : s.end;
        long minutes = Math.max(0, ChronoUnit.MINUTES.between(s.start, end));
        double share = s.validationCode == null ? 0 : QuotesApi.VALIDATION_CODES.get(s.validationCode);
        // A charge is priced by the energy drawn: the charger's power for the time charged, at the price of a kWh.
        double price = s.kw > 0 ? minutes * s.kw * QuotesApi.amount(s.zone.rate) / 60.0
                : QuotesApi.price(s.zone.rate, minutes);
        return Math.round(price * (1 - share) * 100) / 100.0;
    }

    private static Map<String, Object> zone(ZonesApi.ZoneRow z) {
        Map<String, Object> zone = new LinkedHashMap<>();
        zone.put("id", z.id);
        zone.put("uuid", z.uuid);
        zone.put("number", z.number);
        zone.put("name", z.name);
        zone.put("type", z.type);
        zone.put("time_zone", z.timeZone);
        zone.put("location", Map.of("address", z.address));
        zone.put("settings", SmsApi.zoneSettings(z.number, Map.of("extensions_enabled", z.extensionsEnabled, "parking_enabled", true, "stop_parking_enabled", true)));
        zone.put("is_open", true);
        return zone;
    }

    private static Map<String, Object> space(Session s) {
        if (s.spaceNumber == null) return null;
        return Map.of("id", s.zone.id * 1000 + Long.parseLong(s.spaceNumber.replaceAll("\\D", "0")), "number", s.spaceNumber, "zoneId", s.zone.id);
    }

    private static Map<String, Object> vehicle(Session s) {
        if (s.plate == null) return null;
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", (long) Math.abs(s.plate.hashCode()));
        v.put("licensePlateNumber", s.plate);
        return v;
    }

    private static Map<String, Object> json(Session s) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", s.id);
        json.put("zone", zone(s.zone));
        json.put("space", space(s));
        json.put("vehicle", vehicle(s));
        json.put("start_time", s.start.toString());
        json.put("end_time", s.end == null ? null : s.end.toString());
        json.put("initial_purchased_end_time", s.purchasedEnd == null ? null : s.purchasedEnd.toString());
        json.put("total", total(s));
        json.put("currency", s.zone.currency);
        json.put("entryexittype", s.entryExitType);
        json.put("platform_session_id", platformId(s));
        json.put("fees", List.of(Map.of("type", "parking_fee", "amount", total(s))));
        if (!s.transactions.isEmpty()) json.put("transactions", s.transactions);
        if (s.card != null) json.put("card", s.card);
        if (s.wallet != null) json.put("wallet", s.wallet);
        return json;
    }

    private static String platformId(Session s) { return s.entryExitType.equals("app") ? null : "platform-" + s.id; }

    /** An open session as its platform tells it: its gates or charger, when it was last updated, and its charges once closed. */
    private static Map<String, Object> openJson(Session s) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("entry_exit_type", s.entryExitType);
        json.put("start_time", s.start.toString());
        json.put("end_time", s.end == null ? null : s.end.toString());
        json.put("updated_at", now().toString());
        json.put("facilitator_name", s.zone.name + " gates");
        json.put("zone", zone(s.zone));
        String total = String.format(java.util.Locale.ROOT, "%.2f", total(s));
        if (s.end != null) {
            json.put("transactions", List.of(Map.of("type", "close", "fees", Map.of("parking_fee", total, "convenience_fee", "0.00", "tax", "0.00", "currency_code", s.zone.currency))));
            json.put("total_fees", Map.of("amount", total, "currency_code", s.zone.currency));
        }
        json.put("payment", Map.of());
        return json;
    }
}
