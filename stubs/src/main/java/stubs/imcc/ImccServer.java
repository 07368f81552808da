/*
 * Stand-in for the analytics server that the IM robot (IMCCClient) talks to under /IMCC/...: the
 * PAOS sign-on gate, the assertion consumer, choose_company, the smart search check, the search
 * (answered with a result built from the query) and the answer feedback. Plain HTTP on 127.0.0.1;
 * the SAML response is taken as it comes, with no signature check.
 */
package stubs.imcc;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Every request to the loopback Jetty server goes through handle, which reads the whole body,
 * looks up the session cookie and then dispatches on path, method and query. The order of sign-on
 * comes from the session state. The consumer opens an empty session and sets its cookie, and
 * choose_company fills that session's map from form fields. Only a session that holds
 * company_database_name may search or post feedback. The sessions map, the feedback list and the
 * request counter are shared by Jetty's request threads, which is why they are concurrent or
 * synchronized types.
 */
public class ImccServer {
    /**
     * A cookie of this name counts only if its value is a key of sessions, so ids from before a
     * restart are ignored.
     */
    static final String COOKIE = "IMCCSESSIONID";

    private final Server server;
    /** session id to the chosen company (dbserver_name, company_database_name, sbo_user_code), empty until chosen */
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    /**
     * Filled from handler threads; getFeedback hands out a copy, so callers never iterate the live
     * list.
     */
    private final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    /**
     * Shared by all sessions, so requestIds run 1, 2, 3 in the order searches arrive since start.
     */
    private final AtomicInteger requests = new AtomicInteger();

    private ImccServer(int port) throws Exception {
        // Bound to the loopback address only; port 0 lets the system pick a port, which getPort
        // then reports.
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp)
                    throws IOException {
                // Marked handled before any work so Jetty adds no response of its own; every
                // status, 404 included, comes from handle.
                base.setHandled(true);
                ImccServer.this.handle(req, resp);
            }
        });
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static ImccServer start(int port) throws Exception {
        return new ImccServer(port);
    }

    public int getPort() {
        // Asks the connector rather than keeping the argument, since with port 0 only the
        // connector knows the port that was bound.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The base URL IMCCClient takes, e.g. http://127.0.0.1:40000 */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The feedback bodies (JSON) received so far. */
    public List<String> getFeedback() {
        return new ArrayList<>(feedback);
    }

    public void stop() throws Exception {
        server.stop();
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        String query = req.getQueryString();
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String session = session(req);
        boolean post = "POST".equals(req.getMethod());
        if (path.equals("/IMCC/gate") && post) {
            // ECP: the SAML authentication request in a SOAP envelope, naming where the response goes
            String acs = "http://" + req.getHeader("Host") + "/IMCC/saml2/sp/acs";
            reply(resp, 200, "application/vnd.paos+xml",
                    "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                    + "<AuthnRequest xmlns=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_" + UUID.randomUUID()
                    + "\" Version=\"2.0\" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:PAOS\""
                    + " AssertionConsumerServiceURL=\"" + acs + "\"/></S:Body></S:Envelope>");
        } else if (path.equals("/IMCC/saml2/sp/acs") && post) {
            // This is a plain substring test: any posted body containing Response opens a session.
            if (!body.contains("Response")) {
                reply(resp, 403, "text/plain", "no SAML response");
                return;
            }
            String id = UUID.randomUUID().toString();
            // A new session starts with an empty map, so searches answer 401 until choose_company
            // has stored company_database_name.
            sessions.put(id, new HashMap<>());
            resp.addHeader("Set-Cookie", COOKIE + "=" + id + "; Path=/IMCC");
            reply(resp, 200, "text/xml", "<ok/>");
        } else if (path.equals("/IMCC/saml2/sp/choose_company") && post) {
            if (session == null) {
                reply(resp, 401, "application/json", "{\"status\":-1}");
                return;
            }
            // session() only returns ids present in sessions, so get is not null here; putAll
            // keeps earlier fields and overwrites repeated ones.
            sessions.get(session).putAll(form(body));
            reply(resp, 200, "application/json", "{\"status\":0}");
        } else if (path.equals("/IMCC/es") && "command=SmartSearchCheck".equals(query)) {
            reply(resp, 200, "application/json", "{\"status\":0}");
        } else if (path.equals("/IMCC/es") && query != null && query.startsWith("command=SmartSearch")) {
            Map<String, String> company = session == null ? null : sessions.get(session);
            // No cookie, an unknown id, or a session without a chosen company all answer 401.
            if (company == null || !company.containsKey("company_database_name")) {
                reply(resp, 401, "application/json", "{\"status\":-1}");
            } else if (post) {
                // A POST to the search path is taken as answer feedback and stored as it came,
                // unparsed.
                feedback.add(body);
                reply(resp, 200, "application/json", "{\"status\":0}");
            } else {
                int at = query.indexOf("&query=");
                // The query is everything after the first &query= (seven characters), so any later
                // parameters become part of it. For example,
                // command=SmartSearch&query=top%20customers gives top customers, and a query
                // string without &query= gives an empty query.
                String q = at < 0 ? "" : URLDecoder.decode(query.substring(at + 7), StandardCharsets.UTF_8);
                JsonObject answer = new JsonObject();
                answer.addProperty("status", 0);
                answer.addProperty("sessionId", session);
                answer.addProperty("requestId", String.valueOf(requests.incrementAndGet()));
                answer.addProperty("query", q);
                answer.addProperty("answer", "You asked " + company.get("company_database_name") + ": \"" + q + "\" ("
                        + (q.isBlank() ? 0 : q.trim().split("\\s+").length) + " terms).");
                reply(resp, 200, "application/json", answer.toString());
            }
        } else {
            reply(resp, 404, "text/plain", "not found");
        }
    }

    private String session(HttpServletRequest req) {
        for (String header : Collections.list(req.getHeaders("Cookie")))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals(COOKIE) && kv.length > 1 && sessions.containsKey(kv[1]))
                    return kv[1];
            }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            // Pairs without = are skipped, and a repeated key keeps its last value; URLDecoder
            // also turns + into a space.
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void reply(HttpServletResponse resp, int code, String type, String text) throws IOException {
        // The length comes from the UTF-8 bytes, not the characters, so a non-ASCII answer is not
        // cut short.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        resp.setStatus(code);
        resp.setContentType(type);
        resp.setContentLength(bytes.length);
        resp.getOutputStream().write(bytes);
    }

    /** Usage: ImccServer [port] (or -Dimcc.port; default 40000). */
    public static void main(String[] args) throws Exception {
        // A port argument wins over the imcc.port property; a non-numeric value throws
        // NumberFormatException before anything starts.
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("imcc.port", "40000"));
        ImccServer s = start(port);
        System.out.println("Analytics stand-in at " + s.getUrl() + "/IMCC/");
    }
}
