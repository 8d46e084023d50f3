/*
 * Hands out pooled connections for a JDBC connection pool, each wrapping a new physical
 * FacebookConnection built from this data source's URL and Properties. The URL may come from the
 * constructor or from setURL, and it is checked only when a pooled connection is requested. Every
 * connection made shares the one Properties object, and because parseURL copies it, the URL's
 * pairs never change it.
 */
package cdata.jdbc.facebook;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Hands out pooled connections, each over a new FacebookConnection from this data source's URL
 * and properties.
 */
public class FacebookConnectionPoolDataSource implements ConnectionPoolDataSource {

    private String url;
    /**
     * Never null: the constructors replace a null argument with empty Properties, so parseURL
     * always has a base to copy.
     */
    private final Properties info;
    private PrintWriter logWriter;
    private int loginTimeout;

    public FacebookConnectionPoolDataSource() {
        this(null, null);
    }

    public FacebookConnectionPoolDataSource(String url, Properties info) {
        this.url = url;
        this.info = null == info ? new Properties() : info;
    }

    /**
     * The jdbc:facebook:Name=Value;... URL of the connections.
     */
    public void setURL(String url) {
        this.url = url;
    }

    public String getURL() {
        return this.url;
    }

    @Override
    public PooledConnection getPooledConnection() throws SQLException {
        // Checking here rather than in setURL lets a bean-style caller set the URL after using the
        // no-argument constructor.
        if (null == this.url) {
            throw new SQLException("URL is not set.");
        }
        // Each call opens a new physical connection; nothing is cached between calls.
        return new FacebookPooledConnection(new FacebookConnection(this.url, this.info));
    }

    /**
     * The driver signs in with an AccessToken, so user and password are not used.
     */
    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        return getPooledConnection();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return this.logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        this.logWriter = out;
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        this.loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return this.loginTimeout;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger is not supported.");
    }

}
