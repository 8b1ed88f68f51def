// Stand-in for the platform's data entity: a record or entry row held as named values.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.entityName = type.getName();
    }

    /** The values by property name, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * A dotted path walks referenced records; where the walk meets a plain value and the rest is
     * "id", that value is the id.
     */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        String[] parts = path.split("\\.");
        Object current = this;
        for (int i = 0; i < parts.length; i++) {
            if (current instanceof DynamicObject) {
                current = ((DynamicObject) current).values.get(parts[i]);
            } else {
                return current != null && i == parts.length - 1 && "id".equals(parts[i]) ? current : null;
            }
        }
        return current;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_TIME).format((Date) value);
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    public Date getDate(String path) {
        return toDate(get(path));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(name);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDynamicObjectType() {
        return new DynamicObjectType(entityName, values);
    }

    /** A date, or a text shaped yyyy-MM-dd or yyyy-MM-dd HH:mm:ss, as a date; anything else gives null. */
    public static Date toDate(Object value) {
        if (value instanceof Date || value == null) {
            return (Date) value;
        }
        String text = value.toString().trim();
        try {
            if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            }
            if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return new SimpleDateFormat(DATE_TIME).parse(text);
            }
        } catch (ParseException e) {
            return null;
        }
        return null;
    }
}
