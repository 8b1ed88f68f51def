// Stand-in for the platform's database access: one embedded H2 database reached by JDBC URL.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public class DB {

    /** Work done on a connection. */
    public interface Work<T> {
        T apply(Connection connection) throws SQLException;
    }

    /** Opens a new connection to the database named by system property kd.db.url and makes sure the store exists. */
    public static Connection open() throws SQLException {
        Connection connection = DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:taxc;DB_CLOSE_DELAY=-1"));
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS t_orm_data(fentity VARCHAR(100), fid BIGINT, fdata CLOB, PRIMARY KEY(fentity, fid))");
            statement.execute("CREATE SEQUENCE IF NOT EXISTS t_kd_id_seq START WITH 100000000");
        }
        return connection;
    }

    /** Runs the work on this thread's open transaction, else on its own auto-commit connection. */
    public static <T> T run(Work<T> work) {
        try {
            Connection current = TX.current();
            if (current != null) {
                return work.apply(current);
            }
            try (Connection connection = open()) {
                return work.apply(connection);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Rows of a query, keyed by column label as the database reports it. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    List<Map<String, Object>> rows = new ArrayList<>();
                    while (resultSet.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            Object value = resultSet.getObject(i);
                            if (value instanceof Clob) {
                                value = resultSet.getString(i);
                            }
                            row.put(meta.getColumnLabel(i), value);
                        }
                        rows.add(row);
                    }
                    return rows;
                }
            }
        });
    }

    /** Runs one statement once per parameter row. */
    public static int[] update(String sql, List<Object[]> paramsList) {
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    /** The next id of the one id sequence. */
    public static long nextId() {
        return ((Number) rows("SELECT NEXT VALUE FOR t_kd_id_seq").get(0).values().iterator().next()).longValue();
    }

    /**
     * In this stub the route argument is ignored and the table is looked up in the one H2
     * database, unlike the platform's DB, which checks the database the route names.
     */
    public static boolean exitsTable(DBRoute route, String tableName) {
        return !rows("SELECT table_name FROM information_schema.tables WHERE UPPER(table_name) = UPPER(?)", tableName).isEmpty();
    }

    public static Set<String> getColumnNames(DBRoute route, String tableName) {
        Set<String> names = new LinkedHashSet<>();
        for (Map<String, Object> row : rows("SELECT column_name FROM information_schema.columns WHERE UPPER(table_name) = UPPER(?)", tableName)) {
            names.add(String.valueOf(row.get("COLUMN_NAME")).toLowerCase());
        }
        return names;
    }

    /**
     * The algoKey and route arguments are ignored in this stub, so the query always runs on the
     * one H2 database rather than on the route's database as in the platform.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new DataSet(rows(sql));
    }

    /**
     * The route is ignored here as well, so the batch runs on the one H2 database rather than on
     * the route's database.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return update(sql, params);
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
    }
}
