package DalleFen;

import java.util.ArrayList;
import java.util.List;

/**
 * Columns and rows of a result, or the update count of a write (-1 for a query).
 */
public class QueryResult {

    private final ColumnDefinition[] columns;
    private final List<Object[]> rows;
    private final ResultMetadata metadata;
    private int updateCount;

    public QueryResult(ColumnDefinition[] columns, List<Object[]> rows, ResultMetadata metadata) {
        // Columns are kept as given and may be null.
        this.columns = columns;
        // A null row list becomes a new empty list, so getRows never returns null.
        this.rows = null == rows ? new ArrayList<Object[]>() : rows;
        this.metadata = metadata;
        // Every result starts as a query; setUpdateCount replaces the -1 for a write.
        this.updateCount = -1;
    }

    public ColumnDefinition[] getColumns() {
        return this.columns;
    }

    /**
     * Each row holds one value per column, in column order.
     */
    public List<Object[]> getRows() {
        return this.rows;
    }

    public ResultMetadata getMetadata() {
        return this.metadata;
    }

    public int getUpdateCount() {
        return this.updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

}
