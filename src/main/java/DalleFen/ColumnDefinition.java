package DalleFen;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Map;
import java.util.TreeMap;

/**
 * One attr, input or output of a script, with the tag's attributes (names ignore case).
 */
public class ColumnDefinition {

    private static final DateTimeFormatter OFFSET_TIME = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd().toFormatter();

    private final String name;
    private final String kind;
    private final Map<String, String> attributes;

    /**
     * kind is the tag name: attr, input or output.
     */
    public ColumnDefinition(String name, String kind, Map<String, String> attributes) {
        this.name = name;
        this.kind = kind;
        this.attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (null != attributes) {
            this.attributes.putAll(attributes);
        }
    }

    public String getName() {
        return this.name;
    }

    public String getKind() {
        return this.kind;
    }

    public boolean isColumn() {
        return "attr".equalsIgnoreCase(this.kind);
    }

    /**
     * Returns the tag attribute (xs:type, other:selectname...), or null when absent.
     */
    public String get(String attribute) {
        return this.attributes.get(attribute);
    }

    /**
     * Returns the tag attribute, or the empty string when absent.
     */
    public String text(String attribute) {
        String value = this.attributes.get(attribute);
        return null == value ? "" : value;
    }

    public boolean flag(String attribute) {
        return "true".equalsIgnoreCase(this.attributes.get(attribute));
    }

    public String getType() {
        String type = this.attributes.get("xs:type");
        return null == type || type.isEmpty() ? "string" : type.toLowerCase();
    }

    public boolean isKey() {
        return flag("key");
    }

    public boolean isReadOnly() {
        return flag("readonly");
    }

    public boolean isRequired() {
        return flag("required");
    }

    /**
     * The columnsize attribute, else a size fitting the type.
     */
    public int getColumnSize() {
        try {
            return Integer.parseInt(text("columnsize").trim());
        } catch (NumberFormatException e) {
            switch (getSqlType()) {
                case Types.INTEGER:
                    return 10;
                case Types.BIGINT:
                    return 19;
                case Types.BOOLEAN:
                    return 5;
                case Types.TIMESTAMP:
                    return 23;
                case Types.DATE:
                    return 10;
                case Types.DOUBLE:
                    return 17;
                default:
                    return 2000;
            }
        }
    }

    public int getSqlType() {
        return sqlType(getType());
    }

    /**
     * Maps an xs:type to java.sql.Types.
     */
    public static int sqlType(String type) {
        switch (type.toLowerCase()) {
            case "int":
            case "integer":
                return Types.INTEGER;
            case "long":
                return Types.BIGINT;
            case "boolean":
                return Types.BOOLEAN;
            case "datetime":
                return Types.TIMESTAMP;
            case "date":
                return Types.DATE;
            case "double":
                return Types.DOUBLE;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * Converts a value to the Java type of this column's xs:type; null and empty text give null.
     */
    public Object convert(Object value) {
        return convert(getSqlType(), value);
    }

    public static Object convert(int sqlType, Object value) {
        if (null == value) {
            return null;
        }
        if (sqlType == Types.VARCHAR) {
            return value instanceof String ? value : String.valueOf(value);
        }
        String text = value instanceof String ? ((String) value).trim() : null;
        if (null != text && text.isEmpty()) {
            return null;
        }
        try {
            switch (sqlType) {
                case Types.INTEGER:
                    return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(text).intValue();
                case Types.BIGINT:
                    return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValue();
                case Types.DOUBLE:
                    return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text);
                case Types.BOOLEAN:
                    return value instanceof Boolean ? value : Boolean.valueOf("true".equalsIgnoreCase(text) || "1".equals(text));
                case Types.TIMESTAMP:
                    return toTimestamp(value, text);
                case Types.DATE:
                    Timestamp time = toTimestamp(value, text);
                    return new Date(time.getTime());
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Cannot convert '" + value + "' to " + sqlType, e);
        }
    }

    private static Timestamp toTimestamp(Object value, String text) {
        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (null == text) {
            text = String.valueOf(value);
        }
        if (text.length() <= 10) {
            return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
        }
        String iso = text.replace(' ', 'T');
        java.time.temporal.TemporalAccessor parsed = OFFSET_TIME.parse(iso);
        if (parsed.isSupported(java.time.temporal.ChronoField.OFFSET_SECONDS)) {
            return Timestamp.from(OffsetDateTime.from(parsed).toInstant());
        }
        return Timestamp.valueOf(java.time.LocalDateTime.from(parsed));
    }

}
