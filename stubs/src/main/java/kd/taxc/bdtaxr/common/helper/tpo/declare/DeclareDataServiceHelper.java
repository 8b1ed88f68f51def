// Stand-in for the tax base module's declaration data: report cells are records of entity tpo_declare_detail_tsd {entryid, cellnumber, value}.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DeclareDataServiceHelper {

    /** Cells numbered entity#row#field become dynamic rows per entity; the others are plain data. */
    public static TaxResult<DeclareResponseModel> queryDeclareData(Long modelId, Long sbbId) {
        List<DynamicObject> cells = QueryServiceHelper.query("tpo_declare_detail_tsd", "cellnumber, value",
                new QFilter[]{new QFilter("entryid", "=", sbbId)});
        if (cells.isEmpty()) {
            return new TaxResult<>(false, null);
        }
        Map<String, String> data = new HashMap<>();
        Map<String, TreeMap<Integer, Map<String, String>>> rowsByEntity = new TreeMap<>();
        for (DynamicObject cell : cells) {
            String number = cell.getString("cellnumber");
            String[] parts = number.split("#");
            if (parts.length == 3 && parts[1].matches("\\d+")) {
                rowsByEntity.computeIfAbsent(parts[0], k -> new TreeMap<>())
                        .computeIfAbsent(Integer.valueOf(parts[1]), k -> new HashMap<>())
                        .put(number, cell.getString("value"));
            } else {
                data.put(number, cell.getString("value"));
            }
        }
        List<DynamicRowModel> dynRowList = new ArrayList<>();
        rowsByEntity.forEach((entity, rows) ->
                dynRowList.add(new DynamicRowModel(entity + "#1", rows.firstKey(), new ArrayList<>(rows.values()))));
        return new TaxResult<>(true, new DeclareResponseModel(sbbId, data, dynRowList));
    }
}
