/*
 * Prepared statement for this driver that hands the SQL text, owning connection, result set type,
 * concurrency, holdability and fetch direction straight to PreparedStatementBase, which supplies
 * all behaviour.
 */
package cdata.jdbc.facebook;

import DalleFen.DriverConnection;
import DalleFen.PreparedStatementBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class FacebookPreparedStatement extends PreparedStatementBase implements PreparedStatement {

    public FacebookPreparedStatement(String sql, DriverConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int fetchDirection) throws SQLException {
        super(sql, conn, resultSetType, resultSetConcurrency, resultSetHoldability, fetchDirection);
    }

}
