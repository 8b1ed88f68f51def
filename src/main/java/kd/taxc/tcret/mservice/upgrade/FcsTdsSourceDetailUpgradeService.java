/*
 * Fills in the source id on the summary rows of three property tax and land use tax tables during
 * an upgrade. In each table, rows with fisxgm '1' take the fsourceid of the fisxgm '0' row that
 * has the same declaration id, number, and tax period start and end. beforeExecuteSqlWithResult
 * calls update, which passes the tables one after another to updateTable. An error ends the run
 * and becomes a failed UpgradeResult that carries the stack trace. A missing table is skipped
 * without error.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * @description: 房产税、城镇土地使用税汇总表数据来源升级
 **/
public class FcsTdsSourceDetailUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(FcsTdsSourceDetailUpgradeService.class);

    /**
     * 查询 fisxgm = '1' 的数据
     */
    private static final String SQL_SELECT1 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid from t_tcret_pbt_tds_sum where fisxgm = '1'";
    /**
     * 查询 fisxgm = '0' 的数据
     */
    private static final String SQL_SELECT2 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid from t_tcret_pbt_tds_sum where fisxgm = '0'";
    /**
     * The select constants come in pairs for each table. The fisxgm '1' query picks the rows to
     * change, and the fisxgm '0' query supplies the source ids. Both read the same six columns, so
     * updateTable can build matching keys from either result.
     */
    private static final String SQL_SELECT3 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid from t_tcret_pbt_fcs_price_sum where fisxgm = '1'";
    private static final String SQL_SELECT4 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid from t_tcret_pbt_fcs_price_sum where fisxgm = '0'";
    private static final String SQL_SELECT5 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid from t_tcret_pbt_fcs_hire_sum where fisxgm = '1'";
    private static final String SQL_SELECT6 = "select fid,fsbbid,fnumber,fskssqq,fskssqz,fsourceid from t_tcret_pbt_fcs_hire_sum where fisxgm = '0'";
    /**
     * 更新sql
     */
    private static final String SQL_UPDATE1 = "update t_tcret_pbt_tds_sum set fsourceid = ? where fid = ?";
    private static final String SQL_UPDATE2 = "update t_tcret_pbt_fcs_price_sum set fsourceid = ? where fid = ?";
    private static final String SQL_UPDATE3 = "update t_tcret_pbt_fcs_hire_sum set fsourceid = ? where fid = ?";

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
        // The log text, the success flag and the error info start with success values. They are
        // replaced only in the catch below, when update throws.
        UpgradeResult result = new UpgradeResult();

        // 是否更新成功
        boolean success = true;
        // 更新日志
        String log = SUCCESS_INFO;
        // 更新报错信息
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        // Any Throwable is caught and written to the log and the error info, and the upgrade
        // result is reported as failed.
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
        // The elapsed time is logged whether or not update failed. The shared logs buffer then
        // gets the success or error text before it is copied into the result.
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
     * 更新方法
     */
    private void update() {
        // The tables run in this order. An exception from one of them skips the tables after it.
        updateTable("t_tcret_pbt_tds_sum",SQL_SELECT1,SQL_SELECT2,SQL_UPDATE1);
        updateTable("t_tcret_pbt_fcs_price_sum",SQL_SELECT3,SQL_SELECT4,SQL_UPDATE2);
        updateTable("t_tcret_pbt_fcs_hire_sum",SQL_SELECT5,SQL_SELECT6,SQL_UPDATE3);
    }

    private void updateTable(String tableName, String sql1, String sql2, String updatesql) {
        // 判断相关表是否存在
        if (!DB.exitsTable(DBRoute.of("taxc"), tableName)) {
            return;
        }

        List<Map<String, Object>> query1 = DBUtils.query(sql1);
        List<Map<String, Object>> query2 = DBUtils.query(sql2);
        if (EmptyCheckUtils.isNotEmpty(query1)) {
            // 以申报表、编号、所属期起止为键取 fisxgm = '0' 数据的来源id
            Map<String, Object> sourceidMap = query2.stream().filter(item -> item.get("FSOURCEID") != null).collect(Collectors.toMap(item -> item.get("FSBBID") + "" + item.get("FNUMBER") + "" + item.get("FSKSSQQ") + "" + item.get("FSKSSQZ") + "", value -> value.get("FSOURCEID"), (v1, v2) -> v1));
            List<Object[]> paramList = new ArrayList<>(10);
            for (Map<String, Object> map : query1) {
                // A '1' row whose key has no entry is left unchanged. This includes the case where
                // the '0' query returned nothing. Example: a '1' row with the same 100, A01, S and
                // E finds 55 and yields the parameters {55, fid}, in the order of set fsourceid =
                // ? where fid = ?.
                if(sourceidMap.get(map.get("FSBBID") + "" + map.get("FNUMBER") + "" + map.get("FSKSSQQ") + "" + map.get("FSKSSQZ") + "") == null){
                    continue;
                }
                Object fid = map.get("FID");
                Object fsourceid = sourceidMap.get(map.get("FSBBID") + "" + map.get("FNUMBER") + "" + map.get("FSKSSQQ") + "" + map.get("FSKSSQZ") + "");

                paramList.add(new Object[]{fsourceid, fid});
            }
            // All updates for one table run as a single batch. If the batch fails, the transaction
            // is marked for rollback and the error is logged and rethrown.
            try (TXHandle txHandle = TX.required()) {
                try {
                    // With no matched rows, the transaction is opened but no statement runs.
                    if (EmptyCheckUtils.isNotEmpty(paramList)) {
                        DBUtils.executeBatch("taxc", updatesql, paramList);
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    LOGGER.error("升级失败", e);
                    // The rethrow travels up through update to the catch in
                    // beforeExecuteSqlWithResult, which reports the upgrade as failed.
                    throw e;
                }
            }
        }
    }
}
