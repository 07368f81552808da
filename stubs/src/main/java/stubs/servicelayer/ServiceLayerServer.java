// Stand-in for the Service Layer (the company's HTTP API that the job service logs in to): an HTTP
// server on 127.0.0.1 under /b1s/v1/ with Login, Logout, AlertService_RunAlert,
// ScheduleJobService_RunTask, ScheduleJobService_RunJobCallback and the SAML sign-on ssob1s
// (SamlServiceProvider). Sessions are B1SESSION cookies; a call without one gets 401. Users are
// checked and jobs and tasks marked in the company database (OUSR, OBSJ, BSJ1) through a JDBC URL
// (jdbc:sap://host:port of the database stand-in). Every call is logged in memory and to a file.
package stubs.servicelayer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ServiceLayerServer {

    public static final String BASE_PATH = "/b1s/v1/";
    public static final String SESSION_COOKIE = "B1SESSION";
    public static final int DEFAULT_PORT = 50000;
    /** The session time-out in minutes that a logon answer names. */
    public static final int SESSION_TIMEOUT = 30;

    // error codes of the project's Service Layer error list (com.sap.sbo.common.errorcode.ServiceLayerErrorCode)
    static final String LOGIN_FAILED = "P129B00001";
    static final String BO_DOES_NOT_EXIST = "P129B00002";
    static final String SERVER_ERROR = "P129S00003";
    static final String INPUT_FORMAT_ERROR = "P129B00011";
    static final String SERVICE_ACTION_NOT_FOUND = "P129S00013";

    /** One call the server answered, as kept in memory and written to the log file. */
    public static final class Call {
        public final String time;
        public final String action;
        public final String company;
        public final String user;
        public final int status;
        public final String detail;

        Call(String action, Session session, int status, String detail) {
            this.time = LocalDateTime.now().toString();
            this.action = action;
            this.company = session == null ? null : session.company;
            this.user = session == null ? null : session.user;
            this.status = status;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return time + " " + action + " company=" + company + " user=" + user + " status=" + status + " " + detail;
        }
    }

    /** A logged-on user; a SAML session has no company until ssob1s names one. */
    static final class Session {
        final String id = UUID.randomUUID().toString();
        volatile String user;
        volatile String company;
    }

    /** An answer other than success: HTTP status and the error body's code and message. */
    static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Server http;
    private final String jdbcUrl;
    private final String dbUser;
    private final String dbPassword;
    private final Path logFile;
    private final SamlServiceProvider saml;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final List<Call> calls = new ArrayList<Call>();

    private ServiceLayerServer(int port, String jdbcUrl, String dbUser, String dbPassword, String sldUrl, Path logFile)
            throws Exception {
        this.jdbcUrl = jdbcUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.logFile = logFile;
        this.saml = new SamlServiceProvider(this, sldUrl);
        // Jetty, as it writes "Set-Cookie" in the case the job service's HttpsConnection looks for
        http = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        http.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp) throws IOException {
                base.setHandled(true);
                ServiceLayerServer.this.handle(req, resp);
            }
        });
        http.start();
    }

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param port 0 picks a free one
     * @param jdbcUrl the database server holding the company schemas, e.g. jdbc:sap://localhost:30015
     * @param sldUrl the SLD whose IdP signs users on through ssob1s, e.g. http://127.0.0.1:8081
     * @param logFile the file each call is appended to, or null for the in-memory log only
     */
    public static ServiceLayerServer start(int port, String jdbcUrl, String dbUser, String dbPassword, String sldUrl,
            Path logFile) throws Exception {
        return new ServiceLayerServer(port, jdbcUrl, dbUser, dbPassword, sldUrl, logFile);
    }

    /**
     * Usage: ServiceLayerServer [port]; the port defaults to -Dsl.port (50000, the port the SLD data names),
     * the rest are -Dsl.db (jdbc:sap://localhost:30015), -Dsl.dbUser (SYSTEM), -Dsl.dbPassword (manager),
     * -Dsl.sld (http://127.0.0.1:8081) and -Dsl.log (servicelayer-calls.log in the temporary folder, e.g. /tmp).
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("sl.port", DEFAULT_PORT);
        ServiceLayerServer server = start(port,
                System.getProperty("sl.db", "jdbc:sap://localhost:30015"),
                System.getProperty("sl.dbUser", "SYSTEM"),
                System.getProperty("sl.dbPassword", "manager"),
                System.getProperty("sl.sld", "http://127.0.0.1:8081"),
                Paths.get(System.getProperty("sl.log", Paths.get(System.getProperty("java.io.tmpdir"), "servicelayer-calls.log").toString()))
                        .toAbsolutePath());
        System.out.println("Service Layer stand-in: " + server.getUrl() + " (database " + server.jdbcUrl
                + ", calls logged to " + server.logFile + "); stop with Ctrl+C");
        Thread.currentThread().join();
    }

    public int getPort() {
        return ((ServerConnector) http.getConnectors()[0]).getLocalPort();
    }

    /** The URL the SLD names for this server, e.g. http://127.0.0.1:50000/b1s/v1 */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + BASE_PATH.substring(0, BASE_PATH.length() - 1);
    }

    public void stop() throws Exception {
        http.stop();
    }

    /** The calls answered so far, oldest first. */
    public List<Call> getCalls() {
        synchronized (calls) {
            return new ArrayList<Call>(calls);
        }
    }

    /** Ends every session, as a restart or a session time-out would: the next call gets 401. */
    public void dropSessions() {
        sessions.clear();
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        String action = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : path;
        Session session = session(req);
        String detail = "";
        int status;
        JsonObject answer = null;
        String xml = null;
        try {
            String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!path.startsWith(BASE_PATH)) {
                throw new Failure(404, SERVICE_ACTION_NOT_FOUND, "Unknown resource: " + path);
            } else if ("ssob1s".equals(action)) {
                // the SAML steps (XML) and the company choice (JSON) share one address
                SamlServiceProvider.Result result = saml.handle(req, resp, body, session);
                session = result.session;
                detail = result.detail;
                answer = result.answer;
                xml = result.xml;
            } else if (!"POST".equals(req.getMethod())) {
                throw new Failure(405, SERVICE_ACTION_NOT_FOUND, req.getMethod() + " is not allowed on " + action);
            } else if ("Login".equals(action)) {
                JsonObject params = json(body);
                detail = "CompanyDB=" + text(params, "CompanyDB") + " UserName=" + text(params, "UserName");
                session = login(resp, params);
                answer = sessionAnswer(session);
            } else {
                if (session == null || (session.company == null && !"Logout".equals(action))) {
                    throw new Failure(401, LOGIN_FAILED, "No valid session: log in first");
                }
                detail = run(action, json(body), session);
            }
            status = answer == null && xml == null ? 204 : 200;
            if (xml != null) {
                send(resp, status, SamlServiceProvider.PAOS_TYPE, xml);
            } else {
                send(resp, status, answer);
            }
        } catch (Failure e) {
            status = e.status;
            detail += (detail.isEmpty() ? "" : " ") + "error: " + e.getMessage();
            send(resp, status, error(e.code, e.getMessage()));
        } catch (Exception e) {
            status = 500;
            detail += (detail.isEmpty() ? "" : " ") + "error: " + e;
            send(resp, status, error(SERVER_ERROR, String.valueOf(e)));
        }
        log(new Call(action, session, status, detail));
    }

    /** Runs an action of a session bound to a company; returns the log detail. */
    private String run(String action, JsonObject params, Session session) throws Failure, SQLException {
        switch (action) {
        case "Logout":
            sessions.remove(session.id);
            return "";
        case "AlertService_RunAlert":
            return "alerts run";
        case "ScheduleJobService_RunTask":
            return runTask(params, session);
        case "ScheduleJobService_RunJobCallback":
            return runJobCallback(params, session);
        default:
            throw new Failure(404, SERVICE_ACTION_NOT_FOUND, "Unknown resource: " + action);
        }
    }

    private Session login(HttpServletResponse resp, JsonObject params) throws Failure, SQLException {
        String company = text(params, "CompanyDB");
        String user = text(params, "UserName");
        String password = text(params, "Password");
        if (company == null || user == null || password == null) {
            throw new Failure(400, INPUT_FORMAT_ERROR, "CompanyDB, UserName and Password are required");
        }
        String stored = userPassword(company, user);
        if (stored == null || !password.equals("SSO" + stored)) {
            throw new Failure(401, LOGIN_FAILED, "Fail to log on " + company + ": invalid user name or password");
        }
        Session session = newSession(resp, user);
        session.company = company;
        return session;
    }

    /** The OUSR password of the user in the company, null when the company or the user is unknown. */
    String userPassword(String company, String user) throws SQLException {
        try (Connection conn = connect(company);
                PreparedStatement ps = conn.prepareStatement("SELECT \"PASSWORD\" FROM \"OUSR\" WHERE \"USER_CODE\" = ?")) {
            ps.setString(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? String.valueOf(rs.getString(1)) : null;
            }
        } catch (SQLException e) {
            if (!schemaExists(company)) {
                return null;
            }
            throw e;
        }
    }

    private boolean schemaExists(String company) throws SQLException {
        try (Connection conn = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword);
                PreparedStatement ps = conn.prepareStatement(
                        "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE UPPER(SCHEMA_NAME) = UPPER(?)")) {
            ps.setString(1, company);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Runs a task of a running job: its row in BSJ1 ends Finished, or Error with the reason when the
     * task type differs from the row's or the parameters are not Base64.
     */
    private String runTask(JsonObject params, Session session) throws Failure, SQLException {
        int jobId = number(params, "JobId");
        int taskId = number(params, "TaskId");
        String taskType = text(params, "TaskType");
        String detail = "JobId=" + jobId + " JobType=" + text(params, "JobType") + " TaskId=" + taskId
                + " TaskType=" + taskType;
        try (Connection conn = connect(session.company)) {
            String rowType;
            try (PreparedStatement ps = conn.prepareStatement("SELECT \"Type\" FROM \"BSJ1\" WHERE \"ID\" = ? AND \"TaskID\" = ?")) {
                ps.setInt(1, jobId);
                ps.setInt(2, taskId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new Failure(404, BO_DOES_NOT_EXIST, "Task " + jobId + "-" + taskId + " not found");
                    }
                    rowType = rs.getString(1);
                }
            }
            String error = null;
            String decoded = null;
            if (rowType != null && !rowType.equalsIgnoreCase(taskType)) {
                error = "Task type " + taskType + " differs from " + rowType;
            } else {
                decoded = decode(text(params, "Params"));
                if (decoded == null) {
                    error = "Task parameters are not Base64";
                }
            }
            String status = error == null ? "F" : "E";
            String message = error == null ? "Task " + taskType + " finished" : error;
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE \"BSJ1\" SET \"Status\" = ?, \"Message\" = ? WHERE \"ID\" = ? AND \"TaskID\" = ?")) {
                ps.setString(1, status);
                ps.setString(2, message);
                ps.setInt(3, jobId);
                ps.setInt(4, taskId);
                ps.executeUpdate();
            }
            if (error != null) {
                throw new Failure(400, INPUT_FORMAT_ERROR, error + " (task " + jobId + "-" + taskId + " set to E)");
            }
            return detail + " Params=" + decoded + " -> F";
        } catch (Failure e) {
            throw new Failure(e.status, e.code, detail + ": " + e.getMessage());
        }
    }

    /**
     * The begin callback sets the job in OBSJ running; the end callback sets it to the status the
     * client reports (F or E).
     */
    private String runJobCallback(JsonObject params, Session session) throws Failure, SQLException {
        int jobId = number(params, "JobId");
        String jobType = text(params, "JobType");
        String callback = text(params, "Callback");
        String status = text(params, "Status");
        String detail = "JobId=" + jobId + " JobType=" + jobType + " Callback=" + callback + " Status=" + status;
        String decoded = decode(text(params, "Params"));
        String newStatus;
        String message;
        if ("begin".equalsIgnoreCase(callback)) {
            newStatus = "R";
            message = "Job started";
        } else if ("end".equalsIgnoreCase(callback) && ("F".equals(status) || "E".equals(status))) {
            newStatus = status;
            message = "F".equals(status) ? "Job finished" : "Job ended with errors";
        } else {
            throw new Failure(400, INPUT_FORMAT_ERROR, detail + ": Callback must be begin, or end with Status F or E");
        }
        if (decoded == null) {
            throw new Failure(400, INPUT_FORMAT_ERROR, detail + ": callback parameters are not Base64");
        }
        try (Connection conn = connect(session.company)) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT \"Type\" FROM \"OBSJ\" WHERE \"ID\" = ?")) {
                ps.setInt(1, jobId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new Failure(404, BO_DOES_NOT_EXIST, detail + ": job " + jobId + " not found");
                    }
                    String rowType = rs.getString(1);
                    if (rowType != null && !rowType.equalsIgnoreCase(jobType)) {
                        throw new Failure(400, INPUT_FORMAT_ERROR, detail + ": job type differs from " + rowType);
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("UPDATE \"OBSJ\" SET \"Status\" = ?, \"Message\" = ? WHERE \"ID\" = ?")) {
                ps.setString(1, newStatus);
                ps.setString(2, message);
                ps.setInt(3, jobId);
                ps.executeUpdate();
            }
        }
        return detail + " Params=" + decoded + " -> " + newStatus;
    }

    /** A connection to the database server with the company's schema set. */
    Connection connect(String company) throws SQLException {
        Connection conn = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword);
        try (Statement stmt = conn.createStatement()) {
            // a schema name cannot be a parameter; it is quoted as an identifier
            stmt.execute("SET SCHEMA \"" + company.replace("\"", "\"\"") + "\"");
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    /** Opens a session for the user and sends its cookie with the answer. */
    Session newSession(HttpServletResponse resp, String user) {
        Session session = new Session();
        session.user = user;
        sessions.put(session.id, session);
        resp.addHeader("Set-Cookie", SESSION_COOKIE + "=" + session.id + "; Path=/b1s; HttpOnly");
        return session;
    }

    /** The live session of the request's cookie, or null. */
    private Session session(HttpServletRequest req) {
        for (String header : Collections.list(req.getHeaders("Cookie"))) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                Session session = pair.length == 2 && SESSION_COOKIE.equals(pair[0]) ? sessions.get(pair[1]) : null;
                if (session != null) {
                    return session;
                }
            }
        }
        return null;
    }

    static JsonObject sessionAnswer(Session session) {
        JsonObject answer = new JsonObject();
        answer.addProperty("SessionId", session.id);
        answer.addProperty("SessionTimeout", SESSION_TIMEOUT);
        return answer;
    }

    /** The body as a JSON object whatever its content type; an empty body or "null" is an empty object. */
    static JsonObject json(String body) throws Failure {
        if (body.isEmpty() || "null".equals(body)) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Failure(400, INPUT_FORMAT_ERROR, "The body is not a JSON object");
    }

    static String text(JsonObject params, String name) {
        JsonElement value = params.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int number(JsonObject params, String name) throws Failure {
        try {
            return Integer.parseInt(text(params, name));
        } catch (RuntimeException e) {
            throw new Failure(400, INPUT_FORMAT_ERROR, name + " must be a number");
        }
    }

    /** Base64 text decoded as UTF-8 ("" for none), or null when it is not Base64. */
    private static String decode(String base64) {
        try {
            return base64 == null ? "" : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static JsonObject error(String code, String message) {
        JsonObject text = new JsonObject();
        text.addProperty("lang", "en-us");
        text.addProperty("value", message);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.add("message", text);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    static void send(HttpServletResponse resp, int status, JsonObject body) throws IOException {
        send(resp, status, "application/json;charset=utf-8", body == null ? null : body.toString());
    }

    static void send(HttpServletResponse resp, int status, String type, String body) throws IOException {
        resp.setStatus(status);
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            resp.setContentType(type);
            resp.setContentLength(bytes.length);
            try (OutputStream out = resp.getOutputStream()) {
                out.write(bytes);
            }
        }
    }

    private void log(Call call) {
        synchronized (calls) {
            calls.add(call);
            if (logFile != null) {
                try {
                    Files.write(logFile, (call + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    System.err.println("Service Layer stand-in: cannot write " + logFile + ": " + e);
                }
            }
        }
    }
}
