package DalleFen;

import java.sql.SQLException;

/**
 * Turns any exception into a SQLException.
 */
public class SQLExceptionConverter {

    /**
     * There are no instances, only the static convert.
     */
    private SQLExceptionConverter() {
    }

    /**
     * null gives null, a SQLException is returned as it is, anything else is wrapped in a
     * DriverException with one record.
     */
    public static SQLException convert(Exception e) {
        if (null == e) {
            return null;
        }
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        // An exception with no message uses its toString. For example, new IllegalStateException()
        // gives "java.lang.IllegalStateException".
        String message = null == e.getMessage() ? e.toString() : e.getMessage();
        DriverException converted = new DriverException(e.getClass().getSimpleName(), 0, null, message, null);
        converted.initCause(e);
        return converted;
    }

}
