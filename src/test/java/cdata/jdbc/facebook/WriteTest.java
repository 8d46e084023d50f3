/*
 * Writes through the driver into a GraphStub and reads the results back, both with SELECT and with
 * a direct HTTP GET against the stub. write runs one statement, requires an update count of one,
 * and returns the single generated ID, which later statements and selects use as their key. One
 * stub and one connection serve all tests, and page1 is posted first as a target for writes.
 */
package cdata.jdbc.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * INSERT, UPDATE and DELETE on Posts, Comments and Likes against the stand-in Graph API.
 */
public class WriteTest {

    private static GraphStub stub;
    private static Connection connection;

    @BeforeClass
    public static void start() throws Exception {
        stub = new GraphStub();
        connection = stub.connect();
        // page1 must exist before any post targets it.
        stub.post("/page1", "name", "Page One");
    }

    @AfterClass
    public static void stop() throws Exception {
        connection.close();
        stub.close();
    }

    /** Runs sql as examples/RunSql.java does; expects one row written and returns its generated ID. */
    private static String write(String sql, String... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            // execute returns false when the statement produced an update count rather than a
            // result set.
            assertFalse(sql, statement.execute());
            assertEquals(sql, 1, statement.getUpdateCount());
            // The generated-keys result must hold exactly one row with an ID column.
            try (ResultSet keys = statement.getGeneratedKeys()) {
                assertTrue(sql, keys.next());
                String id = keys.getString("ID");
                assertFalse(sql, keys.next());
                return id;
            }
        }
    }

    private static List<String> rows(String sql, Object... values) throws SQLException {
        return GraphStub.query(connection, sql, values);
    }

    @Test
    public void postsCommentsAndLikesAreWrittenThroughTheDriver() throws Exception {
        String post = write("INSERT INTO Posts (Target, Message) VALUES (?, ?)", "page1", "Hello page");
        assertEquals(Arrays.asList("ID | Message", post + " | Hello page"),
                rows("SELECT ID, Message FROM Posts WHERE ID = ?", post));
        assertTrue(rows("SELECT ID FROM Posts WHERE Target = ?", "page1").contains(post));

        // With no Target, the post lands on the feed of me.
        String mine = write("INSERT INTO Posts (Message) VALUES (?)", "On my wall");
        assertTrue(rows("SELECT ID, Message FROM Posts WHERE Target = 'me'").contains(mine + " | On my wall"));

        String comment = write("INSERT INTO Comments (Target, Message) VALUES (?, ?)", post, "First");
        // UPDATE returns the ID it changed as its generated key.
        assertEquals(comment, write("UPDATE Comments SET Message = ? WHERE ID = ?", "Edited", comment));
        assertEquals(Arrays.asList("ID | Message", comment + " | Edited"),
                rows("SELECT ID, Message FROM Comments WHERE Target = ?", post));

        // A like takes only a Target and gets an ID of its own.
        String like = write("INSERT INTO Likes (Target) VALUES (?)", post);
        assertEquals(Arrays.asList("ID", like), rows("SELECT ID FROM Likes WHERE Target = ?", post));

        assertEquals(post, write("DELETE FROM Posts WHERE ID = ?", post));
        // After DELETE, a read by the post's ID returns just the header.
        assertEquals(Arrays.asList("ID"), rows("SELECT ID FROM Posts WHERE ID = ?", post));
        assertFalse(rows("SELECT ID FROM Posts WHERE Target = ?", "page1").contains(post));
    }

    @Test
    public void valuesGoUnderTheirGraphParameterNames() throws Exception {
        // select name when plain (place), else internal name (attachment_url), else name (link),
        // all in lower case; Target and non-insertable/non-updateable columns are not sent
        String post = write("INSERT INTO Posts (Target, Message, Link, PlaceId) VALUES ('page1', 'm', 'http://x', '42')");
        write("UPDATE Posts SET Message = 'm2', Picture = 'p.png' WHERE ID = ?", post);
        String comment = write("INSERT INTO Comments (Target, Message, AttachmentUrl) VALUES (?, 'c', 'http://i')", post);
        // graph reads the stored object straight from the stub, showing the parameter names the
        // driver sent.
        JSONObject stored = graph(post);
        assertEquals("m2", stored.getString("message"));
        assertEquals("http://x", stored.getString("link"));
        // PlaceId is sent as place, and optString gives text whatever JSON type the stub stored.
        assertEquals("42", stored.optString("place"));
        assertFalse(stored.toString(), stored.has("target") || stored.has("Target") || stored.has("picture"));
        assertEquals("http://i", graph(comment).getString("attachment_url"));
    }

    @Test
    public void writesThatCannotRunFailWithTheReason() throws Exception {
        // An empty ID counts as missing, just like no WHERE at all, and Events accepts no INSERT.
        String[][] cases = {
            { "INSERT INTO Comments (Message) VALUES ('x')", "Target is required" },
            { "UPDATE Comments SET Message = 'x'", "ID is required" },
            { "UPDATE Posts SET Message = 'x' WHERE ID = ''", "ID is required" },
            { "DELETE FROM Posts", "ID is required" },
            { "INSERT INTO Events (Name) VALUES ('x')", "does not support INSERT" },
        };
        for (String[] c : cases) {
            try (PreparedStatement statement = connection.prepareStatement(c[0])) {
                statement.executeUpdate();
                fail(c[0] + " ran");
            } catch (SQLException e) {
                assertTrue(c[0] + ": " + e.getMessage(), String.valueOf(e.getMessage()).contains(c[1]));
            }
        }
    }

    /**
     * Fetches an object by id with the stub's token over plain HTTP, outside the driver, and
     * parses the body as JSON.
     */
    private static JSONObject graph(String id) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(stub.url + "/" + id + "?access_token=" + GraphStub.TOKEN)).build();
        return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

}
