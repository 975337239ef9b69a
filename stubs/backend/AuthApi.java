/* Stand-in for the parking backend: sign-in by one-time code and PIN (see Backend). */
package backend;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in endpoints. A code is sent by SMS, call or email (printed on System.out, as the message
 * would deliver it); confirming it opens the account of that phone number or email, or finds it,
 * and gives its session token. The account's PIN is then created, checked or reset.
 */
final class AuthApi {
    private final AppApi app;
    private final SecureRandom random = new SecureRandom();
    /** The code last sent to each credential (phone number or email). */
    final Map<String, String> codes = new HashMap<>();
    /** Account tokens by credential, and PINs by account token. */
    final Map<String, String> tokensByCredential = new HashMap<>();
    final Map<String, String> pins = new HashMap<>();

    AuthApi(AppApi app) { this.app = app; }

    void register(Backend backend) {
        backend.route("POST", "auth/code", r -> {
            String method = r.param("method"), value = r.param("value");
            if (method == null || value == null || value.isEmpty()) return new Backend.Reply(400, Map.of("error", "method and value are needed"));
            String code = String.format("%06d", random.nextInt(1_000_000));
            synchronized (this) { codes.put(value, code); }
            switch (method) {
                case "PHONE": System.out.println("SMS to " + value + ": Your parking code is " + code); break;
                case "VOICE": System.out.println("Call to " + value + ": your code is " + String.join(" ", code.split(""))); break;
                case "EMAIL": System.out.println("Email to " + value + ": Your parking code is " + code); break;
                default: return new Backend.Reply(400, Map.of("error", "unknown method " + method));
            }
            return null;
        });
        backend.route("POST", "auth/confirm", r -> {
            String value = r.param("value"), code = r.param("code");
            synchronized (this) {
                if (value == null || code == null || !code.equals(codes.get(value))) return new Backend.Reply(400, Map.of("error", "wrong code"));
                codes.remove(value);
                String token = tokensByCredential.get(value);
                if (token == null || !app.accountsByToken.containsKey(token)) {
                    token = app.openAccount("EMAIL".equals(r.param("method")) ? null : value);
                    if ("EMAIL".equals(r.param("method"))) app.accountsByToken.get(token).email = value;
                    tokensByCredential.put(value, token);
                }
                Map<String, Object> reply = new HashMap<>();
                reply.put("userExists", pins.containsKey(token));
                reply.put("token", token);
                return reply;
            }
        });
        backend.route("POST", "auth/pin", r -> setPin(r, false));
        backend.route("POST", "auth/pin/reset", r -> setPin(r, true));
        backend.route("POST", "auth/pin/login", r -> {
            synchronized (this) {
                String token = tokensByCredential.get(r.param("value"));
                String pin = token == null ? null : pins.get(token);
                if (pin == null || !pin.equals(r.param("pin"))) return new Backend.Reply(400, Map.of("error", "wrong PIN"));
                return Map.of("token", token);
            }
        });
    }

    /** Sets the PIN of the account whose token the confirmed code gave; creating needs no PIN set yet. */
    private synchronized Object setPin(Backend.Request r, boolean reset) {
        String token = tokensByCredential.get(r.param("value"));
        String pin = r.param("pin");
        if (token == null || !token.equals(r.param("token"))) return new Backend.Reply(403, Map.of("error", "confirm a code first"));
        if (pin == null || !pin.matches("\\d{4,6}")) return new Backend.Reply(400, Map.of("error", "a PIN is 4 to 6 digits"));
        if (!reset && pins.containsKey(token)) return new Backend.Reply(409, Map.of("error", "the account has a PIN"));
        pins.put(token, pin);
        return Map.of("token", token);
    }
}
