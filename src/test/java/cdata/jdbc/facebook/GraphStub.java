/*
 * Runs a Graph API server from stubs/GraphApiStub.java in a child JVM for the integration tests,
 * seeds it over HTTP, and reads query results back as text. The constructor blocks until the child
 * reports its port. jdbcUrl and connect point the driver at that server through GraphURL, and post
 * and create add objects to it. query and lines flatten a ResultSet into ' | '-joined lines that
 * the tests compare whole. close must be called to end the child process.
 */
package cdata.jdbc.facebook;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Test helper: starts stubs/GraphApiStub.java on a free port as the README does, posts objects to
 * it, and runs SQL through the driver against it.
 */
public class GraphStub implements AutoCloseable {

    public static final String TOKEN = "test-token";
    public static final String APP_ID = "app-1";
    public static final String APP_SECRET = "secret-1";

    private final Process process;
    private final HttpClient http = HttpClient.newHttpClient();
    public final String url;

    public GraphStub() throws Exception {
        int port;
        // Binding port 0 and then closing the socket obtains a free port number from the OS, which
        // the child then binds.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the single source file directly; its path is relative to the
        // working directory, so the tests must run from the directory that holds stubs/.
        this.process = new ProcessBuilder(java, "stubs/GraphApiStub.java", String.valueOf(port), TOKEN, APP_ID, APP_SECRET)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8));
        // readLine blocks until the child prints its first line or closes its output.
        String line = out.readLine();
        if (null == line || !line.equals("listening on " + port)) {
            this.process.destroyForcibly();
            throw new IllegalStateException("The stand-in did not start: " + line);
        }
        this.url = "http://localhost:" + port;
    }

    public String jdbcUrl() {
        return jdbcUrl(TOKEN);
    }

    public String jdbcUrl(String token) {
        return "jdbc:facebook:AccessToken=" + token + ";GraphURL=" + this.url;
    }

    public Connection connect() throws SQLException {
        return DriverManager.getConnection(jdbcUrl());
    }

    /**
     * POSTs form fields (name, value, name, value...) to a Graph path and returns the JSON answer.
     */
    public JSONObject post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder("access_token=" + TOKEN);
        // Fields follow access_token in name/value pairs; only values are URL-encoded, and an odd
        // trailing field is ignored because i + 1 must stay in range. For example, post("/p",
        // "name", "a b") sends access_token=...&name=a+b.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(this.url + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        // The body is parsed as JSON whatever the HTTP status, so an answer that is not JSON
        // throws JSONException.
        return new JSONObject(this.http.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Creates a child under an edge and returns its id.
     */
    public String create(String path, String... fields) throws Exception {
        // getString throws JSONException if the answer has no id.
        return post(path, fields).getString("id");
    }

    /**
     * Prepares sql on the connection, binds values in order and returns the rows as text, the first
     * line holding the column labels.
     */
    public static List<String> query(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return lines(rs);
            }
        }
    }

    public static List<String> lines(ResultSet rs) throws SQLException {
        List<String> lines = new ArrayList<String>();
        List<String> line = new ArrayList<String>();
        int count = rs.getMetaData().getColumnCount();
        for (int i = 1; i <= count; i++) {
            line.add(rs.getMetaData().getColumnLabel(i));
        }
        lines.add(String.join(" | ", line));
        while (rs.next()) {
            line.clear();
            for (int i = 1; i <= count; i++) {
                // String.valueOf turns SQL NULL into the text null, which is what the tests'
                // expected lines spell out.
                line.add(String.valueOf(rs.getObject(i)));
            }
            lines.add(String.join(" | ", line));
        }
        return lines;
    }

    @Override
    public void close() {
        // destroy asks the process to end and does not wait for it.
        this.process.destroy();
    }

}
