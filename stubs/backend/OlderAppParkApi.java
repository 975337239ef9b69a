/*
 * Stand-in for the parking backend: the older app's parking API (see Backend). Zones are a table in
 * memory (number, name, hourly rate, space or plate parking, shortest and longest parking and its
 * step, and the zone cash sold for it); rate shortcuts and prices are worked out from the zone's
 * rate; parking sessions are kept for the signed-in parker (the session token of OlderAppApi's
 * login), with their extensions, paid by card, PayPal, validation or zone cash; payment cards are
 * kept as last four digits and brand after a Luhn check; PayPal is approved by signing in on its
 * page with a token given here. Businesses by the zones are a table too: validation partners, whose
 * code lowers the price of a running parking in their zone, and others. Answers carry their status
 * in "status" and, for
 * refusals, the reason in "errorcode", as the older app reads them.
 */
package backend;

import static backend.OlderAppApi.ok;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class OlderAppParkApi {
    private final OlderAppApi accounts;
    private final OlderAppZoneCashApi zoneCash;
    private final Map<String, Map<String, Object>> zones = new LinkedHashMap<>();
    final List<Map<String, Object>> entries = new ArrayList<>();
    /** Card tokens the gateway gave: token → last four digits and brand. */
    private final Map<String, Map<String, Object>> cardTokens = new HashMap<>();
    /** PayPal sign-in tokens: token → parker. */
    private final Map<String, Map<String, Object>> paypalTokens = new HashMap<>();
    /** Businesses by the zones: partners validate a parking of their zone with their code, lowering its price by their discount; the others may be asked to. */
    private final List<Map<String, Object>> businesses = new ArrayList<>();
    private int nextEntryId = 5001;
    private int nextCardId = 901;

    OlderAppParkApi(OlderAppApi accounts, OlderAppZoneCashApi zoneCash) {
        this.accounts = accounts;
        this.zoneCash = zoneCash;
        zone(101, "101", "Main Street", "space base", 200, 15 * 60, 4 * 3600, 15, 35, 120, 40, "Downtown", 37.7793, -122.4193);
        zone(202, "202", "Harbour Lot", "lpn base", 150, 30 * 60, 8 * 3600, 30, 35, 240, 0, "Waterfront", 37.8080, -122.4177);
        zone(303, "303", "Museum Row", "lpn base", 300, 60 * 60, 2 * 3600, 60, 0, 0, 0, "Downtown", 37.7857, -122.4011);
        business("202", "Harbour Cafe", "12 Pier Road", 60, "HARBOUR1", 100);
        business("202", "Pier Books", "3 Pier Road", 140, "PIERBOOKS", 50);
        business("303", "Museum Shop", "9 Museum Row", 90, null, 0);
        business("101", "Main Street Deli", "41 Main Street", 220, null, 0);
    }

    private void business(String zone, String name, String address, int distanceMetres, String code, int discountCents) {
        Map<String, Object> business = new LinkedHashMap<>();
        business.put("zonenumber", zone);
        business.put("name", name);
        business.put("address", address);
        business.put("distance", distanceMetres);
        if (code != null) business.put("validationcode", code);
        business.put("discountincents", discountCents);
        businesses.add(business);
    }

    /** The partners (or the other businesses) of the zones near the point, without their codes. */
    private List<Map<String, Object>> businessesNear(double lat, double lng, boolean partners) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> business : businesses) {
            if (partners != business.containsKey("validationcode") || !near(zones.get(business.get("zonenumber")), lat, lng)) continue;
            Map<String, Object> data = new LinkedHashMap<>(business);
            data.remove("validationcode");
            list.add(data);
        }
        return list;
    }

    private static boolean near(Map<String, Object> zone, double lat, double lng) {
        return Math.hypot((Double) zone.get("latitude") - lat, (Double) zone.get("longitude") - lng) < 0.02;
    }

    private void zone(int id, String number, String name, String type, int centsPerHour, int minSeconds,
            int maxSeconds, int incrementMinutes, int convenienceFee, int waiverMinutes, int spaces,
            String area, double latitude, double longitude) {
        Map<String, Object> zone = new LinkedHashMap<>();
        zone.put("zone_id", id);
        zone.put("zonenumber", number);
        zone.put("zonename", name);
        zone.put("zonetype", type);
        zone.put("mode", 0);
        zone.put("rateincentsperhour", centsPerHour);
        zone.put("minseconds", minSeconds);
        zone.put("maxseconds", maxSeconds);
        zone.put("incrementminutes", incrementMinutes);
        zone.put("conveniencefeeincents", convenienceFee);
        zone.put("convfeewaiverminutes", waiverMinutes);
        zone.put("spacecount", spaces);
        zone.put("area", area);
        zone.put("address", number + " " + name);
        zone.put("city", "San Francisco");
        zone.put("operator", "Veldavik City Parking");
        zone.put("phonenumber", "4155550100");
        zone.put("latitude", latitude);
        zone.put("longitude", longitude);
        zone.put("lockouts", new ArrayList<>());
        zone.put("zoneinfo", Map.of("description", name + ": " + (centsPerHour / 100.0) + " an hour, up to "
                + maxSeconds / 3600 + " hours.", "info", "Pay by " + ("space base".equals(type) ? "space" : "plate")
                + ". Rate " + centsPerHour + " cents an hour."));
        zones.put(number, zone);
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static long parseTime(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text).getTime();
    }

    private static Backend.Reply refuse(int status, int errorCode, String message, Map<String, Object> data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("errorcode", errorCode);
        answer.put("message", message);
        answer.put("data", data == null ? Map.of() : data);
        return new Backend.Reply(status, answer);
    }

    private static Backend.Reply notFound(String message) {
        return new Backend.Reply(404, Map.of("status", 404, "message", message));
    }

    private Map<String, Object> zoneById(String id) {
        for (Map<String, Object> zone : zones.values())
            if (String.valueOf(zone.get("zone_id")).equals(id)) return zone;
        return null;
    }

    private static int i(Map<String, Object> map, String key) {
        return ((Number) map.get(key)).intValue();
    }

    /** The zone as the app reads it: its table row, and the spaces with their status for the map. */
    private Map<String, Object> zoneData(Map<String, Object> zone) {
        Map<String, Object> data = new LinkedHashMap<>(zone);
        List<Map<String, Object>> spaces = new ArrayList<>();
        for (int n = 1; n <= i(zone, "spacecount"); n++) {
            Map<String, Object> entry = activeEntry(String.valueOf(zone.get("zone_id")), String.valueOf(n), null);
            Map<String, Object> space = new LinkedHashMap<>();
            space.put("number", n);
            space.put("status", entry == null ? "free" : "occupied");
            space.put("timeremaining", entry == null ? 0 : (((Number) entry.get("endmillis")).longValue() - System.currentTimeMillis()) / 1000);
            space.put("latitude", (Double) zone.get("latitude") + n * 0.00005);
            space.put("longitude", (Double) zone.get("longitude"));
            spaces.add(space);
        }
        data.put("spaces", spaces);
        List<Object> partners = new ArrayList<>();
        for (Map<String, Object> business : businesses)
            if (business.containsKey("validationcode") && zone.get("zonenumber").equals(business.get("zonenumber"))) partners.add(business.get("name"));
        data.put("partners", partners);
        data.put("offers", zoneCash.offers());
        return data;
    }

    /** A running session in the zone for the space (or plate), of anyone. */
    private Map<String, Object> activeEntry(String zoneId, String space, String lpn) {
        for (Map<String, Object> entry : entries) {
            if (((Number) entry.get("endmillis")).longValue() <= System.currentTimeMillis()) continue;
            if (!String.valueOf(entry.get("zoneid")).equals(zoneId)) continue;
            if (space != null && space.equals(entry.get("spacenumber"))) return entry;
            if (lpn != null && lpn.equalsIgnoreCase(String.valueOf(entry.get("lpn")))) return entry;
        }
        return null;
    }

    /** Rate × seconds in cents, rounded up to the cent. */
    private static int cost(Map<String, Object> zone, long seconds) {
        return (int) ((i(zone, "rateincentsperhour") * seconds + 3599) / 3600);
    }

    private static boolean waived(Map<String, Object> zone, long seconds) {
        return i(zone, "convfeewaiverminutes") > 0 && seconds >= i(zone, "convfeewaiverminutes") * 60L;
    }

    private static int price(Map<String, Object> zone, long seconds) {
        return cost(zone, seconds) + (waived(zone, seconds) ? 0 : i(zone, "conveniencefeeincents"));
    }

    private static String label(long seconds) {
        long hours = seconds / 3600, minutes = seconds % 3600 / 60;
        if (hours == 0) return minutes + " min";
        return hours + (hours == 1 ? " hour" : " hours") + (minutes > 0 ? " " + minutes + " min" : "");
    }

    /** Shortcuts of a duration from each step of the table (the first, 1 hour, 2 hours, the longest) up to the limit, and the custom one. */
    private List<Map<String, Object>> shortcuts(Map<String, Object> zone, int minSeconds, int maxSeconds, boolean extending) {
        List<Map<String, Object>> list = new ArrayList<>();
        String now = time(System.currentTimeMillis());
        List<Integer> durations = new ArrayList<>();
        for (int seconds : new int[] {minSeconds, 3600, 7200, maxSeconds})
            if (seconds >= minSeconds && seconds <= maxSeconds && seconds > 0 && !durations.contains(seconds)) durations.add(seconds);
        durations.sort(null);
        for (int seconds : durations) {
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("type", 1);
            option.put("duration", String.valueOf(seconds));
            option.put("label", label(seconds));
            option.put("amountincents", extending ? cost(zone, seconds) : price(zone, seconds));
            option.put("convfeewaived", !extending && waived(zone, seconds) && i(zone, "conveniencefeeincents") > 0);
            option.put("servertime", now);
            list.add(option);
        }
        if (!list.isEmpty()) {
            Map<String, Object> custom = new LinkedHashMap<>();
            custom.put("type", 2);
            custom.put("label", "Other");
            custom.put("minseconds", minSeconds);
            custom.put("maxseconds", maxSeconds);
            custom.put("incrementminutes", zone.get("incrementminutes"));
            custom.put("servertime", now);
            list.add(custom);
        }
        return list;
    }

    private Map<String, Object> entryData(Map<String, Object> entry) {
        Map<String, Object> data = new LinkedHashMap<>(entry);
        data.remove("parker");
        data.remove("endmillis");
        data.remove("startmillis");
        return data;
    }

    private List<Map<String, Object>> activeEntries(Map<String, Object> parker) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> entry : entries)
            if (entry.get("parker") == parker && ((Number) entry.get("endmillis")).longValue() > System.currentTimeMillis())
                list.add(entry);
        return list;
    }

    private Map<String, Object> entryOf(Map<String, Object> parker, String id) {
        for (Map<String, Object> entry : activeEntries(parker))
            if (String.valueOf(entry.get("parkerentryid")).equals(id)) return entry;
        return null;
    }

    /** Seconds asked for: "duration", or up to "endtime"; -1 when neither can be read. */
    private static long seconds(Backend.Request r, long from) {
        try {
            if (r.param("duration") != null) return Long.parseLong(r.param("duration"));
            if (r.param("endtime") != null) return (parseTime(r.param("endtime")) - from) / 1000;
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    /** The billing type can pay: a card on file for "1", approved PayPal for "5". */
    private static Backend.Reply payable(Map<String, Object> parker, String billingType) {
        if ("1".equals(billingType) && parker.get("paymentcard") == null)
            return refuse(400, 101, "No payment card on file", null);
        if ("5".equals(billingType) && !Boolean.TRUE.equals(parker.get("paypalapproved")))
            return refuse(400, 101, "PayPal is not set up", null);
        if (!"1".equals(billingType) && !"5".equals(billingType))
            return refuse(400, 104, "Billing type " + billingType + " is not taken", null);
        return null;
    }

    void register(Backend backend) {
        accounts.parkerRoute(backend, "GET", "verifyzone", (r, parker) -> {
            Map<String, Object> zone = zones.get(r.param("zonenumber"));
            return zone == null ? notFound("No zone " + r.param("zonenumber")) : ok(zoneData(zone));
        });
        accounts.parkerRoute(backend, "GET", "getzones", (r, parker) -> {
            Map<String, List<Map<String, Object>>> byArea = new LinkedHashMap<>();
            for (Map<String, Object> zone : zones.values())
                byArea.computeIfAbsent((String) zone.get("area"), a -> new ArrayList<>()).add(zone);
            List<Map<String, Object>> groups = new ArrayList<>();
            byArea.forEach((area, list) -> groups.add(Map.of("zonename", area, "children", list)));
            return ok(groups);
        });
        accounts.parkerRoute(backend, "GET", "getnearestzone", (r, parker) -> {
            double lat = Double.parseDouble(r.param("latitude")), lng = Double.parseDouble(r.param("longitude"));
            Map<String, Object> nearest = null;
            double best = Double.MAX_VALUE;
            for (Map<String, Object> zone : zones.values()) {
                double d = Math.hypot((Double) zone.get("latitude") - lat, (Double) zone.get("longitude") - lng);
                if (d < best) { best = d; nearest = zone; }
            }
            return ok(nearest);
        });
        accounts.parkerRoute(backend, "GET", "getzonesforlocation", (r, parker) -> {
            double lat = Double.parseDouble(r.param("latitude")), lng = Double.parseDouble(r.param("longitude"));
            List<Map<String, Object>> near = new ArrayList<>();
            for (Map<String, Object> zone : zones.values())
                if (near(zone, lat, lng)) near.add(zoneData(zone));
            return ok(near);
        });
        accounts.parkerRoute(backend, "GET", "getnearbybusinesses", (r, parker) -> ok(businessesNear(
                Double.parseDouble(r.param("latitude")), Double.parseDouble(r.param("longitude")), "true".equals(r.param("partners")))));
        accounts.parkerRoute(backend, "POST", "validateparkerentry", (r, parker) -> {
            Map<String, Object> entry = entryOf(parker, r.param("parkerentryid"));
            if (entry == null) return OlderAppApi.refuse(400, 303, "No running session " + r.param("parkerentryid"));
            String code = String.valueOf(r.param("validationcode")).trim();
            for (Map<String, Object> business : businesses)
                if (code.equalsIgnoreCase((String) business.get("validationcode")) && entry.get("zonenumber").equals(business.get("zonenumber"))) {
                    entry.put("amountincents", Math.max(0, i(entry, "amountincents") - i(business, "discountincents")));
                    return ok(Map.of("amountincents", entry.get("amountincents")));
                }
            return OlderAppApi.refuse(400, 104, "Not a validation partner's code here: " + code);
        });
        backend.route("GET", "getzoneinfo", r -> {
            Map<String, Object> zone = zoneById(r.param("zoneid"));
            return zone == null ? notFound("No zone " + r.param("zoneid")) : ok(zone);
        });
        accounts.parkerRoute(backend, "GET", "verifyspacezone", (r, parker) -> {
            Map<String, Object> zone = zoneById(r.param("zoneid"));
            if (zone == null || !validSpace(zone, r.param("spacenumber"))) return notFound("No such space");
            Map<String, Object> data = zoneData(zone);
            data.put("zonenumber", zone.get("zonenumber") + "-" + r.param("spacenumber"));
            return ok(data);
        });
        accounts.parkerRoute(backend, "GET", "checkspace", (r, parker) -> {
            Map<String, Object> zone = zoneById(r.param("zoneid"));
            if (zone == null || !validSpace(zone, r.param("spacenumber"))) return notFound("No such space");
            Map<String, Object> entry = activeEntry(r.param("zoneid"), r.param("spacenumber"), null);
            return ok(Map.of("duplicatesession", entry != null && entry.get("parker") == parker ? "1" : "0"));
        });
        accounts.parkerRoute(backend, "GET", "checklpn", (r, parker) -> {
            if (zoneById(r.param("zoneid")) == null) return notFound("No zone " + r.param("zoneid"));
            Map<String, Object> entry = activeEntry(r.param("zoneid"), null, r.param("lpn"));
            return ok(Map.of("duplicatesession", entry != null && entry.get("parker") == parker ? "1" : "0"));
        });
        backend.route("GET", "getstates", r -> {
            Map<String, List<String>> states = Map.of("AU", List.of("ACT", "NSW", "NT", "QLD", "SA", "TAS", "VIC", "WA"),
                    "GB", List.of("ENG", "NIR", "SCT", "WLS"));
            List<String> list = states.get(r.param("country"));
            return list == null ? notFound("No states for " + r.param("country")) : ok(Map.of("stateabbreviation", list));
        });
        accounts.parkerRoute(backend, "GET", "getrateshortcuts", (r, parker) -> {
            Map<String, Object> zone = zoneById(r.param("zoneid"));
            if (zone == null) return notFound("No zone " + r.param("zoneid"));
            boolean locked = !((List<?>) zone.get("lockouts")).isEmpty();
            return ok(Map.of("shortcuts", locked ? List.of() : shortcuts(zone, i(zone, "minseconds"), i(zone, "maxseconds"), false)));
        });
        accounts.parkerRoute(backend, "GET", "getrate", (r, parker) -> {
            Map<String, Object> zone = zoneById(r.param("zoneid"));
            if (zone == null) return notFound("No zone " + r.param("zoneid"));
            long seconds = seconds(r, System.currentTimeMillis());
            Backend.Reply refused = length(zone, seconds);
            return refused != null ? refused : ok(Map.of("amountincents", price(zone, seconds), "duration", seconds));
        });
        accounts.parkerRoute(backend, "GET", "getextendshortcuts", (r, parker) -> {
            Map<String, Object> entry = entryOf(parker, r.param("parkerentryid"));
            if (entry == null) return notFound("No running session " + r.param("parkerentryid"));
            Map<String, Object> zone = zoneById(String.valueOf(entry.get("zoneid")));
            int step = i(zone, "incrementminutes") * 60;
            int left = i(zone, "maxseconds") - (int) ((((Number) entry.get("endmillis")).longValue() - ((Number) entry.get("startmillis")).longValue()) / 1000);
            return ok(Map.of("shortcuts", left < step ? List.of() : shortcuts(zone, step, left, true)));
        });
        accounts.parkerRoute(backend, "GET", "quoteextension", (r, parker) -> {
            Map<String, Object> entry = entryOf(parker, r.param("parkerentryid"));
            if (entry == null) return notFound("No running session " + r.param("parkerentryid"));
            Map<String, Object> zone = zoneById(String.valueOf(entry.get("zoneid")));
            long end = ((Number) entry.get("endmillis")).longValue();
            long seconds = seconds(r, end);
            Backend.Reply refused = limits(zone, entry, seconds);
            return refused != null ? refused : ok(Map.of("amountincents", cost(zone, seconds), "duration", seconds));
        });
        accounts.parkerRoute(backend, "POST", "startparking", (r, parker) -> {
            Map<String, Object> zone = zoneById(r.param("zoneid"));
            if (zone == null) return refuse(400, 301, "No zone " + r.param("zoneid"), null);
            if (!((List<?>) zone.get("lockouts")).isEmpty())
                return refuse(400, 310, "The zone is locked out", null);
            boolean bySpace = "space base".equals(zone.get("zonetype"));
            if (bySpace && !validSpace(zone, r.param("spacenumber")))
                return refuse(400, 301, "No space " + r.param("spacenumber"), null);
            if (!bySpace && (r.param("lpn") == null || r.param("lpn").isEmpty()))
                return refuse(400, 100, "No plate", null);
            long now = System.currentTimeMillis();
            long seconds = seconds(r, now);
            Backend.Reply tooShortOrLong = length(zone, seconds);
            if (tooShortOrLong != null) return tooShortOrLong;
            Backend.Reply unpaid = "3".equals(r.param("billingtypeid")) ? accounts.redeemValidation(r.param("validationcode"))
                    : "2".equals(r.param("billingtypeid")) ? zoneCash.pay(parker, r.param("payments"), price(zone, seconds), (String) zone.get("zonenumber"))
                    : payable(parker, r.param("billingtypeid"));
            if (unpaid != null) return unpaid;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("parkerentryid", nextEntryId++);
            entry.put("zoneid", String.valueOf(zone.get("zone_id")));
            entry.put("zonenumber", zone.get("zonenumber"));
            entry.put("zonename", zone.get("zonename"));
            entry.put("zonelat", String.valueOf(zone.get("latitude")));
            entry.put("zonelng", String.valueOf(zone.get("longitude")));
            entry.put("spacenumber", bySpace ? r.param("spacenumber") : "");
            entry.put("lpn", bySpace ? "" : r.param("lpn"));
            entry.put("state", r.param("state") == null ? "" : r.param("state"));
            entry.put("starttime", time(now));
            entry.put("endtime", time(now + seconds * 1000));
            entry.put("timestamp", time(now));
            entry.put("maxtimeinsecs", String.valueOf(zone.get("maxseconds")));
            entry.put("billingtypeid", r.param("billingtypeid"));
            entry.put("amountincents", price(zone, seconds));
            entry.put("startmillis", now);
            entry.put("endmillis", now + seconds * 1000);
            entry.put("parker", parker);
            entries.add(entry);
            remember(parker, zone, entry);
            return ok(Map.of("parkerentryid", entry.get("parkerentryid"), "amountincents", entry.get("amountincents")));
        });
        accounts.parkerRoute(backend, "POST", "extendparking", (r, parker) -> {
            Map<String, Object> entry = entryOf(parker, r.param("parkerentryid"));
            if (entry == null) return refuse(400, 303, "No running session " + r.param("parkerentryid"), null);
            Map<String, Object> zone = zoneById(String.valueOf(entry.get("zoneid")));
            long end = ((Number) entry.get("endmillis")).longValue();
            long seconds = seconds(r, end);
            Backend.Reply refused = limits(zone, entry, seconds);
            if (refused != null) return refused;
            String billingType = "1";
            com.google.gson.JsonArray payments = r.param("payments") == null ? null
                    : com.google.gson.JsonParser.parseString(r.param("payments")).getAsJsonArray();
            if (payments != null && payments.size() > 0)
                billingType = payments.get(0).getAsJsonObject().get("billingtypeid").getAsString();
            Backend.Reply unpaid = "2".equals(billingType) ? zoneCash.pay(parker, r.param("payments"), cost(zone, seconds), (String) zone.get("zonenumber"))
                    : payable(parker, billingType);
            if (unpaid != null) return unpaid;
            entry.put("endmillis", end + seconds * 1000);
            entry.put("endtime", time(end + seconds * 1000));
            entry.put("amountincents", i(entry, "amountincents") + cost(zone, seconds));
            return ok(Map.of("parkerentryid", entry.get("parkerentryid"), "endtime", entry.get("endtime")));
        });
        accounts.parkerRoute(backend, "GET", "getsession", (r, parker) -> {
            List<Map<String, Object>> running = new ArrayList<>();
            for (Map<String, Object> entry : activeEntries(parker)) running.add(entryData(entry));
            if (running.isEmpty()) return new Backend.Reply(200, Map.of("status", 302, "message", "No running session"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("entries", running);
            data.put("paymentcard", parker.get("paymentcard"));
            data.put("recentzones", parker.getOrDefault("recentzones", List.of()));
            data.put("recentlpns", parker.getOrDefault("recentlpns", List.of()));
            data.put("servertime", time(System.currentTimeMillis()));
            return ok(data);
        });
        accounts.parkerRoute(backend, "GET", "getpaymentcards", (r, parker) -> {
            Object card = parker.get("paymentcard");
            return card == null ? notFound("No card on file") : ok(List.of(card));
        });
        accounts.parkerRoute(backend, "GET", "lookupcard", (r, parker) -> {
            @SuppressWarnings("unchecked") Map<String, Object> card = (Map<String, Object>) parker.get("paymentcard");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("cardid", card == null ? null : card.get("cardid"));
            data.put("newCardOk", card == null);
            if (card != null) data.put("cardDetails", Map.of("tail", card.get("cardtail")));
            return ok(data);
        });
        accounts.parkerRoute(backend, "POST", "tokenizecard", (r, parker) -> {
            String number = r.param("cardnumber") == null ? "" : r.param("cardnumber").replaceAll("[- ]", "");
            if (!luhn(number)) return new Backend.Reply(400, Map.of("status", 400, "reason", "Invalid card"));
            String token = UUID.randomUUID().toString();
            String brand = brand(number);
            cardTokens.put(token, Map.of("cardtail", number.substring(number.length() - 4), "cardtype", brand));
            return ok(Map.of("cardhash", token, "cardtype", brand));
        });
        accounts.parkerRoute(backend, "POST", "savecard", (r, parker) -> {
            Map<String, Object> token = cardTokens.remove(r.param("cardhash"));
            if (token == null) return refuse(400, 103, "Unknown card token", null);
            if (!activeEntries(parker).isEmpty() && parker.get("paymentcard") != null)
                return refuse(400, 205, "A session runs on the card on file", null);
            Map<String, Object> card = new LinkedHashMap<>(token);
            card.put("cardid", String.valueOf(nextCardId++));
            card.put("expmonth", r.param("expmonth"));
            card.put("expyear", r.param("expyear"));
            parker.put("paymentcard", card);
            return ok(Map.of("cardid", card.get("cardid")));
        });
        accounts.parkerRoute(backend, "GET", "getpaypaltoken", (r, parker) -> {
            String token = UUID.randomUUID().toString();
            paypalTokens.put(token, parker);
            return ok(Map.of("token", token));
        });
        // This page approves the parker as soon as a token issued by getpaypaltoken is opened,
        // with no sign-in or consent step, and each token works only once; the real PayPal
        // approval page asks the payer to log in and confirm before it sends the browser on.
        backend.route("GET", "paypal/login", r -> {
            Map<String, Object> parker = paypalTokens.remove(r.param("token"));
            if (parker == null) return new Backend.Reply(200, "<html><body><a href=\"cancel\">PayPal: sign-in refused</a></body></html>");
            parker.put("paypalapproved", true);
            return new Backend.Reply(200, "<html><head><meta http-equiv=\"refresh\" content=\"0; url=success\"></head><body>PayPal approved</body></html>");
        });
        accounts.parkerRoute(backend, "POST", "removepaypal", (r, parker) -> {
            for (Map<String, Object> entry : activeEntries(parker))
                if ("5".equals(entry.get("billingtypeid"))) return refuse(400, 853, "PayPal pays a running session", null);
            parker.remove("paypalapproved");
            return ok(Map.of());
        });
    }

    private static boolean validSpace(Map<String, Object> zone, String space) {
        try {
            int n = Integer.parseInt(space);
            return n >= 1 && n <= i(zone, "spacecount");
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /** A parking of seconds keeps to the zone's shortest and longest parking: null, else the refusal. */
    private static Backend.Reply length(Map<String, Object> zone, long seconds) {
        if (seconds < i(zone, "minseconds"))
            return refuse(400, 306, "Too short", Map.of("minparkingtimeinmins", i(zone, "minseconds") / 60));
        if (seconds > i(zone, "maxseconds"))
            return refuse(400, 307, "Too long", Map.of("maxparkingtimeinsecs", zone.get("maxseconds")));
        return null;
    }

    /** An extension of seconds stays within the zone's longest parking. */
    private static Backend.Reply limits(Map<String, Object> zone, Map<String, Object> entry, long seconds) {
        long parked = (((Number) entry.get("endmillis")).longValue() - ((Number) entry.get("startmillis")).longValue()) / 1000;
        if (seconds <= 0) return refuse(400, 306, "No time asked for", Map.of("minparkingtimeinmins", i(zone, "incrementminutes")));
        if (parked + seconds > i(zone, "maxseconds"))
            return refuse(400, 307, "Too long", Map.of("maxparkingtimeinsecs", zone.get("maxseconds")));
        return null;
    }

    /** The zone and plate go to the front of the parker's recent lists (three kept). */
    private static void remember(Map<String, Object> parker, Map<String, Object> zone, Map<String, Object> entry) {
        @SuppressWarnings("unchecked") List<Object> recentZones = new ArrayList<>((List<Object>) parker.getOrDefault("recentzones", List.of()));
        Map<String, Object> recent = Map.of("zone_id", String.valueOf(zone.get("zone_id")), "zonenumber", zone.get("zonenumber"), "zonename", zone.get("zonename"));
        recentZones.remove(recent);
        recentZones.add(0, recent);
        parker.put("recentzones", recentZones.subList(0, Math.min(3, recentZones.size())));
        if (!"".equals(entry.get("lpn"))) {
            @SuppressWarnings("unchecked") List<Object> plates = new ArrayList<>((List<Object>) parker.getOrDefault("recentlpns", List.of()));
            Map<String, Object> plate = Map.of("lpn", entry.get("lpn"), "state", entry.get("state"));
            plates.remove(plate);
            plates.add(0, plate);
            parker.put("recentlpns", plates.subList(0, Math.min(3, plates.size())));
        }
    }

    private static boolean luhn(String digits) {
        if (!digits.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int k = 0; k < digits.length(); k++) {
            int d = digits.charAt(digits.length() - 1 - k) - '0';
            if (k % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String brand(String digits) {
        if (digits.startsWith("4")) return "visa";
        if (digits.matches("5[1-5].*|2[2-7].*")) return "mastercard";
        if (digits.matches("3[47].*")) return "AmericanExpress";
        if (digits.startsWith("6")) return "discover";
        return "card";
    }
}
