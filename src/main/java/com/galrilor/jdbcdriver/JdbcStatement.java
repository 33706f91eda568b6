/*
 * Runs one SQL string per execute call through the owning connection's exchange, using this
 * statement's own diagnostic for warnings and errors. execute first resets the previous outcome.
 * It then either stores an update count or copies every returned row into an in-memory
 * CachedRowSet whose columns are all VARCHAR. executeQuery, executeUpdate and the getters only
 * read the fields that execute left behind.
 */
package com.galrilor.jdbcdriver;

import static com.galrilor.jdbcdriver.JdbcConnection.unsupported;

import com.galrilor.wirelineprotocol.messages.v4.Cell;
import com.galrilor.wirelineprotocol.messages.v4.ExecuteRequest;
import com.galrilor.wirelineprotocol.messages.v4.ExecuteResponse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * Sends SQL to the analytics platform. Rows come back as a CachedRowSet of text columns.
 */
class JdbcStatement implements Statement {

    private final JdbcConnection connection;

    /**
     * Cleared at the start of every execute, so getWarnings reports only the most recent call.
     */
    private final SQLDiagnostic diagnostic = new SQLDiagnostic();

    /**
     * null until a query succeeds, and null again after any execute that yields an update count.
     */
    private ResultSet resultSet;

    /**
     * -1 means there is no update count, which is the JDBC convention when a result set or no
     * result was produced.
     */
    private int updateCount = -1;

    /**
     * Written by close and read by isClosed.
     */
    private boolean closed;

    JdbcStatement(JdbcConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // The old outcome is reset before sending, so if exchange throws, getResultSet and
        // getUpdateCount report nothing rather than the previous call's result.
        diagnostic.clearAll();
        resultSet = null;
        updateCount = -1;
        ExecuteResponse response = (ExecuteResponse) connection.exchange(
                WireProtocol.EXECUTE_REQUEST, new ExecuteRequest(sql), diagnostic,
                WireProtocol.EXECUTE_RESPONSE).message;
        // A response without column names is an update; the cast keeps the low 32 bits of the long
        // count.
        if (!response.isSetColumnNames()) {
            updateCount = (int) response.getUpdateCount();
            return false;
        }
        // Each call creates a new default factory and rowset, so earlier result sets stay separate
        // objects.
        CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
        RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
        metaData.setColumnCount(response.getColumnNamesSize());
        // Rowset columns are 1-based while the name list is 0-based, hence get(i - 1). Every
        // column is typed VARCHAR, whatever the server holds.
        for (int i = 1; i <= response.getColumnNamesSize(); i++) {
            metaData.setColumnName(i, response.getColumnNames().get(i - 1));
            metaData.setColumnType(i, Types.VARCHAR);
        }
        rows.setMetaData(metaData);
        // Each row is built on the insert row and then committed. Cell i of the list lands in
        // column i + 1, so ["7", "x"] fills columns 1 and 2.
        for (List<Cell> row : response.getRows()) {
            rows.moveToInsertRow();
            for (int i = 0; i < row.size(); i++) {
                rows.updateString(i + 1, row.get(i).getValue());
            }
            rows.insertRow();
        }
        // The rowset leaves the insert row and moves before the first row, so a caller's first
        // next() lands on row 1, as a while (rs.next()) loop expects.
        rows.moveToCurrentRow();
        rows.beforeFirst();
        resultSet = rows;
        return true;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // Returns null for an update, because execute leaves resultSet unset in that case.
        execute(sql);
        return resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        execute(sql);
        // Returns -1 for a query, because execute leaves updateCount at -1 in that case.
        return updateCount;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return updateCount;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return diagnostic.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        // Clears the warnings without touching the result set or the update count.
        diagnostic.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        // Only sets the flag; the result set, diagnostic and connection are left as they are.
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    @Override public int getMaxFieldSize() throws SQLException { throw unsupported(); }
    @Override public void setMaxFieldSize(int max) throws SQLException { throw unsupported(); }
    @Override public int getMaxRows() throws SQLException { throw unsupported(); }
    @Override public void setMaxRows(int max) throws SQLException { throw unsupported(); }
    @Override public void setEscapeProcessing(boolean enable) throws SQLException { throw unsupported(); }
    @Override public int getQueryTimeout() throws SQLException { throw unsupported(); }
    @Override public void setQueryTimeout(int seconds) throws SQLException { throw unsupported(); }
    @Override public void cancel() throws SQLException { throw unsupported(); }
    @Override public void setCursorName(String name) throws SQLException { throw unsupported(); }
    @Override public boolean getMoreResults() throws SQLException { throw unsupported(); }
    @Override public void setFetchDirection(int direction) throws SQLException { throw unsupported(); }
    @Override public int getFetchDirection() throws SQLException { throw unsupported(); }
    @Override public void setFetchSize(int rows) throws SQLException { throw unsupported(); }
    @Override public int getFetchSize() throws SQLException { throw unsupported(); }
    @Override public int getResultSetConcurrency() throws SQLException { throw unsupported(); }
    @Override public int getResultSetType() throws SQLException { throw unsupported(); }
    @Override public void addBatch(String sql) throws SQLException { throw unsupported(); }
    @Override public void clearBatch() throws SQLException { throw unsupported(); }
    @Override public int[] executeBatch() throws SQLException { throw unsupported(); }
    @Override public boolean getMoreResults(int current) throws SQLException { throw unsupported(); }
    @Override public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
    @Override public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
    @Override public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    @Override public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    @Override public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
    @Override public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    @Override public boolean execute(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    @Override public int getResultSetHoldability() throws SQLException { throw unsupported(); }
    @Override public void setPoolable(boolean poolable) throws SQLException { throw unsupported(); }
    @Override public boolean isPoolable() throws SQLException { throw unsupported(); }
    @Override public void closeOnCompletion() throws SQLException { throw unsupported(); }
    @Override public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw unsupported(); }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw unsupported(); }
}
