/*
 * Reads back the source-detail records that a declaration saved under a given sbbid, grouped by
 * detail entity name.
 */
package kd.taxc.tcret.business.taxsource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * 财产行为税申报表的税源明细
 */
public class CcxwsTaxSourceDetailServiceHelper {

    /**
     * 按税源明细实体（从价、从租、土地）返回申报表 sbbId 的明细行（字段 → 值）
     */
    public static Map<String, List<Map<String, Object>>> getTaxSourceDetailBySbbId(Long sbbId) {
        Map<String, List<Map<String, Object>>> data = new HashMap<>(4);
        // Every FcsTypeEnum value gets a key, so an entity with no details for this sbbid still
        // maps to an empty list.
        for (FcsTypeEnum fcsTypeEnum : FcsTypeEnum.values()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject detail : BusinessDataServiceHelper.load(fcsTypeEnum.getSumEntity(), "id,sbbid,number,skssqq,skssqz,sourceid,isxgm,jsyj,ynse,jmse",
                    new QFilter[]{new QFilter("sbbid", "=", sbbId)})) {
                Map<String, Object> row = new LinkedHashMap<>();
                // Each row copies every property of the object's type by name, and the
                // LinkedHashMap keeps the type's property order.
                detail.getDynamicObjectType().getProperties().forEach(p -> row.put(p.getName(), detail.get(p.getName())));
                rows.add(row);
            }
            data.put(fcsTypeEnum.getSumEntity(), rows);
        }
        return data;
    }
}
