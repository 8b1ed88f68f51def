/*
 * Links solid waste records to pollutant base data during an upgrade. update handles
 * t_tdm_solid_waste_info, and updateTp handles t_tdm_solidwaste_info_tp, in the same way. Each
 * takes the rows whose fpollutiondataid is 0 or null and looks up pollutant base data rows with
 * the same number. It then writes the matching pollutant fid into fpollutiondataid in one batch.
 * update runs first, and if it throws, updateTp does not run. An error in either makes
 * beforeExecuteSqlWithResult return a failed UpgradeResult. Missing tables are skipped without
 * error.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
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
 * @description: 固废信息关联污染物基础资料升级
 **/
public class SolidWasteSourceUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(SolidWasteSourceUpgradeService.class);

    /**
     * 查询未关联污染物的固废数据
     */
    private static final String SQL_SELECT_SOLID_WASTE = "select fid,fnumber from t_tdm_solid_waste_info where fpollutiondataid = 0 or fpollutiondataid is null";
    /**
     * 按编号查询污染物基础资料
     */
    private static final String SQL_SELECT_POLLUTION = "select fid,fnumber from t_tcret_pollution_basedat where fnumber in (%s)";

    /**
     * 查询未关联污染物的固废数据
     */
    private static final String SQL_SELECT_SOLID_WASTE_TP = "select fid,fnumber from t_tdm_solidwaste_info_tp where fpollutiondataid = 0 or fpollutiondataid is null";

    /**
     * 更新sql
     */
    private static final String SQL_UPDATE_SOLID_WASTE = "update t_tdm_solid_waste_info set fpollutiondataid = ? where fid = ?";

    /**
     * Same shape as SQL_UPDATE_SOLID_WASTE but for the _tp table. The parameters are the pollutant
     * fid first, then the solid waste fid.
     */
    private static final String SQL_UPDATE_SOLID_WASTE_TP = "update t_tdm_solidwaste_info_tp set fpollutiondataid = ? where fid = ?";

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
            // The main table is linked before the _tp table. Both use the same pollutant lookup
            // query.
            update();
            updateTp();
        } catch (Throwable t) {
            // 更新中断出错了，给false
            success = false;
            // 文本内容换行
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        // The end message and the elapsed time are logged in both outcomes, before the result is
        // filled from the shared logs buffer.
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
        // 判断相关表是否存在
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tdm_solid_waste_info")
                || !DB.exitsTable(DBRoute.of("taxc"), "t_tcret_pollution_basedat")) {
            // Both the solid waste table and the pollutant table must exist. If either is missing,
            // nothing is done.
            return;
        }

        List<Map<String, Object>> needUpdateDatas = DBUtils.query(SQL_SELECT_SOLID_WASTE);
        if (EmptyCheckUtils.isNotEmpty(needUpdateDatas)) {
            // 编号中的单引号需转义
            List<Object> numbers = needUpdateDatas.stream().map(item -> item.get("FNUMBER")).map(item -> "'" + String.valueOf(item).replace("'", "''") + "'").collect(Collectors.toList());
            // The quoted numbers are joined with commas into the %s of SQL_SELECT_POLLUTION. For
            // the numbers A1 and B'2, the clause becomes fnumber in ('A1','B''2'). A number that
            // appears twice is simply repeated in the list.
            List<Map<String, Object>> pollutionDatas = DBUtils.query(String.format(SQL_SELECT_POLLUTION, StringUtils.join(numbers.toArray(), ",")));

            // The map is keyed by the number as text. If several pollutant rows share a number,
            // the first fid returned is kept.
            Map<String, Object> idMap = pollutionDatas.stream().collect(Collectors.toMap(item -> item.get("FNUMBER") + "", value -> value.get("FID"), (value1,value2)->value1));
            List<Object[]> paramList = new ArrayList<>(10);
            for (Map<String, Object> map : needUpdateDatas) {
                // A solid waste row whose number has no pollutant row keeps its fpollutiondataid
                // of 0 or null.
                if (idMap.get(map.get("FNUMBER") + "") == null) {
                    continue;
                }
                Object fid = map.get("FID");
                Object fpollutiondataid = idMap.get(map.get("FNUMBER") + "");
                // The order matches the update statement: the new fpollutiondataid first, then
                // fid.
                paramList.add(new Object[]{fpollutiondataid, fid});
            }
            // All links for the table are written as one batch. If the batch fails, it is rolled
            // back, logged and rethrown.
            try (TXHandle txHandle = TX.required()) {
                try {
                    // With no matches, the transaction is opened but no statement runs.
                    if (EmptyCheckUtils.isNotEmpty(paramList)) {
                        DBUtils.executeBatch("taxc", SQL_UPDATE_SOLID_WASTE, paramList);
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    LOGGER.error("升级失败", e);
                    // The rethrow reaches the catch in beforeExecuteSqlWithResult, so updateTp is
                    // skipped and the upgrade reports failure.
                    throw e;
                }
            }
        }
    }

    /**
     * 更新固废信息_tp关联的污染物
     */
    private void updateTp() {
        // 判断相关表是否存在
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tdm_solidwaste_info_tp")
                || !DB.exitsTable(DBRoute.of("taxc"), "t_tcret_pollution_basedat")) {
            return;
        }

        // Mirrors update step for step, using the _tp table for both the select and the update.
        // The pollutant lookup is the same.
        List<Map<String, Object>> needUpdateDatas = DBUtils.query(SQL_SELECT_SOLID_WASTE_TP);
        if (EmptyCheckUtils.isNotEmpty(needUpdateDatas)) {
            // 编号中的单引号需转义
            List<Object> numbers = needUpdateDatas.stream().map(item -> item.get("FNUMBER")).map(item -> "'" + String.valueOf(item).replace("'", "''") + "'").collect(Collectors.toList());
            List<Map<String, Object>> pollutionDatas = DBUtils.query(String.format(SQL_SELECT_POLLUTION, StringUtils.join(numbers.toArray(), ",")));

            Map<String, Object> idMap = pollutionDatas.stream().collect(Collectors.toMap(item -> item.get("FNUMBER") + "", value -> value.get("FID"), (value1,value2)->value1));
            List<Object[]> paramList = new ArrayList<>(10);
            for (Map<String, Object> map : needUpdateDatas) {
                if (idMap.get(map.get("FNUMBER") + "") == null) {
                    continue;
                }
                Object fid = map.get("FID");
                Object fpollutiondataid = idMap.get(map.get("FNUMBER") + "");
                paramList.add(new Object[]{fpollutiondataid, fid});
            }
            // Same single-batch handling as in update: a failure marks the rollback, is logged and
            // is rethrown, and the upgrade is reported as failed.
            try (TXHandle txHandle = TX.required()) {
                try {
                    if (EmptyCheckUtils.isNotEmpty(paramList)) {
                        DBUtils.executeBatch("taxc", SQL_UPDATE_SOLID_WASTE_TP, paramList);
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    LOGGER.error("升级失败", e);
                    throw e;
                }
            }
        }
    }


}
