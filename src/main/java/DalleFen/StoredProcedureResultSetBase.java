package DalleFen;

import java.sql.SQLException;

/**
 * Result set of an EXEC: the procedure's output rows, read like any other result.
 */
public class StoredProcedureResultSetBase extends ResultSetBase {

    /**
     * Adds nothing to ResultSetBase; EXEC rows are read the same way as any other result.
     */
    public StoredProcedureResultSetBase(QueryResult result, DriverConnection conn) throws SQLException {
        super(result, conn);
    }

}
