/*
 * Opens a driver connection from a jdbc:facebook: URL and overrides DalleFen's DriverConnection
 * factory methods so that each returns this package's type for a statement, prepared statement,
 * result set, stored-procedure result set or metadata object. The constructor merges the URL's
 * Name=Value pairs over the given properties before the base class receives them. Each override
 * then only wraps its arguments in the matching Facebook class, passing this connection wherever
 * that class takes one.
 */
package cdata.jdbc.facebook;

import DalleFen.ColumnDefinition;
import DalleFen.DriverConnection;
import DalleFen.ParameterMetaDataBase;
import DalleFen.PreparedStatementBase;
import DalleFen.QueryParameter;
import DalleFen.QueryResult;
import DalleFen.ResultMetadata;
import DalleFen.ResultSetBase;
import DalleFen.ResultSetMetaDataBase;
import DalleFen.StatementBase;
import DalleFen.StatementContext;
import DalleFen.StoredProcedureResultSetBase;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

/**
 * Connection to the Graph API; creates this package's statement, result set and metadata types.
 */
public class FacebookConnection extends DriverConnection {

    /**
     * Reads the Name=Value; pairs of a jdbc:facebook: URL over the given properties.
     */
    public FacebookConnection(String url, Properties info) throws SQLException {
        // parseURL throws SQLException for a URL without the jdbc:facebook: prefix, so no base
        // connection is built from such a URL. It also copies the caller's Properties rather than
        // changing them.
        super(FacebookDriver.parseURL(url, info));
    }

    @Override
    public StatementBase createStatementObject(int resultSetType, int resultSetConcurrency, int resultSetHoldability, int fetchDirection) throws SQLException {
        // The statement is built from the concurrency, holdability and fetch direction; DriverTest
        // checks that a plain createStatement reports TYPE_FORWARD_ONLY.
        return new FacebookStatement(this, resultSetConcurrency, resultSetHoldability, fetchDirection);
    }

    @Override
    public PreparedStatementBase createPreparedStatementObject(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int fetchDirection) throws SQLException {
        return new FacebookPreparedStatement(sql, this, resultSetType, resultSetConcurrency, resultSetHoldability, fetchDirection);
    }

    @Override
    public ResultSetBase createResultSet(QueryResult result) throws SQLException {
        return new FacebookResultSet(result, this);
    }

    @Override
    public StoredProcedureResultSetBase createSPResultSet(QueryResult result) throws SQLException {
        return new FacebookSPResultSet(result, this);
    }

    @Override
    public ResultSetMetaDataBase createResultSetMetaData(ColumnDefinition[] columns, ResultMetadata metadata) throws SQLException {
        return new FacebookResultSetMetaData(this, columns, metadata);
    }

    @Override
    public ParameterMetaDataBase createParameterMetaData(List<QueryParameter> parameters, StatementContext context) throws SQLException {
        // Parameter metadata is built from the parameter list and the statement context alone,
        // without this connection.
        return new FacebookPreparedParameterMetaData(parameters, context);
    }

}
