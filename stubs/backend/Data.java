// Stand-in for the app's backend server, which can't be had here: the in-memory records it keeps
// and the small helpers (dates, phone numbers, generated numbers and WAV audio) they need.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

final class Data {
    private Data() {}

    static final SecureRandom RANDOM = new SecureRandom();
    /** Part of every change token, so tokens from an earlier run of the server read as "start over". */
    static final String EPOCH = Long.toString(System.currentTimeMillis(), 36);
    static final long DAY = 24L * 3600 * 1000;
    static final long TERM = 30 * DAY;
    static final long SWAP_WAIT = 7 * DAY;
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss xx").withZone(ZoneOffset.UTC);

    static String date(long millis) { return DATE.format(Instant.ofEpochMilli(millis)); }

    static String date(Long millis) { return millis == null ? null : date(millis.longValue()); }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String alnum(int n) {
        String abc = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return s.toString();
    }

    static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    /** Matching key for a phone number: its digits, without the leading 1 of a US number. */
    static String key(String phone) {
        String d = digits(phone);
        return d.length() == 11 && d.startsWith("1") ? d.substring(1) : d;
    }

    /** What a carrier hands over: E.164 for US-looking numbers, the trimmed input otherwise. */
    static String e164(String phone) {
        String p = phone.trim(), d = digits(p);
        if (p.startsWith("+") && !d.isEmpty()) return "+" + d;
        if (d.length() == 10) return "+1" + d;
        if (d.length() == 11 && d.startsWith("1")) return "+" + d;
        return p;
    }

    static String friendly(String phone) {
        String k = key(phone);
        if (k.length() != 10) return phone;
        return "(" + k.substring(0, 3) + ") " + k.substring(3, 6) + "-" + k.substring(6);
    }

    // ---- records --------------------------------------------------------------------------

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement j) o.add(k, j);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else o.addProperty(k, v == null ? null : v.toString());
        }
        return o;
    }

    static abstract class Item {
        long id;
        long ver;
        abstract JsonObject json(String base);
    }

    /** A per-user collection whose version moves on every change; change tokens are "EPOCH.version". */
    static final class Feed<T extends Item> {
        long version;
        final Map<Long, T> items = new LinkedHashMap<>();
        final Map<Long, Long> deleted = new LinkedHashMap<>();

        void put(T t) {
            t.ver = ++version;
            items.put(t.id, t);
        }

        boolean remove(long id) {
            if (items.remove(id) == null) return false;
            deleted.put(id, ++version);
            return true;
        }

        void removeIf(Predicate<T> p) {
            for (T t : new ArrayList<>(items.values())) if (p.test(t)) remove(t.id);
        }

        String token() { return EPOCH + "." + version; }

        /** Items changed and ids deleted since the token; a missing or foreign token gets every item. */
        JsonObject changes(String token, String base) {
            long since = -1;
            if (token != null && token.startsWith(EPOCH + ".")) {
                try { since = Long.parseLong(token.substring(EPOCH.length() + 1)); } catch (NumberFormatException ignored) { }
            }
            JsonArray updates = new JsonArray(), deletions = new JsonArray();
            for (T t : items.values()) if (t.ver > since) updates.add(t.json(base));
            if (since >= 0) for (Map.Entry<Long, Long> d : deleted.entrySet()) if (d.getValue() > since) deletions.add(d.getKey());
            return obj("changes", obj("change_token", token(), "updates", updates, "deletions", deletions));
        }
    }

    static final class Media {
        final String name, type;
        final byte[] bytes;
        Media(String ext, String type, byte[] bytes) {
            this.name = alnum(24) + ext;
            this.type = type;
            this.bytes = bytes;
        }
        String url(String base) { return base + "/media/" + name; }
    }

    static final class Email {
        String id, address, verifyToken;
        boolean verified, primary;

        JsonObject json() { return obj("id", id, "email_address", address, "verified", verified, "primary", primary); }
    }

    /** A package is a plan; it holds at most one line and can take one when its next_opening has passed. */
    static final class Pkg {
        int id;
        String packageId, name;
        long nextOpening;
        Long expiration;
        boolean inTrial;
        Line line;

        Pkg(int id, String packageId, String name, long nextOpening) {
            this.id = id;
            this.packageId = packageId;
            this.name = name;
            this.nextOpening = nextOpening;
        }

        boolean open(long now) { return line == null && nextOpening <= now; }
        boolean unlimited() { return name.contains("unlimited") || name.contains("complete"); }
        void extend(long now) { expiration = Math.max(expiration == null ? now : expiration, now) + TERM; }

        JsonObject json(long now) {
            return obj("id", id, "package_id", packageId, "name", name, "computed_expiration", date(expiration),
                    "next_opening", date(nextOpening), "in_trial", inTrial,
                    "status", expiration != null && expiration < now ? "grace" : "active");
        }

        JsonObject planJson(long now) {
            return obj("id", id, "title", name, "subscription", name.contains("sub") || name.equals("complete"),
                    "group_id", name, "expiration_date", date(expiration), "num_openings", open(now) ? 1 : 0,
                    "next_opening_at", date(nextOpening));
        }
    }

    static final class Line {
        final int id;
        final User owner;
        final String phone;
        Pkg pkg;
        String description, color = "violet";
        boolean enabled = true, local = true, sendToVm;
        int forwardingLineId, notificationType;
        Media greeting;

        Line(int id, User owner, String phone, String description, Pkg pkg) {
            this.id = id;
            this.owner = owner;
            this.phone = phone;
            this.description = description;
            this.pkg = pkg;
            pkg.line = this;
        }

        JsonObject json(long now) {
            return obj("id", id, "package_id", pkg.packageId, "enabled", enabled, "local", local, "phone_number", phone,
                    "friendly_name", friendly(phone), "description", description,
                    "forwarding_line_id", forwardingLineId > 0 ? forwardingLineId : null, "send_calls_to_vm", sendToVm,
                    "expiration_date", date(pkg.expiration), "plan", pkg.planJson(now), "color", color,
                    "notification_type", notificationType);
        }
    }

    static final class Message extends Item {
        final int lineId;
        final boolean outgoing;
        final String other, body;
        final long sent = System.currentTimeMillis();
        boolean read;
        Media media;

        Message(long id, int lineId, boolean outgoing, String other, String body) {
            this.id = id;
            this.lineId = lineId;
            this.outgoing = this.read = outgoing;
            this.other = other;
            this.body = body;
        }

        JsonObject json(String base) {
            return obj("id", id, "line_id", lineId, "outgoing", outgoing, "other_phone_number", other,
                    "sent_time", date(sent), "message_body", body, "read", read,
                    "media_url", media == null ? null : media.url(base), "media_content_type", media == null ? null : media.type);
        }
    }

    static final class Call extends Item {
        final int lineId, duration;
        final boolean outgoing = false, lineDisabled;
        final String other, status;
        final long forwardingLineId, start = System.currentTimeMillis();

        Call(long id, Line line, String other, String status, int duration) {
            this.id = id;
            this.lineId = line.id;
            this.other = other;
            this.status = status;
            this.duration = duration;
            this.forwardingLineId = line.forwardingLineId;
            this.lineDisabled = !line.enabled;
        }

        JsonObject json(String base) {
            return obj("id", id, "line_id", lineId, "other_phone_number", other, "outgoing", outgoing,
                    "duration", duration, "status", status, "forwarding_line_id", forwardingLineId,
                    "start_time", date(start), "line_disabled", lineDisabled);
        }
    }

    static final class Voicemail extends Item {
        final int lineId, duration;
        final String from;
        final long time = System.currentTimeMillis();
        final Media recording;
        boolean isNew = true;

        Voicemail(long id, int lineId, String from, int duration, Media recording) {
            this.id = id;
            this.lineId = lineId;
            this.from = from;
            this.duration = duration;
            this.recording = recording;
        }

        JsonObject json(String base) {
            return obj("id", id, "line_id", lineId, "from_number", from, "duration", duration,
                    "recording_time", date(time), "recording_url", recording.url(base), "isnew", isNew);
        }
    }

    static final class Forwarding extends Item {
        final String phone, friendlyName, description;

        Forwarding(long id, String phone, String friendlyName, String description) {
            this.id = id;
            this.phone = phone;
            this.friendlyName = friendlyName;
            this.description = description;
        }

        JsonObject json(String base) {
            return obj("id", id, "phone_number", phone, "friendly_name", friendlyName, "description", description);
        }
    }

    static final class User {
        String publicId, firebaseToken, fcmToken;
        int texts, minutes;
        final List<Email> emails = new ArrayList<>();
        final List<Pkg> packages = new ArrayList<>();
        final Map<Integer, Line> lines = new LinkedHashMap<>();
        final Feed<Message> messages = new Feed<>();
        final Feed<Call> calls = new Feed<>();
        final Feed<Voicemail> voicemails = new Feed<>();
        final Feed<Forwarding> forwarding = new Feed<>();
        String requestId, accessCode, codeEmail;
        long codeExpires;
        int codeTries;

        Pkg pkg(String packageId) {
            for (Pkg p : packages) if (p.packageId.equals(packageId)) return p;
            return null;
        }
    }

    // ---- generated phone numbers -----------------------------------------------------------

    record Area(String code, String city, double lat, double lon) {}

    static final List<Area> AREAS = List.of(
            new Area("212", "New York, NY", 40.71, -74.01), new Area("213", "Los Angeles, CA", 34.05, -118.24),
            new Area("312", "Chicago, IL", 41.88, -87.63), new Area("415", "San Francisco, CA", 37.77, -122.42),
            new Area("206", "Seattle, WA", 47.61, -122.33), new Area("305", "Miami, FL", 25.76, -80.19),
            new Area("512", "Austin, TX", 30.27, -97.74), new Area("617", "Boston, MA", 42.36, -71.06),
            new Area("303", "Denver, CO", 39.74, -104.99), new Area("404", "Atlanta, GA", 33.75, -84.39),
            new Area("702", "Las Vegas, NV", 36.17, -115.14), new Area("503", "Portland, OR", 45.52, -122.68),
            new Area("510", "Oakland, CA", 37.80, -122.27), new Area("718", "Brooklyn, NY", 40.68, -73.94),
            new Area("214", "Dallas, TX", 32.78, -96.80), new Area("602", "Phoenix, AZ", 33.45, -112.07));

    static Area area(String code) {
        for (Area a : AREAS) if (a.code.equals(code)) return a;
        return new Area(code, "Area code " + code, 39.83, -98.58);
    }

    static List<Area> nearest(double lat, double lon) {
        List<Area> l = new ArrayList<>(AREAS);
        l.sort((a, b) -> Double.compare(dist(a, lat, lon), dist(b, lat, lon)));
        return l;
    }

    private static double dist(Area a, double lat, double lon) {
        double dy = a.lat - lat, dx = (a.lon - lon) * Math.cos(Math.toRadians(lat));
        return dx * dx + dy * dy;
    }

    /** Keypad digits of a search pattern: letters become their keys, everything else but digits is dropped. */
    static String keypad(String pattern) {
        String keys = "22233344455566677778889999";
        StringBuilder s = new StringBuilder();
        for (char c : pattern.toLowerCase().toCharArray()) {
            if (c >= '0' && c <= '9') s.append(c);
            else if (c >= 'a' && c <= 'z') s.append(keys.charAt(c - 'a'));
        }
        return s.toString();
    }

    /**
     * Up to {@code count} numbers of the area code whose last seven digits contain {@code digits};
     * the same query gives the same numbers for a day. {@code taken} numbers are left out.
     */
    static List<JsonObject> numbers(Area a, String digits, boolean local, int count, Predicate<String> taken) {
        List<JsonObject> out = new ArrayList<>();
        if (digits.length() > 7 && digits.startsWith(a.code)) digits = digits.substring(3);
        if (digits.length() > 7) return out;
        Random r = new Random((a.code + "/" + digits + "/" + LocalDate.now(ZoneOffset.UTC)).hashCode());
        Set<String> seen = new LinkedHashSet<>();
        for (int tries = 0; out.size() < count && tries < count * 20; tries++) {
            char[] n = new char[7];
            for (int i = 0; i < 7; i++) n[i] = (char) ('0' + r.nextInt(10));
            n[0] = (char) ('2' + r.nextInt(8));
            int at = r.nextInt(8 - digits.length());
            if (at == 0 && !digits.isEmpty() && digits.charAt(0) < '2') at = digits.length() < 7 ? 1 : -1;
            if (at < 0) break;
            for (int i = 0; i < digits.length(); i++) n[at + i] = digits.charAt(i);
            String phone = "+1" + a.code + new String(n);
            if (!seen.add(phone) || taken.test(phone)) continue;
            out.add(obj("friendly_name", friendly(phone), "phone_number", phone, "location", local ? a.city : "Toll free",
                    "latitude", local ? a.lat : 0.0, "longitude", local ? a.lon : 0.0, "local", local));
        }
        return out;
    }

    // ---- audio -----------------------------------------------------------------------------

    /** A mono 16-bit 8 kHz PCM WAV: a soft tone that steps between two pitches every half second. */
    static byte[] wav(int seconds, double f1, double f2) {
        int rate = 8000, n = rate * Math.max(1, seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double f = (i / (rate / 2)) % 2 == 0 ? f1 : f2;
            phase += 2 * Math.PI * f / rate;
            double fade = Math.min(1.0, Math.min(i, n - i) / 400.0);
            b.putShort((short) (Math.sin(phase) * 4000 * fade));
        }
        return b.array();
    }
}
