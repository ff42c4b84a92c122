/*
 * Stand-in for the shop's API server, which can't be had here. It answers only the paths the
 * app's models call (apiUrl, userApiUrl and quotationApiUrl), from the shop's data in shop.json
 * beside this file, and keeps users, sessions, addresses, attentions and point history in memory as
 * the calls make them. It reads its port and keys from the app's own settings
 * (src/main/res/values/settings.xml). Run it from the project root.
 */
package shopapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShopApiServer {
    static final String DIR = "stubs/api/shopapi/";
    static final String SETTINGS = "src/main/res/values/settings.xml";
    static final Gson STRICT_JSON = new GsonBuilder().setStrictness(Strictness.STRICT).create();
    static final Set<String> PROFILE_KEYS = Set.of("name", "lastname", "telephone", "email", "password",
            "fb_id", "type", "device_token", "sex", "dob");

    /** An error the reply carries as {"status":0,"code":...,"message":...}. */
    static class ApiException extends Exception {
        final String code;

        ApiException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Account {
        JsonObject data = new JsonObject();
        String passwordHash;
        Set<String> usedCodes = new HashSet<>();
        List<JsonObject> history = new ArrayList<>();
        List<JsonObject> addresses = new ArrayList<>();
        List<JsonObject> attentions = new ArrayList<>();
        int totalOrder;
    }

    final Map<String, String> settings = new HashMap<>();
    final JsonObject shop;
    final int pageSize;
    final URI api;
    final String imageBase;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    int nextId = 1;
    HttpServer server;

    public ShopApiServer() throws Exception {
        NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(SETTINGS)).getElementsByTagName("string");
        for (int i = 0; i < strings.getLength(); i++) {
            Element e = (Element) strings.item(i);
            settings.put(e.getAttribute("name"), e.getTextContent());
        }
        shop = JsonParser.parseString(Files.readString(Paths.get(DIR + "shop.json"))).getAsJsonObject();
        pageSize = shop.get("page_size").getAsInt();
        api = URI.create(settings.get("api_url"));
        imageBase = "http://" + api.getHost() + ":" + api.getPort() + "/img/";
    }

    /** Starts serving on the host and port of the app's api_url. */
    public ShopApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ShopApiServer stub = new ShopApiServer().start();
        System.out.println("Stub API serving " + stub.settings.get("api_url").replace("/api", "") + " (Ctrl-C stops it)");
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/img/")) {
            send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(DIR + "image.png")));
            return;
        }
        JsonObject reply = new JsonObject();
        try {
            if (!settings.get("api_authorization").equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new ApiException("403", "Not authorized");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            form.putAll(parseForm(body));
            JsonElement data = answer(path, form, exchange.getRequestHeaders().getFirst("Token"));
            if (data == null) {
                send(exchange, 404, "text/plain", "No such path".getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply.addProperty("status", 1);
            reply.add("data", data);
        } catch (ApiException e) {
            reply.addProperty("status", 0);
            reply.addProperty("code", e.code);
            reply.addProperty("message", e.getMessage());
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return form;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /** The reply's data for a path, or null for a path the API doesn't have. */
    JsonElement answer(String path, Map<String, String> form, String token) throws ApiException {
        switch (path) {
            case "/api/pointItemCategoryByIDs": {
                if (!form.containsKey("ids[0]")) throw new ApiException("400", "No category was given");
                JsonArray found = new JsonArray();
                for (int i = 0; form.containsKey("ids[" + i + "]"); i++) {
                    JsonObject category = findOrNull("point_item_categories", "id", form.get("ids[" + i + "]"));
                    if (category != null) found.add(category);
                }
                return found;
            }
            case "/api/pointItemCategoryByUUID":
                return find("point_item_categories", "uuid", form.get("category"));
            case "/api/pointItem":
                return filter("point_items", p -> p.get("category").getAsString().equals(form.get("category")));
            case "/api/pointItemByID":
                return find("point_items", "id", form.get("point_item"));
            case "/api/posterByID":
                return find("posters", "id", form.get("poster"));
            case "/api/product":
                return page(filter("products", p -> p.get("category").getAsString().equals(form.get("category"))), form);
            case "/api/bestSellerProduct":
                return page(filter("products", p -> p.get("best_seller").getAsBoolean()), form);
            case "/api/newArrivalProduct":
                return page(filter("products", p -> p.get("new_arrival").getAsBoolean()), form);
            case "/api/recommendProduct":
                return page(filter("products", p -> p.get("recommended").getAsBoolean()), form);
            case "/api/searchProduct": {
                String query = form.getOrDefault("search", "").toLowerCase();
                return page(filter("products", p -> p.get("name").getAsString().toLowerCase().contains(query)
                        || p.get("detail").getAsString().toLowerCase().contains(query)), form);
            }
            case "/api/productByID":
                return find("products", "id", form.get("product"));
            case "/api/scanToGetInformation":
                return find("products", "code", form.get("qrcode_content"));
            case "/user/registerCustomField":
                return register(form);
            case "/user/login": {
                Account account = accounts.get(form.get("email"));
                if (account == null || account.passwordHash == null || !account.passwordHash.equals(form.get("password"))) {
                    throw new ApiException("400", "Wrong email or password");
                }
                return openSession(account);
            }
            case "/user/userLoginWithFacebook":
                return loginWithFacebook(form);
            case "/user/forgotPassword":
                if (!accounts.containsKey(form.get("email"))) throw new ApiException("404", "No account has that email");
                JsonObject sent = new JsonObject();
                sent.addProperty("email", form.get("email"));
                return sent;
            default:
                return sessionCall(path, form, session(token), token);
        }
    }

    JsonElement sessionCall(String path, Map<String, String> form, Account account, String token) throws ApiException {
        switch (path) {
            case "/user/editProfileCustomField":
                setProfile(account, form);
                return userData(account, token);
            case "/user/getUserInfo": {
                JsonObject data = userData(account, token);
                data.addProperty("total_order", account.totalOrder);
                return data;
            }
            case "/user/changePassword":
                if (!hash(form.get("old_password")).equals(account.passwordHash)) throw new ApiException("400", "The old password is wrong");
                if (form.get("new_password").isEmpty() || !form.get("new_password").equals(form.get("conf_password"))) {
                    throw new ApiException("400", "The new password and its confirmation differ");
                }
                account.passwordHash = hash(form.get("new_password"));
                return userData(account, token);
            case "/user/logout":
                sessions.remove(token);
                return new JsonObject();
            case "/user/getPoint": {
                String code = form.get("code");
                if (!shop.getAsJsonObject("collect_codes").has(code)) throw new ApiException("404", "Unknown code");
                if (!account.usedCodes.add(code)) throw new ApiException("400", "This code was used already");
                addPoints(account, shop.getAsJsonObject("collect_codes").get(code).getAsInt(), "Collected with code " + code);
                return userData(account, token);
            }
            case "/user/redeemPoint": {
                if (!shop.get("shop_pin").getAsString().equals(form.get("code"))) throw new ApiException("400", "Wrong shop PIN");
                JsonObject item = find("point_items", "id", form.get("point_item"));
                int cost = item.get("point").getAsInt();
                if (account.data.get("point").getAsInt() < cost) throw new ApiException("400", "Not enough points");
                addPoints(account, -cost, "Redeemed " + item.get("name").getAsString());
                return userData(account, token);
            }
            case "/user/getPointHistory": {
                JsonArray history = new JsonArray();
                for (int i = account.history.size() - 1; i >= 0; i--) history.add(account.history.get(i));
                return page(history, form);
            }
            case "/quotation/getUserAddress":
                return list(account.addresses);
            case "/quotation/addUserAddress":
                return add(account.addresses, form, "name", "email", "telephone", "address", "latitude", "longitude");
            case "/quotation/deleteUserAddress":
                return delete(account.addresses, form.get("user_address"));
            case "/quotation/getUserAttentionList":
                return list(account.attentions);
            case "/quotation/addUserAttention":
                return add(account.attentions, form, "name", "email", "telephone", "address", "tax_id");
            case "/quotation/deleteUserAttention":
                return delete(account.attentions, form.get("user_quotation_attention"));
            default:
                return null;
        }
    }

    Account session(String token) throws ApiException {
        Account account = token == null ? null : sessions.get(token);
        if (account == null) throw new ApiException(settings.get("session_error_code"), "Session timeout! Please re-login again");
        return account;
    }

    String hash(String password) {
        return DigestUtils.md5Hex(password.concat(settings.get("password_salt")));
    }

    JsonObject register(Map<String, String> form) throws ApiException {
        String email = form.getOrDefault("email", "");
        if (email.isEmpty() || accounts.containsKey(email)) throw new ApiException("400", "That email can't be registered");
        Account account = newAccount(email, form.getOrDefault("fb_id", ""));
        account.passwordHash = hash(form.getOrDefault("password", ""));
        setProfile(account, form);
        return openSession(account);
    }

    JsonObject loginWithFacebook(Map<String, String> form) throws ApiException {
        String fbId = form.getOrDefault("fb_id", "");
        if (fbId.isEmpty()) throw new ApiException("400", "No Facebook id was given");
        for (Account account : accounts.values()) {
            if (account.data.get("fb_id").getAsString().equals(fbId)) return openSession(account);
        }
        if (accounts.containsKey(form.get("email"))) throw new ApiException("400", "That email belongs to another account");
        Account account = newAccount(form.get("email"), fbId);
        setProfile(account, form);
        return openSession(account);
    }

    Account newAccount(String email, String fbId) {
        Account account = new Account();
        int id = nextId++;
        account.data.addProperty("id", id);
        account.data.addProperty("code", String.format("U%06d", id));
        account.data.addProperty("uuid", UUID.randomUUID().toString());
        account.data.addProperty("email", email);
        account.data.addProperty("fb_id", fbId);
        account.data.addProperty("point", 0);
        account.data.addProperty("status", 1);
        account.data.addProperty("shop", 1);
        account.data.addProperty("created", now());
        account.data.add("image", null);
        account.data.addProperty("fields", "{}");
        accounts.put(email, account);
        return account;
    }

    /** The profile fields of a form; every other field is a custom field, kept in "fields". */
    static void setProfile(Account account, Map<String, String> form) {
        JsonObject fields = JsonParser.parseString(account.data.get("fields").getAsString()).getAsJsonObject();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            String key = entry.getKey();
            if (key.equals("name") || key.equals("lastname") || key.equals("telephone") || key.equals("dob")) {
                account.data.addProperty(key, entry.getValue());
            } else if (key.equals("sex")) {
                account.data.addProperty(key, Integer.parseInt(entry.getValue()));
            } else if (!PROFILE_KEYS.contains(key)) {
                String value = entry.getValue();
                JsonElement element = new JsonPrimitive(value);
                if (value.startsWith("[")) {
                    try {
                        element = STRICT_JSON.fromJson(value, JsonArray.class);
                    } catch (JsonParseException e) {
                        // not a JSON array: the value stays text
                    }
                }
                fields.add(key, element);
            }
        }
        account.data.addProperty("fields", fields.toString());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    JsonObject openSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        account.data.addProperty("last_login", now());
        return userData(account, token);
    }

    static JsonObject userData(Account account, String token) {
        JsonObject data = account.data.deepCopy();
        JsonObject session = new JsonObject();
        session.addProperty("session_token", token);
        data.add("session", session);
        return data;
    }

    void addPoints(Account account, int points, String detail) {
        account.data.addProperty("point", account.data.get("point").getAsInt() + points);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextId++);
        entry.addProperty("point", points);
        entry.addProperty("detail", detail);
        entry.addProperty("created", now());
        account.history.add(entry);
    }

    JsonArray add(List<JsonObject> list, Map<String, String> form, String... keys) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextId++);
        for (String key : keys) entry.addProperty(key, form.getOrDefault(key, ""));
        list.add(entry);
        return list(list);
    }

    static JsonArray delete(List<JsonObject> list, String id) throws ApiException {
        if (!list.removeIf(entry -> entry.get("id").getAsString().equals(id))) throw new ApiException("404", "No such entry");
        return list(list);
    }

    static JsonArray list(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    /** The given page (from 1) of a list, in pages of the data's page_size. */
    JsonArray page(JsonArray all, Map<String, String> form) {
        int page = Math.max(1, Integer.parseInt(form.getOrDefault("page", "1")));
        JsonArray part = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(all.size(), page * pageSize); i++) part.add(all.get(i));
        return part;
    }

    JsonArray filter(String table, Predicate<JsonObject> keep) {
        JsonArray found = new JsonArray();
        for (JsonElement row : shop.getAsJsonArray(table)) {
            if (keep.test(row.getAsJsonObject())) found.add(withImages(row.getAsJsonObject()));
        }
        return found;
    }

    JsonObject findOrNull(String table, String key, String value) {
        JsonArray found = filter(table, row -> row.get(key).getAsString().equals(value));
        return found.isEmpty() ? null : found.get(0).getAsJsonObject();
    }

    JsonObject find(String table, String key, String value) throws ApiException {
        JsonObject row = findOrNull(table, key, value);
        if (row == null) throw new ApiException("404", "Nothing was found for " + value);
        return row;
    }

    /** A copy of a row whose image names become image objects {s, m, l, o} served by this stub. */
    JsonObject withImages(JsonObject row) {
        JsonObject copy = row.deepCopy();
        if (copy.has("image") && !copy.get("image").isJsonNull()) {
            copy.add("image", image(copy.get("image").getAsString()));
        }
        if (copy.has("gallery")) {
            JsonArray gallery = new JsonArray();
            for (JsonElement name : copy.getAsJsonArray("gallery")) {
                JsonObject item = new JsonObject();
                item.add("image", image(name.getAsString()));
                gallery.add(item);
            }
            copy.add("gallery", gallery);
        }
        return copy;
    }

    JsonObject image(String name) {
        JsonObject image = new JsonObject();
        for (String size : new String[]{"s", "m", "l", "o"}) image.addProperty(size, imageBase + name + "_" + size + ".png");
        return image;
    }
}
