// Stand-in for the maker's HANA JDBC driver: hands jdbc:sap://host:port (with or without ";" or
// "?encrypt=...&trustStore=..." properties, which are ignored) to the H2 TCP server that
// stubs.db.DbServer runs at that host and port, passing user and password through.
package com.sap.db.jdbc;

import com.sap.db.jdbc.exceptions.JDBCDriverException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {

    public static final String PREFIX = "jdbc:sap://";
    /** The one database every H2 server of stubs.db.DbServer holds. */
    public static final String DB_NAME = "sbo";
    /**
     * HANA turns unquoted names to upper case and keeps quoted ones; the code writes both
     * (cinf, dummy, OUSR, "DKeyId"), so identifiers are case-insensitive here.
     */
    public static final String H2_OPTIONS = ";MODE=LEGACY;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final int DEFAULT_PORT = 30015;
    private static final List<Class<?>> WRAPPED = List.of(Connection.class, Statement.class,
            PreparedStatement.class, CallableStatement.class, ResultSet.class);

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String address = url.substring(PREFIX.length()).split("[/;?]", 2)[0];
        if (address.indexOf(':') < 0) {
            address += ":" + DEFAULT_PORT;
        }
        try {
            Connection conn = org.h2.Driver.load().connect("jdbc:h2:tcp://" + address + "/" + DB_NAME + H2_OPTIONS, info);
            return (Connection) wrap(conn, Connection.class);
        } catch (SQLException e) {
            throw new JDBCDriverException(e);
        }
    }

    /** Errors of the connection and of what it hands out reach the caller as JDBCDriverException. */
    private static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return target.toString();
                }
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof SQLException ? new JDBCDriverException((SQLException) cause) : cause;
            }
            return result != null && WRAPPED.contains(method.getReturnType()) ? wrap(result, method.getReturnType()) : result;
        });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
