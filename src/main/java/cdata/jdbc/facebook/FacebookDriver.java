/*
 * Lets DriverManager recognise jdbc:facebook: URLs and open a FacebookConnection for each one.
 * Loading the class registers a single instance of the driver. parseURL, which FacebookConnection
 * also uses, turns the URL's semicolon-separated Name=Value pairs into Properties, and
 * getPropertyInfo reports six known settings taken from the same merge.
 */
package cdata.jdbc.facebook;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for URLs of the form jdbc:facebook:Name=Value;Name=Value.
 */
public class FacebookDriver implements Driver {

    private static final String PREFIX = "jdbc:facebook:";

    static {
        try {
            // Registration runs once, when the class is initialised; a failure becomes
            // ExceptionInInitializerError, so the class fails to load.
            DriverManager.registerDriver(new FacebookDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null instead of throwing tells DriverManager to try the next driver for
            // any other URL.
            return null;
        }
        return new FacebookConnection(url, info);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // The prefix match ignores case, so JDBC:FACEBOOK: is accepted as well.
        return null != url && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /**
     * The given properties with the URL's Name=Value pairs over them.
     */
    static Properties parseURL(String url, Properties info) throws SQLException {
        Properties properties = new Properties();
        if (null != info) {
            properties.putAll(info);
        }
        if (null == url || !url.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            throw new SQLException("Not a jdbc:facebook: URL: " + url);
        }
        // For example, jdbc:facebook:AccessToken=x; GraphURL = g ;; gives AccessToken=x and
        // GraphURL=g, with each name and value trimmed and empty pieces skipped. A value cannot
        // contain ';' because the split happens first, but it may contain '=' because only the
        // first '=' divides name from value.
        for (String pair : url.substring(PREFIX.length()).split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                String name = pair.substring(0, equals).trim();
                // Removing every key equal to the name, ignoring case, lets the URL's spelling
                // replace an entry such as accesstoken passed in info, instead of both keys
                // sitting side by side.
                properties.keySet().removeIf(key -> name.equalsIgnoreCase(String.valueOf(key)));
                properties.setProperty(name, pair.substring(equals + 1).trim());
            } else if (!pair.trim().isEmpty()) {
                // A piece such as =v (empty name) or Name (no '=') is rejected.
                throw new SQLException("Expected Name=Value in the URL, found: " + pair);
            }
        }
        return properties;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        String[] names = { "AccessToken", "GraphURL", "OAuthClientId", "OAuthClientSecret", "CallbackURL", "Location" };
        // Throws for a non-facebook URL; a name set in neither place gets a null value.
        Properties properties = parseURL(url, info);
        DriverPropertyInfo[] result = new DriverPropertyInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = new DriverPropertyInfo(names[i], properties.getProperty(names[i]));
        }
        return result;
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("No logger.");
    }

}
