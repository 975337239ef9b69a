/*
 * Stand-in for the parking backend: the older app's parking history, receipts, disputes and tickets
 * (see Backend), for the parker signed in with OlderAppApi's session token. The history is the
 * parkings OlderAppParkApi keeps (its store, not a copy); a running one may be cancelled (it ends
 * now). Tickets are a table in memory (citation number, plate, amount, due date) that a dispute
 * (one a ticket) and a payment with the card on file change. Answers carry their status in
 * "status" and, for refusals, the reason in "errorcode", as the older app reads them.
 */
package backend;

import static backend.OlderAppApi.ok;
import static backend.OlderAppApi.refuse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OlderAppHistoryApi {
    private final OlderAppApi accounts;
    private final OlderAppParkApi parking;
    private final Map<String, Map<String, Object>> tickets = new LinkedHashMap<>();
    /** Receipts emailed: parking id and address. */
    private final List<Map<String, Object>> receipts = new ArrayList<>();
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    OlderAppHistoryApi(OlderAppApi accounts, OlderAppParkApi parking) {
        this.accounts = accounts;
        this.parking = parking;
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        ticket("C1001", "7ABC123", 4500, now + 30 * day);
        ticket("C1002", "8XYZ123", 6000, now - 5 * day);
        ticket("C1003", "8XYZ123", 3500, now + 14 * day);
    }

    private void ticket(String citation, String lpn, int cents, long dueMillis) {
        Map<String, Object> ticket = new LinkedHashMap<>();
        ticket.put("citationnumber", citation);
        ticket.put("lpn", lpn);
        ticket.put("amountincents", cents);
        ticket.put("duedate", OlderAppParkApi.time(dueMillis));
        ticket.put("duemillis", dueMillis);
        ticket.put("status", "open");
        tickets.put(citation, ticket);
    }

    /** The parker's parking with the id, running or ended; null when not the parker's. */
    private Map<String, Object> entryOf(Map<String, Object> parker, String id) {
        for (Map<String, Object> entry : parking.entries)
            if (entry.get("parker") == parker && String.valueOf(entry.get("parkerentryid")).equals(id)) return entry;
        return null;
    }

    private static boolean running(Map<String, Object> entry) {
        return ((Number) entry.get("endmillis")).longValue() > System.currentTimeMillis();
    }

    /** Why the ticket can't be paid (1101 unknown, 1104 paid, 1102 disputed, 1103 past due); null when it can. */
    private Backend.Reply unpayable(Map<String, Object> ticket, String citation) {
        if (ticket == null) return refuse(404, 1101, "No ticket " + citation);
        if ("paid".equals(ticket.get("status"))) return refuse(400, 1104, "Ticket already paid");
        if ("disputed".equals(ticket.get("status"))) return refuse(400, 1102, "Ticket under dispute");
        if (((Number) ticket.get("duemillis")).longValue() < System.currentTimeMillis())
            return refuse(400, 1103, "Ticket past due on " + ticket.get("duedate"));
        return null;
    }

    private static String citation(Backend.Request r) {
        return r.param("citationnumber") == null ? "" : r.param("citationnumber").trim().toUpperCase();
    }

    void register(Backend backend) {
        accounts.parkerRoute(backend, "GET", "getparkerhistory", (r, parker) -> {
            List<Map<String, Object>> history = new ArrayList<>();
            for (Map<String, Object> entry : parking.entries) {
                if (entry.get("parker") != parker) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                for (String key : new String[] {"parkerentryid", "zonenumber", "zonename", "spacenumber", "lpn", "state",
                        "starttime", "endtime", "amountincents"})
                    row.put(key, entry.get(key));
                row.put("permissions", Map.of("cancancel", running(entry)));
                history.add(0, row);
            }
            return ok(history);
        });
        accounts.parkerRoute(backend, "POST", "emailreceipt", (r, parker) -> {
            Map<String, Object> entry = entryOf(parker, r.param("parkerentryid"));
            if (entry == null) return refuse(404, 303, "No parking " + r.param("parkerentryid"));
            String email = String.valueOf(parker.getOrDefault("emailaddress", ""));
            if (email.isEmpty()) return refuse(400, 705, "No email address on file");
            if (!email.matches(EMAIL)) return refuse(400, 706, "Not an email address: " + email);
            receipts.add(Map.of("parkerentryid", entry.get("parkerentryid"), "email", email));
            Map<String, Object> answer = ok(Map.of("parkerentryid", entry.get("parkerentryid")));
            answer.put("email", email);
            return answer;
        });
        accounts.parkerRoute(backend, "POST", "cancelparking", (r, parker) -> {
            Map<String, Object> entry = entryOf(parker, r.param("parkerentryid"));
            if (entry == null || !running(entry)) return refuse(400, 303, "No running parking " + r.param("parkerentryid"));
            long now = System.currentTimeMillis();
            entry.put("endmillis", now);
            entry.put("endtime", OlderAppParkApi.time(now));
            return ok(Map.of("parkerentryid", entry.get("parkerentryid"), "endtime", entry.get("endtime")));
        });
        accounts.parkerRoute(backend, "POST", "disputeticket", (r, parker) -> {
            Map<String, Object> entry = entryOf(parker, r.param("parkerentryid"));
            if (entry == null) return refuse(404, 303, "No parking " + r.param("parkerentryid"));
            Map<String, Object> ticket = tickets.get(citation(r));
            if (ticket == null) return refuse(404, 1101, "No ticket " + citation(r));
            if (ticket.get("dispute") != null) return refuse(409, 1201, "Ticket already disputed");
            if ("paid".equals(ticket.get("status"))) return refuse(400, 1104, "Ticket already paid");
            String email = r.param("emailaddress");
            if (email != null && !email.trim().matches(EMAIL)) return refuse(400, 700, "Not an email address: " + email);
            if (email != null) parker.put("emailaddress", email.trim());
            Map<String, Object> dispute = new LinkedHashMap<>();
            dispute.put("parkerentryid", entry.get("parkerentryid"));
            dispute.put("comments", r.param("comments") == null ? "" : r.param("comments"));
            dispute.put("email", parker.getOrDefault("emailaddress", ""));
            dispute.put("received", OlderAppParkApi.time(System.currentTimeMillis()));
            ticket.put("dispute", dispute);
            ticket.put("status", "disputed");
            String onFile = String.valueOf(parker.getOrDefault("emailaddress", ""));
            return ok(Map.of("citationnumber", ticket.get("citationnumber"), "hasemailaddress", !onFile.isEmpty()));
        });
        accounts.parkerRoute(backend, "GET", "lookupticket", (r, parker) -> {
            if (entryOf(parker, r.param("parkerentryid")) == null) return refuse(404, 303, "No parking " + r.param("parkerentryid"));
            Map<String, Object> ticket = tickets.get(citation(r));
            Backend.Reply refused = unpayable(ticket, citation(r));
            if (refused != null) return refused;
            return ok(Map.of("citationnumber", ticket.get("citationnumber"), "amountincents", ticket.get("amountincents"),
                    "duedate", ticket.get("duedate")));
        });
        accounts.parkerRoute(backend, "POST", "payticket", (r, parker) -> {
            Map<String, Object> entry = entryOf(parker, r.param("parkerentryid"));
            if (entry == null) return refuse(404, 303, "No parking " + r.param("parkerentryid"));
            Map<String, Object> ticket = tickets.get(citation(r));
            Backend.Reply refused = unpayable(ticket, citation(r));
            if (refused != null) return refused;
            @SuppressWarnings("unchecked") Map<String, Object> card = (Map<String, Object>) parker.get("paymentcard");
            if (card == null) return refuse(400, 101, "No payment card on file");
            ticket.put("status", "paid");
            ticket.put("payment", Map.of("parkerentryid", entry.get("parkerentryid"), "cardtail", card.get("cardtail"),
                    "amountincents", ticket.get("amountincents")));
            return ok(Map.of("citationnumber", ticket.get("citationnumber"), "amountincents", ticket.get("amountincents"),
                    "cardtail", card.get("cardtail")));
        });
    }
}
