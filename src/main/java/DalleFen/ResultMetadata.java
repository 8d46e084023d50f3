package DalleFen;

/**
 * Where a result comes from: catalog and schema Facebook, and the table or procedure name.
 */
public class ResultMetadata {

    private final String tableName;

    public ResultMetadata(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Catalog and schema are one fixed name for every result; only the table name varies.
     */
    public String getCatalogName() {
        return "Facebook";
    }

    public String getSchemaName() {
        return "Facebook";
    }

    public String getTableName() {
        return this.tableName;
    }

}
