/*
 * Runs before the upgrade SQL and writes onto each stamp duty account in t_tcret_yhs_tz the id and
 * declaration id of its tax source record. It finds that record through the account's sub-entries,
 * whose tax source number matches the record's gather number. beforeExecuteSqlWithResult times
 * update() and builds the result from logging members inherited from AbstractUpgradeFormPlugin.
 * getService and getLogger hand this instance and its logger to that base class.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
 * 按印花税税源采集信息回写印花税台账的来源id和申报表id
 */
public class YhsAccountUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(YhsAccountUpgradeService.class);
    /**
     * Joins tax source records to account sub-entries by gather number, then to the account header
     * via forignalid; an account reached through several sub-entries appears once per match and
     * gets several updates in one batch.
     */
    private static final String SQL_SELECT_ACCOUNT = "select f.fid ftaxsourceid,f.fbillno,n.fid faccountid,f.fsbbid from t_tcret_sycj_yhsxx f " +
            "inner join t_tcret_yhs_tzfb m on m.ftaxsourceno = f.fgathernumber inner join t_tcret_yhs_tz n on n.fid = m.forignalid";
    /**
     * Parameters are source id, declaration id and account id, in the order update() builds them.
     */
    private static final String SQL_UPDATE_ACCOUNT = "update t_tcret_yhs_tz set fsourceid = ?,fsbbid = ? where fid = ?";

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
        boolean success = true;
        // Both texts start as success and change only in the catch; info is set as error info even
        // when the run succeeds.
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();

        try {
            update();
        } catch (Throwable t) {
            // Errors are caught here and never rethrown; the result reports the failure, with the
            // stack trace in the error info.
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.info(ERROR_INFO, t);
        }
        // %S prints the elapsed milliseconds, which for a number is just the digits.
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", (System.currentTimeMillis() - startTime)));
        logs.append(log).append('\n');

        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        // If any of the three tables is missing nothing is changed and the run still reports
        // success.
        if (DB.exitsTable(DBRoute.of("taxc"), "t_tcret_sycj_yhsxx") && DB.exitsTable(DBRoute.of("taxc"), "t_tcret_yhs_tzfb") && DB.exitsTable(DBRoute.of("taxc"), "t_tcret_yhs_tz")) {
            List<Map<String, Object>> needUpdateDatas = DBUtils.query(SQL_SELECT_ACCOUNT);
            if (EmptyCheckUtils.isNotEmpty(needUpdateDatas)) {
                List<Object[]> paramList = new ArrayList<>(10);
                for (Map<String, Object> row : needUpdateDatas) {
                    Object ftaxsourceid = row.get("FTAXSOURCEID");
                    Object fsbbid = row.get("FSBBID");
                    Object faccountid = row.get("FACCOUNTID");
                    paramList.add(new Object[]{ftaxsourceid, fsbbid, faccountid});
                }
                // All updates share one transaction, so a failed batch leaves no account changed
                // by this run.
                TXHandle txHandle = TX.required();
                // A batch failure is logged, rolled back and rethrown, so the caller reports it.
                try {
                    if (EmptyCheckUtils.isNotEmpty(paramList)) {
                        DBUtils.executeBatch("taxc", SQL_UPDATE_ACCOUNT, paramList);
                    }
                } catch (Exception ex) {
                    LOGGER.error("update t_tcret_yhs_tz error", ex);
                    txHandle.markRollback();
                    throw ex;
                } finally {
                    txHandle.close();
                }
            }
        }
    }

}
