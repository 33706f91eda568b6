/*
 * Parses the URL into a host list and a settings table, opens a JdbcSocket, and completes the
 * connect handshake before the constructor returns, so a built object is already logged in.
 * Settings and hosts are filled before JdbcSocket receives this, and the WireProtocol is built on
 * the socket's streams before the first request. exchange is the single request and reply path,
 * and JdbcStatement sends its SQL through it on this connection's socket. Most other JDBC methods
 * throw SQLFeatureNotSupportedException.
 */
package com.galrilor.jdbcdriver;

import com.galrilor.common.HostInfo;
import com.galrilor.wirelineprotocol.messages.v4.ConnectRequest;
import com.galrilor.wirelineprotocol.messages.v4.ConnectResponse;
import com.galrilor.wirelineprotocol.messages.v4.ErrorResponse;
import com.galrilor.wirelineprotocol.messages.v4.WarningResponse;
import org.apache.thrift.TBase;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection to the analytics platform, from a URL of the form
 * jdbc:rdp://host:port[,host:port...][/catalog][?key=value&...]. Settings come from the URL's
 * query and then from the properties.
 */
public class JdbcConnection implements Connection {

    /**
     * URL query values are stored first and props are copied over them, so a key given in both
     * places takes the props value.
     */
    private final Properties settings = new Properties();

    /**
     * One entry per comma-separated host in the URL, in URL order; it is filled before the socket
     * is opened.
     */
    private final HostInfo[] hostInfo;

    private JdbcSocket socket;

    /**
     * Built over the socket's streams; every exchange, whether from this class or from its
     * statements, writes and reads through this one object.
     */
    private WireProtocol protocol;

    private String catalog;

    JdbcConnection(String url, Properties props) throws SQLException {
        String rest = url.substring(url.indexOf("//") + 2);
        int index = rest.indexOf('?');
        if (index != -1) {
            // Pairs are split on '&' and then on the first '=' only. So x=a=b stores x as a=b, a
            // bare flag is stored as the empty string, and a repeated key keeps its last value.
            for (String parameter : rest.substring(index + 1).split("&")) {
                String[] pair = parameter.split("=", 2);
                settings.setProperty(pair[0], pair.length > 1 ? pair[1] : "");
            }
            // The query is cut off before hosts and path are read, so a '/' inside a query value
            // is never taken as the path separator.
            rest = rest.substring(0, index);
        }
        // putAll copies only the entries held directly in props, not its defaults table, and it
        // needs props to be non-null.
        settings.putAll(props);
        index = rest.indexOf('/');
        // Hosts are the text before the first '/'; the path after it is not read here, because the
        // catalog comes from the server.
        String[] hosts = (index == -1 ? rest : rest.substring(0, index)).split(",");
        hostInfo = new HostInfo[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            // The last ':' splits host from port, so db1:4333 gives host db1 and port 4333. An
            // entry without ':', or with a non-numeric port, throws an unchecked exception before
            // any socket is opened.
            int colon = hosts[i].lastIndexOf(':');
            hostInfo[i] = new HostInfo(hosts[i].substring(0, colon),
                    Integer.parseInt(hosts[i].substring(colon + 1)));
        }
        try {
            // By this point hostInfo and settings are complete, so the getters below already
            // answer when JdbcSocket is handed this.
            socket = new JdbcSocket(this);
            protocol = new WireProtocol(socket.getInStream(), socket.getOutStream());
            // An absent user or password is sent as the empty string.
            ConnectRequest request = new ConnectRequest(settings.getProperty("user", ""),
                    settings.getProperty("password", ""));
            // The handshake's diagnostic is local, so warnings sent while connecting are not kept
            // once the constructor returns.
            catalog = ((ConnectResponse) exchange(WireProtocol.CONNECT_REQUEST, request,
                    new SQLDiagnostic(), WireProtocol.CONNECT_RESPONSE).message)
                    .getCatalog();
        } catch (IOException e) {
            // An I/O failure while opening the socket or building the protocol is reported with
            // SQLState 08001, meaning the connection could not be established.
            throw new SQLException(e.getMessage(), "08001", e);
        } catch (SQLException e) {
            // A failed handshake closes the socket before the error is rethrown, so no half-open
            // connection stays behind.
            socket.forceClose();
            throw e;
        }
    }

    /**
     * Sends a request and reads the answer: warnings go to the diagnostic, and an error is thrown
     * from it.
     */
    MessageAndTypePair exchange(int type, TBase request, SQLDiagnostic diagnostic, int expected)
            throws SQLException {
        try {
            // write flushes, so the request is on the wire before the blocking read below starts.
            protocol.write(type, request);
            MessageAndTypePair answer;
            // Each read accepts only the expected tag, a warning or an error. Any number of
            // warnings may come before the answer, and each is added to the diagnostic in arrival
            // order.
            while ((answer = protocol.read(expected, WireProtocol.WARNING_RESPONSE,
                    WireProtocol.ERROR_RESPONSE)).type == WireProtocol.WARNING_RESPONSE) {
                diagnostic.addWarning((WarningResponse) answer.message);
            }
            // An error also ends the loop, since only warnings continue it; it is added to the
            // diagnostic before checkErrors is called.
            if (answer.type == WireProtocol.ERROR_RESPONSE) {
                diagnostic.addException((ErrorResponse) answer.message);
                diagnostic.checkErrors();
            }
            return answer;
        } catch (IOException | ProtocolException e) {
            // I/O failures and unexpected message tags both surface as SQLState 08S01, a
            // communication link failure.
            throw new SQLException(e.getMessage(), "08S01", e);
        }
    }

    /**
     * For the JDBC methods that no job of the driver needs.
     */
    static SQLFeatureNotSupportedException unsupported() {
        // Returns a fresh exception on every call, so each throw carries its own stack trace.
        return new SQLFeatureNotSupportedException();
    }

    HostInfo[] getHostInfo() {
        return hostInfo;
    }

    String getBindAddress() {
        return settings.getProperty("bindAddress");
    }

    int getLoginTimeout() {
        // Defaults to 0; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(settings.getProperty("loginTimeout", "0"));
    }

    int getSocketTimeout() {
        return Integer.parseInt(settings.getProperty("socketTimeout", "0"));
    }

    boolean getTcpNoDelay() {
        // Defaults to true. parseBoolean accepts only "true", in any letter case, so a value such
        // as yes or 1 reads as false.
        return Boolean.parseBoolean(settings.getProperty("tcpNoDelay", "true"));
    }

    boolean getSocketKeepAlive() {
        return Boolean.parseBoolean(settings.getProperty("socketKeepAlive", "false"));
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Each call makes a new statement that sends its SQL through this connection's exchange,
        // so all statements share one socket.
        return new JdbcStatement(this);
    }

    @Override
    public String getCatalog() throws SQLException {
        // Fixed at connect time from the server's ConnectResponse; setCatalog is unsupported, so
        // this value never changes.
        return catalog;
    }

    @Override
    public void close() throws SQLException {
        try {
            // Delegates to the socket; an IOException becomes an SQLException with no SQLState.
            socket.close();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return !socket.isConnected();
    }

    @Override
    public Clob createClob() throws SQLException {
        return new RdpClobImpl(this, "");
    }

    @Override
    public NClob createNClob() throws SQLException {
        return new RdpNClobImpl(this);
    }

    @Override public PreparedStatement prepareStatement(String sql) throws SQLException { throw unsupported(); }
    @Override public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
    @Override public String nativeSQL(String sql) throws SQLException { throw unsupported(); }
    @Override public void setAutoCommit(boolean autoCommit) throws SQLException { throw unsupported(); }
    @Override public boolean getAutoCommit() throws SQLException { throw unsupported(); }
    @Override public void commit() throws SQLException { throw unsupported(); }
    @Override public void rollback() throws SQLException { throw unsupported(); }
    @Override public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
    @Override public void setReadOnly(boolean readOnly) throws SQLException { throw unsupported(); }
    @Override public boolean isReadOnly() throws SQLException { throw unsupported(); }
    @Override public void setCatalog(String catalog) throws SQLException { throw unsupported(); }
    @Override public void setTransactionIsolation(int level) throws SQLException { throw unsupported(); }
    @Override public int getTransactionIsolation() throws SQLException { throw unsupported(); }
    /**
     * Connection-level warnings are not offered, and the warnings from the handshake went to a
     * diagnostic that the constructor discarded.
     */
    @Override public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
    @Override public void clearWarnings() throws SQLException { throw unsupported(); }
    @Override public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
    @Override public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported(); }
    @Override public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    @Override public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    @Override public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
    @Override public int getHoldability() throws SQLException { throw unsupported(); }
    @Override public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    @Override public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
    @Override public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
    @Override public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
    @Override public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
    @Override public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    @Override public Blob createBlob() throws SQLException { throw unsupported(); }
    @Override public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    @Override public boolean isValid(int timeout) throws SQLException { throw unsupported(); }
    /**
     * These two throw SQLClientInfoException instead of unsupported(), because the interface lets
     * setClientInfo declare only that type.
     */
    @Override public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    @Override public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    @Override public String getClientInfo(String name) throws SQLException { throw unsupported(); }
    @Override public Properties getClientInfo() throws SQLException { throw unsupported(); }
    @Override public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
    @Override public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
    @Override public void setSchema(String schema) throws SQLException { throw unsupported(); }
    @Override public String getSchema() throws SQLException { throw unsupported(); }
    @Override public void abort(Executor executor) throws SQLException { throw unsupported(); }
    @Override public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
    @Override public int getNetworkTimeout() throws SQLException { throw unsupported(); }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw unsupported(); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw unsupported(); }
}
