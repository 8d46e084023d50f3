/*
 * Result set for this driver wrapping a QueryResult and its connection; all behaviour comes from
 * ResultSetBase.
 */
package cdata.jdbc.facebook;

import DalleFen.DriverConnection;
import DalleFen.QueryResult;
import DalleFen.ResultSetBase;

import java.sql.ResultSet;
import java.sql.SQLException;

public class FacebookResultSet extends ResultSetBase implements ResultSet {

    FacebookResultSet(QueryResult result, DriverConnection conn) throws SQLException {
        super(result, conn);
    }

}
