/*
 * Runs one SQL text, parsed at construction, with values bound to its ? placeholders. Each setter
 * checks the statement is open, finds the QueryParameter by its 1-based index and stores a value
 * on it; streams and readers are drained into arrays or strings first, and typed setObject calls
 * convert through ColumnDefinition. The execute methods hand the parsed context, carrying those
 * bindings, to the base class's run, and the SQL-text variants inherited from Statement are
 * refused.
 */
package DalleFen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

/**
 * Prepared statement: the SQL is parsed once and each ? is a QueryParameter bound by setXxx.
 * Values are bound as given (streams are read fully); a Calendar is not needed since timestamps
 * are instants.
 */
public class PreparedStatementBase extends StatementBase implements PreparedStatement {

    /**
     * Parsed form of the SQL; run and the parameter metadata both read it, and its parameter list
     * is the one bound here.
     */
    private final StatementContext context;
    private final List<QueryParameter> parameters;

    public PreparedStatementBase(String sql, DriverConnection conn, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int fetchDirection) throws SQLException {
        super(conn, resultSetType, resultSetConcurrency, resultSetHoldability, fetchDirection);
        // Order matters: the context must be parsed before its parameters are taken and before the
        // connection describes it.
        this.context = StatementContext.parse(sql);
        this.parameters = this.context.getParameters();
        // The connection is given the parsed context before any value is bound.
        conn.describe(this.context);
    }

    private QueryParameter parameter(int index) throws SQLException {
        // The open check comes before the range check, so a closed statement reports that even for
        // a bad index.
        checkOpen();
        // With two placeholders only 1 and 2 are valid; SQL with no ? rejects every index.
        if (index < 1 || index > this.parameters.size()) {
            throw new SQLException("Parameter index out of range: " + index);
        }
        // Converts the 1-based JDBC index to the 0-based list position.
        return this.parameters.get(index - 1);
    }

    private void bind(int index, Object value) throws SQLException {
        // All setters that bind go through here, so each gets the open and range checks before the
        // value is stored.
        parameter(index).bind(value);
    }

    private static SQLException notOnPrepared() {
        // Returns the exception rather than throwing it, so each caller writes throw and the
        // compiler sees the method end.
        return new SQLException("A PreparedStatement runs its own SQL; this method cannot take SQL text.");
    }

    /**
     * Reads a stream up to length bytes (all when length is negative).
     */
    private static byte[] read(InputStream in, long length) throws SQLException {
        // A null stream binds null instead of an empty array.
        if (null == in) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Negative length reads to the end; zero reads nothing and gives an empty array.
            long left = length < 0 ? Long.MAX_VALUE : length;
            int n;
            // Each read asks for at most what is left, capped at the buffer size, so the int cast
            // cannot overflow. For length 20000 the reads ask for 8192, 8192 and 3616 bytes; the
            // loop also stops early when the stream ends. The stream is not closed.
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new SQLException("Cannot read the stream: " + e.getMessage(), e);
        }
    }

    /**
     * Reads a reader up to length characters (all when length is negative).
     */
    private static String read(Reader in, long length) throws SQLException {
        if (null == in) {
            return null;
        }
        try {
            StringBuilder out = new StringBuilder();
            char[] buffer = new char[8192];
            long left = length < 0 ? Long.MAX_VALUE : length;
            int n;
            // Same loop as the byte version, counting characters instead of bytes.
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.append(buffer, 0, n);
                left -= n;
            }
            return out.toString();
        } catch (IOException e) {
            throw new SQLException("Cannot read the stream: " + e.getMessage(), e);
        }
    }

    private static String ascii(byte[] bytes) {
        // US_ASCII decoding turns each byte above 0x7F into the replacement character.
        return null == bytes ? null : new String(bytes, StandardCharsets.US_ASCII);
    }

    @Override
    public boolean execute() throws SQLException {
        // Runs the parsed context with whatever values are bound at this moment; nothing here
        // clears them afterwards, so they carry into the next execute.
        return run(this.context);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        checkOpen();
        // The kind of statement is checked before running, so a statement of the wrong kind is not
        // executed at all.
        if (!isQuery(this.context)) {
            throw new SQLException("executeQuery needs a SELECT or EXEC statement.");
        }
        execute();
        // execute leaves the result set on the statement, and this returns it.
        return getResultSet();
    }

    @Override
    public int executeUpdate() throws SQLException {
        checkOpen();
        // The reverse check of executeQuery: a statement that returns rows is refused.
        if (isQuery(this.context)) {
            throw new SQLException("executeUpdate cannot run a statement that returns a result set.");
        }
        execute();
        return getUpdateCount();
    }

    @Override
    public long executeLargeUpdate() throws SQLException {
        // The int count is widened; it cannot exceed Integer.MAX_VALUE.
        return executeUpdate();
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        checkOpen();
        // checkOpen comes first so a closed statement reports being closed rather than the
        // SQL-text error.
        throw notOnPrepared();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        checkOpen();
        throw notOnPrepared();
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        checkOpen();
        throw notOnPrepared();
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        checkOpen();
        throw notOnPrepared();
    }

    @Override
    public void addBatch() throws SQLException {
        checkOpen();
        // Refused after the open check, so a closed statement reports being closed first.
        throw new SQLFeatureNotSupportedException("Batches of parameter sets are not supported.");
    }

    @Override
    public void clearParameters() throws SQLException {
        checkOpen();
        // Each parameter is cleared in place; the list itself is unchanged, so indexes stay valid.
        for (QueryParameter p : this.parameters) {
            p.clear();
        }
    }

    /**
     * Not known before the statement runs.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Null is the JDBC answer for metadata that is not yet available.
        return null;
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        checkOpen();
        // The connection builds the metadata from the same parameter list, so its types are those
        // the context holds.
        return this.conn.createParameterMetaData(this.parameters, this.context);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // The sqlType is ignored; the parameter is bound to null whatever type is given.
        bind(parameterIndex, null);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        bind(parameterIndex, null);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        // Primitive values are boxed, so a boolean is stored as Boolean.
        bind(parameterIndex, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        bind(parameterIndex, value);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        // The Calendar is ignored and the Date bound as given.
        bind(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        // Timestamps are bound as given; the Calendar overload below ignores its Calendar too.
        bind(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        bind(parameterIndex, x);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        // A URL is bound as its string form; null stays null.
        bind(parameterIndex, null == x ? null : x.toString());
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        bind(parameterIndex, x);
    }

    /**
     * Converts the value to the Java type of targetSqlType (as ColumnDefinition.convert does).
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        try {
            // A conversion failure surfaces as IllegalArgumentException and is rethrown as
            // SQLException carrying the same message.
            bind(parameterIndex, ColumnDefinition.convert(targetSqlType, x));
        } catch (IllegalArgumentException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        // scaleOrLength is ignored; only the target type is used.
        setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
        // A null type or one without a vendor number is refused; for JDBCType.VARCHAR the number
        // is Types.VARCHAR, 12, and the int overload does the rest.
        if (null == targetSqlType || null == targetSqlType.getVendorTypeNumber()) {
            throw new SQLFeatureNotSupportedException("Unsupported SQL type: " + targetSqlType);
        }
        setObject(parameterIndex, x, targetSqlType.getVendorTypeNumber().intValue());
    }

    @Override
    public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // ASCII streams are read as bytes up to length, then decoded to a String.
        bind(parameterIndex, ascii(read(x, length)));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        bind(parameterIndex, ascii(read(x, length)));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        // -1 tells read to go to the end of the stream.
        bind(parameterIndex, ascii(read(x, -1)));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // Binary streams bind the byte array read, or null for a null stream.
        bind(parameterIndex, read(x, length));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        bind(parameterIndex, read(x, length));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        bind(parameterIndex, read(x, -1));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        // Character streams bind the String read; the N variants below do the same.
        bind(parameterIndex, read(reader, length));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        bind(parameterIndex, read(reader, length));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        bind(parameterIndex, read(reader, -1));
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        bind(parameterIndex, read(value, length));
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        bind(parameterIndex, read(value, -1));
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // Deprecated in JDBC and refused outright, without an open or index check.
        throw new SQLFeatureNotSupportedException("setUnicodeStream is not supported.");
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Ref is not supported.");
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        // Large-object and structured setters throw without checking the index or whether the
        // statement is open.
        throw new SQLFeatureNotSupportedException("Blob is not supported.");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob is not supported.");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob is not supported.");
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob is not supported.");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob is not supported.");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob is not supported.");
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new SQLFeatureNotSupportedException("NClob is not supported.");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("NClob is not supported.");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("NClob is not supported.");
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Array is not supported.");
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("RowId is not supported.");
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        // Like the other unsupported types, SQLXML values cannot be bound.
        throw new SQLFeatureNotSupportedException("SQLXML is not supported.");
    }

}
