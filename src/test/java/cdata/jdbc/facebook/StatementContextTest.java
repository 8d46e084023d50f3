/*
 * Calls StatementContext.parse with no connection and checks the parts it yields: kind, table,
 * columns, conditions with their operators and values, positional parameters tied to columns, and
 * INSERT values. Unsupported syntax must raise an SQLException whose message names the offending
 * token or problem.
 */
package cdata.jdbc.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import DalleFen.QueryParameter;
import DalleFen.StatementContext;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

/**
 * The SQL subset: what parses into which parts, and where parsing stops.
 */
public class StatementContextTest {

    @Test
    public void selectWithConditionsAndParameters() throws Exception {
        // Covers bracket and double-quote identifiers, a doubled quote inside a literal,
        // mixed-case AND, a negative number and a trailing semicolon.
        StatementContext c = StatementContext.parse(
                "select [ID], \"Message\" from Posts where Target in (?, 'it''s') and CreatedTime >= ? AND Likes <> -3;");
        assertEquals(StatementContext.Kind.SELECT, c.getKind());
        assertEquals("Posts", c.getTable());
        assertEquals(Arrays.asList("ID", "Message"), c.getColumns());
        assertEquals(3, c.getConditions().size());
        StatementContext.Condition in = c.getConditions().get(0);
        assertEquals("IN", in.getOperator());
        // The doubled quote collapses to one quote, giving it's.
        assertEquals("it's", in.getValues().get(1));
        assertEquals(">=", c.getConditions().get(1).getOperator());
        assertEquals("-3", c.getConditions().get(2).getValues().get(0));
        // Only the two ? markers count as parameters; they are numbered from 1 in text order, and
        // each records the column it is compared with.
        assertEquals(2, c.getParameters().size());
        QueryParameter second = c.getParameters().get(1);
        assertEquals(2, second.getIndex());
        assertEquals("CreatedTime", second.getColumn());
    }

    @Test
    public void writesAndExec() throws Exception {
        StatementContext insert = StatementContext.parse("INSERT INTO Posts (Target, Message) VALUES (?, NULL)");
        assertEquals(Arrays.asList("Target", "Message"), insert.getColumns());
        // NULL parses to a Java null, not to the text NULL.
        assertNull(insert.getValues().get(1));
        StatementContext update = StatementContext.parse("UPDATE Comments SET Message = ? WHERE ID = '1'");
        assertEquals(StatementContext.Kind.UPDATE, update.getKind());
        assertEquals("ID", update.getConditions().get(0).getColumn());
        // The @ prefix is dropped from the procedure input name.
        StatementContext exec = StatementContext.parse("EXECUTE UploadPhoto @Target = ?, URL = 'http://x'");
        assertEquals(StatementContext.Kind.EXEC, exec.getKind());
        assertEquals(Arrays.asList("Target", "URL"), exec.getColumns());
        assertEquals("Target", exec.getParameters().get(0).getColumn());
        assertTrue(StatementContext.parse("EXEC SYS_CLEARMETADATACACHE").getColumns().isEmpty());
    }

    @Test
    public void errorsNameTheToken() {
        // Each case pairs rejected SQL with text the message must contain; running out of input is
        // reported with the word end.
        String[][] cases = {
            { "SELECT * FROM Posts WHERE Target LIKE 'a'", "LIKE" },
            { "SELECT * FROM Posts ORDER BY ID", "ORDER" },
            { "INSERT INTO Posts (Target) VALUES (Message)", "Message" },
            { "MERGE INTO Posts", "MERGE" },
            { "SELECT * FROM", "end" },
            { "SELECT * FROM Posts WHERE Message = 'open", "Unterminated" } };
        for (String[] c : cases) {
            try {
                StatementContext.parse(c[0]);
                fail("parsed: " + c[0]);
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

}
