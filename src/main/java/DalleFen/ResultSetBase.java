/*
 * Presents rows already held in memory by a QueryResult through the JDBC ResultSet interface, as a
 * cursor that only moves forward and never writes. next and relative advance a 1-based row
 * counter, and every column read goes through value(int), which checks the closed flag, the column
 * range and the current row before it returns the raw cell and records wasNull. Numeric getters
 * pass that cell through number and decimal, while date and time getters pass it through
 * ColumnDefinition.convert. Label-based getters resolve the label with findColumn and then call
 * the index form. Backward moves, absolute positioning and every update method throw, and callers
 * must call next before the first read.
 */
package DalleFen;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Forward-only, read-only cursor over the rows of a QueryResult. Timestamps are instants (Graph
 * values carry their offset), so the Calendar forms of the getters return the same values.
 */
public class ResultSetBase implements ResultSet {

    /**
     * Read only by getMetaData, which asks the connection to build metadata for this result.
     */
    private final DriverConnection conn;
    /**
     * Kept so getMetaData can pass along the result's own columns and metadata, including a null
     * column array, rather than the normalized copy held in columns.
     */
    private final QueryResult result;
    /**
     * Never null. With no columns it is empty, so value rejects every index and findColumn finds
     * nothing.
     */
    private final ColumnDefinition[] columns;
    /**
     * The list held by the QueryResult, read by position. Nothing in this class adds, removes or
     * replaces rows.
     */
    private final List<Object[]> rows;
    /**
     * Null until setStatement is called. getStatement returns it, and close notifies it.
     */
    private Statement statement;
    /**
     * Only a value above 0 limits the cursor, because size ignores 0 and negative numbers.
     */
    private int maxRows;
    /**
     * Only echoed back by getFetchSize. It never changes how rows are read.
     */
    private int fetchSize;
    /**
     * Cursor position: 0 before the first row, 1 to size() on a row, and size()+1 once next has
     * run past the end. It starts at 0, so reads fail until next is called.
     */
    private int row;
    /**
     * Set by each column read and kept until the next one, which is why wasNull reports on the
     * most recent getter.
     */
    private boolean wasNull;
    /**
     * Once true it never resets. checkOpen then makes most methods throw, but the unsupported and
     * read-only methods never check it.
     */
    private boolean closed;

    /**
     * The cursor starts before the first row. QueryResult swaps a null row list for an empty one,
     * so rows is not null for results built by that constructor.
     */
    public ResultSetBase(QueryResult result, DriverConnection conn) throws SQLException {
        this.conn = conn;
        this.result = result;
        // A null column array becomes an empty one, so later code can use columns.length and loop
        // over columns without null checks.
        this.columns = null == result.getColumns() ? new ColumnDefinition[0] : result.getColumns();
        this.rows = result.getRows();
    }

    /**
     * Set by the statement that produced this result set.
     */
    public void setStatement(Statement statement) {
        // A statement set after close is never notified, because close runs its notification only
        // once.
        this.statement = statement;
    }

    /**
     * Stops the cursor after max rows; 0 means all rows.
     */
    public void setMaxRows(int maxRows) {
        // Example: with 10 rows and maxRows 3, size() is 3, so the fourth call to next returns
        // false and rows 4 to 10 can't be reached.
        this.maxRows = maxRows;
    }

    /**
     * Called first by every method that must fail once the result set is closed.
     */
    private void checkOpen() throws SQLException {
        if (this.closed) {
            throw new SQLException("ResultSet is closed.");
        }
    }

    /**
     * The number of rows the cursor can reach.
     */
    private int size() {
        // Example: with maxRows 0 and 7 rows the size is 7. With maxRows 20 and 7 rows it is
        // min(20, 7) = 7.
        return this.maxRows > 0 ? Math.min(this.maxRows, this.rows.size()) : this.rows.size();
    }

    private boolean onRow() {
        // False at 0 (before first) and at size()+1 (after last). With no rows, size() is 0, so it
        // is never true.
        return this.row >= 1 && this.row <= size();
    }

    /**
     * Returned rather than thrown, so callers write "throw forwardOnly()" and the compiler sees
     * that the method ends there.
     */
    private static SQLException forwardOnly() {
        return new SQLException("ResultSet is forward only.");
    }

    /**
     * SQLFeatureNotSupportedException is a subclass of SQLException, so callers that catch
     * SQLException also catch it.
     */
    private static SQLFeatureNotSupportedException readOnly() {
        return new SQLFeatureNotSupportedException("ResultSet is read only.");
    }

    /**
     * The raw value of a column in the current row; sets wasNull.
     */
    private Object value(int columnIndex) throws SQLException {
        // The checks run in order: closed, then column range, then current row. A bad index is
        // reported even when the cursor is not on a row.
        checkOpen();
        if (columnIndex < 1 || columnIndex > this.columns.length) {
            throw new SQLException("Column index out of range: " + columnIndex);
        }
        if (!onRow()) {
            throw new SQLException("No current row.");
        }
        // The list is indexed from 0 and the cursor from 1, hence row - 1.
        Object[] values = this.rows.get(this.row - 1);
        // A row shorter than the column list reads as null instead of failing. Example: with 3
        // columns and a row of 2 values, column 3 returns null and wasNull becomes true.
        Object v = columnIndex <= values.length ? values[columnIndex - 1] : null;
        // Every getter that starts here gets wasNull set before any conversion. Conversions that
        // yield null set it again.
        this.wasNull = null == v;
        return v;
    }

    /**
     * The value converted by ColumnDefinition.convert; empty text counts as null.
     */
    private Object value(int columnIndex, int sqlType) throws SQLException {
        Object v = value(columnIndex);
        try {
            // The raw value sets wasNull first. It is then reset from the converted value, so a
            // non-null cell that converts to null still reads as NULL.
            Object converted = ColumnDefinition.convert(sqlType, v);
            this.wasNull = null == converted;
            return converted;
        } catch (IllegalArgumentException e) {
            // Only Types.DATE and Types.TIMESTAMP are passed in this class, and JDBCType.valueOf
            // resolves both, so building the message does not throw.
            throw new SQLException("Cannot convert '" + v + "' to " + JDBCType.valueOf(sqlType).getName() + ".", e);
        }
    }

    /**
     * The value as a Number (booleans as 1 and 0, text parsed trimmed); empty text counts as null.
     */
    private Number number(int columnIndex) throws SQLException {
        // Numbers come back as stored, so the precision a caller sees depends on the type held in
        // the row.
        Object v = value(columnIndex);
        if (null == v || v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            // Returns an Integer, so getDouble on true gives 1.0 and getBigDecimal gives 1.
            return (Boolean) v ? 1 : 0;
        }
        // Any other object is turned into text, trimmed, and parsed as a BigDecimal. Example: "
        // 12.5 " becomes 12.5, and "abc" fails with a SQLException that wraps the parse error.
        String text = String.valueOf(v).trim();
        if (text.isEmpty()) {
            // value set wasNull to false because the cell itself was not null, so it is set to
            // true here for blank text.
            this.wasNull = true;
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new SQLException("Cannot convert '" + v + "' to a number.", e);
        }
    }

    /**
     * Converts whatever Number number returned into a BigDecimal for getBigDecimal.
     */
    private static BigDecimal decimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (n instanceof Double || n instanceof Float) {
            // BigDecimal.valueOf goes through Double.toString, so the double 0.1 becomes 0.1. A
            // Float is widened first, so 0.1f becomes 0.10000000149011612.
            return BigDecimal.valueOf(n.doubleValue());
        }
        // Covers Integer, Long, Short and Byte exactly. Any other Number subclass loses its
        // fraction through longValue.
        return BigDecimal.valueOf(n.longValue());
    }

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        // The counter stops at size()+1. Example with 2 rows: 0 to 1 is true, 1 to 2 is true, 2 to
        // 3 is false, and further calls stay at 3 and return false.
        if (this.row <= size()) {
            this.row++;
        }
        return onRow();
    }

    /**
     * Closing tells the producing statement, for closeOnCompletion.
     */
    @Override
    public void close() throws SQLException {
        // Calling close again does nothing, so the statement is notified at most once.
        if (this.closed) {
            return;
        }
        // The flag is set before the statement is notified, so anything the statement does in
        // response sees this result set as closed.
        this.closed = true;
        // A null statement, or one that is not a StatementBase, gets no notification.
        if (this.statement instanceof StatementBase) {
            ((StatementBase) this.statement).resultSetClosed(this);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Has no checkOpen, so callers can ask after closing without an exception.
        return this.closed;
    }

    @Override
    public boolean wasNull() throws SQLException {
        checkOpen();
        // False before any column has been read, because the field starts false.
        return this.wasNull;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        // Matching ignores case and takes the first match, so with duplicate names the leftmost
        // column wins. Example: columns id, name and the label "NAME" give 2.
        for (int i = 0; i < this.columns.length; i++) {
            if (this.columns[i].getName().equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        throw new SQLException("Column not found: " + columnLabel);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Builds new metadata on every call from the result's raw column array and metadata.
        return this.conn.createResultSetMetaData(this.result.getColumns(), this.result.getMetadata());
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        // Byte arrays are decoded as UTF-8, which mirrors how getBytes encodes text.
        if (v instanceof byte[]) {
            return new String((byte[]) v, StandardCharsets.UTF_8);
        }
        // Other objects use their toString form. For example, a Timestamp gives its yyyy-mm-dd
        // hh:mm:ss.fffffffff text.
        return null == v ? null : String.valueOf(v);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        // No separate national-character handling: it returns exactly what getString returns.
        return getString(columnIndex);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        // SQL NULL reads as false. wasNull tells it apart from a stored false.
        if (null == v) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // Any nonzero number counts as true. Example: 0.5 gives true and 0 gives false.
            return 0 != ((Number) v).doubleValue();
        }
        String text = String.valueOf(v).trim();
        // Only "true" in any case, or "1", count as true. Text such as "yes", "t" or "2" returns
        // false instead of failing.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // Narrowing keeps the low 8 bits. Example: 300 gives 44, because 300 - 256 = 44.
        Number n = number(columnIndex);
        return null == n ? 0 : n.byteValue();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        Number n = number(columnIndex);
        // Both SQL NULL and blank text give 0. wasNull is true in both cases.
        return null == n ? 0 : n.shortValue();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        Number n = number(columnIndex);
        // Fractions are cut toward zero: "12.9" gives 12 and "-12.9" gives -12.
        return null == n ? 0 : n.intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        Number n = number(columnIndex);
        // A BigDecimal beyond the long range keeps only its low-order 64 bits through longValue.
        return null == n ? 0 : n.longValue();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        Number n = number(columnIndex);
        // Text is parsed as BigDecimal first, so float rounding happens only at this last step.
        return null == n ? 0 : n.floatValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        Number n = number(columnIndex);
        // NULL gives 0.0, so callers must check wasNull to tell it from a stored zero.
        return null == n ? 0 : n.doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Number n = number(columnIndex);
        // Unlike the primitive getters, NULL and blank text give null here instead of 0.
        return null == n ? null : decimal(n);
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(columnIndex);
        // Example with HALF_UP: 2.345 at scale 2 gives 2.35, -2.345 gives -2.35, and 2.344 gives
        // 2.34.
        return null == d ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        if (null == v || v instanceof byte[]) {
            // The array stored in the row is handed out as is, so the caller and the row share it.
            return (byte[]) v;
        }
        // Non-binary values are turned into text and encoded as UTF-8. Example: the Integer 42
        // gives the two bytes of "42".
        return String.valueOf(v).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        // Casts whatever ColumnDefinition.convert returns for Types.DATE to java.sql.Date.
        return (Date) value(columnIndex, Types.DATE);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        // cal is never read, not even checked for null.
        return getDate(columnIndex);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        // Built from the timestamp's epoch milliseconds, so the Time keeps the full instant,
        // including its date part.
        Timestamp t = getTimestamp(columnIndex);
        return null == t ? null : new Time(t.getTime());
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return getTime(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Casts the result of ColumnDefinition.convert for Types.TIMESTAMP.
        return (Timestamp) value(columnIndex, Types.TIMESTAMP);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // No conversion: callers get the cell exactly as stored, or null.
        return value(columnIndex);
    }

    /**
     * There are no user-defined types, so the map is not used.
     */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        return getObject(columnIndex);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Fails before any read, so a null type leaves wasNull unchanged.
        if (null == type) {
            throw new SQLException("Type is null.");
        }
        Object v = value(columnIndex);
        Object converted;
        // A null cell, or one already of the requested class, is returned without any conversion.
        if (null == v || type.isInstance(v)) {
            converted = v;
        } else if (String.class == type) {
            // Each branch reads the cell again through its typed getter, and that read sets
            // wasNull again.
            converted = getString(columnIndex);
        } else if (Integer.class == type) {
            // getInt turns blank text into 0 with wasNull true. The check at the end then turns
            // that into null rather than 0.
            converted = getInt(columnIndex);
        } else if (Long.class == type) {
            converted = getLong(columnIndex);
        } else if (Boolean.class == type) {
            converted = getBoolean(columnIndex);
        } else if (Double.class == type) {
            converted = getDouble(columnIndex);
        } else if (BigDecimal.class == type) {
            converted = getBigDecimal(columnIndex);
        } else if (Timestamp.class == type) {
            converted = getTimestamp(columnIndex);
        } else if (Date.class == type) {
            converted = getDate(columnIndex);
        } else if (LocalDate.class == type) {
            Date d = getDate(columnIndex);
            converted = null == d ? null : d.toLocalDate();
        } else if (LocalDateTime.class == type) {
            Timestamp t = getTimestamp(columnIndex);
            converted = null == t ? null : t.toLocalDateTime();
        } else {
            // Classes not listed here, such as Short, Float or byte[], are accepted only when the
            // cell already holds that class.
            throw new SQLException("Cannot convert column " + columnIndex + " to " + type.getName() + ".");
        }
        // Example: a blank-text cell requested as Integer makes getInt return 0 with wasNull true,
        // so the caller gets null.
        return this.wasNull ? null : type.cast(converted);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        try {
            // A null string gives a null URL. Text that the URL constructor rejects becomes a
            // SQLException that carries the cause.
            return null == s ? null : new URL(s);
        } catch (MalformedURLException e) {
            throw new SQLException("Not a URL: " + s, e);
        }
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        // The reader is over the full string from getString, so byte arrays are decoded as UTF-8
        // first.
        return null == s ? null : new StringReader(s);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        // US-ASCII encoding turns each character outside ASCII into '?'.
        return null == s ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // Wraps the array from getBytes, which is the row's own array when the cell is binary.
        byte[] b = getBytes(columnIndex);
        return null == b ? null : new ByteArrayInputStream(b);
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        // Throws without checking whether the result set is closed. The same holds for the other
        // unsupported getters below.
        throw new SQLFeatureNotSupportedException("getUnicodeStream is not supported.");
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Ref is not supported.");
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob is not supported.");
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob is not supported.");
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("NClob is not supported.");
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Array is not supported.");
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("RowId is not supported.");
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("SQLXML is not supported.");
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // findColumn checks the closed flag and resolves the label before the index form runs.
        // Each label getter below follows this pattern.
        return getString(findColumn(columnLabel));
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return getNString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(columnLabel), map);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        // An unknown label fails in findColumn with "Column not found" before the
        // unsupported-feature error can arise.
        return getUnicodeStream(findColumn(columnLabel));
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        // Like the other unsupported label forms, an unknown label fails in findColumn first, and
        // only a known label reaches the unsupported-feature error.
        return getRef(findColumn(columnLabel));
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        return getArray(findColumn(columnLabel));
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return getSQLXML(findColumn(columnLabel));
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        checkOpen();
        // An empty result is never before first, even before next is called, because size() is 0.
        return 0 == this.row && size() > 0;
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        checkOpen();
        // True only after next has returned false on a non-empty result. Example with 2 rows:
        // after the third next, row is 3 > 2.
        return this.row > size() && size() > 0;
    }

    @Override
    public boolean isFirst() throws SQLException {
        checkOpen();
        // onRow rules out an empty result, where row 1 would exceed size() 0.
        return 1 == this.row && onRow();
    }

    @Override
    public boolean isLast() throws SQLException {
        checkOpen();
        // Example with 3 rows: true after the third next. Once next returns false, row is 4 and
        // this is false.
        return this.row == size() && onRow();
    }

    @Override
    public int getRow() throws SQLException {
        checkOpen();
        // Returns 0 both before the first row and after the last.
        return onRow() ? this.row : 0;
    }

    /**
     * Moves forward only: rows 0 or more.
     */
    @Override
    public boolean relative(int rows) throws SQLException {
        checkOpen();
        // Only moving backward is rejected. relative(0) stays put and reports whether the cursor
        // is on a row.
        if (rows < 0) {
            throw forwardOnly();
        }
        int moved = 0;
        // Stops early once next returns false. Example with 5 rows at row 4: relative(10) moves to
        // 5, then to 6, and returns false.
        while (moved < rows && next()) {
            moved++;
        }
        return onRow();
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        checkOpen();
        // checkOpen runs first, so a closed result set reports "closed" rather than "forward
        // only". The positioning methods below share this order.
        throw forwardOnly();
    }

    @Override
    public boolean previous() throws SQLException {
        checkOpen();
        throw forwardOnly();
    }

    @Override
    public boolean first() throws SQLException {
        checkOpen();
        throw forwardOnly();
    }

    @Override
    public boolean last() throws SQLException {
        checkOpen();
        throw forwardOnly();
    }

    @Override
    public void beforeFirst() throws SQLException {
        checkOpen();
        throw forwardOnly();
    }

    @Override
    public void afterLast() throws SQLException {
        checkOpen();
        throw forwardOnly();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        checkOpen();
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        checkOpen();
        // Only FETCH_FORWARD is accepted. Setting it again changes nothing, since
        // getFetchDirection always returns it.
        if (ResultSet.FETCH_FORWARD != direction) {
            throw forwardOnly();
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        return this.fetchSize;
    }

    /**
     * Stored only; all rows are already in memory.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        // 0 is allowed. Only negative sizes are rejected.
        if (rows < 0) {
            throw new SQLException("Fetch size must be 0 or more: " + rows);
        }
        this.fetchSize = rows;
    }

    @Override
    public int getType() throws SQLException {
        checkOpen();
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        checkOpen();
        return ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * The rows are in memory, so a commit does not affect them.
     */
    @Override
    public int getHoldability() throws SQLException {
        checkOpen();
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public Statement getStatement() throws SQLException {
        checkOpen();
        // Null unless setStatement was called.
        return this.statement;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        // No warnings are ever recorded, so this is always null, and clearWarnings only checks the
        // closed flag.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    @Override
    public String getCursorName() throws SQLException {
        checkOpen();
        // Checks the closed flag first, unlike the unsupported getters.
        throw new SQLFeatureNotSupportedException("Named cursors are not supported.");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        checkOpen();
        // Succeeds for any class or interface this object is an instance of, such as ResultSet or
        // ResultSetBase. A null iface throws, with "null" in the message.
        if (null != iface && iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        checkOpen();
        // Matches unwrap: true exactly when unwrap would return this object rather than throw.
        return null != iface && iface.isInstance(this);
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        // Row-state queries throw as well, and none of the read-only methods check the closed
        // flag.
        throw readOnly();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw readOnly();
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw readOnly();
    }

    @Override
    public void insertRow() throws SQLException {
        // Throws right away. The insert row can never be reached, because moveToInsertRow also
        // throws.
        throw readOnly();
    }

    @Override
    public void updateRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void deleteRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void refreshRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw readOnly();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        // Each index-based update throws without checking the column range.
        throw readOnly();
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(int columnIndex, Object x, int targetSqlType) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        // Label-based updates throw without calling findColumn, so an unknown label is not
        // reported.
        throw readOnly();
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(String columnLabel, Object x, int targetSqlType) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        // The update forms for Ref, Blob, Clob, Array, RowId, NString, NClob and SQLXML throw the
        // same read-only error, for index and label alike.
        throw readOnly();
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        // The stream updates that take a long length behave the same way: they neither read nor
        // close the given stream.
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw readOnly();
    }

    /**
     * The stream updates without a length also throw at once and never read from the stream.
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw readOnly();
    }

    /**
     * The SQLType update forms throw before looking at the target type or the scale.
     */
    @Override
    public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException {
        throw readOnly();
    }

}
