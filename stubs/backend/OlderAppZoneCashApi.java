/*
 * Stand-in for the parking backend: the older app's zone cash API (see Backend). Zone cash is a
 * prepaid balance per offer the operator sells (a table in memory, each with the amounts it is
 * bought in); a purchase is charged to the parker's card on file (OlderAppParkApi's savecard, or
 * the card a parker starts with) and raises the balance, a card past its expiry month is declined;
 * auto-recharge keeps the amount bought again; a parking is paid from the balance (OlderAppParkApi's
 * startparking with billing type 2), a balance too low is refused; each offer held keeps its
 * history. For the parker signed in with OlderAppApi's session token; answers carry their status in
 * "status" and, for refusals, the reason in "errorcode", as the older app reads them.
 */
package backend;

import static backend.OlderAppApi.ok;
import static backend.OlderAppApi.refuse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class OlderAppZoneCashApi {
    private final OlderAppApi accounts;
    private final Map<String, Map<String, Object>> offers = new LinkedHashMap<>();
    /** Each parker's offers held: offer id → holding (balance, auto-recharge, history). */
    private final Map<Map<String, Object>, Map<String, Map<String, Object>>> held = new IdentityHashMap<>();

    OlderAppZoneCashApi(OlderAppApi accounts) {
        this.accounts = accounts;
        offer("11", "Downtown Zone Cash", "Prepaid parking in the Downtown zones", "Buy $10, $20 or $50", 1000, 2000, 5000);
        offer("12", "Waterfront Zone Cash", "Prepaid parking at the Waterfront", "Buy $20 or $40", 2000, 4000);
        // The parker 5551234567 bought $20 of Downtown zone cash with the card on file.
        for (Map<String, Object> parker : accounts.parkers)
            if ("5551234567".equals(parker.get("phonenumber"))) buy(parker, offers.get("11"), 2000, 0);
    }

    private void offer(String id, String name, String description, String detail, Integer... amounts) {
        Map<String, Object> offer = new LinkedHashMap<>();
        offer.put("offerid", id);
        offer.put("offername", name);
        offer.put("description", description);
        offer.put("detail", detail);
        offer.put("amounts", List.of(amounts));
        // One package: the smallest amount, bought for as much.
        offer.put("price", amounts[0]);
        offer.put("value", amounts[0]);
        offers.put(id, offer);
    }

    private Map<String, Map<String, Object>> holdings(Map<String, Object> parker) {
        return held.computeIfAbsent(parker, p -> new LinkedHashMap<>());
    }

    /** The holding as the app reads it: the offer's fields, the balance and the auto-recharge. */
    private static Map<String, Object> holdingData(Map<String, Object> holding) {
        Map<String, Object> data = new LinkedHashMap<>(holding);
        data.remove("history");
        return data;
    }

    private static int cents(String text) {
        try {
            return text == null ? -1 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Why the card can't pay, or null: no card on file, or one past its expiry month. */
    private static Backend.Reply unpaid(Map<String, Object> parker) {
        @SuppressWarnings("unchecked") Map<String, Object> card = (Map<String, Object>) parker.get("paymentcard");
        if (card == null) return refuse(400, 101, "No payment card on file");
        int month = cents(String.valueOf(card.get("expmonth"))), year = cents(String.valueOf(card.get("expyear")));
        if (month > 0 && year >= 0) {
            if (year < 100) year += 2000;
            Calendar now = Calendar.getInstance();
            if (year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
                return refuse(400, 102, "Card declined: it expired " + month + "/" + year);
        }
        return null;
    }

    /** Adds the amount to the parker's balance of the offer, with its history line. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> buy(Map<String, Object> parker, Map<String, Object> offer, int amount, int recharge) {
        Map<String, Object> holding = holdings(parker).computeIfAbsent((String) offer.get("offerid"), id -> {
            Map<String, Object> h = new LinkedHashMap<>(offer);
            h.put("currentbalance", 0);
            h.put("history", new ArrayList<Map<String, Object>>());
            return h;
        });
        holding.put("currentbalance", (Integer) holding.get("currentbalance") + amount);
        holding.put("rechargeamount", recharge);
        holding.put("autorecharge", recharge > 0);
        Map<String, Object> card = (Map<String, Object>) parker.get("paymentcard");
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        line.put("description", "Purchase");
        line.put("amountincents", amount);
        line.put("balanceincents", holding.get("currentbalance"));
        line.put("paidwith", card.get("cardtype") + " " + card.get("cardtail"));
        ((List<Map<String, Object>>) holding.get("history")).add(0, line);
        return holding;
    }

    /** The offers sold, for the zones that take zone cash (OlderAppParkApi). */
    List<Map<String, Object>> offers() {
        return new ArrayList<>(offers.values());
    }

    /**
     * Takes a parking's price from the parker's zone cash: payments is the app's JSON array of
     * billingtypeid, amountincents and offerid; zone cash ("2") comes from the balance of the offer
     * held, the rest ("1") from the card on file. Null when paid, else the refusal (errorcode 100):
     * a balance too low, an offer not held, or parts that don't cover the price.
     */
    @SuppressWarnings("unchecked")
    synchronized Backend.Reply pay(Map<String, Object> parker, String payments, int price, String zone) {
        com.google.gson.JsonArray parts = payments == null ? new com.google.gson.JsonArray()
                : com.google.gson.JsonParser.parseString(payments).getAsJsonArray();
        Map<Map<String, Object>, Integer> taken = new IdentityHashMap<>();
        int paid = 0;
        for (com.google.gson.JsonElement element : parts) {
            com.google.gson.JsonObject part = element.getAsJsonObject();
            int amount = cents(part.get("amountincents").getAsString());
            if (amount < 0) return refuse(400, 100, "Not an amount: " + part.get("amountincents"));
            paid += amount;
            if ("1".equals(part.get("billingtypeid").getAsString())) {
                Backend.Reply refused = unpaid(parker);
                if (refused != null) return refused;
                continue;
            }
            Map<String, Object> holding = holdings(parker).get(part.get("offerid").getAsString());
            if (holding == null) return refuse(400, 100, "No zone cash of offer " + part.get("offerid"));
            int balance = (Integer) holding.get("currentbalance") - taken.getOrDefault(holding, 0);
            if (amount > balance) return refuse(400, 100, "Zone cash balance too low: " + balance + " < " + amount);
            taken.merge(holding, amount, Integer::sum);
        }
        if (paid < price) return refuse(400, 100, "Paid " + paid + " of " + price);
        taken.forEach((holding, amount) -> {
            holding.put("currentbalance", (Integer) holding.get("currentbalance") - amount);
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
            line.put("description", "Parking");
            line.put("amountincents", amount);
            line.put("balanceincents", holding.get("currentbalance"));
            line.put("paidwith", "Zone " + zone);
            ((List<Map<String, Object>>) holding.get("history")).add(0, line);
        });
        return null;
    }

    void register(Backend backend) {
        accounts.parkerRoute(backend, "GET", "getzonecashlist", (r, parker) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> holding : holdings(parker).values()) list.add(holdingData(holding));
            return ok(list);
        });
        accounts.parkerRoute(backend, "GET", "getzonecashoffers", (r, parker) -> ok(new ArrayList<>(offers.values())));
        accounts.parkerRoute(backend, "POST", "purchasezonecash", (r, parker) -> {
            Map<String, Object> offer = offers.get(r.param("offerid"));
            if (offer == null) return refuse(404, 404, "No offer " + r.param("offerid"));
            int amount = cents(r.param("buyamountincents")), recharge = cents(r.param("rechargeamountincents"));
            List<?> amounts = (List<?>) offer.get("amounts");
            if (!amounts.contains(amount)) return refuse(400, 106, "The offer is not sold for " + amount);
            if (recharge != 0 && !amounts.contains(recharge)) return refuse(400, 106, "The offer is not recharged with " + recharge);
            Backend.Reply refused = unpaid(parker);
            if (refused != null) return refused;
            return ok(holdingData(buy(parker, offer, amount, recharge)));
        });
        accounts.parkerRoute(backend, "POST", "setautorecharge", (r, parker) -> {
            Map<String, Object> holding = holdings(parker).get(r.param("offerid"));
            if (holding == null) return refuse(404, 404, "No zone cash of offer " + r.param("offerid"));
            boolean on = "1".equals(r.param("autorecharge"));
            int recharge = cents(r.param("rechargeamountincents"));
            if (on && !((List<?>) holding.get("amounts")).contains(recharge))
                return refuse(400, 106, "The offer is not recharged with " + recharge);
            holding.put("autorecharge", on);
            if (on) holding.put("rechargeamount", recharge);
            return ok(holdingData(holding));
        });
        accounts.parkerRoute(backend, "GET", "getzonecashhistory", (r, parker) -> {
            Map<String, Object> holding = holdings(parker).get(r.param("offerid"));
            return holding == null ? refuse(404, 404, "No zone cash of offer " + r.param("offerid")) : ok(holding.get("history"));
        });
    }
}
