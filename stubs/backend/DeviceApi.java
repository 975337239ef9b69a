/* Stand-in for the parking backend: device registration of the app's accounts (see Backend). */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DeviceApi {
    private final AppApi app;
    /** Each account's devices: device id to the app id it was registered under. */
    private final Map<Long, Map<String, String>> devicesByAccount = new LinkedHashMap<>();
    /** Each device's push token, as its registration last gave it. */
    private final Map<String, String> tokens = new LinkedHashMap<>();

    DeviceApi(AppApi app) { this.app = app; }

    void register(Backend backend) {
        backend.route("POST", "devices", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            String deviceId = r.param("deviceId"), appId = r.param("appId");
            if (deviceId == null || deviceId.isEmpty() || appId == null || appId.isEmpty()) {
                return new Backend.Reply(400, Map.of("error", "deviceId and appId are required"));
            }
            synchronized (devicesByAccount) {
                devicesByAccount.computeIfAbsent(a.id, id -> new LinkedHashMap<>()).put(deviceId, appId);
                if (r.param("token") != null) tokens.put(deviceId, r.param("token"));
            }
            return Map.of("deviceId", deviceId, "appId", appId, "accountId", a.id);
        });
        backend.route("GET", "devices", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            List<Map<String, String>> list = new ArrayList<>();
            synchronized (devicesByAccount) { devicesByAccount.getOrDefault(a.id, Map.of()).forEach((d, p) -> list.add(Map.of("deviceId", d, "appId", p))); }
            return list;
        });
    }

    /** The push token the device last registered with; null when none. */
    public String tokenOf(String deviceId) {
        synchronized (devicesByAccount) { return tokens.get(deviceId); }
    }

    /** The devices registered with the account of a session token: device id to app id. */
    public Map<String, String> devicesOf(String token) {
        AppApi.Account a = app.accountsByToken.get(token);
        if (a == null) return Map.of();
        synchronized (devicesByAccount) { return Map.copyOf(devicesByAccount.getOrDefault(a.id, Map.of())); }
    }
}
