package com.galrilor.jdbcdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrilor.standin.RdpServer;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The driver through DriverManager, against the server stand-in on PostgreSQL's rapids database.
 */
class RdpDriverTest {

    /**
     * Base URL without a database; startServer appends rapids to it both for RdpServer and for
     * seeding the catalog.
     */
    private static final String POSTGRES = "jdbc:postgresql://localhost:5432/";

    /**
     * Set once in startServer and read by every test, since the listening port is only known after
     * binding.
     */
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; start also creates system.connectors, which
        // must exist before the insert below runs.
        port = RdpServer.start(0, POSTGRES + "rapids", "rdp", "rdp").getLocalPort();
        // The on conflict do nothing clause lets the insert run again against a database that
        // still holds these rows from an earlier run, instead of failing on the connector_name
        // primary key.
        try (Connection db = DriverManager.getConnection(POSTGRES + "rapids", "rdp", "rdp");
                PreparedStatement insert = db.prepareStatement(
                        "insert into system.connectors values (?, ?, ?) on conflict do nothing")) {
            // Each row holds name, type and DDL in column order. PG1 gives host, port and database
            // separately, while MY1 and LC1 give a full URL. LC1 uses lower-case keys and
            // ApplicationName=Native so that a test can see whether the URL arrives unchanged.
            // Names are upper case, but the tests ask for pg1, my1 and lc1.
            String[][] connectors = {
                {"PG1", "POSTGRES", "HOST='localhost', PORT='5432', DATABASE='sales', USER='rdp', PASSWORD='rdp'"},
                {"MY1", "MYSQL", "CONNECTIONSTRING='jdbc:mysql://localhost:3306/sales', USER='rdp', PASSWORD='rdp'"},
                {"LC1", "POSTGRES", "connectionstring='jdbc:postgresql://localhost:5432/sales?ApplicationName=Native', user='rdp', password='rdp'"}};
            for (String[] connector : connectors) {
                for (int i = 0; i < 3; i++) {
                    // JDBC parameters are 1-based, so connector[0] fills parameter 1, and so on up
                    // to parameter 3.
                    insert.setString(i + 1, connector[i]);
                }
                insert.executeUpdate();
            }
        }
    }

    /**
     * hosts may be a comma-separated list and may end with a query string, as the callers below
     * pass both.
     */
    private static Connection connect(String hosts) throws SQLException {
        return DriverManager.getConnection("jdbc:rdp://" + hosts, "rdp", "rdp");
    }

    private static String queryOne(String query, String sql) throws SQLException {
        try (Connection connection = connect("localhost:" + port + query);
                Statement statement = connection.createStatement()) {
            ResultSet rows = statement.executeQuery(sql);
            assertTrue(rows.next());
            return rows.getString(1);
        }
    }

    @Test
    void queriesAndUpdates() throws SQLException {
        try (Connection connection = connect("localhost:" + port);
                Statement statement = connection.createStatement()) {
            // DDL reports an update count of 0; the temporary table lives only for this session,
            // so no other test sees it.
            assertEquals(0, statement.executeUpdate("create temporary table t (n int, name text)"));
            assertEquals(2, statement.executeUpdate("insert into t values (1, 'one'), (2, null)"));
            ResultSet rows = statement.executeQuery("select n, name from t order by n");
            assertTrue(rows.next());
            // The column was created as name, so asking for "NAME" checks that lookup by label
            // ignores case.
            assertEquals("one", rows.getString("NAME"));
            assertTrue(rows.next());
            assertEquals(2, rows.getInt("n"));
            // The second row's name was inserted as null and must come back as null.
            assertNull(rows.getString("name"));
            assertFalse(rows.next());
        }
    }

    @Test
    void serverErrorsAndWarnings() throws SQLException {
        try (Connection connection = connect("localhost:" + port);
                Statement statement = connection.createStatement()) {
            // 42P01 is PostgreSQL's undefined-table state, which must reach the client unchanged;
            // on failure the assertion prints the actual message.
            SQLException e = assertThrows(SQLException.class,
                    () -> statement.executeQuery("select * from nowhere"));
            assertEquals("42P01", e.getSQLState());
            assertTrue(e.getMessage().contains("\"nowhere\" does not exist"), e.getMessage());
            // The DO block raises two warnings, and the statement must chain them in the order
            // raised: w1 first, then w2 as its next warning.
            statement.execute("DO $$ BEGIN RAISE WARNING 'w1'; RAISE WARNING 'w2'; END $$");
            SQLWarning warning = statement.getWarnings();
            assertEquals("w1", warning.getMessage());
            assertEquals("w2", warning.getNextWarning().getMessage());
        }
        // A wrong password fails the login on PostgreSQL, and its state 28P01 must surface from
        // getConnection.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:rdp://localhost:" + port, "rdp", "wrong"));
        assertEquals("28P01", e.getSQLState());
    }

    @Test
    void keepsEachCallersSettings() throws SQLException {
        Properties settings = new Properties();
        settings.setProperty("user", "rdp");
        settings.setProperty("password", "rdp");
        // The second getInstance call for the same URL passes empty Properties; this test passes
        // only if utils still logs in with rdp/rdp afterwards.
        RdpJdbcUtils utils = RdpJdbcUtils.getInstance("jdbc:rdp://localhost:" + port, settings);
        // another caller's settings arrive before this caller connects
        RdpJdbcUtils.getInstance("jdbc:rdp://localhost:" + port, new Properties());
        try (Connection connection = utils.createRdpConnection()) {
            assertEquals("rapids", connection.getCatalog());
        }
    }

    @Test
    void triesEachHost() throws Exception {
        int closed;
        // Binding to port 0 and closing again yields a port with no listener, so connecting there
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // the first host tried is random, so a few tries take both orders
        for (int i = 0; i < 6; i++) {
            // The closed port is listed first, yet every round must end on the live server, which
            // reports the rapids catalog.
            try (Connection connection = connect("localhost:" + closed + ",localhost:" + port)) {
                assertEquals("rapids", connection.getCatalog());
            }
        }
        // When every listed host refuses, connecting must end in an SQLException.
        assertThrows(SQLException.class, () -> connect("localhost:" + closed + ",localhost:" + closed));
    }

    @Test
    void nclobKeepsText() throws SQLException {
        try (Connection connection = connect("localhost:" + port)) {
            // Clob positions are 1-based, so setString(7, "there") overwrites "world", which
            // starts at character 7. This turns "hello world" into "hello there" with the length
            // still 11. position("hello", 2) starts searching after the only match at 1, so it
            // gives -1.
            NClob clob = connection.createNClob();
            clob.setString(1, "hello world");
            clob.setString(7, "there");
            assertEquals("hello there", clob.getSubString(1, 11));
            assertEquals(11, clob.length());
            assertEquals(7, clob.position("there", 1));
            assertEquals(-1, clob.position("hello", 2));
        }
    }

    @Test
    void connectsThroughPostgresConnector() throws SQLException {
        // pg1 is stored as PG1, so this also shows the connector lookup ignores case; it routes to
        // sales through the host, port and database form.
        assertEquals("sales", queryOne("?connector=pg1", "select current_database()"));
    }

    @Test
    void connectsThroughConnectionString() throws SQLException {
        // my1 routes to MySQL, so the test uses MySQL's database() rather than current_database().
        assertEquals("sales", queryOne("?connector=my1", "select database()"));
    }

    @Test
    void connectionStringKeyInAnyCaseKeepsTheUrlAsGiven() throws SQLException {
        // application_name reads Native only if ?ApplicationName=Native survived from the
        // lower-case connectionstring key.
        assertEquals("Native", queryOne("?connector=lc1", "select current_setting('application_name')"));
    }

    @Test
    void rapidsConnectorIsTheServer() throws SQLException {
        // rapids has no row in system.connectors, yet it routes to the server's own database.
        assertEquals("rapids", queryOne("?connector=rapids", "select current_database()"));
    }

    @Test
    void unknownConnectorIsRefused() {
        // none has no row in system.connectors; the refusal message is compared word for word.
        SQLException e = assertThrows(SQLException.class, () -> connect("localhost:" + port + "?connector=none"));
        assertEquals("defaultConnector is wrong or not exist.", e.getMessage());
    }
}
