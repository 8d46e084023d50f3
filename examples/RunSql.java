import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one SQL statement through the driver: java -cp DRIVER_JAR examples/RunSql.java URL SQL [VALUE ...].
 * The VALUEs are bound to the statement's ? in order. Prints a result set as a line of column labels
 * and a line per row, or the update count and the generated keys.
 */
public class RunSql {

    public static void main(String[] args) throws SQLException {
        if (args.length < 2) {
            System.err.println("usage: java -cp DRIVER_JAR examples/RunSql.java URL SQL [VALUE ...]");
            System.exit(2);
        }
        try (Connection connection = DriverManager.getConnection(args[0]);
                PreparedStatement statement = connection.prepareStatement(args[1])) {
            for (int i = 2; i < args.length; i++) {
                statement.setString(i - 1, args[i]);
            }
            if (statement.execute()) {
                print(statement.getResultSet());
            } else {
                System.out.println("updated: " + statement.getUpdateCount());
                print(statement.getGeneratedKeys());
            }
        } catch (SQLException e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void print(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> line = new ArrayList<String>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            line.add(meta.getColumnLabel(i));
        }
        System.out.println(String.join(" | ", line));
        while (rs.next()) {
            line.clear();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                line.add(String.valueOf(rs.getObject(i)));
            }
            System.out.println(String.join(" | ", line));
        }
    }

}
