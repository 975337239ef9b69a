/* Stand-in for the parking backend: the app's profile (edit, delete account) (see Backend). */
package backend;

import java.util.Map;
import java.util.regex.Pattern;

final class ProfileApi {
    private static final Pattern PHONE = Pattern.compile("\\+?[1-9][0-9]{6,14}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private final AppApi app;
    private final SmsApi sms;

    ProfileApi(AppApi app, SmsApi sms) { this.app = app; this.sms = sms; }

    void register(Backend backend) {
        // A field left out (or null) keeps its value; an empty one clears it. The phone must be digits
        // (E.164 with or without its "+", as the profile and SMS screens send it) and the email an address; a phone that another account holds is refused with
        // 409, the split-account answer. SMS choices and the phone then go through SmsApi's rules.
        backend.route("PUT", "users/me", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            String firstName = r.param("firstName"), lastName = r.param("lastName");
            String phone = r.param("phone"), email = r.param("email");
            synchronized (app) {
                if (phone != null && !phone.isEmpty()) {
                    if (!PHONE.matcher(phone).matches()) return new Backend.Reply(400, Map.of("error", "invalid phone " + phone));
                    for (AppApi.Account other : app.accountsByToken.values()) {
                        if (other != a && phone.equals(other.phone)) return new Backend.Reply(409, Map.of("error", "phone belongs to another account"));
                    }
                }
                if (email != null && !email.isEmpty() && !EMAIL.matcher(email).matches()) {
                    return new Backend.Reply(400, Map.of("error", "invalid email " + email));
                }
                Object smsAnswer = sms.update(r);
                if (smsAnswer instanceof Backend.Reply) return smsAnswer;
                if (firstName != null) a.firstName = firstName.trim();
                if (lastName != null) a.lastName = lastName.trim();
                if (phone != null) a.phone = phone.isEmpty() ? null : phone;
                if (email != null) a.email = email.isEmpty() ? null : email;
                return AppApi.user(a);
            }
        });
        // The account's sessions end with it: each of its tokens is dropped.
        backend.route("DELETE", "users/me", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            synchronized (app) { app.accountsByToken.values().removeIf(other -> other == a); }
            return AppApi.user(a);
        });
    }

}
