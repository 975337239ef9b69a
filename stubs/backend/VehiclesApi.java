/* Stand-in for the parking backend: the app's vehicles, per signed-in account (see Backend). */
package backend;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VehiclesApi {
    /** A plate's jurisdiction: its name, country and ISO subdivision code ("US-CA"), null for a whole country. */
    private static final String[][] JURISDICTIONS = {
        {"California", "US", "US-CA"}, {"New York", "US", "US-NY"}, {"Texas", "US", "US-TX"},
        {"Washington", "US", "US-WA"}, {"Florida", "US", "US-FL"}, {"Illinois", "US", "US-IL"},
        {"Ontario", "CA", "CA-ON"}, {"British Columbia", "CA", "CA-BC"}, {"Quebec", "CA", "CA-QC"},
        {"Alberta", "CA", "CA-AB"}, {"United States", "US", null}, {"Canada", "CA", null},
    };
    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private final AppApi app;
    private final Map<Long, Map<Long, Map<String, Object>>> vehiclesByAccount = new HashMap<>();
    private long nextId = 1;

    VehiclesApi(AppApi app) { this.app = app; }

    void register(Backend backend) {
        backend.route("GET", "jurisdictions/countries", r -> countries());
        backend.route("GET", "vehicles", r -> {
            AppApi.Account a = app.account(r);
            return a == null ? AppApi.unauthorized() : new ArrayList<>(vehicles(a).values());
        });
        backend.route("GET", "vehicles/{id}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Map<String, Object> v = vehicles(a).get(id(r));
            return v == null ? notFound() : v;
        });
        backend.route("POST", "vehicles", r -> {
            AppApi.Account a = app.account(r);
            return a == null ? AppApi.unauthorized() : save(a, nextId, r);
        });
        backend.route("PUT", "vehicles/{id}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            return vehicles(a).containsKey(id(r)) ? save(a, id(r), r) : notFound();
        });
        backend.route("DELETE", "vehicles/{id}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            return vehicles(a).remove(id(r)) == null ? notFound() : new Backend.Reply(204, "");
        });
    }

    /** Checks the request's vehicle and stores it under id: a plate, a known jurisdiction, a later expiry, no second vehicle with that plate there. */
    private Object save(AppApi.Account a, long id, Backend.Request r) {
        String plate = r.param("licensePlateNumber");
        if (plate == null || plate.isBlank()) return badRequest("licence plate required");
        String[] jurisdiction = jurisdiction(r.param("stateCode"));
        if (jurisdiction == null) return badRequest("unknown state or province " + r.param("stateCode"));
        String expiresAt = null;
        if (r.param("expiresAt") != null) {
            Instant expiry;
            try { expiry = Instant.parse(r.param("expiresAt")); }
            catch (DateTimeParseException e) { return badRequest("expiry is not a time: " + r.param("expiresAt")); }
            if (!expiry.isAfter(Instant.now())) return badRequest("expiry has passed");
            expiresAt = STORED.format(expiry);
        }
        for (Map<String, Object> other : vehicles(a).values()) {
            if ((long) other.get("id") != id && plate.equalsIgnoreCase((String) other.get("licensePlateNumber"))
                    && jurisdiction[0].equals(((Map<?, ?>) other.get("jurisdiction")).get("name"))) {
                return new Backend.Reply(409, Map.of("error", "vehicle already added"));
            }
        }
        Map<String, Object> place = new HashMap<>();
        place.put("name", jurisdiction[0]);
        place.put("countryCode", jurisdiction[1]);
        place.put("subdivision", jurisdiction[2]);
        Map<String, Object> v = new HashMap<>();
        v.put("id", id);
        v.put("licensePlateNumber", plate);
        v.put("nickname", r.param("nickname"));
        v.put("jurisdiction", place);
        v.put("expiresAt", expiresAt);
        if (id == nextId) nextId++;
        vehicles(a).put(id, v);
        return v;
    }

    /** Every country (ISO code and English name, by name), with the states and provinces plates are issued in. */
    private static List<Map<String, Object>> countries() {
        List<Map<String, Object>> countries = new ArrayList<>();
        for (String code : java.util.Locale.getISOCountries()) {
            List<Map<String, Object>> subdivisions = new ArrayList<>();
            for (String[] j : JURISDICTIONS) {
                if (j[2] != null && j[1].equals(code)) subdivisions.add(Map.of("code", j[2], "name", j[0]));
            }
            countries.add(Map.of("code", code, "name", new java.util.Locale("", code).getDisplayCountry(java.util.Locale.ENGLISH),
                    "subdivisions", subdivisions));
        }
        countries.sort(java.util.Comparator.comparing(c -> (String) c.get("name")));
        return countries;
    }

    /** A subdivision's short code ("CA" for California) first, else a country's code. */
    private static String[] jurisdiction(String code) {
        if (code == null) return null;
        for (String[] j : JURISDICTIONS) if (j[2] != null && j[2].endsWith("-" + code)) return j;
        for (String[] j : JURISDICTIONS) if (j[2] == null && j[1].equals(code)) return j;
        return null;
    }

    Map<Long, Map<String, Object>> vehicles(AppApi.Account a) {
        return vehiclesByAccount.computeIfAbsent(a.id, k -> new LinkedHashMap<>());
    }

    private static long id(Backend.Request r) {
        try { return Long.parseLong(r.param("id")); } catch (NumberFormatException e) { return -1; }
    }

    private static Backend.Reply notFound() { return new Backend.Reply(404, Map.of("error", "no such vehicle")); }

    private static Backend.Reply badRequest(String error) { return new Backend.Reply(400, Map.of("error", error)); }
}
