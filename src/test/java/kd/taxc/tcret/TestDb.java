/*
 * Gives every test one H2 database held in memory under the name taxc. DB_CLOSE_DELAY=-1 keeps it
 * alive after each connection closes, so separate exec calls see the same data until reset drops
 * everything and recreates t_orm_data.
 */
package kd.taxc.tcret;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * The in-memory database the tests share: emptied before each test, seeded with SQL, and records
 * stored as the platform keeps them (JSON rows of t_orm_data).
 */
public final class TestDb {

    private TestDb() {
    }

    public static void reset() {
        exec("DROP ALL OBJECTS",
                "CREATE TABLE t_orm_data(fentity VARCHAR(100), fid BIGINT, fdata CLOB, PRIMARY KEY(fentity, fid))");
    }

    public static void exec(String... statements) {
        // A failing statement skips the rest of the batch and surfaces as an unchecked
        // IllegalStateException that fails the test.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:taxc;DB_CLOSE_DELAY=-1");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a record; the JSON uses ' for ". */
    public static void record(String entity, long id, String json) {
        // The caller's json is a list of fields without braces, placed after the id.
        exec("INSERT INTO t_orm_data VALUES ('" + entity + "', " + id + ", '{\"id\":" + id + "," + json.replace('\'', '"') + "}')");
    }

    public static List<Map<String, Object>> rows(String sql) {
        return DBUtils.query(sql);
    }
}
