// Stand-in for the app's sync server (see the class comment below): an in-memory HTTP server on 127.0.0.1.
package com.server.auditor.ssh.client.restclient;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the sync server the app reaches through RequestGetter.HOST (the maker's server
 * can't be had). A small in-memory HTTP server on 127.0.0.1 speaking the app's /api/v1/ calls:
 * accounts with their 8-byte salts and api keys, each account's encrypted SSH keys, hosts and
 * port-forwarding rules stored verbatim, paged lists with meta.next, 201 with Location, 401 without
 * a valid ApiKey. pro_mode is false unless the account carries a subscription record, which only
 * addSubscription (a test's own call) makes.
 * Run: java -cp gson.jar SyncServerStandIn.java PORT, or new SyncServerStandIn(port).start().
 */
public class SyncServerStandIn implements HttpHandler {

    private static final String API = "/api/v1/";
    private static final Pattern ITEM = Pattern.compile(API + "terminal/(ssh_key|connection|pf_rules)/(?:(\\d+)/)?");
    private static final Gson GSON = new Gson();
    private static final Map<String, List<String>> FIELDS = new HashMap<>();
    /** resource -> {field, resource it refers to}, listed as {"id", "resource_uri"} objects. */
    private static final Map<String, String[]> REFS = new HashMap<>();

    static {
        FIELDS.put("ssh_key", Arrays.asList("label", "passphrase", "private_key", "public_key"));
        FIELDS.put("connection", Arrays.asList("label", "hostname", "port", "ssh_username", "ssh_password",
                "color_scheme", "is_favorite", "ssh_key"));
        FIELDS.put("pf_rules", Arrays.asList("hostname", "pf_type", "local_port", "remote_port", "bound_address",
                "auto_forwarding", "server"));
        REFS.put("connection", new String[]{"ssh_key", "ssh_key"});
        REFS.put("pf_rules", new String[]{"server", "connection"});
    }

    private static class Account {
        int id;
        String password, salt, hmacSalt, key, colorScheme;
        Long validUntil;
        final Map<String, TreeMap<Integer, JsonObject>> items = new HashMap<>();

        TreeMap<Integer, JsonObject> items(String resource) {
            return items.computeIfAbsent(resource, r -> new TreeMap<>());
        }
    }

    private final HttpServer mServer;
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mLastId;

    public SyncServerStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        SyncServerStandIn server = new SyncServerStandIn(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Sync server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The server-side subscription record of an account; pro_mode is true while it is valid. */
    public synchronized void addSubscription(String username, long validUntilMillis) {
        mAccounts.get(username).validUntil = validUntilMillis;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        } catch (RuntimeException e) {
            send(ex, 400, json("error", e.toString()), null);
        }
        ex.close();
    }

    private void route(HttpExchange ex, String call) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        switch (call) {
            case "POST " + API + "user/":
                register(ex, body(ex));
                return;
            case "GET " + API + "check_username/":
                send(ex, 200, json("result", !mAccounts.containsKey(query(ex).get("username"))), null);
                return;
            case "GET " + API + "token/auth/":
                String[] basic = auth != null && auth.startsWith("Basic ")
                        ? split(new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8)) : null;
                Account user = basic == null ? null : mAccounts.get(basic[0]);
                if (user == null || !user.password.equals(basic[1])) {
                    send(ex, 401, json("error", "Wrong username or password"), null);
                } else {
                    send(ex, 200, json("key", user.key, "salt", user.salt, "hmac_salt", user.hmacSalt), null);
                }
                return;
        }
        String[] apiKey = auth != null && auth.startsWith("ApiKey ") ? split(auth.substring(7)) : null;
        Account account = apiKey == null ? null : mAccounts.get(apiKey[0]);
        if (account == null || !account.key.equals(apiKey[1])) {
            send(ex, 401, json("error", "Unauthorized"), null);
            return;
        }
        boolean paid = account.validUntil != null && account.validUntil > System.currentTimeMillis();
        switch (call) {
            case "GET " + API + "account/profile/":
                send(ex, 200, json("id", account.id, "pro_mode", paid), null);
                return;
            case "GET " + API + "last_subscription/":
                if (account.validUntil == null) {
                    send(ex, 404, json("error", "No subscription"), null);
                    return;
                }
                send(ex, 200, json("valid_until", date(account.validUntil), "now", date(System.currentTimeMillis())), null);
                return;
            case "GET " + API + "crypto/regenerate/":
                // Only handed out; the account keeps its salts until the password change sends them back.
                send(ex, 200, json("salt", salt(), "hmac_salt", salt()), null);
                return;
            case "POST " + API + "user_change_password/":
                changePassword(ex, account, body(ex));
                return;
            case "GET " + API + "setting/mobile/":
                send(ex, 200, json("color_scheme", account.colorScheme), null);
                return;
            case "PUT " + API + "setting/mobile/":
                account.colorScheme = string(body(ex), "color_scheme");
                send(ex, 204, null, null);
                return;
        }
        Matcher item = ITEM.matcher(ex.getRequestURI().getPath());
        if (!item.matches()) {
            send(ex, 404, json("error", "Not found"), null);
            return;
        }
        String resource = item.group(1);
        TreeMap<Integer, JsonObject> items = account.items(resource);
        Integer id = item.group(2) == null ? null : Integer.valueOf(item.group(2));
        JsonObject stored = id == null ? null : items.get(id);
        String method = ex.getRequestMethod();
        if (id == null && method.equals("GET")) {
            list(ex, resource, items);
        } else if (!method.equals(id == null ? "POST" : "PUT") && !(id != null && method.equals("DELETE"))) {
            send(ex, 405, json("error", "Method not allowed"), null);
        } else if (id != null && stored == null) {
            send(ex, 404, json("error", "Not found"), null);
        } else if (method.equals("DELETE")) {
            items.remove(id);
            // Rules go with their host; hosts lose a deleted key.
            int deleted = id;
            if (resource.equals("connection")) {
                account.items("pf_rules").values().removeIf(rule -> refersTo(rule, "server", deleted));
            }
            for (JsonObject host : account.items("connection").values()) {
                if (resource.equals("ssh_key") && refersTo(host, "ssh_key", deleted)) {
                    host.add("ssh_key", JsonNull.INSTANCE);
                }
            }
            send(ex, 204, null, null);
        } else {
            JsonObject body = body(ex);
            if (!refersToOwn(account, resource, body)) {
                send(ex, 400, json("error_message", "Unknown " + REFS.get(resource)[0]), null);
                return;
            }
            if (id == null) {
                id = ++mLastId;
                stored = new JsonObject();
                stored.addProperty("id", id);
                stored.addProperty("resource_uri", uri(resource, id));
                stored.addProperty("created_at", date(System.currentTimeMillis()));
                items.put(id, stored);
            }
            copyFields(resource, body, stored);
            boolean created = item.group(2) == null;
            send(ex, created ? 201 : 204, created ? render(resource, stored) : null, created ? uri(resource, id) : null);
        }
    }

    private void register(HttpExchange ex, JsonObject body) throws IOException {
        String username = string(body, "username");
        String password = string(body, "password1");
        JsonObject errors = new JsonObject();
        if (username == null || username.isEmpty() || mAccounts.containsKey(username)) {
            errors.add("username", GSON.toJsonTree(Arrays.asList(username == null || username.isEmpty()
                    ? "This field is required." : "This email already used")));
        }
        if (password == null || password.isEmpty() || !password.equals(string(body, "password2"))) {
            errors.add("password2", GSON.toJsonTree(Arrays.asList("Passwords don't match")));
        }
        if (errors.size() > 0) {
            send(ex, 400, json("user", errors), null);
            return;
        }
        Account account = new Account();
        account.id = ++mLastId;
        account.password = password;
        account.salt = salt();
        account.hmacSalt = salt();
        byte[] key = new byte[20];
        mRandom.nextBytes(key);
        account.key = String.format("%040x", new BigInteger(1, key));
        mAccounts.put(username, account);
        send(ex, 201, new JsonObject(), API + "user/" + account.id + "/");
    }

    /** Checks the old password, then stores the new one, the new salts and every re-encrypted object. */
    private void changePassword(HttpExchange ex, Account account, JsonObject body) throws IOException {
        if (!account.password.equals(string(body, "old_password"))) {
            send(ex, 400, json("error", "Wrong old password"), null);
            return;
        }
        JsonArray objects = body.has("objects") ? body.getAsJsonArray("objects") : new JsonArray();
        for (JsonElement element : objects) {
            JsonObject object = element.getAsJsonObject();
            Matcher item = ITEM.matcher(String.valueOf(string(object, "resource_uri")));
            JsonObject stored = item.matches() && item.group(2) != null
                    ? account.items(item.group(1)).get(Integer.valueOf(item.group(2))) : null;
            if (stored != null) {
                copyFields(item.group(1), object, stored);
            }
        }
        account.password = string(body, "new_password");
        account.salt = string(body, "salt");
        account.hmacSalt = string(body, "hmac_salt");
        send(ex, 201, new JsonObject(), null);
    }

    private static void list(HttpExchange ex, String resource, TreeMap<Integer, JsonObject> items) throws IOException {
        Map<String, String> query = query(ex);
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        JsonArray objects = new JsonArray();
        items.values().stream().skip(offset).limit(limit).forEach(stored -> objects.add(render(resource, stored)));
        String next = offset + limit < items.size()
                ? String.format("%s?limit=%d&offset=%d", uri(resource, null), limit, offset + limit) : null;
        send(ex, 200, json("meta", json("limit", limit, "offset", offset, "total_count", items.size(), "next", next),
                "objects", objects), null);
    }

    private static void copyFields(String resource, JsonObject from, JsonObject to) {
        for (String field : FIELDS.get(resource)) {
            to.add(field, from.has(field) ? from.get(field) : JsonNull.INSTANCE);
        }
        to.addProperty("updated_at", date(System.currentTimeMillis()));
    }

    /** A host's key (or none) and a rule's host must be objects of the same account. */
    private static boolean refersToOwn(Account account, String resource, JsonObject body) {
        String[] ref = REFS.get(resource);
        if (ref == null) {
            return true;
        }
        JsonElement id = body.get(ref[0]);
        if (id == null || id.isJsonNull()) {
            return resource.equals("connection");
        }
        return account.items(ref[1]).containsKey(id.getAsInt());
    }

    private static boolean refersTo(JsonObject stored, String field, int id) {
        return stored.get(field).isJsonPrimitive() && stored.get(field).getAsInt() == id;
    }

    private static JsonObject render(String resource, JsonObject stored) {
        JsonObject listed = stored.deepCopy();
        String[] ref = REFS.get(resource);
        if (ref != null && listed.get(ref[0]).isJsonPrimitive()) {
            int id = listed.get(ref[0]).getAsInt();
            listed.add(ref[0], json("id", id, "resource_uri", uri(ref[1], id)));
        }
        return listed;
    }

    private static String uri(String resource, Integer id) {
        return API + "terminal/" + resource + "/" + (id == null ? "" : id + "/");
    }

    private static String date(long millis) {
        return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private String salt() {
        byte[] salt = new byte[8];
        mRandom.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    /** An object of name, value pairs. */
    private static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    /** "name:secret" at its last colon. */
    private static String[] split(String credentials) {
        int colon = credentials.lastIndexOf(':');
        return colon < 0 ? null : new String[]{credentials.substring(0, colon), credentials.substring(colon + 1)};
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The app sends its bodies as UTF-8 JSON. */
    private static JsonObject body(HttpExchange ex) {
        return JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange ex, int code, JsonObject body, String location) throws IOException {
        if (location != null) {
            ex.getResponseHeaders().set("Location", location);
        }
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
