/*
 * Stand-in for the analytics server behind jdbc:rdp: URLs, which cannot be had. It speaks the
 * driver's v4 messages and hands each session's SQL to a PostgreSQL database, logged in there
 * with the client's own user and password. One thread per client.
 *
 * Usage: RdpServer <port> <PostgreSQL JDBC URL> <user> <password>; the user and password are
 * used only to create the catalog table system.connectors if it is missing.
 */
package com.galrilor.standin;

import com.galrilor.jdbcdriver.WireProtocol;
import com.galrilor.wirelineprotocol.messages.v4.Cell;
import com.galrilor.wirelineprotocol.messages.v4.ConnectRequest;
import com.galrilor.wirelineprotocol.messages.v4.ConnectResponse;
import com.galrilor.wirelineprotocol.messages.v4.ErrorResponse;
import com.galrilor.wirelineprotocol.messages.v4.ExecuteRequest;
import com.galrilor.wirelineprotocol.messages.v4.ExecuteResponse;
import com.galrilor.wirelineprotocol.messages.v4.WarningResponse;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RdpServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
    }

    /**
     * Creates the catalog table and listens on port (0 picks a free one) in a thread of its own.
     */
    public static ServerSocket start(int port, String url, String user, String password)
            throws Exception {
        try (Connection db = DriverManager.getConnection(url, user, password);
                Statement statement = db.createStatement()) {
            statement.execute("create schema if not exists system");
            statement.execute("create table if not exists system.connectors (connector_name "
                    + "varchar primary key, connector_type varchar, connector_ddl varchar)");
        }
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> serve(client, url)).start();
                }
            } catch (Exception e) {
                // the server socket was closed
            }
        }).start();
        return server;
    }

    private static void serve(Socket client, String url) {
        try (client) {
            WireProtocol protocol = new WireProtocol(client.getInputStream(),
                    client.getOutputStream());
            ConnectRequest login =
                    (ConnectRequest) protocol.read(WireProtocol.CONNECT_REQUEST).message;
            Connection db;
            try {
                db = DriverManager.getConnection(url, login.getUser(), login.getPassword());
            } catch (SQLException e) {
                protocol.write(WireProtocol.ERROR_RESPONSE, error(e));
                return;
            }
            try (db) {
                protocol.write(WireProtocol.CONNECT_RESPONSE, new ConnectResponse(db.getCatalog()));
                while (true) {
                    String sql = ((ExecuteRequest) protocol.read(WireProtocol.EXECUTE_REQUEST)
                            .message).getSql();
                    try (Statement statement = db.createStatement()) {
                        boolean hasRows = statement.execute(sql);
                        ExecuteResponse response = hasRows ? rows(statement.getResultSet())
                                : new ExecuteResponse().setUpdateCount(statement.getUpdateCount());
                        for (SQLWarning w = statement.getWarnings(); w != null;
                                w = w.getNextWarning()) {
                            protocol.write(WireProtocol.WARNING_RESPONSE, new WarningResponse(
                                    w.getMessage(), w.getSQLState(), w.getErrorCode()));
                        }
                        protocol.write(WireProtocol.EXECUTE_RESPONSE, response);
                    } catch (SQLException e) {
                        protocol.write(WireProtocol.ERROR_RESPONSE, error(e));
                    }
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static ErrorResponse error(SQLException e) {
        return new ErrorResponse(e.getMessage(), e.getSQLState(), e.getErrorCode());
    }

    private static ExecuteResponse rows(ResultSet resultSet) throws SQLException {
        int count = resultSet.getMetaData().getColumnCount();
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            names.add(resultSet.getMetaData().getColumnLabel(i));
        }
        List<List<Cell>> rows = new ArrayList<>();
        while (resultSet.next()) {
            List<Cell> row = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                row.add(new Cell().setValue(resultSet.getString(i)));
            }
            rows.add(row);
        }
        return new ExecuteResponse().setColumnNames(names).setRows(rows);
    }
}
