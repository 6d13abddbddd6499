// Stand-in for the app's backend server, which can't be had here. A small HTTP server on the JDK's
// com.sun.net.httpserver that keeps all state in memory and answers the routes of the app's
// Retrofit interfaces.
//
// Start:  java -cp <gson-2.8.6.jar>:<classes> backend.BackendServer [port]     (default 8080)
// Sign-in access codes and e-mail verification links are printed where an e-mail would carry them:
//   access code for a@b.c: 123456
// What a carrier would hand over comes in through /admin/ (no auth, form fields), e.g.:
//   curl -d to_number=+14155550123 -d from_number=+12125550100 -d message_body=hello http://127.0.0.1:8080/admin/incoming_text
//   curl -d to_number=+14155550123 -d from_number=+12125550100 http://127.0.0.1:8080/admin/missed_call
//   curl -d to_number=+14155550123 -d from_number=+12125550100 -d duration=8 http://127.0.0.1:8080/admin/voicemail
package backend;

import backend.Data.Call;
import backend.Data.Email;
import backend.Data.Forwarding;
import backend.Data.Line;
import backend.Data.Media;
import backend.Data.Message;
import backend.Data.Pkg;
import backend.Data.User;
import backend.Data.Voicemail;
import backend.Http.Fail;
import backend.Http.Part;
import backend.Http.Raw;
import backend.Http.Req;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Data.obj;

public final class BackendServer {
    static final int STARTING_TEXTS = 10, STARTING_MINUTES = 10;
    static final String WELCOME_FROM = "+18005550199";

    /** Every log line (requests, access codes, verification links, carrier events) goes through here. */
    public volatile Consumer<String> log = System.out::println;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final List<Route> routes = new ArrayList<>();

    private final Map<String, User> byEmail = new HashMap<>(), byAuth = new HashMap<>(),
            byRefresh = new HashMap<>(), byFirebase = new HashMap<>();
    private final Map<String, String> refreshToAuth = new HashMap<>(), orders = new HashMap<>();
    private final Map<String, Email> verifyTokens = new HashMap<>();
    private final Map<String, Line> linesByNumber = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private int lineSeq, pkgSeq, emailSeq;
    private long itemSeq;

    private interface Handler { Object handle(Req r) throws Exception; }

    private record Route(String method, Pattern pattern, boolean auth, Handler handler) {}

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        routes();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8080);
        start(port);
    }

    public static BackendServer start(int port) { return start(port, System.out::println); }

    public static BackendServer start(int port, Consumer<String> log) {
        try {
            BackendServer s = new BackendServer(port);
            s.log = log;
            s.http.start();
            s.log("backend listening on http://127.0.0.1:" + s.port() + "/");
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void log(String line) { log.accept(line); }

    // ---- plumbing --------------------------------------------------------------------------

    private void on(String method, String path, boolean auth, Handler h) {
        routes.add(new Route(method, Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)")), auth, h));
    }

    private void serve(HttpExchange ex) {
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        int status = 200;
        Object result;
        try {
            Req r = new Req(ex, path, ex.getRequestBody().readAllBytes());
            Route route = null;
            boolean pathKnown = false;
            for (Route candidate : routes) {
                Matcher m = candidate.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (candidate.method.equals(r.method)) {
                    route = candidate;
                    r.match = m;
                    break;
                }
            }
            if (route == null) throw new Fail(pathKnown ? 405 : 404, pathKnown ? "method not allowed" : "no such route");
            synchronized (this) {
                if (route.auth) r.user = tokenUser(r);
                result = route.handler.handle(r);
            }
        } catch (Fail f) {
            status = f.status;
            result = obj("error", f.getMessage());
        } catch (Exception e) {
            status = 500;
            result = obj("error", String.valueOf(e));
            log("error in " + ex.getRequestMethod() + " " + path + ": " + e);
        }
        try {
            Raw raw = result instanceof Raw x ? x : new Raw(status, "application/json; charset=utf-8",
                    gson.toJson(result instanceof JsonElement j ? j : gson.toJsonTree(result)).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", raw.type());
            ex.sendResponseHeaders(raw.status(), raw.body().length == 0 ? -1 : raw.body().length);
            try (OutputStream out = ex.getResponseBody()) { out.write(raw.body()); }
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + raw.status());
        } catch (IOException e) {
            log("cannot answer " + ex.getRequestURI() + ": " + e);
        } finally {
            ex.close();
        }
    }

    private static final Pattern TOKEN = Pattern.compile("Token\\s+token=\"?([^\"\\s,]+)\"?");
    private static final Pattern BEARER = Pattern.compile("Bearer\\s+(\\S+)");

    private User tokenUser(Req r) { return authorized(r, TOKEN, byAuth); }

    private User bearerUser(Req r) { return authorized(r, BEARER, byFirebase); }

    private static User authorized(Req r, Pattern scheme, Map<String, User> tokens) {
        String h = r.header("Authorization");
        Matcher m = h == null ? null : scheme.matcher(h);
        User u = m != null && m.find() ? tokens.get(m.group(1)) : null;
        if (u == null) throw new Fail(401, "unauthorized");
        return u;
    }

    private static final JsonObject OK = obj("status", "ok");

    private Media store(String ext, String type, byte[] bytes) {
        Media m = new Media(ext, type, bytes);
        media.put(m.name, m);
        return m;
    }

    private static String ext(Part p) {
        String t = p.type().toLowerCase();
        if (t.contains("jpeg") || t.contains("jpg")) return ".jpg";
        if (t.contains("png")) return ".png";
        if (t.contains("gif")) return ".gif";
        if (t.contains("wav")) return ".wav";
        int dot = p.filename().lastIndexOf('.');
        return dot >= 0 && p.filename().length() - dot <= 5 ? p.filename().substring(dot).toLowerCase() : "";
    }

    // ---- routes ----------------------------------------------------------------------------

    private void routes() {
        on("POST", "/auth/signup", false, this::signup);
        on("POST", "/auth/request_access_code", false, this::requestAccessCode);
        on("POST", "/auth/login", false, this::login);
        on("POST", "/auth/refresh", false, this::refresh);
        on("PUT", "/devices", true, r -> {
            r.user.fcmToken = r.str("fcm_token");
            return OK;
        });
        on("PUT", "/account/manifest/fcm", true, r -> {
            r.user.fcmToken = r.str("fcm_token");
            return "ok";
        });
        on("GET", "/tokens/firebase", true, r -> obj("firebase_token", r.user.firebaseToken));
        on("GET", "/tokens/twilio_voice", true, this::voiceToken);
        on("GET", "/firebase/uid", false, r -> obj("uid", bearerUser(r).publicId));
        on("GET", "/firestore/users/{uid}", false, r -> {
            User u = bearerUser(r);
            if (!u.publicId.equals(r.group(1))) throw new Fail(403, "not your document");
            return obj("credits", obj("texts", u.texts, "minutes", u.minutes));
        });

        on("GET", "/sync/info", true, this::syncInfo);
        on("GET", "/sync/messages", true, r -> r.user.messages.changes(r.opt("change_token"), r.base));
        on("GET", "/sync/calls", true, r -> r.user.calls.changes(r.opt("change_token"), r.base));
        on("GET", "/sync/voicemails", true, r -> r.user.voicemails.changes(r.opt("change_token"), r.base));
        on("GET", "/sync/external_numbers", true, r -> r.user.forwarding.changes(r.opt("change_token"), r.base));

        on("GET", "/lines/available", true, this::availableLines);
        on("POST", "/lines", true, this::createLine);
        on("PUT", "/lines/update", true, this::updateLine);
        on("DELETE", "/lines/delete", true, r -> deleteLine(r.user, line(r.user, r.num("id"))));
        on("POST", "/lines/upgrade_to_subscription", true, this::upgrade);
        on("PUT", "/lines/{id}/send_welcome_message", true, this::welcome);
        on("GET", "/lines/{id}/voicemail_greetings", true, r -> greetings(line(r.user, id(r.group(1))), r.base));
        on("PUT", "/lines/{id}/voicemail_greetings", true, this::uploadGreeting);
        on("DELETE", "/lines/{id}/voicemail_greetings", true, r -> {
            Line l = line(r.user, id(r.group(1)));
            if (l.greeting != null) media.remove(l.greeting.name);
            l.greeting = null;
            return OK;
        });
        on("POST", "(?:/.*)?/voicemail/request_new_greeting", true, this::requestGreeting);
        on("POST", "/credits", true, this::credits);
        on("POST", "/forwarding_lines/create", true, this::addForwarding);
        on("DELETE", "/forwarding_lines/delete", true, this::deleteForwarding);

        on("POST", "/text_message/create", true, this::sendMessage);
        on("PUT", "/text_message/read", true, r -> messageIds(r, true));
        on("DELETE", "/text_message/delete", true, r -> messageIds(r, false));

        on("POST", "/call/info", true, this::callInfo);
        on("DELETE", "/call/delete", true, r -> obj("deleted", r.user.calls.remove(r.num("id"))));
        on("PUT", "/voicemail/heard", true, r -> {
            Voicemail v = r.user.voicemails.items.get(r.num("id"));
            if (v == null) throw new Fail(404, "no such voicemail");
            v.isNew = false;
            r.user.voicemails.put(v);
            return OK;
        });
        on("DELETE", "/voicemail/delete", true, r -> obj("deleted", r.user.voicemails.remove(r.num("id"))));

        on("GET", "/emails", true, r -> {
            JsonArray a = new JsonArray();
            r.user.emails.forEach(e -> a.add(e.json()));
            return a;
        });
        on("POST", "/emails", true, this::addEmail);
        on("DELETE", "/emails/{id}", true, r -> {
            Email e = email(r.user, r.group(1));
            if (e.primary) throw new Fail(400, "the primary address can't be deleted");
            r.user.emails.remove(e);
            byEmail.remove(e.address);
            if (e.verifyToken != null) verifyTokens.remove(e.verifyToken);
            return OK;
        });
        on("POST", "/emails/{id}/resend_verification", true, r -> {
            Email e = email(r.user, r.group(1));
            if (e.verified) throw new Fail(400, "already verified");
            sendVerification(e, r.base);
            return OK;
        });
        on("PUT", "/emails/{id}/make_primary", true, r -> {
            Email e = email(r.user, r.group(1));
            if (!e.verified) throw new Fail(400, "only a verified address can be primary");
            r.user.emails.forEach(x -> x.primary = x == e);
            return OK;
        });
        on("GET", "/emails/verify/{token}", false, r -> {
            Email e = verifyTokens.remove(r.group(1));
            if (e == null) throw new Fail(404, "unknown or used verification link");
            e.verified = true;
            e.verifyToken = null;
            log("e-mail verified: " + e.address);
            return new Raw(200, "text/html; charset=utf-8",
                    ("<html><body>" + e.address + " is verified.</body></html>").getBytes(StandardCharsets.UTF_8));
        });

        on("POST", "/payments", true, this::payment);

        on("GET", "/media/{name}", false, r -> {
            Media m = media.get(r.group(1));
            if (m == null) throw new Fail(404, "no such file");
            return new Raw(200, m.type, m.bytes);
        });

        on("POST", "/admin/incoming_text", false, this::incomingText);
        on("POST", "/admin/missed_call", false, this::missedCall);
        on("POST", "/admin/voicemail", false, this::incomingVoicemail);
    }

    // ---- accounts --------------------------------------------------------------------------

    private static String address(String raw) {
        String e = raw.trim().toLowerCase();
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "invalid e-mail address");
        return e;
    }

    private Object signup(Req r) {
        String address = address(r.str("email"));
        if (byEmail.containsKey(address)) throw new Fail(441, "an account with this e-mail exists");
        User u = new User();
        u.publicId = "u" + Data.hex(8);
        u.firebaseToken = "fb." + Data.hex(20);
        u.texts = STARTING_TEXTS;
        u.minutes = STARTING_MINUTES;
        byFirebase.put(u.firebaseToken, u);
        Email e = addEmail(u, address);
        e.primary = true;
        addPkg(u, "starter-" + Data.alnum(5), "starter", System.currentTimeMillis() - 1000);
        log("signup " + address + " -> " + u.publicId);
        sendVerification(e, r.base);
        return auth(u);
    }

    private Object requestAccessCode(Req r) {
        String address = address(r.str("email"));
        User u = byEmail.get(address);
        if (u == null) throw new Fail(404, "no account with this e-mail");
        u.requestId = Data.hex(8);
        u.accessCode = String.format("%06d", Data.RANDOM.nextInt(1_000_000));
        u.codeEmail = address;
        u.codeExpires = System.currentTimeMillis() + 15 * 60 * 1000;
        u.codeTries = 0;
        log("access code for " + address + ": " + u.accessCode);
        return obj("request_id", u.requestId);
    }

    private Object login(Req r) {
        String address = address(r.str("email")), requestId = r.str("request_id"), code = r.str("access_code");
        User u = byEmail.get(address);
        if (u == null || u.requestId == null || !u.requestId.equals(requestId) || !address.equals(u.codeEmail))
            throw new Fail(403, "unknown access code request");
        if (System.currentTimeMillis() > u.codeExpires) {
            u.requestId = null;
            throw new Fail(403, "access code expired");
        }
        if (!u.accessCode.equals(code)) {
            if (++u.codeTries >= 5) u.requestId = null;
            throw new Fail(403, "wrong access code");
        }
        u.requestId = null;
        u.emails.stream().filter(e -> e.address.equals(address)).forEach(e -> e.verified = true);
        log("login " + address + " -> " + u.publicId);
        return auth(u);
    }

    private Object refresh(Req r) {
        String old = r.str("refresh_token");
        User u = byRefresh.remove(old);
        if (u == null) throw new Fail(403, "invalid refresh token");
        byAuth.remove(refreshToAuth.remove(old));
        return tokens(u);
    }

    private JsonObject tokens(User u) {
        String auth = Data.hex(20), refresh = Data.hex(20);
        byAuth.put(auth, u);
        byRefresh.put(refresh, u);
        refreshToAuth.put(refresh, auth);
        return obj("auth_token", auth, "refresh_token", refresh);
    }

    private JsonObject auth(User u) { return obj("user", obj("public_id", u.publicId), "auth", tokens(u)); }

    private Object voiceToken(Req r) {
        String host = r.base.substring("http://".length()).replaceAll(":\\d+$", "");
        JsonArray ice = new JsonArray();
        if (!"0".equals(r.opt("include_ice")) && !"false".equals(r.opt("include_ice"))) {
            ice.add(obj("url", "stun:" + host + ":3478", "username", null, "credential", null));
            ice.add(obj("url", "turn:" + host + ":3478?transport=udp", "username", r.user.publicId, "credential", Data.hex(8)));
        }
        return obj("access_token", "voice." + r.user.publicId + "." + Data.hex(16), "ice_servers", ice);
    }

    private Email addEmail(User u, String address) {
        Email e = new Email();
        e.id = String.valueOf(++emailSeq);
        e.address = address;
        u.emails.add(e);
        byEmail.put(address, u);
        return e;
    }

    private void sendVerification(Email e, String base) {
        if (e.verifyToken != null) verifyTokens.remove(e.verifyToken);
        e.verifyToken = Data.hex(12);
        verifyTokens.put(e.verifyToken, e);
        log("verification link for " + e.address + ": " + base + "/emails/verify/" + e.verifyToken);
    }

    private Object addEmail(Req r) {
        String address = address(r.str("email_address"));
        if (byEmail.containsKey(address)) throw new Fail(409, "this e-mail is already in use");
        Email e = addEmail(r.user, address);
        sendVerification(e, r.base);
        return e.json();
    }

    private static Email email(User u, String id) {
        for (Email e : u.emails) if (e.id.equals(id)) return e;
        throw new Fail(404, "no such e-mail");
    }

    // ---- sync ------------------------------------------------------------------------------

    private Object syncInfo(Req r) {
        User u = r.user;
        long now = System.currentTimeMillis();
        JsonArray lines = new JsonArray(), plans = new JsonArray(), packages = new JsonArray();
        u.lines.values().forEach(l -> lines.add(l.json(now)));
        u.packages.forEach(p -> {
            plans.add(p.planJson(now));
            packages.add(p.json(now));
        });
        JsonObject o = obj("lines", lines, "plans", plans, "packages", packages, "change_tokens", obj(
                "messages", u.messages.token(), "calls", u.calls.token(),
                "voicemails", u.voicemails.token(), "forwarding_lines", u.forwarding.token()));
        if (!"true".equals(r.opt("no_user")))
            o.add("user", obj("public_id", u.publicId, "credits", obj("texts", u.texts, "minutes", u.minutes)));
        return o;
    }

    // ---- lines -----------------------------------------------------------------------------

    private static int id(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new Fail(400, "bad id " + s); }
    }

    private static Line line(User u, long id) {
        Line l = u.lines.get((int) id);
        if (l == null) throw new Fail(404, "no such line");
        return l;
    }

    private Pkg addPkg(User u, String packageId, String name, long nextOpening) {
        Pkg p = new Pkg(++pkgSeq, packageId, name, nextOpening);
        u.packages.add(p);
        return p;
    }

    private Object availableLines(Req r) {
        boolean local = !"false".equalsIgnoreCase(r.opt("local"));
        String digits = Data.keypad(r.opt("contains", ""));
        List<Data.Area> areas;
        String code = Data.digits(r.opt("area_code"));
        if (!local) {
            areas = List.of(new Data.Area("800", "", 0, 0), new Data.Area("888", "", 0, 0), new Data.Area("877", "", 0, 0));
        } else if (!code.isEmpty()) {
            if (code.length() != 3 || code.charAt(0) < '2') throw new Fail(400, "area_code must be three digits");
            Data.Area a = Data.area(code);
            areas = new ArrayList<>(List.of(a));
            Data.nearest(a.lat(), a.lon()).stream().filter(x -> !x.code().equals(code)).limit(2).forEach(areas::add);
        } else if (r.opt("latitude") != null && r.opt("longitude") != null) {
            try {
                areas = Data.nearest(Double.parseDouble(r.opt("latitude")), Double.parseDouble(r.opt("longitude"))).subList(0, 3);
            } catch (NumberFormatException e) {
                throw new Fail(400, "latitude and longitude must be numbers");
            }
        } else {
            Data.Area a = Data.area("415");
            areas = Data.nearest(a.lat(), a.lon()).subList(0, 3);
        }
        JsonArray main = new JsonArray(), expanded = new JsonArray();
        Data.numbers(areas.get(0), digits, local, 10, p -> linesByNumber.containsKey(Data.key(p))).forEach(main::add);
        for (Data.Area a : areas.subList(1, areas.size()))
            Data.numbers(a, digits, local, 5, p -> linesByNumber.containsKey(Data.key(p))).forEach(expanded::add);
        return obj("available_lines", main, "available_lines_expanded", expanded);
    }

    private Object createLine(Req r) {
        User u = r.user;
        long now = System.currentTimeMillis();
        String phone = Data.e164(r.str("phone_number"));
        if (Data.key(phone).length() != 10) throw new Fail(400, "invalid phone number");
        if (linesByNumber.containsKey(Data.key(phone))) throw new Fail(409, "number is taken");
        String packageId = r.opt("package_id");
        Pkg p = null;
        if (packageId == null || packageId.isBlank()) {
            for (Pkg x : u.packages) if (x.open(now)) { p = x; break; }
        } else {
            p = u.pkg(packageId.trim());
        }
        if (p == null) throw new Fail(402, "no line credit or paid package");
        if (p.line != null) throw new Fail(409, "package " + p.packageId + " already holds a line");
        if (p.nextOpening > now) throw new Fail(402, "package " + p.packageId + " opens at " + Data.date(p.nextOpening));
        Line l = new Line(++lineSeq, u, phone, r.opt("description", ""), p);
        if (p.expiration == null) p.expiration = now + Data.TERM;
        u.lines.put(l.id, l);
        linesByNumber.put(Data.key(phone), l);
        log("line " + l.id + " " + phone + " created for " + u.publicId + " on package " + p.packageId);
        return obj("line", l.json(now));
    }

    private Object updateLine(Req r) {
        Line l = line(r.user, r.num("id"));
        if (r.opt("description") != null) l.description = r.opt("description");
        if (r.bool("enabled") != null) l.enabled = r.bool("enabled");
        if (r.bool("send_to_vm") != null) l.sendToVm = r.bool("send_to_vm");
        if (r.opt("forwarding_line_id") != null) {
            int f = r.num("forwarding_line_id", 0);
            if (f > 0 && !r.user.forwarding.items.containsKey((long) f)) throw new Fail(400, "no such forwarding number");
            l.forwardingLineId = Math.max(f, 0);
        }
        if (r.opt("color") != null && !r.opt("color").isBlank()) l.color = r.opt("color");
        if (r.opt("notification_type") != null) {
            int n = r.num("notification_type", 0);
            if (n < 0 || n > 2) throw new Fail(400, "notification_type must be 0, 1 or 2");
            l.notificationType = n;
        }
        return obj("line", l.json(System.currentTimeMillis()));
    }

    private Object deleteLine(User u, Line l) {
        u.lines.remove(l.id);
        linesByNumber.remove(Data.key(l.phone));
        if (l.greeting != null) media.remove(l.greeting.name);
        l.pkg.line = null;
        l.pkg.nextOpening = System.currentTimeMillis() + Data.SWAP_WAIT;
        u.messages.removeIf(m -> m.lineId == l.id);
        u.calls.removeIf(c -> c.lineId == l.id);
        u.voicemails.removeIf(v -> v.lineId == l.id);
        log("line " + l.id + " " + l.phone + " deleted; package " + l.pkg.packageId + " opens again at " + Data.date(l.pkg.nextOpening));
        return OK;
    }

    private Object upgrade(Req r) {
        User u = r.user;
        Line l = line(u, r.num("id"));
        Pkg p = u.pkg(r.str("package_id"));
        if (p == null) throw new Fail(402, "package not paid for");
        if (p.line != null && p.line != l) throw new Fail(409, "package already holds another line");
        if (p != l.pkg) {
            u.packages.remove(l.pkg);
            l.pkg.line = null;
            l.pkg = p;
            p.line = l;
            if (p.expiration == null) p.expiration = System.currentTimeMillis() + Data.TERM;
        }
        return obj("line", l.json(System.currentTimeMillis()));
    }

    private Object welcome(Req r) {
        Line l = line(r.user, id(r.group(1)));
        Message m = incoming(r.user, l, WELCOME_FROM,
                "Welcome! Your new number " + Data.friendly(l.phone) + " is ready. Texts and calls to it show up here.");
        return obj("message", m.json(r.base));
    }

    private static JsonArray greetings(Line l, String base) {
        JsonArray a = new JsonArray();
        if (l.greeting != null) a.add(l.greeting.url(base));
        return a;
    }

    private Object uploadGreeting(Req r) {
        Line l = line(r.user, id(r.group(1)));
        Part p = r.files.get("voicemail_greeting");
        if (p == null || p.body().length == 0) throw new Fail(400, "missing voicemail_greeting file");
        if (l.greeting != null) media.remove(l.greeting.name);
        String ext = ext(p);
        l.greeting = store(ext.isEmpty() ? ".wav" : ext, p.type(), p.body());
        return greetings(l, r.base);
    }

    private Object requestGreeting(Req r) {
        Line l = line(r.user, r.num("line_id"));
        if (l.greeting != null) media.remove(l.greeting.name);
        l.greeting = store(".wav", "audio/x-wav", Data.wav(3, 523.25, 659.25));
        log("greeting recorded for line " + l.id + " " + l.phone);
        return "requested";
    }

    private Object credits(Req r) {
        User u = r.user;
        String type = r.opt("type") == null ? "lines" : r.opt("type").trim().toLowerCase();
        int amount = r.num("amount", 1);
        if (amount < 1 || amount > 10_000) throw new Fail(400, "amount must be between 1 and 10000");
        switch (type) {
            case "lines" -> {
                for (int i = 0; i < amount; i++) addPkg(u, "credit-" + Data.alnum(6), "credit", System.currentTimeMillis() - 1000);
            }
            case "texts" -> u.texts += amount;
            case "minutes" -> u.minutes += amount;
            default -> throw new Fail(400, "type must be lines, minutes or texts");
        }
        long open = u.packages.stream().filter(p -> p.open(System.currentTimeMillis())).count();
        log("credits for " + u.publicId + ": +" + amount + " " + type);
        return obj("credits", obj("texts", u.texts, "minutes", u.minutes, "lines", open));
    }

    private Object addForwarding(Req r) {
        User u = r.user;
        String phone = r.str("phone_number");
        if (Data.digits(phone).length() < 3) throw new Fail(400, "invalid phone number");
        for (Forwarding f : u.forwarding.items.values())
            if (Data.key(f.phone).equals(Data.key(phone))) throw new Fail(409, "forwarding number exists");
        Forwarding f = new Forwarding(++itemSeq, phone, r.opt("friendly_name", Data.friendly(phone)), r.opt("description", ""));
        u.forwarding.put(f);
        return obj("forwarding_lines", f.json(r.base));
    }

    private Object deleteForwarding(Req r) {
        long id = r.num("id");
        if (!r.user.forwarding.remove(id)) throw new Fail(404, "no such forwarding number");
        r.user.lines.values().forEach(l -> { if (l.forwardingLineId == id) l.forwardingLineId = 0; });
        return OK;
    }

    // ---- messages, calls, voicemail --------------------------------------------------------

    private Message incoming(User u, Line l, String from, String body) {
        Message m = new Message(++itemSeq, l.id, false, from, body);
        u.messages.put(m);
        return m;
    }

    private Object sendMessage(Req r) {
        User u = r.user;
        Line l = line(u, r.num("line_id"));
        String to = r.str("to_number");
        Part file = r.files.get("media");
        String body = r.opt("message_body", "");
        if (file == null && body.isEmpty()) throw new Fail(400, "message_body or media required");
        if (!l.pkg.unlimited()) {
            if (u.texts <= 0) throw new Fail(402, "no text credits left");
            u.texts--;
        }
        Message m = new Message(++itemSeq, l.id, true, to, body);
        if (file != null) m.media = store(ext(file), file.type(), file.body());
        u.messages.put(m);
        log("text " + m.id + " from " + l.phone + " to " + to + (m.media != null ? " [" + m.media.type + "]" : "") + ": " + body);
        return obj("message", m.json(r.base));
    }

    private Object messageIds(Req r, boolean read) {
        List<Long> ids = new ArrayList<>();
        try {
            r.json.getAsJsonObject().getAsJsonArray("ids").forEach(e -> ids.add(e.getAsLong()));
        } catch (RuntimeException e) {
            throw new Fail(400, "expected JSON {\"ids\": [numbers]}");
        }
        JsonArray done = new JsonArray();
        for (long id : ids) {
            Message m = r.user.messages.items.get(id);
            if (m == null) continue;
            if (read) {
                if (!m.read) {
                    m.read = true;
                    r.user.messages.put(m);
                }
            } else {
                r.user.messages.remove(id);
            }
            done.add(id);
        }
        return obj("ids", done);
    }

    private Object callInfo(Req r) {
        User u = r.user;
        String k = Data.key(r.str("from_number"));
        long best = -1;
        int lineId = -1;
        for (Message m : u.messages.items.values()) if (Data.key(m.other).equals(k) && m.sent > best) { best = m.sent; lineId = m.lineId; }
        for (Call c : u.calls.items.values()) if (Data.key(c.other).equals(k) && c.start > best) { best = c.start; lineId = c.lineId; }
        for (Voicemail v : u.voicemails.items.values()) if (Data.key(v.from).equals(k) && v.time > best) { best = v.time; lineId = v.lineId; }
        if (lineId < 0 && !u.lines.isEmpty()) lineId = u.lines.keySet().iterator().next();
        if (lineId < 0) throw new Fail(404, "no line");
        return obj("line_id", lineId);
    }

    // ---- payments --------------------------------------------------------------------------

    private static final Pattern TEXTS = Pattern.compile("\\.text_credits\\.[^.]+\\.(\\d+)\\.");
    private static final Pattern MINUTES = Pattern.compile("\\.minutes\\.[^.]+\\.(\\d+)\\.");
    private static final Pattern LINE_SUB = Pattern.compile("\\.line_([abc])\\.sub\\.");
    private static final Pattern UNLIMITED_SUB = Pattern.compile("\\.unlimited\\.([abc])\\.sub\\.[^.]+\\.(trial_[^.]+\\.)?");
    private static final Pattern PREPAID = Pattern.compile("\\.line\\.[^.]+\\.1month\\.");

    private Object payment(Req r) {
        User u = r.user;
        if (!"google".equals(r.opt("provider"))) throw new Fail(400, "unsupported provider");
        String product = r.str("product_id");
        JsonObject receipt;
        try {
            receipt = JsonParser.parseString(r.str("receipt")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(409, "invalid receipt");
        }
        String orderId = text(receipt, "orderId"), productId = text(receipt, "productId"), token = text(receipt, "purchaseToken");
        if (orderId == null || !orderId.startsWith("GPA.") || !product.equals(productId) || token == null || token.isBlank())
            throw new Fail(409, "invalid receipt");
        String owner = orders.get(orderId);
        if (owner != null) {
            if (!owner.equals(u.publicId)) throw new Fail(409, "receipt belongs to another account");
            return obj("status", "already applied", "order_id", orderId);
        }
        JsonObject granted = grant(u, product, r.opt("package_id"));
        orders.put(orderId, u.publicId);
        log("payment " + orderId + " by " + u.publicId + " for " + product + ": " + granted);
        return obj("status", "ok", "order_id", orderId, "granted", granted);
    }

    private static String text(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private JsonObject grant(User u, String sku, String packageId) {
        long now = System.currentTimeMillis();
        String pid = packageId == null || packageId.isBlank() ? null : packageId.trim();
        Matcher m;
        if ((m = TEXTS.matcher(sku)).find()) {
            u.texts += Integer.parseInt(m.group(1));
            return obj("texts", u.texts);
        }
        if ((m = MINUTES.matcher(sku)).find()) {
            u.minutes += Integer.parseInt(m.group(1));
            return obj("minutes", u.minutes);
        }
        if (sku.contains(".plan_unlock.")) {
            Pkg p = pid == null ? null : u.pkg(pid);
            if (p != null && p.line == null) p.nextOpening = Math.min(p.nextOpening, now - 1000);
            else p = addPkg(u, "credit-" + Data.alnum(6), "credit", now - 1000);
            return obj("package_id", p.packageId);
        }
        if ((m = LINE_SUB.matcher(sku)).find()) {
            int i = m.group(1).charAt(0) - 'a';
            return paidPackage(u, pid != null ? pid : String.valueOf(60 + i), "unlisted-line-sub-" + m.group(1), false, now);
        }
        if ((m = UNLIMITED_SUB.matcher(sku)).find()) {
            int i = m.group(1).charAt(0) - 'a';
            return paidPackage(u, pid != null ? pid : String.valueOf(160 + i), "unlisted-unlimited-sub-" + m.group(1), m.group(2) != null, now);
        }
        if (PREPAID.matcher(sku).find())
            return paidPackage(u, pid != null ? pid : Data.alnum(5), "unlisted-line-prepaid", false, now);
        throw new Fail(400, "unknown product " + sku);
    }

    /** A new paid package opens at once; paying again for one the user has extends it. */
    private JsonObject paidPackage(User u, String packageId, String name, boolean trial, long now) {
        Pkg p = u.pkg(packageId);
        if (p == null) {
            p = addPkg(u, packageId, name, now - 1000);
            p.inTrial = trial;
            p.expiration = now + (trial ? 3 * Data.DAY : Data.TERM);
        } else {
            p.extend(now);
            p.inTrial = false;
        }
        return obj("package_id", p.packageId, "expiration", Data.date(p.expiration));
    }

    // ---- the far side (carrier events) -----------------------------------------------------

    private Line target(Req r) {
        Line l = linesByNumber.get(Data.key(r.str("to_number")));
        if (l == null) throw new Fail(404, "no line has number " + r.str("to_number"));
        return l;
    }

    private Object incomingText(Req r) {
        Line l = target(r);
        User u = l.owner;
        Message m = incoming(u, l, Data.e164(r.str("from_number")), r.str("message_body"));
        log("incoming text " + m.id + " to " + l.phone + " from " + m.other + ": " + m.body);
        return obj("message", m.json(r.base));
    }

    private Object missedCall(Req r) {
        Line l = target(r);
        User u = l.owner;
        Call c = new Call(++itemSeq, l, Data.e164(r.str("from_number")), r.opt("status", "no-answer").trim(), r.num("duration", 0));
        u.calls.put(c);
        log("call " + c.id + " (" + c.status + ") to " + l.phone + " from " + c.other);
        return obj("call", c.json(r.base));
    }

    private Object incomingVoicemail(Req r) {
        Line l = target(r);
        User u = l.owner;
        int duration = r.num("duration", 5);
        if (duration < 1 || duration > 600) throw new Fail(400, "duration must be 1..600 seconds");
        Voicemail v = new Voicemail(++itemSeq, l.id, Data.e164(r.str("from_number")), duration,
                store(".wav", "audio/x-wav", Data.wav(Math.min(duration, 30), 440, 330)));
        u.voicemails.put(v);
        log("voicemail " + v.id + " to " + l.phone + " from " + v.from + " (" + duration + " s)");
        return obj("voicemail", v.json(r.base));
    }
}
