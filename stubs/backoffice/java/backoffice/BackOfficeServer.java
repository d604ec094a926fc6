// Stand-in for the app's back office (the form API at /new/initcp/api.php, its images and course/material pages)
// and for the shop's product data (/shop/shop.json): an in-memory HTTP server on 127.0.0.1:18080 whose fresh state
// is loaded from the class-path resource /backoffice/data.json on each start.
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackOfficeServer {
    static final String ROOT = "http://127.0.0.1:18080/";
    static final String BASE = ROOT + "new/initcp/";
    static final String TOKEN = "standin-api-token";
    static final int PAGE_SIZE = 4;

    private static final Object LOCK = new Object();
    private static HttpServer server;
    private static ExecutorService pool;
    // State, guarded by LOCK: courses, offsite, shop, users (each with "orders": shop product ids).
    private static JsonObject data;
    private static JsonArray reservations;
    private static JsonArray messages;

    public static synchronized void start() {
        if (server != null) return;
        try (Reader r = new InputStreamReader(BackOfficeServer.class.getResourceAsStream("/backoffice/data.json"), UTF_8)) {
            synchronized (LOCK) {
                data = JsonParser.parseReader(r).getAsJsonObject();
                reservations = new JsonArray();
                messages = new JsonArray();
            }
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            s.createContext("/", BackOfficeServer::handle);
            pool = Executors.newCachedThreadPool(task -> {
                Thread t = new Thread(task, "backoffice");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println(ROOT);
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = ex.getRequestMethod().equals("GET");
            if (path.equals("/new/initcp/api.php") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                String out;
                synchronized (LOCK) {
                    out = api(form).toString();
                }
                send(ex, 200, "application/json; charset=utf-8", out.getBytes(UTF_8));
            } else if (get && path.equals("/shop/shop.json")) {
                String out;
                synchronized (LOCK) {
                    out = shop().toString();
                }
                send(ex, 200, "application/json; charset=utf-8", out.getBytes(UTF_8));
            } else if (get && path.startsWith("/new/initcp/") && !path.contains("..")) {
                String rest = path.substring("/new/initcp/".length());
                byte[] body = null;
                String type = "text/html; charset=utf-8";
                if (rest.endsWith(".png")) {
                    type = "image/png";
                    try (InputStream in = BackOfficeServer.class.getResourceAsStream("/backoffice/www/" + rest)) {
                        if (in != null) body = in.readAllBytes();
                    }
                } else if (rest.endsWith(".html")) {
                    String page;
                    synchronized (LOCK) {
                        page = htmlPage(rest.substring(0, rest.length() - 5));
                    }
                    if (page != null) body = page.getBytes(UTF_8);
                }
                if (body != null) send(ex, 200, type, body);
                else send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request".getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return m;
    }

    // ---- API ----

    private static JsonObject api(Map<String, String> f) {
        if (!TOKEN.equals(f.get("token"))) return err(202, "invalid token");
        switch (f.getOrDefault("rquest", "")) {
            case "registerUser": return registerUser(f);
            case "authLogin": {
                JsonObject u = findUser(p(f, "name"));
                if (u == null || !u.get("pass").getAsString().equals(p(f, "pass"))) return err(202, "wrong user or password");
                return ok(userInfo(u));
            }
            case "getLWCourseList": return page(list("courses"), f, c -> obj("id", s(c, "id"), "title", s(c, "title"), "imgUrl", imgUrl(c)));
            case "getSingleLWCourse": {
                JsonObject c = byKey(list("courses"), "id", p(f, "courseId"));
                if (c == null) return err(202, "unknown course");
                return ok(obj("discountFlag", s(c, "discountFlag"), "currency", s(c, "currency"), "price", s(c, "price"),
                        "discountPrice", s(c, "discountPrice"), "imgUrl", imgUrl(c), "shopify_product_id", s(c, "product"),
                        "titleId", s(c, "titleId"), "title", s(c, "title"), "description", s(c, "description")));
            }
            case "getEquipmentCourse": {
                String id = p(f, "courseId");
                JsonObject c = byKey(list("courses"), "id", id);
                if (c == null) c = byKey(list("offsite"), "id", id);
                if (c == null) return reply(202, "unknown course", new JsonArray());
                JsonArray out = new JsonArray();
                if (c.has("equipment")) {
                    for (JsonElement e : c.getAsJsonArray("equipment")) {
                        out.add(obj("title", s(e, "title"), "img_src", BASE + s(e, "img")));
                    }
                }
                return ok(out);
            }
            case "getCourseData": {
                JsonObject u = findUser(p(f, "email"));
                JsonObject c = byKey(list("courses"), "titleId", p(f, "idcourses"));
                if (u == null || c == null || !owns(u, c)) return err(202, "course not available");
                return ok(new JsonPrimitive(BASE + "course/" + s(c, "titleId") + ".html"));
            }
            case "retrieveMyMaterials": {
                JsonObject u = findUser(p(f, "email"));
                JsonArray out = new JsonArray();
                if (u == null) return reply(202, "unknown user", out);
                for (JsonElement c : list("courses")) {
                    if (!owns(u, c.getAsJsonObject())) continue;
                    for (JsonElement m : c.getAsJsonObject().getAsJsonArray("materials")) {
                        out.add(obj("name", s(m, "name"), "link", BASE + "materials/" + s(m, "file") + ".html"));
                    }
                }
                return ok(out);
            }
            case "getOffSiteCourseList": return page(list("offsite"), f, c -> obj("id", s(c, "id"), "title", s(c, "title"), "photo", s(c, "photo")));
            case "getSingleOffSiteCourse": {
                JsonObject c = byKey(list("offsite"), "id", p(f, "courseId"));
                if (c == null) return err(202, "unknown course");
                return ok(obj("price", s(c, "price"), "photo", s(c, "photo"), "title", s(c, "title"),
                        "description", s(c, "description"), "fromDate", s(c, "fromDate"), "toDate", s(c, "toDate"),
                        "location", s(c, "location"), "availability", s(c, "availability"), "videoUrl", s(c, "videoUrl")));
            }
            case "reserveASpot": return reserveASpot(f);
            case "contactRequest": {
                if (p(f, "email").isEmpty() || p(f, "subject").isEmpty() || p(f, "message").isEmpty()) return err(202, "missing field");
                messages.add(obj("email", p(f, "email"), "subject", p(f, "subject"), "message", p(f, "message")));
                return ok(new JsonPrimitive(""));
            }
            case "AddOrderToUser": {
                JsonObject u = findUser(p(f, "email"));
                if (u == null) return err(202, "unknown user");
                JsonArray ids = new JsonArray();
                try {
                    for (String id : p(f, "orders").split("\\|")) ids.add(Long.parseLong(id.trim()));
                } catch (NumberFormatException e) {
                    return err(202, "invalid orders");
                }
                JsonArray orders = u.getAsJsonArray("orders");
                for (JsonElement id : ids) if (!orders.contains(id)) orders.add(id);
                return ok(new JsonPrimitive(""));
            }
            case "retrieveMyInfo": {
                JsonObject u = findUser(p(f, "email"));
                JsonArray out = new JsonArray();
                if (u == null) return reply(202, "unknown user", out);
                for (JsonElement c : list("courses")) if (owns(u, c.getAsJsonObject())) out.add(s(c, "id"));
                return ok(out);
            }
            default: return err(202, "unknown request");
        }
    }

    private static JsonObject registerUser(Map<String, String> f) {
        String name = p(f, "username"), email = p(f, "email");
        // Empty means "" only: the app's Google sign-in sends a last name of " ".
        if (name.isEmpty() || email.isEmpty() || !email.contains("@") || p(f, "firstname").isEmpty()
                || p(f, "lastname").isEmpty() || p(f, "pass").isEmpty()) return err(202, "missing or invalid field");
        if (findUser(name) != null) return err(203, "user name already used");
        if (findUser(email) != null) return err(204, "e-mail already used");
        JsonObject u = obj("username", name, "email", email, "pass", p(f, "pass"),
                "firstname", p(f, "firstname"), "lastname", p(f, "lastname"));
        u.add("orders", new JsonArray());
        list("users").add(u);
        return ok(userInfo(u));
    }

    private static JsonObject reserveASpot(Map<String, String> f) {
        for (String k : new String[]{"name", "email", "phone", "number", "courseId"}) {
            if (p(f, k).isEmpty()) return err(202, "missing field " + k);
        }
        int n;
        try {
            n = Integer.parseInt(p(f, "number"));
        } catch (NumberFormatException e) {
            return err(202, "invalid number");
        }
        JsonObject c = byKey(list("offsite"), "id", p(f, "courseId"));
        if (n <= 0 || c == null) return err(202, "invalid number or course");
        int left = c.get("availability").getAsInt();
        if (left < n) return err(202, "not enough spots");
        c.addProperty("availability", left - n);
        reservations.add(obj("name", p(f, "name"), "email", p(f, "email"), "phone", p(f, "phone"),
                "number", p(f, "number"), "courseId", p(f, "courseId")));
        return ok(new JsonPrimitive(""));
    }

    private static JsonObject page(JsonArray all, Map<String, String> f, java.util.function.Function<JsonObject, JsonObject> row) {
        int page;
        try {
            page = Integer.parseInt(p(f, "pageNum"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        JsonArray out = new JsonArray();
        if (page < 1) return reply(202, "invalid page", out);
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, all.size()); i++) {
            out.add(row.apply(all.get(i).getAsJsonObject()));
        }
        return ok(out);
    }

    // ---- shop.json and pages ----

    private static JsonObject shop() {
        JsonObject src = data.getAsJsonObject("shop");
        JsonObject shop = obj("name", s(src, "name"), "currency", s(src, "currency"), "tax_rate", s(src, "tax_rate"));
        JsonArray products = new JsonArray();
        for (JsonElement e : list("courses")) {
            JsonObject c = e.getAsJsonObject();
            String price = s(c, "discountFlag").equals("1") ? s(c, "discountPrice") : s(c, "price");
            products.add(product(c.get("product").getAsLong(), s(c, "title"), s(c, "titleId"), s(c, "description"), s(c, "img"), price, false));
        }
        for (JsonElement e : src.getAsJsonArray("equipment")) {
            JsonObject p = e.getAsJsonObject();
            products.add(product(p.get("id").getAsLong(), s(p, "title"), s(p, "handle"), s(p, "body_html"), s(p, "img"), s(p, "price"), true));
        }
        shop.add("products", products);
        shop.add("shipping_rates", src.get("shipping_rates").deepCopy());
        shop.add("discount_codes", src.get("discount_codes").deepCopy());
        return shop;
    }

    // One variant per product, its id the product id + 1000.
    private static JsonObject product(long id, String title, String handle, String body, String img, String price, boolean ship) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("title", title);
        p.addProperty("handle", handle);
        p.addProperty("body_html", body);
        JsonArray images = new JsonArray();
        if (!img.isEmpty()) images.add(obj("src", BASE + img + "?v=1"));
        p.add("images", images);
        JsonObject v = new JsonObject();
        v.addProperty("id", id + 1000);
        v.addProperty("title", "Default");
        v.addProperty("price", price);
        v.addProperty("requires_shipping", ship);
        JsonArray variants = new JsonArray();
        variants.add(v);
        p.add("variants", variants);
        return p;
    }

    // "course/<titleId>" or "materials/<file>"; null when there is no such page.
    private static String htmlPage(String name) {
        for (JsonElement e : list("courses")) {
            JsonObject c = e.getAsJsonObject();
            if (name.equals("course/" + s(c, "titleId"))) return html(s(c, "title"), s(c, "content"));
            for (JsonElement m : c.getAsJsonArray("materials")) {
                if (name.equals("materials/" + s(m, "file"))) return html(s(m, "name"), "<p>" + s(m, "text") + "</p>");
            }
        }
        return null;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    // ---- helpers ----

    private static JsonObject reply(int code, String message, JsonElement d) {
        JsonObject o = new JsonObject();
        o.addProperty("status", code == 200 ? "success" : "error");
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", d);
        return o;
    }

    private static JsonObject ok(JsonElement d) {
        return reply(200, "ok", d);
    }

    private static JsonObject err(int code, String message) {
        return reply(code, message, new JsonPrimitive(""));
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static String p(Map<String, String> f, String k) {
        return f.getOrDefault(k, "");
    }

    private static String s(JsonElement o, String k) {
        JsonElement v = o.getAsJsonObject().get(k);
        return v == null ? "" : v.getAsString();
    }

    private static JsonArray list(String k) {
        return data.getAsJsonArray(k);
    }

    private static JsonObject byKey(JsonArray a, String k, String value) {
        for (JsonElement e : a) if (s(e, k).equals(value)) return e.getAsJsonObject();
        return null;
    }

    // A user is found by user name or e-mail (case-insensitive).
    private static JsonObject findUser(String key) {
        if (key.isEmpty()) return null;
        for (JsonElement e : list("users")) {
            if (s(e, "username").equalsIgnoreCase(key) || s(e, "email").equalsIgnoreCase(key)) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean owns(JsonObject user, JsonObject course) {
        return user.getAsJsonArray("orders").contains(new JsonPrimitive(course.get("product").getAsLong()));
    }

    private static String imgUrl(JsonObject c) {
        return s(c, "img").isEmpty() ? "nessuna" : BASE + s(c, "img");
    }

    private static JsonObject userInfo(JsonObject u) {
        return obj("username", s(u, "username"), "email", s(u, "email"), "firstname", s(u, "firstname"), "lastname", s(u, "lastname"));
    }
}
