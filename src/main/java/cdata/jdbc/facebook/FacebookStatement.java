/*
 * Plain statement for this driver built on StatementBase. Its constructor takes no result set type
 * and passes the fixed value 2 in that place, while getResultSetType always reports
 * TYPE_FORWARD_ONLY.
 */
package cdata.jdbc.facebook;

import DalleFen.DriverConnection;
import DalleFen.StatementBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class FacebookStatement extends StatementBase implements Statement {

    public FacebookStatement(DriverConnection conn, int resultSetConcurrency, int resultSetHoldability, int fetchDirection) throws SQLException {
        super(conn, 2, resultSetConcurrency, resultSetHoldability, fetchDirection);
    }

    @Override
    public int getResultSetType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

}
