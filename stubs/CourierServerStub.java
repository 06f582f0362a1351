// A stand-in for the parcel company's courier server, for development and tests: it answers
// /api/courier_api.php and /api/shipping_track.php as CourierApiClient calls them, from couriers,
// orders and delivery logs held in memory (seeded from seed.txt beside this file). Plain JDK 17.
// Run: java stubs/CourierServerStub.java PORT [SEED_FILE]; binds loopback only; PORT 0 takes a free
// port, named in the ready line "listening on http://localhost:PORT". Tests may call start(port).
// A return earns no commission and collects nothing; counts and sums are over delivered logs only
// (stats' logs list returns too); week = the last 7 days, month = the last 30, today included.

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CourierServerStub {
  static final String API = "/api/courier_api.php", TRACK = "/api/shipping_track.php";
  // An order's status is also its stage key.
  static final Map<String, String> TITLES = Map.of("pending", "في المخزن", "out_for_delivery", "خرجت للتوصيل",
      "delivered", "تم التسليم", "returned", "مرتجع");
  static final Set<String> NUMBERS = Set.of("id", "tenant_id", "courier_id", "commission_rate", "total", "shipping_fee", "is_settled");

  static class Row extends LinkedHashMap<String, Object> {
    String s(String key) { return String.valueOf(get(key)); }
    double d(String key) { return ((Number) get(key)).doubleValue(); }
    Row with(Object... keysAndValues) {
      for (int i = 0; i < keysAndValues.length; i += 2) put((String) keysAndValues[i], keysAndValues[i + 1]);
      return this;
    }
    Row with(Row more) { putAll(more); return this; }
  }
  static class Failure extends RuntimeException { final int code; Failure(int code, String m) { super(m); this.code = code; } }

  final List<Row> couriers = new ArrayList<>(), orders = new ArrayList<>(), logs = new ArrayList<>();
  final Map<String, Row> tokens = new HashMap<>();

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? Path.of(args[1]) : null);
    System.out.println("listening on http://localhost:" + server.getAddress().getPort());
    System.out.flush();
  }

  public static HttpServer start(int port) throws IOException { return start(port, null); }

  /** seed null: stubs/seed.txt from the working directory, else seed.txt. */
  public static HttpServer start(int port, Path seed) throws IOException {
    if (seed == null) seed = Files.exists(Path.of("stubs", "seed.txt")) ? Path.of("stubs", "seed.txt") : Path.of("seed.txt");
    CourierServerStub stub = new CourierServerStub();
    stub.load(Files.readAllLines(seed, UTF_8));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", stub::handle);
    server.start();
    return server;
  }

  // "#X|column|..." names the columns of X lines: C courier, O order (pending or out for delivery),
  // L a past confirmation, replayed onto its order. Dates are "DAYS_AGO HH:mm".
  void load(List<String> lines) {
    Map<String, String[]> columns = new HashMap<>();
    for (String line : lines) {
      String[] f = line.split("\\|", -1);
      if (line.isBlank()) continue;
      if (f[0].startsWith("#")) { columns.put(f[0].substring(1), f); continue; }
      Row row = new Row();
      String[] names = columns.get(f[0]);
      for (int i = 1; i < f.length; i++)
        row.put(names[i], NUMBERS.contains(names[i]) ? (Object) Double.parseDouble(f[i])
            : names[i].endsWith("_date") || names[i].equals("created_at") ? daysAgo(f[i]) : f[i]);
      if (f[0].equals("C")) couriers.add(row);
      else if (f[0].equals("O")) { orders.add(row.with("delivered_date", "", "delivered_by_courier", "", "courier_commission", 0)); }
      else { Row o = find(row.s("tracking_code"), null); record(o, courierOf(o), row); }
    }
  }

  static String daysAgo(String s) { return LocalDate.now().minusDays(Long.parseLong(s.split(" ")[0])) + " " + s.split(" ")[1] + ":00"; }

  static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

  static double round2(double v) { return Math.rint(v * 100.0) / 100.0; } // ties to even, as kotlin.math.round

  // CourierApiClient.calcCommission's rule: a type containing "ship" (percent_shipping, shipping_percent)
  // takes shipping_fee * rate / 100, else one containing "percent" takes cod * rate / 100, else rate.
  static double commission(Row c, double cod, double shipping) {
    String t = c.s("commission_type").trim().toLowerCase(Locale.US);
    double r = Math.max(c.d("commission_rate"), 0.0);
    return round2(t.contains("ship") ? Math.max(shipping, 0.0) * r / 100.0 : t.contains("percent") ? Math.max(cod, 0.0) * r / 100.0 : r);
  }

  Row courierOf(Row o) {
    for (Row c : couriers) if (c.get("id").equals(o.get("courier_id"))) return c;
    throw new IllegalStateException("no courier for " + o);
  }

  // By tracking code or order number, case-insensitive; among courier c's orders, or all when c is null.
  Row find(String code, Row c) {
    if (code.isEmpty()) throw new Failure(400, "أدخل الكود أولاً");
    for (Row o : orders)
      if ((c == null || c.get("id").equals(o.get("courier_id")))
          && (o.s("tracking_code").equalsIgnoreCase(code) || o.s("order_no").equalsIgnoreCase(code))) return o;
    throw new Failure(404, "الشحنة غير موجودة: " + code);
  }

  // in: action_type, scan_method, location_text, notes, is_settled, created_at.
  Row record(Row o, Row c, Row in) {
    boolean delivered = in.get("action_type").equals("delivered");
    double earned = delivered ? commission(c, o.d("total"), o.d("shipping_fee")) : 0.0;
    Row log = obj("id", logs.size() + 1, "courier_id", c.get("id")).with(pick(o, "tracking_code", "order_no", "customer_name", "city"))
        .with("cod_amount", delivered ? o.d("total") : 0.0, "shipping_fee", o.get("shipping_fee"), "commission_earned", earned);
    log.with(in);
    o.put("status", in.get("action_type"));
    o.put("current_location", in.s("location_text").isBlank() ? o.get("city") : in.get("location_text"));
    if (delivered) o.with("delivered_date", in.get("created_at"), "delivered_by_courier", c.get("name"), "courier_commission", earned);
    logs.add(log);
    return log;
  }

  // {count, cod, shipping, commission, unsettled commission, settled commission} of c's delivered logs from `from` on.
  double[] totals(Row c, String from) {
    double[] t = new double[6];
    for (Row l : logs)
      if (l.get("courier_id").equals(c.get("id")) && l.get("action_type").equals("delivered") && l.s("created_at").compareTo(from) >= 0) {
        t[0]++; t[1] += l.d("cod_amount"); t[2] += l.d("shipping_fee"); t[3] += l.d("commission_earned");
        t[l.d("is_settled") == 1 ? 5 : 4] += l.d("commission_earned");
      }
    for (int i = 1; i < 6; i++) t[i] = round2(t[i]);
    return t;
  }

  void handle(HttpExchange ex) throws IOException {
    int code = 200;
    Row out;
    try {
      out = route(ex);
    } catch (RuntimeException e) {
      code = e instanceof Failure f ? f.code : 500;
      out = obj("ok", false, "error", e instanceof Failure ? e.getMessage() : "خطأ في السيرفر: " + e);
    }
    byte[] body = json(out).getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(body); }
  }

  synchronized Row route(HttpExchange ex) throws IOException {
    Map<String, String> q = params(ex.getRequestURI().getRawQuery());
    String action = q.getOrDefault("action", ""), path = ex.getRequestURI().getPath();
    q.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
    String base = "http://" + ex.getRequestHeaders().getFirst("Host");
    if (path.equals(TRACK) && action.equals("lookup")) {
      Row o = find(q.getOrDefault("code", ""), null);
      return obj("ok", true, "shipment", pick(o, "tracking_code", "status", "current_location")
          .with("stage", obj("key", o.get("status"), "title_ar", TITLES.get(o.s("status")))));
    }
    if (!path.equals(API)) action = "";
    String auth = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "");
    Row c = tokens.get(auth.startsWith("Bearer ") ? auth.substring(7).trim() : "");
    if (c == null && List.of("scan_lookup", "confirm_delivery", "courier_orders", "courier_stats").contains(action))
      throw new Failure(401, "انتهت الجلسة، سجّل الدخول مرة أخرى");
    return switch (action) {
      case "ping" -> obj("ok", true, "time", now());
      case "courier_login" -> login(q.getOrDefault("username", ""), q.getOrDefault("pin", ""));
      case "scan_lookup" -> obj("ok", true, "order", orderJson(find(q.getOrDefault("code", ""), c), base));
      case "confirm_delivery" -> confirm(c, q, base);
      case "courier_orders" -> orders(c, q.getOrDefault("filter", "all"), base);
      case "courier_stats" -> stats(c, q.getOrDefault("period", "all"));
      default -> throw new Failure(404, "إجراء غير معروف");
    };
  }

  // username is the courier's username (any case) or phone.
  Row login(String username, String pin) {
    for (Row c : couriers)
      if (!pin.isEmpty() && (c.s("username").equalsIgnoreCase(username) || c.s("phone").equals(username)) && c.s("pin").equals(pin)) {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, c);
        return obj("ok", true, "token", token, "courier", copy(c, "pin"));
      }
    throw new Failure(401, "اسم المستخدم أو الرقم السري غير صحيح");
  }

  // A second confirmation of a delivered or returned order changes nothing and answers with its latest log.
  Row confirm(Row c, Map<String, String> q, String base) {
    Row o = find(q.getOrDefault("code", ""), c);
    String action = q.getOrDefault("action_type", "delivered").toLowerCase(Locale.US);
    if (!action.equals("delivered") && !action.equals("returned")) throw new Failure(400, "نوع الإجراء غير معروف: " + action);
    boolean already = o.get("status").equals("delivered") || o.get("status").equals("returned");
    Row l = null;
    if (already) { for (Row each : logs) if (each.get("tracking_code").equals(o.get("tracking_code"))) l = each; }
    else l = record(o, c, obj("action_type", action, "scan_method", q.getOrDefault("scan_method", "barcode"),
        "location_text", q.getOrDefault("location_text", ""), "notes", q.getOrDefault("notes", ""), "is_settled", 0, "created_at", now()));
    double[] today = totals(c, LocalDate.now().toString()), all = totals(c, "");
    return obj("ok", true, "result", obj("already_delivered", already, "action_type", l.get("action_type"))
            .with(pick(o, "tracking_code", "customer_name", "phone", "status", "current_location")).with(pick(l, "cod_amount", "commission_earned"))
            .with("wa_link", waLink(o, l.s("action_type")), "tracking_url", trackingUrl(base, o), "event_time", l.get("created_at")),
        "today_stats", obj("today_count", today[0], "today_cod", today[1], "today_commission", today[3], "pending_commission", all[4]));
  }

  // filter: all, pending, out (out_for_delivery), delivered or returned; counts are over all of c's orders.
  Row orders(Row c, String filter, String base) {
    String status = filter.equals("out") ? "out_for_delivery" : filter;
    if (!status.equals("all") && !TITLES.containsKey(status)) throw new Failure(400, "فلتر غير معروف: " + filter);
    Row counts = obj("pending", 0, "out", 0, "delivered", 0, "returned", 0);
    List<Row> list = new ArrayList<>();
    for (Row o : orders)
      if (c.get("id").equals(o.get("courier_id"))) {
        counts.merge(o.s("status").equals("out_for_delivery") ? "out" : o.s("status"), 1, (a, b) -> (int) a + 1);
        if (status.equals("all") || o.get("status").equals(status)) list.add(orderJson(o, base));
      }
    return obj("ok", true, "counts", counts, "orders", list);
  }

  Row stats(Row c, String period) {
    LocalDate today = LocalDate.now();
    Integer days = Map.of("today", 0, "week", 6, "month", 29).get(period);
    if (days == null && !period.equals("all")) throw new Failure(400, "فترة غير معروفة: " + period);
    String from = days == null ? "" : today.minusDays(days).toString();
    double[] day = totals(c, today.toString()), span = totals(c, from), all = totals(c, "");
    List<Row> rows = new ArrayList<>();
    for (Row l : logs)
      if (l.get("courier_id").equals(c.get("id")) && l.s("created_at").compareTo(from) >= 0) rows.add(0, copy(l, "courier_id"));
    rows.sort(Comparator.comparing((Row r) -> r.s("created_at")).reversed());
    return obj("ok", true, "stats", obj("today_count", day[0], "today_cod", day[1], "today_commission", day[3], "period", period,
        "period_count", span[0], "period_cod", span[1], "period_commission", span[3], "total_count", all[0], "total_cod", all[1],
        "total_shipping", all[2], "total_commission", all[3], "pending_commission", all[4], "settled_commission", all[5],
        "logs", rows).with(pick(c, "commission_type", "commission_rate", "commission_label")));
  }

  Row orderJson(Row o, String base) {
    Row c = courierOf(o);
    return copy(o, "courier_id").with("courier_name", c.get("name"), "stage_key", o.get("status"), "stage_title", TITLES.get(o.s("status")),
        "expected_commission", commission(c, o.d("total"), o.d("shipping_fee")), "tracking_url", trackingUrl(base, o));
  }

  static String trackingUrl(String base, Row o) { return base + TRACK + "?action=lookup&code=" + URLEncoder.encode(o.s("tracking_code"), UTF_8); }

  // A WhatsApp message to the customer about the outcome.
  static String waLink(Row o, String action) {
    String digits = o.s("phone").replaceAll("\\D", "").replaceFirst("^00", "");
    if (digits.length() == 11 && digits.startsWith("01")) digits = "2" + digits;
    String text = "أهلاً " + o.s("customer_name") + "، " + (action.equals("delivered") ? "تم تسليم شحنتك " : "سُجلت مرتجعاً شحنتك ") + o.s("tracking_code");
    return digits.isEmpty() ? "" : "https://wa.me/" + digits + "?text=" + URLEncoder.encode(text, UTF_8);
  }

  static Map<String, String> params(String raw) { // values trimmed
    Map<String, String> m = new HashMap<>();
    if (raw != null && !raw.isEmpty())
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        m.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8).trim() : "");
      }
    return m;
  }

  static Row obj(Object... keysAndValues) { return new Row().with(keysAndValues); }

  static Row copy(Row row, String leaveOut) {
    Row out = obj().with(row);
    out.remove(leaveOut);
    return out;
  }

  static Row pick(Row row, String... keys) {
    Row out = obj();
    for (String key : keys) out.put(key, row.get(key));
    return out;
  }

  static String json(Object v) {
    if (v instanceof Map<?, ?> map) {
      StringJoiner j = new StringJoiner(",", "{", "}");
      map.forEach((k, x) -> j.add(json(k) + ":" + json(x)));
      return j.toString();
    }
    if (v instanceof List<?> list) return "[" + String.join(",", list.stream().map(CourierServerStub::json).toList()) + "]";
    if (v instanceof Number n) return BigDecimal.valueOf(n.doubleValue()).stripTrailingZeros().toPlainString();
    if (v instanceof Boolean) return v.toString();
    StringBuilder sb = new StringBuilder("\"");
    for (char ch : String.valueOf(v).toCharArray())
      sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
    return sb.append('"').toString();
  }
}
