/*
 * Checks the insight views and the CreateInsightSchema procedure against a Graph server that is
 * seeded once for the whole class. start posts three objects and their insight values, some
 * numeric and some JSON objects keyed by breakdown; the tests only query them. Tests that run
 * CreateInsightSchema connect with Location set to a fresh temporary folder. The generated .rsd
 * file is written there and then queried as a table.
 */
package cdata.jdbc.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The insight views and CreateInsightSchema read insight values posted to the stand-in.
 */
public class InsightsTest {

    /**
     * Shared by all tests; started in start and ended in stop.
     */
    private static GraphStub stub;

    /**
     * A new folder for each test, so a schema file generated in one test is not seen by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        stub = new GraphStub();
        for (String id : new String[] { "page1", "video1", "ig1" }) {
            stub.post("/" + id, "name", id);
        }
        for (int day = 1; day <= 3; day++) {
            // Daily page views of 10, 20 and 30 for days 1 to 3 at noon; the weekly 99 below
            // shares the metric name, so the Period filter decides which rows appear.
            insight("page1", "page_views_total", "day", "2024-01-0" + day + "T12:00:00", String.valueOf(10 * day));
        }
        insight("page1", "page_views_total", "week", "2024-01-07T12:00:00", "99");
        // Object values: each key becomes one measure column of the matching view.
        insight("page1", "page_actions_post_reactions_total", "day", "2024-01-01", "{\"like\":5,\"haha\":2}");
        insight("page1", "page_tab_views_login_top", "day", "2024-01-01", "{\"profile_about\":4,\"photos\":1}");
        insight("video1", "total_video_reactions_by_type_total", "lifetime", "2024-01-01", "{\"like\":3,\"anger\":1}");
        insight("video1", "total_video_views", "lifetime", "2024-01-01", "77");
        insight("ig1", "reach", "day", "2024-01-01", "6");
        // Posted directly because insight() sends no description field.
        stub.post("/ig1/insights", "name", "impressions", "period", "day", "end_time", "2024-01-01", "value", "8",
                "description", "Times seen");
    }

    private static void insight(String id, String name, String period, String end, String value) throws Exception {
        stub.post("/" + id + "/insights", "name", name, "period", period, "end_time", end, "value", value);
    }

    @AfterClass
    public static void stop() {
        stub.close();
    }

    /** A noon UTC end time as the driver shows a datetime column in this JVM's time zone. */
    private static String noon(int day) {
        // Instant.parse reads the text as UTC and Timestamp.toString prints it in the JVM's zone,
        // so the expected text follows the machine running the test; in a UTC JVM the time part is
        // 12:00:00.0.
        return Timestamp.from(Instant.parse("2024-01-0" + day + "T12:00:00Z")).toString();
    }

    private Connection connectWithLocation() throws SQLException {
        // Location tells the driver where CreateInsightSchema writes its schema file, and the
        // table of that name is then read from there.
        return DriverManager.getConnection(stub.jdbcUrl() + ";Location=" + this.folder.getRoot());
    }

    @Test
    public void pageInsightsAndTheirGeneratedSchemaReturnOneRowPerValue() throws Exception {
        try (Connection connection = connectWithLocation()) {
            // The view filters on Period, so the weekly row is left out, and EndTime appears as a
            // date only.
            assertEquals(Arrays.asList("RowNumber | EndTime | Value | Target | InsightName | Period",
                    "1 | 2024-01-01 | 10 | page1 | page_views_total | day",
                    "2 | 2024-01-02 | 20 | page1 | page_views_total | day",
                    "3 | 2024-01-03 | 30 | page1 | page_views_total | day"),
                    GraphStub.query(connection, "SELECT * FROM PageAndPostInsights WHERE Target = ? AND InsightName = ? AND Period = ?",
                            "page1", "page_views_total", "day"));

            List<String> created = GraphStub.query(connection,
                    "EXEC CreateInsightSchema InsightName = 'page_views_total', Target = 'page1'");
            File file = new File(this.folder.getRoot(), "page_views_total.rsd");
            assertTrue(file.isFile());
            // The procedure reports success, the file's absolute path and 6 columns, matching the
            // six headers of the query below.
            assertEquals(Arrays.asList("Result | SchemaFile | Columns", "Success | " + file.getAbsolutePath() + " | 6"), created);
            // The generated table needs no WHERE clause and also returns the weekly row as row 4.
            // It types EndTime as a datetime, which is why the time part appears.
            assertEquals(Arrays.asList("RowNumber | EndTime | Value | Target | InsightName | Period",
                    "1 | " + noon(1) + " | 10 | page1 | page_views_total | day",
                    "2 | " + noon(2) + " | 20 | page1 | page_views_total | day",
                    "3 | " + noon(3) + " | 30 | page1 | page_views_total | day",
                    "4 | " + noon(7) + " | 99 | page1 | page_views_total | week"),
                    GraphStub.query(connection, "SELECT * FROM page_views_total"));
        }
    }

    @Test
    public void objectValuesFillMeasureColumnsByKey() throws Exception {
        try (Connection connection = connectWithLocation()) {
            // Keys are matched to columns by name: like and haha fill Like and Haha, while Wow,
            // absent from the value, is null.
            assertEquals(Arrays.asList("Like | Haha | Wow", "5 | 2 | null"), GraphStub.query(connection,
                    "SELECT Like, Haha, Wow FROM InsightsByReactionTotals WHERE Target = 'page1'"));
            // profile_about becomes ProfileAbout and photos becomes Photos, while the absent About
            // is null. The InsightName is given in upper case here yet still matches the name that
            // was posted in lower case.
            assertEquals(Arrays.asList("ProfileAbout | Photos | About", "4 | 1 | null"), GraphStub.query(connection,
                    "SELECT ProfileAbout, Photos, About FROM InsightsByTabType"
                            + " WHERE Target = 'page1' AND InsightName = 'PAGE_TAB_VIEWS_LOGIN_TOP' AND Period = 'day'"));

            // The schema generated for the tab metric exposes the same key columns as the view.
            GraphStub.query(connection, "EXEC CreateInsightSchema InsightName = 'page_tab_views_login_top', Target = 'page1'");
            assertEquals(Arrays.asList("ProfileAbout | Photos", "4 | 1"),
                    GraphStub.query(connection, "SELECT ProfileAbout, Photos FROM page_tab_views_login_top"));
        }
    }

    @Test
    public void videoAndInstagramInsightsUseTheirOwnForms() throws Exception {
        // No Location is needed, since these queries run no procedure.
        try (Connection connection = stub.connect()) {
            // The video reaction view has fixed columns for six reaction types; the keys not in
            // the posted value (love, wow, haha, sorry) come back null.
            assertEquals(Arrays.asList("RowNumber | Like | Love | Wow | Haha | Sorry | Anger | Target",
                    "1 | 3 | null | null | null | null | 1 | video1"),
                    GraphStub.query(connection, "SELECT * FROM VideoInsightsByReactionType WHERE Target = 'video1'"));
            // InsightName is echoed in the case used in the WHERE clause, not in the lower case
            // that was posted.
            assertEquals(Arrays.asList("RowNumber | Value | Target | InsightName", "1 | 77 | video1 | TOTAL_VIDEO_VIEWS"),
                    GraphStub.query(connection, "SELECT * FROM SimpleVideoInsights WHERE Target = 'video1' AND InsightName = 'TOTAL_VIDEO_VIEWS'"));
            // Unlike the page view, the Instagram view carries the posted Description.
            assertEquals(Arrays.asList("RowNumber | Value | Description | InsightName | Period", "1 | 8 | Times seen | impressions | day"),
                    GraphStub.query(connection, "SELECT RowNumber, Value, Description, InsightName, Period FROM InstagramAccountInsights"
                            + " WHERE Target = 'ig1' AND InsightName = 'impressions' AND Period = 'day'"));
        }
    }

    @Test
    public void datesNarrowTheRowsAndTargetAndNameAreRequired() throws Exception {
        try (Connection connection = stub.connect()) {
            // The range from day 2 to day 5 keeps 20 and 30: day 1's 10 falls before the range,
            // and the weekly 99, ending on day 7, falls after it.
            assertEquals(Arrays.asList("Value", "20", "30"), GraphStub.query(connection,
                    "SELECT Value FROM PageAndPostInsights WHERE Target = 'page1' AND InsightName = 'page_views_total'"
                            + " AND FromDateTime >= '2024-01-02' AND ToDateTime <= '2024-01-05'"));
            String[][] cases = {
                { "SELECT * FROM PageAndPostInsights WHERE InsightName = 'page_views_total'", "Target" },
                { "SELECT * FROM PageAndPostInsights WHERE Target = 'page1'", "InsightName" },
            };
            for (String[] c : cases) {
                // fail throws AssertionError, not SQLException, so a query that runs without the
                // required column is not caught below.
                try {
                    GraphStub.query(connection, c[0]);
                    fail("ran without " + c[1] + ": " + c[0]);
                } catch (SQLException e) {
                    // The message must name the missing required column.
                    assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
                }
            }
        }
    }

}
