/* Stand-in for the parking backend: the app's saved cards, the PCI token service and PayPal (see Backend). */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cards per account, in memory. A new card's number is checked (Luhn, a known brand, an expiry not
 * past, a CVV of the brand's length) and then dropped: only its brand and last four digits stay.
 */
public final class CardsApi {
    /** A saved card: what the app's Card reads. */
    static final class Card {
        long id;
        String type, name, bin, tail, postalCode, firstName, lastName, address, address2, city, state;
        int month, year;
        boolean isDefault;
    }

    private final AppApi app;
    /** The brands the operator takes, as the app's accepted-types call gives them. */
    String acceptedCardTypes = "visa,mastercard,amex,discover";
    private final Map<Long, List<Card>> cardsByAccount = new HashMap<>();
    private final Map<Long, String[]> pciKeysByAccount = new HashMap<>();
    /** Payment tokens the PCI service gave: the account, brand, last four digits and expiry they stand for. */
    private final Map<String, String[]> paymentTokens = new HashMap<>();
    private final Map<Long, List<Map<String, Object>>> walletsByAccount = new HashMap<>();
    private long nextId = 1;

    /** The vehicles (the plates gated parking lets in) and the sessions (those plates open): set by Backend. */
    VehiclesApi vehicles;
    SessionsApi sessions;

    CardsApi(AppApi app) { this.app = app; }

    /** Opens a wallet of the account with a balance, reloaded by its PayPal or default card, as one bought would be. */
    public synchronized long openWallet(String token, double balance) {
        AppApi.Account a = app.accountsByToken.get(token);
        Map<String, Object> wallet = new LinkedHashMap<>();
        wallet.put("id", nextId++);
        wallet.put("balance", balance);
        wallet.put("currency", "USD");
        wallet.put("transactions", new ArrayList<Map<String, Object>>());
        if (a.paypalId != null) wallet.put("reload_paypal_id", a.paypalId);
        else cards(a).stream().filter(c -> c.isDefault).findFirst().ifPresent(c -> wallet.put("reload", c));
        wallet.put("auto_recharge", wallet.containsKey("reload") || wallet.containsKey("reload_paypal_id"));
        walletsByAccount.computeIfAbsent(a.id, id -> new ArrayList<>()).add(wallet);
        return (Long) wallet.get("id");
    }

    /** Moves a wallet's transactions back by months, as if they had been made that long ago. */
    @SuppressWarnings("unchecked")
    public synchronized void backdate(long walletId, long months) {
        for (List<Map<String, Object>> wallets : walletsByAccount.values()) for (Map<String, Object> w : wallets) {
            if (!Long.valueOf(walletId).equals(w.get("id"))) continue;
            ((List<Map<String, Object>>) w.get("transactions")).replaceAll(t -> {
                Map<String, Object> moved = new LinkedHashMap<>(t);
                moved.put("date", java.time.ZonedDateTime.parse((String) t.get("date")).minusMonths(months).toString());
                return moved;
            });
        }
    }

    /** Pays [amount] from the account's first wallet; false when it has none, or too little and no way to reload. */
    synchronized boolean chargeWallet(AppApi.Account a, double amount) {
        List<Map<String, Object>> wallets = walletsByAccount.getOrDefault(a.id, List.of());
        if (wallets.isEmpty()) return false;
        Map<String, Object> wallet = wallets.get(0);
        double balance = ((Number) wallet.get("balance")).doubleValue();
        if (balance < amount && !Boolean.TRUE.equals(wallet.get("auto_recharge"))) return false;
        // A wallet that reloads by itself takes its reload amount (20 when none is set) until it covers the charge.
        double reload = wallet.get("recharge_amount") instanceof Number n && n.doubleValue() > 0 ? n.doubleValue() : 20;
        // Each reload and the charge are noted in the wallet's transactions.
        while (((Number) wallet.get("balance")).doubleValue() < amount) transact(wallet, "CREDIT", reload);
        if (amount > 0) transact(wallet, "DEBIT", -amount);
        return true;
    }

    void register(Backend backend) {
        backend.route("GET", "cards", r -> {
            AppApi.Account a = app.account(r);
            return a == null ? AppApi.unauthorized() : cards(a);
        });
        backend.route("GET", "cards/accepted-types", r -> Map.of("acceptedCardTypes", acceptedCardTypes));
        backend.route("GET", "cards/{id}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Card c = find(a, r.param("id"));
            return c == null ? notFound() : c;
        });
        backend.route("POST", "cards", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            String number = digits(r.param("number"));
            String error = checkCard(number, r.param("cvv"), r.param("expMonth"), r.param("expYear"));
            if (error != null) return new Backend.Reply(400, Map.of("error", error));
            Card c = new Card();
            c.type = brand(number);
            c.tail = number.substring(number.length() - 4);
            c.month = Integer.parseInt(r.param("expMonth"));
            c.year = fullYear(r.param("expYear"));
            return add(a, c, r);
        });
        backend.route("POST", "cards/non-pci", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            String[] t = r.param("token") == null ? null : paymentTokens.remove(r.param("token"));
            if (t == null || !t[0].equals(String.valueOf(a.id))) return new Backend.Reply(400, Map.of("error", "unknown payment token"));
            Card c = new Card();
            c.type = t[1];
            c.tail = t[2];
            c.month = Integer.parseInt(t[3]);
            c.year = fullYear(t[4]);
            c.bin = r.param("bin");
            return add(a, c, r);
        });
        backend.route("PUT", "cards/{id}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Card c = find(a, r.param("id"));
            if (c == null) return notFound();
            int month = r.param("expMonth") == null ? c.month : Integer.parseInt(r.param("expMonth"));
            int year = r.param("expYear") == null ? c.year : fullYear(r.param("expYear"));
            if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now())) {
                return new Backend.Reply(400, Map.of("error", "card expired"));
            }
            c.month = month;
            c.year = year;
            details(a, c, r);
            return c;
        });
        backend.route("DELETE", "cards/{id}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Card c = find(a, r.param("id"));
            if (c == null) return notFound();
            List<Card> list = cards(a);
            list.remove(c);
            if (c.isDefault && !list.isEmpty()) list.get(0).isDefault = true;
            return c;
        });

        backend.route("GET", "users/me/pci-token", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            String[] key = pciKeysByAccount.computeIfAbsent(a.id, id -> new String[] {UUID.randomUUID().toString(), UUID.randomUUID().toString()});
            return Map.of("accountKey", key[0], "token", key[1]);
        });
        backend.route("POST", "pci/payment-token", r -> {
            Long accountId = null;
            for (Map.Entry<Long, String[]> e : pciKeysByAccount.entrySet()) {
                if (e.getValue()[1].equals(r.header("PCI-Token"))) accountId = e.getKey();
            }
            if (accountId == null) return AppApi.unauthorized();
            String number = digits(r.param("number"));
            String error = checkCard(number, r.param("cvv"), r.param("expMonth"), r.param("expYear"));
            if (error != null) return new Backend.Reply(400, Map.of("error", error));
            String token = UUID.randomUUID().toString();
            paymentTokens.put(token, new String[] {String.valueOf(accountId), brand(number),
                    number.substring(number.length() - 4), r.param("expMonth"), r.param("expYear")});
            return Map.of("token", token);
        });

        backend.route("POST", "users/me/paypal", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            a.paypalId = nextId++;
            return AppApi.user(a);
        });
        backend.route("DELETE", "users/me/paypal", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            if (a.paypalId == null) return notFound();
            a.paypalId = null;
            return AppApi.user(a);
        });
        // The account's wallets, each bought from one of the operator's offers.
        backend.route("GET", "wallets", r -> {
            AppApi.Account a = app.account(r);
            return a == null ? AppApi.unauthorized() : walletsByAccount.computeIfAbsent(a.id, id -> new ArrayList<>());
        });
        // What reloads one of the account's wallets: a card of the account or its PayPal, whether it
        // reloads by itself, and by how much (kept as it was when not given).
        backend.route("PUT", "wallets/{id}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Map<String, Object> wallet = wallet(a, r.param("id"));
            if (wallet == null) return new Backend.Reply(404, Map.of("error", "not_found"));
            Card card = r.param("card_id") != null ? find(a, r.param("card_id")) : null;
            boolean paypal = r.param("paypal_id") != null && r.param("paypal_id").equals(String.valueOf(a.paypalId));
            if (card == null && !paypal) return new Backend.Reply(402, Map.of("error", "no payment"));
            if (card != null) wallet.put("reload", card); else wallet.remove("reload");
            if (paypal) wallet.put("reload_paypal_id", a.paypalId); else wallet.remove("reload_paypal_id");
            wallet.put("auto_recharge", "true".equals(r.param("auto_recharge")));
            if (r.param("recharge_amount") != null) wallet.put("recharge_amount", Double.parseDouble(r.param("recharge_amount")));
            return wallet;
        });
        // Deletes one of the account's wallets, with its balance.
        backend.route("DELETE", "wallets/{id}", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Map<String, Object> wallet = wallet(a, r.param("id"));
            if (wallet == null) return notFound();
            walletsByAccount.get(a.id).remove(wallet);
            return wallet;
        });
        backend.route("GET", "wallets/offers", r -> app.account(r) == null ? AppApi.unauthorized() : offers());
        // A new wallet bought from an offer with a card of the account (not past its expiry month) or
        // its PayPal: the amount paid is loaded as the offer converts it (value for cost).
        backend.route("POST", "wallets", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Map<String, Object> offer = offers().stream().filter(o -> String.valueOf(o.get("id")).equals(r.param("offer_id"))).findFirst().orElse(null);
            if (offer == null) return notFound();
            Card card = r.param("card_id") != null ? find(a, r.param("card_id")) : null;
            boolean paypal = r.param("paypal_id") != null && r.param("paypal_id").equals(String.valueOf(a.paypalId));
            if (card == null && !paypal) return new Backend.Reply(402, Map.of("error", "no payment"));
            if (card != null && YearMonth.of(card.year, card.month).isBefore(YearMonth.now())) return new Backend.Reply(402, Map.of("error", "card expired"));
            double paid = Double.parseDouble(r.param("initial_fund_amount"));
            if (paid <= 0) return new Backend.Reply(400, Map.of("error", "bad_request"));
            Map<String, Object> wallet = new LinkedHashMap<>();
            wallet.put("id", nextId++);
            wallet.put("balance", 0.0);
            wallet.put("currency", offer.get("currency"));
            wallet.put("offer", offer);
            if (card != null) wallet.put("card", card); else wallet.put("paypal_id", a.paypalId);
            wallet.put("transactions", new ArrayList<Map<String, Object>>());
            walletsByAccount.computeIfAbsent(a.id, id -> new ArrayList<>()).add(wallet);
            Map<String, Object> charge = (Map<String, Object>) offer.get("initial_charge");
            transact(wallet, "CREDIT", Math.round(paid * (Double) charge.get("value") / (Double) charge.get("fee") * 100) / 100.0);
            return wallet;
        });
        backend.route("GET", "wallets/{id}/transactions", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            Map<String, Object> wallet = wallet(a, r.param("id"));
            return wallet == null ? notFound() : wallet.get("transactions");
        });
        // The account's gated pass: a new one when it has none or asks for a refresh; with vehicles, the
        // plates the gates let in from now on (licence-plate auto pay).
        backend.route("PUT", "users/me/gated", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            if (a.gatedToken == null || "true".equals(r.param("refresh"))) a.gatedToken = UUID.randomUUID().toString();
            JsonObject body = r.json();
            if (body != null && body.has("vehicles")) {
                List<Map<String, Object>> registered = new ArrayList<>();
                for (JsonElement id : body.getAsJsonArray("vehicles")) {
                    Map<String, Object> v = vehicles.vehicles(a).get(id.getAsLong());
                    if (v == null) return new Backend.Reply(404, Map.of("error", "no such vehicle"));
                    registered.add(v);
                }
                a.gatedVehicles = registered;
                sessions.gatedPlates(a, registered.stream().map(v -> (String) v.get("licensePlateNumber")).toList());
            }
            return AppApi.gated(a);
        });
        // The gate pass for Google Wallet: the link it is saved from, here the pass on this server.
        backend.route("POST", "users/me/gated/pass", r -> {
            AppApi.Account a = app.account(r);
            if (a == null) return AppApi.unauthorized();
            return a.gatedToken == null ? notFound() : Map.of("saveUrl", "http://" + r.header("host") + "/gated/pass/" + a.gatedToken);
        });
        // What the link opens: the pass (its token, which the gates read) and the plates let in with it.
        backend.route("GET", "gated/pass/{token}", r -> {
            AppApi.Account a = app.accountByGatedToken(r.param("token"));
            return a == null ? notFound() : AppApi.gated(a);
        });
    }

    /** The account's cards, in the order they were added. */
    synchronized List<Card> cards(AppApi.Account a) {
        return cardsByAccount.computeIfAbsent(a.id, id -> new ArrayList<>());
    }

    Card find(AppApi.Account a, String id) {
        for (Card c : cards(a)) if (String.valueOf(c.id).equals(id)) return c;
        return null;
    }

    private Card add(AppApi.Account a, Card c, Backend.Request r) {
        List<Card> list = cards(a);
        c.id = nextId++;
        list.add(c);
        details(a, c, r);
        if (list.size() == 1) c.isDefault = true;
        return c;
    }

    /** The fields an add or an edit may set: nickname, postal code, billing, default flag. */
    private void details(AppApi.Account a, Card c, Backend.Request r) {
        if (r.param("name") != null) c.name = r.param("name");
        if (r.param("postalCode") != null) c.postalCode = r.param("postalCode");
        if (r.param("firstName") != null) c.firstName = r.param("firstName");
        if (r.param("lastName") != null) c.lastName = r.param("lastName");
        if (r.param("address") != null) c.address = r.param("address");
        if (r.param("address2") != null) c.address2 = r.param("address2");
        if (r.param("city") != null) c.city = r.param("city");
        if (r.param("state") != null) c.state = r.param("state");
        if ("true".equals(r.param("isDefault"))) {
            for (Card other : cards(a)) other.isDefault = other == c;
        }
    }

    /** Why a card can't be taken, or null when its number, expiry and CVV hold. */
    static String checkCard(String number, String cvv, String expMonth, String expYear) {
        if (number.length() < 12 || number.length() > 19 || !luhn(number)) return "invalid card number";
        String brand = brand(number);
        if (brand == null) return "card brand not accepted";
        int month, year;
        try {
            month = Integer.parseInt(expMonth);
            year = fullYear(expYear);
        } catch (RuntimeException e) {
            return "invalid expiry";
        }
        if (month < 1 || month > 12) return "invalid expiry";
        if (YearMonth.of(year, month).isBefore(YearMonth.now())) return "card expired";
        int cvvLength = brand.equals("amex") ? 4 : 3;
        if (cvv == null || !cvv.matches("[0-9]+") || cvv.length() != cvvLength) return "invalid CVV";
        return null;
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** The brand by the number's leading digits, or null for one no brand issues. */
    static String brand(String number) {
        if (number.matches("4[0-9]*")) return "visa";
        if (number.matches("(5[1-5]|2[2-7])[0-9]*")) return "mastercard";
        if (number.matches("3[47][0-9]*")) return "amex";
        if (number.matches("(6011|65|64[4-9])[0-9]*")) return "discover";
        if (number.matches("(36|30[0-5]|38)[0-9]*")) return "diners";
        return null;
    }

    static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    /** A two-digit year is in this century. */
    static int fullYear(String year) {
        int y = Integer.parseInt(year.trim());
        return y < 100 ? 2000 + y : y;
    }

    static Backend.Reply notFound() { return new Backend.Reply(404, Map.of("error", "not found")); }

    /** The operator's wallet offers: what a new wallet is loaded with (value) for what is paid (fee). */
    static List<Map<String, Object>> offers() {
        return List.of(Map.of("id", 1, "name", "Parking wallet", "amount", 25.0, "currency", "USD",
                "initial_charge", Map.of("value", 25.0, "fee", 20.0), "accepted_cards", List.of("visa", "mastercard", "amex", "discover"),
                "charge_options", List.of(Map.of("value", 20.0, "fee", 20.0), Map.of("value", 50.0, "fee", 50.0))));
    }

    Map<String, Object> wallet(AppApi.Account a, String id) {
        return walletsByAccount.computeIfAbsent(a.id, k -> new ArrayList<>()).stream()
                .filter(w -> String.valueOf(w.get("id")).equals(id)).findFirst().orElse(null);
    }

    /** Moves a wallet's balance by amount (a debit is negative) and notes it in its transactions, newest first. */
    @SuppressWarnings("unchecked")
    static void transact(Map<String, Object> wallet, String type, double amount) {
        double balance = Math.round(((Double) wallet.get("balance") + amount) * 100) / 100.0;
        wallet.put("balance", balance);
        ((List<Map<String, Object>>) wallet.get("transactions")).add(0, Map.of("type", type, "amount", Math.abs(amount),
                "new_balance", balance, "date", java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).toString()));
    }
}
