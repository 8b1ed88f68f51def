// Stand-in for the tax base module's flex field store: value maps are records of entity bos_flexdata, equal maps share one.
package kd.taxc.bdtaxr.business.bos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.bos.FlexFieldTypeEnum;

public class FlexFieldBusiness {

    /** Stores each value map and returns its record id per key. */
    public static Map<String, Long> saveFlexValue(Map<String, Map<String, Object>> values, FlexFieldTypeEnum type) {
        List<DynamicObject> stored = BusinessDataServiceHelper.find("bos_flexdata", new QFilter[]{new QFilter("flextype", "=", type.name())});
        Map<String, Long> ids = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> value : values.entrySet()) {
            DynamicObject record = stored.stream().filter(s -> value.getValue().equals(flexValue(s))).findFirst().orElse(null);
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject("bos_flexdata");
                record.set("flextype", type.name());
                value.getValue().forEach(record::set);
                SaveServiceHelper.save(new DynamicObject[]{record});
                stored.add(record);
            }
            ids.put(value.getKey(), (Long) record.getPkValue());
        }
        return ids;
    }

    private static Map<String, Object> flexValue(DynamicObject record) {
        Map<String, Object> value = new HashMap<>(record.getValues());
        value.remove("id");
        value.remove("flextype");
        return value;
    }
}
