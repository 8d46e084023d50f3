package DalleFen;

import cdata.jdbc.facebook.IDriverExceptionVisitor;
import cdata.jdbc.facebook.IDriverSQLException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLException carrying error records (class name, error code, function, message, properties),
 * the top record first.
 */
public class DriverException extends SQLException implements IDriverSQLException {

    private static final long serialVersionUID = 1L;

    /**
     * One error record.
     */
    private static class ErrorRecord {
        final String className;
        final int errorCode;
        final String function;
        final String message;
        final Map<String, String> properties;

        ErrorRecord(String className, int errorCode, String function, String message, Map<String, String> properties) {
            this.className = className;
            this.errorCode = errorCode;
            this.function = function;
            this.message = message;
            // A null map becomes an empty one, so findErrorProperty, formatErrorRecords and visit
            // can read properties without a null check. A given map is kept as passed, not copied.
            this.properties = null == properties ? new LinkedHashMap<String, String>() : properties;
        }
    }

    private final List<ErrorRecord> records = new ArrayList<ErrorRecord>();

    /**
     * Exceptions made this way hold no records: the contains methods return false,
     * getErrorCodeFromSource returns -1 and formatErrorRecords returns "".
     */
    public DriverException(String message) {
        super(message);
    }

    public DriverException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Builds an exception with one record whose message is the exception's message.
     */
    public DriverException(String className, int errorCode, String function, String message, Map<String, String> properties) {
        // SQLState stays null and the vendor code is the top record's code, so getErrorCode
        // matches the first record.
        super(message, null, errorCode);
        addRecord(className, errorCode, function, message, properties);
    }

    /**
     * Adds a record below those already held.
     */
    public void addRecord(String className, int errorCode, String function, String message, Map<String, String> properties) {
        this.records.add(new ErrorRecord(className, errorCode, function, message, properties));
    }

    @Override
    public boolean containsErrorSource(String source) {
        for (ErrorRecord record : this.records) {
            // Source names match ignoring case. A null source never matches, because
            // equalsIgnoreCase(null) is false.
            if (null != record.className && record.className.equalsIgnoreCase(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The code of the first record from that source, or -1 when none is.
     */
    @Override
    public int getErrorCodeFromSource(String className) {
        for (ErrorRecord record : this.records) {
            if (null != record.className && record.className.equalsIgnoreCase(className)) {
                return record.errorCode;
            }
        }
        return -1;
    }

    @Override
    public boolean containsErrorCode(int errorCode) {
        for (ErrorRecord record : this.records) {
            if (record.errorCode == errorCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * The value of the named property in the first record that has it, or null.
     */
    @Override
    public String findErrorProperty(String property) {
        for (ErrorRecord record : this.records) {
            for (Map.Entry<String, String> entry : record.properties.entrySet()) {
                // Property names match ignoring case. Records are searched from the top, and each
                // record's map in its own order.
                if (entry.getKey().equalsIgnoreCase(property)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * One line per record: class name, code, function, message and properties.
     */
    @Override
    public String formatErrorRecords() {
        StringBuilder sb = new StringBuilder();
        for (ErrorRecord record : this.records) {
            // A null class name or function is written as "null".
            sb.append(record.className).append(" (").append(record.errorCode).append(") in ").append(record.function)
                    .append(": ").append(record.message);
            if (!record.properties.isEmpty()) {
                sb.append(' ').append(record.properties);
            }
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Gives an IDriverExceptionVisitor the message, then each record from the top.
     */
    @Override
    public void visit(Object visitor) throws Exception {
        // Any other visitor is ignored without error.
        if (!(visitor instanceof IDriverExceptionVisitor)) {
            return;
        }
        IDriverExceptionVisitor v = (IDriverExceptionVisitor) visitor;
        v.exceptionInfo(getMessage());
        for (ErrorRecord record : this.records) {
            v.nextRecordFromTop(record.className, record.errorCode, record.function, record.message, record.properties);
        }
    }

    @Override
    public DriverException unwrap() {
        return this;
    }

}
