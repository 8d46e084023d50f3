/*
 * Checks the pooled-connection life cycle of FacebookConnectionPoolDataSource and the error
 * records that a DriverException carries. The first two tests talk to a Graph server started once
 * for the class: one follows a logical connection through its close events, and the other reads
 * the record that a rejected token produces. The last two build exceptions by hand to pin down
 * lookup order and case handling, and what SQLExceptionConverter returns for null, for an
 * SQLException and for other exceptions.
 */
package cdata.jdbc.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import DalleFen.DriverException;
import DalleFen.SQLExceptionConverter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pooled connections from FacebookConnectionPoolDataSource, and the error records of DriverException.
 */
public class PoolAndErrorsTest {

    private static final String SQL = "SELECT ID, Name FROM Users";
    /**
     * The header and the single row the server returns for Users when queried with the test token.
     */
    private static final List<String> ME = Arrays.asList("ID | Name", "100000000000001 | Stub User");
    private static GraphStub stub;

    @BeforeClass
    public static void start() throws Exception {
        stub = new GraphStub();
    }

    @AfterClass
    public static void stop() {
        stub.close();
    }

    @Test
    public void pooledConnectionKeepsItsPhysicalConnectionUntilClosed() throws Exception {
        FacebookConnectionPoolDataSource source = new FacebookConnectionPoolDataSource();
        source.setURL(stub.jdbcUrl());
        PooledConnection pooled = source.getPooledConnection();
        List<String> events = new ArrayList<String>();
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                events.add("closed " + (event.getSource() == pooled));
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                events.add("error " + event.getSQLException());
            }
        });
        Connection logical = pooled.getConnection();
        assertEquals(ME, GraphStub.query(logical, SQL));
        // Closing the logical connection fires connectionClosed once, with the pooled connection
        // as its source, and leaves the physical connection open for reuse.
        logical.close();
        assertEquals(Arrays.asList("closed true"), events);
        assertFalse(logical.isClosed());
        // A second logical connection from the same pooled connection can still run queries.
        assertEquals(ME, GraphStub.query(pooled.getConnection(), SQL));
        pooled.close();
        // Only closing the pooled connection closes the physical connection, which the earlier
        // logical handle now reports.
        assertTrue(logical.isClosed());
        try {
            // A data source with no URL fails as soon as a pooled connection is requested.
            new FacebookConnectionPoolDataSource().getPooledConnection();
            fail("no URL");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void badTokenErrorCarriesTheGraphErrorRecord() throws Exception {
        try (Connection connection = DriverManager.getConnection(stub.jdbcUrl("bad-token"))) {
            GraphStub.query(connection, SQL);
            fail("bad token");
        } catch (SQLException e) {
            assertTrue(e instanceof IDriverSQLException);
            IDriverSQLException error = (IDriverSQLException) e;
            assertSame(e, error.unwrap());
            // The error code comes from the server's error record; the source lookup below ignores
            // case.
            assertEquals(190, e.getErrorCode());
            assertTrue(error.containsErrorSource("OAuthException"));
            assertEquals(190, error.getErrorCodeFromSource("oauthexception"));
            assertTrue(error.containsErrorCode(190));
            // The trace id is read from the record itself and reused in the checks below, so the
            // test does not depend on its value.
            String trace = error.findErrorProperty("fbtrace_id");
            assertTrue(null != trace && !trace.isEmpty());
            assertTrue(error.formatErrorRecords(), error.formatErrorRecords().startsWith("OAuthException (190) in "));
            assertTrue(error.formatErrorRecords().contains("Invalid OAuth access token."));
            List<String> visits = visits(error);
            // visit reports the exception message first and then makes one call per record; there
            // is one record here.
            assertEquals(2, visits.size());
            assertEquals("info " + e.getMessage(), visits.get(0));
            assertTrue(visits.get(1), visits.get(1).startsWith("OAuthException 190 "));
            assertTrue(visits.get(1), visits.get(1).endsWith(" Invalid OAuth access token. {fbtrace_id=" + trace + "}"));
        }
    }

    @Test
    public void lookupsAnswerAbsenceAndTakeTheFirstMatchFromTheTop() throws Exception {
        DriverException e = new DriverException("Top", 1, "op", "top failed", Collections.singletonMap("a", "1"));
        e.addRecord("Below", 2, "inner", "below failed", Collections.singletonMap("b", "2"));
        // Records are stacked with the top first: the constructor's record, then each addRecord in
        // order.
        e.addRecord("Top", 3, "inner", "again", Collections.singletonMap("A", "3"));
        assertFalse(e.containsErrorSource("Missing"));
        assertEquals(-1, e.getErrorCodeFromSource("Missing"));
        // Lookups ignore case and stop at the first match from the top, so "top" finds code 1, not
        // the later Top with code 3; a missing source gives -1.
        assertEquals(1, e.getErrorCodeFromSource("top"));
        assertTrue(e.containsErrorCode(2));
        assertFalse(e.containsErrorCode(4));
        assertNull(e.findErrorProperty("c"));
        // "A" finds the first record's a=1 before reaching the third record's A=3.
        assertEquals("1", e.findErrorProperty("A"));
        assertEquals("2", e.findErrorProperty("b"));
        assertEquals(Arrays.asList("info top failed", "Top 1 op top failed {a=1}", "Below 2 inner below failed {b=2}",
                "Top 3 inner again {A=3}"), visits(e));
        // formatErrorRecords writes one line per record, which makes three here.
        assertEquals(3, e.formatErrorRecords().split(System.lineSeparator()).length);
        // Passing an object that is not a visitor must not throw.
        e.visit("not a visitor");
    }

    @Test
    public void converterWrapsOtherExceptionsAndPassesSqlExceptionsThrough() throws Exception {
        assertNull(SQLExceptionConverter.convert(null));
        SQLException sql = new SQLException("as is");
        // An SQLException is returned as the same object, not wrapped.
        assertSame(sql, SQLExceptionConverter.convert(sql));
        IllegalStateException boom = new IllegalStateException("boom");
        DriverException wrapped = (DriverException) SQLExceptionConverter.convert(boom);
        assertSame(boom, wrapped.getCause());
        // A wrapped exception gets one record holding its simple class name, code 0, a null
        // function, its message and no properties.
        assertEquals(Arrays.asList("info boom", "IllegalStateException 0 null boom {}"), visits(wrapped));
        DriverException bare = (DriverException) SQLExceptionConverter.convert(new NullPointerException());
        // When the exception has no message, the DriverException message starts with the full
        // class name.
        assertTrue(bare.getMessage().startsWith("java.lang.NullPointerException"));
    }

    private static List<String> visits(IDriverSQLException error) throws Exception {
        List<String> visits = new ArrayList<String>();
        // Each callback becomes one string, so a whole visit can be compared as a list.
        error.visit(new IDriverExceptionVisitor() {
            public void exceptionInfo(String info) {
                visits.add("info " + info);
            }

            public void nextRecordFromTop(String className, int code, String function, String message,
                    Map<String, String> properties) {
                visits.add(className + " " + code + " " + function + " " + message + " " + properties);
            }
        });
        return visits;
    }

}
