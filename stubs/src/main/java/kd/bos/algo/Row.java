// Stand-in for the platform's result row; columns are found by name whatever their case.
package kd.bos.algo;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Long getLong(String column) {
        Object value = values.get(column);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }

    public Date getDate(String column) {
        return (Date) values.get(column);
    }
}
