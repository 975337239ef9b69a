/* Stand-in for the parking backend: problem reports sent from the app's support screen (see Backend). */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SupportApi {
    private static final Pattern PART = Pattern.compile(
            "Content-Disposition: form-data; name=\"([^\"]+)\"(?:; filename=\"([^\"]*)\")?\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*)",
            Pattern.DOTALL);

    /** The reports received: each one's form fields, and "filename" for its attached file. */
    private final List<Map<String, String>> reports = new ArrayList<>();

    void register(Backend backend) {
        // A multipart form: the comment (required), the app, server mode, id and operator, and the
        // log file (required, as an attachment).
        backend.route("POST", "ppLogger.php", r -> {
            Map<String, String> fields = multipart(r);
            if (fields == null) return new Backend.Reply(400, Map.of("status", "error", "message", "a multipart form is expected"));
            if (fields.getOrDefault("comment", "").isBlank()) return new Backend.Reply(400, Map.of("status", "error", "message", "comment is required"));
            if (!fields.containsKey("filename")) return new Backend.Reply(400, Map.of("status", "error", "message", "file is required"));
            synchronized (reports) {
                reports.add(fields);
                return Map.of("status", "success", "message", "report " + reports.size() + " received");
            }
        });
    }

    /** The form's fields by name; a file part gives its file name as "filename". Null when the body is no multipart form. */
    private static Map<String, String> multipart(Backend.Request r) {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0 || !type.startsWith("multipart/form-data")) return null;
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "");
        Map<String, String> fields = new HashMap<>();
        for (String part : r.body.split(Pattern.quote(boundary))) {
            Matcher m = PART.matcher(part.startsWith("\r\n") ? part.substring(2) : part);
            if (!m.matches()) continue;
            String value = m.group(3).endsWith("\r\n") ? m.group(3).substring(0, m.group(3).length() - 2) : m.group(3);
            if (m.group(2) != null) fields.put("filename", m.group(2));
            else fields.put(m.group(1), value);
        }
        return fields;
    }

    /** The reports received so far, oldest first. */
    public List<Map<String, String>> reports() {
        synchronized (reports) { return new ArrayList<>(reports); }
    }
}
