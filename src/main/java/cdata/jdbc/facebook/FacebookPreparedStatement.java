package cdata.jdbc.facebook;

import DalleFen.DriverConnection;
import DalleFen.PreparedStatementBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Prepared statement type for this driver; the base class does the work.
 */
public class FacebookPreparedStatement extends PreparedStatementBase implements PreparedStatement {

    public FacebookPreparedStatement(String sql, DriverConnection conn, int rst, int rsc, int rsh, int fd) throws SQLException {
        super(sql, conn, rst, rsc, rsh, fd);
    }

}
