/* Stand-in for the parking backend: zone rates, quotes, and sessions started by paying a quote (see Backend). */
package backend;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A quote prices a stay in a zone of ZonesApi's table at the zone's rate ("$2.00/h" by the minute, up
 * to 4 hours; "$12.00/day" by the started day, up to a week); a zone that is closed or takes no
 * parking, or is priced by the kWh (chargers), gets no quote. A zone's rate lists the durations it
 * sells (quarter hours, or days) with their fees, and shortcuts; a closed zone's rate has none. A quote holds for QUOTE_MINUTES; paying it with a card of the
 * account starts the session in SessionsApi, once. A validation code of VALIDATION_CODES takes its
 * share off the quote's price (a free quote needs no payment). Refusals answer the error as the body.
 */
final class QuotesApi {
    static final long QUOTE_MINUTES = 15;
    /** The merchants' validation codes and the share of the price each takes off. */
    static final Map<String, Double> VALIDATION_CODES = Map.of("PARKHALF", 0.5, "PARKFREE", 1.0);

    static final class Quote {
        long id, accountId, zoneId, duration; Long vehicleId, spaceId, sessionId;
        OffsetDateTime start, created; double total; boolean used; String validationCode;
    }

    private final AppApi app;
    private final ZonesApi zones;
    private final SessionsApi sessions;
    private final CardsApi cards;
    private final VehiclesApi vehicles;
    private final Map<Long, Quote> quotes = new HashMap<>();
    private long nextId = 501;

    private final AddTimeApi addTime;

    QuotesApi(AppApi app, ZonesApi zones, SessionsApi sessions, CardsApi cards, VehiclesApi vehicles, AddTimeApi addTime) {
        this.addTime = addTime;
        this.app = app; this.zones = zones; this.sessions = sessions; this.cards = cards; this.vehicles = vehicles;
    }

    void register(Backend backend) {
        // The legacy rate, for the space or the vehicle parked: a zone of type "lpn" is priced by vehicle.
        backend.route("GET", "zones/{id}/rates", r -> {
            if (app.account(r) == null) return AppApi.unauthorized();
            ZonesApi.ZoneRow z = zones.zones.get(Long.parseLong(r.param("id")));
            if (z == null) return new Backend.Reply(404, Map.of("error", "not_found"));
            boolean byVehicle = "vehicle".equals(r.param("type"));
            if (byVehicle != z.type.equals("lpn")) return new Backend.Reply(400, Map.of("error", byVehicle ? "zone_not_vehicle_based" : "bad_request"));
            return rate(z);
        });
        backend.route("GET", "rates", r -> {
            if (app.account(r) == null) return AppApi.unauthorized();
            for (ZonesApi.ZoneRow z : zones.zones.values()) if (z.uuid.equals(r.param("zone_uuid"))) return rate(z);
            return new Backend.Reply(404, Map.of("error", "not_found"));
        });
        backend.route("POST", "quotes", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            // A quote for a session alone adds time to it.
            if (r.param("zone_id") == null && r.param("session_id") != null) return extension(addTime.quote(a, r));
            if (r.param("zone_id") == null) return new Backend.Reply(400, Map.of("error", "argument_missing"));
            ZonesApi.ZoneRow z = zones.zones.get(Long.parseLong(r.param("zone_id")));
            if (z == null) return new Backend.Reply(404, Map.of("error", "not_found"));
            if (!z.open || !z.parkingEnabled) return new Backend.Reply(409, Map.of("error", "zone_closed"));
            long duration = Long.parseLong(r.param("duration"));
            if (duration <= 0 || duration > maxMinutes(z.rate)) return new Backend.Reply(400, Map.of("error", "bad_request"));
            Double total = price(z.rate, duration);
            if (total == null) return new Backend.Reply(400, Map.of("error", "bad_request"));
            Quote q = new Quote();
            synchronized (this) { q.id = nextId++; }
            q.accountId = a.id; q.zoneId = z.id; q.duration = duration; q.total = total;
            q.vehicleId = longOrNull(r.param("vehicle_id")); q.spaceId = longOrNull(r.param("space_id"));
            q.sessionId = longOrNull(r.param("session_id"));
            q.created = now();
            // A start time in the past (the rate's time) starts now.
            OffsetDateTime asked = r.param("start_time") != null ? OffsetDateTime.parse(r.param("start_time")) : q.created;
            q.start = asked.isAfter(q.created) ? asked.withOffsetSameInstant(ZoneOffset.UTC) : q.created;
            quotes.put(q.id, q);
            return json(q);
        });
        backend.route("GET", "quotes/{id}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Quote q = find(a, r.param("id"));
            if (q != null) return json(q);
            // An extension quote (AddTimeApi) of one of the account's sessions.
            Map<String, Object> ext = addTime.quotes.get(Long.parseLong(r.param("id")));
            return ext == null || sessions.find(a, String.valueOf(ext.get("session_id"))) == null ? notFound() : extension(ext);
        });
        backend.route("POST", "quotes/{id}/validation", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Quote q = find(a, r.param("id"));
            if (q == null) return notFound();
            String code = String.valueOf(r.param("validation_code")).trim().toUpperCase();
            if (!VALIDATION_CODES.containsKey(code)) return new Backend.Reply(400, "invalid_validation_code");
            if (code.equals(q.validationCode)) return new Backend.Reply(400, "validation_code_reuse");
            q.validationCode = code;
            q.total = Math.round(q.total * (1 - VALIDATION_CODES.get(code)) * 100) / 100.0;
            return json(q);
        });
        backend.route("POST", "sessions", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Quote q = find(a, r.param("quote_id"));
            if (q == null) return notFound();
            if (q.used) return new Backend.Reply(409, "Duplicate transaction");
            if (now().isAfter(q.created.plusMinutes(QUOTE_MINUTES))) return new Backend.Reply(410, "Quote Expired");
            String code = r.param("validation_code");
            if (code != null && !code.trim().equalsIgnoreCase(q.validationCode)) return new Backend.Reply(400, "invalid_validation_code");
            CardsApi.Card card = null;
            Map<String, Object> wallet = null;
            if (q.total > 0 && r.param("wallet_id") != null) {
                // From a wallet of the account, which must hold the total (or reload itself).
                wallet = cards.wallet(a, r.param("wallet_id"));
                if (wallet == null) return new Backend.Reply(402, "no payment");
                if (!cards.chargeWallet(a, q.total)) return new Backend.Reply(402, "Auto recharge disabled");
            } else if (q.total > 0) {
                card = r.param("card_id") == null ? null : cards.find(a, r.param("card_id"));
                if (card == null) return new Backend.Reply(402, "no payment");
                if (java.time.YearMonth.of(card.year, card.month).isBefore(java.time.YearMonth.now())) {
                    return new Backend.Reply(402, "Invalid card expiration date");
                }
            }
            ZonesApi.ZoneRow z = zones.zones.get(q.zoneId);
            Map<String, Object> vehicle = q.vehicleId == null ? null : vehicles.vehicles(a).get(q.vehicleId);
            String plate = vehicle == null ? null : (String) vehicle.get("licensePlateNumber");
            String token = r.header("Authorization").substring(7);
            long startMinutes = ChronoUnit.MINUTES.between(now(), q.start);
            long id = sessions.park(token, z.number, "app", plate, q.spaceId == null ? null : String.valueOf(q.spaceId % 1000), startMinutes, q.duration);
            // A validated quote's session costs what was paid.
            sessions.find(a, String.valueOf(id)).validationCode = q.validationCode;
            sessions.paid(id, q.id, q.total, "initial", q.start, q.start.plusMinutes(q.duration));
            sessions.paidBy(id, card, wallet);
            q.used = true;
            return sessions.json(a, id);
        });
    }

    /** The longest stay a rate sells: 4 hours by the hour, a week by the day. */
    static long maxMinutes(String rate) { return rate.endsWith("/day") ? 7 * 1440 : 240; }

    /** A zone's rate as the app's Rate reads it; a zone priced by the kWh sells no parking. */
    private static Object rate(ZonesApi.ZoneRow z) {
        if (price(z.rate, 60) == null) return new Backend.Reply(400, Map.of("error", "bad_request"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("created_at", now().toString());
        m.put("timezone", "America/Vancouver");
        m.put("currency", "USD");
        m.put("shortcuts_only", false);
        if (!z.open || !z.parkingEnabled) {
            m.put("closed_reason", Map.of("error_type", "zone_closed"));
            m.put("lockouts", List.of(Map.of("message", z.name + " is closed for parking now.")));
            return m;
        }
        boolean byDay = z.rate.endsWith("/day");
        long step = byDay ? 1440 : 15, max = maxMinutes(z.rate);
        List<Map<String, Object>> increments = new ArrayList<>();
        for (long minutes = step; minutes <= max; minutes += step) increments.add(Map.of("increment", minutes, "fee", price(z.rate, minutes)));
        m.put("max_duration", max);
        m.put("increments", Map.of("rates", increments));
        List<Map<String, Object>> shortcuts = new ArrayList<>();
        for (long minutes : byDay ? new long[] {1440, 3 * 1440} : new long[] {60, 120}) {
            shortcuts.add(Map.of("duration", minutes, "label", byDay ? minutes / 1440 + " d" : minutes / 60 + " h", "source", "operator"));
        }
        m.put("shortcuts", shortcuts);
        return m;
    }

    /** The price of minutes at a rate, in dollars; null for a rate that is not by time. */
    static Double price(String rate, long minutes) {
        double amount = amount(rate);
        String unit = rate.substring(rate.indexOf('/') + 1);
        double total;
        if (unit.equals("h")) total = minutes * amount / 60.0;
        else if (unit.equals("day")) total = Math.ceil(minutes / 1440.0) * amount;
        else return null;
        return Math.round(total * 100) / 100.0;
    }

    /** A rate's amount, in dollars per its unit ("$2.50/h": 2.5). */
    static double amount(String rate) {
        return Double.parseDouble(rate.substring(1, rate.indexOf('/')));
    }

    private Quote find(AppApi.Account a, String id) {
        if (id == null) return null;
        Quote q = quotes.get(Long.parseLong(id));
        return q == null || q.accountId != a.id ? null : q;
    }

    private static Long longOrNull(String s) { return s == null ? null : Long.parseLong(s); }

    private static OffsetDateTime now() { return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS); }

    private static Backend.Reply notFound() { return new Backend.Reply(404, Map.of("error", "not_found")); }

    /** An extension quote as the app's Quote reads it: paid as the session was, with a card. */
    private Object extension(Object quote) {
        if (!(quote instanceof Map)) return quote;
        Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) quote);
        m.put("payment_options", List.of(Map.of("payment_methods", List.of(cards.acceptedCardTypes.split(",")), "adjustments", 0, "total", m.get("total"))));
        return m;
    }

    /**
     * A quote as the app's Quote reads it: one payment option, the cards the operator takes (a
     * wallet-only zone's: the wallet), and the wallet offers that can be bought for it.
     */
    private Map<String, Object> json(Quote q) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", q.id);
        m.put("zone_id", q.zoneId);
        m.put("vehicle_id", q.vehicleId);
        m.put("space_id", q.spaceId);
        m.put("session_id", q.sessionId);
        m.put("start_time", q.start.toString());
        m.put("end_time", q.start.plusMinutes(q.duration).toString());
        m.put("total", q.total);
        m.put("currency", "USD");
        m.put("validation_code", q.validationCode);
        List<Map<String, Object>> options = new ArrayList<>();
        if (zones.zones.get(q.zoneId).walletOnly) {
            // A wallet-only zone's quote: paid from the account's wallet, its fee the whole total.
            options.add(Map.of("payment_methods", List.of("wallet"), "adjustments", q.total, "total", q.total,
                    "items", List.of(Map.of("type", "fee", "amount", q.total))));
        } else {
            options.add(Map.of("payment_methods", List.of(cards.acceptedCardTypes.split(",")), "adjustments", 0, "total", q.total));
        }
        // And each wallet offer: bought with a card, what it loads (charge_value) for what it costs (charge_amount).
        for (Map<String, Object> offer : CardsApi.offers()) {
            Map<?, ?> charge = (Map<?, ?>) offer.get("initial_charge");
            options.add(Map.of("payment_methods", offer.get("accepted_cards"), "offer", offer, "total", charge.get("fee"),
                    "wallet_items", List.of(Map.of("type", "charge_value", "amount", charge.get("value")), Map.of("type", "charge_amount", "amount", charge.get("fee")))));
        }
        m.put("payment_options", options);
        return m;
    }
}
