/*
 * Keeps the Clob text in a StringBuilder and maps JDBC's 1-based positions to StringBuilder's
 * 0-based indexes by subtracting 1.
 */
package com.galrilor.jdbcdriver;

import static com.galrilor.jdbcdriver.JdbcConnection.unsupported;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Rdp Clob implement: the text is held in memory. Positions count from 1.
 *
 */
public class RdpClobImpl implements Clob {

    private final JdbcConnection connection;

    /**
     * Becomes null after free.
     */
    private StringBuilder text;

    RdpClobImpl(JdbcConnection connection, String str) {
        this.connection = connection;
        this.text = new StringBuilder(str);
    }

    @Override
    public long length() throws SQLException {
        return text.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        // For the text hello, getSubString(2, 3) gives start 1 and end min(4, 5) = 4, so ell. A
        // length that runs past the end is cut to the text.
        int start = (int) pos - 1;
        return text.substring(start, Math.min(start + length, text.length()));
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        // The reader reads a String copy, so changes made after this call do not show through it.
        return new StringReader(text.toString());
    }

    /**
     * Returns -1 when searchstr does not occur at or after start.
     */
    @Override
    public long position(String searchstr, long start) throws SQLException {
        // For the text abcabc, position("c", 4) searches from index 3, finds 5 and returns 6.
        int index = text.indexOf(searchstr, (int) start - 1);
        return index == -1 ? -1 : index + 1;
    }

    /**
     * Overwrites from pos on, growing the text where str runs past its end.
     */
    @Override
    public int setString(long pos, String str) throws SQLException {
        int start = (int) pos - 1;
        // replace clamps its end to the text length, so hello with setString(4, "p!!") becomes
        // help!!, which is six characters.
        text.replace(start, start + str.length(), str);
        return str.length();
    }

    @Override
    public void truncate(long len) throws SQLException {
        // A shorter length cuts the text, and a longer one pads it with U+0000 characters.
        text.setLength((int) len);
    }

    @Override
    public void free() throws SQLException {
        text = null;
    }

    @Override public InputStream getAsciiStream() throws SQLException { throw unsupported(); }
    @Override public long position(Clob searchstr, long start) throws SQLException { throw unsupported(); }
    @Override public int setString(long pos, String str, int offset, int len) throws SQLException { throw unsupported(); }
    @Override public OutputStream setAsciiStream(long pos) throws SQLException { throw unsupported(); }
    @Override public Writer setCharacterStream(long pos) throws SQLException { throw unsupported(); }
    @Override public Reader getCharacterStream(long pos, long length) throws SQLException { throw unsupported(); }
}
