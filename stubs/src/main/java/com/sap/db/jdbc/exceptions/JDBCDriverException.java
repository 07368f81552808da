// Stand-in for the maker's HANA JDBC driver exception: the type of every SQLException that the
// stand-in driver (com.sap.db.jdbc.Driver) throws.
package com.sap.db.jdbc.exceptions;

import java.sql.SQLException;

public class JDBCDriverException extends SQLException {

    private static final long serialVersionUID = 1L;

    public JDBCDriverException(SQLException cause) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    }
}
