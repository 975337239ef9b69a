/*
 * Stand-in for the parking backend: where the older app's log reports go (the report library
 * posts a form to <server>logreport), kept in memory; GET logreports lists them for the support
 * desk (what the operator reads).
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OlderAppOtherApi {
    private final List<Map<String, Object>> reports = new ArrayList<>();

    void register(Backend backend) {
        // A report without text is refused; otherwise it is filed under the next number.
        backend.route("POST", "logreport", r -> {
            String text = r.param("report");
            if (text == null || text.trim().isEmpty())
                return new Backend.Reply(400, Map.of("status", 400, "message", "Empty report"));
            Map<String, Object> report = new LinkedHashMap<>();
            synchronized (reports) {
                report.put("reportid", reports.size() + 1);
                for (String field : new String[] {"username", "app", "userid", "appversion", "report"})
                    report.put(field, r.param(field) == null ? "" : r.param(field));
                reports.add(report);
            }
            return Map.of("status", 200, "reportid", report.get("reportid"));
        });
        backend.route("GET", "logreports", r -> {
            synchronized (reports) { return Map.of("status", 200, "data", new ArrayList<>(reports)); }
        });
    }
}
