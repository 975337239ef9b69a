/* Stand-in for the parking backend: the zones endpoints (see Backend). */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ZonesApi {
    /** A zone of the table: where it is, its number, name, rate and state. */
    static final class ZoneRow {
        final long id; final String uuid, number, name;
        /** "space": parked by space number; "lpn": by licence plate; "single", "multi": the older sessions' zones. */
        String type;
        final double lat, lng;
        final String rate;
        /** Its clock (sessions show their times in it), street address and currency. */
        String timeZone = "America/Vancouver", address;
        final String currency = "USD";
        boolean open = true, parkingEnabled = true, extensionsEnabled = true;
        /** Paid from a wallet only: the zone's one payment method, and its quotes' one option. */
        boolean walletOnly;
        int spacesTotal, spacesOccupied;
        /** Charger power types ("AC_1_PHASE", "DC"...), empty for a zone with no chargers. */
        final List<String> chargers = new ArrayList<>();
        ZoneRow(long id, String number, String name, double lat, double lng, String rate, int spacesTotal) {
            this.id = id; this.uuid = "zone-" + id; this.number = number; this.name = name; this.type = "space"; this.address = name;
            this.lat = lat; this.lng = lng; this.rate = rate; this.spacesTotal = spacesTotal;
        }
    }

    final Map<Long, ZoneRow> zones = new LinkedHashMap<>();
    /** The chargers (EVSE uids) in use: SessionsApi's open EV sessions. */
    final Set<String> charging = ConcurrentHashMap.newKeySet();

    void register(Backend backend) {
        add(new ZoneRow(1, "1001", "Market Street North", 49.2827, -123.1207, "$2.00/h", 40));
        add(new ZoneRow(2, "1002", "Market Street South", 49.2811, -123.1190, "$2.00/h", 30));
        add(new ZoneRow(3, "1010", "Harbour Front", 49.2870, -123.1130, "$3.50/h", 60));
        add(new ZoneRow(4, "2040", "City Hall Garage", 49.2620, -123.1140, "$1.50/h", 200));
        // A second zone of the same garage (its evenings), at the same place.
        add(new ZoneRow(13, "2041", "City Hall Evenings", 49.2620, -123.1140, "$1.00/h", 200));
        ZoneRow ev = new ZoneRow(5, "3001", "Library Chargers", 49.2800, -123.1160, "$0.30/kWh", 8);
        ev.chargers.add("AC_2_PHASE");
        ev.chargers.add("DC");
        ev.extensionsEnabled = false;
        add(ev);
        add(new ZoneRow(6, "7700", "Airport Long Stay", 49.1940, -123.1780, "$12.00/day", 900));
        ZoneRow plates = new ZoneRow(7, "5500", "Stadium Lot", 49.2440, -123.0600, "$2.50/h", 300);
        plates.type = "lpn";
        plates.extensionsEnabled = false;
        add(plates);
        ZoneRow pier = new ZoneRow(8, "8800", "Pier Lot", 49.3010, -123.0900, "$3.00/h", 25);
        pier.open = false;
        add(pier);
        ZoneRow museum = new ZoneRow(9, "9900", "Museum Lot", 49.3500, -123.2500, "$8.00/h", 50);
        museum.walletOnly = true;
        add(museum);
        // The zones of the sessions parked before (SessionsApi.park), in New York.
        add(older(10, "101", "Main Street", "multi", 40.7128, -74.0060, "100 Main St", "$2.50/h", true));
        add(older(11, "202", "Harbour Lot", "single", 40.7033, -74.0170, "2 Harbour Rd", "$4.00/h", false));
        add(older(12, "303", "Station Garage", "multi", 40.7527, -73.9772, "3 Station Sq", "$3.00/h", true));

        backend.route("GET", "zones/nearby", r -> {
            double lat = Double.parseDouble(r.param("lat")), lng = Double.parseDouble(r.param("lng"));
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return new Backend.Reply(400, Map.of("error", "no such place"));
            double userLat = r.param("user_lat") != null ? Double.parseDouble(r.param("user_lat")) : lat;
            double userLng = r.param("user_lng") != null ? Double.parseDouble(r.param("user_lng")) : lng;
            int radius = r.param("radius") != null ? Integer.parseInt(r.param("radius")) : 1000;
            int limit = r.param("limit") != null ? Integer.parseInt(r.param("limit")) : 50;
            String type = r.param("type") != null ? r.param("type") : "parking,ev";
            List<ZoneRow> found = new ArrayList<>();
            for (ZoneRow z : zones.values()) {
                boolean wanted = z.chargers.isEmpty() ? type.contains("parking") : type.contains("ev");
                if (wanted && metres(lat, lng, z.lat, z.lng) <= radius) found.add(z);
            }
            found.sort(Comparator.comparingDouble(z -> metres(lat, lng, z.lat, z.lng)));
            List<Map<String, Object>> list = new ArrayList<>();
            for (ZoneRow z : found.subList(0, Math.min(limit, found.size()))) list.add(zone(z, metres(userLat, userLng, z.lat, z.lng), false));
            return list;
        });
        // Zones whose number or name holds the text, nearest first when a point is given.
        backend.route("GET", "zones", r -> {
            String text = r.param("number").toLowerCase(Locale.ROOT);
            boolean chargers = "true".equals(r.param("with_chargers"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (ZoneRow z : zones.values()) {
                if (!z.number.contains(text) && !z.name.toLowerCase(Locale.ROOT).contains(text)) continue;
                double d = r.param("lat") != null ? metres(Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("lng")), z.lat, z.lng) : 0;
                list.add(zone(z, d, chargers));
            }
            list.sort(Comparator.comparingDouble(m -> ((Number) m.get("distance")).doubleValue()));
            return list;
        });
        backend.route("GET", "zones/{id}", r -> {
            ZoneRow z = zones.get(Long.parseLong(r.param("id")));
            return z == null ? notFound() : zone(z, 0, "true".equals(r.param("with_chargers")));
        });
        backend.route("GET", "zones/uuid/{uuid}", r -> {
            for (ZoneRow z : zones.values()) if (z.uuid.equals(r.param("uuid"))) return zone(z, 0, "true".equals(r.param("with_chargers")));
            return notFound();
        });
    }

    synchronized void add(ZoneRow zone) { zones.put(zone.id, zone); }

    private static ZoneRow older(long id, String number, String name, String type, double lat, double lng, String address, String rate, boolean extensions) {
        ZoneRow z = new ZoneRow(id, number, name, lat, lng, rate, 50);
        z.type = type; z.timeZone = "America/New_York"; z.address = address; z.extensionsEnabled = extensions;
        return z;
    }

    /** The zone with this number, or null. */
    synchronized ZoneRow byNumber(String number) {
        return zones.values().stream().filter(z -> z.number.equals(number)).findFirst().orElse(null);
    }

    static Backend.Reply notFound() { return new Backend.Reply(404, Map.of("error", "no such zone")); }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A charger's power in watts: its connector's volts times amps (DC 400 V at 125 A, AC 230 V at 32 A). */
    static double power(String powerType) { return powerType.equals("DC") ? 400 * 125 : 230 * 32; }

    Map<String, Object> zone(ZoneRow z, double distance, boolean withChargers) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", z.id);
        m.put("uuid", z.uuid);
        m.put("number", z.number);
        m.put("name", z.name);
        m.put("type", z.type);
        m.put("time_zone", z.timeZone);
        m.put("location", Map.of("lat", z.lat, "lng", z.lng, "address", z.address));
        m.put("settings", Map.of("parking_enabled", z.parkingEnabled, "extensions_enabled", z.extensionsEnabled));
        int free = z.spacesTotal - z.spacesOccupied;
        String level = !z.open ? "none" : free * 4 >= z.spacesTotal ? "high" : free > 0 ? "medium" : "low";
        m.put("occupancy", Map.of("open", z.open, "occupancy_level", level,
                "spaces_total", z.spacesTotal, "spaces_occupied", z.spacesOccupied));
        m.put("is_open", z.open);
        m.put("info", "Rate " + z.rate);
        m.put("distance", (float) distance);
        m.put("payment_methods", List.of(z.walletOnly ? "wallet" : "card"));
        // The notices shown before parking there: none in the stand-in's zones.
        m.put("notifications", List.of());
        if (!z.chargers.isEmpty()) {
            List<Map<String, Object>> evses = new ArrayList<>();
            if (withChargers) {
                for (int i = 0; i < z.chargers.size(); i++) {
                    boolean dc = z.chargers.get(i).equals("DC");
                    String uid = z.uuid + "-" + i;
                    evses.add(Map.of("uid", uid, "physical_reference", z.number + "-" + (i + 1), "status", charging.contains(uid) ? "CHARGING" : "AVAILABLE", "connectors", List.of(Map.of(
                            "id", "1", "power_type", z.chargers.get(i), "voltage", dc ? 400 : 230, "amperage", dc ? 125 : 32,
                            "tariff", Map.of("id", z.uuid + (dc ? "-dc" : "-ac"), "tariff_alt_text", List.of(Map.of("language", "en", "text", z.rate)))))));
                }
            }
            m.put("charging_zones", List.of(Map.of("type", "ocpi_location", "cpo_location", Map.of("evses", evses))));
        }
        return m;
    }
}
