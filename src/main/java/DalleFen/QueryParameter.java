package DalleFen;

/**
 * One ? of a statement: its index from 1, the bound value and the column it meets.
 */
public class QueryParameter {

    private final int index;
    private String column;
    /**
     * Every parameter starts as VARCHAR until setSqlType replaces it.
     */
    private int sqlType = java.sql.Types.VARCHAR;
    private Object value;
    /**
     * Kept apart from value, so binding null still counts as bound; clear resets both.
     */
    private boolean bound;

    public QueryParameter(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * The name of the column the parameter is compared with or assigned to, or null.
     */
    public String getColumn() {
        return this.column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    /**
     * The java.sql.Types of the column it meets, VARCHAR when none.
     */
    public int getSqlType() {
        return this.sqlType;
    }

    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    public Object getValue() {
        return this.value;
    }

    public boolean isBound() {
        return this.bound;
    }

    /**
     * Binding again simply replaces the earlier value.
     */
    public void bind(Object value) {
        this.value = value;
        this.bound = true;
    }

    public void clear() {
        this.value = null;
        this.bound = false;
    }

}
