/*
 * Result set metadata for this driver, built from the connection, column definitions and result
 * metadata, with every method inherited from ResultSetMetaDataBase.
 */
package cdata.jdbc.facebook;

import DalleFen.ColumnDefinition;
import DalleFen.DriverConnection;
import DalleFen.ResultMetadata;
import DalleFen.ResultSetMetaDataBase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class FacebookResultSetMetaData extends ResultSetMetaDataBase implements ResultSetMetaData {

    FacebookResultSetMetaData(DriverConnection conn, ColumnDefinition[] cols, ResultMetadata meta) throws SQLException {
        super(conn, cols, meta);
    }

}
