/*
 * Recomputes the ybtse amount on declaration detail headers during an upgrade. update finds the
 * main ids of declarations with template type tcret_szyssbjmmxb, then loads their detail cells and
 * their tcret_szys_sbjmmx_list objects. For each object it sums the values of its cells whose cell
 * number ends with #ybtse. The sum is written to the first row of entryentity, and all objects are
 * saved in one call. Errors are caught in beforeExecuteSqlWithResult and returned as a failed
 * UpgradeResult.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * @description: 申报减免明细应补退税额升级
 **/
public class SzysDeclareDetailTsdUpdateService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(SzysDeclareDetailTsdUpdateService.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // 是否更新成功
        boolean success = true;
        // 更新日志
        String log = SUCCESS_INFO;
        // 更新报错信息
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            // 更新中断出错了，给false
            success = false;
            // 文本内容换行
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));

        logs.append(log);
        logs.append('\n');

        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);

        return result;
    }

    /**
     * 按申报明细中 #ybtse 单元格汇总应补退税额，写入首行分录
     */
    private void update() {
        String detailQuerySql = "SELECT fid FROM t_tpo_declare_main_tsd WHERE ftemplatetype IN ('tcret_szyssbjmmxb')";
        List<Map<String, Object>> needUpdateFidList = DBUtils.query(detailQuerySql);
        if (CollectionUtils.isNotEmpty(needUpdateFidList)) {
            List<Object> updateMainIds = needUpdateFidList.stream().map(item -> item.get("FID")).collect(Collectors.toList());
            // The same main ids serve as the entryid filter for detail cells and as primary keys
            // when loading the main objects below.
            QFilter detailFilter = new QFilter("entryid", "in", updateMainIds);
            DynamicObject[] declareDetailTsds =BusinessDataServiceHelper.load("tpo_declare_detail_tsd",
                    "entryid,cellnumber,value",detailFilter.toArray());
            DynamicObject[] declareMainTsds = BusinessDataServiceHelper.load(updateMainIds.toArray(), MetadataServiceHelper.getDataEntityType("tcret_szys_sbjmmx_list"));
            for (DynamicObject rowData :declareMainTsds) {
                DynamicObjectCollection entryentity = rowData.getDynamicObjectCollection("entryentity");
                // An object with no entry rows is left as loaded but is still passed to the save
                // below.
                if (!CollectionUtils.isEmpty(entryentity)) {
                    DynamicObject entryRow = entryentity.get(0);
                    // Every detail cell is scanned for each main object. The cell's entryid is
                    // compared as text with the object's primary key.
                    Set<DynamicObject> ybtseCells = Arrays.asList(declareDetailTsds).stream().filter(detail -> detail.getString("entryid").equals(rowData.getPkValue().toString()) && detail.getString("cellnumber").endsWith("#ybtse")).collect(Collectors.toSet());
                    // Example: cells 1#ybtse = 10.50 and 2#ybtse = -3.00 for the object give 7.50.
                    // With no matching cells, the first row gets zero.
                    BigDecimal ybtse = BigDecimal.ZERO;
                    for (DynamicObject row : ybtseCells) {
                        ybtse = ybtse.add(row.getBigDecimal("value"));
                    }
                    entryRow.set("ybtse",ybtse);
                }
            }
            // One save call covers every loaded object, whether it was changed or not.
            SaveServiceHelper.save(declareMainTsds);
        }

    }

}
