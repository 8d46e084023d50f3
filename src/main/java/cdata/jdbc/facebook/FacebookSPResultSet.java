/*
 * Result set for stored procedure output, wrapping a QueryResult and connection, with all
 * behaviour from StoredProcedureResultSetBase.
 */
package cdata.jdbc.facebook;

import DalleFen.DriverConnection;
import DalleFen.QueryResult;
import DalleFen.StoredProcedureResultSetBase;

import java.sql.ResultSet;
import java.sql.SQLException;

public class FacebookSPResultSet extends StoredProcedureResultSetBase implements ResultSet {

    FacebookSPResultSet(QueryResult result, DriverConnection conn) throws SQLException {
        super(result, conn);
    }

}
