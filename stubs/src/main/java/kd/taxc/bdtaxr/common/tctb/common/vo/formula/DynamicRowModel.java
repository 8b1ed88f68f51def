// Stand-in for the tax base module's dynamic rows of one report entity.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.List;
import java.util.Map;

public class DynamicRowModel {

    private final String dynRowNo;
    private final Integer startRow;
    private final List<Map<String, String>> rowList;

    public DynamicRowModel(String dynRowNo, Integer startRow, List<Map<String, String>> rowList) {
        this.dynRowNo = dynRowNo;
        this.startRow = startRow;
        this.rowList = rowList;
    }

    public String getDynRowNo() {
        return dynRowNo;
    }

    public Integer getStartRow() {
        return startRow;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }
}
