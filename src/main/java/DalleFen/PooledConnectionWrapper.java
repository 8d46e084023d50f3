/*
 * Presents one physical connection as a separate logical Connection for a pool. All work,
 * including statements, transactions, settings and abort, goes straight to the physical
 * connection, and no state is kept here beyond the two references. Closing is the only point where
 * the pooled connection takes part: it is told through a connection event, and what happens next
 * is up to it.
 */
package DalleFen;

import cdata.jdbc.facebook.FacebookPooledConnection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.ShardingKey;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The logical connection a pool hands out: every method goes to the physical connection, except
 * close, which only tells the pool; the physical connection stays open for reuse.
 */
public class PooledConnectionWrapper implements Connection {

    /**
     * Target of every delegated call; close never reaches it, so it outlives each logical wrapper.
     */
    private final Connection physical;
    /**
     * Only close uses this, to report that the logical connection is done.
     */
    private final FacebookPooledConnection pooled;

    /**
     * Neither argument is checked; a null physical fails on the first delegated call and a null
     * pooled fails on close.
     */
    public PooledConnectionWrapper(Connection physical, FacebookPooledConnection pooled) {
        this.physical = physical;
        this.pooled = pooled;
    }

    /**
     * Fires the connection-closed event (1) on the pooled connection.
     */
    @Override
    public void close() throws SQLException {
        // The null argument means no SQLException goes with the event. There is no closed flag, so
        // each call fires the event again and later calls on this wrapper still reach the physical
        // connection.
        this.pooled.fireConnectionEvent(1, null);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The wrapper answers first, so Connection or PooledConnectionWrapper returns this object;
        // any other interface is left to the physical connection, which decides whether to throw.
        if (null != iface && iface.isInstance(this)) {
            return iface.cast(this);
        }
        return this.physical.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // A null interface skips the first test and is passed on to the physical connection.
        return (null != iface && iface.isInstance(this)) || this.physical.isWrapperFor(iface);
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Statements come straight from the physical connection and are not tracked here, so
        // closing the wrapper leaves them open.
        return this.physical.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return this.physical.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Callable statements are likewise created and owned by the physical connection.
        return this.physical.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return this.physical.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Settings such as auto-commit, read-only, catalog, schema and isolation are written to
        // the physical connection, and nothing in this class restores them, so they remain after
        // close.
        this.physical.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return this.physical.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        // Commit and rollback act on the physical connection's transaction; close does neither, so
        // an open transaction is left as it is.
        this.physical.commit();
    }

    @Override
    public void rollback() throws SQLException {
        this.physical.rollback();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports the physical connection's state, so after close on this wrapper it need not
        // return true.
        return this.physical.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Returned as the physical connection gives it; nothing here wraps it.
        return this.physical.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        this.physical.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return this.physical.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        this.physical.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return this.physical.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        this.physical.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return this.physical.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return this.physical.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        // Warnings are those of the physical connection and are not cleared on close.
        this.physical.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return this.physical.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return this.physical.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return this.physical.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        // The type map is the physical connection's own; setTypeMap changes it there, and close
        // leaves it in place.
        return this.physical.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        this.physical.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        this.physical.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return this.physical.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Savepoints belong to the physical connection's transaction and are neither released nor
        // rolled back on close.
        return this.physical.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return this.physical.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        this.physical.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        this.physical.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return this.physical.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return this.physical.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return this.physical.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        // Key-generation options and column lists are passed through unchanged.
        return this.physical.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return this.physical.prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return this.physical.prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        return this.physical.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return this.physical.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return this.physical.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return this.physical.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // Validity is that of the physical connection, checked with the given timeout in seconds
        // as Connection.isValid defines.
        return this.physical.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Declared to throw only SQLClientInfoException, matching the Connection method it calls.
        this.physical.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        this.physical.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return this.physical.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return this.physical.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return this.physical.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return this.physical.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        this.physical.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return this.physical.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // Unlike close, abort goes to the physical connection itself and fires no event on the
        // pooled connection.
        this.physical.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        // The timeout in milliseconds is set on the physical connection and stays after close.
        this.physical.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return this.physical.getNetworkTimeout();
    }

    @Override
    public void beginRequest() throws SQLException {
        // Request boundaries are passed on unchanged; the wrapper does not call them itself on
        // handout or close.
        this.physical.beginRequest();
    }

    @Override
    public void endRequest() throws SQLException {
        this.physical.endRequest();
    }

    @Override
    public boolean setShardingKeyIfValid(ShardingKey shardingKey, ShardingKey superShardingKey, int timeout) throws SQLException {
        // Sharding keys are set on the physical connection; the boolean result comes from it
        // unchanged.
        return this.physical.setShardingKeyIfValid(shardingKey, superShardingKey, timeout);
    }

    @Override
    public boolean setShardingKeyIfValid(ShardingKey shardingKey, int timeout) throws SQLException {
        return this.physical.setShardingKeyIfValid(shardingKey, timeout);
    }

    @Override
    public void setShardingKey(ShardingKey shardingKey, ShardingKey superShardingKey) throws SQLException {
        this.physical.setShardingKey(shardingKey, superShardingKey);
    }

    @Override
    public void setShardingKey(ShardingKey shardingKey) throws SQLException {
        this.physical.setShardingKey(shardingKey);
    }

}
