/* Stand-in for the parking backend: the numbered spaces of the app's zones (see Backend). */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A zone of ZonesApi's table has the spaces 1 to its spaces total; a space's id is the zone's id
 * times 1000 plus its number, as SessionsApi names it. The list comes PAGE_SIZE spaces a page.
 */
final class SpacesApi {
    static final int PAGE_SIZE = 20;

    private final AppApi app;
    private final ZonesApi zones;

    SpacesApi(AppApi app, ZonesApi zones) { this.app = app; this.zones = zones; }

    void register(Backend backend) {
        backend.route("GET", "zones/{id}/spaces", r -> {
            if (app.account(r) == null) return AppApi.unauthorized();
            ZonesApi.ZoneRow z = zones.zones.get(Long.parseLong(r.param("id")));
            if (z == null) return new Backend.Reply(404, Map.of("error", "not_found"));
            int page = r.param("page") != null ? Integer.parseInt(r.param("page")) : 1;
            if (page < 1) return new Backend.Reply(400, Map.of("error", "bad_request"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (int n = (page - 1) * PAGE_SIZE + 1; n <= Math.min(page * PAGE_SIZE, z.spacesTotal); n++) list.add(space(z, n));
            return list;
        });
        backend.route("GET", "zones/{id}/spaces/{number}", r -> {
            if (app.account(r) == null) return AppApi.unauthorized();
            ZonesApi.ZoneRow z = zones.zones.get(Long.parseLong(r.param("id")));
            String number = r.param("number");
            if (z == null || !number.matches("\\d{1,6}")) return new Backend.Reply(404, Map.of("error", "not_found"));
            int n = Integer.parseInt(number);
            return n < 1 || n > z.spacesTotal ? new Backend.Reply(404, Map.of("error", "not_found")) : space(z, n);
        });
    }

    private static Map<String, Object> space(ZonesApi.ZoneRow z, int n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", z.id * 1000 + n);
        m.put("number", String.valueOf(n));
        m.put("zoneId", z.id);
        m.put("is_open", z.open);
        return m;
    }
}
