/*
 * Builds JDBC connections to the driver's own server and to external databases registered there as
 * connectors. Each instance holds a server URL and properties. initial parses a connector
 * parameter from a URL to pick the facade's mode. createConnectorConnection opens a temporary
 * server connection, reads the connector's type and definition from the system connectors table,
 * and turns the definition into a JDBC URL with user and password. fromJdbcUrl then normalizes
 * that URL and adds MySQL timeout options, and analyzeUrl picks and instantiates the matching
 * driver class by URL prefix.
 */
package com.galrilor.jdbcdriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * RdpJdbcUtils : used to provides functions to connect to the 3rd party
 * database systems and read/write data from/to the systems per requests.
 *
 */
public class RdpJdbcUtils {
    /**
     * DEFAULT_CONNECTOR_NAME is a public, non-final static, so any code can reassign it.
     */
    public static String DEFAULT_CONNECTOR_NAME = "DEFAULT_CONNECTOR";
    /**
     * Matched case-insensitively against the requested connector name, along with RAPIDS; a match
     * returns a connection to the server itself instead of a looked-up connector.
     */
    static String RAPIDSDB_CONNECTOR_NAME = "RAPIDSDB";
    static Properties dtPropers = null;

    /**
     * Lower-case URL prefixes tested with startsWith in analyzeUrl; none is a prefix of another,
     * so the order of the checks does not change which driver is picked.
     */
    static final String MYSQL_META = "jdbc:mysql";
    static final String ORACLE_META = "jdbc:oracle";
    static final String IBMDB2_META = "jdbc:db2";
    static final String SQLSERVER_META = "jdbc:microsoft";
    static final String POSTGRE_META = "jdbc:postgresql";
    static final String HIVE_META = "jdbc:hive";
    static final String GREENPLUM_META = "jdbc:pivotal:greenplum";
    static final String RAPIDSDB_META = "jdbc:rdp";
    static final String SQLITE_META = "jdbc:sqlite";
    static final String VOLTDB_META = "jdbc:voltdb";
    static RDP_MODE mode = RDP_MODE.NATIVE;

    /**
     * Server URL and properties reused for each JdbcConnection this instance opens; set by
     * getInstance.
     */
    private String rdpUrl = null;
    public Properties rdpProperties = null;

    /**
     * Chosen in initial from the MODE property: NATIVE when a connector is named in the URL or
     * MODE is preset to it, ANALYTICS when MODE is absent.
     */
    public enum RDP_MODE {
        NATIVE,
        ANALYTICS
    }

    static {
        dtPropers = new Properties();
        dtPropers.setProperty("ORACLE", "oracle.jdbc.driver.OracleDriver");
        dtPropers.setProperty("DB2", "com.ibm.db2.jcc.DB2Driver");
        dtPropers.setProperty("MYSQL", "com.mysql.jdbc.Driver");
        dtPropers.setProperty("MYSQL_Driver", "com.mysql.jdbc.Driver");
        dtPropers.setProperty("POSTGRES", "jdbc:postgresql://");
        dtPropers.setProperty("POSTGRES_Driver", "org.postgresql.Driver");
        dtPropers.setProperty("POSTGRES_TAIL", "/");
        dtPropers.setProperty("VOLTDB_TAIL", "/");
        dtPropers.setProperty("VOLTDB", "jdbc:voltdb://");
        dtPropers.setProperty("GREENPLUM_Driver", "com.pivotal.jdbc.GreenplumDriver");
        dtPropers.setProperty("GREENPLUM", "jdbc:pivotal:greenplum://");
        dtPropers.setProperty("GREENPLUM_TAIL", "/;DatabaseName,");
        dtPropers.setProperty("MEMSQL_Driver", "com.mysql.jdbc.Driver");
        dtPropers.setProperty("MEMSQL", "jdbc:mysql://");
        dtPropers.setProperty("MEMSQL_TAIL", "/");
    }

    /**
     *
     * @return one instance, holding url and props for the connections made through it.
     */
    static RdpJdbcUtils getInstance(String url, Properties rdpProps) {
        RdpJdbcUtils instance = new RdpJdbcUtils();
        instance.rdpUrl = url;
        instance.rdpProperties = rdpProps;
        return instance;
    }

    /**
     * create a connector connection per the given connectorName.
     *
     * @param connectorName the name of a 3rd Connector create by
     *        "CREATE CONNECTOR".
     * @return a connection to another database.
     */
    Map<String, Connection> createConnectorConnection(String connectorName)
            throws SQLException {

         JdbcConnection rdpConn = null;

        String jdbcurl = null;
        String user = null;
        String password = null;
        String catalogName = null;
         Connection conn = null;
        try {
            // support case "USING Rapids/RapidsDB", connectorName = 'Rapids/RapidsDB'
            if (connectorName.equalsIgnoreCase(RAPIDSDB_CONNECTOR_NAME) ||
                    connectorName.equalsIgnoreCase("RAPIDSDB") ||
                    connectorName.equalsIgnoreCase("RAPIDS")) {
                // Connector names RAPIDSDB and RAPIDS resolve to a new server connection keyed by
                // its catalog, without reading the connectors table; the caller owns that
                // connection.
                JdbcConnection rdpConnectorConn = new JdbcConnection(rdpUrl, rdpProperties);
                Map<String, Connection> m = new HashMap<>();
                m.put(rdpConnectorConn.getCatalog(), rdpConnectorConn);
                return m;
            }
            // Temporary server connection used only for the lookup; it is closed in the outer
            // finally whatever happens.
            rdpConn = new JdbcConnection(rdpUrl, rdpProperties);
            final Statement stmt = rdpConn.createStatement();
             // The name is upper-cased and single quotes are doubled so it stays inside the SQL
             // string literal; connector names are therefore matched upper-case.
             String connectorsql = "select * from RAPIDS.SYSTEM.CONNECTORS where CONNECTOR_NAME='"
                    + connectorName.toUpperCase().replace("'", "''") + "'";
             ResultSet connectorRS =  stmt.executeQuery(connectorsql);
            try {

                 // Only the first matching row is used; no row means the connector is unknown.
                 if (connectorRS.next()) {

                     String connectorType = connectorRS.getString("CONNECTOR_TYPE");
                     String connectorDDL = connectorRS.getString("CONNECTOR_DDL");
                     // A definition containing CONNECTIONSTRING supplies the full URL; otherwise
                     // the URL is assembled from HOST, PORT and DATABASE.
                     if (connectorDDL.toUpperCase().contains("CONNECTIONSTRING")) {

                         // The definition is split on commas, then on single spaces, so each
                         // KEY=value must be one token; keys match in any case and quotes are
                         // removed from values.
                         String[] sections = connectorDDL.split(",");
                         for (String section : sections) {
                             String str = section.trim();
                             String[] tmp = str.split(" ");
                             for (String k : tmp) {
                                 if (k.trim().toUpperCase().startsWith("USER="))
                                     user = k.trim().split("=")[1].replace("'", "");
                                 // PASSWORD splits with a limit of 2 so an '=' inside the password
                                 // survives, e.g. PASSWORD='a=b' gives a=b, whereas USER keeps
                                 // only the text between its first and second '='.
                                 if (k.trim().toUpperCase().startsWith("PASSWORD="))
                                     password = k.trim().split("=", 2)[1].replace("'", "");
                                 if (k.trim().toUpperCase().startsWith("CONNECTIONSTRING=")) {
                                     // parseConnStr gets the raw token, key and quotes included.
                                     jdbcurl = parseConnStr(k);
                                 }
                             }
                         }
                         try {
                             conn = fromJdbcUrl(jdbcurl, user, password, null);
                         } catch (Exception e) {
                             e.printStackTrace();
                             throw new SQLException(e);
                         }

                     } else {
                         String dbName = null;
                         String port = null;
                         String host = null;
                         String[] sections = connectorDDL.split(",");
                         for (String section : sections) {
                             String str = section.trim();
                             String[] tmp = str.split(" ");
                             for (String k : tmp) {
                                 if (k.trim().toUpperCase().startsWith("USER="))
                                     user = k.trim().split("=")[1].replace("'", "");
                                 else if (k.trim().toUpperCase().startsWith("PASSWORD="))
                                     password = k.trim().split("=", 2)[1].replace("'", "");
                                 else if (k.trim().toUpperCase().startsWith("DATABASE="))
                                     dbName = k.trim().split("=")[1].replace("'", "");
                                 else if (k.trim().toUpperCase().startsWith("HOST="))
                                     host = k.trim().split("=")[1].replace("'", "");
                                 else if (k.trim().toUpperCase().startsWith("PORT="))
                                     port = k.trim().split("=")[1].replace("'", "");
                             }
                         }
                         String prefix = dtPropers.getProperty(connectorType);
                         String pre_tail = connectorType.toUpperCase() + "_TAIL";
                         String tail = dtPropers.getProperty(pre_tail);
                         jdbcurl = prefix + host + ":" + port + tail + dbName;
                         try {
                             // Here dbName is passed on, so fromJdbcUrl also sets it as the
                             // database property when it is not blank.
                             conn = fromJdbcUrl(jdbcurl, user, password, dbName);
                         } catch (Exception e) {
                             e.printStackTrace();
                             throw new SQLException(e);
                         }
                     }
                  } else { // else throw SQLException
                    // THE defaultConnector IS NOT VALID
                     throw new SQLException("defaultConnector is wrong or not exist.");
                 }
             } finally {
                 if (connectorRS != null)
                    connectorRS.close();
                stmt.close();
            }
        } catch (SQLException sqlex) {
             throw sqlex;
         } finally {
             if (rdpConn != null)
                rdpConn.close();
         }
         // The map is keyed by the name as the caller passed it, not upper-cased.
         Map<String, Connection> m = new HashMap<String, Connection>();
         m.put(connectorName, conn);
         return m;
    }

    /**
     * The URL's scheme, up to its "//", is lower-cased before use; the rest is kept as given. A
     * null user or password is sent as an empty string. A database entry is added only when
     * dbName is not blank.
     */
    private Connection fromJdbcUrl(String jdbcurl, String user, String password,
                    String dbName) throws SQLException, ClassNotFoundException,
            InstantiationException, IllegalAccessException
    {
        int schemeEnd = jdbcurl.indexOf("//") + 1;
        jdbcurl = jdbcurl.substring(0, schemeEnd).toLowerCase() + jdbcurl.substring(schemeEnd);
        Properties prop = new Properties();
        user = user == null ? "" : user;
        prop.put("user", user);
        password = password == null ? "" : password;
        prop.put("password", password);
        if (!(dbName == null || "".equals(dbName.trim()))) {
            prop.put("database", dbName);
        }
        // The fixed MySQL timeout and reconnect options are appended with a separator chosen by
        // case: '?' when the URL has neither '?' nor '&', none when it has '?' and ends with '&',
        // '&' when it has '?' otherwise; a URL with '&' but no '?' is left unchanged.
        if (jdbcurl.contains("mysql")) {
            if ((!jdbcurl.contains("?")) && (!jdbcurl.contains("&"))) {
                jdbcurl = jdbcurl
                        + "?connectTimeout=100000&socketTimeout=100000&autoReconnect=true&maxReconnects=6";
            } else if (jdbcurl.contains("?") && jdbcurl.endsWith("&")) {
                jdbcurl = jdbcurl
                        + "connectTimeout=100000&socketTimeout=100000&autoReconnect=true&maxReconnects=6";
            } else if (jdbcurl.contains("?") && (!jdbcurl.endsWith("&"))) {
                jdbcurl = jdbcurl
                        + "&connectTimeout=100000&socketTimeout=100000&autoReconnect=true&maxReconnects=6";
            }
        }
        java.sql.Driver driver = analyzeUrl(jdbcurl);
        // Under the JDBC Driver contract, connect returns null rather than throwing when the
        // driver does not accept the URL.
        return driver.connect(jdbcurl, prop);
    }

    /**
     * Picks a driver class by URL prefix and instantiates it directly. Returns null when no prefix
     * matches. The prefixes are lower-case, matching the lower-cased scheme.
     */
    private java.sql.Driver analyzeUrl(String jdbcurl) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException    {
        java.sql.Driver driver = null;

        // MySQL tries the older driver class first, then the newer one; if neither is on the
        // classpath the second ClassNotFoundException is thrown.
        if (jdbcurl.startsWith(MYSQL_META)) {
            Class clazz = null;
            try {
                clazz = Class.forName("com.mysql.jdbc.Driver");
            } catch (ClassNotFoundException e) {
                if (clazz == null) {
                    try {
                        clazz = Class.forName("com.mysql.cj.jdbc.Driver");
                    } catch (ClassNotFoundException e1) {
                        if (clazz == null) throw e1;
                    }
                }
            }
            driver = (java.sql.Driver) clazz.newInstance();
        } else if (jdbcurl.startsWith(ORACLE_META)) {
            driver = (java.sql.Driver) Class.forName(
                    "oracle.jdbc.driver.OracleDriver").newInstance();
        } else if (jdbcurl.startsWith(IBMDB2_META)) {
            // DB2 tries three class names in order; only a failure of the last one propagates.
            Class clazz = null;
            try {
                clazz = Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
            } catch (ClassNotFoundException e) {
                if (clazz == null) {
                    try {
                        clazz = Class.forName("COM.ibm.db2.jdbc.net.DB2Driver");
                    } catch (ClassNotFoundException e1) {
                        if (clazz == null) {
                            clazz = Class.forName("com.ibm.db2.jcc.DB2Driver");
                        }
                    }
                }
            }
            driver = (java.sql.Driver) clazz.newInstance();
        } else if (jdbcurl.startsWith(SQLSERVER_META)) {
            driver = (java.sql.Driver) Class.forName(
                            "com.microsoft.jdbc.sqlserver.SQLServerDriver")
                    .newInstance();
        } else if (jdbcurl.startsWith(POSTGRE_META)) {
            driver = (java.sql.Driver) Class.forName("org.postgresql.Driver")
                    .newInstance();
        } else if (jdbcurl.startsWith(HIVE_META)) {
            driver = (java.sql.Driver) Class.forName(
                            "org.apache.hive.jdbc.HiveDriver").newInstance();
        } else if (jdbcurl.startsWith(GREENPLUM_META)) {
            driver = (java.sql.Driver) Class.forName(
                            "com.pivotal.jdbc.GreenplumDriver").newInstance();
        } else if (jdbcurl.startsWith(SQLITE_META)) {
            driver = (java.sql.Driver) Class.forName("org.sqlite.JDBC")
                    .newInstance();
        } else if (jdbcurl.startsWith(RAPIDSDB_META)) {
            driver = (java.sql.Driver) Class.forName(
                            "com.galrilor.jdbcdriver.Driver").newInstance();
        } else if (jdbcurl.startsWith(VOLTDB_META)) {
            driver = (java.sql.Driver) Class.forName("org.voltdb.jdbc.Driver")
                    .newInstance();
        }
        return driver;
    }

    /**
     * Removes the "CONNECTIONSTRING=" key, in any case, and any surrounding single quotes, so
     * CONNECTIONSTRING='jdbc:x' becomes jdbc:x.
     */
    private String parseConnStr(String jdbcurl)    {
    	
        // Only the first occurrence of the key is removed; the loops strip repeated quotes too, so
        // ''x'' also becomes x.
        jdbcurl = jdbcurl.trim().replaceFirst("(?i)CONNECTIONSTRING=", "");
        while (jdbcurl.startsWith("'")) {
            jdbcurl = jdbcurl.substring(1, jdbcurl.length());
        }

        while (jdbcurl.endsWith("'")) {
            jdbcurl = jdbcurl.substring(0, jdbcurl.length() - 1);
        }

        return jdbcurl; 
    }

    Connection createRdpConnection() throws SQLException {
        return new JdbcConnection(rdpUrl, rdpProperties);
    }

    static Connection initial(String url, Properties props) throws SQLException {

        int index = url.lastIndexOf("?");
        String rdpUrl = url;

        if (index != -1) {
            // Only the query after the last '?' is scanned, and the first parameter starting with
            // connector, in any case, wins; cutting the URL drops the whole query, other
            // parameters included.
            String[] parameters = url.substring(index + 1).split("&");
            for (String parameter : parameters) {
                if (parameter.toLowerCase().startsWith("connector")) {
                    props.setProperty("DEFAULTCONNECTOR", parameter.split("=")[1].toUpperCase());
                    // a connector parameter implies native mode
                    props.setProperty("MODE", "NATIVE");
                    rdpUrl = url.substring(0, index);
                    break;
                }
            }
        }

        // A preset MODE is upper-cased and must name an RDP_MODE or valueOf throws; rdpUrl still
        // holds the full URL unless a connector parameter was found.
        if (props.containsKey("MODE")) {
            return new RdpJdbcConnectionFacade(rdpUrl, props, RDP_MODE.valueOf(props.getProperty("MODE").toUpperCase()));
        } else {
            // Without MODE the facade runs in ANALYTICS mode on the unmodified URL, and MODE is
            // recorded in props.
            props.setProperty("MODE", "ANALYTICS");
            return new RdpJdbcConnectionFacade(url, props, RDP_MODE.valueOf(props.getProperty("MODE").toUpperCase()));
        }
    }
}
