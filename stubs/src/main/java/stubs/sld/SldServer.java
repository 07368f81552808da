// Stand-in for the landscape server (SLD): an HTTP server on 127.0.0.1 with the OData service
// /sld/sld0100.svc (entity sets of SldStore, function imports, cookie sessions opened by
// LogonByServiceToken) and the SAML 2.0 IdP metadata at /sld/saml2/idp/metadata.
package stubs.sld;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SldServer {

    public static final String SERVICE_PATH = "/sld/sld0100.svc";
    public static final String METADATA_PATH = "/sld/saml2/idp/metadata";
    public static final String SESSION_COOKIE = "SLDSESSIONID";
    public static final int DEFAULT_PORT = 8081;

    static final Pattern SEGMENT = Pattern.compile("([^(]+)(?:\\((?:ID=)?(\\d+)L?\\))?");

    private final HttpServer http;
    private final ExecutorService executor;
    private final SldStore store = new SldStore();
    private final SldIdp idp;
    private final Map<String, SldFunction> functions = new ConcurrentHashMap<String, SldFunction>();
    private final Map<String, Boolean> publicFunctions = new ConcurrentHashMap<String, Boolean>();
    /** Session id to the user (the service token) that opened it. */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    private SldServer(int port, String dataFile) throws Exception {
        try (Reader data = dataFile == null
                ? new InputStreamReader(SldServer.class.getResourceAsStream("/sld/data.json"), StandardCharsets.UTF_8)
                : new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            store.load(data);
        }
        idp = new SldIdp();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sld-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext(SERVICE_PATH, this::handleOData);
        addRoute(METADATA_PATH, ex -> send(ex, 200, "application/samlmetadata+xml",
                idp.metadata(baseUrl(ex)).getBytes(StandardCharsets.UTF_8)));
        addFunction("LogonByServiceToken", false, (params, ex) -> {
            Object token = params.get("Token");
            if (token == null || !store.isServiceToken(token.toString())) {
                throw new SldException(401, "Unauthorized", "Invalid service token");
            }
            newSession(ex, token.toString());
            return Boolean.TRUE;
        });
        new SldXmlService().register(this);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) with the data of -Dsld.data or sld/data.json. */
    public static SldServer start(int port) throws Exception {
        return start(port, System.getProperty("sld.data"));
    }

    /** @param dataFile a JSON data file (see SldStore.load), or null for the shipped sld/data.json */
    public static SldServer start(int port, String dataFile) throws Exception {
        return new SldServer(port, dataFile);
    }

    /** Usage: SldServer [port (8081, or -Dsld.port)] [data file (or -Dsld.data)] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("sld.port", DEFAULT_PORT);
        SldServer server = start(port, args.length > 1 ? args[1] : System.getProperty("sld.data"));
        System.out.println("SLD stand-in: " + server.getServiceUrl() + " (IdP metadata: http://127.0.0.1:"
                + server.getPort() + METADATA_PATH + "); stop with Ctrl+C");
        Thread.currentThread().join();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getServiceUrl() {
        return "http://127.0.0.1:" + getPort() + SERVICE_PATH;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public SldStore getStore() {
        return store;
    }

    public SldIdp getIdp() {
        return idp;
    }

    /**
     * Registers a function import: SERVICE_PATH/name?P='v' (GET or POST; a POST may carry the
     * parameters as a JSON object). A name given again replaces the function.
     *
     * @param sessionRequired false to let calls without a session in (as LogonByServiceToken)
     */
    public void addFunction(String name, boolean sessionRequired, SldFunction function) {
        functions.put(name, function);
        publicFunctions.put(name, !sessionRequired);
    }

    /** Serves every path under this one (longest prefix wins) with the handler; no session check. */
    public void addRoute(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** Opens a session for the user and sends its cookie with the response. */
    public String newSession(HttpExchange ex, String user) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, user);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/sld; HttpOnly");
        return id;
    }

    /** @return the user of the request's session, or null without a valid session cookie */
    public String getSessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && SESSION_COOKIE.equals(pair[0]) && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    /** Ends every session, as a server restart or a session time-out would. */
    public void dropSessions() {
        sessions.clear();
    }

    private void handleOData(HttpExchange ex) throws IOException {
        try {
            String method = method(ex);
            Map<String, String> options = queryOptions(ex);
            // The service root (an empty path) fails SEGMENT and gives 404, and $metadata is
            // looked up as an entity set, so it gives 401 or 404; an OData service answers both
            // with its service and metadata documents.
            String path = ex.getRequestURI().getPath().substring(SERVICE_PATH.length()).replaceAll("^/+|/+$", "");
            String[] segments = path.split("/");
            Matcher m = SEGMENT.matcher(segments[0]);
            if (!m.matches()) {
                throw new SldException(404, "NotFound", "Resource not found for the segment '" + path + "'");
            }
            String name = m.group(1);
            SldFunction function = functions.get(name);
            if (getSessionUser(ex) == null && !(function != null && publicFunctions.get(name))) {
                throw new SldException(401, "Unauthorized", "Session is invalid or has expired; log on first");
            }
            if (function != null) {
                Map<String, Object> params = new LinkedHashMap<String, Object>(options);
                params.putAll(body(ex));
                sendResult(ex, name, function.call(params, ex));
                return;
            }
            if (m.group(2) == null) {
                if ("GET".equals(method)) {
                    // Only $filter and $expand are read; $top, $skip, $orderby, $select,
                    // $inlinecount and $format are ignored here, where an OData service applies
                    // them.
                    List<Map<String, Object>> entities = store.query(name, options.get("$filter"));
                    for (Map<String, Object> entity : entities) {
                        expand(name, entity, options.get("$expand"));
                    }
                    sendEntities(ex, name, entities);
                } else if ("POST".equals(method)) {
                    Map<String, Object> added = store.add(name, body(ex));
                    ex.getResponseHeaders().add("Location", entityUri(ex, name, added));
                    sendEntity(ex, 201, name, added);
                } else {
                    throw new SldException(405, "MethodNotAllowed", method + " is not allowed on " + name);
                }
                return;
            }
            long id = Long.parseLong(m.group(2));
            // A second segment is always taken as a navigation property, so Set(1)/Field gives 400
            // where OData returns the property. Segments past the second are ignored, so a GET of
            // Set(1)/A/B returns Set(1) itself, and PUT, MERGE or DELETE on any deeper path acts
            // on Set(1).
            if (segments.length == 2 && "GET".equals(method)) {
                navigateAndSend(ex, name, store.get(name, id), segments[1], options.get("$expand"));
            } else if ("GET".equals(method)) {
                Map<String, Object> entity = store.get(name, id);
                expand(name, entity, options.get("$expand"));
                sendEntity(ex, 200, name, entity);
            } else if ("PUT".equals(method) || "MERGE".equals(method) || "PATCH".equals(method)) {
                store.update(name, id, body(ex), !"PUT".equals(method));
                send(ex, 204, null, null);
            } else if ("DELETE".equals(method)) {
                store.delete(name, id);
                send(ex, 204, null, null);
            } else {
                throw new SldException(405, "MethodNotAllowed", method + " is not allowed on " + segments[0]);
            }
        } catch (SldException e) {
            sendError(ex, e.getStatus(), e.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 500, "InternalError", String.valueOf(e));
        }
    }

    /** GET Set(id)/Nav: the entity or entities a navigation property leads to. */
    private void navigateAndSend(HttpExchange ex, String set, Map<String, Object> entity, String nav, String expand)
            throws IOException, SldException {
        Object value = store.navigate(set, entity, nav);
        set = store.target(set, nav);
        if (value instanceof List) {
            for (Map<String, Object> e : (List<Map<String, Object>>) value) {
                expand(set, e, expand);
            }
            sendEntities(ex, set, (List<Map<String, Object>>) value);
        } else if (value == null) {
            throw new SldException(404, "NotFound", "Resource not found for the segment '" + nav + "'");
        } else {
            expand(set, (Map<String, Object>) value, expand);
            sendEntity(ex, 200, set, (Map<String, Object>) value);
        }
    }

    /** $expand=A,B: puts the navigation properties' entities into the entity (a to-many one as an array). */
    private void expand(String set, Map<String, Object> entity, String expand) throws SldException {
        if (expand == null || expand.isEmpty()) {
            return;
        }
        // Each comma-separated item is looked up as one navigation name, so a nested path such as
        // A/B gives 400 where OData expands it level by level.
        for (String name : expand.split(",")) {
            entity.put(name.trim(), store.navigate(set, entity, name.trim()));
        }
    }

    /** The request's method; a POST may name another in the X-HTTP-Method header (MERGE, PUT, DELETE). */
    static String method(HttpExchange ex) {
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method");
        return "POST".equals(ex.getRequestMethod()) && override != null ? override.toUpperCase() : ex.getRequestMethod();
    }

    /** Verbose JSON ({"d": ...}) for an Accept of application/json, plain ("light") JSON otherwise. */
    private static boolean verbose(HttpExchange ex) {
        // Without application/json in Accept, entities go out as bare JSON; an OData V2 service
        // answers such a request with Atom XML by default.
        String accept = ex.getRequestHeaders().getFirst("Accept");
        return accept != null && accept.contains("application/json") && !accept.contains("odata=light");
    }

    private void sendEntity(HttpExchange ex, int status, String set, Map<String, Object> entity) throws IOException {
        sendJson(ex, status, verbose(ex) ? wrap(withMetadata(ex, set, entity)) : entity);
    }

    private void sendEntities(HttpExchange ex, String set, List<Map<String, Object>> entities) throws IOException {
        if (!verbose(ex)) {
            sendJson(ex, 200, entities);
            return;
        }
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> entity : entities) {
            results.add(withMetadata(ex, set, entity));
        }
        sendJson(ex, 200, wrap(wrap("results", results)));
    }

    private static Map<String, Object> withMetadata(HttpExchange ex, String set, Map<String, Object> entity) {
        Map<String, Object> metadata = new LinkedHashMap<String, Object>();
        metadata.put("uri", entityUri(ex, set, entity));
        metadata.put("type", "SLD." + set);
        Map<String, Object> verbose = new LinkedHashMap<String, Object>();
        verbose.put("__metadata", metadata);
        verbose.putAll(entity);
        return verbose;
    }

    private void sendResult(HttpExchange ex, String name, Object result) throws IOException {
        if (result == null) {
            send(ex, 204, null, null);
        } else if (result instanceof List) {
            sendJson(ex, 200, verbose(ex) ? wrap(wrap("results", result)) : result);
        } else if (result instanceof Map) {
            sendJson(ex, 200, verbose(ex) ? wrap(result) : result);
        } else {
            sendJson(ex, 200, verbose(ex) ? wrap(wrap(name, result)) : wrap(name, result));
        }
    }

    private static Map<String, Object> wrap(Object value) {
        return wrap("d", value);
    }

    private static Map<String, Object> wrap(String name, Object value) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(name, value);
        return map;
    }

    private static String entityUri(HttpExchange ex, String set, Map<String, Object> entity) {
        return baseUrl(ex) + SERVICE_PATH + "/" + set + "(" + entity.get(SldStore.KEY) + ")";
    }

    /** The server's address as the caller used it, e.g. http://127.0.0.1:8081. */
    public static String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    /** The query options: $filter etc. as given, others ('text', 12) with their quotes removed; URL-decoded. */
    public static Map<String, String> queryOptions(HttpExchange ex) {
        Map<String, String> options = new LinkedHashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String option : query.split("&")) {
                String[] pair = option.split("=", 2);
                if (pair[0].isEmpty()) {
                    continue;
                }
                String value = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
                if (!pair[0].startsWith("$") && value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1).replace("''", "'");
                }
                options.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), value);
            }
        }
        return options;
    }

    /** The request's JSON object body (empty when there is none), without "__metadata". */
    public static Map<String, Object> body(HttpExchange ex) throws IOException, SldException {
        InputStream in = ex.getRequestBody();
        String json = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        if (json.isEmpty()) {
            return new LinkedHashMap<String, Object>();
        }
        try {
            Map<String, Object> body = SldStore.GSON.fromJson(json, LinkedHashMap.class);
            body.remove("__metadata");
            return body;
        } catch (RuntimeException e) {
            throw new SldException(400, "BadRequest", "The body is no JSON object: " + e.getMessage());
        }
    }

    public static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json;charset=utf-8", SldStore.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** An OData error: {"error": {"code": ..., "message": {"lang": "en-US", "value": ...}}}. */
    public static void sendError(HttpExchange ex, int status, String code, String message) throws IOException {
        Map<String, Object> text = new LinkedHashMap<String, Object>();
        text.put("lang", "en-US");
        text.put("value", message);
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("message", text);
        sendJson(ex, status, wrap("error", error));
    }

    /** @param body null for none */
    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
