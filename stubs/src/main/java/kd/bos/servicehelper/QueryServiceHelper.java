// Stand-in for the platform's query service: flat rows over stored records and their entry rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * One row per combination of the entry rows that the selected paths pass through, keyed by
     * alias or by the path as written; a referenced record yields its id.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        Map<String, String> keysByPath = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("\\s+(?i:as)\\s+|\\s+");
            keysByPath.put(pathAndAlias[0], pathAndAlias[pathAndAlias.length - 1]);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(entityName);
        for (DynamicObject record : BusinessDataServiceHelper.find(entityName, filters)) {
            for (Map<String, Object> values : flatten(record, keysByPath)) {
                DynamicObject row = new DynamicObject(new DynamicObjectType(entityName));
                row.getValues().putAll(values);
                result.add(row);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName) != null;
    }

    /** keysByPath maps paths relative to the object to the keys of the result rows. */
    private static List<Map<String, Object>> flatten(Object object, Map<String, String> keysByPath) {
        Map<String, Map<String, String>> byFirst = new LinkedHashMap<>();
        for (Map.Entry<String, String> path : keysByPath.entrySet()) {
            String[] firstAndRest = path.getKey().split("\\.", 2);
            byFirst.computeIfAbsent(firstAndRest[0], k -> new LinkedHashMap<>()).put(firstAndRest.length > 1 ? firstAndRest[1] : "", path.getValue());
        }
        List<Map<String, Object>> rows = Collections.singletonList(new LinkedHashMap<>());
        for (Map.Entry<String, Map<String, String>> group : byFirst.entrySet()) {
            Object value = object instanceof DynamicObject ? ((DynamicObject) object).getValues().get(group.getKey()) : null;
            List<Map<String, Object>> part = new ArrayList<>();
            Map<String, String> deeper = new LinkedHashMap<>(group.getValue());
            String ownKey = deeper.remove("");
            if (value instanceof DynamicObjectCollection && !deeper.isEmpty()) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    part.addAll(flatten(entryRow, deeper));
                }
            } else if (value instanceof DynamicObject) {
                part.addAll(flatten(value, deeper));
            } else {
                Map<String, Object> plain = new LinkedHashMap<>();
                deeper.forEach((rest, key) -> plain.put(key, value != null && "id".equals(rest) ? value : null));
                part.add(plain);
            }
            if (part.isEmpty()) {
                part.add(new LinkedHashMap<>());
                deeper.values().forEach(key -> part.get(0).put(key, null));
            }
            if (ownKey != null) {
                Object own = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                part.forEach(row -> row.put(ownKey, own));
            }
            List<Map<String, Object>> combined = new ArrayList<>();
            for (Map<String, Object> left : rows) {
                for (Map<String, Object> right : part) {
                    Map<String, Object> row = new LinkedHashMap<>(left);
                    row.putAll(right);
                    combined.add(row);
                }
            }
            rows = combined;
        }
        return rows;
    }
}
