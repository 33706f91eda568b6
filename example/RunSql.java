/*
 * Needs four arguments, read in order as URL, user, password and SQL. Try-with-resources closes
 * the statement and then the connection, even when execution throws.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Example: RunSql <url> <user> <password> <sql> runs one statement and prints its rows or its
 * update count, then its warnings.
 */
public class RunSql {

    public static void main(String[] args) throws Exception {
        try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2]);
                Statement statement = connection.createStatement()) {
            if (statement.execute(args[3])) {
                ResultSet rows = statement.getResultSet();
                int count = rows.getMetaData().getColumnCount();
                while (rows.next()) {
                    StringBuilder line = new StringBuilder();
                    for (int i = 1; i <= count; i++) {
                        // Columns count from 1. Cells are joined with " | ", and a SQL NULL read
                        // by getString prints as null.
                        line.append(i > 1 ? " | " : "").append(rows.getString(i));
                    }
                    System.out.println(line);
                }
            } else {
                System.out.println(statement.getUpdateCount() + " row(s) changed");
            }
            // The warning chain is read only after all rows are printed, and it is followed
            // through getNextWarning until null.
            for (SQLWarning w = statement.getWarnings(); w != null; w = w.getNextWarning()) {
                System.out.println("warning: " + w.getMessage());
            }
        }
    }
}
