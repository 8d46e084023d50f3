/*
 * Reports JDBC parameter metadata for the QueryParameter list of a prepared statement. Every
 * per-parameter getter first resolves the 1-based index through the private lookup, so a bad index
 * raises SQLException before any value is reported.
 */
package DalleFen;

import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Metadata of the ? of a prepared statement; each one's type is that of the column it meets
 * (VARCHAR when none). Sizes are not known, so precision and scale are 0.
 */
public class ParameterMetaDataBase implements ParameterMetaData {

    private final List<QueryParameter> parameters;

    public ParameterMetaDataBase(List<QueryParameter> p, StatementContext context) throws SQLException {
        // The list is kept as passed, not copied, so the types read here come from the same
        // QueryParameter objects the statement binds.
        this.parameters = p;
    }

    private QueryParameter parameter(int param) throws SQLException {
        // Indexes are 1-based: with three parameters, 1 to 3 are valid and 0 or 4 throw; an empty
        // list rejects every index.
        if (param < 1 || param > this.parameters.size()) {
            throw new SQLException("Parameter index out of range: " + param);
        }
        return this.parameters.get(param - 1);
    }

    @Override
    public int getParameterCount() throws SQLException {
        return this.parameters.size();
    }

    @Override
    public int isNullable(int param) throws SQLException {
        // The lookup runs only for its range check; the fixed answer is returned just for valid
        // indexes.
        parameter(param);
        return ParameterMetaData.parameterNullableUnknown;
    }

    @Override
    public boolean isSigned(int param) throws SQLException {
        return ResultSetMetaDataBase.isNumber(parameter(param).getSqlType());
    }

    @Override
    public int getPrecision(int param) throws SQLException {
        parameter(param);
        return 0;
    }

    @Override
    public int getScale(int param) throws SQLException {
        parameter(param);
        return 0;
    }

    @Override
    public int getParameterType(int param) throws SQLException {
        return parameter(param).getSqlType();
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException {
        // JDBCType.valueOf throws IllegalArgumentException, not SQLException, for a code that is
        // not a JDBCType.
        return JDBCType.valueOf(parameter(param).getSqlType()).getName();
    }

    @Override
    public String getParameterClassName(int param) throws SQLException {
        return ResultSetMetaDataBase.className(parameter(param).getSqlType());
    }

    @Override
    public int getParameterMode(int param) throws SQLException {
        parameter(param);
        return ParameterMetaData.parameterModeIn;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // A null interface is refused here rather than passed to isInstance.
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
