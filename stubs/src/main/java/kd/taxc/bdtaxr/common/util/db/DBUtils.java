// Stand-in for the tax base module's SQL utilities; rows are keyed by upper-case column label.
package kd.taxc.bdtaxr.common.util.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class DBUtils {

    public static List<Map<String, Object>> query(String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : DB.rows(sql)) {
            Map<String, Object> upper = new LinkedHashMap<>();
            row.forEach((label, value) -> upper.put(label.toUpperCase(), value));
            rows.add(upper);
        }
        return rows;
    }

    /**
     * This stub ignores the route; the platform runs the query on the database the route selects.
     */
    public static List<Map<String, Object>> query(String route, String sql) {
        return query(sql);
    }

    public static void executeBatch(String route, String sql, List<Object[]> params) {
        DB.update(sql, params);
    }

    public static void execute(String sql) {
        List<Object[]> once = new ArrayList<>();
        once.add(new Object[0]);
        DB.update(sql, once);
    }

    public static long getLongId(String tableName) {
        return DB.nextId();
    }
}
