/*
 * Reads through the driver from a GraphStub that each test first fills with objects and edges,
 * then compares the output line by line. The checks span the relation tables read by Target,
 * Target IN and ID, the user, page and place objects, flattening and typing of nested JSON,
 * paging, filters on columns outside the Graph request, and error messages. All tests share one
 * stub and one connection, so each test posts under ids of its own.
 */
package cdata.jdbc.facebook;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SELECT against the stand-in Graph API: the relation tables by Target, ID and Target IN, the
 * user, page and place objects, and the rules under them (flattening, types, paging, filters,
 * metadata, errors).
 */
public class SelectTest {

    /**
     * The id the stub answers for me, which Users returns as ID.
     */
    private static final String ME = "100000000000001";
    private static GraphStub stub;
    private static Connection connection;

    @BeforeClass
    public static void start() throws Exception {
        stub = new GraphStub();
        connection = stub.connect();
    }

    @AfterClass
    public static void stop() throws Exception {
        connection.close();
        stub.close();
    }

    @Test
    public void selectReadsPostedObjects() throws Exception {
        // Each entry gives a table, the Graph edge it reads, a column, and the Graph field that
        // fills that column; for example, Photos reads the photos edge and shows caption as Name.
        String[][] tables = {
            { "Posts", "posts", "Message", "message" }, { "Comments", "comments", "Message", "message" },
            { "Events", "events", "Name", "name" }, { "Likes", "likes", "Name", "name" },
            { "Photos", "photos", "Name", "caption" }, { "Videos", "videos", "Description", "description" },
            { "Wall", "feed", "Message", "message" }, { "TaggedBy", "tagged", "Message", "message" },
            { "Ratings", "ratings", "ReviewText", "review_text" },
            { "StoryAttachments", "attachments", "Description", "description" },
            { "PostSponsorTags", "postsponsortags", "Name", "name" },
            { "PageLiveVideos", "pagelivevideos", "Title", "title" },
            { "VideoReels", "video_reels", "Title", "title" } };
        for (String[] t : tables) {
            // Two parent objects per table, so Target IN can be shown to merge rows from both.
            String a = t[0] + "-a";
            String b = t[0] + "-b";
            stub.post("/" + a, "name", a);
            stub.post("/" + b, "name", b);
            // url is what the photos edge needs besides its caption; the other edges just keep it
            String id = stub.create("/" + a + "/" + t[1], t[3], "v" + a, "url", "http://img/a");
            stub.create("/" + b + "/" + t[1], t[3], "v" + b, "url", "http://img/b");
            // Ratings and StoryAttachments are queried without ID, so they get no ID column and no
            // lookup by ID.
            boolean keyed = !asList("Ratings", "StoryAttachments").contains(t[0]);
            String select = "SELECT Target, " + t[2] + (keyed ? ", ID" : "") + " FROM " + t[0];
            // Filtering by Target alone gives exactly one row with Target echoed back; for Posts
            // the header is 'Target | Message | ID' and the row is 'Posts-a | vPosts-a | '
            // followed by the created id.
            assertEquals(t[0], asList("Target | " + t[2] + (keyed ? " | ID" : ""),
                    a + " | v" + a + (keyed ? " | " + id : "")), GraphStub.query(connection, select + " WHERE Target = ?", a));
            // IN returns the rows of both targets in the order the values are listed.
            assertEquals(t[0], asList(t[2], "v" + a, "v" + b),
                    GraphStub.query(connection, "SELECT " + t[2] + " FROM " + t[0] + " WHERE Target IN (?, ?)", a, b));
            if (keyed) {
                // The ID read returns only the row created under the first parent.
                assertEquals(t[0], asList(t[2], "v" + a),
                        GraphStub.query(connection, "SELECT " + t[2] + " FROM " + t[0] + " WHERE ID = ?", id));
            }
        }
        // Permissions reads the me/permissions edge and needs no Target.
        stub.create("/me/permissions", "permission", "email", "status", "granted");
        assertEquals(asList("PermissionName | Status", "email | granted"),
                GraphStub.query(connection, "SELECT PermissionName, Status FROM Permissions"));

        assertEquals(asList("ID | Name | FirstName", ME + " | Stub User | Stub"),
                GraphStub.query(connection, "SELECT ID, Name, FirstName FROM Users"));
        stub.post("/page-1", "name", "Page One", "followers_count", "40");
        // The page's followers_count surfaces as its Likes column.
        assertEquals(asList("Name | Likes", "Page One | 40"),
                GraphStub.query(connection, "SELECT Name, Likes FROM Pages WHERE ID = ?", "page-1"));
        // location is JSON text, and its city field becomes LocationCity.
        stub.post("/place-1", "name", "Cafe", "location", "{\"city\":\"Oslo\"}");
        assertEquals(asList("Name | LocationCity", "Cafe | Oslo"),
                GraphStub.query(connection, "SELECT Name, LocationCity FROM Places WHERE ID = ?", "place-1"));

        stub.post("/friend", "name", "Friend");
        stub.create("/friend/tagged", "message", "tagged post");
        stub.create("/friend/locations", "message", "location post");
        // friend has a tagged edge and a locations edge: TaggedUser reads only the first and
        // LocationUser only the second, with Target set to friend.
        assertEquals(asList("Message | Target", "tagged post | friend"),
                GraphStub.query(connection, "SELECT Message, Target FROM Posts WHERE TaggedUser = ?", "friend"));
        assertEquals(asList("Message", "location post"),
                GraphStub.query(connection, "SELECT Message FROM Posts WHERE LocationUser = ?", "friend"));
    }

    @Test
    public void rowsAreFlattenedAndTyped() throws Exception {
        stub.post("/flat", "name", "Flat");
        // from, place and shares are JSON objects, so their nested fields are read as flattened
        // columns; FromPicture comes from two levels down.
        String post = stub.create("/flat/feed", "message", "hello", "created_time", "2024-05-06T07:08:09+0000",
                "from", "{\"id\":\"u9\",\"name\":\"Ann\",\"picture\":{\"data\":{\"url\":\"http://p/a.jpg\"}}}",
                "place", "{\"id\":\"p1\",\"name\":\"Cafe\"}", "shares", "{\"count\":4}");
        // Two comments on the post, so CommentsCount is 2 and CommentsData is a JSON array holding
        // both.
        String comment = stub.create("/" + post + "/comments", "message", "first", "can_remove", "true", "like_count", "3");
        stub.create("/" + post + "/comments", "message", "second");
        try (PreparedStatement statement = connection.prepareStatement("SELECT CommentsCount, FromName, FromId, FromPicture,"
                + " PlaceName, SharesCount, CreatedTime, CommentsData FROM Posts WHERE Target = ? AND CreatedTime > ?")) {
            // Parameter types come from the columns they are compared with, before any value is
            // set.
            assertEquals(Types.VARCHAR, statement.getParameterMetaData().getParameterType(1));
            assertEquals(Types.TIMESTAMP, statement.getParameterMetaData().getParameterType(2));
            statement.setString(1, "flat");
            // This time is earlier than the post's created_time, so the filter keeps its one row.
            statement.setTimestamp(2, Timestamp.valueOf("2020-01-01 00:00:00"));
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                String[] names = { "CommentsCount", "FromName", "FromId", "FromPicture", "PlaceName", "SharesCount",
                    "CreatedTime", "CommentsData" };
                int[] types = { Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER,
                    Types.TIMESTAMP, Types.VARCHAR };
                // Column names and types must match the select list, in order.
                assertEquals(names.length, meta.getColumnCount());
                for (int i = 0; i < names.length; i++) {
                    assertEquals(names[i], meta.getColumnName(i + 1));
                    assertEquals(names[i], types[i], meta.getColumnType(i + 1));
                }
                assertTrue(rs.next());
                // getObject returns an Integer for an INTEGER column, so it equals the boxed
                // literal.
                assertEquals(2, rs.getObject("CommentsCount"));
                assertEquals("Ann", rs.getString("FromName"));
                assertEquals("u9", rs.getString("FromId"));
                assertEquals("http://p/a.jpg", rs.getString("FromPicture"));
                assertEquals("Cafe", rs.getString("PlaceName"));
                assertEquals(4, rs.getObject("SharesCount"));
                // The +0000 offset is read as UTC.
                assertEquals(Timestamp.from(Instant.parse("2024-05-06T07:08:09Z")), rs.getObject("CreatedTime"));
                String data = rs.getString("CommentsData");
                assertTrue(data, data.startsWith("[{") && data.contains("\"first\"") && data.contains("\"second\""));
                assertFalse(rs.next());
            }
        }
        // The stub's comment has no field for UserLikes, so it reads as null, and like_count fills
        // Likes.
        assertEquals(asList("CanRemove | UserLikes | Likes", "true | null | 3"),
                GraphStub.query(connection, "SELECT CanRemove, UserLikes, Likes FROM Comments WHERE ID = ?", comment));
        // A literal instead of a parameter shows that the BOOLEAN type and value also hold on a
        // plain Statement.
        String sql = "SELECT CanRemove FROM Comments WHERE ID = '" + comment + "'";
        try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
            assertEquals(Types.BOOLEAN, rs.getMetaData().getColumnType(1));
            assertTrue(rs.next());
            assertEquals(Boolean.TRUE, rs.getObject(1));
        }
        // An array field comes back as its JSON text, and an integer field as its digits.
        stub.create("/flat/pagelivevideos", "targeting_geo_locations_countries", "[\"US\",\"CA\"]", "targeting_age_max", "40");
        assertEquals(asList("TargetingCountries | TargetingAgeMax", "[\"US\",\"CA\"] | 40"),
                GraphStub.query(connection, "SELECT TargetingCountries, TargetingAgeMax FROM PageLiveVideos WHERE Target = ?", "flat"));
    }

    @Test
    public void pagingFiltersAndIn() throws Exception {
        stub.post("/paged", "name", "Paged");
        // nobody-posts exists but has no feed, so Target IN below adds no rows for it.
        stub.post("/nobody-posts", "name", "Empty");
        String post = stub.create("/paged/feed", "message", "many comments");
        List<String> expected = new ArrayList<String>();
        expected.add("ID");
        // Every third comment (c0, c3 and so on up to c27) is from Bob, ten in all, and the other
        // twenty are from Cy.
        for (int i = 0; i < 30; i++) {
            String from = i % 3 == 0 ? "{\"id\":\"u2\",\"name\":\"Bob\"}" : "{\"id\":\"u3\",\"name\":\"Cy\"}";
            expected.add(stub.create("/" + post + "/comments", "message", "c" + i, "from", from));
        }
        // All 30 IDs come back in creation order, however many pages the stub splits them into.
        assertEquals(expected, GraphStub.query(connection, "SELECT ID FROM Comments WHERE Target = ?", post));
        assertEquals(asList("Message", "c0", "c3", "c6", "c9", "c12", "c15", "c18", "c21", "c24", "c27"),
                GraphStub.query(connection, "SELECT Message FROM Comments WHERE Target = ? AND FromName = ?",
                        post, "Bob"));
        // The header plus the twenty comments from Cy.
        assertEquals(21, GraphStub.query(connection,
                "SELECT ID FROM Comments WHERE Target = ? AND FromName <> 'Bob'", post).size());
        // A time an hour ahead matches no comment, leaving only the header.
        assertEquals(1, GraphStub.query(connection, "SELECT ID FROM Comments WHERE Target = ? AND CreatedTime > ?",
                post, Timestamp.from(Instant.now().plusSeconds(3600))).size());
        // The post appears once, and nobody-posts contributes nothing.
        assertEquals(asList("Message", "many comments"),
                GraphStub.query(connection, "SELECT Message FROM Posts WHERE Target IN (?, ?)", "paged", "nobody-posts"));
        // IN on a column the Graph does not filter: each row once, though the script runs per value
        assertEquals("header and the 10 comments of Bob", 11, GraphStub.query(connection,
                "SELECT ID FROM Comments WHERE Target = ? AND FromName IN ('Bob', 'Nobody')", post).size());
    }

    @Test
    public void errorsNameTheirCause() throws Exception {
        // Each case pairs a statement with text its error must contain: no Target on a relation
        // table, an unknown table, an unknown column in the select list or in WHERE, and a Target
        // the stub does not have.
        String[][] cases = {
            { "SELECT * FROM Comments", "Target is required" },
            { "SELECT * FROM Nope WHERE Target = 'me'", "Nope" },
            { "SELECT Bogus FROM Posts WHERE Target = 'me'", "Bogus" },
            { "SELECT ID FROM Posts WHERE Bogus = 'x'", "Bogus" },
            { "SELECT ID FROM Posts WHERE Target = 'missing-id'", "Object with ID 'missing-id' does not exist" } };
        for (String[] c : cases) {
            assertError(connection, c[0], c[1]);
        }
        // A connection whose token the stub rejects fails on its first read.
        try (Connection wrong = DriverManager.getConnection(stub.jdbcUrl("wrong-token"))) {
            assertError(wrong, "SELECT ID FROM Users", "Invalid OAuth access token.");
        }
    }

    /**
     * String.valueOf turns a null message into the text null, so the contains check fails instead
     * of throwing.
     */
    private static void assertError(Connection on, String sql, String message) {
        try {
            GraphStub.query(on, sql);
            fail("no error: " + sql);
        } catch (SQLException e) {
            assertTrue(sql + ": " + e.getMessage(), String.valueOf(e.getMessage()).contains(message));
        }
    }

}
