/*
 * Runs SQL text for a JDBC connection: each execute method parses the text into a
 * StatementContext, checks that all parameters are bound, hands it to the connection and keeps the
 * outcome as the statement's current result. SELECT and EXEC yield a result set, EXEC through the
 * stored-procedure factory, while other kinds yield an update count plus a generated-keys result
 * set built from the same QueryResult. Only one result is held at a time, and each run closes the
 * previous result set and keys first. Result sets are linked back with setStatement so that
 * closing the current one can close the statement under closeOnCompletion.
 */
package DalleFen;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Statement over a DriverConnection: parses each SQL text and runs it through the connection.
 * The generated keys of a write are the rows it pushed, so they are kept for every write.
 */
public class StatementBase implements Statement {

    /**
     * Executes parsed statements and builds their result sets; also what getConnection returns.
     */
    protected final DriverConnection conn;

    /**
     * These three are fixed at construction and only reported back by their getters.
     */
    private final int resultSetType;
    private final int resultSetConcurrency;
    private final int resultSetHoldability;
    /**
     * Starts from the constructor argument; later changes are checked by setFetchDirection.
     */
    private int fetchDirection;
    /**
     * Copied into each result set when it is attached, so a change affects only later executions.
     */
    private int fetchSize;
    /**
     * 0 means no limit; applied to query result sets only, since generated keys are always
     * attached with 0.
     */
    private int maxRows;
    private int maxFieldSize;
    private int queryTimeout;
    /**
     * One-way: once true, checkOpen makes nearly every method throw.
     */
    private boolean closed;
    private boolean closeOnCompletion;
    private boolean poolable;
    /**
     * The current query result; null after a write, after getMoreResults or before any execution.
     */
    private ResultSetBase resultSet;
    private ResultSetBase generatedKeys;
    /**
     * -1 means there is no update count, as JDBC defines it.
     */
    private int updateCount = -1;
    /**
     * SQL texts in the order addBatch received them, run only by executeBatch.
     */
    private final List<String> batch = new ArrayList<String>();

    public StatementBase(DriverConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int fetchDirection) throws SQLException {
        this.conn = conn;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
        this.fetchDirection = fetchDirection;
    }

    protected void checkOpen() throws SQLException {
        if (this.closed) {
            throw new SQLException("Statement is closed.");
        }
    }

    /**
     * True for the statements that give a result set (SELECT and EXEC).
     */
    protected static boolean isQuery(StatementContext context) {
        return StatementContext.Kind.SELECT == context.getKind() || StatementContext.Kind.EXEC == context.getKind();
    }

    /**
     * Runs a parsed statement and keeps its result set, or its update count and generated keys;
     * returns true when the result is a result set. Every ? must be bound.
     */
    protected boolean run(StatementContext context) throws SQLException {
        checkOpen();
        // The check runs before clearResults, so an unbound parameter leaves the previous results
        // open and current.
        for (QueryParameter p : context.getParameters()) {
            if (!p.isBound()) {
                throw new SQLException("Parameter " + p.getIndex() + " is not set.");
            }
        }
        // Clearing happens before execution, so if the connection throws, the statement holds no
        // result at all rather than a stale one.
        clearResults();
        QueryResult result = this.conn.execute(context);
        if (StatementContext.Kind.SELECT == context.getKind()) {
            // Only query results get the maxRows limit; for example with maxRows 10 a SELECT over
            // 50 rows stops after 10.
            this.resultSet = attach(this.conn.createResultSet(result), this.maxRows);
            return true;
        }
        if (StatementContext.Kind.EXEC == context.getKind()) {
            this.resultSet = attach(this.conn.createSPResultSet(result), this.maxRows);
            return true;
        }
        // Any kind other than SELECT or EXEC counts as a write; its keys come from the same
        // QueryResult with no row limit.
        this.updateCount = result.getUpdateCount();
        this.generatedKeys = attach(this.conn.createResultSet(result), 0);
        return false;
    }

    private ResultSetBase attach(ResultSetBase rs, int limit) throws SQLException {
        // The back link lets the result set report its close through resultSetClosed.
        rs.setStatement(this);
        rs.setMaxRows(limit);
        rs.setFetchSize(this.fetchSize);
        return rs;
    }

    /**
     * Closes the current result set and generated keys; they are detached first so closing them
     * does not trigger closeOnCompletion.
     */
    private void clearResults() throws SQLException {
        ResultSetBase rs = this.resultSet;
        ResultSetBase keys = this.generatedKeys;
        // Nulling the fields before closing makes the rs == this.resultSet test in resultSetClosed
        // fail, which is what keeps these closes from closing the statement.
        this.resultSet = null;
        this.generatedKeys = null;
        this.updateCount = -1;
        if (null != rs) {
            rs.close();
        }
        if (null != keys) {
            keys.close();
        }
    }

    /**
     * Called by ResultSetBase.close: closes this statement when closeOnCompletion is set and its
     * current result set was closed.
     */
    void resultSetClosed(ResultSetBase rs) throws SQLException {
        // Only the current result set triggers the close; closing generated keys or an older
        // result set does not.
        if (this.closeOnCompletion && !this.closed && rs == this.resultSet) {
            close();
        }
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        checkOpen();
        // Parsing and the kind check happen before run, so a wrong kind throws without touching
        // the previous results.
        StatementContext context = StatementContext.parse(sql);
        if (!isQuery(context)) {
            throw new SQLException("executeQuery needs a SELECT or EXEC statement.");
        }
        run(context);
        return this.resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        checkOpen();
        StatementContext context = StatementContext.parse(sql);
        // SELECT and EXEC are rejected here, which also makes a query inside a batch fail that
        // batch.
        if (isQuery(context)) {
            throw new SQLException("executeUpdate cannot run a statement that returns a result set.");
        }
        run(context);
        return this.updateCount;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        checkOpen();
        // Accepts any kind; the return value tells the caller whether to read getResultSet or
        // getUpdateCount.
        return run(StatementContext.parse(sql));
    }

    /**
     * Generated keys are always kept, so autoGeneratedKeys is not needed.
     */
    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        return executeUpdate(sql);
    }

    /**
     * Column selections are ignored; the keys result set is the same one the plain call keeps.
     */
    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return executeUpdate(sql);
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return executeUpdate(sql);
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return execute(sql);
    }

    @Override
    public long executeLargeUpdate(String sql) throws SQLException {
        // The int count is widened, so these large variants never exceed the int range.
        return executeUpdate(sql);
    }

    @Override
    public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        return executeUpdate(sql, autoGeneratedKeys);
    }

    @Override
    public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return executeUpdate(sql, columnIndexes);
    }

    @Override
    public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
        return executeUpdate(sql, columnNames);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        return this.resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        checkOpen();
        // Gives -1 both when a result set is current and when there is no result.
        return null == this.resultSet ? this.updateCount : -1;
    }

    @Override
    public long getLargeUpdateCount() throws SQLException {
        return getUpdateCount();
    }

    /**
     * There is only ever one result: the current result set is closed and the update count reset.
     */
    @Override
    public boolean getMoreResults() throws SQLException {
        return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        checkOpen();
        ResultSetBase rs = this.resultSet;
        // The field is cleared before closing, so this close never triggers closeOnCompletion;
        // generated keys are left untouched.
        this.resultSet = null;
        this.updateCount = -1;
        // KEEP_CURRENT_RESULT leaves the result set open for the caller but no longer current;
        // every other flag closes it. Returning false with the update count at -1 tells the caller
        // there are no more results.
        if (null != rs && Statement.KEEP_CURRENT_RESULT != current) {
            rs.close();
        }
        return false;
    }

    /**
     * The rows pushed by the last write, with their ID; empty before any write.
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        checkOpen();
        if (null == this.generatedKeys) {
            // A result with no columns and no rows; it is cached in generatedKeys, so repeated
            // calls return the same object until the next run.
            QueryResult empty = new QueryResult(new ColumnDefinition[0], null, new ResultMetadata(""));
            this.generatedKeys = attach(this.conn.createResultSet(empty), 0);
        }
        return this.generatedKeys;
    }

    @Override
    public void close() throws SQLException {
        if (this.closed) {
            return;
        }
        // The flag is set first, so a repeated close returns at once.
        this.closed = true;
        clearResults();
        this.batch.clear();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return this.closed;
    }

    @Override
    public Connection getConnection() throws SQLException {
        checkOpen();
        return this.conn;
    }

    @Override
    public int getMaxRows() throws SQLException {
        checkOpen();
        return this.maxRows;
    }

    /**
     * Applies to the result sets of later executions: they stop after max rows (0 means all).
     */
    @Override
    public void setMaxRows(int max) throws SQLException {
        checkOpen();
        if (max < 0) {
            throw new SQLException("Max rows must be 0 or more: " + max);
        }
        this.maxRows = max;
    }

    @Override
    public long getLargeMaxRows() throws SQLException {
        return getMaxRows();
    }

    @Override
    public void setLargeMaxRows(long max) throws SQLException {
        // Values above Integer.MAX_VALUE are clamped, so 5000000000 becomes 2147483647; negatives
        // reach setMaxRows and are rejected there.
        setMaxRows((int) Math.min(max, Integer.MAX_VALUE));
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        checkOpen();
        return this.maxFieldSize;
    }

    /**
     * Stored only; values are not cut.
     */
    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        checkOpen();
        if (max < 0) {
            throw new SQLException("Max field size must be 0 or more: " + max);
        }
        this.maxFieldSize = max;
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        return this.fetchSize;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        if (rows < 0) {
            throw new SQLException("Fetch size must be 0 or more: " + rows);
        }
        // Takes effect on result sets attached after this call.
        this.fetchSize = rows;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        checkOpen();
        return this.fetchDirection;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        checkOpen();
        // Only the three ResultSet direction constants are accepted; the value is not checked
        // against the result set type.
        if (ResultSet.FETCH_FORWARD != direction && ResultSet.FETCH_REVERSE != direction && ResultSet.FETCH_UNKNOWN != direction) {
            throw new SQLException("Invalid fetch direction: " + direction);
        }
        this.fetchDirection = direction;
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        checkOpen();
        return this.queryTimeout;
    }

    /**
     * Stored only; statements are not timed.
     */
    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        checkOpen();
        if (seconds < 0) {
            throw new SQLException("Query timeout must be 0 or more: " + seconds);
        }
        this.queryTimeout = seconds;
    }

    @Override
    public int getResultSetType() throws SQLException {
        checkOpen();
        return this.resultSetType;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        checkOpen();
        return this.resultSetConcurrency;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        checkOpen();
        return this.resultSetHoldability;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        // No warnings are ever recorded, so this is always null on an open statement.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    /**
     * The SQL has no escapes to process, so the setting has no effect.
     */
    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        checkOpen();
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        checkOpen();
        // The open check comes first, so a closed statement reports that rather than the missing
        // feature.
        throw new SQLFeatureNotSupportedException("Named cursors are not supported.");
    }

    /**
     * Statements run to completion on the calling thread, so there is nothing to cancel.
     */
    @Override
    public void cancel() throws SQLException {
        checkOpen();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        checkOpen();
        // Takes effect only through resultSetClosed, when the current query result set is closed.
        this.closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        checkOpen();
        return this.closeOnCompletion;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        checkOpen();
        this.poolable = poolable;
    }

    @Override
    public boolean isPoolable() throws SQLException {
        checkOpen();
        return this.poolable;
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        checkOpen();
        // The text is not parsed here; errors in it surface only when executeBatch runs it.
        this.batch.add(sql);
    }

    @Override
    public void clearBatch() throws SQLException {
        checkOpen();
        this.batch.clear();
    }

    /**
     * Runs each batched SQL with executeUpdate; the first failure stops the batch with the counts
     * so far. The batch is cleared either way.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        int[] counts = new int[this.batch.size()];
        try {
            for (int i = 0; i < counts.length; i++) {
                try {
                    // For example, if the second of three statements fails, the
                    // BatchUpdateException carries a counts array of length 1 together with the
                    // failing exception's message, SQL state and error code.
                    counts[i] = executeUpdate(this.batch.get(i));
                } catch (SQLException e) {
                    throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), Arrays.copyOf(counts, i), e);
                }
            }
        } finally {
            // Runs on success and failure alike, so a failed batch cannot be rerun without adding
            // its statements again.
            this.batch.clear();
        }
        return counts;
    }

    @Override
    public long[] executeLargeBatch() throws SQLException {
        // Each int count is widened to long in order.
        return Arrays.stream(executeBatch()).asLongStream().toArray();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unlike the metadata class, unwrapping a closed statement throws.
        checkOpen();
        if (null != iface && iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        checkOpen();
        return null != iface && iface.isInstance(this);
    }

}
