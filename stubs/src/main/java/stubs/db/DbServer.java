// Stand-in for the HANA database server that holds the common database (SBOCOMMON) and the company
// databases: an H2 TCP server with one database, created in a fresh temporary folder from SQL
// scripts (default db/common.sql and db/company.sql) and dropped again on stop. The job service
// and the IM server reach it through the stand-in driver com.sap.db.jdbc.Driver (jdbc:sap://host:port).
package stubs.db;

import com.sap.db.jdbc.Driver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.h2.tools.Server;

public final class DbServer {

    /** The port a HANA instance 00 listens on, which the sample configuration names. */
    public static final int DEFAULT_PORT = 30015;
    public static final String USER = "SYSTEM";
    public static final String PASSWORD = "manager";
    public static final String COMMON_SCHEMA = "SBOCOMMON";
    public static final String COMPANY_SCHEMA = "SBODEMOUS";
    private static final String[] DEFAULT_SCRIPTS = { "db/common.sql", "db/company.sql" };

    private final Server server;
    private final Path dir;
    private final Connection keeper;

    private DbServer(Server server, Path dir, Connection keeper) {
        this.server = server;
        this.dir = dir;
        this.keeper = keeper;
    }

    /** Starts a server on a free port with the default scripts (for tests). */
    public static DbServer start() throws SQLException, IOException {
        return start(0);
    }

    /**
     * Creates the database, runs the default scripts and then the extra ones in order on one
     * connection (the current schema carries over: after the defaults it is SBODEMOUS) and starts
     * the server on the port (0: a free one). A script is a class-path resource, else a file path.
     */
    public static DbServer start(int port, String... extraScripts) throws SQLException, IOException {
        String[] scripts = Stream.concat(Arrays.stream(DEFAULT_SCRIPTS), Arrays.stream(extraScripts)).toArray(String[]::new);
        Path dir = Files.createTempDirectory("sbo-db");
        // This connection keeps the database open until stop, which also runs at JVM exit in main.
        Connection keeper = DriverManager.getConnection("jdbc:h2:" + dir.resolve(Driver.DB_NAME) + Driver.H2_OPTIONS
                + ";DB_CLOSE_ON_EXIT=FALSE", USER, PASSWORD);
        try (Statement stmt = keeper.createStatement()) {
            for (String script : scripts) {
                String source = DbServer.class.getClassLoader().getResource(script) != null
                        ? "classpath:/" + script : new File(script).getAbsolutePath();
                stmt.execute("RUNSCRIPT FROM '" + source.replace("'", "''") + "' CHARSET 'UTF-8'");
            }
            Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", dir.toString()).start();
            return new DbServer(server, dir, keeper);
        } catch (SQLException | RuntimeException e) {
            keeper.close();
            delete(dir);
            throw e;
        }
    }

    public int getPort() {
        return server.getPort();
    }

    /** The URL the job service builds for this server: jdbc:sap://localhost:port. */
    public String getUrl() {
        return Driver.PREFIX + "localhost:" + getPort();
    }

    /** A plain H2 connection to the database with the schema set, e.g. to check rows in a test. */
    public Connection connect(String schema) throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:h2:" + dir.resolve(Driver.DB_NAME) + Driver.H2_OPTIONS, USER, PASSWORD);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SET SCHEMA \"" + schema.replace("\"", "\"\"") + "\"");
        }
        return conn;
    }

    /** Stops the server and drops the database. */
    public void stop() throws SQLException, IOException {
        server.stop();
        try (Statement stmt = keeper.createStatement()) {
            stmt.execute("SHUTDOWN");
        } finally {
            keeper.close();
            delete(dir);
        }
    }

    private static void delete(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    /** Arguments: [port] [extra script ...]; the port defaults to 30015. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String[] scripts = args;
        if (args.length > 0 && args[0].matches("\\d+")) {
            port = Integer.parseInt(args[0]);
            scripts = Arrays.copyOfRange(args, 1, args.length);
        }
        DbServer db = start(port, scripts);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                db.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.printf("Database stand-in on port %d (%s, user %s, password %s), schemas %s and %s, extra scripts %s%n",
                db.getPort(), db.getUrl(), USER, PASSWORD, COMMON_SCHEMA, COMPANY_SCHEMA, Arrays.toString(scripts));
    }
}
