// Stand-in for the WMS API server (https://inventory-app.example/app/), which can't be had: in memory, on loopback.
package wmsstub;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * One company's data and the stock rules every action goes through. Product ids and location names
 * are matched ignoring case; a rule that is broken throws Refused with the text the app shows.
 */
final class Company {
    static final DateTimeFormatter MOMENT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Europe/Amsterdam"));
    static final String NEVER = "0000-00-00 00:00:00";

    static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    static final class Product {
        String id, name, created, createdBy, modified = NEVER, modifiedBy = "";
        BigDecimal min = BigDecimal.ZERO, max = BigDecimal.ZERO, price = BigDecimal.ZERO;
        boolean inactive;
    }

    static final class Location {
        long id;
        String name, created;
        /** Amount per product id; a product whose amount drops to zero is removed. */
        final Map<String, BigDecimal> stock = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    static final class Transaction {
        long id;
        String moment, productId, location, deviceCode, userName;
        BigDecimal amount;
        boolean correction;
    }

    static final class Count {
        String moment, productId, location, deviceCode, userName;
        BigDecimal previous, actual;
    }

    final String code;
    String name = "";
    /** Epoch seconds; null until the company's first request or a test sets it. */
    Long trialStart;
    boolean basicSubscription, premiumSubscription, disableProductCreation;
    final Map<String, Product> products = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final List<Location> locations = new ArrayList<>();
    final List<Transaction> transactions = new ArrayList<>();
    final List<Count> counts = new ArrayList<>();
    /** Stored as sent, each with the sending device and the moment: logevent, invitedevice, loginbarcode, ownedskus/buysubscription. */
    final List<Map<String, String>> events = new ArrayList<>(), invitations = new ArrayList<>(), webSessions = new ArrayList<>(), reports = new ArrayList<>();
    private long nextId = 1;

    Company(String code) {
        this.code = code;
    }

    static String now() {
        return MOMENT.format(Instant.now());
    }

    /** The factory reset: everything but the trial, the subscriptions and the company's devices. */
    void wipe() {
        name = "";
        disableProductCreation = false;
        products.clear();
        locations.clear();
        transactions.clear();
        counts.clear();
        events.clear();
        invitations.clear();
        webSessions.clear();
        reports.clear();
    }

    Product product(String id) {
        Product p = id == null ? null : products.get(id.trim());
        if (p == null) throw new Refused("Unable to find product " + (id == null ? "" : id.trim()));
        return p;
    }

    Product newProduct(String id, String by) {
        Product p = new Product();
        p.id = id;
        p.name = id;
        p.created = now();
        p.createdBy = by;
        products.put(id, p);
        return p;
    }

    /** By id when one is given, else by name. */
    Location location(String id, String name) {
        for (Location l : locations) {
            if (id != null ? String.valueOf(l.id).equals(id.trim()) : name != null && l.name.equalsIgnoreCase(name.trim())) return l;
        }
        throw new Refused("Unknown location " + (id != null ? id : name == null ? "" : name));
    }

    Location findLocation(String name) {
        for (Location l : locations) if (l.name.equalsIgnoreCase(name)) return l;
        return null;
    }

    Location newLocation(String name) {
        if (name.isEmpty()) throw new Refused("Empty location name");
        if (findLocation(name) != null) throw new Refused("Location already exists: " + name);
        Location l = new Location();
        l.id = nextId++;
        l.name = name;
        l.created = now();
        locations.add(l);
        return l;
    }

    static BigDecimal stockAt(Location l, String productId) {
        return l.stock.getOrDefault(productId, BigDecimal.ZERO);
    }

    BigDecimal total(String productId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Location l : locations) sum = sum.add(stockAt(l, productId));
        return sum;
    }

    /** The locations that hold some of the product, by name. */
    List<Location> holding(String productId) {
        List<Location> result = new ArrayList<>();
        for (Location l : sorted()) if (stockAt(l, productId).signum() != 0) result.add(l);
        return result;
    }

    List<Location> sorted() {
        List<Location> result = new ArrayList<>(locations);
        result.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return result;
    }

    /** Adds delta (negative to take) to the product's stock at the location and writes the transaction. */
    void change(Location l, Product p, BigDecimal delta, String deviceCode, String userName, boolean correction) {
        BigDecimal amount = stockAt(l, p.id).add(delta);
        if (amount.signum() < 0) throw new Refused("Not enough stock at location " + l.name);
        if (amount.signum() == 0) l.stock.remove(p.id);
        else l.stock.put(p.id, amount);
        Transaction t = new Transaction();
        t.id = nextId++;
        t.moment = now();
        t.productId = p.id;
        t.location = l.name;
        t.amount = delta;
        t.deviceCode = deviceCode;
        t.userName = userName;
        t.correction = correction;
        transactions.add(t);
    }

    void count(Location l, Product p, BigDecimal actual, String deviceCode, String userName) {
        Count c = new Count();
        c.moment = now();
        c.productId = p.id;
        c.location = l.name;
        c.previous = stockAt(l, p.id);
        c.actual = actual;
        c.deviceCode = deviceCode;
        c.userName = userName;
        counts.add(c);
    }

    /** Newest first. */
    List<Transaction> transactions(Predicate<Transaction> filter) {
        List<Transaction> result = new ArrayList<>();
        for (int i = transactions.size() - 1; i >= 0; i--) if (filter.test(transactions.get(i))) result.add(transactions.get(i));
        return result;
    }

    /** One line per active product below its minimum, with the amount that brings it to its maximum. */
    String replenishmentAdvice() {
        StringBuilder advice = new StringBuilder();
        for (Product p : products.values()) {
            BigDecimal stock = total(p.id);
            if (p.inactive || stock.compareTo(p.min) >= 0) continue;
            if (advice.length() > 0) advice.append('\n');
            advice.append(p.name).append(" (").append(p.id).append("): ").append(WmsServer.num(p.max.subtract(stock)))
                    .append(" (stock ").append(WmsServer.num(stock)).append(", min ").append(WmsServer.num(p.min))
                    .append(", max ").append(WmsServer.num(p.max)).append(')');
        }
        return advice.length() == 0 ? "No products below their minimum." : advice.toString();
    }
}
