// Stand-in for the stored procedures of the common and company databases that the job service
// calls: OBSSp_UpdateServiceExec and OBSSp_GetNextExecFromSchedule (schema SBOCOMMON, table OBSS
// keeps each service's run schedule) and TmSp_OutboxSync (company schema, outbox OAOB), bound as
// H2 aliases in db/common.sql and db/company.sql.
package stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public final class Procedures {

    /** Interval in seconds of a service that has no schedule row yet. */
    private static final int DEFAULT_INTERVAL = 60;

    private Procedures() {
    }

    /** OBSSp_UpdateServiceExec(app): the service ran now, so its next run is one interval away. */
    public static void updateServiceExec(Connection conn, String app) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE SBOCOMMON.\"OBSS\" SET \"LastExec\" = LOCALTIMESTAMP,"
                + " \"NextExec\" = DATEADD(SECOND, \"Interval\", LOCALTIMESTAMP) WHERE \"AppName\" = ?")) {
            ps.setString(1, app);
            if (ps.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SBOCOMMON.\"OBSS\" VALUES (?, ?, LOCALTIMESTAMP,"
                + " DATEADD(SECOND, ?, LOCALTIMESTAMP))")) {
            ps.setString(1, app);
            ps.setInt(2, DEFAULT_INTERVAL);
            ps.setInt(3, DEFAULT_INTERVAL);
            ps.executeUpdate();
        }
    }

    /**
     * OBSSp_GetNextExecFromSchedule(app, OUT delay): seconds until the service's next run (0 when
     * due, -1 when it has no schedule). The row returned carries the OUT value as column 2, which
     * H2 hands to CallableStatement.getInt(2).
     */
    public static ResultSet getNextExecFromSchedule(Connection conn, String app, Integer delay) throws SQLException {
        SimpleResultSet result = new SimpleResultSet();
        result.addColumn("AppName", Types.VARCHAR, 50, 0);
        result.addColumn("Delay", Types.INTEGER, 10, 0);
        // H2 first calls the alias with this URL only to learn the result's columns.
        if ("jdbc:columnlist:connection".equals(conn.getMetaData().getURL())) {
            return result;
        }
        int seconds = -1;
        try (PreparedStatement ps = conn.prepareStatement("SELECT GREATEST(0, DATEDIFF(SECOND, LOCALTIMESTAMP, \"NextExec\"))"
                + " FROM SBOCOMMON.\"OBSS\" WHERE \"AppName\" = ? AND \"NextExec\" IS NOT NULL")) {
            ps.setString(1, app);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    seconds = rs.getInt(1);
                }
            }
        }
        result.addRow(app, seconds);
        return result;
    }

    /**
     * TmSp_OutboxSync(): brings the outbox (OAOB) of the caller's company in line with the alert
     * lines (ALR1): an alert is E once a line failed, S once all lines are sent, else U.
     */
    public static void outboxSync(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("UPDATE \"OAOB\" T0 SET \"Status\" = CASE"
                    + " WHEN EXISTS (SELECT 1 FROM \"ALR1\" T1 WHERE T1.\"Code\" = T0.\"AlertCode\" AND T1.\"Status\" = 'E') THEN 'E'"
                    + " WHEN EXISTS (SELECT 1 FROM \"ALR1\" T1 WHERE T1.\"Code\" = T0.\"AlertCode\" AND T1.\"Status\" <> 'S') THEN 'U'"
                    + " ELSE 'S' END");
        }
    }
}
