/* Stand-in for the parking backend: adding time to a session (see Backend). */
package backend;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adding time to a running session: its rate (quarter hours up to MAX_MINUTES more, priced at the
 * zone's rate, from the session's end) and quotes for the time chosen. A session that has
 * ended, is an open entry/exit session or is in a zone without extensions gets none; refusals
 * answer the error type as the body ("invalid_session", "bad_request", "session_not_found"). Paying
 * a quote moves the session's end to the quote's (a quote for an end that has moved since is refused).
 */
final class AddTimeApi {
    static final long STEP_MINUTES = 15, MAX_MINUTES = 240;

    private final AppApi app;
    private final SessionsApi sessions;
    /** Extension quotes by id: the session, its minutes and price. */
    final Map<Long, Map<String, Object>> quotes = new LinkedHashMap<>();
    private long nextId = 9001;

    AddTimeApi(AppApi app, SessionsApi sessions) { this.app = app; this.sessions = sessions; }

    void register(Backend backend) {
        backend.route("GET", "sessions/{id}/rates", this::rate);
        backend.route("GET", "rates/session/{id}", this::rate);
        // Paying an extension quote of the session (with the session's own payment): its end moves to the quote's.
        backend.route("POST", "sessions/{id}/extend", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            SessionsApi.Session s = sessions.find(a, r.param("id"));
            if (s == null) return new Backend.Reply(404, "session_not_found");
            Map<String, Object> q = r.param("quote_id") == null ? null : quotes.get(Long.parseLong(r.param("quote_id")));
            if (q == null || !q.get("session_id").equals(s.id)) return new Backend.Reply(404, "not_found");
            if (!extendable(s) || !s.end.toString().equals(q.get("start_time"))) return new Backend.Reply(400, "invalid_session");
            quotes.remove((Long) q.get("id"));
            OffsetDateTime end = OffsetDateTime.parse((String) q.get("end_time"));
            sessions.paid(s.id, (Long) q.get("id"), (Double) q.get("total"), "extension", s.end, end);
            s.end = end;
            return sessions.json(a, s.id);
        });
    }

    private Object rate(Backend.Request r) {
        AppApi.Account a = app.account(r);
        if (a == null) return AppApi.unauthorized();
        SessionsApi.Session s = sessions.find(a, r.param("id"));
        if (s == null) return new Backend.Reply(404, "session_not_found");
        Map<String, Object> rate = new LinkedHashMap<>();
        rate.put("created_at", (s.end == null ? now() : s.end).toString());
        rate.put("timezone", s.zone.timeZone);
        rate.put("currency", s.zone.currency);
        if (!extendable(s)) {
            rate.put("closed_reason", Map.of("error_type", "invalid_session"));
            return rate;
        }
        List<Map<String, Object>> increments = new ArrayList<>();
        for (long minutes = STEP_MINUTES; minutes <= MAX_MINUTES; minutes += STEP_MINUTES) {
            increments.add(Map.of("increment", minutes, "fee", fee(s, minutes), "free_minutes", 0));
        }
        rate.put("max_duration", MAX_MINUTES);
        rate.put("increments", Map.of("rates", increments));
        rate.put("shortcuts", List.of(
                Map.of("duration", 60, "label", "1 hour", "name", "one_hour", "description", "One more hour", "parking_fee", fee(s, 60)),
                Map.of("duration", 120, "label", "2 hours", "name", "two_hours", "description", "Two more hours", "parking_fee", fee(s, 120))));
        return rate;
    }

    /** A quote for adding minutes to the session: it starts at the session's end. */
    Object quote(AppApi.Account a, Backend.Request r) {
        SessionsApi.Session s = sessions.find(a, r.param("session_id"));
        if (s == null) return new Backend.Reply(404, "session_not_found");
        if (!extendable(s)) return new Backend.Reply(400, "invalid_session");
        long minutes = r.param("duration") == null ? 0 : Long.parseLong(r.param("duration"));
        if (minutes <= 0 || minutes > MAX_MINUTES || minutes % STEP_MINUTES != 0) return new Backend.Reply(400, "bad_request");
        Map<String, Object> q = new LinkedHashMap<>();
        synchronized (this) { q.put("id", nextId++); }
        q.put("zone_id", s.zone.id);
        q.put("session_id", s.id);
        q.put("start_time", s.end.toString());
        q.put("end_time", s.end.plusMinutes(minutes).toString());
        q.put("total", fee(s, minutes));
        q.put("currency", s.zone.currency);
        quotes.put((Long) q.get("id"), q);
        return q;
    }

    private static boolean extendable(SessionsApi.Session s) {
        return s.zone.extensionsEnabled && s.end != null && s.end.isAfter(now());
    }

    /** The zone's rate for the minutes, to the cent. */
    private static double fee(SessionsApi.Session s, long minutes) {
        return QuotesApi.price(s.zone.rate, minutes);
    }

    private static OffsetDateTime now() { return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS); }
}
