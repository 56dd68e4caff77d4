// Stand-in for the WMS API server (https://inventory-app.example/app/), which can't be had: in memory, on loopback.
package wmsstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wmsstub.Company.Location;
import wmsstub.Company.Product;
import wmsstub.Company.Refused;
import wmsstub.Company.Transaction;

/**
 * Serves &lt;base&gt;api.php (form POSTs with action, devicecode, companycode and the caller's fields)
 * and &lt;base&gt;autocomplete.php (GET), for the bases /app/ and /test/app/, from one in-memory store.
 * A device works in its own company (code = its device code) until changecompany moves it.
 */
public final class WmsServer {
    static final long TRIAL_SECONDS = 30L * 24 * 60 * 60;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final Map<String, Company> companies = new HashMap<>();
    private final Map<String, String> deviceCompany = new HashMap<>();
    private final Map<String, String> userNames = new HashMap<>();

    private WmsServer(HttpServer http) {
        this.http = http;
    }

    public static WmsServer start(int port) throws IOException {
        // A request that never arrives (an https:// client's handshake) is dropped after 2 s instead of holding the server.
        if (System.getProperty("sun.net.httpserver.maxReqTime") == null) System.setProperty("sun.net.httpserver.maxReqTime", "2");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WmsServer server = new WmsServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Every request's fields (action, devicecode, companycode, caller fields), in arrival order; for tests. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    /** A test's own call: moves the company's trial start (epoch seconds) to expire it or bring it near its end. */
    public synchronized void setTrialStart(String companyCode, long epochSeconds) {
        company(companyCode).trialStart = epochSeconds;
    }

    /** A test's own call: the company's web subscriptions (none unless set here). */
    public synchronized void setWebSubscription(String companyCode, boolean basic, boolean premium) {
        Company c = company(companyCode);
        c.basicSubscription = basic;
        c.premiumSubscription = premium;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            if (path.equals("/app/api.php") || path.equals("/test/app/api.php")) {
                String form = "POST".equals(exchange.getRequestMethod())
                        ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        : exchange.getRequestURI().getRawQuery();
                body = api(fields(form));
            } else if (path.equals("/app/autocomplete.php") || path.equals("/test/app/autocomplete.php")) {
                body = autocomplete(fields(exchange.getRequestURI().getRawQuery()));
            } else {
                status = 404;
                body = "Not found";
            }
        } catch (RuntimeException e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> fields(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private Company company(String code) {
        return companies.computeIfAbsent(code, Company::new);
    }

    private synchronized String api(Map<String, String> f) {
        requests.add(Collections.unmodifiableMap(f));
        try {
            return GSON.toJson(act(f));
        } catch (Refused r) {
            JsonObject answer = envelope("nok");
            answer.addProperty("error", r.getMessage());
            return GSON.toJson(answer);
        }
    }

    /** The device's company, like api.php; companycode stands in for an empty devicecode. Suggestions leave out inactive products. */
    private synchronized String autocomplete(Map<String, String> f) {
        requests.add(Collections.unmodifiableMap(f));
        String device = f.getOrDefault("devicecode", "").isEmpty() ? f.getOrDefault("companycode", "") : f.get("devicecode");
        Company c = companies.get(deviceCompany.getOrDefault(device, device));
        String query = f.getOrDefault("id", "").trim().toLowerCase();
        JsonArray products = new JsonArray();
        if (c != null) {
            for (Product p : c.products.values()) {
                if (!p.inactive && (p.id.toLowerCase().contains(query) || p.name.toLowerCase().contains(query))) products.add(product(p, c.total(p.id)));
            }
        }
        JsonObject answer = envelope("ok");
        answer.add("products", products);
        return GSON.toJson(answer);
    }

    private static JsonObject envelope(String status) {
        JsonObject o = new JsonObject();
        o.add("error", JsonNull.INSTANCE);
        o.add("warning", JsonNull.INSTANCE);
        o.addProperty("status", status);
        o.add("message", JsonNull.INSTANCE);
        return o;
    }

    private JsonObject act(Map<String, String> f) {
        String device = f.getOrDefault("devicecode", "").trim();
        if (device.isEmpty()) throw new Refused("Unknown device");
        Company c = company(deviceCompany.computeIfAbsent(device, d -> d));
        long now = Instant.now().getEpochSecond();
        if (c.trialStart == null) c.trialStart = now;
        String user = userNames.getOrDefault(device, "");
        String by = user.isEmpty() ? device : user;
        JsonObject a = envelope("ok");
        switch (f.getOrDefault("action", "")) {
            case "getlocations":
                a.add("locations", locations(c.sorted(), null));
                break;
            case "in": {
                Location l = c.location(f.get("locationid"), f.get("locationname"));
                String id = f.getOrDefault("productid", "").trim();
                if (id.isEmpty()) throw new Refused("Empty product id");
                BigDecimal amount = amount(f.get("amount"), false);
                Product p = c.products.get(id);
                if (p == null) {
                    if (c.disableProductCreation) throw new Refused("Unable to find product " + id + ": product creation is disabled");
                    p = c.newProduct(id, by);
                }
                c.change(l, p, amount, device, user, false);
                break;
            }
            case "out": {
                Product p = c.product(f.get("productid"));
                if (f.containsKey("locations")) {
                    split(c, p, f.get("locations"), device, user);
                    break;
                }
                BigDecimal amount = amount(f.get("amount"), false);
                List<Location> holding = c.holding(p.id);
                if (holding.isEmpty()) throw new Refused("Product not in stock");
                BigDecimal total = c.total(p.id);
                if (total.compareTo(amount) < 0) throw new Refused("Not enough stock: " + num(total) + " in stock");
                if (holding.size() == 1) {
                    c.change(holding.get(0), p, amount.negate(), device, user, false);
                } else {
                    a.addProperty("status", "progress");
                    a.add("locations", locations(holding, p.id));
                }
                break;
            }
            case "move": {
                Product p = c.product(f.get("productid"));
                BigDecimal amount = amount(f.get("amount"), false);
                Location from = c.location(f.get("fromlocationid"), f.get("fromlocationname"));
                Location to = c.location(f.get("tolocationid"), f.get("tolocationname"));
                if (from == to) throw new Refused("Source and destination are the same location");
                if (Company.stockAt(from, p.id).signum() == 0) throw new Refused("Product not in stock at location " + from.name);
                c.change(from, p, amount.negate(), device, user, false);
                c.change(to, p, amount, device, user, false);
                break;
            }
            case "information": {
                Product p = c.product(f.get("productid"));
                a.addProperty("totalamount", num(c.total(p.id)));
                a.add("locations", locations(c.holding(p.id), p.id));
                a.add("transactions", transactions(c, c.transactions(t -> t.productId.equalsIgnoreCase(p.id))));
                break;
            }
            case "inventory": {
                JsonArray products = new JsonArray();
                for (Product p : c.products.values()) if (c.total(p.id).signum() != 0) products.add(product(p, c.total(p.id)));
                a.add("products", products);
                break;
            }
            case "productinventory": {
                Product p = c.product(f.get("product"));
                a.add("locations", locations(c.holding(p.id), p.id));
                break;
            }
            case "storagelocationinventory":
            case "storagelocationinventorybyid": {
                Location l = f.get("action").endsWith("byid") ? c.location(f.getOrDefault("locationid", ""), null) : c.location(null, f.getOrDefault("locationname", ""));
                if (l.stock.isEmpty()) throw new Refused("No products in stock at this location");
                JsonArray products = new JsonArray();
                for (Map.Entry<String, BigDecimal> s : l.stock.entrySet()) products.add(product(c.product(s.getKey()), s.getValue()));
                a.add("products", products);
                break;
            }
            case "countiscorrect":
            case "countchangeamount": {
                Location l = c.location(f.getOrDefault("locationid", ""), null);
                Product p = c.product(f.get("productid"));
                BigDecimal actual = amount(f.get("actualamount"), true);
                BigDecimal stock = Company.stockAt(l, p.id);
                c.count(l, p, actual, device, user);
                if (f.get("action").equals("countchangeamount")) c.change(l, p, actual.subtract(stock), device, user, true);
                break;
            }
            case "newlocation":
                a.add("locations", locations(List.of(c.newLocation(f.getOrDefault("newlocation", "").trim())), null));
                break;
            case "newlocationserie":
                a.add("locations", locations(serie(c, f), null));
                break;
            case "deletelocation": {
                Location l = c.location(null, f.getOrDefault("deletelocation", ""));
                if (!l.stock.isEmpty()) throw new Refused("Location not empty: " + l.name);
                c.locations.remove(l);
                break;
            }
            case "getproducts": {
                String query = f.getOrDefault("productid", "").trim().toLowerCase();
                JsonArray products = new JsonArray();
                for (Product p : c.products.values()) {
                    if (p.id.toLowerCase().contains(query) || p.name.toLowerCase().contains(query)) products.add(product(p, c.total(p.id)));
                }
                a.add("products", products);
                break;
            }
            case "getproductbyid": {
                Product p = c.product(f.get("productid"));
                JsonArray product = new JsonArray();
                product.add(product(p, c.total(p.id)));
                a.add("product", product);
                break;
            }
            case "saveproductbyid": {
                Product p = c.product(f.get("productid"));
                String name = f.getOrDefault("name", "").trim();
                if (name.isEmpty()) throw new Refused("Empty product name");
                BigDecimal min = amount(f.get("minamount"), true), max = amount(f.get("maxamount"), true), price = amount(f.get("price"), true);
                if (min.compareTo(max) > 0) throw new Refused("Minimum is above maximum");
                p.name = name;
                p.min = min;
                p.max = max;
                p.price = price;
                p.inactive = "true".equalsIgnoreCase(f.get("inactive")) || "1".equals(f.get("inactive"));
                p.modified = Company.now();
                p.modifiedBy = by;
                break;
            }
            case "getreplenishmentadvice":
                a.addProperty("replenishmentadvice", c.replenishmentAdvice());
                break;
            case "transactions":
                a.add("transactions", transactions(c, c.transactions(t -> true)));
                break;
            case "disableProductCreation":
                c.disableProductCreation = "true".equalsIgnoreCase(f.get("disableProductCreation"));
                break;
            case "invitedevice":
                c.invitations.add(stored(f, device));
                a.addProperty("companycode", c.code);
                break;
            case "changecompany": {
                String code = f.getOrDefault("newcompanycode", "").trim();
                Company target = companies.get(code);
                if (target == null) throw new Refused("Unknown company code " + code);
                if (target == c) throw new Refused("This device is already in company " + code);
                Map<String, String> invitation = null;
                for (Map<String, String> i : target.invitations) if (!i.containsKey("acceptedby")) invitation = i;
                if (invitation == null) throw new Refused("No open invitation for company " + code);
                invitation.put("acceptedby", device);
                deviceCompany.put(device, target.code);
                a.addProperty("newcompanycode", target.code);
                break;
            }
            case "factoryreset":
                if (!device.equalsIgnoreCase(c.code)) throw new Refused("Only the host device can do a factory reset");
                c.wipe();
                break;
            case "changeusername":
                userNames.put(device, f.getOrDefault("username", "").trim());
                if (f.containsKey("companyname")) c.name = f.get("companyname").trim();
                break;
            case "logevent":
                c.events.add(stored(f, device));
                break;
            case "ownedskus":
            case "buysubscription":
                c.reports.add(stored(f, device));
                break;
            case "loginbarcode":
                for (String key : new String[] {"session", "ip", "code"}) {
                    if (f.getOrDefault(key, "").isEmpty()) throw new Refused("Invalid login barcode");
                }
                c.webSessions.add(stored(f, device));
                break;
            case "subscriptionstatus":
                a.addProperty("freetrial", now < c.trialStart + TRIAL_SECONDS);
                a.addProperty("trialduedate", c.trialStart + TRIAL_SECONDS);
                a.addProperty("hasbasicsubscription", c.basicSubscription);
                a.addProperty("haspremiumsubscription", c.premiumSubscription);
                break;
            default:
                throw new Refused("Unknown action " + f.getOrDefault("action", ""));
        }
        return a;
    }

    /** The second out post: OutSplitActivity's Location objects as Gson writes them (mId, mSelectedAmount, ...). */
    private static void split(Company c, Product p, String json, String device, String user) {
        Map<Location, BigDecimal> take = new LinkedHashMap<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                BigDecimal selected = o.has("mSelectedAmount") ? o.get("mSelectedAmount").getAsBigDecimal() : BigDecimal.ZERO;
                if (selected.signum() < 0) throw new Refused("Invalid amount " + num(selected));
                if (selected.signum() > 0) take.merge(c.location(o.get("mId").getAsString(), null), selected, BigDecimal::add);
            }
        } catch (RuntimeException e) {
            if (e instanceof Refused) throw e;
            throw new Refused("Invalid locations");
        }
        if (take.isEmpty()) throw new Refused("Invalid amount 0");
        for (Map.Entry<Location, BigDecimal> t : take.entrySet()) {
            BigDecimal stock = Company.stockAt(t.getKey(), p.id);
            if (stock.signum() == 0) throw new Refused("Product not in stock at location " + t.getKey().name);
            if (stock.compareTo(t.getValue()) < 0) throw new Refused("Not enough stock at location " + t.getKey().name + ": " + num(stock));
        }
        for (Map.Entry<Location, BigDecimal> t : take.entrySet()) c.change(t.getKey(), p, t.getValue().negate(), device, user, false);
    }

    /** Names prefix + number + suffix for start..end; numbers are zero-padded to the width of start as typed. */
    private static List<Location> serie(Company c, Map<String, String> f) {
        String start = f.getOrDefault("start", "").trim(), end = f.getOrDefault("end", "").trim();
        if (!start.matches("\\d{1,9}") || !end.matches("\\d{1,9}")) throw new Refused("Invalid start or end");
        int first = Integer.parseInt(start), last = Integer.parseInt(end);
        if (first > last) throw new Refused("Start is after end");
        List<String> names = new ArrayList<>();
        for (int i = first; i <= last; i++) {
            String name = f.getOrDefault("prefix", "") + String.format("%0" + start.length() + "d", i) + f.getOrDefault("suffix", "");
            if (c.findLocation(name.trim()) != null) throw new Refused("Location already exists: " + name.trim());
            names.add(name.trim());
        }
        List<Location> created = new ArrayList<>();
        for (String name : names) created.add(c.newLocation(name));
        return created;
    }

    /** A number as the app parses it (new BigDecimal(text)): a string, without trailing zeros. */
    static String num(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /** Parses an amount; above zero, or zero or above when zero is allowed. */
    private static BigDecimal amount(String text, boolean zeroAllowed) {
        try {
            BigDecimal value = new BigDecimal(text == null ? "" : text.trim());
            if (value.signum() > 0 || zeroAllowed && value.signum() == 0) return value;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refused("Invalid amount " + (text == null ? "" : text));
    }

    private static Map<String, String> stored(Map<String, String> f, String device) {
        Map<String, String> copy = new LinkedHashMap<>(f);
        copy.put("devicecode", device);
        copy.put("moment", Company.now());
        return copy;
    }

    private static JsonObject product(Product p, BigDecimal amount) {
        JsonObject o = new JsonObject();
        o.addProperty("productid", p.id);
        o.addProperty("name", p.name);
        o.addProperty("amount", num(amount));
        o.addProperty("min", num(p.min));
        o.addProperty("max", num(p.max));
        o.addProperty("price", num(p.price));
        o.addProperty("inactive", p.inactive);
        o.addProperty("created", p.created);
        o.addProperty("createdby", p.createdBy);
        o.addProperty("modified", p.modified);
        o.addProperty("modifiedby", p.modifiedBy);
        return o;
    }

    /** Locations as StorageLocation and Location read them; with the product's amount there when a product is given. */
    private static JsonArray locations(Collection<Location> locations, String productId) {
        JsonArray array = new JsonArray();
        for (Location l : locations) {
            JsonObject o = new JsonObject();
            o.addProperty("id", l.id);
            o.addProperty("name", l.name);
            o.addProperty("parent", 0);
            o.addProperty("displayname", l.name);
            o.addProperty("created", l.created);
            if (productId != null) o.addProperty("amount", num(Company.stockAt(l, productId)));
            array.add(o);
        }
        return array;
    }

    private static JsonArray transactions(Company c, List<Transaction> transactions) {
        JsonArray array = new JsonArray();
        for (Transaction t : transactions) {
            Product p = c.products.get(t.productId);
            JsonObject o = new JsonObject();
            o.addProperty("id", t.id);
            o.addProperty("productid", t.productId);
            o.addProperty("name", p == null ? t.productId : p.name);
            o.addProperty("amount", num(t.amount));
            o.addProperty("location", t.location);
            o.addProperty("moment", t.moment);
            o.addProperty("username", t.userName);
            o.addProperty("devicecode", t.deviceCode);
            o.addProperty("iscorrection", t.correction ? 1 : 0);
            array.add(o);
        }
        return array;
    }
}
