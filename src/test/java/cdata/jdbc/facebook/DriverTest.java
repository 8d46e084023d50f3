/*
 * Checks the driver end to end without a server: the schema set from FacebookSchemas,
 * DriverManager registration, the statement classes a connection creates, and a FacebookResultSet
 * over in-memory rows together with its metadata. The result-set test feeds one row of typed Java
 * values and one row of text. That way the same getters are checked both returning stored values
 * and converting strings.
 */
package cdata.jdbc.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import DalleFen.ColumnDefinition;
import DalleFen.DriverConnection;
import DalleFen.FacebookSchemas;
import DalleFen.QueryResult;
import DalleFen.ResultMetadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The tree builds into a driver: schemas, registration, statements and result sets.
 */
public class DriverTest {

    @Test
    public void schemasHoldTheScriptsAndRows() throws Exception {
        FacebookSchemas schemas = FacebookSchemas.getFacebook();
        // These counts pin the size of the schema set, so adding or dropping an entry fails here.
        assertEquals(38, schemas.getKeys().length);
        assertEquals(27, schemas.getRows().size());
        assertTrue(schemas.getValue("comments.rsd").contains("title=\"Comments\""));
        assertTrue(FacebookSchemas.hasTarget("facebook"));
        // An unknown target gives an empty set rather than an error.
        FacebookSchemas none = FacebookSchemas.forTarget("Nope");
        assertEquals(0, none.getKeys().length);
        assertTrue(none.getRows().isEmpty());
    }

    @Test
    public void driverManagerHandsOutConnections() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:facebook:AccessToken=x")) {
            Statement statement = connection.createStatement();
            assertTrue(statement instanceof FacebookStatement);
            assertEquals(ResultSet.TYPE_FORWARD_ONLY, statement.getResultSetType());
            assertTrue(connection.prepareStatement("SELECT * FROM Posts WHERE Target = ?") instanceof FacebookPreparedStatement);
        }
        assertFalse(new FacebookDriver().acceptsURL("jdbc:mysql://localhost/db"));
        // Any other URL is declined, and connect answers null, as JDBC requires of a driver that
        // does not take the URL.
        assertNull(new FacebookDriver().connect("jdbc:mysql://localhost/db", null));
    }

    @Test
    public void resultSetReadsRowsByIndexAndLabel() throws Exception {
        DriverConnection connection = (DriverConnection) DriverManager.getConnection("jdbc:facebook:AccessToken=x");
        ColumnDefinition[] columns = {
            column("Name", "string"), column("Count", "int"), column("Total", "long"),
            column("Flag", "boolean"), column("Created", "datetime") };
        List<Object[]> rows = new ArrayList<Object[]>();
        Timestamp time = Timestamp.valueOf("2026-01-02 03:04:05");
        rows.add(new Object[] { "first", 7, 9000000000L, Boolean.TRUE, time });
        // Every value in this row is text or null, so the getters below must parse "12", "5",
        // "false" and the ISO timestamp into the same kinds of value the first row holds directly.
        rows.add(new Object[] { null, "12", "5", "false", "2026-01-02T03:04:05" });
        ResultSet rs = connection.createResultSet(new QueryResult(columns, rows, new ResultMetadata("Things")));
        assertTrue(rs instanceof FacebookResultSet);

        assertTrue(rs.next());
        assertEquals("first", rs.getString(1));
        // Labels are matched ignoring case, so "count" finds the Count column.
        assertEquals(7, rs.getInt("count"));
        assertEquals(9000000000L, rs.getLong("Total"));
        assertTrue(rs.getBoolean(4));
        assertEquals(time, rs.getTimestamp("Created"));
        assertEquals(7, rs.getObject("Count"));

        assertTrue(rs.next());
        assertNull(rs.getString("Name"));
        // wasNull reports only on the most recent getter: true after the null Name, false after
        // the next getInt.
        assertTrue(rs.wasNull());
        assertEquals(12, rs.getInt(2));
        assertFalse(rs.wasNull());
        assertEquals(5L, rs.getLong(3));
        assertFalse(rs.getBoolean("Flag"));
        // The ISO text with a T separator must give the same Timestamp as Timestamp.valueOf, which
        // reads local time.
        assertEquals(time, rs.getTimestamp(5));
        assertFalse(rs.next());

        ResultSetMetaData meta = rs.getMetaData();
        assertTrue(meta instanceof FacebookResultSetMetaData);
        assertEquals(5, meta.getColumnCount());
        assertEquals("Created", meta.getColumnName(5));
        // The SQL types come from the xs:type attribute that column() sets: int, long, boolean and
        // datetime map to INTEGER, BIGINT, BOOLEAN and TIMESTAMP.
        assertEquals(Types.INTEGER, meta.getColumnType(2));
        assertEquals(Types.BIGINT, meta.getColumnType(3));
        assertEquals(Types.BOOLEAN, meta.getColumnType(4));
        assertEquals(Types.TIMESTAMP, meta.getColumnType(5));
        // The table name comes from the ResultMetadata, not from the column definitions.
        assertEquals("Things", meta.getTableName(1));
        connection.close();
    }

    @Test(expected = SQLException.class)
    public void closedConnectionRefusesStatements() throws Exception {
        Connection connection = DriverManager.getConnection("jdbc:facebook:AccessToken=x");
        connection.close();
        connection.createStatement();
    }

    private static ColumnDefinition column(String name, String type) {
        // Each column carries only its xs:type attribute and no other.
        Map<String, String> attributes = Collections.singletonMap("xs:type", type);
        return new ColumnDefinition(name, "attr", attributes);
    }

}
