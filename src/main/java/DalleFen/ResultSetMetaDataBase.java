/*
 * Answers JDBC column metadata for one result from an array of column definitions, indexed from 1,
 * plus result-wide schema, table and catalog names taken from a ResultMetadata. Every per-column
 * method first goes through column(), so a bad index raises SQLException even where the answer is
 * a constant. Answers that depend on type (case sensitivity, sign, Java class name) all come from
 * each column's java.sql.Types code through the static helpers className and isNumber.
 */
package DalleFen;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Column metadata from the column definitions of a result and where it comes from.
 */
public class ResultSetMetaDataBase implements ResultSetMetaData {

    /**
     * Never null once constructed; position i holds the definition of column i + 1.
     */
    private final ColumnDefinition[] columns;
    /**
     * Never null once constructed and shared by every column, so the schema, table and catalog
     * answers are the same for any valid index.
     */
    private final ResultMetadata metadata;

    public ResultSetMetaDataBase(DriverConnection conn, ColumnDefinition[] columns, ResultMetadata metadata) throws SQLException {
        // A null array becomes an empty one, so getColumnCount returns 0 and every per-column call
        // fails the range check.
        this.columns = null == columns ? new ColumnDefinition[0] : columns;
        this.metadata = null == metadata ? new ResultMetadata("") : metadata;
    }

    /**
     * The Java class name of the values of a java.sql.Types code.
     */
    static String className(int sqlType) {
        // Maps only these six codes; any other code, VARCHAR included, falls to String. For
        // example Types.BIGINT gives "java.lang.Long".
        switch (sqlType) {
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.TIMESTAMP:
                return java.sql.Timestamp.class.getName();
            case Types.DATE:
                return java.sql.Date.class.getName();
            case Types.DOUBLE:
                return Double.class.getName();
            default:
                return String.class.getName();
        }
    }

    /**
     * Only INTEGER, BIGINT and DOUBLE count as numbers, so isSigned is false for BOOLEAN, DATE and
     * the rest.
     */
    static boolean isNumber(int sqlType) {
        return Types.INTEGER == sqlType || Types.BIGINT == sqlType || Types.DOUBLE == sqlType;
    }

    /**
     * Converts the 1-based JDBC index to the array position: with three columns, index 3 reads
     * position 2, while 0 or 4 throws.
     */
    private ColumnDefinition column(int column) throws SQLException {
        if (column < 1 || column > this.columns.length) {
            throw new SQLException("Column index out of range: " + column);
        }
        return this.columns[column - 1];
    }

    @Override
    public int getColumnCount() throws SQLException {
        return this.columns.length;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        // Called only for its range check; the answer itself is fixed.
        column(column);
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        // Only VARCHAR columns are reported as case sensitive.
        return Types.VARCHAR == column(column).getSqlType();
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        column(column);
        return true;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // Required columns give columnNoNulls and all others columnNullable; columnNullableUnknown
        // is never returned.
        return column(column).isRequired() ? ResultSetMetaData.columnNoNulls : ResultSetMetaData.columnNullable;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return isNumber(column(column).getSqlType());
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        // The column size serves as both display size and precision.
        return column(column).getColumnSize();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return column(column).getName();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return column(column).getName();
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        column(column);
        return this.metadata.getSchemaName();
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return column(column).getColumnSize();
    }

    @Override
    public int getScale(int column) throws SQLException {
        column(column);
        return 0;
    }

    @Override
    public String getTableName(int column) throws SQLException {
        column(column);
        // A missing table name is reported as an empty string, while schema and catalog names are
        // passed on as they are.
        return null == this.metadata.getTableName() ? "" : this.metadata.getTableName();
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        column(column);
        return this.metadata.getCatalogName();
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return column(column).getSqlType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        // The name comes from the JDBCType constant for the column's Types code, so Types.VARCHAR
        // gives "VARCHAR".
        return JDBCType.valueOf(column(column).getSqlType()).getName();
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return column(column).isReadOnly();
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return !column(column).isReadOnly();
    }

    /**
     * isWritable and isDefinitelyWritable both return the negation of the column's read-only flag.
     */
    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return !column(column).isReadOnly();
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return className(column(column).getSqlType());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Succeeds only when this object itself is an instance of iface; a null iface falls
        // through to the exception.
        if (null != iface && iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return null != iface && iface.isInstance(this);
    }

}
