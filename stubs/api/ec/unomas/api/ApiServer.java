package ec.unomas.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in of the app's REST API. Keeps its records in memory, starting from seed.tsv, stores what
 * each write sends and answers each read from what it holds, in the shape routes.tsv gives for the
 * path (the keys the calling screen reads). Uploaded files are served back under /s3/. Card and
 * PayPal charges are a billing service, not rebuilt here: each is declined.
 */
public final class ApiServer {

    private static final Map<Integer, ApiServer> RUNNING = new HashMap<>();
    private static final Set<String> INSERT = Set.of("store", "add", "create", "send", "register", "apply",
            "join", "request", "comprar", "participar", "subscribe", "post", "report", "share", "reportar");
    private static final Set<String> UPDATE = Set.of("update", "edit", "toggle", "confirm", "accept", "archive",
            "restore", "activate", "deactivate", "suspend", "cancel", "readed", "read", "valid", "public", "name",
            "take", "verify", "deliver", "activar", "renovar", "cerrar", "bloquear", "desbloquear", "allow", "ban");
    private static final Set<String> DELETE = Set.of("destroy", "delete", "remove", "unregister", "leave");
    private static final Set<String> NOT_DATA = Set.of("token", "auth_token", "lang", "app", "limit", "skip",
            "offset", "page", "platform", "version", "device_name", "type", "tipo", "moneda");

    /** The answer of every card or PayPal charge: billing is a service not rebuilt here, so nothing is ever paid. */
    private static final String DECLINED = "Pago rechazado: el cobro no fue autorizado";

    /** Reads that answer from the table another path writes. */
    private static final Map<String, String> SAME_TABLE = Map.ofEntries(
            Map.entry("chat/messages/list", "chat/message"), Map.entry("chat/load", "chat/message"),
            Map.entry("chat/inbox", "chat"),
            Map.entry("friends/suggestions", "users"), Map.entry("search", "users"),
            Map.entry("search/suggestions", "users"), Map.entry("newsfeed/likies", "newsfeed/like"),
            Map.entry("topics/message/list", "topics/message"), Map.entry("permission/employees", "employees"), Map.entry("employees/archives", "employees"), Map.entry("support/departments", "departments"));
    /** Values of type/tipo that say whose rows a list shows (or all), not the rows' own type. */
    private static final Set<String> OWNER_KINDS = Set.of("user", "biz", "all");
    /** Reads whose screen takes the path's own record under another name (a facturacion's "factura"). */
    private static final Map<String, String> OWN_OBJECT = Map.of("network/facturacion", "factura");
    /** Writes that store in another table than their path names. */
    private static final Map<String, String> WRITE_TABLE = Map.of("banks", "banks/accounts");
    /** Tables whose rows only their own user (or the user they are addressed to) may read. */
    private static final Set<String> PERSONAL = Set.of("friends", "followers", "follow", "chat",
            "notifications", "wallet/transactions", "pedidos", "shipping_addresses", "credit_cards/list", "wishlist",
            "albums", "devices", "banks/accounts", "pins", "support/tickets", "tickets", "courses/my", "topics/my",
            "mybusinesses", "uploads", "emergency/contacts", "acciones", "network/herederos", "inversiones/order");
    private static final Set<String> NUMERIC = Set.of("count", "total", "amount", "price", "balance", "saldo",
            "monto", "valor", "lat", "lng", "rank", "stars", "cantidad", "likes", "comments", "shares", "views",
            "puntos", "precio", "costo", "stock", "edad", "age", "duration", "followers", "following", "unread",
            "distance", "tarifa", "comision", "porcentaje", "percent", "points", "readed", "verified", "valid",
            "importe", "descuento", "km", "likies", "seguidores", "amigos", "nuevos", "cartillas", "pendientes");

    private final HttpServer http;
    private final int port;
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, String[]> routes = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** The device_id each token was signed in from. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1000;

    private ApiServer(int port) throws IOException {
        this.port = port;
        loadSeed();
        loadRoutes();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts the server on the port, or returns the one already running there. */
    public static synchronized ApiServer start(int port) {
        ApiServer running = RUNNING.get(port);
        if (running != null) return running;
        try {
            running = new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo iniciar la API en el puerto " + port, e);
        }
        RUNNING.put(port, running);
        return running;
    }

    public void stop() {
        synchronized (ApiServer.class) {
            RUNNING.remove(port);
        }
        http.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("API en http://localhost:" + port + "/");
        Thread.currentThread().join();
    }

    /** Forgets every write, token, code, file and request: the server holds its seed again. */
    public synchronized void reset() {
        tables.clear();
        tokens.clear();
        sessions.clear();
        codes.clear();
        files.clear();
        received.clear();
        try {
            loadSeed();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The form parameters of each request received on the path (without the leading slash). */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /** The last code sent to a phone (SMS), an e-mail (reset password), "device:" + user id or "mail:" + user id (support). */
    public synchronized String code(String key) {
        return codes.get(key);
    }

    /** The records of a table ("users", "newsfeed", ...), live. */
    public synchronized List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds an activated user with a phone and a known device, as signup and activation would leave it. */
    public synchronized Map<String, Object> addUser(String username, String password, String phone, String deviceId) {
        Map<String, String> p = new HashMap<>();
        p.put("username", username);
        p.put("password", password);
        p.put("email", username + "@correo.ec");
        p.put("first_name", username);
        p.put("last_name", "Prueba");
        p.put("country_id", "1");
        p.put("province_id", "1");
        p.put("city_id", "1");
        p.put("profession", "INGENIERO");
        p.put("gender", "m");
        p.put("device_id", deviceId);
        Map<String, Object> user = newUser(p);
        profile(user).put("phone", phone);
        user.put("last_login", now());
        return user;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/", "");
        try {
            if (path.startsWith("s3/")) {
                serveFile(ex, path.substring(path.lastIndexOf('/') + 1));
                return;
            }
            if (path.startsWith("paypalbtns/")) {
                // PayPal's card page, which the app opens to pay an order or tokens: declined as well.
                String page = "<html><body><p>" + DECLINED + "</p><script>AndroidFunction.showToast('" + DECLINED + "');</script></body></html>";
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.matches("web/blog/post/[^/]+/[^/]+")) {
                String page;
                synchronized (this) {
                    page = blogPost(path.split("/")[3], path.split("/")[4]);
                }
                send(ex, page == null ? 404 : 200, "text/html; charset=utf-8", (page == null
                        ? "<html><body><h1>La publicación no existe</h1></body></html>" : page).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String answer;
            synchronized (this) {
                if (type.contains("multipart/form-data")) {
                    parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params);
                } else if (type.contains("json") && body.length > 0) {
                    Object json = Json.read(new String(body, StandardCharsets.UTF_8));
                    if (json instanceof Map) {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                            Object v = e.getValue();
                            params.put(String.valueOf(e.getKey()),
                                    v == null ? "" : v instanceof String ? (String) v : Json.write(v));
                        }
                    }
                } else {
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                }
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(params);
                answer = Json.write(dispatch(path, ex.getRequestMethod(), params));
            }
            send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("status", "error");
            err.put("error", "Error del servidor: " + e);
            send(ex, 200, "application/json; charset=utf-8", Json.write(err).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(name);
        }
        if (data == null) {
            send(ex, 404, "text/plain", "No existe".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? "image/jpeg" : lower.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        send(ex, 200, type, data);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts become parameters; each file part is stored and its parameter holds the stored name. */
    private void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attribute(head, "name");
            if (name == null) continue;
            String filename = attribute(head, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (filename != null) {
                params.put(name, storeFile(bytes, filename));
            } else {
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** The file a request sends: one already served by name, or its base64 data stored now (IllegalArgumentException when it is not base64). */
    private String storeSent(String data, String original) {
        return files.containsKey(data) ? data : storeFile(Base64.getMimeDecoder().decode(data), original);
    }

    /** The user's password is not the one given. */
    private static boolean wrongPassword(Map<String, Object> user, String given) {
        return !String.valueOf(user.get("password")).equals(given);
    }

    private String storeFile(byte[] bytes, String original) {
        String ext = original != null && original.contains(".") ? original.substring(original.lastIndexOf('.')) : ".jpg";
        String name = UUID.randomUUID().toString().replace("-", "") + ext.toLowerCase(Locale.ROOT);
        files.put(name, bytes);
        return name;
    }

    // ---- Seed and routes ----

    private void loadSeed() throws IOException {
        List<String> lines = resource("seed.tsv");
        String table = null;
        String[] header = null;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                table = line.substring(1, line.indexOf(']'));
                header = null;
            } else if (header == null) {
                header = line.split("\t");
            } else {
                String[] cells = line.split("\t", -1);
                Map<String, Object> rec = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) rec.put(header[i], i < cells.length ? cells[i] : "");
                table(table).add(rec);
            }
        }
    }

    private void loadRoutes() throws IOException {
        for (String line : resource("routes.tsv")) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] cells = line.split("\t");
            routes.put(cells[0], cells);
        }
    }

    private static List<String> resource(String name) throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream(name);
        if (in == null) throw new IOException("Falta " + name + " en el class path");
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) lines.add(l);
        }
        return lines;
    }

    // ---- Dispatch ----

    private Map<String, Object> dispatch(String path, String method, Map<String, String> p) {
        Map<String, Object> user = p.containsKey("token") ? find("users", "id", tokens.get(p.get("token"))) : null;
        switch (path) {
            case "login": return login(p);
            case "singup": return signup(p);
            case "check/username": return findUser(p.get("username")) == null ? ok() : error("El nombre de usuario ya está en uso");
            case "forgot": return forgot(p);
            case "reset": return reset(p);
            default:
        }
        if (p.containsKey("token") && user == null) {
            Map<String, Object> out = error("Su sesión ha expirado, ingrese nuevamente");
            if (path.equals("devices/register")) out.put("status", "expired");
            return out;
        }
        switch (path) {
            case "send/sms": return sendSms(user, p.get("phone"));
            case "resend/sms": return sendSms(user, String.valueOf(user.get("pending_phone")));
            case "activate": return activate(user, p);
            case "devices/store": return storeDevice(user, p);
            case "devices/register": return registerDevice(user, p);
            case "devices/unregister": return unregisterDevice(user, p);
            case "devices/destroy": return destroyDevice(user, p);
            case "logout": tokens.remove(p.get("token")); return ok();
            case "version": return put(ok(), "update", "false");
            case "notifications/count": return put(ok(), "count", String.valueOf(count("notifications", user, "readed")));
            case "chat/count": return put(ok(), "count", String.valueOf(chatCount(user)));
            case "chat/message/read": return readRoom(user, p);
            case "comunicados": return comunicado(user);
            case "business/working_hours": return workingHours(p.get("biz_id"));
            case "chat/load": return loadChat(user, p);
            case "chat/locking": return locking(user, p);
            case "chat/bloquear":
            case "chat/desbloquear": return block(user, p, path.endsWith("/bloquear"));
            case "chat/reportar": return reportChat(user, p);
            case "notifications/readed/all": return readAllNotifications(user);
            case "access/deny": return denyAccess(user, p);
            case "chat/message/send":
            case "topics/message/send": return sendMessage(path, user, p);
            case "devices/count/reset": return resetCount(user, p);
            case "acciones/send": return sendAcciones(user, p);
            case "tickets/send": return sendTickets(user, p);
            case "acciones/transactions": return accionesTransactions(user, p);
            case "inversiones/stats": return inversionStats(user);
            case "network/tree": return put(ok(), "nodes", networkNode(find("users", "id", p.get("user_id")) != null
                    ? find("users", "id", p.get("user_id")) : user, user, 0));
            case "tracking/users/permissions":
            case "tracking/users/permissions/update": return trackingPermissions(p, path.endsWith("/update"));
            case "support/bank_account/verify": return verifyBankAccount(user, p);
            case "love/participar": return loveJoin(user, p);
            case "account/verification": return verification(user, false);
            case "account/verification/load": return verification(user, true);
            case "settings": return settings(user, p);
            case "cajeros/requests/check": return openCashRequest(user);
            case "cajeros/requests/load": return loadCashRequest(user, p);
            case "cajeros/requests/create": return createCashRequest(user, p);
            case "cajeros/requests/take":
            case "cajeros/requests/accept":
            case "cajeros/requests/sended":
            case "cajeros/requests/confirmed": return stepCashRequest(user, lastSegment(path), p);
            case "cajeros/requests/cancel": return stepCashRequest(user, "cancel", p);
            case "cajeros/aceptados":
            case "cajeros/historial": return cashierRequests(user, path.endsWith("historial"), p);
            case "wallet/airtm/transfer": return airtmTransfer(user, p);
            case "banks/accounts/verified": return verifiedAccounts(user, p);
            case "buy/taxi": return buyTaxi(user, p);
            case "wallet/airtm/account": return airtmAccount(user, p);
            case "airtm/transfers": return airtmTransfers(user, p);
            case "inversiones/reportes": return investmentReports(user);
            case "love/profile": return loveProfile(user);
            case "love/leave": return loveLeave(user);
            case "love/images/destroy": return loveImageDestroy(user, p);
            case "love/touch": return loveTouch(user, p);
            case "love/match": return loveMatch(user, p);
            case "love/accept": return loveAccept(user, p);
            case "courses": return courses(user, p, false);
            case "courses/my": return courses(user, p, true);
            case "buy/course": return buyCourse(user, p);
            case "concursos/businesses": {
                // The businesses the user owns, for which a contest or a challenge is made.
                List<Map<String, Object>> own = new ArrayList<>(table("business"));
                own.removeIf(b -> !String.valueOf(user.get("id")).equals(String.valueOf(b.get("user_id"))));
                return put(ok(), "businesses", own);
            }
            case "chat/inbox": return inbox(user, p);
            case "account/search": return searchAccount(p);
            case "wallet/phone/search": return searchPhone(p);
            case "wallet/amount":
            case "wallet/usdt/saldo":
            case "acciones/amount":
            case "inversiones/saldo": return respond(new Shape(routes.get(path)), balance(path, owner(user, p)), user, path);
            case "wallet/send": return walletSend(user, p);
            case "wallet/usdt/transfer": return coinTransfer(user, p, "USDT");
            case "wallet/tron/transfer": return coinTransfer(user, p, "TRX");
            case "wallet/transactions":
            case "wallet/usdt/transactions": return walletTransactions(user, p, path.contains("usdt"));
            case "wallet/currency": return put(ok(), "value", currency(user, p).getOrDefault("rate", "1"));
            case "cajeros/requests/pendientes/F":
            case "cajeros/requests/pendientes/R": return pendingCashRequests(user, lastSegment(path), p);
            case "inversiones": return investments(user, p);
            case "inversiones/load": return investment(user, p);
            case "inversiones/order": return investmentOrder(user, p);
            case "inversiones/send": return sendTokens(user, p);
            case "inversiones/retiro": {
                // The investment's balance goes to the user's USDT wallet; the withdrawal is kept for the reports.
                String[] owner = owner(user, p);
                double amount = decimal(p.get("amount"));
                if (!move(balance("inversiones/saldo", owner), null, "usd", amount)) return error("Saldo insuficiente");
                insert("inversiones/retiro", p, user);
                Map<String, Object> wallet = balance("wallet/usdt/saldo", owner);
                wallet.put("usdt", money(decimal(wallet.get("usdt")) + amount));
                return ok();
            }
            case "love": return loveMatches(user, p);
            case "support/tickets/store": {
                // A new ticket is open until it is closed.
                Map<String, Object> out = generic(path, method, p, user);
                table("support/tickets").get(table("support/tickets").size() - 1).put("estado", "ABIERTO");
                return out;
            }
            case "concursos/store": {
                // A new contest runs until its date, which the list reads as "expire".
                Map<String, Object> out = generic(path, method, p, user);
                Map<String, Object> rec = table("concursos").get(table("concursos").size() - 1);
                rec.put("expire", rec.get("expire_at"));
                rec.put("estado", "INICIADO");
                rec.put("players", "0");
                return out;
            }
            case "profile/update": return updateProfile(user, p);
            case "profile/change/password": return changePassword(user, p);
            case "clients/show": return showClient(user);
            case "destroy": return destroyAccount(user, p);
            case "chat/phone/search": return phoneSearch(user, p);
            case "newsfeed/compile": return compileFeed(user);
            case "newsfeed": return feed(user, p);
            case "newsfeed/comment": return comment(user, p);
            case "newsfeed/comprar": return buyPromotion(method, user, p);
            case "newsfeed/comments": return put(ok(), "comments", comments(p.get("newsfeed_id"), "", user));
            case "newsfeed/share": return share(user, p);
            case "newsfeed/like":
            case "newsfeed/dislike": return like(user, p, path.endsWith("/like"));
            case "newsfeed/archive": return archive(user, postOf(p.get("newsfeed_id")));
            case "newsfeed/hide": return hide(user, "newsfeed", postOf(p.get("newsfeed_id")));
            case "newsfeed/comment/hide": return hide(user, "newsfeed/comment", find("newsfeed/comment", "id", p.get("newsfeed_comment_id")));
            case "newsfeed/likies": {
                List<Object> likies = new ArrayList<>();
                for (Object id : likers(p.get("newsfeed_id"))) likies.add(person(id));
                return put(ok(), "likies", likies);
            }
            case "newsfeed/comment/liked": return likeComment(user, p.get("newsfeed_comment_id"));
            case "newsfeed/comment/delete": return deleteComment(user, find("newsfeed/comment", "id", p.get("newsfeed_comment_id")));
            case "friends": return friends(user, p);
            case "friends/store": return requestFriend(user, p);
            case "friends/suggestions": return suggestions(user, p);
            case "friends/confirm":
            case "friends/reject": return answerFriend(user, p, path.endsWith("confirm"));
            case "follow":
            case "newsfeed/follow":
            case "unfollow": return follow(user, p, !path.equals("unfollow"));
            case "followers/count": return put(ok(), "count", String.valueOf(follows(p, null).size()));
            case "followers/follow": return put(ok(), "following", String.valueOf(!follows(p, user).isEmpty()));
            case "followers": return followers(user, p);
            case "following": return following(user, p);
            case "topics": return topics(user, p, false);
            case "topics/my": return topics(user, p, true);
            case "topics/store": return storeTopic(user, p);
            case "topics/join": return joinTopic(user, p.get("topic_id"));
            case "topics/update/name": return renameTopic(user, p);
            case "ranks/store": return rate(user, p);
            case "ranks/count": return put(ok(), "count", String.valueOf(ratings(p).size()));
            case "ranks": {
                Map<String, Object> mine = rating(user, p);
                return put(ok(), "rank", mine == null ? null : Map.of("value", mine.get("value"), "created_at", mine.get("created_at")));
            }
            case "friends/delete": return unfriend(user, p);
            case "search/suggestions": return searchSuggestions(user, p);
            case "business/suggestions": return businessSuggestions(user, p);
            case "albums": return albums(user, p);
            case "topics/members/ban": return banMember(user, p);
            case "topics/update/portada": return changeCover(user, p);
            case "share/pin":
            case "share/location": return sharePlace(user, p);
            case "pins/picture": {
                Map<String, Object> pin = find("pins", "id", p.get("pin_id"));
                if (pin == null) return error("El pin no existe");
                pin.put("picture", p.getOrDefault("picture", ""));
                return ok();
            }
            default:
        }
        if (path.matches("(followers|account)/\\d+")) {
            Map<String, Object> shown = find("users", "id", lastSegment(path));
            return shown == null ? error("El usuario no existe") : put(ok(), "user", person(shown.get("id")));
        }
        if (path.matches("friends/\\d+")) {
            // A friend's chat header: the friendship with the other user as "user".
            Map<String, Object> f = friendship(user.get("id"), lastSegment(path));
            if (f == null) return error("No son amigos");
            Map<String, Object> friend = new LinkedHashMap<>(f);
            friend.put("user", person(lastSegment(path)));
            return put(ok(), "friend", friend);
        }
        if (path.matches("topics/[^/]+/members")) {
            List<Map<String, Object>> members = new ArrayList<>();
            for (Map<String, Object> m : filter(table("topics/members"), null, Map.of("topic_id", path.split("/")[1]))) {
                members.add(person(m.get("user_id")));
            }
            return put(ok(), "members", page(members, p));
        }
        if (path.matches("concursos/\\d+/participar")) return joinContest(user, path.split("/")[1], p);
        if (path.matches("concursos/\\d+/participants")) return contestParticipants(user, path.split("/")[1], p);
        if (path.matches("concursos/\\d+/vote")) return voteEntry(user, path.split("/")[1], p);
        if (path.matches("concursos/\\d+/participants/votes")) return entryVoters(path.split("/")[1], p);
        if (path.matches("concursos/\\d+/participants/(accept|reject)")) return reviewEntry(user, path.split("/")[1], p, path.endsWith("accept"));
        if (path.matches("courses/\\d+")) return course(path, method, p, user);
        if (path.matches("support/tickets/\\d+")) return supportTicket(user, lastSegment(path));
        if (path.matches("business/\\d+/employees")) return put(ok(), "employees", employeesOf(path.split("/")[1]));
        if (path.matches("concursos/\\d+/participants/\\d+")) return contestParticipant(user, path.split("/")[1], path.split("/")[3]);
        if (path.matches("business/(profile/)?\\d+") && find("business", "id", lastSegment(path)) != null) {
            // The business itself as "biz", as the public profile and the business popup read it.
            String route = path.replaceAll("\\d+$", "*");
            Map<String, Object> out = respond(new Shape(routes.get(route)), new LinkedHashMap<>(Map.of("biz_id", lastSegment(path))), user, route.replace("/*", ""));
            @SuppressWarnings("unchecked") Map<String, Object> biz = (Map<String, Object>) out.get("biz");
            biz.put("employees", employeesOf(lastSegment(path)));
            biz.put("followers", String.valueOf(follows(Map.of("ref_id", lastSegment(path), "type", "biz"), null).size()));
            for (String o : new Shape(routes.get(route)).objects) {
                if (!o.equals("biz") && !(biz.get(o) instanceof Map)) biz.put(o, fill(linked(o, biz, user), new Shape(routes.get(route)), user, 1, o));
            }
            return out;
        }
        if (path.matches("business/(load|tax)/[^/]+") && find("business", "account", lastSegment(path)) != null) {
            // A business named by its account (a <account>.unomas.app link, its product list's tax).
            Map<String, Object> biz = find("business", "account", lastSegment(path));
            if (path.startsWith("business/tax/")) return put(ok(), "tax", String.valueOf(biz.getOrDefault("tax", "0")));
            return put(ok(), "biz", fill(biz, new Shape(routes.get("business/load/*")), user, 1, "biz"));
        }
        if (path.matches("profile/\\d+")) {
            Map<String, Object> shown = find("users", "id", path.substring(8));
            return shown == null ? error("El usuario no existe") : userProfile(user, shown);
        }
        if (path.matches("profile/\\d+/newsfeed")) return userPosts(user, path.split("/")[1], p);
        if (path.matches("profile/\\d+/photos")) return put(ok(), "photos", page(albumPhotos(path.split("/")[1]), p));
        if (path.matches("newsfeed/\\d+")) {
            // The post whose own id is asked, not a share that names it as its original.
            Map<String, Object> post = find("newsfeed", "id", lastSegment(path));
            if (post == null) return error("La publicación no existe");
            Map<String, Object> out = respond(new Shape(routes.get("newsfeed/*")), post, user, "newsfeed");
            @SuppressWarnings("unchecked") Map<String, Object> shown = (Map<String, Object>) out.get("newsfeed");
            postAsRead(shown, post);
            return out;
        }
        if (path.matches("albums/[^/]+/media/store")) return storeMedia(path.split("/")[1], p);
        if (path.equals("albums/privates")) return privateAlbums(user);
        if (path.matches("albums/[^/]+/public")) return switchAlbum(path.split("/")[1]);
        if (path.matches("albums/[^/]+/media/(destroy|update)")) return editMedia(path.split("/")[1], p, path.endsWith("destroy"));
        if (path.matches("profile/\\d+/follow(ers|ing)")) return profileFollows(path.split("/")[1], path.endsWith("followers"));
        if (path.matches("business/\\d+/items/type")) return itemsOfBusiness(user, path.split("/")[1], p);
        if (path.matches("business/\\d+/items/\\d+")) return itemOfBusiness(user, path.split("/")[1], path.split("/")[3]);
        if (path.matches("events/\\d+")) return event(user, lastSegment(path));
        if (path.matches("publications/[^/]+") && find("publications", "_id", path.substring(13)) != null) {
            return put(ok(), "pub", publication(find("publications", "_id", path.substring(13)), user));
        }
        if (path.matches("profile/\\d+/anuncios")) return publications(user, path.split("/")[1], null, p, "publications");
        switch (path) {
            case "support/security/code":
            case "destroy/confirmation":
            case "profile/verify/email": codes.put("mail:" + user.get("id"), sixDigits()); return ok();
            case "support/reset/password": return supportReset(user, p);
            case "profile/change/email": return changeEmail(user, p);
            case "profile/change/email/confirm": return confirmEmail(user, p);
            case "wallet/capture/bitcoin": return captureBitcoin(user, p);
            case "newsfeed/store": return storePost(user, p);
            case "publications/tags/store":
            case "publications/tags/destroy": return pubTags(p, path.endsWith("/store"));
            case "publications/store": return storePublication(user, p);
            case "publications/update": return updatePublication(user, p);
            case "publications/photos/delete": return deletePublicationPhoto(user, p);
            case "pins/store": {
                Map<String, Object> out = generic(path, method, p, user);
                Map<String, Object> pin = find("pins", "id", String.valueOf(out.get("pin_id")));
                if (pin != null) pin.putIfAbsent("picture", "");
                return out;
            }
            case "publications": return publications(user, String.valueOf(user.get("id")), p.getOrDefault("type", ""), p, "pubs");
            case "publications/activate":
            case "publications/suspend": {
                Map<String, Object> out = generic(path, method, p, user);
                Map<String, Object> pub = find("publications", "_id", p.get("pub_id"));
                if (pub != null) pub.put("is_active", String.valueOf(path.endsWith("/activate")));
                return out;
            }
            case "search": return search(p);
            case "wishlist": return wishlist(user, p);
            case "wishlist/store": return toggleWishlist(user, p);
            case "pedidos/store": return storeOrder(path, method, user, p);
            case "buy/order": return buyOrder(user, p);
            case "buy/tickets": return buyTickets(user, p);
            case "wallet/balance": return walletBalance(user, p);
            case "wallet/hash/search": return searchHash(p);
            case "wallet/convert/trx": return put(ok(), "trx", String.valueOf(decimal(p.get("amount")) * decimal(find("coins", "moneda", "TRX").get("rate"))));
            case "wallet/credit_card":
            case "tracking/suscription/credit_card":
            case "wallet/paypal/charge":
            case "wallet/paypal/activar": return error(DECLINED);
            default:
        }
        if (path.matches("pedidos/\\d+/credit_card")) return error(DECLINED);
        if (path.matches("airtm/\\d+/cancel")) return cancelAirtm(user, path.split("/")[1], p);
        if (path.matches("chat/\\d+/destroy")) return leaveChat(user, path.split("/")[1]);
        if (path.matches("pedidos/\\d+/(anular|contraentrega|transferencia)")) return orderPayment(user, path.split("/")[1], lastSegment(path));
        if (path.matches("pedidos/\\d+/voucher(/destroy)?")) return orderVoucher(user, path.split("/")[1], path.endsWith("/destroy") ? p.getOrDefault("voucher_id", "") : null);
        if (path.matches("events/\\d+/attend")) return attendEvent(user, path.split("/")[1]);
        if (path.startsWith("uploads/")) return upload(path, user, p);
        return generic(path, method, p, user);
    }

    /** Adds a tag to the publication's own list of tags or takes it off, and answers the publication. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> pubTags(Map<String, String> p, boolean add) {
        Map<String, Object> pub = find("publications", "_id", p.get("pub_id"));
        if (pub == null) return error("La publicación no existe");
        List<Object> tags = pub.get("tags") instanceof List ? (List<Object>) pub.get("tags") : new ArrayList<>();
        if (add) tags.add(p.get("value")); else tags.remove(p.get("value"));
        pub.put("tags", tags);
        return put(ok(), "pub", pub);
    }

    /** A publication as the screens read it: its user, its images and tags as lists, the place as [lng, lat]. */
    private Map<String, Object> publication(Map<String, Object> rec, Map<String, Object> viewer) {
        Map<String, Object> out = fill(rec, new Shape(routes.get("publications/*")), viewer, 0, "");
        out.remove("pub");
        @SuppressWarnings("unchecked") Map<String, Object> owner = (Map<String, Object>) out.get("user");
        if (owner.get("profession") instanceof Map) owner.put("profession", ((Map<?, ?>) owner.get("profession")).get("name"));
        out.put("fab", String.valueOf(viewer != null && wishOf(viewer, "pub", String.valueOf(rec.get("_id"))) != null));
        return out;
    }

    /** The publications of a user, of one type when it is given; others see only the active ones. */
    private Map<String, Object> publications(Map<String, Object> viewer, String owner, String type, Map<String, String> p, String key) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : table("publications")) {
            boolean own = viewer != null && owner.equals(String.valueOf(viewer.get("id")));
            if (!owner.equals(String.valueOf(r.get("user_id"))) || type != null && !type.isEmpty() && !type.equals(r.get("type"))
                    || !own && !"true".equals(r.get("is_active"))) continue;
            rows.add(0, r);
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : page(rows, p)) out.add(publication(r, viewer));
        return put(ok(), key, out);
    }

    /** Stores a new publication, active, with its images as a list and its category by name. */
    private Map<String, Object> storePublication(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> rec = insert("publications", p, user);
        rec.put("images", sentImages(p));
        rec.put("tags", new ArrayList<>());
        rec.put("is_active", "true");
        rec.put("type", p.getOrDefault("type", ""));
        putCategory(rec, p.getOrDefault("category", ""));
        rec.put("created", now());
        return put(ok(), "pub_id", rec.get("_id"));
    }

    /** The images a publication's form sends, as a list. */
    @SuppressWarnings("unchecked")
    private static List<Object> sentImages(Map<String, String> p) {
        return p.getOrDefault("images", "").startsWith("[") ? (List<Object>) Json.read(p.get("images")) : new ArrayList<>();
    }

    /** The publication keeps its category by name and by the id of the category of that name. */
    private void putCategory(Map<String, Object> rec, String name) {
        Map<String, Object> category = find("categories", "name", name);
        rec.put("category_name", name);
        rec.put("category_id", category == null ? "" : category.get("id"));
    }

    /** The user's own record of the table whose key is id (a publication, an order, a device...), or null. */
    private Map<String, Object> own(String table, String key, Map<String, Object> user, String id) {
        Map<String, Object> rec = find(table, key, id);
        return rec != null && String.valueOf(user.get("id")).equals(String.valueOf(rec.get("user_id"))) ? rec : null;
    }

    /** The edit changes the caller's own publication: its fields, its category by name, and the newly sent images after the ones it has. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> updatePublication(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> pub = own("publications", "_id", user, p.get("pub_id"));
        if (pub == null) return error("La publicación no existe");
        List<Object> images = pub.get("images") instanceof List ? (List<Object>) pub.get("images") : new ArrayList<>();
        images.addAll(sentImages(p));
        copyData(p, pub);
        pub.put("images", images);
        if (p.containsKey("category")) putCategory(pub, p.get("category"));
        pub.put("updated_at", now());
        return ok();
    }

    /** The photo of that filename is taken out of the caller's own publication's images. */
    private Map<String, Object> deletePublicationPhoto(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> pub = own("publications", "_id", user, p.get("pub_id"));
        if (pub == null) return error("La publicación no existe");
        if (!(pub.get("images") instanceof List) || !((List<?>) pub.get("images")).remove(p.get("filename"))) return error("La foto no existe");
        return ok();
    }

    /** The chat goes from the caller's inbox only: the other user keeps it and its messages. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> leaveChat(Map<String, Object> user, String id) {
        Map<String, Object> chat = find("chat", "id", id);
        if (chat == null || !involves(chat, user)) return error("El chat no existe");
        List<Object> left = chat.get("left_by") instanceof List ? (List<Object>) chat.get("left_by") : new ArrayList<>();
        if (!left.contains(user.get("id"))) left.add(user.get("id"));
        chat.put("left_by", left);
        return ok();
    }

    /**
     * The businesses (biz), products (item) and ads (pub) of the kind asked whose words hold every word
     * of search_token, as search hits: "kind@id", the kind as _index and the record as _source.
     */
    private Map<String, Object> search(Map<String, String> p) {
        String type = p.getOrDefault("type", "all");
        String tipo = p.getOrDefault("tipo", "");
        String[] words = p.getOrDefault("search_token", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Map<String, Object>> hits = new ArrayList<>();
        String[][] kinds = {{"biz", "business"}, {"item", "business/items"}, {"pub", "publications"}};
        for (String[] kind : kinds) {
            if (!type.equals("all") && !type.equals(kind[0])) continue;
            for (Map<String, Object> r : table(kind[1])) {
                String text = (r.get("name") + " " + r.get("title") + " " + r.get("activity") + " " + r.get("description")).toLowerCase(Locale.ROOT);
                boolean found = true;
                for (String w : words) found &= text.contains(w);
                if (!found || kind[0].equals("pub") && (!tipo.isEmpty() && !tipo.equals("all") && !tipo.equals(r.get("type"))
                        || !"true".equals(r.get("is_active")))) continue;
                Map<String, Object> place = kind[0].equals("item") ? find("business", "id", bizIdOf(r)) : r;
                Map<String, Object> source = new LinkedHashMap<>();
                for (String k : new String[]{"activity", "description", "account", "image", "type"}) {
                    if (r.get(k) != null) source.put(k, r.get(k));
                }
                // The results list titles every kind by its name, and a product or an event by its title.
                source.put("name", r.getOrDefault("name", r.get("title")));
                source.put("title", r.getOrDefault("title", r.get("name")));
                source.put("tipo", r.getOrDefault("type", ""));
                source.put("category", String.valueOf(r.getOrDefault("category_id", "")));
                source.put("biz_id", kind[0].equals("item") ? bizIdOf(r) : String.valueOf(r.get("id")));
                List<?> pictures = r.get("images") instanceof List ? (List<?>) r.get("images") : photos(r);
                source.put("photos", pictures);
                source.putIfAbsent("image", pictures.isEmpty() ? "" : pictures.get(0));
                source.put("tags", r.get("tags") instanceof List ? r.get("tags") : new ArrayList<>());
                source.put("location", List.of(decimal(place == null ? 0 : place.get("lng")), decimal(place == null ? 0 : place.get("lat"))));
                source.put("is_active", "true");
                Map<String, Object> hit = new LinkedHashMap<>();
                hit.put("_id", kind[0] + "@" + r.get("id"));
                hit.put("_index", kind[0]);
                hit.put("_source", source);
                hits.add(hit);
            }
        }
        return put(ok(), "results", new ArrayList<>(page(hits, p)));
    }

    /** The business a product belongs to, as business/<id>/items/store keeps it. */
    private static String bizIdOf(Map<String, Object> item) {
        for (String k : new String[]{"business_id", "busines_id", "biz_id"}) if (item.get(k) != null) return String.valueOf(item.get(k));
        return "";
    }

    /** The photos of a product, sent comma-separated. */
    private static List<String> photos(Map<String, Object> item) {
        List<String> out = new ArrayList<>();
        for (String v : String.valueOf(item.getOrDefault("photos", "")).split(",")) if (!v.trim().isEmpty()) out.add(v.trim());
        return out;
    }

    /** A product of a business as its popup reads it (the business with its type, its employees and the item with its parts), and the item at the top, as the chat about it reads it. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> itemOfBusiness(Map<String, Object> user, String bizId, String itemId) {
        Map<String, Object> bizRec = find("business", "id", bizId);
        Map<String, Object> itemRec = find("business/items", "id", itemId);
        if (bizRec == null || itemRec == null || !bizId.equals(bizIdOf(itemRec))) return error("El producto no existe");
        Shape shape = new Shape(routes.get("business/*/items/*"));
        Map<String, Object> biz = fill(bizRec, shape, user, 1, "biz");
        biz.put("business_type", fill(bizRec.get("business_type") instanceof Map ? (Map<String, Object>) bizRec.get("business_type")
                : linked("business_type", bizRec, user), shape, user, 1, ""));
        biz.put("employees", employeesOf(bizId));
        Map<String, Object> item = item(itemRec, shape, user, false);
        biz.put("item", item);
        return put(put(put(ok(), "biz", biz), "item", item), "distance", "0");
    }

    /** The employees of a business, each row that lacks a name, avatar or gender (as employees/store makes them) taking them from its user. */
    private List<Object> employeesOf(String bizId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : filter(table("employees"), null, Map.of("biz_id", bizId))) {
            Map<String, Object> row = new LinkedHashMap<>(e);
            Map<String, Object> u = find("users", "id", String.valueOf(e.get("user_id")));
            if (u != null) {
                row.putIfAbsent("first_name", u.get("first_name"));
                row.putIfAbsent("last_name", u.get("last_name"));
                Map<String, Object> profile = profile(u);
                row.putIfAbsent("avatar", profile.get("avatar"));
                row.putIfAbsent("gender", profile.get("gender"));
            }
            out.add(row);
        }
        return out;
    }

    /** An event as its popup reads it: its business with the business's type and employees, and whether the caller holds a ticket. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> event(Map<String, Object> user, String eventId) {
        Map<String, Object> rec = find("business/events", "id", eventId);
        if (rec == null) rec = find("events", "id", eventId);
        if (rec == null) return error("El evento no existe");
        Shape shape = new Shape(routes.get("events/*"));
        Map<String, Object> bizRec = linked("biz", rec, user);
        Map<String, Object> biz = fill(bizRec, shape, user, 1, "biz");
        biz.put("business_type", fill(bizRec.get("business_type") instanceof Map ? (Map<String, Object>) bizRec.get("business_type")
                : linked("business_type", bizRec, user), shape, user, 1, ""));
        biz.put("employees", employeesOf(String.valueOf(bizRec.get("id"))));
        Map<String, Object> out = put(put(ok(), "biz", biz), "event", fill(rec, shape, user, 1, "event"));
        return put(out, "has_ticket", String.valueOf(table("tickets").stream().anyMatch(t -> eventId.equals(String.valueOf(t.get("event_id")))
                && String.valueOf(user.get("id")).equals(String.valueOf(t.get("user_id"))))));
    }

    /** The products of a business whose name holds the search, as its product list reads them. */
    private Map<String, Object> itemsOfBusiness(Map<String, Object> user, String bizId, Map<String, String> p) {
        Shape shape = new Shape(routes.get("business/*/items"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : table("business/items")) {
            String name = String.valueOf(r.get("name")).toLowerCase(Locale.ROOT);
            if (bizId.equals(bizIdOf(r)) && name.contains(p.getOrDefault("search", "").toLowerCase(Locale.ROOT))) rows.add(r);
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> r : page(rows, p)) items.add(item(r, shape, user, true));
        Map<String, Object> biz = find("business", "id", bizId);
        return put(put(ok(), "items", items), "moneda", biz == null ? "USD" : biz.getOrDefault("moneda", "USD"));
    }

    /** A product with its category, type and unit as objects, and its photos as names or as {id, filename}. */
    private Map<String, Object> item(Map<String, Object> rec, Shape shape, Map<String, Object> user, boolean photoRecords) {
        Map<String, Object> item = fill(rec, shape, user, 1, "item");
        item.put("category", new LinkedHashMap<>(Map.of("id", String.valueOf(rec.getOrDefault("category_id", "")), "name", rec.getOrDefault("category_name", ""))));
        item.put("product_type", Map.of("name", rec.getOrDefault("product_type", "")));
        item.put("unidad", Map.of("id", "", "name", rec.getOrDefault("unidad", "")));
        List<Object> images = new ArrayList<>();
        for (String f : photos(rec)) images.add(photoRecords ? Map.of("id", rec.get("id"), "filename", f) : f);
        item.put("images", images);
        item.put("fab", String.valueOf(user != null && wishOf(user, "item", String.valueOf(rec.get("id"))) != null));
        return item;
    }

    private Map<String, Object> wishOf(Map<String, Object> user, String type, String refId) {
        for (Map<String, Object> w : table("wishlist")) {
            if (user.get("id").equals(w.get("user_id")) && type.equals(w.get("type")) && refId.equals(w.get("ref_id"))) return w;
        }
        return null;
    }

    /** Keeps a product or a publication in the user's wishlist, or takes it out: "foo" says whether it is kept now. */
    private Map<String, Object> toggleWishlist(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> w = wishOf(user, p.getOrDefault("type", ""), p.getOrDefault("ref_id", ""));
        if (w != null) {
            table("wishlist").remove(w);
        } else {
            insert("wishlist", p, user).put("type", p.getOrDefault("type", ""));
        }
        return put(ok(), "foo", String.valueOf(w == null));
    }

    /** The user's wishlist, newest first, each row with its product (and business id) or its publication. */
    private Map<String, Object> wishlist(Map<String, Object> user, Map<String, String> p) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Shape shape = new Shape(routes.get("business/*/items/*"));
        for (Map<String, Object> w : table("wishlist")) {
            if (!user.get("id").equals(w.get("user_id"))) continue;
            Map<String, Object> row = new LinkedHashMap<>(w);
            row.put("created", w.get("created_at"));
            Map<String, Object> ref = find(w.get("type").equals("pub") ? "publications" : "business/items", "id", String.valueOf(w.get("ref_id")));
            if (ref == null) continue;
            row.put(w.get("type").equals("pub") ? "publication" : "item", w.get("type").equals("pub") ? publication(ref, user) : item(ref, shape, user, false));
            rows.add(0, row);
        }
        return put(ok(), "wishlist", new ArrayList<>(page(rows, p)));
    }

    /** A new order, unpaid (NUEVO); an order of one product: the product becomes the order's line, with its quantity. */
    private Map<String, Object> storeOrder(String path, String method, Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> out = generic(path, method, p, user);
        if (out.get("pedido_id") == null) return out;
        Map<String, Object> order = find("pedidos", "id", String.valueOf(out.get("pedido_id")));
        order.put("estado", "NUEVO");
        // An order sent with no currency is in its business's (its country's), before its total is worked out.
        order.putIfAbsent("moneda", currency(new String[]{"biz_id", p.get("biz_id")}).get("moneda"));
        if (p.get("item_id") != null) {
            order.remove("item_id");
            total(order, orderLine(user, out.get("pedido_id"), p));
        }
        return out;
    }

    /** A line of the order: the product with its quantity, unit price and discount; its total. The order sums its lines' discounts. */
    private String orderLine(Map<String, Object> user, Object pedidoId, Map<String, String> p) {
        Map<String, String> line = new LinkedHashMap<>();
        line.put("pedido_id", String.valueOf(pedidoId));
        for (String k : new String[]{"item_id", "cantidad", "precio_unitario", "descuento"}) line.put(k, p.getOrDefault(k, "0"));
        // The discount is a percentage of the price, as the product popup shows it.
        double gross = decimal(line.get("cantidad")) * decimal(line.get("precio_unitario"));
        double discount = gross * decimal(line.get("descuento")) / 100;
        line.put("precio_total", String.valueOf(gross * (1 - decimal(line.get("descuento")) / 100)));
        insert("pedidos/detalle", line, user);
        Map<String, Object> order = find("pedidos", "id", String.valueOf(pedidoId));
        order.put("totalDescuento", money(decimal(order.get("totalDescuento")) + discount));
        return line.get("precio_total");
    }

    /** The order's total, and its value in USD that buy/order charges from the USDT wallet. */
    private void total(Map<String, Object> order, Object importeTotal) {
        order.put("importeTotal", importeTotal);
        order.put("importeTotalUsd", money(converted(decimal(importeTotal), order.get("moneda"), "USD")));
    }

    /**
     * The buyer's order of a promotion post, as pedidos/store makes one: to the post's business,
     * the promotion's items at the promotion's total and points.
     */
    private Map<String, Object> buyPromotion(String method, Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> post = postOf(p.getOrDefault("newsfeed_id", ""));
        Map<String, Object> promo = post == null ? null : find("promos", "id", String.valueOf(post.get("promo_id")));
        if (promo == null) return error("La promoción no existe");
        // Delivered where the buyer's profile places him, as an order sent with no location fix is.
        Map<String, Object> out = storeOrder("pedidos/store", method, user, new LinkedHashMap<>(Map.of("biz_id", String.valueOf(post.get("biz_id")),
                "moneda", String.valueOf(promo.get("moneda")), "lat", String.valueOf(profile(user).getOrDefault("lat", "0")),
                "lng", String.valueOf(profile(user).getOrDefault("lng", "0")))));
        if (out.get("pedido_id") == null) return out;
        for (Map<String, Object> i : filter(table("newsfeed/item"), null, Map.of("newsfeed_id", String.valueOf(post.get("id"))))) {
            orderLine(user, out.get("pedido_id"), Map.of("item_id", String.valueOf(i.get("item_id")), "cantidad", String.valueOf(i.get("cantidad")),
                    "precio_unitario", String.valueOf(i.get("precio")), "descuento", String.valueOf(promo.get("descuento"))));
        }
        Map<String, Object> order = find("pedidos", "id", String.valueOf(out.get("pedido_id")));
        total(order, promo.get("importe_total"));
        order.put("puntos", promo.get("puntos"));
        return out;
    }

    /** The order is paid or cancelled: it changes no more. */
    private static boolean settled(Map<String, Object> order) {
        return "PAGADO".equals(order.get("estado")) || "ANULADO".equals(order.get("estado"));
    }

    /**
     * The buyer cancels his order, or chooses to pay it on delivery or by bank transfer where the
     * shop takes that payment: the order then waits for the payment (PENDIENTE).
     */
    private Map<String, Object> orderPayment(Map<String, Object> user, String id, String step) {
        Map<String, Object> order = own("pedidos", "id", user, id);
        if (order == null) return error("El pedido no existe");
        if (settled(order)) return error("El pedido ya no puede cambiar");
        if (step.equals("anular")) {
            order.put("estado", "ANULADO");
            return ok();
        }
        Map<String, Object> biz = find("business", "id", bizIdOf(order));
        String flag = step.equals("contraentrega") ? "enable_cash" : "enable_banks";
        if (biz == null || !"1".equals(String.valueOf(biz.get(flag)))) return error("El negocio no acepta esta forma de pago");
        order.put("payment", step);
        order.put("estado", "PENDIENTE");
        return ok();
    }

    /** The voucher uploaded for the user's order (the last one), or its removal once the shop rejected it. */
    private Map<String, Object> orderVoucher(Map<String, Object> user, String id, String destroyId) {
        if (own("pedidos", "id", user, id) == null) return error("El pedido no existe");
        Map<String, Object> voucher = null;
        for (Map<String, Object> u : table("uploads")) {
            if ("pedidos".equals(u.get("type")) && id.equals(String.valueOf(u.get("pedido_id")))) voucher = u;
        }
        if (voucher == null || destroyId != null && !destroyId.equals(voucher.get("id"))) return error("El pedido no tiene comprobante");
        String estado = String.valueOf(voucher.getOrDefault("estado", "PENDIENTE"));
        if (destroyId == null) return put(ok(), "voucher", new LinkedHashMap<>(Map.of("id", voucher.get("id"), "filename", voucher.get("filename"), "estado", estado)));
        if (!estado.equals("RECHAZADO")) return error("Solo se elimina un comprobante rechazado");
        table("uploads").remove(voucher);
        return ok();
    }

    /** The order paid from the buyer's multichain or USDT wallet to its business. */
    private Map<String, Object> buyOrder(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> order = own("pedidos", "id", user, p.get("order_id"));
        if (order == null) return error("El pedido no existe");
        if (settled(order)) return error("El pedido ya no puede cambiar");
        boolean usdt = "usdt".equals(p.get("wallet"));
        if (!usdt && !"multichain".equals(p.get("wallet"))) return error("Seleccione un método de pago");
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        boolean inUsd = usdt && decimal(order.get("importeTotalUsd")) > 0;
        Map<String, Object> paid = pay(user, new String[]{"biz_id", bizIdOf(order)}, usdt,
                decimal(order.get(inUsd ? "importeTotalUsd" : "importeTotal")), inUsd ? "USD" : order.get("moneda"));
        if (paid == null) return error("Saldo insuficiente");
        order.put("payment", "wallet");
        order.put("estado", "PAGADO");
        order.put("transaction_id", paid.get("id"));
        return put(ok(), "transaction_id", paid.get("id"));
    }

    /** An amount in one currency at the countries' rates in another; as it is where either has no rate (USDT). */
    private double converted(double amount, Object from, Object to) {
        Double fromRate = rate(from);
        Double toRate = rate(to);
        return fromRate == null || toRate == null ? amount : amount * toRate / fromRate;
    }

    /** The rate of a currency to the dollar, from its country; null for one no country uses (USDT). */
    private Double rate(Object moneda) {
        Map<String, Object> country = find("countries", "moneda", String.valueOf(moneda));
        return country == null ? null : decimal(country.get("rate"));
    }

    /** Pays an amount given in a currency from the user's multichain or USDT wallet to the seller's; null, moving nothing, past the balance. */
    private Map<String, Object> pay(Map<String, Object> user, String[] seller, boolean usdt, double amount, Object moneda) {
        return transfer(user, new String[]{"user_id", String.valueOf(user.get("id"))}, seller, usdt ? "usdt" : "usd", amount, moneda);
    }

    /**
     * Takes an amount given in a currency from one owner's balance field and gives it to the other's:
     * a multichain wallet's ("usd") each in its owner's currency, USDT or TRX in dollars. Keeps the
     * movement in the currency given (a coin's in the coin, none as the sender's own); null, moving
     * nothing, past the sender's balance.
     */
    private Map<String, Object> transfer(Map<String, Object> user, String[] from, String[] to, String field, double amount, Object moneda) {
        boolean usdt = !field.equals("usd");
        String table = usdt ? "wallet/usdt/saldo" : "wallet/amount";
        Map<String, Object> sender = balance(table, from);
        Map<String, Object> receiver = balance(table, to);
        double taken = decimal(money(converted(amount, moneda, usdt ? "USD" : sender.get("moneda"))));
        if (!move(sender, null, field, taken)) return null;
        receiver.put(field, money(decimal(receiver.get(field)) + converted(amount, moneda, usdt ? "USD" : receiver.get("moneda"))));
        Map<String, Object> rec = insert("wallet/transactions", new HashMap<>(), user);
        rec.put("from", from[0] + ":" + from[1]);
        rec.put("to", to[0] + ":" + to[1]);
        rec.put("value", money(usdt ? taken : amount));
        rec.put("moneda", usdt ? field.toUpperCase(Locale.ROOT) : String.valueOf(moneda != null ? moneda : sender.get("moneda")));
        rec.put("usdt", String.valueOf(usdt));
        return rec;
    }

    /** The owner's balance in the currency asked: USDT or TRX as held, else the multichain wallet's at the countries' rates. */
    private Map<String, Object> walletBalance(Map<String, Object> user, Map<String, String> p) {
        String moneda = p.getOrDefault("moneda", "USD");
        if (moneda.equals("USDT") || moneda.equals("TRX")) {
            return put(ok(), "balance", money(decimal(balance("wallet/usdt/saldo", owner(user, p)).get(moneda.toLowerCase(Locale.ROOT)))));
        }
        Map<String, Object> wallet = balance("wallet/amount", owner(user, p));
        return put(ok(), "balance", money(converted(decimal(wallet.get("usd")), wallet.get("moneda"), moneda)));
    }

    /** The business or the user whose wallet address (the multichain hash, the USDT uhash) was scanned. */
    private Map<String, Object> searchHash(Map<String, String> p) {
        String hash = p.getOrDefault("hash", "").trim();
        Shape shape = new Shape(routes.get("wallet/hash/search"));
        Map<String, Object> biz = hash.isEmpty() ? null : find("business", "hash", hash);
        if (biz != null) return put(put(ok(), "type", "biz"), "business", fill(biz, shape, null, 1, ""));
        Map<String, Object> u = holderOf(hash, "hash", "uhash");
        if (u == null) return error("No existe una billetera con ese código");
        Map<String, Object> found = linked("user", Map.of("user_id", u.get("id")), null);
        found.put("country_id", ((Map<?, ?>) profile(u).get("country")).get("id"));
        return put(put(ok(), "type", "user"), "user", fill(found, shape, null, 1, ""));
    }

    /** The user whose profile holds this wallet address under one of the keys (hash, uhash), or null. */
    private Map<String, Object> holderOf(String hash, String... keys) {
        if (hash.isEmpty()) return null;
        for (Map<String, Object> u : table("users")) {
            for (String k : keys) if (hash.equals(profile(u).get(k))) return u;
        }
        return null;
    }

    /** An event of a business, or of the events list. */
    private Map<String, Object> findEvent(String id) {
        Map<String, Object> event = find("business/events", "id", id);
        return event != null ? event : find("events", "id", id);
    }

    /** The user's ticket of the event, opened with none on first use. */
    private Map<String, Object> ticketOf(Map<String, Object> user, Map<String, Object> event) {
        for (Map<String, Object> t : table("tickets")) {
            if (String.valueOf(user.get("id")).equals(String.valueOf(t.get("user_id"))) && String.valueOf(event.get("id")).equals(String.valueOf(t.get("event_id")))) return t;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("biz_id", bizIdOf(event));
        fields.put("event_id", String.valueOf(event.get("id")));
        fields.put("cantidad", "0");
        fields.put("total", "0");
        fields.put("moneda", String.valueOf(event.getOrDefault("moneda", "USD")));
        fields.put("hash", UUID.randomUUID().toString().replace("-", ""));
        return insert("tickets", fields, user);
    }

    /** Tickets of a paid event bought from the buyer's multichain wallet, paid to its business and added to his tickets. */
    private Map<String, Object> buyTickets(Map<String, Object> user, Map<String, String> p) {
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        Map<String, Object> event = findEvent(p.get("event_id"));
        if (event == null) return error("El evento no existe");
        int cantidad = number(p.getOrDefault("cantidad", ""), 0);
        double total = decimal(p.get("total"));
        if (cantidad <= 0 || total <= 0) return error("Ingrese un valor válido");
        if (pay(user, new String[]{"biz_id", bizIdOf(event)}, false, total, event.getOrDefault("moneda", "USD")) == null) return error("Saldo insuficiente");
        Map<String, Object> ticket = ticketOf(user, event);
        ticket.put("cantidad", String.valueOf(number(String.valueOf(ticket.get("cantidad")), 0) + cantidad));
        ticket.put("total", money(decimal(ticket.get("total")) + total));
        return ok();
    }

    /** The free ticket of a free event, once. */
    private Map<String, Object> attendEvent(Map<String, Object> user, String id) {
        Map<String, Object> event = findEvent(id);
        if (event == null) return error("El evento no existe");
        if (decimal(event.get("precio_entrada")) > 0) return error("El evento no es gratuito");
        Map<String, Object> ticket = ticketOf(user, event);
        if (number(String.valueOf(ticket.get("cantidad")), 0) > 0) return error("Ya tiene su entrada a este evento");
        ticket.put("cantidad", "1");
        return ok();
    }

    // ---- Account ----

    private Map<String, Object> login(Map<String, String> p) {
        Map<String, Object> user = findUser(p.get("username"));
        if (user == null) return error("El usuario no existe");
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, (String) user.get("id"));
        sessions.put(token, p.get("device_id"));
        boolean isNew = String.valueOf(user.get("last_login")).isEmpty();
        @SuppressWarnings("unchecked") List<String> devices = (List<String>) user.get("devices");
        // The first device a user signs in from (signup may send none) becomes the user's own.
        if (devices.isEmpty()) devices.add(p.get("device_id"));
        device(user, p);
        boolean known = devices.contains(p.get("device_id"));
        if (!known) {
            user.put("pending_device", p.get("device_id"));
            codes.put("device:" + user.get("id"), sixDigits());
        }
        user.put("last_login", now());
        Map<String, Object> out = ok();
        out.put("auth_token", token);
        out.put("user", publicUser(user));
        out.put("is_new", String.valueOf(isNew));
        out.put("is_active", String.valueOf(known));
        out.put("is_agent", "false");
        out.put("has_umc", "false");
        return out;
    }

    private Map<String, Object> signup(Map<String, String> p) {
        for (String k : new String[]{"username", "password", "email", "first_name", "last_name"}) {
            if (p.getOrDefault(k, "").isBlank()) return error("Falta el campo " + k);
        }
        if (findUser(p.get("username")) != null) return error("El nombre de usuario ya está en uso");
        if (findUser(p.get("email")) != null) return error("El correo electrónico ya está registrado");
        return put(ok(), "user_id", newUser(p).get("id"));
    }

    private Map<String, Object> newUser(Map<String, String> p) {
        String id = id();
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("id", id);
        profile.put("phone", "");
        for (String k : new String[]{"cedula", "avatar", "about_me", "estado_civil", "address", "website",
                "facebook_profile_url", "linkedin", "whatsapp"}) {
            profile.put(k, p.getOrDefault(k, ""));
        }
        profile.put("gender", p.getOrDefault("gender", ""));
        profile.put("date_of_birth", p.getOrDefault("date_of_birth", ""));
        profile.put("edad", "");
        for (String k : new String[]{"hash", "bhash", "ehash", "thash", "uhash"}) {
            // A USDT (TRC-20) address is 34 characters long, as the wallet's transfer box checks.
            profile.put(k, (k.equals("uhash") ? "TR" : "") + UUID.randomUUID().toString().replace("-", ""));
        }
        Map<String, Object> country = find("countries", "id", p.get("country_id"));
        profile.put("moneda", country == null ? "USD" : country.get("moneda"));
        profile.put("lang", p.getOrDefault("lang", "es").isEmpty() ? "es" : p.getOrDefault("lang", "es"));
        profile.put("style", "");
        for (String k : new String[]{"has_biz", "has_domain", "has_cab", "has_bike", "is_delivery_guy",
                "has_relationship", "notify_cajeros", "notify_speak"}) {
            profile.put(k, p.getOrDefault(k, "0"));
        }
        profile.put("rank", "0");
        places(p, profile);
        profile.put("profession", profession(p.getOrDefault("profession", "")));

        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("_id", id);
        user.put("username", p.get("username"));
        user.put("password", p.get("password"));
        user.put("first_name", p.get("first_name"));
        user.put("last_name", p.get("last_name"));
        user.put("email", p.get("email"));
        user.put("is_staff", "0");
        user.put("is_superuser", "0");
        user.put("is_active", "1");
        user.put("last_login", "");
        user.put("date_joined", now());
        user.put("group", table("groups").isEmpty() ? Map.of("id", "1", "name", "") : table("groups").get(0));
        user.put("client", null);
        user.put("avatar", "");
        user.put("gender", profile.get("gender"));
        user.put("profile", profile);
        List<String> devices = new ArrayList<>();
        if (p.get("device_id") != null) devices.add(p.get("device_id"));
        user.put("devices", devices);
        table("users").add(user);
        return user;
    }

    /** The profession of that name, added to the list when it is new. */
    private Map<String, Object> profession(String name) {
        Map<String, Object> profession = find("professions", "name", name);
        if (profession == null) {
            profession = new LinkedHashMap<>();
            profession.put("id", id());
            profession.put("name", name);
            table("professions").add(profession);
        }
        return Map.of("id", profession.get("id"), "name", profession.get("name"));
    }

    /** Country, province and city as the records that the *_id values name. */
    private void places(Map<String, ?> ids, Map<String, Object> into) {
        into.put("country", ref("countries", String.valueOf(ids.get("country_id"))));
        into.put("province", ref("provinces", String.valueOf(ids.get("province_id"))));
        into.put("city", ref("cities", String.valueOf(ids.get("city_id"))));
    }

    private Map<String, Object> ref(String table, String id) {
        Map<String, Object> rec = find(table, "id", id);
        return rec != null ? rec : table(table).isEmpty() ? new LinkedHashMap<>(Map.of("id", "", "name", "")) : table(table).get(0);
    }

    private Map<String, Object> publicUser(Map<String, Object> user) {
        Map<String, Object> out = new LinkedHashMap<>(user);
        out.remove("password");
        out.remove("devices");
        out.remove("pending_device");
        out.remove("pending_phone");
        out.remove("pending_email");
        return out;
    }

    /** The account named by username, e-mail or phone, as the screens that add a person read it. */
    private Map<String, Object> searchAccount(Map<String, String> p) {
        Map<String, Object> found = findUser(p.get("username"));
        for (Map<String, Object> u : table("users")) {
            if (found == null && String.valueOf(profile(u).get("phone")).equals(p.get("username"))) found = u;
        }
        if (found == null) return error("La cuenta no existe");
        Map<String, Object> out = ok();
        out.put("user", person(found.get("id")));
        return out;
    }

    private Map<String, Object> findUser(String name) {
        if (name == null) return null;
        for (Map<String, Object> u : table("users")) {
            if (name.equalsIgnoreCase(String.valueOf(u.get("username"))) || name.equalsIgnoreCase(String.valueOf(u.get("email")))) {
                return u;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> profile(Map<String, Object> user) {
        return (Map<String, Object>) user.get("profile");
    }

    private Map<String, Object> sendSms(Map<String, Object> user, String phone) {
        if (phone == null || phone.isBlank() || phone.equals("null")) return error("Ingrese un número de teléfono");
        for (Map<String, Object> u : table("users")) {
            if (u != user && phone.equals(profile(u).get("phone"))) return error("El número de teléfono ya está registrado");
        }
        user.put("pending_phone", phone);
        codes.put(phone, sixDigits());
        return ok();
    }

    private Map<String, Object> activate(Map<String, Object> user, Map<String, String> p) {
        String phone = p.getOrDefault("phone", String.valueOf(user.get("pending_phone")));
        if (phone == null || phone.isEmpty() || phone.equals("null")) phone = String.valueOf(user.get("pending_phone"));
        boolean matches = p.getOrDefault("code", "").equals(codes.get(phone));
        if (!matches && !"0".equals(p.get("valid"))) return error("El código ingresado es incorrecto");
        profile(user).put("phone", phone);
        profile(user).put("phone_verified", matches ? "1" : "0");
        codes.remove(phone);
        return ok();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> storeDevice(Map<String, Object> user, Map<String, String> p) {
        String key = "device:" + user.get("id");
        if (!p.getOrDefault("code", "").equals(codes.get(key))) return error("El código ingresado es incorrecto");
        ((List<String>) user.get("devices")).add(String.valueOf(user.remove("pending_device")));
        codes.remove(key);
        return ok();
    }

    private Map<String, Object> forgot(Map<String, String> p) {
        Map<String, Object> user = findUser(p.getOrDefault("email", p.get("username")));
        if (user == null) return error("No existe una cuenta con ese correo");
        String email = String.valueOf(user.get("email"));
        codes.put(email, sixDigits());
        Map<String, Object> out = put(ok(), "email", email);
        return put(out, "target", "email");
    }

    private Map<String, Object> reset(Map<String, String> p) {
        Map<String, Object> user = findUser(p.get("email"));
        if (user == null) return error("No existe una cuenta con ese correo");
        String email = String.valueOf(user.get("email"));
        if (!p.getOrDefault("code", "").equals(codes.get(email))) return error("El código ingresado es incorrecto");
        Map<String, Object> out = setPassword(user, p.get("password"));
        codes.remove(email);
        return out;
    }

    /** A new password of at least 4 characters replaces the user's one. */
    private static Map<String, Object> setPassword(Map<String, Object> user, String password) {
        if (password == null || password.trim().length() < 4) return error("La contraseña es muy corta");
        user.put("password", password.trim());
        return ok();
    }

    /** The current password, checked, lets the new one replace it. */
    private Map<String, Object> changePassword(Map<String, Object> user, Map<String, String> p) {
        if (!String.valueOf(user.get("password")).equals(p.get("old_password"))) return error("La contraseña actual es incorrecta");
        return setPassword(user, p.get("new_password"));
    }

    /** The edit form's fields change the user's own record once the user's password is confirmed. */
    private Map<String, Object> updateProfile(Map<String, Object> user, Map<String, String> p) {
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        Map<String, Object> other = findUser(p.get("username"));
        if (other != null && other != user) return error("El nombre de usuario ya está en uso");
        for (String k : new String[]{"first_name", "last_name", "username"}) user.put(k, p.getOrDefault(k, ""));
        for (String k : new String[]{"cedula", "about_me", "gender", "estado_civil", "date_of_birth", "address", "website",
                "facebook", "linkedin", "twitter", "youtube", "instagram", "whatsapp"}) {
            profile(user).put(k, p.getOrDefault(k, ""));
        }
        user.put("gender", profile(user).get("gender"));
        profile(user).put("has_relationship", "true".equals(p.get("has_relationship")) ? "1" : "0");
        places(p, profile(user));
        profile(user).put("profession", profession(p.getOrDefault("profession", "")));
        Map<String, Object> out = ok();
        for (String k : new String[]{"country", "province", "city", "profession"}) out.put(k, profile(user).get(k));
        return out;
    }

    /** The user's billing data with its country, province and city, or null while the user has none. */
    private Map<String, Object> showClient(Map<String, Object> user) {
        Map<String, Object> client = find("clients", "user_id", String.valueOf(user.get("id")));
        if (client != null) {
            client = new LinkedHashMap<>(client);
            places(client, client);
        }
        return put(ok(), "client", client);
    }

    /** The code mailed by destroy/confirmation deletes the account: it can no longer sign in. */
    private Map<String, Object> destroyAccount(Map<String, Object> user, Map<String, String> p) {
        if (!mailCode(user, p)) return error("El código ingresado es incorrecto");
        table("users").remove(user);
        tokens.values().removeIf(user.get("id")::equals);
        return ok();
    }

    /** A code sent to the signed-in user's mail: "mail:" + user id. */
    private boolean mailCode(Map<String, Object> user, Map<String, String> p) {
        boolean matches = p.getOrDefault("code", "").equals(codes.get("mail:" + user.get("id")));
        if (matches) codes.remove("mail:" + user.get("id"));
        return matches;
    }

    private Map<String, Object> supportReset(Map<String, Object> user, Map<String, String> p) {
        if (p.getOrDefault("password", "").trim().length() < 4) return error("La contraseña es muy corta");
        if (!mailCode(user, p)) return error("El código ingresado es incorrecto");
        return setPassword(user, p.get("password"));
    }

    private Map<String, Object> changeEmail(Map<String, Object> user, Map<String, String> p) {
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        Map<String, Object> other = findUser(p.get("email"));
        if (other != null && other != user) return error("El correo electrónico ya está registrado");
        user.put("pending_email", p.get("email"));
        codes.put("mail:" + user.get("id"), sixDigits());
        return ok();
    }

    private Map<String, Object> confirmEmail(Map<String, Object> user, Map<String, String> p) {
        if (!mailCode(user, p)) return error("El código ingresado es incorrecto");
        Object email = user.remove("pending_email");
        if (email != null) user.put("email", email);
        user.put("email_verified", "1");
        return put(ok(), "email", user.get("email"));
    }

    /** A transaction id is credited once: the first capture answers CAPTURADO, later ones CAPTURADA_ANTES. */
    private Map<String, Object> captureBitcoin(Map<String, Object> user, Map<String, String> p) {
        if (p.getOrDefault("txid", "").isBlank()) return error("Transacción no encontrada");
        if (find("wallet/capture/bitcoin", "txid", p.get("txid")) != null) return put(ok(), "estado", "CAPTURADA_ANTES");
        insert("wallet/capture/bitcoin", p, user);
        return put(ok(), "estado", "CAPTURADO");
    }

    // ---- Wallet: balances, transfers and their lists ----

    /** The user with the phone (or username) typed, as the transfer box reads it. */
    private Map<String, Object> searchPhone(Map<String, String> p) {
        String phone = p.getOrDefault("phone", "").trim();
        Map<String, Object> found = findUser(phone);
        for (Map<String, Object> u : table("users")) {
            if (found == null && !phone.isEmpty() && phone.equals(profile(u).get("phone"))) found = u;
        }
        if (found == null) return error("No existe un usuario con ese número");
        Map<String, Object> u = linked("user", Map.of("user_id", found.get("id")), null);
        u.put("country_id", ((Map<?, ?>) profile(found).get("country")).get("id"));
        return put(ok(), "user", u);
    }

    /** Who a wallet request speaks for: the business its "biz" type or its hash names, else the user. */
    private String[] owner(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> biz = find("business", "hash", p.get("from"));
        String bizId = biz != null ? String.valueOf(biz.get("id")) : "biz".equals(p.get("type")) ? p.get("biz_id") : null;
        return bizId != null ? new String[]{"biz_id", bizId} : new String[]{"user_id", String.valueOf(user.get("id"))};
    }

    /** The owner's record in a balance table (wallet/amount, wallet/usdt/saldo, ...), opened at zero. */
    private Map<String, Object> balance(String table, String[] owner) {
        Map<String, Object> rec = null;
        for (Map<String, Object> r : table(table)) {
            if (owner[1].equals(String.valueOf(r.get(owner[0]))) && (owner[0].equals("biz_id") || !r.containsKey("biz_id"))) rec = r;
        }
        if (rec == null) {
            rec = new LinkedHashMap<>();
            rec.put(owner[0], owner[1]);
            table(table).add(rec);
        }
        String moneda = String.valueOf(currency(owner).get("moneda"));
        rec.putIfAbsent("moneda", moneda);
        rec.putIfAbsent("iso", moneda);
        return rec;
    }

    /** The country of the owner (the business's, or the user's profile), with its currency and its rate to the dollar. */
    private Map<String, Object> currency(String[] owner) {
        Map<String, Object> user = find("users", "id", owner[1]);
        Map<String, Object> biz = owner[0].equals("biz_id") ? find("business", "id", owner[1]) : null;
        Object country = biz != null ? biz.get("country_id") : user == null ? null : ((Map<?, ?>) profile(user).get("country")).get("id");
        Map<String, Object> rec = find("countries", "id", String.valueOf(country));
        return rec != null ? rec : Map.of("moneda", "USD", "rate", "1");
    }

    private Map<String, Object> currency(Map<String, Object> user, Map<String, String> p) {
        return currency(owner(user, p));
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Takes the amount of a balance field from one record and gives it to the other (none where it
     * leaves the wallet); false, moving nothing, past the sender's balance.
     */
    private static boolean move(Map<String, Object> from, Map<String, Object> to, String field, double amount) {
        if (decimal(from.get(field)) < amount) return false;
        for (Map<String, Object> rec : to == null ? List.of(from) : List.of(from, to)) {
            rec.put(field, money(decimal(rec.get(field)) + (rec == from ? -amount : amount)));
        }
        return true;
    }

    /** Moves the amount, in the currency the box shows, from the sender's balance to the recipient's, and keeps the movement. */
    private Map<String, Object> walletSend(Map<String, Object> user, Map<String, String> p) {
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        double amount = decimal(p.get("amount"));
        if (amount <= 0) return error("Ingrese un valor válido");
        String[] to = "biz".equals(p.get("type")) ? new String[]{"biz_id", p.get("to")} : new String[]{"user_id", p.get("to")};
        if (find(to[0].equals("biz_id") ? "business" : "users", "id", to[1]) == null) return error("El destinatario no existe");
        String moneda = p.getOrDefault("moneda", "USD");
        boolean usdt = moneda.equals("USDT") || moneda.equals("TRX");
        String[] from = owner(user, p);
        if (java.util.Arrays.equals(from, to)) return error("No puede transferirse a sí mismo");
        Map<String, Object> rec = transfer(user, from, to, usdt ? moneda.toLowerCase(Locale.ROOT) : "usd", amount, moneda);
        if (rec == null) return error("Saldo insuficiente");
        return put(ok(), "id", rec.get("id"));
    }

    /**
     * Sends USDT or TRX from the owner's balance to an address: a user's or a business's uhash gets
     * it in its own USDT balance, an outside address takes it out; the movement is kept for the USDT pages' lists.
     */
    private Map<String, Object> coinTransfer(Map<String, Object> user, Map<String, String> p, String moneda) {
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        double amount = decimal(p.get("amount"));
        if (amount <= 0) return error("Ingrese un valor válido");
        String[] from = owner(user, p);
        String[] to = addressOwner(p.getOrDefault("hash", ""));
        if (java.util.Arrays.equals(from, to)) return error("No puede transferirse a sí mismo");
        Map<String, Object> receiver = to == null ? null : balance("wallet/usdt/saldo", to);
        if (!move(balance("wallet/usdt/saldo", from), receiver, moneda.toLowerCase(Locale.ROOT), amount)) return error("Saldo insuficiente");
        Map<String, Object> rec = insert("wallet/transactions", new HashMap<>(), user);
        rec.put("from", from[0] + ":" + from[1]);
        rec.put("to", to != null ? to[0] + ":" + to[1] : "hash:" + p.getOrDefault("hash", ""));
        rec.put("value", money(amount));
        rec.put("moneda", moneda);
        rec.put("usdt", "true");
        return put(ok(), "id", rec.get("id"));
    }

    /** The business or the user whose USDT address (uhash) this is; none for an outside address. */
    private String[] addressOwner(String hash) {
        Map<String, Object> biz = hash.isEmpty() ? null : find("business", "uhash", hash);
        if (biz != null) return new String[]{"biz_id", String.valueOf(biz.get("id"))};
        Map<String, Object> u = holderOf(hash, "uhash");
        return u == null ? null : new String[]{"user_id", String.valueOf(u.get("id"))};
    }

    /** The owner's movements, newest first, each with the other party (a user or a business) and a minus when sent. */
    private Map<String, Object> walletTransactions(Map<String, Object> user, Map<String, String> p, boolean usdt) {
        String[] owner = owner(user, p);
        String me = owner[0] + ":" + owner[1];
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : table("wallet/transactions")) {
            boolean sent = me.equals(r.get("from"));
            if (!sent && !me.equals(r.get("to")) || usdt != Boolean.parseBoolean(String.valueOf(r.get("usdt")))) continue;
            String[] other = String.valueOf(sent ? r.get("to") : r.get("from")).split(":");
            Map<String, Object> row = new LinkedHashMap<>();
            if (other[0].equals("biz_id")) {
                Map<String, Object> biz = find("business", "id", other[1]);
                row.put("type", "biz");
                row.put("biz_id", other[1]);
                row.put("name", biz.get("name"));
                row.put("logo", biz.getOrDefault("logo", ""));
            } else if (other[0].equals("hash")) {
                // An outside address: a party with user id "0", named by the address.
                row.putAll(Map.of("type", "user", "user_id", "0", "first_name", other[1], "last_name", "", "avatar", "", "gender", ""));
            } else {
                row.putAll(linked("user", Map.of("user_id", other[1]), null));
                row.put("type", "user");
                row.put("user_id", other[1]);
            }
            // The movement's own fields, over the party's (whose profile has its own currency).
            row.put("id", r.get("id"));
            row.put("hash", r.get("id"));
            row.put("value", (sent ? "-" : "") + r.get("value"));
            row.put("moneda", r.get("moneda"));
            row.put("source", other[0].equals("hash") ? "TRON" : "trans");
            row.put("created", r.get("created_at"));
            rows.add(0, row);
        }
        return put(ok(), "transactions", new ArrayList<>(page(rows, p)));
    }

    private Map<String, Object> registerDevice(Map<String, Object> user, Map<String, String> p) {
        device(user, p).put("is_active", "true");
        Map<String, Object> out = ok();
        for (String k : new String[]{"has_cab", "has_biz", "has_domain"}) out.put(k, profile(user).get(k));
        return out;
    }

    private Map<String, Object> findDevice(Map<String, Object> user, String deviceId) {
        for (Map<String, Object> d : table("devices")) {
            if (user.get("id").equals(d.get("user_id")) && String.valueOf(d.get("device_id")).equals(deviceId)) return d;
        }
        return null;
    }

    /**
     * The user's record of the device that the request names by device_id, made on its first use
     * (sign-in or register); each use keeps what it sends of the device and the time.
     */
    private Map<String, Object> device(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> rec = findDevice(user, p.get("device_id"));
        if (rec == null) {
            rec = insert("devices", new HashMap<>(), user);
            for (String k : new String[]{"device_id", "device_name", "platform", "firebase_token", "expire"}) rec.put(k, p.getOrDefault(k, ""));
            rec.put("lat", "0");
            rec.put("lng", "0");
            rec.put("is_active", "true");
            rec.put("created", now());
        }
        for (String k : new String[]{"device_name", "platform", "firebase_token", "lat", "lng", "version"}) {
            if (p.get(k) != null) rec.put(k, p.get(k));
        }
        rec.put("updated", now());
        return rec;
    }

    /** The device stops taking the user's messages: it stays in the list, inactive. */
    private Map<String, Object> unregisterDevice(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> rec = findDevice(user, p.get("device_id"));
        if (rec == null) return error("El dispositivo no está registrado");
        rec.put("firebase_token", "");
        rec.put("is_active", "false");
        return ok();
    }

    /**
     * Another of the caller's devices, named by its record's id, is forgotten once the password is
     * confirmed: its sessions end, and signing in from it again needs the code sent.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> destroyDevice(Map<String, Object> user, Map<String, String> p) {
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        Map<String, Object> rec = own("devices", "id", user, p.get("session_id"));
        if (rec == null) return error("El dispositivo no existe");
        table("devices").remove(rec);
        String deviceId = String.valueOf(rec.get("device_id"));
        ((List<String>) user.get("devices")).remove(deviceId);
        tokens.keySet().removeIf(t -> tokens.get(t).equals(user.get("id")) && deviceId.equals(sessions.get(t)));
        return ok();
    }

    private Map<String, Object> comunicado(Map<String, Object> user) {
        for (Map<String, Object> c : table("comunicados")) {
            @SuppressWarnings("unchecked") List<Object> seen = (List<Object>) c.computeIfAbsent("seen", k -> new ArrayList<>());
            if (!seen.contains(user.get("id"))) {
                seen.add(user.get("id"));
                return put(ok(), "mensaje", c.get("mensaje"));
            }
        }
        return error("No hay comunicados");
    }

    /** The chat between the user and the other party (a user or a business) of the type and reference asked (each ticket its own), opened on first use. */
    private Map<String, Object> loadChat(Map<String, Object> user, Map<String, String> p) {
        String me = String.valueOf(user.get("id"));
        String other = p.getOrDefault("usuario_id", "");
        Map<String, Object> chat = null;
        for (Map<String, Object> c : table("chat")) {
            boolean same = true;
            for (String k : new String[]{"biz_id", "type", "ref_id"}) same &= p.getOrDefault(k, "").equals(String.valueOf(c.getOrDefault(k, "")));
            if (between(c, me, other) && same) chat = c;
        }
        if (chat == null) {
            chat = insert("chat", p, user);
            chat.put("room_id", UUID.randomUUID().toString().replace("-", ""));
            chat.put("msg", "");
            chat.put("readed", "1");
        }
        Map<String, Object> out = ok();
        out.put("chat_id", chat.get("id"));
        out.put("room_id", chat.get("room_id"));
        Map<String, Object> customer = find("users", "id", me.equals(chat.get("user_id")) ? other : String.valueOf(chat.get("user_id")));
        Map<String, Object> flat = customer == null ? new LinkedHashMap<>() : person(customer.get("id"));
        for (String k : new String[]{"first_name", "last_name", "email", "avatar", "phone", "gender", "profession"}) {
            flat.putIfAbsent(k, "");
        }
        flat.putIfAbsent("rank", "0");
        out.put("customer", flat);
        return out;
    }

    /** The chat is between the two users, whoever opened it. */
    private static boolean between(Map<String, Object> chat, String a, String b) {
        return a.equals(chat.get("user_id")) && b.equals(chat.get("usuario_id")) || b.equals(chat.get("user_id")) && a.equals(chat.get("usuario_id"));
    }

    /** The block that the one user keeps on the other, or null. */
    private Map<String, Object> blockOf(Object blocker, Object blocked) {
        for (Map<String, Object> b : table("chat/blocks")) {
            if (String.valueOf(blocker).equals(b.get("user_id")) && String.valueOf(blocked).equals(b.get("usuario_id"))) return b;
        }
        return null;
    }

    /** Whether the chat with usuario_id is locked: case 1 when the caller blocked him, 2 when he blocked the caller. */
    private Map<String, Object> locking(Map<String, Object> user, Map<String, String> p) {
        if (blockOf(user.get("id"), p.get("usuario_id")) != null) return put(ok(), "case", "1");
        if (blockOf(p.get("usuario_id"), user.get("id")) != null) return put(ok(), "case", "2");
        return error("El chat no está bloqueado");
    }

    /** The caller blocks usuario_id, or lifts his block. */
    private Map<String, Object> block(Map<String, Object> user, Map<String, String> p, boolean block) {
        String other = p.getOrDefault("usuario_id", "");
        if (find("users", "id", other) == null || other.equals(user.get("id"))) return error("El usuario no existe");
        Map<String, Object> rec = blockOf(user.get("id"), other);
        if (!block && rec == null) return error("El usuario no está bloqueado");
        if (!block) table("chat/blocks").remove(rec);
        if (block && rec == null) insert("chat/blocks", Map.of("usuario_id", other), user);
        return ok();
    }

    /** The report is kept apart; with bloquear_y_eliminar 1 the caller also blocks usuario_id and his chats with him go. */
    private Map<String, Object> reportChat(Map<String, Object> user, Map<String, String> p) {
        String me = String.valueOf(user.get("id"));
        String other = p.getOrDefault("usuario_id", "");
        if (find("users", "id", other) == null) return error("El usuario no existe");
        insert("chat/reports", p, user);
        if ("1".equals(p.get("bloquear_y_eliminar"))) {
            Map<String, Object> out = block(user, p, true);
            table("chat").removeIf(c -> between(c, me, other));
            return out;
        }
        return ok();
    }

    /** Every notification addressed to the caller is read (and shown as read). */
    private Map<String, Object> readAllNotifications(Map<String, Object> user) {
        for (Map<String, Object> n : table("notifications")) {
            Object to = n.containsKey("to_id") ? n.get("to_id") : n.get("user_id");
            if (!String.valueOf(user.get("id")).equals(String.valueOf(to))) continue;
            n.put("readed", "1");
            n.put("is_archive", "true");
        }
        return ok();
    }

    /** The caller refuses the access that his device record session_id asked for: that device's sessions end. */
    private Map<String, Object> denyAccess(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> rec = own("devices", "id", user, p.get("session_id"));
        if (rec == null) return error("El dispositivo no existe");
        String deviceId = String.valueOf(rec.get("device_id"));
        tokens.keySet().removeIf(t -> tokens.get(t).equals(user.get("id")) && deviceId.equals(sessions.get(t)));
        return ok();
    }

    /** A business's post as a plain page, the business named by account or id and the post by slug or id; null when there is none. */
    private String blogPost(String account, String slug) {
        Map<String, Object> biz = find("business", "account", account);
        if (biz == null) biz = find("business", "id", account);
        if (biz == null) return null;
        for (Map<String, Object> post : table("business/posts")) {
            if (!String.valueOf(biz.get("id")).equals(bizIdOf(post)) || !slug.equals(String.valueOf(post.get("slug"))) && !slug.equals(String.valueOf(post.get("id")))) continue;
            String title = escape(post.get("title"));
            return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                    + (!"quote".equals(post.get("type")) ? "" : "<blockquote>" + escape(post.get("quote_text")) + " -- " + escape(post.get("quote_author")) + "</blockquote>")
                    + post.getOrDefault("content", post.getOrDefault("description", "")) + "</body></html>";
        }
        return null;
    }

    private static String escape(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- Messages, counters and lists that the screens read in their own shape ----

    private static final String[] COLORS = {"#1E88E5", "#43A047", "#E53935", "#8E24AA", "#FB8C00", "#00897B"};

    /**
     * Stores a chat or topic message as ChatUtil and TopicUtil read it: files are kept and named,
     * a contact, video or file is an object, a location is [lng, lat].
     */
    private Map<String, Object> sendMessage(String path, Map<String, Object> user, Map<String, String> p) {
        boolean topic = path.startsWith("topics/");
        String tipo = p.getOrDefault("tipo", "text");
        Map<String, String> fields = new LinkedHashMap<>(p);
        for (String k : new String[]{"image", "audio", "file", "contentType", "lat", "lng", "name", "phone", "email", "avatar"}) {
            fields.remove(k);
        }
        String stored = null;
        String data = p.getOrDefault("image", p.getOrDefault("audio", p.get("file")));
        if (data != null && !data.isEmpty()) {
            try {
                stored = storeSent(data, p.getOrDefault("filename", "archivo"));
            } catch (IllegalArgumentException e) {
                return error("El archivo no es válido");
            }
        }
        if (!tipo.equals("text") && !tipo.equals("link") && !tipo.equals("location") && !tipo.equals("contact")
                && !tipo.equals("money") && stored == null) {
            return error("No se recibió ningún archivo");
        }
        Map<String, Object> rec = insert(topic ? "topics/message" : "chat/message", fields, user);
        rec.put("tipo", tipo);
        rec.putIfAbsent("msg", "");
        rec.put("readed", "false");
        rec.put("received", "false");
        rec.put("thik", "false");
        rec.put("username", user.get("username"));
        rec.put("color", COLORS[number(String.valueOf(user.get("id")), 0) % COLORS.length]);
        String filename = p.getOrDefault("filename", "");
        switch (tipo) {
            case "image": rec.put("image", stored); break;
            case "audio": rec.put("audio", stored); rec.putIfAbsent("duration", "0"); break;
            case "video": rec.put("video", new LinkedHashMap<>(Map.of("filename", stored, "thumbnail", "",
                    "duration", p.getOrDefault("duration", "0")))); break;
            case "file": rec.put("archivo", new LinkedHashMap<>(Map.of("filename", stored,
                    "ext", filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1) : ""))); break;
            case "contact":
                Map<String, Object> contact = new LinkedHashMap<>();
                for (String k : new String[]{"name", "avatar", "phone", "email"}) contact.put(k, p.getOrDefault(k, ""));
                rec.put("contact", contact);
                break;
            case "location":
                try {
                    rec.put("location", List.of(Double.parseDouble(p.get("lng")), Double.parseDouble(p.get("lat"))));
                } catch (RuntimeException e) {
                    table("topics/message").remove(rec);
                    table("chat/message").remove(rec);
                    return error("La ubicación no es válida");
                }
                break;
            case "link":
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("https?://([^/\\s]+)").matcher(String.valueOf(rec.get("msg")));
                String host = m.find() ? m.group(1) : "";
                rec.put("link_host", host);
                rec.put("link_title", host);
                rec.put("link_description", "");
                rec.put("link_image", "");
                break;
            default:
        }
        Map<String, Object> chat = topic ? null : find("chat", "id", p.get("chat_id"));
        if (chat != null) {
            chat.put("msg", rec.get("msg"));
            chat.put("updated_at", now());
            chat.put("sender_id", rec.get("user_id"));
            chat.put("readed", "0");
            chat.put("tipo", tipo);
            // A new message brings the chat back to the inbox of a user who had deleted it.
            chat.remove("left_by");
        }
        return put(ok(), "message", new LinkedHashMap<>(rec));
    }

    private Map<String, Object> resetCount(Map<String, Object> user, Map<String, String> p) {
        for (Map<String, Object> d : table("devices")) {
            if (String.valueOf(user.get("id")).equals(String.valueOf(d.get("user_id")))
                    && String.valueOf(d.get("device_id")).equals(p.get("device_id"))) {
                d.put("count", "0");
            }
        }
        return ok();
    }

    private Map<String, Object> sendAcciones(Map<String, Object> user, Map<String, String> p) {
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        if (find("users", "id", p.get("to")) == null) return error("El destinatario no existe");
        double amount;
        try {
            amount = Double.parseDouble(p.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            return error("Ingrese un valor válido");
        }
        if (amount <= 0) return error("Ingrese un valor válido");
        Map<String, String> fields = new LinkedHashMap<>(p);
        fields.remove("password");
        return put(ok(), "id", insert("acciones", fields, user).get("id"));
    }

    /**
     * Part or all of the caller's ticket (ticket_id) goes to the user "to", added to that user's
     * ticket of the same event or to a new one; the price paid moves with the tickets.
     */
    private Map<String, Object> sendTickets(Map<String, Object> user, Map<String, String> p) {
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        Map<String, Object> ticket = own("tickets", "id", user, p.get("ticket_id"));
        if (ticket == null) return error("El ticket no existe");
        Map<String, Object> to = find("users", "id", p.get("to"));
        if (to == null || to == user) return error("El destinatario no existe");
        int amount = number(p.getOrDefault("cantidad", ""), 0);
        int held = number(String.valueOf(ticket.get("cantidad")), 0);
        if (amount <= 0) return error("Ingrese un valor válido");
        if (amount > held) return error("No tiene suficientes tickets");
        Map<String, Object> theirs = null;
        for (Map<String, Object> t : table("tickets")) {
            if (String.valueOf(to.get("id")).equals(String.valueOf(t.get("user_id")))
                    && String.valueOf(ticket.get("event_id")).equals(String.valueOf(t.get("event_id")))) theirs = t;
        }
        if (theirs == null) {
            theirs = new LinkedHashMap<>(ticket);
            theirs.put("id", id());
            theirs.put("_id", theirs.get("id"));
            theirs.put("user_id", to.get("id"));
            theirs.put("cantidad", "0");
            theirs.put("total", "0");
            theirs.put("hash", UUID.randomUUID().toString().replace("-", ""));
            theirs.put("created_at", now());
            table("tickets").add(theirs);
        }
        double price = decimal(ticket.get("total")) / held * amount;
        ticket.put("cantidad", String.valueOf(held - amount));
        ticket.put("total", money(decimal(ticket.get("total")) - price));
        theirs.put("cantidad", String.valueOf(number(String.valueOf(theirs.get("cantidad")), 0) + amount));
        theirs.put("total", money(decimal(theirs.get("total")) + price));
        return ok();
    }

    /** The acciones the user sent ("out") and received ("in"), newest first. */
    private Map<String, Object> accionesTransactions(Map<String, Object> user, Map<String, String> p) {
        String me = String.valueOf(user.get("id"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : table("acciones")) {
            boolean sent = me.equals(String.valueOf(r.get("user_id")));
            if (!sent && !me.equals(String.valueOf(r.get("to")))) continue;
            Map<String, Object> other = find("users", "id", String.valueOf(sent ? r.get("to") : r.get("user_id")));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", r.get("id"));
            row.put("type", sent ? "out" : "in");
            row.put("value", r.get("amount"));
            row.put("created", r.get("created_at"));
            row.put("fullname", other == null ? "" : other.get("first_name") + " " + other.get("last_name"));
            rows.add(0, row);
        }
        return put(ok(), "transactions", new ArrayList<>(page(rows, p)));
    }

    /** A member of the network tree with the members it sponsors (patrocinador_id), four levels down. */
    private Map<String, Object> networkNode(Map<String, Object> member, Map<String, Object> viewer, int depth) {
        Map<String, Object> node = publicUser(member);
        node.putAll(profile(member));
        node.remove("profile");
        node.put("id", member.get("id"));
        for (String k : new String[]{"rank", "puntos", "puntos_left", "puntos_right", "nivel"}) {
            if (String.valueOf(node.getOrDefault(k, "")).isEmpty()) node.put(k, "0");
        }
        node.putIfAbsent("rango", "");
        node.putIfAbsent("color", "#1565C0");
        node.putIfAbsent("code", member.get("username"));
        node.put("directo", viewer.get("id").equals(member.get("patrocinador_id")) ? "SI" : "NO");
        node.put("is_active", String.valueOf("1".equals(member.get("is_active"))));
        List<Object> children = new ArrayList<>();
        for (Map<String, Object> u : depth < 4 ? table("users") : List.<Map<String, Object>>of()) {
            if (member.get("id").equals(u.get("patrocinador_id"))) children.add(networkNode(u, viewer, depth + 1));
        }
        node.put("children", children);
        return node;
    }

    /** The user's purchases of tokens, counted, and the USDT they cost. */
    private Map<String, Object> inversionStats(Map<String, Object> user) {
        int n = 0;
        double total = 0;
        for (Map<String, Object> r : table("inversiones/order")) {
            if (!String.valueOf(user.get("id")).equals(String.valueOf(r.get("user_id")))) continue;
            n++;
            total += cost(r);
        }
        List<Object> stats = new ArrayList<>();
        stats.add(Map.of("name", "Inversiones", "value", String.valueOf(n)));
        stats.add(Map.of("name", "Total invertido", "value", String.format(Locale.US, "%.2f", total)));
        return put(ok(), "stats", stats);
    }

    /** Tokens of the investment the user holds: those bought, plus those received, less those sent. */
    private int tokens(Map<String, Object> user, Object inversionId) {
        int n = 0;
        String me = String.valueOf(user.get("id"));
        for (String t : new String[]{"inversiones/order", "inversiones/send"}) {
            for (Map<String, Object> r : table(t)) {
                if (!String.valueOf(inversionId).equals(String.valueOf(r.get("inversion_id")))) continue;
                int cantidad = number(String.valueOf(r.get("cantidad")), 0);
                if (me.equals(String.valueOf(r.get("user_id")))) n += t.endsWith("order") ? cantidad : -cantidad;
                if (me.equals(String.valueOf(r.get("usuario_id")))) n += cantidad;
            }
        }
        return n;
    }

    /** The offers, each with what is left of it and the tokens the user holds ("adquirido"). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> investments(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> out = generic("inversiones", "POST", p, user);
        for (Object o : (List<Object>) out.get("inversiones")) {
            ((Map<String, Object>) o).put("adquirido", String.valueOf(tokens(user, ((Map<String, Object>) o).get("id"))));
        }
        return out;
    }

    private Map<String, Object> investment(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> inv = find("inversiones", "id", p.get("inversion_id"));
        if (inv == null) return error("La inversión no existe");
        Map<String, Object> out = new LinkedHashMap<>(inv);
        out.put("adquirido", String.valueOf(tokens(user, inv.get("id"))));
        return put(ok(), "inversion", out);
    }

    /** What a token of an offer costs, in USDT. */
    private static final double TOKEN_PRICE = 10;

    /** Buys tokens of an offer at TOKEN_PRICE each from the user's USDT balance. */
    private Map<String, Object> investmentOrder(Map<String, Object> user, Map<String, String> p) {
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        Map<String, Object> inv = find("inversiones", "id", p.get("inversion_id"));
        if (inv == null) return error("La inversión no existe");
        int cantidad = number(p.getOrDefault("cantidad", ""), 0);
        int left = number(String.valueOf(inv.get("disponible")), 0);
        if (cantidad <= 0 || cantidad > left) return error("No hay tantos tokens disponibles");
        if (!move(balance("wallet/usdt/saldo", owner(user, p)), null, "usdt", cantidad * TOKEN_PRICE)) return error("Saldo insuficiente");
        inv.put("disponible", String.valueOf(left - cantidad));
        Map<String, String> fields = new LinkedHashMap<>(p);
        fields.remove("password");
        return put(ok(), "id", insert("inversiones/order", fields, user).get("id"));
    }

    /** Moves tokens of an investment from the user's holding to another user's; nothing past the holding. */
    private Map<String, Object> sendTokens(Map<String, Object> user, Map<String, String> p) {
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        Map<String, Object> inv = find("inversiones", "id", p.get("inversion_id"));
        if (inv == null) return error("La inversión no existe");
        Map<String, Object> to = find("users", "id", p.get("usuario_id"));
        if (to == null || to == user) return error("El destinatario no existe");
        int cantidad = number(p.getOrDefault("cantidad", ""), 0);
        if (cantidad <= 0 || cantidad > tokens(user, inv.get("id"))) return error("No tiene tantos tokens");
        Map<String, String> fields = new LinkedHashMap<>(p);
        fields.remove("password");
        return put(ok(), "id", insert("inversiones/send", fields, user).get("id"));
    }

    /**
     * The seeded tracking permissions, each with "1" where the user holds it on the vehicle; an
     * update stores the comma-separated codes it receives.
     */
    private Map<String, Object> trackingPermissions(Map<String, String> p, boolean update) {
        Map<String, Object> held = null;
        for (Map<String, Object> r : table("tracking/users/permissions")) {
            if (String.valueOf(r.get("vehicle_id")).equals(p.get("vehicle_id")) && String.valueOf(r.get("user_id")).equals(p.get("user_id"))) held = r;
        }
        if (update) {
            if (held == null) {
                held = insert("tracking/users/permissions", new HashMap<>(), null);
                held.put("vehicle_id", p.getOrDefault("vehicle_id", ""));
                held.put("user_id", p.getOrDefault("user_id", ""));
            }
            held.put("permissions", p.getOrDefault("permissions", ""));
            held.put("updated_at", now());
        }
        List<String> codes = held == null ? List.of() : List.of(String.valueOf(held.get("permissions")).split(","));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : table("tracking_permissions")) {
            Map<String, Object> row = new LinkedHashMap<>(r);
            row.put("value", codes.contains(String.valueOf(r.get("code"))) ? "1" : "0");
            out.add(row);
        }
        return put(ok(), "permissions", out);
    }

    /** Keeps the sent receipt on the user's bank account and marks it as waiting for review. */
    private Map<String, Object> verifyBankAccount(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> account = own("banks/accounts", "id", user, p.get("bank_account_id"));
        if (account == null) {
            return error("La cuenta bancaria no existe");
        }
        String image = p.getOrDefault("image", "");
        if (image.isEmpty()) return error("No se recibió ningún archivo");
        try {
            image = storeSent(image, p.getOrDefault("filename", "archivo.jpg"));
        } catch (IllegalArgumentException e) {
            return error("El archivo no es válido");
        }
        account.put("image", image);
        account.put("estado", "pendiente");
        account.put("updated_at", now());
        return ok();
    }

    /**
     * The identity check: NUEVO until the user sends a document, then PENDIENTE for review. The
     * short answer is OK only for a check sent (PENDIENTE) or passed (VERIFICADO); with none sent,
     * or a refused one, it answers an error, which its callers read as "not verified".
     */
    private Map<String, Object> verification(Map<String, Object> user, boolean full) {
        Map<String, Object> v = find("account/verification", "user_id", String.valueOf(user.get("id")));
        Map<String, Object> out = ok();
        out.put("verified", v == null ? "NUEVO" : v.get("estado"));
        if (!full && !List.of("PENDIENTE", "VERIFICADO").contains(out.get("verified"))) {
            out = put(error("Su cuenta no está verificada"), "verified", out.get("verified"));
        }
        out.put("motivo", v == null ? "" : v.get("motivo"));
        out.put("socio", "1".equals(user.get("socio")) ? "SI" : "NO");
        if (full) {
            Map<String, Object> rec = new LinkedHashMap<>();
            for (String k : new String[]{"front", "back", "selfie"}) rec.put(k, v == null ? "" : v.get(k));
            for (String k : new String[]{"identification_verified", "address_verified", "extra_verified"}) {
                rec.put(k, v == null || v.get(k) == null ? "0" : v.get(k));
            }
            rec.put("estado", out.get("verified"));
            out.putAll(rec);
            out.put("verification", rec);
        }
        return out;
    }

    /** The user's cash request still waiting for a cashier, if any. */
    private Map<String, Object> openCashRequest(Map<String, Object> user) {
        for (Map<String, Object> r : table("cajeros/requests")) {
            if (String.valueOf(user.get("id")).equals(String.valueOf(r.get("user_id"))) && !"0".equals(r.get("is_active"))) {
                return put(ok(), "request_id", r.get("id"));
            }
        }
        return error("No tiene solicitudes pendientes");
    }

    /** A cash request as "transfer_request", with its user, the user's bank account and, once taken, the cajero. */
    private Map<String, Object> loadCashRequest(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> r = find("cajeros/requests", "id", p.get("request_id"));
        if (r == null) return error("La solicitud no existe");
        Shape shape = new Shape(routes.get("cajeros/requests/load"));
        Map<String, Object> tr = fill(r, shape, user, 1, "transfer_request");
        tr.put("porcent", String.valueOf((int) decimal(r.get("porcent"))));
        tr.put("user", linked("user", r, user));
        tr.put("user_bank_account", cashAccount(r.get("user_bank_account_id"), shape, user));
        if (r.get("cajero_id") != null) tr.put("cajero", linked("user", Map.of("user_id", String.valueOf(r.get("cajero_id"))), null));
        if (r.get("cajero_bank_account_id") != null) tr.put("cajero_bank_account", cashAccount(r.get("cajero_bank_account_id"), shape, user));
        return put(ok(), "transfer_request", tr);
    }

    /** A bank account as the cash request screens read it, with its bank's name under "name". */
    private Map<String, Object> cashAccount(Object id, Shape shape, Map<String, Object> user) {
        Map<String, Object> account = find("banks/accounts", "id", String.valueOf(id));
        Map<String, Object> out = fill(account == null ? new LinkedHashMap<>() : account, shape, user, 1, "");
        Map<String, Object> bank = find("banks", "id", String.valueOf(out.get("bank_id")));
        out.put("name", bank == null ? "" : bank.get("name"));
        return out;
    }

    /** The coin field of the USDT balance that a request's currency names. */
    private static String coin(String moneda) {
        return "TRX".equals(moneda) ? "trx" : "usdt";
    }

    /** A fund ("F") or withdrawal ("R") request, pending until a cashier takes it; a withdrawal cannot pass the balance. */
    private Map<String, Object> createCashRequest(Map<String, Object> user, Map<String, String> p) {
        boolean withdrawal = "R".equals(p.get("tipo"));
        if (withdrawal && wrongPassword(user, p.get("pass"))) return error("La contraseña es incorrecta");
        if (withdrawal && decimal(balance("wallet/usdt/saldo", owner(user, p)).get(coin(p.get("moneda_send")))) < decimal(p.get("amount_to_send"))) {
            return error("Saldo insuficiente");
        }
        Map<String, String> fields = new LinkedHashMap<>(p);
        fields.remove("pass");
        Map<String, Object> rec = insert("cajeros/requests", fields, user);
        rec.put("estado", "PENDIENTE");
        rec.put("is_active", "1");
        rec.put("start_at", now());
        return put(ok(), "request_id", rec.get("id"));
    }

    /**
     * A cashier takes a pending request and accepts it with the bank account the money goes
     * through; the side that pays sends its voucher, and the other side's confirmation moves the
     * coins between the two: a fund request's USDT goes from the cashier to the requester, a
     * withdrawal's from the requester to the cashier. Either side cancels it before a voucher is sent.
     */
    private Map<String, Object> stepCashRequest(Map<String, Object> user, String step, Map<String, String> p) {
        Map<String, Object> r = find("cajeros/requests", "id", p.get("request_id"));
        if (r == null) return error("La solicitud no existe");
        String me = String.valueOf(user.get("id"));
        boolean fund = "F".equals(r.get("tipo"));
        boolean requester = me.equals(String.valueOf(r.get("user_id")));
        boolean cashier = me.equals(String.valueOf(r.get("cajero_id")));
        Object estado = r.get("estado");
        if (step.equals("take")) {
            if (requester || !"PENDIENTE".equals(estado) || r.get("cajero_id") != null && !cashier) return error("La solicitud ya fue tomada");
            r.put("cajero_id", me);
        } else if (step.equals("accept")) {
            if (!cashier || !"PENDIENTE".equals(estado)) return error("La solicitud ya fue tomada");
            r.put("cajero_bank_account_id", p.getOrDefault("bank_account_id", ""));
            r.put("estado", "ACEPTADO");
            r.put("start_at", now());
        } else if (step.equals("sended")) {
            // The user of a fund request pays the cashier; the cashier pays out a withdrawal.
            if (!"ACEPTADO".equals(estado) || (fund ? !requester : !cashier)) return error("La solicitud no espera un comprobante");
            String image = p.getOrDefault("image", "");
            try {
                r.put("voucher", storeSent(image, p.getOrDefault("filename", "comprobante.jpg")));
            } catch (IllegalArgumentException e) {
                return error("El archivo no es válido");
            }
            r.put("nro", p.getOrDefault("nro", ""));
            r.put("estado", "ENVIADO");
        } else if (step.equals("cancel")) {
            if (!requester && !cashier || !"PENDIENTE".equals(estado) && !"ACEPTADO".equals(estado)) return error("La solicitud ya no puede cancelarse");
            r.put("estado", "CANCELADO");
            r.put("is_active", "0");
        } else {
            if (!"ENVIADO".equals(estado) || (fund ? !cashier : !requester)) return error("La solicitud no espera confirmación");
            Map<String, Object> wallet = balance("wallet/usdt/saldo", new String[]{"user_id", String.valueOf(r.get("user_id"))});
            Map<String, Object> cashierWallet = balance("wallet/usdt/saldo", new String[]{"user_id", String.valueOf(r.get("cajero_id"))});
            if (fund ? !move(cashierWallet, wallet, coin(String.valueOf(r.get("moneda_receive"))), decimal(r.get("amount_to_receive")))
                    : !move(wallet, cashierWallet, coin(String.valueOf(r.get("moneda_send"))), decimal(r.get("amount_to_send")))) {
                return error("Saldo insuficiente");
            }
            r.put("estado", "CONFIRMADO");
            r.put("is_active", "0");
        }
        r.put("updated_at", now());
        return put(ok(), "request_id", r.get("id"));
    }

    /**
     * The cashier's own requests, newest first: those he accepted that wait for a voucher or a
     * confirmation (ACEPTADOS, each with its requester), or the finished ones, confirmed or
     * cancelled, that he served or made (HISTORIAL, each with its cashier where one took it).
     */
    private Map<String, Object> cashierRequests(Map<String, Object> user, boolean finished, Map<String, String> p) {
        Shape shape = new Shape(routes.get(finished ? "cajeros/historial" : "cajeros/aceptados"));
        List<String> states = finished ? List.of("CONFIRMADO", "CANCELADO") : List.of("ACEPTADO", "ENVIADO");
        String me = String.valueOf(user.get("id"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : table("cajeros/requests")) {
            boolean mine = me.equals(String.valueOf(r.get("cajero_id"))) || finished && me.equals(String.valueOf(r.get("user_id")));
            if (!mine || !states.contains(String.valueOf(r.get("estado")))) continue;
            Map<String, Object> row = fill(r, shape, user, 1, "");
            row.put("porcent", String.valueOf((int) decimal(r.get("porcent"))));
            if (!finished) row.put("user", linked("user", r, user));
            if (finished && r.get("cajero_id") != null) row.put("cajero", linked("user", Map.of("user_id", String.valueOf(r.get("cajero_id"))), null));
            rows.add(0, row);
        }
        return put(ok(), "transfer_requests", new ArrayList<>(page(rows, p)));
    }

    /** Sends part of the owner's FIAT balance to an AirTM account; the transfer waits as NUEVO in the history's AIRTM tab. */
    private Map<String, Object> airtmTransfer(Map<String, Object> user, Map<String, String> p) {
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        double amount = decimal(p.get("amount"));
        if (amount <= 0) return error("Ingrese un valor válido");
        String[] from = owner(user, p);
        if (!move(balance("wallet/amount", from), null, "usd", amount)) return error("Saldo insuficiente");
        Map<String, Object> rec = insert("airtm/transfers", new HashMap<>(), user);
        rec.put(from[0], from[1]);
        rec.put("email", p.getOrDefault("email", ""));
        rec.put("amount", money(amount));
        rec.put("estado", "NUEVO");
        rec.put("taken", "0");
        return put(ok(), "id", rec.get("id"));
    }

    /** Cancels the owner's AirTM transfer while it is NUEVO and not taken, and gives its amount back to the FIAT balance. */
    private Map<String, Object> cancelAirtm(Map<String, Object> user, String id, Map<String, String> p) {
        String[] owner = owner(user, p);
        Map<String, Object> rec = find("airtm/transfers", "id", id);
        if (rec == null || !owner[1].equals(String.valueOf(rec.get(owner[0])))) return error("El registro no existe");
        if (!"NUEVO".equals(rec.get("estado")) || "1".equals(rec.get("taken"))) return error("La transferencia ya no puede cancelarse");
        Map<String, Object> fiat = balance("wallet/amount", owner);
        fiat.put("usd", money(decimal(fiat.get("usd")) + decimal(rec.get("amount"))));
        rec.put("estado", "CANCELADO");
        return ok();
    }

    /** The caller's own bank accounts sent for verification (as verifyBankAccount leaves them), and the count of all his accounts. */
    private Map<String, Object> verifiedAccounts(Map<String, Object> user, Map<String, String> p) {
        Shape shape = new Shape(routes.get("banks/accounts/verified"));
        List<Map<String, Object>> rows = new ArrayList<>();
        int accounts = 0;
        for (Map<String, Object> r : table("banks/accounts")) {
            if (!String.valueOf(user.get("id")).equals(String.valueOf(r.get("user_id"))) || r.containsKey("biz_id")) continue;
            accounts++;
            if ("pendiente".equals(r.get("estado"))) rows.add(fill(r, shape, user, 0, "bank_accounts"));
        }
        return put(put(ok(), "bank_accounts", rows), "accounts", String.valueOf(accounts));
    }

    /** The rider's taxi ride paid from his multichain wallet to the driver, the user of the ride's taxi. */
    private Map<String, Object> buyTaxi(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> ride = own("taxistas/requests", "id", user, p.get("taxi_request_id"));
        if (ride == null) return error("El viaje no existe");
        if ("PAGADO".equals(ride.get("estado"))) return error("El viaje ya fue pagado");
        if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
        Map<String, Object> taxi = find("taxistas", "id", String.valueOf(ride.get("taxi_id")));
        if (taxi == null) return error("El taxi no existe");
        double amount = decimal(p.get("amount"));
        if (amount <= 0) return error("Ingrese un valor válido");
        Map<String, Object> paid = pay(user, new String[]{"user_id", String.valueOf(taxi.get("user_id"))}, false, amount, p.get("moneda"));
        if (paid == null) return error("Saldo insuficiente");
        ride.put("estado", "PAGADO");
        ride.put("transaction_id", paid.get("id"));
        return put(ok(), "transaction_id", paid.get("id"));
    }

    /** The e-mail of the owner's last AirTM transfer, empty when there is none. */
    private Map<String, Object> airtmAccount(Map<String, Object> user, Map<String, String> p) {
        List<?> transfers = (List<?>) airtmTransfers(user, p).get("transfers");
        return put(ok(), "email", transfers.isEmpty() ? "" : ((Map<?, ?>) transfers.get(0)).get("email"));
    }

    /** The owner's AirTM transfers, newest first. */
    private Map<String, Object> airtmTransfers(Map<String, Object> user, Map<String, String> p) {
        String[] owner = owner(user, p);
        Shape shape = new Shape(routes.get("airtm/transfers"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : table("airtm/transfers")) {
            if (owner[1].equals(String.valueOf(r.get(owner[0]))) && (owner[0].equals("biz_id") || !r.containsKey("biz_id"))) rows.add(0, fill(r, shape, user, 1, ""));
        }
        return put(ok(), "transfers", new ArrayList<>(page(rows, p)));
    }

    /** What an order of tokens cost, as investmentOrder charges. */
    private static double cost(Map<String, Object> order) {
        return number(String.valueOf(order.get("cantidad")), 0) * TOKEN_PRICE;
    }

    /** The user's movements of investments, newest first: tokens bought (at their cost), sent and received, and withdrawals to the wallet. */
    private Map<String, Object> investmentReports(Map<String, Object> user) {
        String me = String.valueOf(user.get("id"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String t : new String[]{"inversiones/order", "inversiones/send", "inversiones/retiro"}) {
            for (Map<String, Object> r : table(t)) {
                boolean received = t.endsWith("send") && me.equals(String.valueOf(r.get("usuario_id")));
                if (!received && !me.equals(String.valueOf(r.get("user_id")))) continue;
                Map<String, Object> inv = find("inversiones", "id", String.valueOf(r.get("inversion_id")));
                String tokens = r.get("cantidad") + " tokens" + (inv == null ? "" : " de " + inv.get("name"));
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", r.get("id"));
                row.put("created", r.get("created_at"));
                row.put("concept", t.endsWith("order") ? "Compra de " + tokens : t.endsWith("retiro") ? "Retiro al monedero"
                        : (received ? "Recepción de " : "Envío de ") + tokens);
                row.put("value", t.endsWith("send") ? r.get("cantidad") + " TOKENS" : money(t.endsWith("order") ? cost(r) : decimal(r.get("amount"))) + " USDT");
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Integer.compare(number(String.valueOf(b.get("id")), 0), number(String.valueOf(a.get("id")), 0)));
        return put(ok(), "reportes", rows);
    }

    /** The open fund ("F") or withdrawal ("R") requests of other users, for a cashier to take, newest first. */
    private Map<String, Object> pendingCashRequests(Map<String, Object> user, String tipo, Map<String, String> p) {
        Shape shape = new Shape(routes.get("cajeros/requests/pendientes/F"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : table("cajeros/requests")) {
            if (!tipo.equals(r.get("tipo")) || "0".equals(r.get("is_active")) || !"PENDIENTE".equals(r.get("estado"))
                    || user.get("id").equals(r.get("user_id"))) continue;
            Map<String, Object> row = fill(r, shape, user, 1, "");
            row.put("bank_account", cashAccount(r.get("user_bank_account_id"), shape, user));
            row.put("user", linked("user", r, user));
            rows.add(0, row);
        }
        return put(ok(), "transfer_requests", new ArrayList<>(page(rows, p)));
    }

    /** Keeps the settings the screen sends in the user's profile. */
    private Map<String, Object> settings(Map<String, Object> user, Map<String, String> p) {
        for (String k : new String[]{"lang", "style", "has_biz", "promotor", "notify_cajeros", "notify_speak"}) {
            if (p.containsKey(k)) profile(user).put(k, p.get(k));
        }
        return ok();
    }

    /** The user's chats, each with the other party as its "user" and the profession by name. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> inbox(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> out = generic("chat/inbox", "POST", p, user);
        for (Object o : (List<Object>) out.get("chats")) {
            Map<String, Object> c = (Map<String, Object>) o;
            Object other = user.get("id").equals(c.get("user_id")) ? c.get("usuario_id") : c.get("user_id");
            Map<String, Object> flat = person(other);
            if (c.get("user") instanceof Map) ((Map<String, Object>) c.get("user")).putAll(flat);
            // The row opens the chat with the other user.
            c.put("usuario_id", other);
        }
        return out;
    }

    /** A user as the people screens print him: the profile's fields flat, profession, city and country by name. */
    private Map<String, Object> person(Object id) {
        Map<String, Object> u = linked("user", Map.of("user_id", String.valueOf(id)), null);
        for (String k : new String[]{"profession", "city", "country", "province"}) {
            if (u.get(k) instanceof Map) u.put(k, ((Map<?, ?>) u.get(k)).get("name"));
        }
        u.putIfAbsent("rank", "0");
        return u;
    }

    /** The user whose phone was given, to start a chat with. */
    private Map<String, Object> phoneSearch(Map<String, Object> user, Map<String, String> p) {
        for (Map<String, Object> u : table("users")) {
            if (u != user && String.valueOf(profile(u).get("phone")).equals(p.get("phone"))) return put(ok(), "user_id", u.get("id"));
        }
        return error("No existe un usuario con ese número");
    }

    /** The friendship between the two users, whoever asked for it. */
    private Map<String, Object> friendship(Object a, Object b) {
        for (Map<String, Object> f : table("friends")) {
            if (a.equals(f.get("user_id")) && b.equals(f.get("friend_id")) || b.equals(f.get("user_id")) && a.equals(f.get("friend_id"))) return f;
        }
        return null;
    }

    /** The user's accepted friendships, each with the other user as "user", filtered by name. */
    private Map<String, Object> friends(Map<String, Object> user, Map<String, String> p) {
        String search = p.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> f : filter(table("friends"), null, Map.of())) {
            if (!"A".equals(f.get("estado")) || !involves(f, user)) continue;
            Map<String, Object> row = new LinkedHashMap<>(f);
            // The screens (the wallet's transfer, tickets, pins) send to the friend by "user_id": the other user.
            row.put("user_id", user.get("id").equals(f.get("user_id")) ? f.get("friend_id") : f.get("user_id"));
            row.put("user", person(row.get("user_id")));
            Map<?, ?> other = (Map<?, ?>) row.get("user");
            if ((other.get("first_name") + " " + other.get("last_name")).toLowerCase(Locale.ROOT).contains(search)) rows.add(row);
        }
        return put(ok(), "friends", page(rows, p));
    }

    /** The other users who have no friendship or request with the user, as people. */
    private Map<String, Object> suggestions(Map<String, Object> user, Map<String, String> p) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> u : table("users")) {
            if (u != user && friendship(user.get("id"), u.get("id")) == null) rows.add(person(u.get("id")));
        }
        return put(ok(), "friends", page(rows, p));
    }

    /** A pending request: the other user is notified and becomes a friend once he confirms. */
    private Map<String, Object> requestFriend(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> other = find("users", "id", p.get("friend_id"));
        if (other == null || other == user) return error("El usuario no existe");
        if (friendship(user.get("id"), other.get("id")) != null) return error("Ya existe una solicitud de amistad");
        Map<String, Object> f = insert("friends", Map.of("friend_id", String.valueOf(other.get("id"))), user);
        f.put("estado", "P");
        Map<String, Object> n = insert("notifications", Map.of("user_id", String.valueOf(other.get("id"))), user);
        n.put("title", "Solicitud de amistad");
        n.put("description", user.get("first_name") + " " + user.get("last_name") + " quiere ser tu amigo");
        n.put("is_archive", "false");
        n.put("data", List.of(Map.of("module", "friends"), Map.of("tipo", "request"), Map.of("user_id", user.get("id")),
                Map.of("avatar", String.valueOf(profile(user).get("avatar")))));
        return ok();
    }

    /** The receiver confirms or rejects the request of friend_id. */
    private Map<String, Object> answerFriend(Map<String, Object> user, Map<String, String> p, boolean confirm) {
        Map<String, Object> f = friendship(user.get("id"), String.valueOf(p.get("friend_id")));
        if (f == null || !user.get("id").equals(f.get("friend_id"))) return error("La solicitud no existe");
        if (confirm) f.put("estado", "A"); else table("friends").remove(f);
        return ok();
    }

    /** The follows of the user or business named by ref_id and type, only the given follower's when one is given. */
    private List<Map<String, Object>> follows(Map<String, String> p, Map<String, Object> follower) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : table("followers")) {
            if (String.valueOf(p.get("ref_id")).equals(String.valueOf(f.get("ref_id"))) && p.getOrDefault("type", "user").equals(f.get("type"))
                    && (follower == null || follower.get("id").equals(f.get("user_id")))) out.add(f);
        }
        return out;
    }

    /** Follows or stops following a user or business; answers its followers' count. */
    private Map<String, Object> follow(Map<String, Object> user, Map<String, String> p, boolean start) {
        List<Map<String, Object>> mine = follows(p, user);
        if (start && mine.isEmpty()) {
            Map<String, Object> f = insert("followers", Map.of("ref_id", p.getOrDefault("ref_id", "")), user);
            f.put("type", p.getOrDefault("type", "user"));
        }
        if (!start) table("followers").removeAll(mine);
        return put(ok(), "count", String.valueOf(follows(p, null).size()));
    }

    /** Who follows the user or business named by ref_id and type, each follower as "user". */
    private Map<String, Object> followers(Map<String, Object> user, Map<String, String> p) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> f : follows(p, null)) {
            Map<String, Object> row = new LinkedHashMap<>(f);
            Map<String, Object> u = person(f.get("user_id"));
            row.put("user", u);
            row.put("name", u.get("first_name") + " " + u.get("last_name"));
            row.put("description", u.getOrDefault("profession", ""));
            rows.add(0, row);
        }
        return put(ok(), "followers", page(rows, p));
    }

    /** Whom the user follows: each user as "user", each business as "biz". */
    private Map<String, Object> following(Map<String, Object> user, Map<String, String> p) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> f : filter(table("followers"), null, Map.of("user_id", String.valueOf(user.get("id"))))) {
            Map<String, Object> row = new LinkedHashMap<>(f);
            row.put("id", f.get("ref_id"));
            if ("user".equals(f.get("type"))) {
                Map<String, Object> u = person(f.get("ref_id"));
                row.put("user", u);
                row.put("name", u.get("first_name") + " " + u.get("last_name"));
                row.put("description", u.getOrDefault("profession", ""));
                row.put("image", u.getOrDefault("avatar", ""));
            } else {
                Map<String, Object> b = new LinkedHashMap<>(linked("biz", Map.of("biz_id", String.valueOf(f.get("ref_id"))), user));
                b.putIfAbsent("rank", "0");
                b.put("followers", String.valueOf(follows(Map.of("ref_id", String.valueOf(f.get("ref_id")), "type", String.valueOf(f.get("type"))), null).size()));
                row.put("biz", b);
                row.put("name", b.getOrDefault("name", ""));
                row.put("description", b.getOrDefault("activity", ""));
                row.put("image", b.getOrDefault("logo", ""));
            }
            rows.add(row);
        }
        return put(ok(), "following", page(rows, p));
    }

    /** A topic as the topic lists read it: its members counted and whether the viewer is one of them. */
    private Map<String, Object> topicView(Map<String, Object> topic, Map<String, Object> user) {
        Map<String, Object> out = new LinkedHashMap<>(topic);
        List<Map<String, Object>> members = filter(table("topics/members"), null, Map.of("topic_id", String.valueOf(topic.get("id"))));
        out.put("members", String.valueOf(members.size()));
        out.put("joined", String.valueOf(members.stream().anyMatch(m -> user.get("id").equals(m.get("user_id")))));
        out.putIfAbsent("portada", "");
        return out;
    }

    /** The public topics found by name, or the user's own and joined ones, newest first. */
    private Map<String, Object> topics(Map<String, Object> user, Map<String, String> p, boolean mine) {
        String search = p.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> t : table("topics")) {
            Map<String, Object> v = topicView(t, user);
            boolean keep = mine ? user.get("id").equals(t.get("user_id")) || "true".equals(v.get("joined"))
                    : !"0".equals(t.get("is_public")) && String.valueOf(t.get("name")).toLowerCase(Locale.ROOT).contains(search);
            if (keep) rows.add(0, v);
        }
        return put(ok(), "topics", page(rows, p));
    }

    /** A new topic with its cover; its creator is its first member. */
    private Map<String, Object> storeTopic(Map<String, Object> user, Map<String, String> p) {
        if (p.getOrDefault("name", "").isBlank()) return error("Ingrese el nombre de la sala");
        String portada = "";
        try {
            String image = p.getOrDefault("image", "");
            if (!image.isEmpty()) portada = storeSent(image, p.getOrDefault("filename", "portada.jpg"));
        } catch (IllegalArgumentException e) {
            return error("El archivo no es válido");
        }
        Map<String, String> fields = new LinkedHashMap<>(p);
        fields.remove("image");
        Map<String, Object> topic = insert("topics", fields, user);
        topic.put("portada", portada);
        return joinTopic(user, String.valueOf(topic.get("id")));
    }

    /** The topic's new name, which its lists and screens show; a blank name is refused. */
    private Map<String, Object> renameTopic(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> topic = find("topics", "id", p.get("topic_id"));
        if (topic == null) return error("La sala no existe");
        if (p.getOrDefault("name", "").isBlank()) return error("Ingrese el nombre de la sala");
        topic.put("name", p.get("name"));
        return put(ok(), "topic", topicView(topic, user));
    }

    /** The ratings of the user or business that ref_id and type name. */
    private List<Map<String, Object>> ratings(Map<String, String> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : table("ranks")) {
            if (String.valueOf(p.getOrDefault("ref_id", p.get("biz_id"))).equals(r.get("ref_id"))
                    && p.getOrDefault("type", "user").equals(r.get("type"))) out.add(r);
        }
        return out;
    }

    /** The caller's own rating of that user or business, or null. */
    private Map<String, Object> rating(Map<String, Object> user, Map<String, String> p) {
        for (Map<String, Object> r : ratings(p)) if (user.get("id").equals(r.get("user_id"))) return r;
        return null;
    }

    /**
     * Keeps the caller's stars for the user or business, one rating each, and makes the average of
     * its ratings its rank; answers the average, the count, the caller's stars and the date.
     */
    private Map<String, Object> rate(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> mine = rating(user, p);
        if (mine == null) {
            mine = insert("ranks", Map.of("ref_id", String.valueOf(p.getOrDefault("ref_id", p.get("biz_id"))),
                    "type", p.getOrDefault("type", "user")), user);
        }
        mine.put("value", String.valueOf(number(p.getOrDefault("value", ""), 0)));
        mine.put("created_at", now());
        List<Map<String, Object>> all = ratings(p);
        String average = String.valueOf(all.stream().mapToInt(r -> number(String.valueOf(r.get("value")), 0)).average().orElse(0));
        String ref = String.valueOf(mine.get("ref_id"));
        Map<String, Object> rated = "biz".equals(mine.get("type")) ? find("business", "id", ref)
                : "user".equals(mine.get("type")) && find("users", "id", ref) != null ? profile(find("users", "id", ref)) : null;
        if (rated != null) rated.put("rank", average);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("rank", average);
        result.put("total", String.valueOf(all.size()));
        result.put("stars", mine.get("value"));
        result.put("created_at", mine.get("created_at"));
        return put(ok(), "result", result);
    }

    /** Ends the caller's friendship named by its own id (the friends list) or by the other user's id (his profile), for both. */
    private Map<String, Object> unfriend(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> f = find("friends", "id", p.get("id"));
        if (f == null || !involves(f, user)) f = friendship(user.get("id"), String.valueOf(p.get("id")));
        if (f == null) return error("No son amigos");
        table("friends").remove(f);
        return ok();
    }

    /** Who follows the shown user, or whom he follows: each a user, or the business followed. */
    private Map<String, Object> profileFollows(String shownId, boolean followers) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> f : table("followers")) {
            if (followers ? !shownId.equals(f.get("ref_id")) || !"user".equals(f.get("type")) : !shownId.equals(f.get("user_id"))) continue;
            Map<String, Object> row;
            if (followers || "user".equals(f.get("type"))) {
                row = person(followers ? f.get("user_id") : f.get("ref_id"));
            } else {
                Map<String, Object> biz = find("business", "id", String.valueOf(f.get("ref_id")));
                row = new LinkedHashMap<>();
                row.put("id", f.get("ref_id"));
                row.put("name", biz == null ? "" : biz.get("name"));
                row.put("logo", biz == null ? "" : biz.getOrDefault("logo", ""));
            }
            row.put("type", followers ? "user" : f.get("type"));
            rows.add(row);
        }
        return put(ok(), "follows", rows);
    }

    /** The other users (tipo user) or the businesses (tipo biz) whose name or username (account) holds the text. */
    private Map<String, Object> searchSuggestions(Map<String, Object> user, Map<String, String> p) {
        String text = p.getOrDefault("text", "").trim().toLowerCase(Locale.ROOT);
        boolean biz = "biz".equals(p.get("tipo"));
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> r : table(biz ? "business" : "users")) {
            String name = biz ? String.valueOf(r.get("name")) : r.get("first_name") + " " + r.get("last_name");
            String username = String.valueOf(r.getOrDefault(biz ? "account" : "username", ""));
            if (r == user || !(name + " " + username).toLowerCase(Locale.ROOT).contains(text)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", r.get("id"));
            row.put(biz ? "name" : "fullname", name);
            row.put(biz ? "account" : "username", username);
            row.put(biz ? "logo" : "avatar", biz ? r.getOrDefault("logo", "") : profile(r).get("avatar"));
            found.add(row);
        }
        return put(ok(), biz ? "businesses" : "people", found);
    }

    /** The businesses the caller does not follow whose name holds the search, each with its "_source". */
    private Map<String, Object> businessSuggestions(Map<String, Object> user, Map<String, String> p) {
        String search = p.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> b : table("business")) {
            if (!follows(Map.of("ref_id", String.valueOf(b.get("id")), "type", "biz"), user).isEmpty()
                    || !String.valueOf(b.get("name")).toLowerCase(Locale.ROOT).contains(search)) continue;
            Map<String, Object> source = new LinkedHashMap<>();
            source.put("name", b.get("name"));
            source.put("image", b.getOrDefault("logo", ""));
            source.put("activity", b.getOrDefault("activity", ""));
            rows.add(Map.of("_id", b.get("id"), "_source", source));
        }
        return put(ok(), "results", new ArrayList<>(page(rows, p)));
    }

    /** The caller's albums, each public or not as the gallery's list reads it: "true" or "false". */
    @SuppressWarnings("unchecked")
    private Map<String, Object> albums(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> out = generic("albums", "POST", p, user);
        for (Object album : (List<Object>) out.get("albums")) {
            ((Map<String, Object>) album).put("is_public", String.valueOf(isPublic((Map<String, Object>) album)));
        }
        return out;
    }

    /** The album turns public, or private again. */
    private Map<String, Object> switchAlbum(String albumId) {
        Map<String, Object> album = find("albums", "_id", albumId);
        if (album == null) return error("El álbum no existe");
        album.put("is_public", isPublic(album) ? "0" : "1");
        return ok();
    }

    /** Takes the album's photo or video (type "photos" or "videos") of that filename out, or gives it the new description. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> editMedia(String albumId, Map<String, String> p, boolean destroy) {
        Map<String, Object> album = find("albums", "_id", albumId);
        String type = p.getOrDefault("type", "");
        List<Map<String, Object>> items = album != null && album.get(type) instanceof List ? (List<Map<String, Object>>) album.get(type) : List.of();
        for (Map<String, Object> item : items) {
            if (!String.valueOf(item.get("filename")).equals(p.get("filename"))) continue;
            if (destroy) {
                List<Map<String, Object>> rest = new ArrayList<>(items);
                rest.remove(item);
                album.put(type, rest);
            } else {
                item.put("description", p.getOrDefault("description", ""));
            }
            return ok();
        }
        return error("El archivo no existe");
    }

    /** The topic's owner takes the member's membership away. */
    private Map<String, Object> banMember(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> topic = own("topics", "id", user, p.get("topic_id"));
        if (topic == null) return error("Solo el dueño de la sala puede expulsar miembros");
        table("topics/members").removeIf(m -> String.valueOf(topic.get("id")).equals(m.get("topic_id"))
                && String.valueOf(p.get("user_id")).equals(m.get("user_id")));
        return ok();
    }

    /** The owner's new cover of the topic, stored as the other uploads are; answers its stored name. */
    private Map<String, Object> changeCover(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> topic = own("topics", "id", user, p.get("topic_id"));
        if (topic == null) return error("Solo el dueño de la sala puede cambiar la portada");
        if (p.getOrDefault("image", "").isEmpty()) return error("No se recibió ningún archivo");
        try {
            topic.put("portada", storeSent(p.get("image"), p.getOrDefault("filename", "portada.jpg")));
        } catch (IllegalArgumentException e) {
            return error("El archivo no es válido");
        }
        return put(ok(), "filename", topic.get("portada"));
    }

    /**
     * What the friend's notification of a shared place carries, by the place's type, as
     * NotificationsFragment reads it: the place's table, then "field=key" pairs, each key read in
     * the place's record or else in its business.
     */
    private static final Map<String, String[]> SHARED_PLACES = Map.of(
            "pin", new String[]{"pins", "pin_title=title", "pin_description=description", "pin_image=picture"},
            "biz", new String[]{"business", "name=name", "activity=activity", "logo=logo"},
            "pub", new String[]{"publications", "pub_title=title", "pub_description=description", "image=image"},
            "item", new String[]{"business/items", "item_name=name", "item_description=description", "image=image"},
            "job", new String[]{"jobs", "name=name", "cargo=cargo", "logo=logo"},
            "events", new String[]{"events", "event_title=title", "event_description=description", "image=image"});

    /** The friend (user_id) gets a notification of module location: the caller's place (type "my"), a pin or another shared place. */
    private Map<String, Object> sharePlace(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> friend = find("users", "id", p.get("user_id"));
        if (friend == null || friend == user) return error("El usuario no existe");
        String type = p.containsKey("pin_id") ? "pin" : "my".equals(p.get("type")) ? "user" : p.getOrDefault("type", "");
        String name = user.get("first_name") + " " + user.get("last_name");
        List<Object> data = new ArrayList<>(List.of(Map.of("module", "location"), Map.of("type", type)));
        if (type.equals("user")) {
            data.addAll(List.of(Map.of("name", name), Map.of("date", now()), Map.of("avatar", String.valueOf(profile(user).get("avatar"))),
                    Map.of("lat", p.getOrDefault("lat", "0")), Map.of("lng", p.getOrDefault("lng", "0"))));
        } else {
            String[] shared = SHARED_PLACES.get(type);
            Map<String, Object> place = shared == null ? null : find(shared[0], "id", p.getOrDefault("pin_id", p.get("id")));
            if (place == null) return error("El lugar no existe");
            Map<String, Object> biz = find("business", "id", String.valueOf(place.getOrDefault("biz_id", p.get("biz_id"))));
            data.addAll(List.of(Map.of("biz_id", String.valueOf(biz == null ? "" : biz.get("id"))), Map.of("ref_id", place.get("id"))));
            for (int i = 1; i < shared.length; i++) data.add(Map.of(shared[i].split("=")[0], placeField(place, biz, shared[i].split("=")[1], "")));
            data.addAll(List.of(Map.of("lat", placeField(place, biz, "lat", "0")), Map.of("lng", placeField(place, biz, "lng", "0"))));
        }
        Map<String, Object> n = insert("notifications", Map.of("user_id", String.valueOf(friend.get("id"))), user);
        n.put("title", "Ubicación compartida");
        n.put("description", name + " compartió una ubicación contigo");
        n.put("is_archive", "false");
        n.put("data", data);
        return ok();
    }

    /** The value of a shared place's key, in its record or else in its business; the default where neither has it. */
    private static String placeField(Map<String, Object> place, Map<String, Object> biz, String key, String otherwise) {
        Object value = place.get(key) != null ? place.get(key) : biz != null ? biz.get(key) : null;
        return value == null ? otherwise : String.valueOf(value);
    }

    /** Makes the user a member of the topic, once. */
    private Map<String, Object> joinTopic(Map<String, Object> user, String topicId) {
        Map<String, Object> topic = find("topics", "id", topicId);
        if (topic == null) return error("La sala no existe");
        if (!"true".equals(topicView(topic, user).get("joined"))) insert("topics/members", Map.of("topic_id", topicId), user);
        return put(ok(), "topic", topicView(topic, user));
    }

    /** The shown user's profile: profession, city and country by name, his followers and following counted, and whether the viewer is a friend ("SI", "P" requested, "NO"). */
    private Map<String, Object> userProfile(Map<String, Object> viewer, Map<String, Object> shown) {
        Map<String, Object> out = respond(new Shape(routes.get("profile/*")), new LinkedHashMap<>(Map.of("user_id", shown.get("id"))), viewer, "profile");
        @SuppressWarnings("unchecked") Map<String, Object> u = (Map<String, Object>) out.get("user");
        for (String k : new String[]{"profession", "city", "country"}) {
            if (u.get(k) instanceof Map) u.put(k, ((Map<?, ?>) u.get(k)).get("name"));
        }
        String friend = "NO";
        for (Map<String, Object> f : table("friends")) {
            boolean pair = viewer.get("id").equals(f.get("user_id")) && shown.get("id").equals(f.get("friend_id"))
                    || shown.get("id").equals(f.get("user_id")) && viewer.get("id").equals(f.get("friend_id"));
            if (pair) friend = "A".equals(f.get("estado")) || "1".equals(f.get("is_active")) ? "SI" : "P";
        }
        for (String k : new String[]{"followers", "following"}) {
            u.put(k, String.valueOf(((List<?>) profileFollows(String.valueOf(shown.get("id")), k.equals("followers")).get("follows")).size()));
        }
        out.put("is_friend", friend);
        out.put("socio", "1".equals(shown.get("socio")) ? "SI" : "NO");
        out.put("photos", albumPhotos(String.valueOf(shown.get("id"))));
        return out;
    }

    /** A business's opening hours as its popups read them: its stored days (each with its hours), or none. */
    private Map<String, Object> workingHours(String bizId) {
        Map<String, Object> stored = find("working_hours", "biz_id", bizId);
        Map<String, Object> hours = new LinkedHashMap<>();
        hours.put("_id", stored == null ? "" : stored.get("id"));
        hours.put("biz_id", bizId);
        hours.put("horario", stored == null ? new ArrayList<>() : Json.read(String.valueOf(stored.get("horario"))));
        return put(ok(), "working_hours", hours);
    }

    /** The photos of the user's public albums, the newest album's first. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> albumPhotos(String ownerId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> album : table("albums")) {
            if (ownerId.equals(String.valueOf(album.get("user_id"))) && isPublic(album)
                    && album.get("photos") instanceof List) out.addAll(0, (List<Map<String, Object>>) album.get("photos"));
        }
        return out;
    }

    /** An album that others see: the app sends "1", the gallery's list reads "true". */
    private static boolean isPublic(Map<String, Object> album) {
        return List.of("1", "true").contains(String.valueOf(album.get("is_public")));
    }

    /** The caller's albums that are not public, to choose one for a room. */
    private Map<String, Object> privateAlbums(Map<String, Object> user) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> album : table("albums")) {
            if (String.valueOf(user.get("id")).equals(String.valueOf(album.get("user_id")))
                    && !isPublic(album)) out.add(album);
        }
        return put(ok(), "albums", out);
    }

    /** A photo (or a video) added to an album, newest first, as the gallery reads it back. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> storeMedia(String albumId, Map<String, String> p) {
        Map<String, Object> album = find("albums", "_id", albumId);
        if (album == null) return error("El álbum no existe");
        String kind = "video".equals(p.get("type")) ? "video" : "photo";
        String data = p.getOrDefault(kind.equals("video") ? "file" : "image", "");
        if (data.isEmpty()) return error("No se recibió ningún archivo");
        Map<String, Object> media = new LinkedHashMap<>();
        media.put("id", id());
        try {
            media.put("filename", storeSent(data, p.getOrDefault("filename", "foto.jpg")));
        } catch (IllegalArgumentException e) {
            return error("El archivo no es válido");
        }
        media.put("description", p.getOrDefault("description", ""));
        media.put("thumbnail", "");
        media.put("duration", "0");
        media.put("valid", "true");
        media.put("created", now());
        List<Object> list = album.get(kind + "s") instanceof List ? new ArrayList<>((List<Object>) album.get(kind + "s")) : new ArrayList<>();
        list.add(0, media);
        album.put(kind + "s", list);
        return put(ok(), kind, media);
    }

    /** A post as the feed reads it: its own newsfeed_id, the photos as a list, the place as [lng, lat]. */
    private Map<String, Object> storePost(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> rec = insert("newsfeed", p, user);
        rec.put("newsfeed_id", rec.get("id"));
        rec.put("posted_at", now());
        List<String> photos = new ArrayList<>();
        for (String v : p.getOrDefault("images", "").split(",")) if (!v.trim().isEmpty()) photos.add(v.trim());
        rec.put("photos", photos);
        try {
            rec.put("location", List.of(Double.parseDouble(p.getOrDefault("lng", "0")), Double.parseDouble(p.getOrDefault("lat", "0"))));
        } catch (NumberFormatException e) {
            table("newsfeed").remove(rec);
            return error("La ubicación no es válida");
        }
        return put(ok(), "id", rec.get("id"));
    }

    /** Puts in the viewer's feed each post (and share) not yet in it, as one row of the viewer's own. */
    private Map<String, Object> compileFeed(Map<String, Object> user) {
        Set<Object> inFeed = new java.util.HashSet<>();
        for (Map<String, Object> f : filter(table("newsfeed/feed"), null, Map.of("user_id", String.valueOf(user.get("id"))))) {
            inFeed.add(f.get("newsfeed_id"));
        }
        for (Map<String, Object> post : new ArrayList<>(table("newsfeed"))) {
            if (!inFeed.contains(post.get("id"))) insert("newsfeed/feed", Map.of("newsfeed_id", String.valueOf(post.get("id"))), user);
        }
        return ok();
    }

    /** The viewer's feed, newest first: each post under the feed row's own _id and the viewer's user_id, its author in "user". */
    private Map<String, Object> feed(Map<String, Object> user, Map<String, String> p) {
        Shape shape = new Shape(routes.get("newsfeed"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> f : filter(table("newsfeed/feed"), null, Map.of("user_id", String.valueOf(user.get("id"))))) {
            Map<String, Object> post = find("newsfeed", "id", String.valueOf(f.get("newsfeed_id")));
            if (post == null || hidden(user, "newsfeed", post.get("id"))) continue;
            Map<String, Object> row = fill(post, shape, user, 0, "");
            row.put("_id", f.get("id"));
            row.put("user_id", user.get("id"));
            postAsRead(row, post);
            rows.add(row);
        }
        return put(ok(), "newsfeeds", page(rows, p));
    }

    /** The post's row as the reads answer it: its likers, and no event for a post of no event (the screens take an event's title for its post's). */
    private void postAsRead(Map<String, Object> row, Map<String, Object> post) {
        row.put("likes", likers(post.get("id")));
        if (post.get("event_id") == null) row.put("event", null);
    }

    /** The ids of the users who like the post, as the feed counts and marks them. */
    private List<Object> likers(Object postId) {
        return likers("newsfeed/like", "newsfeed_id", postId);
    }

    /** The ids of the users whose likes in the table name that post or comment (key). */
    private List<Object> likers(String table, String key, Object id) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : table(table)) {
            if (String.valueOf(id).equals(l.get(key))) out.add(l.get("user_id"));
        }
        return out;
    }

    /** The user likes the post once; a dislike takes the like back. */
    private Map<String, Object> like(Map<String, Object> user, Map<String, String> p, boolean like) {
        table("newsfeed/like").removeIf(l -> user.get("id").equals(l.get("user_id")) && String.valueOf(p.get("newsfeed_id")).equals(l.get("newsfeed_id")));
        if (like) insert("newsfeed/like", p, user);
        return ok();
    }

    /** The post that a row of a feed shows, or the post itself, as the screens name it. */
    private Map<String, Object> postOf(String id) {
        Map<String, Object> row = find("newsfeed/feed", "id", id);
        return find("newsfeed", "id", row != null ? String.valueOf(row.get("newsfeed_id")) : id);
    }

    /** The user's own post (or share) goes, with every feed row that shows it. */
    private Map<String, Object> archive(Map<String, Object> user, Map<String, Object> post) {
        if (post == null || !String.valueOf(user.get("id")).equals(String.valueOf(post.get("user_id")))) return error("La publicación no existe");
        table("newsfeed").remove(post);
        table("newsfeed/feed").removeIf(f -> String.valueOf(post.get("id")).equals(String.valueOf(f.get("newsfeed_id"))));
        return ok();
    }

    /** What the user hid (a post, a comment) is kept apart, and his reads leave it out. */
    private Map<String, Object> hide(Map<String, Object> user, String table, Map<String, Object> row) {
        if (row == null) return error("La publicación no existe");
        if (!hidden(user, table, row.get("id"))) insert("newsfeed/hidden", Map.of("table", table, "ref_id", String.valueOf(row.get("id"))), user);
        return ok();
    }

    private boolean hidden(Map<String, Object> user, String table, Object id) {
        return table("newsfeed/hidden").stream().anyMatch(h -> String.valueOf(user.get("id")).equals(String.valueOf(h.get("user_id")))
                && table.equals(h.get("table")) && String.valueOf(id).equals(h.get("ref_id")));
    }

    /** The user likes the comment, or takes his like back; the comment's likers' ids. */
    private Map<String, Object> likeComment(Map<String, Object> user, String commentId) {
        if (find("newsfeed/comment", "id", commentId) == null) return error("El comentario no existe");
        if (!table("newsfeed/comment/liked").removeIf(l -> String.valueOf(user.get("id")).equals(String.valueOf(l.get("user_id")))
                && commentId.equals(l.get("newsfeed_comment_id")))) {
            insert("newsfeed/comment/liked", Map.of("newsfeed_comment_id", commentId), user);
        }
        return put(ok(), "likes", likers("newsfeed/comment/liked", "newsfeed_comment_id", commentId));
    }

    /** The user's own comment goes with its replies, and its post counts them no more. */
    private Map<String, Object> deleteComment(Map<String, Object> user, Map<String, Object> comment) {
        if (comment == null || !String.valueOf(user.get("id")).equals(String.valueOf(comment.get("user_id")))) return error("El comentario no existe");
        List<Map<String, Object>> gone = new ArrayList<>(List.of(comment));
        for (int i = 0; i < gone.size(); i++) {
            for (Map<String, Object> c : table("newsfeed/comment")) if (String.valueOf(gone.get(i).get("id")).equals(c.get("reply_to"))) gone.add(c);
        }
        table("newsfeed/comment").removeIf(c -> gone.stream().anyMatch(g -> g == c));
        Map<String, Object> post = find("newsfeed", "id", String.valueOf(comment.get("newsfeed_id")));
        if (post != null) post.put("comments", String.valueOf(Math.max(0, number(String.valueOf(post.get("comments")), 0) - gone.size())));
        return ok();
    }

    /** The shown user's posts and shares, newest first, each under its own _id. */
    private Map<String, Object> userPosts(Map<String, Object> user, String shownId, Map<String, String> p) {
        Shape shape = new Shape(routes.get("newsfeed"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> post : filter(table("newsfeed"), null, Map.of("user_id", shownId))) {
            // The filter keeps a post without a user_id (a business's); the tab lists only the user's own.
            if (!shownId.equals(String.valueOf(post.get("user_id")))) continue;
            Map<String, Object> row = fill(post, shape, user, 0, "");
            row.put("_id", post.get("id"));
            postAsRead(row, post);
            rows.add(row);
        }
        return put(ok(), "newsfeeds", page(rows, p));
    }

    /** Stores a comment, or a reply to the comment named by reply_to, and counts it on its post. */
    private Map<String, Object> comment(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> post = find("newsfeed", "id", p.get("newsfeed_id"));
        if (post == null) return error("La publicación no existe");
        if (p.getOrDefault("text", "").isBlank()) return error("Escriba un comentario");
        Map<String, Object> rec = insert("newsfeed/comment", p, user);
        post.put("comments", String.valueOf(number(String.valueOf(post.get("comments")), 0) + 1));
        return put(ok(), "comment_id", rec.get("id"));
    }

    /** The comments of a post that answer the given comment ("" for the post itself), each with its replies nested. */
    private List<Map<String, Object>> comments(String newsfeedId, String replyTo, Map<String, Object> viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : table("newsfeed/comment")) {
            if (!String.valueOf(newsfeedId).equals(c.get("newsfeed_id")) || !replyTo.equals(c.getOrDefault("reply_to", ""))
                    || viewer != null && hidden(viewer, "newsfeed/comment", c.get("id"))) continue;
            Map<String, Object> row = new LinkedHashMap<>(c);
            row.put("comment_id", replyTo);
            row.put("type", "user");
            row.put("time_ago", timeAgo(String.valueOf(c.get("created_at"))));
            row.put("likes", likers("newsfeed/comment/liked", "newsfeed_comment_id", c.get("id")));
            row.put("user", person(c.get("user_id")));
            row.put("replies", comments(newsfeedId, String.valueOf(c.get("id")), viewer));
            out.add(row);
        }
        return out;
    }

    private static String timeAgo(String when) {
        try {
            long minutes = (System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(when).getTime()) / 60000;
            return minutes < 1 ? "hace un momento" : minutes < 60 ? "hace " + minutes + " min" : "hace " + minutes / 60 + " h";
        } catch (java.text.ParseException e) {
            return "";
        }
    }

    /** A share is a post of the sharer that keeps the original post, its author, the sharer's comment and the time. */
    private Map<String, Object> share(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> original = find("newsfeed", "id", p.get("newsfeed_id"));
        if (original != null && "shared".equals(original.get("source"))) original = find("newsfeed", "id", String.valueOf(original.get("original_id")));
        if (original == null) return error("La publicación no existe");
        Map<String, Object> rec = insert("newsfeed", Map.of(), user);
        for (Map.Entry<String, Object> e : original.entrySet()) rec.putIfAbsent(e.getKey(), e.getValue());
        rec.put("newsfeed_id", rec.get("id"));
        rec.put("tipo", "user");
        rec.put("source", "shared");
        rec.put("original_id", original.get("id"));
        rec.put("original_posted_at", original.get("posted_at"));
        rec.put("posted_at", now());
        Map<String, Object> author = person(original.get("user_id"));
        author.put("tipo", "user");
        rec.put("author", author);
        rec.put("text", p.getOrDefault("comment", ""));
        String description = String.valueOf(original.getOrDefault("description", ""));
        rec.put("description", description.isEmpty() ? original.getOrDefault("text", "") : description);
        rec.put("comments", "0");
        rec.put("shares", "0");
        original.put("shares", String.valueOf(number(String.valueOf(original.get("shares")), 0) + 1));
        return put(ok(), "id", rec.get("id"));
    }

    private Map<String, Object> loveRecord(Map<String, Object> user) {
        return find("love", "user_id", String.valueOf(user.get("id")));
    }

    /** Stores the user's love profile: photos and tags arrive comma-separated, the religion by name. */
    private Map<String, Object> loveJoin(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> rec = loveRecord(user);
        if (rec == null) rec = insert("love", new HashMap<>(), user);
        for (String k : new String[]{"bio", "type", "geo", "gender"}) rec.put(k, p.getOrDefault(k, ""));
        rec.put("from", String.valueOf(number(p.getOrDefault("from", ""), 18)));
        rec.put("until", String.valueOf(number(p.getOrDefault("until", ""), 99)));
        for (String k : new String[]{"photos", "tags"}) {
            // The edit sends only the new photos: those kept stay, love/images/destroy removes one.
            @SuppressWarnings("unchecked") List<String> items = k.equals("photos") && rec.get(k) instanceof List
                    ? new ArrayList<>((List<String>) rec.get(k)) : new ArrayList<>();
            for (String v : p.getOrDefault(k, "").split(",")) if (!v.trim().isEmpty()) items.add(v.trim());
            rec.put(k, items);
        }
        Map<String, Object> religion = find("religions", "name", p.getOrDefault("religion", ""));
        rec.put("religion", religion != null ? religion : new LinkedHashMap<>(Map.of("id", "", "name", p.getOrDefault("religion", ""))));
        Object lat = profile(user).getOrDefault("lat", "0");
        Object lng = profile(user).getOrDefault("lng", "0");
        rec.put("location", List.of(Double.parseDouble(String.valueOf(lng)), Double.parseDouble(String.valueOf(lat))));
        rec.put("is_active", "true");
        rec.put("updated_at", now());
        return ok();
    }

    private Map<String, Object> loveProfile(Map<String, Object> user) {
        Map<String, Object> rec = loveRecord(user);
        return rec == null ? error("Aún no participa") : put(ok(), "profile", rec);
    }

    private Map<String, Object> loveLeave(Map<String, Object> user) {
        Map<String, Object> rec = loveRecord(user);
        if (rec == null) return error("Aún no participa");
        rec.put("is_active", "false");
        return ok();
    }

    /** Takes the photo out of the user's love profile. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> loveImageDestroy(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> rec = loveRecord(user);
        if (rec == null || !((List<String>) rec.get("photos")).remove(p.get("photo"))) return error("La foto no existe");
        return ok();
    }

    /** The user touches a possible match, once; the touched user is notified with the touch as ref_id. */
    private Map<String, Object> loveTouch(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> other = find("users", "id", p.get("posible_id"));
        if (other == null || other == user) return error("El usuario no existe");
        for (Map<String, Object> t : table("love/touch")) {
            if (user.get("id").equals(t.get("user_id")) && other.get("id").equals(t.get("posible_id"))) return ok();
        }
        Map<String, Object> touch = insert("love/touch", Map.of("posible_id", String.valueOf(other.get("id"))), user);
        Map<String, Object> n = insert("notifications", Map.of("user_id", String.valueOf(other.get("id"))), user);
        n.put("title", user.get("first_name") + " " + user.get("last_name"));
        n.put("description", user.get("first_name") + " " + user.get("last_name") + " quiere conocerte");
        n.put("is_archive", "false");
        n.put("data", List.of(Map.of("module", "love_match"), Map.of("type", "touch"), Map.of("ref_id", touch.get("id")),
                Map.of("title", n.get("title")), Map.of("usuario_id", user.get("id")),
                Map.of("avatar", String.valueOf(profile(user).get("avatar")))));
        return ok();
    }

    /** The touch that love_match_id (or love_touch_id) names, when the user is the one touched. */
    private Map<String, Object> touchOf(Map<String, Object> user, String id) {
        Map<String, Object> t = find("love/touch", "id", id);
        return t != null && user.get("id").equals(t.get("posible_id")) ? t : null;
    }

    /** Who touched the user, as a match; enabled once the user accepts. */
    private Map<String, Object> loveMatch(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> t = touchOf(user, p.get("love_match_id"));
        Map<String, Object> love = t == null ? null : find("love", "user_id", String.valueOf(t.get("user_id")));
        if (love == null) return error("La coincidencia no existe");
        Map<String, Object> match = loveRow(user, love);
        match.put("touched", "true");
        match.put("enabled", String.valueOf("true".equals(t.get("accepted"))));
        return put(ok(), "match", match);
    }

    private Map<String, Object> loveAccept(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> t = touchOf(user, p.get("love_touch_id"));
        if (t == null) return error("La coincidencia no existe");
        t.put("accepted", "true");
        return ok();
    }

    /**
     * The active love profiles of other users that fit the user's: each is of the gender and age the
     * other seeks, for the same kind of relationship (none before the user joins); compatibility is the
     * share of tags they have in common.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> loveMatches(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> mine = loveRecord(user);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> other : mine == null ? List.<Map<String, Object>>of() : table("love")) {
            Map<String, Object> them = find("users", "id", String.valueOf(other.get("user_id")));
            if (other == mine || them == null || !"true".equals(other.get("is_active"))
                    || !String.valueOf(mine.get("gender")).equals(profile(them).get("gender"))
                    || !String.valueOf(other.get("gender")).equals(profile(user).get("gender"))
                    || !String.valueOf(mine.get("type")).equals(String.valueOf(other.get("type")))
                    || !inAgeRange(them, mine) || !inAgeRange(user, other)) {
                continue;
            }
            Map<String, Object> row = loveRow(user, other);
            Map<String, Object> touch = table("love/touch").stream().filter(t -> user.get("id").equals(t.get("user_id"))
                    && String.valueOf(them.get("id")).equals(t.get("posible_id"))).findFirst().orElse(null);
            row.put("touched", String.valueOf(touch != null));
            // The chat opens once the touched user accepts.
            row.put("enabled", String.valueOf(touch != null && "true".equals(touch.get("accepted"))));
            rows.add(row);
        }
        return put(ok(), "matches", new ArrayList<>(page(rows, p)));
    }

    /** Another user's love profile as a match of the user's: compatibility is the share of tags they have in common. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> loveRow(Map<String, Object> user, Map<String, Object> other) {
        Map<String, Object> them = find("users", "id", String.valueOf(other.get("user_id")));
        Map<String, Object> own = loveRecord(user);
        List<Object> mine = own == null ? List.of() : (List<Object>) own.get("tags");
        java.util.Set<Object> all = new java.util.HashSet<>(mine);
        all.addAll((List<Object>) other.get("tags"));
        long shared = mine.stream().filter(((List<Object>) other.get("tags"))::contains).count();
        Map<String, Object> row = linked("user", other, user);
        for (String k : new String[]{"profession", "city", "country"}) {
            if (row.get(k) instanceof Map) row.put(k, ((Map<?, ?>) row.get(k)).get("name"));
        }
        row.put("user_id", them.get("id"));
        row.put("age", profile(them).get("edad"));
        row.put("bio", other.get("bio"));
        row.put("photos", other.get("photos"));
        row.put("album", new ArrayList<>());
        row.put("distance", "0");
        row.put("compatibility", String.valueOf(all.isEmpty() ? 100 : 100 * shared / all.size()));
        return row;
    }

    /** The user's age, where the profile gives it, lies within the ages the love profile seeks. */
    private static boolean inAgeRange(Map<String, Object> user, Map<String, Object> love) {
        int age = number(String.valueOf(profile(user).get("edad")), -1);
        return age < 0 || age >= number(String.valueOf(love.get("from")), 0) && age <= number(String.valueOf(love.get("until")), 200);
    }

    /** Takes part in a contest with the images sent; the contest counts one player more. */
    private Map<String, Object> joinContest(Map<String, Object> user, String concursoId, Map<String, String> p) {
        Map<String, Object> concurso = find("concursos", "id", concursoId);
        if (concurso == null) return error("El concurso no existe");
        Map<String, Object> rec = insert("concursos/participants", new HashMap<>(), user);
        rec.put("concurso_id", concursoId);
        List<String> images = new ArrayList<>();
        for (String v : p.getOrDefault("images", "").split(",")) if (!v.trim().isEmpty()) images.add(v.trim());
        rec.put("images", images);
        rec.put("videos", new ArrayList<>());
        rec.put("votes", new ArrayList<>());
        rec.put("is_verified", "false");
        concurso.put("players", String.valueOf(number(String.valueOf(concurso.get("players")), 0) + 1));
        return put(ok(), "images", images);
    }

    /** Who took part in the contest, newest first, each with the user and whether the caller voted. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> contestParticipants(Map<String, Object> user, String concursoId, Map<String, String> p) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : table("concursos/participants")) {
            if (!concursoId.equals(String.valueOf(r.get("concurso_id")))) continue;
            Map<String, Object> row = new LinkedHashMap<>(r);
            row.put("created", r.get("created_at"));
            row.put("voted", String.valueOf(((List<Object>) r.get("votes")).contains(user.get("id"))));
            row.put("user", linked("user", r, user));
            rows.add(0, row);
        }
        return put(ok(), "participants", new ArrayList<>(page(rows, p)));
    }

    /** One participation of the contest, as its link opens it. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> contestParticipant(Map<String, Object> user, String concursoId, String id) {
        for (Map<String, Object> row : (List<Map<String, Object>>) contestParticipants(user, concursoId, Map.of()).get("participants")) {
            if (id.equals(String.valueOf(row.get("id")))) return put(ok(), "participante", row);
        }
        return error("La participación no existe");
    }

    /** The entry of the contest that the request names by participante_id, or null. */
    private Map<String, Object> entry(String concursoId, Map<String, String> p) {
        Map<String, Object> rec = find("concursos/participants", "id", p.get("participante_id"));
        return rec != null && concursoId.equals(String.valueOf(rec.get("concurso_id"))) ? rec : null;
    }

    /** The user's vote is kept on the entry, once. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> voteEntry(Map<String, Object> user, String concursoId, Map<String, String> p) {
        Map<String, Object> rec = entry(concursoId, p);
        if (rec == null) return error("La participación no existe");
        List<Object> votes = (List<Object>) rec.get("votes");
        if (votes.contains(user.get("id"))) return error("Ya votaste por esta participación");
        votes.add(user.get("id"));
        return put(ok(), "votes", String.valueOf(votes.size()));
    }

    /** The users who voted for the entry. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> entryVoters(String concursoId, Map<String, String> p) {
        Map<String, Object> rec = entry(concursoId, p);
        if (rec == null) return error("La participación no existe");
        List<Object> voters = new ArrayList<>();
        for (Object id : (List<Object>) rec.get("votes")) voters.add(person(id));
        return put(ok(), "votes", voters);
    }

    /** The owner of the contest's business accepts an entry (verified) or rejects it (taken out). */
    private Map<String, Object> reviewEntry(Map<String, Object> user, String concursoId, Map<String, String> p, boolean accept) {
        Map<String, Object> rec = entry(concursoId, p);
        if (rec == null) return error("La participación no existe");
        Map<String, Object> concurso = find("concursos", "id", concursoId);
        Map<String, Object> biz = own("business", "id", user, String.valueOf(concurso.get("biz_id")));
        if (biz == null) {
            return error("Solo el dueño del negocio puede revisar las participaciones");
        }
        if (accept) {
            rec.put("is_verified", "true");
        } else {
            table("concursos/participants").remove(rec);
            concurso.put("players", String.valueOf(Math.max(0, number(String.valueOf(concurso.get("players")), 1) - 1)));
        }
        return ok();
    }

    /** A course as the course list reads it: its videos counted, price and points as numbers. */
    private Map<String, Object> courseRow(Map<String, Object> c) {
        Map<String, Object> row = new LinkedHashMap<>(c);
        for (String k : new String[]{"amount", "puntos"}) row.put(k, String.valueOf(decimal(c.get(k))));
        row.putIfAbsent("image", "");
        row.put("videos", String.valueOf(table("courses/video").stream().filter(v -> String.valueOf(c.get("id")).equals(String.valueOf(v.get("course_id")))).count()));
        return row;
    }

    /** The user has the course: he made it or got it. */
    private boolean hasCourse(Map<String, Object> user, Map<String, Object> c) {
        Object me = user.get("id");
        return me.equals(c.get("user_id")) || table("courses/my").stream().anyMatch(r -> me.equals(r.get("user_id"))
                && String.valueOf(c.get("id")).equals(r.get("curso_id")));
    }

    /** The courses whose name holds the search, or the user's own ones. */
    private Map<String, Object> courses(Map<String, Object> user, Map<String, String> p, boolean mine) {
        String search = p.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : table("courses")) {
            if (mine ? hasCourse(user, c) : String.valueOf(c.get("name")).toLowerCase(Locale.ROOT).contains(search)) rows.add(courseRow(c));
        }
        return put(ok(), "courses", new ArrayList<>(page(rows, p)));
    }

    /** One course, open to the user who has it, by a user unless a business gives it. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> course(String path, String method, Map<String, String> p, Map<String, Object> user) {
        Map<String, Object> c = find("courses", "id", lastSegment(path));
        if (c == null) return error("El curso no existe");
        Map<String, Object> out = generic(path, method, p, user);
        Map<String, Object> shown = (Map<String, Object>) out.get("course");
        if (String.valueOf(c.getOrDefault("tipo", "")).isEmpty()) shown.put("tipo", c.get("biz_id") == null ? "user" : "biz");
        shown.put("enabled", String.valueOf(hasCourse(user, c)));
        return out;
    }

    /** The course becomes the user's: free, or paid at its price in dollars from the wallet chosen to the course's owner. */
    private Map<String, Object> buyCourse(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> c = find("courses", "id", p.get("curso_id"));
        if (c == null) return error("El curso no existe");
        if (hasCourse(user, c)) return error("Ya tiene este curso");
        double amount = decimal(c.get("amount"));
        if (amount > 0) {
            boolean usdt = "usdt".equals(p.get("wallet"));
            if (!usdt && !"multichain".equals(p.get("wallet"))) return error("Seleccione un método de pago");
            if (wrongPassword(user, p.get("password"))) return error("La contraseña es incorrecta");
            String[] seller = c.get("biz_id") != null ? new String[]{"biz_id", String.valueOf(c.get("biz_id"))}
                    : new String[]{"user_id", String.valueOf(c.get("user_id"))};
            if (pay(user, seller, usdt, amount, "USD") == null) return error("Saldo insuficiente");
        }
        insert("courses/my", Map.of("curso_id", String.valueOf(c.get("id"))), user);
        return ok();
    }

    /** A support ticket of the user with the support business and its employees, as the ticket's chat reads it. */
    private Map<String, Object> supportTicket(Map<String, Object> user, String id) {
        Map<String, Object> ticket = find("support/tickets", "id", id);
        if (ticket == null || !involves(ticket, user) && !user.get("id").equals(ticket.get("employee_id"))) return error("El ticket no existe");
        Map<String, Object> biz = new LinkedHashMap<>(find("business", "id", "2"));
        List<Object> employees = new ArrayList<>();
        for (Map<String, Object> e : table("employees")) {
            if (!"2".equals(String.valueOf(e.get("biz_id")))) continue;
            Map<String, Object> row = new LinkedHashMap<>(e);
            Map<String, Object> u = find("users", "id", String.valueOf(e.get("user_id")));
            if (u != null) row.putAll(Map.of("first_name", u.get("first_name"), "last_name", u.get("last_name"),
                    "avatar", profile(u).get("avatar"), "gender", profile(u).get("gender")));
            employees.add(row);
        }
        biz.put("employees", employees);
        Map<String, Object> support = new LinkedHashMap<>(ticket);
        support.putIfAbsent("attachment", "");
        return put(put(ok(), "biz", biz), "support", support);
    }

    private int count(String table, Map<String, Object> user, String flag) {
        int n = 0;
        for (Map<String, Object> r : table(table)) {
            Object to = r.containsKey("to_id") ? r.get("to_id") : r.get("user_id");
            if (String.valueOf(user.get("id")).equals(String.valueOf(to)) && !"1".equals(r.get(flag))) n++;
        }
        return n;
    }

    /** The chats in the caller's inbox whose last message came from the other user and is unread. */
    private int chatCount(Map<String, Object> user) {
        String me = String.valueOf(user.get("id"));
        int n = 0;
        for (Map<String, Object> c : table("chat")) {
            if (involves(c, user) && !leftBy(c, user) && c.get("sender_id") != null && !me.equals(String.valueOf(c.get("sender_id")))
                    && !"1".equals(c.get("readed"))) n++;
        }
        return n;
    }

    /** The user deleted this chat from his inbox (leaveChat), and no message has brought it back. */
    private static boolean leftBy(Map<String, Object> chat, Map<String, Object> user) {
        return chat.get("left_by") instanceof List && ((List<?>) chat.get("left_by")).contains(user.get("id"));
    }

    /** The caller has read the room: the other user's messages in it, and so its chat when he wrote last. */
    private Map<String, Object> readRoom(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> chat = find("chat", "room_id", p.get("room_id"));
        if (chat == null || !involves(chat, user)) return error("El chat no existe");
        String me = String.valueOf(user.get("id"));
        for (Map<String, Object> m : table("chat/message")) {
            if (String.valueOf(chat.get("id")).equals(String.valueOf(m.get("chat_id"))) && !me.equals(String.valueOf(m.get("user_id")))) m.put("readed", "true");
        }
        if (!me.equals(String.valueOf(chat.get("sender_id")))) chat.put("readed", "1");
        return ok();
    }

    private Map<String, Object> upload(String path, Map<String, Object> user, Map<String, String> p) {
        String name = null;
        for (String k : new String[]{"image", "file", "photo", "logo", "voucher", "archivo", "imagen"}) {
            String v = p.get(k);
            if (v == null || v.isEmpty()) continue;
            if (files.containsKey(v)) {
                name = v;
            } else {
                try {
                    name = storeFile(Base64.getMimeDecoder().decode(v), p.getOrDefault("filename", "archivo.jpg"));
                } catch (IllegalArgumentException e) {
                    return error("El archivo no es válido");
                }
            }
            break;
        }
        if (name == null) {
            for (String v : p.values()) if (files.containsKey(v)) name = v;
        }
        if (name == null) return error("No se recibió ningún archivo");
        if (user != null && "avatar".equals(p.get("type"))) {
            profile(user).put("avatar", name);
            user.put("avatar", name);
        }
        if (user != null && path.equals("uploads/verification")) {
            Map<String, Object> v = find("account/verification", "user_id", String.valueOf(user.get("id")));
            if (v == null) {
                v = insert("account/verification", new HashMap<>(), user);
                for (String k : new String[]{"front", "back", "selfie", "motivo"}) v.put(k, "");
            }
            v.put(p.getOrDefault("field", "front"), name);
            v.put("estado", "PENDIENTE");
        }
        Map<String, Object> biz = path.equals("uploads/logo") ? find("business", "id", p.get("biz_id")) : null;
        if (biz != null) biz.put("logo", name);
        Map<String, Object> rec = new LinkedHashMap<>(p);
        rec.remove("image");
        rec.remove("token");
        rec.put("filename", name);
        Map<String, Object> stored = insert("uploads", new HashMap<>(), user);
        stored.putAll(rec);
        Map<String, Object> out = put(ok(), "filename", name);
        out.put("id", stored.get("id"));
        out.put("url", "http://localhost:" + port + "/s3/" + name);
        out.put("message", "Archivo subido");
        return out;
    }

    // ---- Generic resources ----

    private Map<String, Object> generic(String path, String method, Map<String, String> p, Map<String, Object> user) {
        String[] segs = path.split("/");
        String[] route = null;
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, String[]> e : routes.entrySet()) {
            List<String> wild = match(e.getKey().split("/"), segs);
            if (wild != null && (route == null || wild.size() < ids.size())) {
                route = e.getValue();
                ids = wild;
            }
        }
        if (route == null) {
            route = new String[]{path, "-", "-", "-", "-"};
            ids = new ArrayList<>();
            for (String s : segs) if (s.matches("\\d+")) ids.add(s);
        }
        String[] pattern = route[0].split("/");
        StringBuilder table = new StringBuilder();
        String parentKey = null;
        String verb = "";
        for (int i = 0; i < pattern.length; i++) {
            String s = i < segs.length ? segs[i] : "";
            if (pattern[i].equals("*") || s.matches("\\d+")) {
                if (i > 0) parentKey = singular(segs[i - 1]) + "_id";
                continue;
            }
            if (i == pattern.length - 1 && i > 0 && (INSERT.contains(s) || UPDATE.contains(s) || DELETE.contains(s))) {
                verb = s;
                continue;
            }
            if (s.isEmpty()) continue;
            if (table.length() > 0) table.append('/');
            table.append(s);
        }
        String name = SAME_TABLE.getOrDefault(table.toString(), table.toString());
        if (!verb.isEmpty()) name = WRITE_TABLE.getOrDefault(name, name);
        // A report or a purchase is kept apart from the records it names, in a table of its own.
        if (verb.equals("report") || verb.equals("reportar") || verb.equals("comprar")) name += "/" + verb;
        String id = ids.isEmpty() ? null : ids.get(ids.size() - 1);
        Shape shape = new Shape(route);

        if (INSERT.contains(verb)) {
            Map<String, Object> rec = insert(name, p, user);
            Map<String, Object> chat = name.equals("chat/message") ? find("chat", "id", p.get("chat_id")) : null;
            if (chat != null) {
                chat.put("msg", p.getOrDefault("msg", p.getOrDefault("message", "")));
                chat.put("updated_at", now());
                chat.put("sender_id", rec.get("user_id"));
                chat.put("readed", "0");
            }
            if (parentKey != null && id != null) rec.putIfAbsent(parentKey, id);
            Map<String, Object> out = respond(shape, rec, user, name);
            // The new record's id under the name the screen reads ("request_id" of cajeros/requests/create).
            String idKey = singular(lastSegment(name)) + "_id";
            if (shape.keys.contains(idKey) && !rec.containsKey(idKey)) out.put(idKey, rec.get("id"));
            return out;
        }
        if (UPDATE.contains(verb) || DELETE.contains(verb)) {
            Map<String, Object> rec = target(name, id, p);
            if (DELETE.contains(verb)) {
                if (rec == null) return error("El registro no existe");
                table(name).remove(rec);
                return respond(shape, rec, user, name);
            }
            if (rec == null && id == null && !p.containsKey("id") && user != null) {
                // No record named: the caller's own record of the table.
                rec = find(name, "user_id", String.valueOf(user.get("id")));
            }
            if (rec == null) {
                rec = insert(name, p, user);
            } else {
                copyData(p, rec);
            }
            rec.put("updated_at", now());
            if (verb.equals("activate") || verb.equals("activar") || verb.equals("accept") || verb.equals("confirm")) rec.put("is_active", "1");
            if (verb.equals("deactivate") || verb.equals("suspend") || verb.equals("archive") || verb.equals("cancel")) rec.put("is_active", "0");
            if (verb.equals("readed") || verb.equals("read")) rec.put("readed", "1");
            return respond(shape, rec, user, name);
        }

        // A read: one record by its id, or the filtered and paged list.
        Map<String, Object> one = null;
        if ((id == null || find(name, "id", id) == null) && "POST".equals(method) && shape.arrays.isEmpty()
                && hasData(p, shape.objects.contains(singular(lastSegment(name))))) {
            // A read of the path's own record by the ids it names (tracking/subscription) stores nothing;
            // a list read (a search, a list screen) stores nothing at all.
            one = insert(name, p, user);
        }
        // The path's other ids name the parents the rows belong to (business/5/items/7).
        Map<String, String> q = new LinkedHashMap<>(p);
        for (int i = 1; i < segs.length - 1; i++) {
            if (segs[i].matches("\\d+") && !segs[i].equals(id)) q.putIfAbsent(singular(segs[i - 1]) + "_id", segs[i]);
        }
        List<Map<String, Object>> list = filter(table(name), id, q);
        if (PERSONAL.contains(name) && user != null) list.removeIf(r -> !involves(r, user) || leftBy(r, user));
        if (name.equals("users") && user != null) list.removeIf(r -> user.get("id").equals(r.get("id")));
        if (one == null && id != null && list.size() == 1 && id.equals(list.get(0).get("id"))) one = list.get(0);
        if (one == null && id != null && id.equals(segs[segs.length - 1]) && list.isEmpty()) {
            // A read of one record that does not exist.
            return error("El registro no existe");
        }
        if (one == null && id == null && shape.arrays.isEmpty() && user != null) {
            // A read of the caller's own record, never another user's.
            list.removeIf(r -> r.containsKey("user_id") && !String.valueOf(user.get("id")).equals(String.valueOf(r.get("user_id"))));
            if (!list.isEmpty() && list.get(0).containsKey("user_id")) one = list.get(0);
        }
        Map<String, Object> base = one != null ? one : shape.arrays.isEmpty() && !list.isEmpty() ? list.get(list.size() - 1) : new LinkedHashMap<>();
        Map<String, Object> out = respond(shape, base, user, name);
        if (out.get(singular(lastSegment(name))) instanceof Map) {
            // The path's own record carries the lists the screen reads inside it (tracking/config's phones).
            for (String k : shape.arrays) ((Map<String, Object>) out.get(singular(lastSegment(name)))).putIfAbsent(k, new ArrayList<>());
        }
        for (String k : shape.keys) {
            if (p.containsKey(k) && !base.containsKey(k)) out.put(k, p.get(k));
        }
        out.put("count", String.valueOf(list.size()));
        out.put("total", String.valueOf(list.size()));
        String last = singular(lastSegment(table.toString()));
        String main = shape.arrays.isEmpty() ? "" : shape.arrays.get(0);
        for (String key : shape.arrays) {
            if (singular(key).equals(last) || key.startsWith(last) || last.startsWith(singular(key))
                    || name.equals("users") && key.equals("people")) {
                main = key;
                break;
            }
        }
        for (String key : shape.arrays) {
            List<Map<String, Object>> rows;
            if (key.equals(main)) {
                rows = list;
            } else if (tables.containsKey(key) && !key.equals(name)) {
                rows = filter(table(key), id, p);
            } else {
                rows = new ArrayList<>();
            }
            List<Object> filled = new ArrayList<>();
            for (Map<String, Object> r : page(rows, p)) filled.add(fill(r, shape, user, 0, key));
            out.put(key, filled);
        }
        return out;
    }

    /** The wildcard values when the pattern fits the path, else null. */
    private static List<String> match(String[] pattern, String[] segs) {
        if (pattern.length != segs.length) return null;
        List<String> wild = new ArrayList<>();
        for (int i = 0; i < segs.length; i++) {
            if (pattern[i].equals("*")) wild.add(segs[i]);
            else if (!pattern[i].equals(segs[i])) return null;
        }
        return wild;
    }

    private static final class Shape {
        final List<String> arrays = new ArrayList<>();
        final List<String> objects = new ArrayList<>();
        final List<String> keys = new ArrayList<>();
        /** Keys the screen parses as numbers (marked with # in routes.tsv). */
        final List<String> numbers = new ArrayList<>();

        Shape(String[] route) {
            add(arrays, route[2]);
            add(objects, route[3]);
            add(keys, route[4].replace("#", ""));
            for (String k : route[4].split(",")) if (k.endsWith("#")) numbers.add(k.substring(0, k.length() - 1));
        }

        private static void add(List<String> to, String cell) {
            if (!cell.equals("-")) to.addAll(List.of(cell.split(",")));
        }
    }

    private Map<String, Object> respond(Shape shape, Map<String, Object> rec, Map<String, Object> user, String name) {
        // A screen that reads the record itself as one object ("message" of topics/message/send).
        String own = OWN_OBJECT.getOrDefault(name, shape.objects.contains(lastSegment(name)) ? lastSegment(name) : singular(lastSegment(name)));
        if (shape.objects.contains(own) && !rec.isEmpty() && !rec.containsKey(own)
                && (!rec.containsKey(own + "_id") || String.valueOf(rec.get(own + "_id")).equals(String.valueOf(rec.get("id"))))) {
            rec = new LinkedHashMap<>(rec);
            rec.put(own, fill(new LinkedHashMap<>(rec), shape, user, 0, own));
        }
        Map<String, Object> out = ok();
        out.putAll(fill(rec, shape, user, 0, ""));
        out.put("status", "OK");
        return out;
    }

    /** A copy of the record with every key the screen reads, taking linked records where their id is known. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fill(Map<String, Object> rec, Shape shape, Map<String, Object> user, int depth, String self) {
        Map<String, Object> out = new LinkedHashMap<>(rec.containsKey("password") ? publicUser(rec) : rec);
        for (String k : shape.keys) {
            String value = shape.numbers.contains(k) ? "0" : defaultValue(k);
            out.putIfAbsent(k, value.contains(":") && rec.get("created_at") != null ? rec.get("created_at") : value);
        }
        if (shape.keys.contains("fullname") && rec.containsKey("first_name") && !rec.containsKey("fullname")) {
            out.put("fullname", rec.get("first_name") + " " + rec.get("last_name"));
        }
        for (String k : depth > 0 ? List.<String>of() : shape.objects) {
            Map<String, Object> inner = out.get(k) instanceof Map ? (Map<String, Object>) out.get(k) : linked(k, rec, user);
            out.put(k, depth < 1 ? fill(inner, shape, user, depth + 1, self) : inner);
        }
        if (shape.arrays.contains("location") && !(rec.get("location") instanceof List) && rec.get("lat") != null) {
            // Stored as lat and lng; the screens read the pair as [lng, lat].
            out.put("location", List.of(decimal(rec.get("lng")), decimal(rec.get("lat"))));
        }
        for (String k : depth > 0 ? List.<String>of() : shape.arrays) {
            if (!k.equals(self) && !(out.get(k) instanceof List)) out.put(k, children(k, rec, shape, user));
        }
        return out;
    }

    /** The rows of a table "<parents>/<singular of key>" that name the record by "<parent>_id" (a pedido's
     * detalles in "pedidos/detalle"), each with the records it names and their lists. */
    private List<Object> children(String key, Map<String, Object> rec, Shape shape, Map<String, Object> user) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> t : tables.entrySet()) {
            int slash = t.getKey().indexOf('/');
            if (rec.get("id") == null || slash < 0 || !t.getKey().endsWith("/" + singular(key))) continue;
            String parentKey = singular(t.getKey().substring(0, slash)) + "_id";
            for (Map<String, Object> r : t.getValue()) {
                if (!String.valueOf(rec.get("id")).equals(String.valueOf(r.get(parentKey)))) continue;
                Map<String, Object> row = fill(r, shape, user, 1, key);
                for (String o : shape.objects) {
                    if (!r.containsKey(o + "_id")) continue;
                    Map<String, Object> inner = fill(linked(o, r, user), shape, user, 1, o);
                    for (String a : shape.arrays) inner.putIfAbsent(a, new ArrayList<>());
                    row.put(o, inner);
                }
                out.add(row);
            }
        }
        return out;
    }

    private Map<String, Object> linked(String key, Map<String, Object> rec, Map<String, Object> user) {
        boolean person = key.equals("user") || key.equals("author") || key.equals("owner") || key.equals("profile")
                || key.equals("sender") || key.equals("friend");
        String id = String.valueOf(rec.get(key + "_id"));
        if ((key.equals("business") || key.equals("biz")) && !rec.containsKey(key + "_id")) {
            id = String.valueOf(rec.containsKey("biz_id") ? rec.get("biz_id") : rec.get("business_id"));
        }
        if (person) {
            Map<String, Object> u = find("users", "id", rec.containsKey(key + "_id") ? id : String.valueOf(rec.get("user_id")));
            if (u == null) u = user;
            if (u == null) return new LinkedHashMap<>();
            Map<String, Object> flat = publicUser(u);
            flat.putAll(profile(u));
            flat.remove("group");
            flat.put("id", u.get("id"));
            return flat;
        }
        for (String t : new String[]{key, key + "s", key + "es", singular(key).replaceAll("y$", "ies"), key.equals("biz") ? "business" : key, "business/" + key + "s"}) {
            Map<String, Object> r = find(t, "id", id);
            if (r != null) return r;
        }
        return new LinkedHashMap<>();
    }

    private static String defaultValue(String k) {
        String n = k.toLowerCase(Locale.ROOT);
        if (n.equals("id") || n.endsWith("_id") || n.startsWith("is_") || n.startsWith("has_") || n.startsWith("enable")
                || n.startsWith("notify") || java.util.Arrays.stream(n.split("_")).anyMatch(NUMERIC::contains)) {
            return "0";
        }
        if (n.endsWith("_at") || n.contains("fecha") || n.equals("date") || n.equals("created") || n.equals("updated")
                || n.equals("last_login") || n.equals("date_joined")) {
            return now();
        }
        return "";
    }

    private Map<String, Object> insert(String table, Map<String, String> p, Map<String, Object> user) {
        Map<String, Object> rec = new LinkedHashMap<>();
        String id = id();
        rec.put("id", id);
        rec.put("_id", id);
        copyData(p, rec);
        if (user != null) rec.putIfAbsent("user_id", user.get("id"));
        rec.put("created_at", now());
        rec.put("updated_at", now());
        table(table).add(rec);
        return rec;
    }

    private static void copyData(Map<String, String> p, Map<String, Object> rec) {
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("token") && !e.getKey().equals("id")) rec.put(e.getKey(), e.getValue());
        }
    }

    /** Whether a request carries something to store; a list read must carry more than ids and a search. */
    private static boolean hasData(Map<String, String> p, boolean listRead) {
        for (String k : p.keySet()) {
            if (NOT_DATA.contains(k) || k.equals("user_id") || k.equals("biz_id") || k.equals("device_id")) continue;
            if (listRead && (k.endsWith("_id") || k.equals("search") || k.equals("q") || k.equals("query"))) continue;
            return true;
        }
        return false;
    }

    /** The row is the user's own, or addressed to the user. */
    private static boolean involves(Map<String, Object> r, Map<String, Object> user) {
        String me = String.valueOf(user.get("id"));
        for (String k : new String[]{"user_id", "to_id", "friend_id", "receiver_id", "usuario_id", "follow_id", "destinatario_id", "ref_id"}) {
            if (me.equals(String.valueOf(r.get(k)))) return true;
        }
        return !r.containsKey("user_id");
    }

    /** The record an update or delete names: by the path's id, by "id", or by any *_id parameter. */
    private Map<String, Object> target(String table, String id, Map<String, String> p) {
        if (id != null && find(table, "id", id) != null) return find(table, "id", id);
        if (p.get("id") != null && find(table, "id", p.get("id")) != null) return find(table, "id", p.get("id"));
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().endsWith("_id") && !e.getKey().equals("user_id")) {
                Map<String, Object> r = find(table, "id", e.getValue());
                if (r != null) return r;
            }
        }
        return null;
    }

    private List<Map<String, Object>> filter(List<Map<String, Object>> rows, String id, Map<String, String> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        boolean linked = false;
        for (Map<String, Object> r : rows) linked |= id != null && linksTo(r, id);
        for (Map<String, Object> r : rows) {
            if (id != null && (linked ? !linksTo(r, id) : !id.equals(String.valueOf(r.get("id"))))) continue;
            boolean keep = true;
            for (Map.Entry<String, String> e : p.entrySet()) {
                String k = e.getKey();
                if ((k.endsWith("_id") && !k.equals("device_id") || k.equals("slug") || k.equals("type") || k.equals("tipo"))
                        && r.containsKey(k) && !e.getValue().isEmpty() && !OWNER_KINDS.contains(e.getValue())
                        && !e.getValue().equals(String.valueOf(r.get(k)))) {
                    keep = false;
                }
                if (k.equals("search_token") && !e.getValue().isEmpty() && r.values().stream().noneMatch(v ->
                        String.valueOf(v).toLowerCase(Locale.ROOT).contains(e.getValue().toLowerCase(Locale.ROOT)))) {
                    keep = false;
                }
            }
            if (keep) out.add(r);
        }
        // Newest first, as feeds and inboxes show them.
        List<Map<String, Object>> sorted = new ArrayList<>(out);
        java.util.Collections.reverse(sorted);
        return rows.isEmpty() || rows.get(0).containsKey("created_at") ? sorted : out;
    }

    private static boolean linksTo(Map<String, Object> r, String id) {
        for (Map.Entry<String, Object> e : r.entrySet()) {
            if ((e.getKey().endsWith("_id") || e.getKey().equals("slug")) && id.equals(String.valueOf(e.getValue()))) return true;
        }
        return false;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, Map<String, String> p) {
        int skip = number(p.getOrDefault("skip", p.getOrDefault("offset", "0")), 0);
        int limit = number(p.getOrDefault("limit", ""), rows.size());
        if (skip >= rows.size()) return new ArrayList<>();
        return rows.subList(skip, Math.min(rows.size(), skip + Math.max(0, limit)));
    }

    private static double decimal(Object s) {
        try {
            return Double.parseDouble(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // ---- Helpers ----

    private Map<String, Object> find(String table, String key, String value) {
        if (value == null) return null;
        for (Map<String, Object> r : tables.getOrDefault(table, new ArrayList<>())) {
            if (value.equals(String.valueOf(r.get(key)))) return r;
        }
        return null;
    }

    private static String singular(String s) {
        return s.endsWith("ies") ? s.substring(0, s.length() - 3) + "y" : s.endsWith("s") ? s.substring(0, s.length() - 1) : s;
    }

    private static String lastSegment(String s) {
        return s.substring(s.lastIndexOf('/') + 1);
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    private String sixDigits() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static Map<String, Object> ok() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "OK");
        return out;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "error");
        out.put("error", message);
        return out;
    }

    private static Map<String, Object> put(Map<String, Object> map, String key, Object value) {
        map.put(key, value);
        return map;
    }
}
