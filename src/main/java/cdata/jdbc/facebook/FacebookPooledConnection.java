/*
 * Wraps one physical JDBC connection as a javax.sql.PooledConnection for a connection pool.
 * getConnection creates a PooledConnectionWrapper around the physical connection on first use,
 * passing it this object, and returns that same wrapper until close. Listeners sit in a Vector
 * that every access locks on, and fireConnectionEvent delivers closed or error events to them.
 * close shuts the wrapper, then the physical connection, nulls both and drops all listeners, after
 * which getConnection fires an error event and throws.
 */
package cdata.jdbc.facebook;

import DalleFen.PooledConnectionWrapper;
import DalleFen.SQLExceptionConverter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class FacebookPooledConnection implements PooledConnection {

    /**
     * Each add, remove, clear and event walk locks on this Vector itself, not on the pooled
     * connection.
     */
    private final Vector<ConnectionEventListener> listeners;

    /**
     * Null only after close, and getConnection treats that null as the closed state.
     */
    private Connection physicalConnection;
    /**
     * Null until the first getConnection and again after close.
     */
    private Connection connection;

    FacebookPooledConnection(Connection physicalConnection) throws SQLException {
        this.listeners = new Vector<ConnectionEventListener>();
        this.physicalConnection = physicalConnection;
        this.connection = null;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // A missing physical connection (after close) raises an error event, then the error.
        if (null == this.physicalConnection) {
            // 2 = connection error occurred
            fireConnectionEvent(2, new Exception("Invalid physical connection."));
            throw new SQLException("Invalid physical connection.");
        }
        // Repeated calls hand back the same wrapper, and because close also nulls the physical
        // connection, this instance never builds a second wrapper.
        if (null == this.connection) {
            this.connection = new PooledConnectionWrapper(this.physicalConnection, this);
        }
        return connection;
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void close() throws SQLException {
        synchronized (this) {
            // The wrapper is closed before the physical connection it wraps.
            if (null != this.connection) {
                this.connection.close();
                this.connection = null;
            }
            if (null != this.physicalConnection) {
                this.physicalConnection.close();
                this.physicalConnection = null;
            }
        }
        // Listeners are dropped after closing, so the error event that getConnection fires later
        // reaches only listeners added after close.
        synchronized (this.listeners) {
            this.listeners.clear();
        }
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Notifies the registered listeners; eventType 1 means closed, 2 means error occurred.
     */
    public void fireConnectionEvent(int eventType, Exception ex) {
        // The listeners are walked over a copy, so one that removes itself while handling the
        // event does not make the next one be skipped.
        synchronized (this.listeners) {
            ConnectionEventListener[] snapshot = this.listeners.toArray(new ConnectionEventListener[0]);
            for (int i = 0; i < snapshot.length; i++) {
                ConnectionEventListener listener = snapshot[i];
                if (null != listener) {
                    // Each listener gets its own event carrying the exception converted by
                    // SQLExceptionConverter; any eventType other than 1 or 2 notifies nobody, as
                    // the switch has no default.
                    ConnectionEvent event = new ConnectionEvent(this, SQLExceptionConverter.convert(ex));
                    switch (eventType) {
                        case 1:
                            listener.connectionClosed(event);
                            break;
                        case 2:
                            listener.connectionErrorOccurred(event);
                            break;
                    }
                }
            }
        }
    }
}
