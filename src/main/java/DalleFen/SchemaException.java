package DalleFen;

/**
 * Raised when the schema scripts cannot be read.
 */
public class SchemaException extends Exception {

    /**
     * This is checked, so callers must handle or declare it.
     */
    public SchemaException(String message) {
        super(message);
    }

}
