// Stand-in for the platform's record loading: records are JSON documents in table t_orm_data.
package kd.bos.servicehelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    /**
     * In this stub selectProperties is ignored and every stored field of each record comes back,
     * unlike the platform, which loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return find(type.getName(), new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))}).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> found = find(entityName, new QFilter[]{new QFilter("id", "=", pk)});
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** A new record that already holds a fresh id. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject record = new DynamicObject(new DynamicObjectType(entityName));
        record.set("id", DB.nextId());
        return record;
    }

    /** The stored records of the entity that match every filter, in id order. */
    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, Object> row : DB.rows("SELECT fdata FROM t_orm_data WHERE fentity = ? ORDER BY fid", entityName)) {
            DynamicObject record = (DynamicObject) read(parse((String) row.get("FDATA")), entityName);
            if (filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(record))) {
                records.add(record);
            }
        }
        return records;
    }

    private static JsonNode parse(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static Object read(JsonNode node, String name) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isObject()) {
            DynamicObject record = new DynamicObject(new DynamicObjectType(name));
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                record.set(field.getKey(), read(field.getValue(), field.getKey()));
            }
            return record;
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(name);
            node.forEach(row -> rows.add((DynamicObject) read(row, name)));
            return rows;
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        Object date = DynamicObject.toDate(node.asText());
        return date != null ? date : node.asText();
    }
}
