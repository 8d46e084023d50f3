// A stand-in for the Facebook Graph API, used by the README, the tests and the example.
// It is NOT the real service: it keeps objects in memory and answers from them.
// Run: java stubs/GraphApiStub.java PORT TOKEN [APP_ID APP_SECRET]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * An in-memory stand-in for the Graph API. Objects are maps of fields, edges are ordered lists
 * of child ids per parent, insights are stored values per object. State is guarded by
 * {@code this}; every request is answered inside one synchronized block.
 */
public class GraphApiStub {
    private static final DateTimeFormatter GRAPH_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern LIMIT = Pattern.compile("\\.limit\\((\\d+)\\)");
    private static final Pattern PART_NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");

    private final int port;
    private final String appId;
    private final String appSecret;
    private final String userId;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Map<String, Object>> objects = new HashMap<>();
    private final Map<String, Map<String, List<String>>> edges = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> insights = new HashMap<>();
    private long nextId = 100000000000001L;

    /** A Graph error answer: HTTP status and the body's {@code error} object. */
    static final class GraphError extends RuntimeException {
        final int status;
        final transient Map<String, Object> error;

        GraphError(int status, Map<String, Object> error) {
            super(String.valueOf(error.get("message")));
            this.status = status;
            this.error = error;
        }
    }

    /** One request: method, raw path, decoded path segments, parameters, multipart parts. */
    record Request(String method, String rawPath, List<String> path, Map<String, String> params,
                   Map<String, byte[]> parts) {
    }

    GraphApiStub(int port, String token, String appId, String appSecret) {
        this.port = port;
        this.appId = appId;
        this.appSecret = appSecret;
        this.tokens.add(token);
        this.userId = newId();
        this.objects.put(this.userId, obj("id", this.userId, "name", "Stub User",
                "first_name", "Stub", "last_name", "User"));
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java stubs/GraphApiStub.java PORT TOKEN [APP_ID APP_SECRET]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        GraphApiStub stub = new GraphApiStub(port, args[1],
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("listening on " + port);
        System.out.flush();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            Request request = read(ex);
            synchronized (this) {
                body = dispatch(request);
            }
        } catch (GraphError e) {
            status = e.status;
            body = obj("error", e.error);
        } catch (RuntimeException e) {
            status = 500;
            body = obj("error", obj("message", String.valueOf(e), "type", "InternalError",
                    "code", 1, "fbtrace_id", randomText(11)));
        }
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads the path segments, query and body. */
    private static Request read(HttpExchange ex) throws IOException {
        String rawPath = ex.getRequestURI().getRawPath();
        List<String> path = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                path.add(decode(s.replace("+", "%2B")));
            }
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        if (type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type, params, parts);
        } else if (type.isEmpty() || type.toLowerCase().contains("x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        return new Request(ex.getRequestMethod().toUpperCase(), rawPath, path, params, parts);
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : null == text ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!key.isEmpty()) {
                into.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    /** Splits a multipart body: each part's bytes go to parts, and to params without a filename. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> params,
                                       Map<String, byte[]> parts) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find()) {
            throw error(400, "GraphMethodException", 100, "Missing multipart boundary");
        }
        // ISO-8859-1 maps each byte to one char, so the text can be searched and cut losslessly
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String delim = "\r\n--" + m.group(1);
        for (int at = text.indexOf(delim), next; at >= 0; at = next) {
            int start = at + delim.length();
            int headers = text.indexOf("\r\n\r\n", start);
            next = text.indexOf(delim, start);
            if (next < 0 || headers < 0 || headers > next) {
                break;
            }
            String head = text.substring(start, headers);
            byte[] content = text.substring(headers + 4, next)
                    .getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(head);
            if (name.find()) {
                parts.put(name.group(1), content);
                if (!head.toLowerCase().contains("filename=")) {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
        }
    }

    // ---- Routing ----

    /** Routes one request (called holding the lock); the result is written as JSON. */
    private Object dispatch(Request r) {
        List<String> p = r.path();
        Map<String, String> q = r.params();
        if (p.size() == 2 && p.get(0).equals("oauth") && p.get(1).equals("access_token")) {
            return oauth(q);
        }
        // The token is read only from the access_token parameter. It is accepted whenever it was
        // given at start or issued by oauth; it never expires and grants every action, so any
        // valid token may read, change or delete any object. The real Graph API also takes a
        // bearer Authorization header, expires tokens and enforces permissions.
        if (!this.tokens.contains(q.get("access_token"))) {
            throw error(400, "OAuthException", 190, "Invalid OAuth access token.");
        }
        GraphError badPath = error(400, "OAuthException", 2500,
                "Unknown path components: " + r.rawPath());
        if (p.isEmpty() || p.size() > 3) {
            throw badPath;
        }
        // A leading API version segment is taken here as an object id, so such a request fails as
        // an unknown object. The real service accepts that segment in front of any path.
        String id = "me".equals(p.get(0)) ? this.userId : p.get(0);
        String edge = p.size() > 1 ? p.get(1) : null;
        if (r.method().equals("GET") || r.method().equals("DELETE") || null != edge) {
            require(id, p.get(0), r.method());
        }
        if ("insights".equals(edge) || "video_insights".equals(edge)) {
            // Posting insight values works only in this stub. On the real Graph API insights are
            // read-only and computed by the service.
            if (r.method().equals("POST") && p.size() == 2) {
                return postInsight(id, q);
            } else if (r.method().equals("GET")) {
                String names = p.size() == 3 ? p.get(2) : q.get("metric");
                return readInsights(id, null == names ? null : Arrays.asList(names.split(",")),
                        "video_insights".equals(edge) ? null : q.get("period"),
                        time(q.get("since")), time(q.get("until")));
            }
        }
        if (p.size() == 3) {
            throw badPath;
        }
        switch (r.method()) {
            case "GET":
                return null == edge ? view(id, q.get("fields")) : readEdge(r, id, edge);
            case "POST":
                if ("photos".equals(edge)) {
                    return postPhoto(id, q, r.parts());
                }
                Map<String, Object> fields = new LinkedHashMap<>();
                q.forEach((k, v) -> fields.put(k, parseValue(v)));
                fields.remove("access_token");
                return null == edge ? postObject(id, fields)
                        : obj("id", createChild(id, edge, fields));
            case "DELETE":
                if (null != edge) {
                    throw error(400, "GraphMethodException", 100, "Unsupported delete request.");
                }
                delete(id);
                return obj("success", true);
            default:
                throw error(400, "GraphMethodException", 100, "Unsupported method " + r.method());
        }
    }

    /** Answers the code and fb_exchange_token grants with a new token for the same user. */
    private Object oauth(Map<String, String> q) {
        if (null == this.appId || !this.appId.equals(q.get("client_id"))
                || !this.appSecret.equals(q.get("client_secret"))) {
            throw error(400, "OAuthException", 101, "Error validating application.");
        }
        if ("fb_exchange_token".equals(q.get("grant_type"))) {
            if (!this.tokens.contains(q.get("fb_exchange_token"))) {
                throw error(400, "OAuthException", 190, "Invalid OAuth access token.");
            }
        } else if (q.getOrDefault("code", "").isEmpty()) {
            throw error(400, "OAuthException", 100, "Missing authorization code.");
        }
        String token = "EAAB" + randomText(40);
        this.tokens.add(token);
        // expires_in is a fixed number, and nothing here ever expires the issued token.
        return obj("access_token", token, "token_type", "bearer", "expires_in", 5183944);
    }

    // ---- Objects and edges ----

    private void require(String id, String asked, String method) {
        if (!this.objects.containsKey(id)) {
            throw new GraphError(404, obj("message", "Unsupported " + method.toLowerCase()
                    + " request. Object with ID '" + asked + "' does not exist",
                    "type", "GraphMethodException", "code", 100, "error_subcode", 33,
                    "fbtrace_id", randomText(11)));
        }
    }

    private Object postObject(String id, Map<String, Object> fields) {
        boolean created = !this.objects.containsKey(id);
        // Posting to an id that does not exist creates that object here. The real Graph API
        // answers such a request with an error.
        Map<String, Object> o = this.objects.computeIfAbsent(id, k -> obj("id", k));
        fields.remove("id");
        o.putAll(fields);
        return created ? obj("success", true, "id", id) : obj("success", true);
    }

    /**
     * Adds a child under an edge of parent and returns its id. A posted {@code id} names the
     * child (an existing object is then updated and linked), else a new id is made. A new child
     * gets created_time and from (the token's user) unless posted.
     */
    private String createChild(String parent, String edge, Map<String, Object> fields) {
        Object posted = fields.remove("id");
        String id = null == posted ? newId() : String.valueOf(posted);
        Map<String, Object> child = this.objects.get(id);
        if (null == child) {
            child = obj("id", id);
            child.putAll(fields);
            child.putIfAbsent("created_time", GRAPH_TIME.format(Instant.now()));
            child.putIfAbsent("from", obj("id", this.userId,
                    "name", this.objects.getOrDefault(this.userId, Map.of()).get("name")));
            this.objects.put(id, child);
        } else {
            child.putAll(fields);
        }
        List<String> list = this.edges.computeIfAbsent(parent, k -> new HashMap<>())
                .computeIfAbsent(canonical(edge), k -> new ArrayList<>());
        if (!list.contains(id)) {
            list.add(id);
        }
        return id;
    }

    private void delete(String id) {
        this.objects.remove(id);
        this.edges.remove(id);
        this.insights.remove(id);
        this.edges.values().forEach(byEdge -> byEdge.values().forEach(list -> list.remove(id)));
    }

    /** The edge name children are kept under: feed and posts are one list. */
    private static String canonical(String edge) {
        return "posts".equals(edge) ? "feed" : edge;
    }

    private List<String> children(String id, String edge) {
        return this.edges.getOrDefault(id, Map.of()).getOrDefault(canonical(edge), List.of());
    }

    /**
     * The object's fields, or with a fields list only those (each name cut at its first
     * {@code . { (}) plus id. A name that is no stored field but an edge with children gives
     * {@code {"data":[first .limit(n), default 5],"summary":{"total_count":all}}}; the children
     * get the fields inside {@code {...}} when given.
     */
    private Map<String, Object> view(String id, String fields) {
        Map<String, Object> o = this.objects.get(id);
        if (null == fields || fields.isBlank()) {
            // With no fields parameter every stored field is returned. The real service returns
            // only a default subset of fields per object type.
            return new LinkedHashMap<>(o);
        }
        Map<String, Object> out = obj("id", o.get("id"));
        for (String spec : splitTop(fields)) {
            String name = spec.split("[.{(]", 2)[0].trim();
            List<String> kids = children(id, name);
            if (o.containsKey(name)) {
                out.put(name, o.get(name));
            } else if (!kids.isEmpty()) {
                int brace = spec.indexOf('{');
                String inner = brace >= 0 && spec.endsWith("}")
                        ? spec.substring(brace + 1, spec.length() - 1) : null;
                Matcher m = LIMIT.matcher(brace < 0 ? spec : spec.substring(0, brace));
                int limit = m.find() ? Integer.parseInt(m.group(1)) : 5;
                List<Object> data = new ArrayList<>();
                kids.stream().limit(limit).forEach(kid -> data.add(view(kid, inner)));
                out.put(name, obj("data", data, "summary", obj("total_count", kids.size())));
            }
        }
        return out;
    }

    /** Splits a fields list at the commas that are not inside braces or parentheses. */
    private static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ',';
            depth += c == '{' || c == '(' ? 1 : c == '}' || c == ')' ? -1 : 0;
            if (c == ',' && depth <= 0) {
                if (!s.substring(start, i).isBlank()) {
                    out.add(s.substring(start, i).trim());
                }
                start = i + 1;
            }
        }
        return out;
    }

    /** One page of an edge; paging.next repeats the request's parameters with limit and offset. */
    private Object readEdge(Request r, String id, String edge) {
        List<String> kids = children(id, edge);
        Map<String, String> q = r.params();
        int limit = Math.max(1, intParam(q.get("limit"), 25));
        int offset = Math.max(0, intParam(q.get("offset"), 0));
        List<Object> data = new ArrayList<>();
        kids.stream().skip(offset).limit(limit)
                .forEach(kid -> data.add(view(kid, q.get("fields"))));
        Map<String, Object> out = obj("data", data);
        if (offset + limit < kids.size()) {
            StringBuilder next = new StringBuilder("http://localhost:" + this.port + r.rawPath())
                    .append('?');
            q.forEach((k, v) -> {
                if (!k.equals("limit") && !k.equals("offset")) {
                    next.append(enc(k)).append('=').append(enc(v)).append('&');
                }
            });
            // Paging here uses offsets and gives only a next link. The real Graph API mostly pages
            // with cursors and also gives previous links.
            next.append("limit=").append(limit).append("&offset=").append(offset + limit);
            out.put("paging", obj("next", next.toString()));
        }
        return out;
    }

    // ---- Photos ----

    /** Stores a photo under target's photos edge and, unless published=false, a post in feed. */
    private Object postPhoto(String target, Map<String, String> q, Map<String, byte[]> parts) {
        byte[] bytes = parts.containsKey("source") ? parts.get("source")
                : q.containsKey("source") ? q.get("source").getBytes(StandardCharsets.UTF_8) : null;
        String url = q.getOrDefault("url", "");
        if (null == bytes && url.isEmpty()) {
            throw error(400, "OAuthException", 324, "(#324) Requires upload file");
        }
        String caption = q.get("caption");
        String id = newId();
        Map<String, Object> photo = url.isEmpty() ? obj("id", id) : obj("id", id, "link", url, "picture", url, "source", url);
        if (null != caption) {
            photo.put("name", caption);
        }
        if (null != bytes) {
            photo.put("size", bytes.length);
        }
        createChild(target, "photos", photo);
        if ("false".equalsIgnoreCase(q.get("published"))) {
            return obj("id", id);
        }
        Map<String, Object> post = url.isEmpty() ? obj("type", "photo", "object_id", id)
                : obj("type", "photo", "object_id", id, "link", url, "picture", url);
        if (null != caption) {
            post.put("message", caption);
        }
        return obj("id", id, "post_id", createChild(target, "feed", post));
    }

    // ---- Insights ----

    /** Stores one insight value; a same name, period and end_time replaces the earlier one. */
    private Object postInsight(String id, Map<String, String> q) {
        String name = q.getOrDefault("name", "");
        if (name.isEmpty()) {
            throw error(400, "GraphMethodException", 100, "The parameter name is required");
        }
        String period = q.getOrDefault("period", "day");
        Instant end = q.containsKey("end_time") ? time(q.get("end_time"))
                : Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String text = q.getOrDefault("value", "");
        Object value = text.matches("-?\\d{1,18}") ? Long.valueOf(text)
                : text.matches("-?\\d*\\.\\d+([eE][-+]?\\d+)?") ? Double.valueOf(text)
                : parseValue(text);
        List<Map<String, Object>> list = this.insights.computeIfAbsent(id, k -> new ArrayList<>());
        list.removeIf(v -> name.equalsIgnoreCase((String) v.get("name"))
                && period.equalsIgnoreCase((String) v.get("period"))
                && end.equals(v.get("end_time")));
        Map<String, Object> record = obj("name", name, "period", period, "end_time", end,
                "value", value);
        copyText(q, record);
        list.add(record);
        return obj("success", true);
    }

    /** Insight values of id, one data entry per (name, period); null names or period mean any. */
    @SuppressWarnings("unchecked")
    private Object readInsights(String id, List<String> names, String period, Instant since,
                                Instant until) {
        List<Map<String, Object>> values = new ArrayList<>(
                this.insights.getOrDefault(id, List.of()));
        values.sort(Comparator.comparing(v -> (Instant) v.get("end_time")));
        Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
        for (Map<String, Object> v : values) {
            String name = (String) v.get("name");
            String per = (String) v.get("period");
            Instant end = (Instant) v.get("end_time");
            if ((null != names && names.stream().noneMatch(n -> n.trim().equalsIgnoreCase(name)))
                    || (null != period && !period.isEmpty() && !period.equalsIgnoreCase(per))
                    || (null != since && end.isBefore(since))
                    || (null != until && end.isAfter(until))) {
                continue;
            }
            Map<String, Object> entry = entries.computeIfAbsent(name.toLowerCase() + "/" + per,
                    k -> obj("name", name, "period", per, "values", new ArrayList<>(),
                            "id", id + "/insights/" + name + "/" + per));
            ((List<Object>) entry.get("values")).add(obj("value", v.get("value"), "end_time", end));
            copyText(v, entry);
        }
        return obj("data", new ArrayList<>(entries.values()));
    }

    /** Copies title and description when present. */
    private static void copyText(Map<String, ?> from, Map<String, Object> to) {
        for (String key : List.of("title", "description")) {
            if (from.containsKey(key)) {
                to.put(key, from.get(key));
            }
        }
    }

    // ---- Values and helpers ----

    /** A posted value: text starting with { or [ is parsed as JSON, anything else stays text. */
    private static Object parseValue(String text) {
        String t = text.trim();
        try {
            return t.startsWith("{") || t.startsWith("[") ? new Json(t).parse() : text;
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** Unix seconds, ISO date (UTC midnight) or date-time (UTC when no offset); null stays null. */
    private static Instant time(String text) {
        if (null == text || text.isBlank()) {
            return null;
        }
        String t = text.trim().replace(' ', 'T').replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        try {
            if (t.matches("-?\\d+")) {
                return Instant.ofEpochSecond(Long.parseLong(t));
            } else if (t.length() == 10) {
                return LocalDate.parse(t).atStartOfDay(ZoneOffset.UTC).toInstant();
            } else if (t.matches(".*(Z|[+-]\\d\\d:\\d\\d)$")) {
                return OffsetDateTime.parse(t).toInstant();
            }
            return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            throw error(400, "GraphMethodException", 100, "Invalid time: " + text);
        }
    }

    private static int intParam(String text, int fallback) {
        try {
            return null == text ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String newId() {
        String id = String.valueOf(this.nextId++);
        return this.objects.containsKey(id) ? newId() : id;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String randomText(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        RANDOM.ints(n, 0, chars.length()).forEach(i -> sb.append(chars.charAt(i)));
        return sb.toString();
    }

    private static GraphError error(int status, String type, int code, String message) {
        return new GraphError(status, obj("message", message, "type", type, "code", code,
                "fbtrace_id", randomText(11)));
    }

    /** An insertion-ordered map from alternating keys and values. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Minimal JSON: {@link #write} for maps, collections, text, numbers, booleans, instants. */
    static final class Json {
        private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]++|\\\\.)*+\"|"
                + "-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?|true|false|null|[{}\\[\\]:,])");
        private final String text;
        private final Matcher m;
        private int at;

        Json(String text) {
            this.text = text;
            this.m = TOKEN.matcher(text);
        }

        static String write(Object v) {
            if (null == v || v instanceof Boolean
                    || v instanceof Number n && Double.isFinite(n.doubleValue())) {
                return String.valueOf(v);
            } else if (v instanceof Map<?, ?> m) {
                return m.entrySet().stream()
                        .map(e -> quote(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            } else if (v instanceof Collection<?> c) {
                return c.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            }
            return quote(v instanceof Instant t ? GRAPH_TIME.format(t) : v.toString());
        }

        private static String quote(String text) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else {
                    sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return sb.append('"').toString();
        }

        /** Parses the whole text as one JSON value; a RuntimeException when it is not JSON. */
        Object parse() {
            Object v = value(next());
            if (!this.text.substring(this.at).isBlank()) {
                throw new IllegalArgumentException("trailing text at " + this.at);
            }
            return v;
        }

        private String next() {
            if (!this.m.region(this.at, this.text.length()).lookingAt()) {
                throw new IllegalArgumentException("not JSON at " + this.at);
            }
            this.at = this.m.end();
            return this.m.group(1);
        }

        /** The value starting with token t: an object or array reads on up to its closing token. */
        private Object value(String t) {
            if (t.equals("{") || t.equals("[")) {
                boolean isMap = t.equals("{");
                String close = isMap ? "}" : "]";
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                for (String tok = next(); !tok.equals(close); ) {
                    if (!isMap) {
                        list.add(value(tok));
                    } else if (tok.startsWith("\"") && next().equals(":")) {
                        map.put((String) value(tok), value(next()));
                    } else {
                        throw new IllegalArgumentException("bad object at " + this.at);
                    }
                    tok = next();
                    if (tok.equals(",")) {
                        tok = next();
                    } else if (!tok.equals(close)) {
                        throw new IllegalArgumentException("expected " + close + " at " + this.at);
                    }
                }
                return isMap ? map : list;
            } else if (t.startsWith("\"")) {
                return unescape(t);
            } else if (t.equals("true") || t.equals("false")) {
                return Boolean.valueOf(t);
            } else if (t.equals("null")) {
                return null;
            } else if (!Character.isDigit(t.charAt(t.length() - 1))) {
                throw new IllegalArgumentException("unexpected " + t + " at " + this.at);
            }
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
        }

        private static String unescape(String quoted) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < quoted.length() - 1; i++) {
                char c = quoted.charAt(i);
                if (c == '\\') {
                    c = quoted.charAt(++i);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(quoted.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else if ("nrtbf".indexOf(c) >= 0) {
                        c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
    }
}
