/*
 * Writes a script into a temporary folder, opens a connection whose Location is that folder, and
 * queries the table the script defines under the title Echo. The script sets Count to 5, fills
 * Said from the Mode input and the connection's access token, replaces Said when Mode equals X,
 * and copies a Token input into Count. It pushes rows only for GET and DELETE.
 */
package cdata.jdbc.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The script language, run through a table read from the Location folder.
 */
public class TableScriptTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Attribute and item names are matched without regard to case, as count and _input.MODE show,
     * and attribute values are accepted without quotes.
     */
    private static final String ECHO = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
            + "<rsb:info title=\"Echo\"><attr name=\"Count\" xs:type=\"int\" /><attr name=\"Said\" xs:type=\"string\" />"
            + "<attr name=\"Mode\" xs:type=\"string\" /><input name=\"Token\" /></rsb:info>"
            + "<rsb:set attr=\"count\" value=\"5\" />"
            + "<rsb:exists item=_input attr=Mode><rsb:set attr=\"_input.Said\" value=\"mode [_input.MODE] with [_connection.accesstoken]\" /></rsb:exists>"
            + "<rsb:equals attr=_input.mode value=\"X\"><rsb:set attr=Said value='was x' /></rsb:equals>"
            + "<rsb:check attr=\"Token\"><rsb:set attr=\"Count\" value=\"[Token]\" /></rsb:check>"
            + "<rsb:script method=\"GET\"><rsb:push /></rsb:script>"
            + "<rsb:script method=\"DELETE\"><rsb:push /></rsb:script></rsb:script>";

    @Test
    public void scriptStatementsRunForTheMethod() throws Exception {
        Files.writeString(new File(this.folder.getRoot(), "echo.rsd").toPath(), ECHO);
        String url = "jdbc:facebook:AccessToken=tok;Location=" + this.folder.getRoot();
        try (Connection connection = DriverManager.getConnection(url)) {
            // Table names match without regard to case, so ECHO finds the Echo script.
            assertEquals(Arrays.asList("Count | Said | Mode", "5 | mode y with tok | y"),
                    GraphStub.query(connection, "SELECT * FROM ECHO WHERE Mode = ?", "y"));
            // IN runs the script once per value, x first, and the comparison with X also matches
            // lower-case x, which replaces Said.
            assertEquals(Arrays.asList("Said | Count", "was x | 5", "mode z with tok | 5"),
                    GraphStub.query(connection, "SELECT Said, Count FROM Echo WHERE Mode IN ('x', 'z')"));
            // The Token input's value replaces the default 5 in Count.
            assertEquals(Arrays.asList("Count", "42"),
                    GraphStub.query(connection, "SELECT Count FROM Echo WHERE Token = 42"));
            // Count > 5 filters out the one row, which holds 5, leaving only the header.
            assertEquals(Arrays.asList("Mode"), GraphStub.query(connection, "SELECT Mode FROM Echo WHERE Count > 5"));
            try {
                // The script has no POST block, so INSERT is refused.
                connection.createStatement().executeUpdate("INSERT INTO Echo (Mode) VALUES ('a')");
                fail("INSERT ran on a script without POST");
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("does not support INSERT"));
            }
        }
    }

}
