// Stand-in for the app's backend server, which can't be had here: request parsing (query, form,
// multipart, JSON) and the error type its routes throw.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
    private Http() {}

    /** Ends a route with an HTTP status and a JSON {"error": message} body. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A raw answer (media files, HTML); anything else a route returns is written as JSON. */
    record Raw(int status, String type, byte[] body) {}

    record Part(String name, String filename, String type, byte[] body) {}

    static final class Req {
        final HttpExchange ex;
        final String method, path, base;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        JsonElement json;
        Matcher match;
        Data.User user;

        Req(HttpExchange ex, String path, byte[] body) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = path;
            String host = ex.getRequestHeaders().getFirst("Host");
            this.base = "http://" + (host != null && !host.isBlank() ? host.trim()
                    : "127.0.0.1:" + ex.getLocalAddress().getPort());
            parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String t = type == null ? "" : type.toLowerCase();
            if (t.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (t.startsWith("multipart/")) {
                parseMultipart(type, body);
            } else if (body.length > 0 && (t.contains("json") || body[0] == '{' || body[0] == '[')) {
                try { json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)); }
                catch (RuntimeException e) { throw new Fail(400, "malformed JSON"); }
            }
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        String group(int i) { return match.group(i); }

        String opt(String k) { return params.get(k); }

        /** The field, or {@code def} when it is missing or blank. */
        String opt(String k, String def) {
            String v = params.get(k);
            return v == null || v.isBlank() ? def : v;
        }

        String str(String k) {
            String v = params.get(k);
            if (v == null || v.isBlank()) throw new Fail(400, "missing field " + k);
            return v.trim();
        }

        long num(String k) {
            try { return Long.parseLong(str(k)); }
            catch (NumberFormatException e) { throw new Fail(400, "field " + k + " must be a number"); }
        }

        int num(String k, int def) { return params.get(k) == null || params.get(k).isBlank() ? def : (int) num(k); }

        Boolean bool(String k) {
            String v = params.get(k);
            if (v == null || v.isBlank()) return null;
            return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes");
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1", Pattern.CASE_INSENSITIVE);
        private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

        private void parseMultipart(String type, byte[] body) {
            Matcher m = BOUNDARY.matcher(type);
            if (!m.find()) throw new Fail(400, "multipart without boundary");
            byte[] delim = ("--" + m.group(2)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, ("\r\n" + new String(delim, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), start);
                if (start < 2 || headEnd < 0 || next < 0) throw new Fail(400, "malformed multipart body");
                String name = null, filename = null, ctype = null;
                for (String h : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                    String lower = h.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        String v = h.substring(h.indexOf(':') + 1);
                        Matcher n = NAME.matcher(v), f = FILENAME.matcher(v);
                        if (n.find()) name = n.group(1);
                        if (f.find()) filename = f.group(1);
                    } else if (lower.startsWith("content-type:")) {
                        ctype = h.substring(h.indexOf(':') + 1).trim();
                    }
                }
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
                if (name != null) {
                    if (filename == null) params.put(name, new String(content, StandardCharsets.UTF_8));
                    else files.put(name, new Part(name, filename, ctype == null ? "application/octet-stream" : ctype, content));
                }
                pos = next + 2;
            }
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
