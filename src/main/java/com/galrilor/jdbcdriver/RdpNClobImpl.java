/*
 * NClob type whose behavior all comes from RdpClobImpl; each constructor passes a connection and a
 * string, empty by default.
 */
package com.galrilor.jdbcdriver;

import java.sql.NClob;

/**
 * Rdp NClob implement.
 *
 */
public class RdpNClobImpl extends RdpClobImpl implements NClob {

    RdpNClobImpl(JdbcConnection connection) {
        super(connection, "");
    }

    RdpNClobImpl(JdbcConnection connection, String str) {
        super(connection, str);
    }
}
