/*
 * Implements the JDBC Driver interface by forwarding each of its seven methods to a wrapped
 * driver. Results and exceptions pass through unchanged, and no state is kept besides the
 * delegate.
 */
package de.obrario.quickhmi.servercommons;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DelegatingJdbcDriver implements Driver {

    // the driver every call is forwarded to
    private final Driver delegate;

    /**
     * The delegate is not checked, so a null one makes every later call throw
     * NullPointerException.
     */
    public DelegatingJdbcDriver(Driver delegate) {
        this.delegate = delegate;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Under the Driver contract a URL the delegate does not handle yields null, which is
        // returned as is.
        return delegate.connect(url, info);
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return delegate.getParentLogger();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return delegate.getPropertyInfo(url, info);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return delegate.acceptsURL(url);
    }

    @Override
    public int getMajorVersion() {
        return delegate.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return delegate.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return delegate.jdbcCompliant();
    }
}
