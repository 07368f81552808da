/*
 * Runs the WebConnection WebSocket endpoint in an embedded Jetty on a free loopback port. It is
 * wired to an in-process database loaded with the IM schema and sample data, an SLD server and an
 * analytics server. Class setup binds SLD's database instance 1 to the database and the analytics
 * URL, and installs a machine configuration as DeploymentMode's SLD information. Each test opens
 * user-list and chat sockets through Client, which queues every JSON message it receives; next
 * waits for a matching message and drops the ones before it. Messages are written with single
 * quotes that become double quotes on sending, and chat text travels Base64-encoded.
 */
package com.sap.sbo.imserver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;
import com.sap.sbo.imbo.GroupMessageLogBean;
import com.sap.sbo.imbo.GroupMessageLogObject;
import com.sap.sbo.imdb.DBConnection;
import com.sap.sbo.imdb.DBType;
import com.sap.sbo.mailer.util.DeploymentMode;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.db.DbServer;
import stubs.imcc.ImccServer;
import stubs.sld.SldServer;

/** The chat endpoint in Jetty, against the database (IM schema), SLD and analytics stand-ins, driven by WebSocket clients. */
public class WebConnectionTest {

    /**
     * Shared by all tests: start starts these servers once and stop stops them.
     */
    private static DbServer db;
    private static SldServer sld;
    private static ImccServer imcc;
    private static Server jetty;
    /**
     * Host and port of the database. This is the dbserver_name every client sends, and the name
     * SLD knows the database by.
     */
    private static String server;
    /**
     * One HTTP client builds every WebSocket.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * JUnit makes a new instance for each test, so this list starts empty and closeClients closes
     * only that test's sockets.
     */
    private final List<Client> clients = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // The two scripts create the IM tables and load the sample users and company data.
        db = DbServer.start(0, "db/im-schema.sql", "db/im-sample.sql");
        imcc = ImccServer.start(0);
        sld = SldServer.start(0);
        server = "localhost:" + db.getPort();
        Map<String, Object> binding = new HashMap<>();
        binding.put("Name", server);
        binding.put("AnalyticsUrl", imcc.getUrl());
        // Binds the name that clients send as dbserver_name, and the analytics URL, to database
        // instance 1 in SLD's store. A client naming any other server is refused in presence.
        sld.getStore().update("DatabaseInstances", 1, binding, true);
        File conf = File.createTempFile("machine", ".xml");
        conf.deleteOnExit();
        // The configuration gives SLD's address and the service user and password.
        Files.write(conf.toPath(), ("<configuration><node name=\"SLD\"><leaf name=\"SLDAddress\"><value>http://127.0.0.1:" + sld.getPort()
            + "</value></leaf><leaf name=\"ServiceUser\"><value>serviceuser</value></leaf><leaf name=\"ServiceUserPassword\"><value>"
            + "servicepass</value></leaf></node></configuration>").getBytes(StandardCharsets.UTF_8));
        B1LocalMachineParser parser = new B1LocalMachineParser();
        parser.setConfigFile(conf.getPath());
        parser.doParse();
        // A process-wide setting: from here on the server code reads its SLD details from this
        // parser.
        DeploymentMode.INSTANCE.SLDInfo = parser;

        // Port 0 on the loopback address; connect reads the port actually bound from the first
        // connector.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        jetty.setHandler(context);
        // The URIs built in connect, /client/ followed by the socket type, must match the path of
        // this endpoint.
        WebSocketServerContainerInitializer.configure(context, (sc, container) -> container.addEndpoint(WebConnection.class));
        jetty.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        sld.stop();
        imcc.stop();
        db.stop();
    }

    /**
     * Runs after each test so that sockets from one test do not receive messages meant for the
     * next.
     */
    @After
    public void closeClients() throws Exception {
        for (Client c : clients) {
            c.close();
        }
    }

    @Test
    public void presence() throws Exception {
        Client manager = userList("manager");
        // The login message lists the users with status 1 when online and 0 when not; manager is
        // online through its own login.
        assertEquals(1, user(manager.login, "manager").getInt("status"));
        assertEquals(0, user(manager.login, "sales01").getInt("status"));
        Client sales = userList("sales01");
        // An open user list hears of each new login as a "users" message whose first entry is the
        // new user.
        assertEquals("sales01", manager.next("users").getJsonArray("users").getJsonObject(0).getString("code"));
        assertEquals(1, user(sales.login, "manager").getInt("status"));

        // A second login of the same user sends "logoff" to the first socket, and the server
        // closes that socket.
        Client sales2 = userList("sales01");
        assertEquals("logoff", sales.next("ac").getString("ac"));
        sales.closed.get(10, SECONDS);
        // Gives the server time to handle the first socket's close before checking that the close
        // did not take the new login offline.
        Thread.sleep(500);
        assertEquals("the second login stays online", 1, user(userList("purch01").login, "sales01").getInt("status"));
        assertEquals(1, user(manager.next("users"), "sales01").getInt("status"));
        // When sales01's remaining socket closes, the other users get its code in a "logout"
        // message.
        sales2.close();
        assertEquals("sales01", manager.next("logout").getString("logout"));

        try (Connection c = db.connect("SBODEMOUS")) {
            // With live collaboration (EnblLC) switched off for the company, a new user list gets
            // no message at all. The finally block switches it back on for later tests.
            c.createStatement().execute("update \"OADM\" set \"EnblLC\" = 'N'");
            Client refused = connect("clientUserList", "stock01", server, "");
            assertNull("no user list without live collaboration", refused.received.poll(2, SECONDS));
        } finally {
            try (Connection c = db.connect("SBODEMOUS")) {
                c.createStatement().execute("update \"OADM\" set \"EnblLC\" = 'Y'");
            }
        }
        // A server name that SLD does not know gets the socket closed without any message.
        Client unknown = connect("clientUserList", "stock01", "otherhost:1", "");
        unknown.closed.get(10, SECONDS);
        assertTrue(unknown.received.isEmpty());
    }

    @Test
    public void privateChat() throws Exception {
        Client manager = userList("manager");
        Client managerChat = chat("manager");
        Client sales = userList("stock01");
        // The sender's own chat socket gets the message back as newMsg from manager.
        managerChat.send("{'ac':'sendMsg','isGrp':0,'to':'stock01','msg':'" + b64("hello") + "'}");
        assertEquals("manager", managerChat.next("newMsg").getJsonObject("newMsg").getString("from"));
        // The recipient has no chat socket open, so its user list gets the unread count instead.
        assertEquals("unread note on the user list", 1, sales.next("newMsg").getInt("newMsg"));
        sales.send("{'ac':'getUnreadMsg'}");
        assertEquals(1, sales.next("newMsg").getInt("newMsg"));

        Client salesChat = chat("stock01");
        // A chat socket opened with allMsg=Y starts with an addCvs list of conversations, here the
        // one with manager.
        JsonObject cvs = salesChat.next("addCvs").getJsonArray("addCvs").getJsonObject(0);
        assertEquals("manager", cvs.getJsonObject("peer").getString("code"));
        for (int i = 0; i < 21; i++) {
            salesChat.send("{'ac':'sendMsg','isGrp':0,'to':'manager','msg':'" + b64("m" + i) + "'}");
        }
        // Waits for the last of the 21 messages so that all of them are stored before pulling.
        managerChat.next(m -> m.containsKey("newMsg") && m.getJsonObject("newMsg").getString("msg").equals(b64("m20")));
        // The conversation now holds 22 messages, one from manager and 21 from stock01. endLine 20
        // returns the first 20, and endLine 40 returns the remaining 2.
        assertEquals(20, pull(managerChat, "stock01", 20).size());
        assertEquals(2, pull(managerChat, "stock01", 40).size());

        // Waits more than a second before stock01 saves its leave time for the conversation.
        Thread.sleep(1100);
        salesChat.send("{'ac':'slvtime','cvs':[{'isGrp':0,'peer':'manager'}]}");
        pull(salesChat, "manager", 20);
        sales.send("{'ac':'getUnreadMsg'}");
        // Once the leave time is saved, stock01 has no unread messages left.
        assertEquals(0, sales.next("newMsg").getInt("newMsg"));

        // isGrp is sent as a string here, and delHis answers with a ret flag.
        managerChat.send("{'ac':'delHis','id':'stock01','isGrp':'0'}");
        assertTrue(managerChat.next("delHis").getJsonObject("delHis").getBoolean("ret"));
        assertEquals(0, pull(managerChat, "stock01", 20).size());
        // Deleting history clears only manager's side; stock01 still pulls a full page of 20.
        assertEquals("the peer keeps its copy", 20, pull(salesChat, "manager", 20).size());
        // The messages manager received on its chat socket were never announced as newMsg on its
        // user list.
        assertTrue(manager.received.stream().noneMatch(m -> m.containsKey("newMsg")));
    }

    @Test
    public void groups() throws Exception {
        Client manager = userList("manager");
        Client managerChat = chat("manager");
        Client sales = userList("sales01");
        Client salesChat = chat("sales01");
        // Creates a group with a note. Each member's chat socket gets an addCvs whose entry
        // carries result 1 and the new grpId.
        managerChat.send("{'ac':'addGrp','name':'team','users':['manager','sales01'],'msg':'team created'}");
        JsonObject cvs = salesChat.next(m -> m.toString().contains("result")).getJsonArray("addCvs").getJsonObject(0);
        assertEquals(1, cvs.getInt("result"));
        int grp = cvs.getInt("grpId");
        // Members' user lists also receive the group list.
        assertEquals("team", sales.next("groups").getJsonArray("groups").getJsonObject(0).getString("grpName"));

        managerChat.send("{'ac':'addGrpUsr','grpId':" + grp + ",'users':['purch01'],'msg':'purch01 joined'}");
        assertEquals(1, managerChat.next("addGrpUsr").getJsonObject("addGrpUsr").getInt("result"));
        // After purch01 is added the group has 3 users, as both the update to members and loadGrp
        // report.
        assertEquals(3, sales.next("updateGrp").getJsonObject("updateGrp").getInt("usrCount"));
        managerChat.send("{'ac':'loadGrp','grpId':" + grp + "}");
        assertEquals(3, managerChat.next("loadGrp").getJsonObject("loadGrp").getInt("usrCnt"));

        // For a group message, to carries the group id.
        managerChat.send("{'ac':'sendMsg','isGrp':1,'to':'" + grp + "','msg':'" + b64("hi all") + "'}");
        salesChat.next(m -> m.containsKey("newMsg") && m.getJsonObject("newMsg").getString("msg").equals(b64("hi all")));
        salesChat.send("{'ac':'pullMsg','isGrp':1,'grpId':" + grp + ",'endLine':20,'endTime':'9999-12-31 23:59:59'}");
        JsonArray msgs = salesChat.next("msgs").getJsonArray("msgs");
        // 3 entries: the two notes written on creation and on adding purch01, plus the one
        // message.
        assertEquals(3, msgs.size());
        assertEquals(2, msgs.stream().filter(m -> ((JsonObject) m).getInt("isNote") == 1).count());

        // A member who leaves by delGrp gets removeGroup with the id, and the remaining members
        // see usrCount drop to 2.
        sales.send("{'ac':'delGrp','cvs':{'id':'" + grp + "'}}");
        assertEquals(grp, sales.next("removeGroup").getInt("removeGroup"));
        manager.next(m -> m.containsKey("updateGrp") && m.getJsonObject("updateGrp").getInt("usrCount") == 2);
        manager.send("{'ac':'delGrp','cvs':{'id':'" + grp + "'}}");
        manager.next("removeGroup");
        Client purch = userList("purch01");
        purch.send("{'ac':'delGrp','cvs':{'id':'" + grp + "'}}");
        purch.next("removeGroup");
        // getUnreadMsg still answers for a user who has just left a group.
        purch.send("{'ac':'getUnreadMsg'}");
        purch.next("newMsg");
        managerChat.send("{'ac':'loadGrp','grpId':" + grp + "}");
        // Once the last member has left, the group is gone and loadGrp reports result 0.
        assertEquals("the last one deleted the group", 0, managerChat.next("loadGrp").getJsonObject("loadGrp").getInt("result"));
    }

    @Test
    public void failedGroupCreationRollsBack() throws Exception {
        userList("manager");
        Client chat = chat("manager");
        // A 101-character name makes group creation fail, which is reported as result 0.
        chat.send("{'ac':'addGrp','name':'" + "n".repeat(101) + "','users':['manager'],'msg':'created'}");
        assertEquals(0, chat.next(m -> m.toString().contains("result")).getJsonArray("addCvs").getJsonObject(0).getInt("result"));
        // A history delete for group 999 runs next on the same socket and must succeed.
        chat.send("{'ac':'delHis','id':'999','isGrp':'1'}");
        assertTrue(chat.next("delHis").getJsonObject("delHis").getBoolean("ret"));
        // Read through a separate connection, so only committed rows are seen. One row for group
        // 999 shows the later work was committed, not held in a transaction left open by the
        // failed creation.
        try (Connection c = db.connect("SBODEMOUS");
            ResultSet rs = c.createStatement().executeQuery("select count(*) from \"IMGDT\" where \"GrpId\" = 999")) {
            rs.next();
            assertEquals("later work is committed, not left in an open transaction", 1, rs.getInt(1));
        }
    }

    @Test
    public void unreadGroupMessagesTellNotifications() {
        // Uses the message log object directly on the database, with no socket involved.
        GroupMessageLogObject log = new GroupMessageLogObject(serverInfo(), "SBODEMOUS", DBType.Hana);
        assertTrue(log.saveNotifyLog(901, "purch01 joined"));
        assertTrue(log.saveMsgLog("manager", 901, "hi"));
        // A notification and a message in group 901 both count as unread for purch01, and
        // getIsNotification tells them apart.
        List<GroupMessageLogBean> msgs = log.getAllUnreadMsg("purch01", 901, new Date());
        assertEquals(2, msgs.size());
        assertEquals(1, msgs.stream().filter(GroupMessageLogBean::getIsNotification).count());
    }

    @Test
    public void oneConnectionPerServerAndDatabase() {
        // Each serverInfo() call builds a new ServerInfo. Equal server, database and type still
        // give the same cached connection, even though the ServerInfo objects differ.
        assertSame(DBConnection.getDBConnection(serverInfo(), "SBODEMOUS", DBType.Hana),
            DBConnection.getDBConnection(serverInfo(), "SBODEMOUS", DBType.Hana));
    }

    @Test
    public void usersBusinessObjectsAndSuggestions() throws Exception {
        userList("manager");
        Client chat = chat("manager");
        JsonArray users;
        try (Connection c = db.connect("SBODEMOUS")) {
            // Adds a user row with no U_NAME. qryUser runs while the row exists, and finally
            // removes it so other tests see the usual users.
            c.createStatement().execute("insert into \"OUSR\" (\"USERID\", \"USER_CODE\") values (99, 'noname')");
            chat.send("{'ac':'qryUser'}");
            users = chat.next("users").getJsonArray("users");
        } finally {
            try (Connection c = db.connect("SBODEMOUS")) {
                c.createStatement().execute("delete from \"OUSR\" where \"USERID\" = 99");
            }
        }
        // A missing name comes back as an empty string, not null.
        assertEquals("a user without a name", "", find(users, "id", "noname").getString("userName"));
        assertEquals("Purchasing Clerk", find(users, "id", "purch01").getString("userName"));
        assertEquals(0, find(users, "id", "purch01").getInt("status"));
        // Status is 1 for manager, who is logged on, and 0 for purch01, who is not.
        assertEquals(1, find(users, "id", "manager").getInt("status"));

        // Key 17 maps to the ORDR table in UserConnection's BO_TABLES. Each entry carries the key
        // column as key and the description as name.
        chat.send("{'ac':'qryBo','key':17}");
        JsonArray orders = chat.next("instLst").getJsonArray("instLst");
        assertFalse(orders.isEmpty());
        assertTrue(orders.getJsonObject(0).containsKey("key"));

        chat.send("{'ac':'getSuggestionList'}");
        JsonArray list = chat.next("suggestionList").getJsonArray("suggestionList");
        assertEquals("show open sales orders", list.getJsonObject(0).getString("label"));
        assertEquals(4, list.size());
    }

    @Test
    public void robot() throws Exception {
        Client manager = userList("manager");
        // The robot appears in the user list as user Robot, named Roger and online.
        assertEquals("Roger", user(manager.login, "Robot").getString("name"));
        assertEquals(1, user(manager.login, "Robot").getInt("status"));
        Client chat = chat("manager");
        // A new chat socket is told with NLPConnected "1" that the analytics connection is up.
        assertEquals("1", chat.next("NLPConnected").getString("NLPConnected"));

        // The question is URL-encoded before Base64. The robot's answer is Base64 JSON whose query
        // holds the decoded text.
        chat.send("{'ac':'sendMsg','isGrp':0,'to':'Robot','msg':'" + b64("sales%20this%20month") + "'}");
        JsonObject answer = json(unb64(robotMessage(chat).getString("msg")));
        assertEquals("sales this month", answer.getString("query"));
        // The rating refers to the answer by its session and request ids. The analytics server
        // records the comment, and the client gets a displayMessage with level S.
        chat.send("{'ac':'rateAnswer','sessionId':'" + answer.getString("sessionId") + "','requestId':'" + answer.getString("requestId")
            + "','rate':'5','comment':'fine','question':'sales this month'}");
        assertEquals("S", json(chat.next("displayMessage").getString("displayMessage")).getString("level"));
        assertTrue(imcc.getFeedback().get(0).contains("\"comment\":\"fine\""));

        // Reporting a successful action makes the robot reply with errorMsg "action executed.".
        chat.send("{'ac':'showActionResult','success':true}");
        assertEquals("action executed.", json(unb64(robotMessage(chat).getString("msg"))).getString("errorMsg"));
    }

    /**
     * Uses the database's own credentials and the same server name that the clients send.
     */
    private static ServerInfo serverInfo() {
        ServerInfo info = new ServerInfo();
        info.setServerName(server);
        info.setUserName(DbServer.USER);
        info.setPassword(DbServer.PASSWORD);
        return info;
    }

    private static JsonObject robotMessage(Client chat) throws InterruptedException {
        return chat.next(m -> m.containsKey("newMsg") && m.getJsonObject("newMsg").getString("from").equals("Robot")).getJsonObject("newMsg");
    }

    private static JsonArray pull(Client chat, String peer, int endLine) throws InterruptedException {
        // An end time far in the future includes every message, and endLine selects the page.
        chat.send("{'ac':'pullMsg','isGrp':0,'to':'" + peer + "','endLine':" + endLine + ",'endTime':'9999-12-31 23:59:59'}");
        return chat.next("msgs").getJsonArray("msgs");
    }

    private static JsonObject user(JsonObject list, String code) {
        return find(list.getJsonArray("users"), "code", code);
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonValue v : array) {
            if (((JsonObject) v).getString(key).equals(value)) {
                return (JsonObject) v;
            }
        }
        // The failure lists the searched array so that a missing entry can be traced.
        throw new AssertionError(value + " not in " + array);
    }

    private Client userList(String user) throws InterruptedException {
        Client c = connect("clientUserList", user, server, "");
        // Consumes the login message, which tests read later through c.login.
        c.login = c.next("login");
        return c;
    }

    private Client chat(String user) {
        // allMsg=Y makes a new chat socket receive its conversation list (addCvs).
        return connect("clientChat", user, server, "&allMsg=Y");
    }

    private Client connect(String type, String user, String dbServer, String more) {
        Client c = new Client();
        // join blocks until the handshake completes, so a refused upgrade fails the test here.
        c.ws = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:"
            + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/client/" + type + "?company_database_name=SBODEMOUS"
            + "&dbType=HANADB&dbserver_name=" + dbServer + "&sbo_user_code=" + user + more), c).join();
        clients.add(c);
        return c;
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    /** A WebSocket client keeping what it receives. */
    static class Client implements WebSocket.Listener {
        final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * Collects the parts of a text message that arrives in fragments, up to the last one.
         */
        private final StringBuilder text = new StringBuilder();
        WebSocket ws;
        JsonObject login;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                received.add(json(text.toString()));
                text.setLength(0);
            }
            // The listener must ask for each further message; without this request no later
            // message would be delivered.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Completes with the close status, so tests can wait for the server to close a socket.
            closed.complete(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            closed.completeExceptionally(error);
        }

        void send(String message) {
            // Single quotes become double quotes here, so a message cannot contain an apostrophe
            // of its own.
            ws.sendText(message.replace('\'', '"'), true).join();
        }

        JsonObject next(String key) throws InterruptedException {
            return next(m -> m.containsKey(key));
        }

        /** The next message that matches; those before it are dropped. */
        JsonObject next(Predicate<JsonObject> match) throws InterruptedException {
            // One 10-second deadline covers the whole search, however many messages are skipped.
            long end = System.currentTimeMillis() + 10000;
            // Once the deadline has passed, the remaining time is zero or negative, so poll
            // returns null at once and the loop ends.
            for (JsonObject m; (m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
                if (match.test(m)) {
                    return m;
                }
            }
            throw new AssertionError("no such message");
        }

        void close() throws Exception {
            // A socket the server has already closed gets no close frame. Either way, close waits
            // up to 5 seconds and ignores failures.
            if (!closed.isDone()) {
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
            }
            try {
                closed.get(5, SECONDS);
            } catch (Exception e) {
                // already gone
            }
        }
    }
}
