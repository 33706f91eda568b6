/*
 * Registers one instance with DriverManager as soon as the class loads, and hands matching URLs to
 * RdpJdbcUtils.initial; every other driver method returns a fixed answer.
 */
package com.galrilor.jdbcdriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for jdbc:rdp: URLs; it registers itself when loaded.
 */
public class Driver implements java.sql.Driver {

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            // A failed registration makes loading the class fail, so Class.forName on it throws
            // rather than leaving an unregistered driver.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Returns null for a URL of another driver, as DriverManager expects.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return RdpJdbcUtils.initial(url, info);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // Matches any non-null URL that starts with RAPIDSDB_META followed by a colon; a null URL
        // is rejected instead of throwing.
        return url != null && url.startsWith(RdpJdbcUtils.RAPIDSDB_META + ":");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        // An empty array, so no connection properties are described to tools.
        return new DriverPropertyInfo[0];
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
        throw new SQLFeatureNotSupportedException();
    }
}
