/*
 * Runs stored procedures and system tables through the JDBC driver against a GraphStub that is
 * started once for the class. The procedures covered are photo upload, the OAuth
 * authorization-URL, token and refresh procedures, sys_connect, sys_indexes, metadata-cache
 * clearing, and the licence procedures that must be refused. Most statements go over one shared
 * connection, opened in start with the stub's app id, secret and callback, and pass through run.
 * run returns a header line followed by one ' | '-joined line per row, which row and query then
 * pick apart. Each issued token is proved by opening a fresh connection with it and reading Users,
 * and failures are matched by message text in assertFails.
 */
package cdata.jdbc.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import DalleFen.DriverConnection;
import DalleFen.DriverException;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Stored procedures and system tables against the stand-in: UploadPhoto, the OAuth procedures,
 * sys_connect, sys_indexes, the metadata cache and the refused licence procedures.
 */
public class ProcedureTest {

    /**
     * Given as CallbackURL on the shared connection; oauthUsesConnectionPropertiesAndTokenRefresh
     * expects it back as redirect_uri when the procedure is called with no CallbackUrl input.
     */
    private static final String CALLBACK = "http://localhost/callback";
    /**
     * Shared by all tests of the class, so objects that one test posts to the stub stay visible to
     * the others.
     */
    private static GraphStub stub;
    private static Connection connection;

    /**
     * Gives each test a new directory, removed afterwards, for the photo file, the licence path
     * and the Location folder of scripts.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        stub = new GraphStub();
        // page1 has to exist before any upload targets it, because an upload to an object the stub
        // does not have fails with 'does not exist'.
        stub.post("/page1", "name", "Page One");
        // The client id and secret are what the token procedures send; the wrongApp connection
        // below shows that a wrong secret is rejected.
        connection = DriverManager.getConnection(stub.jdbcUrl() + ";OAuthClientId=" + GraphStub.APP_ID
                + ";OAuthClientSecret=" + GraphStub.APP_SECRET + ";CallbackURL=" + CALLBACK);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The connection is closed before the stub it talks to.
        connection.close();
        stub.close();
    }

    @Test
    public void proceduresAndSystemTablesRunAgainstTheStandIn() throws Exception {
        File photo = this.folder.newFile("cat.png");
        // Three bytes are enough to give FileSource a readable file; the content is never
        // inspected.
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        // Three upload forms: a local file, a URL whose parameter is written with an @ prefix, and
        // a URL with Publish false. The first value of each result row is the photo ID, and the
        // second is compared with the text null.
        String[] file = row(run("EXEC UploadPhoto Target = ?, FileSource = ?, Caption = ?", "page1", photo.getPath(), "A cat"));
        String[] link = row(run("EXEC UploadPhoto @Target = ?, URL = ?", "page1", "http://example.com/dog.jpg"));
        String[] draft = row(run("EXECUTE UploadPhoto Target = ?, URL = ?, Publish = ?", "page1", "http://example.com/d.jpg", "false"));
        assertNotEquals("null", file[1]);
        assertNotEquals("null", link[1]);
        // Publish = false gives null in the second column, while both published uploads give a
        // value.
        assertEquals("null", draft[1]);
        List<String> photos = run("SELECT ID, Name FROM Photos WHERE Target = ?", "page1");
        // Only the file upload had a Caption, so only it reads back with a Name; containsAll
        // allows for more photos left by other tests.
        assertTrue(photos.toString(), photos.containsAll(Arrays.asList(file[0] + " | A cat", link[0] + " | null", draft[0] + " | null")));

        // The values hold ?, &, a space and a comma, so the equality below proves that each is
        // encoded on the way out and decoded back by query to the same text.
        String[] given = { "http://localhost/back?x=1", "user_photos,read_insights", "s 1&2" };
        // The (Object[]) cast passes the array as the varargs list itself, giving three parameters
        // rather than one.
        Map<String, String> query = query(row(run("EXEC GetOAuthAuthorizationURL CallbackUrl = ?, Scope = ?, State = ?", (Object[]) given))[0]);
        assertEquals(Arrays.asList(GraphStub.APP_ID, given[0], given[1], given[2]),
                Arrays.asList(query.get("client_id"), query.get("redirect_uri"), query.get("scope"), query.get("state")));

        List<String> issued = run("EXEC GetOAuthAccessToken Verifier = ?", "code-1");
        // The header fixes the column order that row then reads: access token, refresh token,
        // expiry.
        assertEquals("OAuthAccessToken | OAuthRefreshToken | ExpiresIn", issued.get(0));
        String token = row(issued)[0];
        // The stub hands back the same value as both access and refresh token.
        assertEquals(token, row(issued)[1]);
        assertUserReads(token);
        // A refresh must issue a token different from the one given, and the new token must still
        // read Users.
        String refreshed = row(run("EXEC RefreshOAuthAccessToken OAuthRefreshToken = ?", token))[0];
        assertNotEquals(token, refreshed);
        assertUserReads(refreshed);

        // sys_connect succeeds on a valid token and fails with the stub's invalid-token message on
        // a connection holding bad-token.
        run("SELECT * FROM sys_connect");
        try (Connection bad = DriverManager.getConnection(stub.jdbcUrl("bad-token"))) {
            assertFails(bad, "Invalid OAuth access token", "SELECT * FROM sys_connect");
        }
        // Comments has exactly one index row: its ID column, marked primary.
        assertEquals(Arrays.asList("TableName | ColumnName | IsPrimary", "Comments | ID | true"),
                run("SELECT TableName, ColumnName, IsPrimary FROM sys_indexes WHERE TableName = ?", "Comments"));

        // Only the type of result set is checked here; the effect of clearing the cache is tested
        // in indexesAndMetadataCache.
        try (ResultSet rs = connection.createStatement().executeQuery("EXEC SYS_CLEARMETADATACACHE")) {
            assertTrue(rs instanceof FacebookSPResultSet);
        }
        // Never created beforehand, and each refused procedure must leave it absent.
        File licence = new File(this.folder.getRoot(), "licence.lic");
        for (String refused : new String[] { "EXEC SYS_ACTIVATELICENSE ProductKey = 'KEY-1', FileLocation = ?",
            "EXEC SYS_INSTALLTRIALLICENSE Name = 'Ann', Email = 'ann@example.com', FileLocation = ?" }) {
            try {
                run(refused, licence.getPath());
                fail(refused + " was not refused");
            } catch (DriverException e) {
                // The refusal arrives as a DriverException and is checked through its formatted
                // error records rather than its message.
                assertTrue(e.formatErrorRecords(), e.formatErrorRecords().contains("coreInstallLicense"));
            }
            assertFalse(licence.exists());
        }

        // An upload without Target fails with a message naming Target, and an unknown procedure
        // fails with Procedure not found.
        assertFails("Target", "EXEC UploadPhoto URL = ?", "http://example.com/x.jpg");
        assertFails("Procedure not found", "EXEC NoSuchProcedure");
    }

    @Test
    public void procedureInputsAndGraphErrorsAreReported() throws Exception {
        // Each case fails with text naming its cause: neither FileSource nor URL, a file path
        // echoed back, a Target the stub does not have, or a missing Verifier or
        // OAuthRefreshToken.
        assertFails("FileSource or URL", "EXEC UploadPhoto Target = ?", "page1");
        assertFails("/no/such/photo.png", "EXEC UploadPhoto Target = ?, FileSource = ?", "page1", "/no/such/photo.png");
        assertFails("'nobody' does not exist", "EXEC UploadPhoto Target = ?, URL = ?", "nobody", "http://example.com/x.jpg");
        assertFails("Verifier", "EXEC GetOAuthAccessToken");
        assertFails("OAuthRefreshToken", "EXEC RefreshOAuthAccessToken");
        // bogus was never issued by the stub, so the refresh is rejected like a bad access token.
        assertFails("Invalid OAuth access token", "EXEC RefreshOAuthAccessToken OAuthRefreshToken = ?", "bogus");
        // A wrong client secret makes the code exchange fail with the stub's application error,
        // even with a verifier that works on the shared connection.
        try (Connection wrongApp = DriverManager.getConnection(stub.jdbcUrl() + ";OAuthClientId=" + GraphStub.APP_ID
                + ";OAuthClientSecret=wrong")) {
            assertFails(wrongApp, "Error validating application", "EXEC GetOAuthAccessToken Verifier = ?", "code-1");
        }
    }

    @Test
    public void oauthUsesConnectionPropertiesAndTokenRefresh() throws Exception {
        // With no inputs, the URL takes its redirect from the connection's CallbackURL and leaves
        // scope and state out of the query entirely.
        String url = row(run("EXEC GetOAuthAuthorizationURL"))[0];
        assertTrue(url, url.startsWith("https://www.facebook.com/dialog/oauth?"));
        Map<String, String> query = query(url);
        assertEquals(CALLBACK, query.get("redirect_uri"));
        assertFalse(url, query.containsKey("scope") || query.containsKey("state"));

        // The connection's operations object is called directly as the token refresher, with no
        // SQL; its map keys are the column names that the procedures return.
        IOAuthTokenRefresh refresher = connection.unwrap(DriverConnection.class).getOperations();
        Map<String, String> tokens = refresher.refreshToken(Map.of("OAuthRefreshToken", GraphStub.TOKEN));
        assertNotEquals(GraphStub.TOKEN, tokens.get("OAuthAccessToken"));
        assertEquals(tokens.get("OAuthAccessToken"), tokens.get("OAuthRefreshToken"));
        // ExpiresIn is compared as text against the fixed value the stub returns.
        assertEquals("5183944", tokens.get("ExpiresIn"));
        assertUserReads(tokens.get("OAuthAccessToken"));
    }

    @Test
    public void indexesAndMetadataCache() throws Exception {
        // Unfiltered sys_indexes lists at least the ID key of Comments, Posts and Photos, while an
        // unknown TableName fails with Table not found.
        List<String> all = run("SELECT TableName, ColumnName FROM sys_indexes");
        assertTrue(all.toString(), all.containsAll(Arrays.asList("Comments | ID", "Posts | ID", "Photos | ID")));
        assertFails("Table not found", "SELECT * FROM sys_indexes WHERE TableName = ?", "NoSuchTable");

        // The file is written into the Location folder, so the local connection sees it as table
        // Notes.
        File notes = new File(this.folder.getRoot(), "notes.rsd");
        try (Connection local = DriverManager.getConnection(stub.jdbcUrl() + ";Location=" + this.folder.getRoot())) {
            // Pass 0 has no clear and just reads v0; pass 1 clears only Notes and pass 2 clears
            // everything. Before each clear the old value must still come back, which proves the
            // script was cached. For example, on pass 1 the file says v1, the read before clearing
            // gives v0 and the read after gives v1.
            String[] clear = { null, "EXEC SYS_CLEARMETADATACACHE Name = 'Notes'", "EXEC SYS_CLEARMETADATACACHE" };
            for (int i = 0; i < clear.length; i++) {
                // The script is rewritten on every pass with the value v plus the pass number, so
                // each read shows which version ran.
                Files.writeString(notes.toPath(), "<rsb:script><rsb:info title=\"Notes\"><attr name=\"Text\" /></rsb:info>"
                        + "<rsb:set attr=\"Text\" value=\"v" + i + "\" /><rsb:push /></rsb:script>");
                if (null != clear[i]) {
                    assertEquals("cached", "v" + (i - 1), row(GraphStub.query(local, "SELECT Text FROM Notes"))[0]);
                    GraphStub.query(local, clear[i]);
                }
                assertEquals("v" + i, row(GraphStub.query(local, "SELECT Text FROM Notes"))[0]);
            }
        }
    }

    /**
     * Runs sql with positional values on the shared connection, returning the header line and then
     * one line per row.
     */
    private static List<String> run(String sql, Object... values) throws SQLException {
        return GraphStub.query(connection, sql, values);
    }

    /** The first row's values. */
    private static String[] row(List<String> lines) {
        // Fails the test when there is no row beyond the header.
        assertTrue(lines.toString(), lines.size() > 1);
        // The -1 limit keeps trailing empty values, so 'a | ' splits into two parts, the second of
        // them empty.
        return lines.get(1).split(" \\| ", -1);
    }

    /**
     * Maps each name in the URL's query to its decoded value, and a repeated name keeps its last
     * value. Splitting the raw query before decoding stops an encoded & inside a value, as in the
     * state s 1&2, from splitting that value. Every pair must contain =.
     */
    private static Map<String, String> query(String url) {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : URI.create(url).getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    /**
     * Opens a connection with only this token and expects exactly one user row, Stub User.
     */
    private static void assertUserReads(String token) throws SQLException {
        try (Connection user = DriverManager.getConnection(stub.jdbcUrl(token))) {
            List<String> users = GraphStub.query(user, "SELECT * FROM Users");
            assertTrue(users.toString(), users.size() == 2 && users.get(1).contains("Stub User"));
        }
    }

    /**
     * Runs the same check on the shared connection.
     */
    private static void assertFails(String expected, String sql, Object... values) {
        assertFails(connection, expected, sql, values);
    }

    /**
     * Fails the test if sql runs at all; otherwise the SQLException message must contain expected.
     * Exceptions of other types propagate.
     */
    private static void assertFails(Connection on, String expected, String sql, Object... values) {
        try {
            GraphStub.query(on, sql, values);
            fail(sql + " ran");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

}
