// Stand-in for the platform's save service: each record is inserted or replaced as a JSON document.
package kd.bos.servicehelper.operation;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class SaveServiceHelper {

    public static void save(DynamicObject[] records) {
        List<Object[]> params = new ArrayList<>();
        for (DynamicObject record : records) {
            if (record.getPkValue() == null) {
                record.set("id", DB.nextId());
            }
            String json = write(record).toString();
            params.add(new Object[]{record.getDynamicObjectType().getName(), Long.valueOf(record.getPkValue().toString()), json});
        }
        DB.update("MERGE INTO t_orm_data(fentity, fid, fdata) KEY(fentity, fid) VALUES(?, ?, ?)", params);
    }

    /** Entry rows without an id get one here. */
    private static ObjectNode write(DynamicObject record) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        for (Map.Entry<String, Object> field : record.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof Collection) {
                ArrayNode rows = node.putArray(field.getKey());
                for (Object row : (Collection<?>) value) {
                    DynamicObject entryRow = (DynamicObject) row;
                    if (entryRow.getPkValue() == null) {
                        entryRow.set("id", DB.nextId());
                    }
                    rows.add(write(entryRow));
                }
            } else if (value instanceof DynamicObject) {
                node.set(field.getKey(), write((DynamicObject) value));
            } else if (value instanceof Date) {
                node.put(field.getKey(), new SimpleDateFormat(DynamicObject.DATE_TIME).format((Date) value));
            } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
                node.put(field.getKey(), new BigDecimal(value.toString()));
            } else if (value instanceof Number) {
                node.put(field.getKey(), ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                node.put(field.getKey(), (Boolean) value);
            } else {
                node.put(field.getKey(), value == null ? null : value.toString());
            }
        }
        return node;
    }
}
