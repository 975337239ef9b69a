/*
 * Stand-in for the parking backend that both apps talk to (it can't be had here): a small HTTP
 * server on 127.0.0.1 that keeps its state in memory and works out each answer from the requests.
 * Each part of the API registers its routes (AppApi for the app, OlderAppApi for the older app).
 * Run alone: java backend.Backend [port]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Backend {
    public interface Handler { Object handle(Request request) throws Exception; }

    /** A reply with its own status; any other object a handler returns is sent as JSON with 200. */
    public static final class Reply {
        final int status; final String body;
        public Reply(int status, Object body) { this.status = status; this.body = body instanceof String ? (String) body : GSON.toJson(body); }
    }

    public static final class Request {
        public final String method, path, body;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        Request(String method, String path, String body) { this.method = method; this.path = path; this.body = body; }
        public String header(String name) { return headers.get(name.toLowerCase()); }
        /** A path, query or form parameter, or a field of a JSON body. */
        public String param(String name) {
            if (params.containsKey(name)) return params.get(name);
            JsonObject json = json();
            return json != null && json.has(name) && !json.get(name).isJsonNull()
                    ? (json.get(name).isJsonPrimitive() ? json.get(name).getAsString() : json.get(name).toString()) : null;
        }
        public JsonObject json() {
            try { return body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : null; }
            catch (RuntimeException e) { return null; }
        }
    }

    public static final Gson GSON = new Gson();
    private final HttpServer server;
    private final List<String[]> patterns = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    public final List<String> log = new ArrayList<>();
    public final AppApi app = new AppApi();
    public final SessionsApi sessions = new SessionsApi(app);
    public final CardsApi cards = new CardsApi(app);
    public final SupportApi support = new SupportApi();
    public final DeviceApi devices = new DeviceApi(app);
    final ZonesApi zones = new ZonesApi();
    final VehiclesApi vehicles = new VehiclesApi(app);
    final AddTimeApi addTime = new AddTimeApi(app, sessions);

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        sessions.cards = cards;
        sessions.zonesApi = zones;
        sessions.charging = zones.charging;
        cards.vehicles = vehicles;
        cards.sessions = sessions;
        app.register(this);
        OlderAppApi olderApp = new OlderAppApi();
        olderApp.register(this);
        new OlderAppLoginApi(olderApp).register(this);
        zones.register(this);
        sessions.register(this);
        vehicles.register(this);
        cards.register(this);
        new AuthApi(app).register(this);
        devices.register(this);
        OlderAppZoneCashApi olderAppZoneCash = new OlderAppZoneCashApi(olderApp);
        OlderAppParkApi olderAppPark = new OlderAppParkApi(olderApp, olderAppZoneCash);
        olderAppPark.register(this);
        new QuotesApi(app, zones, sessions, cards, vehicles, addTime).register(this);
        addTime.register(this);
        new SpacesApi(app, zones).register(this);
        new ProfileApi(app, new SmsApi(app)).register(this);
        support.register(this);
        new OlderAppMoreApi(olderApp).register(this);
        olderAppZoneCash.register(this);
        new OlderAppHistoryApi(olderApp, olderAppPark).register(this);
        new OlderAppOtherApi().register(this);
    }

    /** Starts a backend on a free port of this machine. */
    public static Backend start() throws IOException { return start(0); }

    /** Starts a backend on the given port of this machine (the one the app's setting names). */
    public static Backend start(int port) throws IOException { Backend b = new Backend(port); b.server.start(); return b; }

    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { server.stop(0); }

    /** Routes "METHOD path", where a path segment {name} matches any segment and becomes a parameter. */
    public void route(String method, String path, Handler handler) {
        patterns.add(new String[] {method, path.replaceAll("^/|/$", "")});
        handlers.add(handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath().replaceAll("^/|/$", "");
        Request request = new Request(exchange.getRequestMethod(), path, body);
        exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
        decode(exchange.getRequestURI().getRawQuery(), request.params);
        String type = request.header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) decode(body, request.params);
        Reply reply = new Reply(404, "{\"error\":\"no such endpoint\"}");
        for (int i = 0; i < patterns.size(); i++) {
            if (!patterns.get(i)[0].equals(request.method) || !matches(patterns.get(i)[1], path, request.params)) continue;
            try {
                Object answer;
                synchronized (this) { answer = handlers.get(i).handle(request); }
                reply = answer instanceof Reply ? (Reply) answer : new Reply(200, answer == null ? "{}" : answer);
            } catch (Exception e) {
                reply = new Reply(500, Map.of("error", String.valueOf(e)));
            }
            break;
        }
        synchronized (log) { log.add(request.method + " /" + path + " -> " + reply.status); }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static boolean matches(String pattern, String path, Map<String, String> params) {
        String[] p = pattern.split("/"), s = path.split("/");
        if (p.length != s.length) return false;
        Map<String, String> found = new HashMap<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].startsWith("{")) found.put(p[i].substring(1, p[i].length() - 1), s[i]);
            else if (!p[i].equals(s[i])) return false;
        }
        params.putAll(found);
        return true;
    }

    private static void decode(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        b.server.start();
        System.out.println("Backend stand-in on " + b.url());
    }
}
