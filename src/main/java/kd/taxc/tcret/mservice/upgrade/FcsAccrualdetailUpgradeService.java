/*
 * Data upgrade that fills in the tax source id and tax period on accrual detail entries whose
 * ftaxsourceid is 0 or null. Each of six passes reads those entries joined to declaration headers
 * of one tax type and reads the matching base records. It pairs the two on org plus number or
 * name, then batch-updates ftaxsourceid and ftaxlimit. The upgrade framework calls
 * beforeExecuteSqlWithResult, which runs the passes in order and turns any throwable into a failed
 * UpgradeResult. A failing pass stops the passes after it.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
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

public class FcsAccrualdetailUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(FcsAccrualdetailUpgradeService.class);
        //从价计征
    private static final String SQL_SELECT1 = "select f.forgid,m.fitemno,m.fentryid from t_tpo_declare_main_tsd f inner join t_tcret_accrual_entry m on f.fid = m.fid where f.ftaxtype = 7 and m.ftaxitem = '%s' and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
        //从价计征得fid
    private static final String SQL_SELECT2 = "select fid,ftaxpaylimit,forg,fnumber from t_tdm_fcs_basic_info";
        //从租计征
    private static final String SQL_SELECT3 = "select f.forgid,m.fitemno,m.fentryid from t_tpo_declare_main_tsd f inner join t_tcret_accrual_entry m on f.fid = m.fid where f.ftaxtype = 7 and m.ftaxitem = '%s' and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
        //从租计征得fid
    private static final String SQL_SELECT4 = "select fid,ffcsbyhirelimit,forg,fleasecontractno from t_tdm_house_rental_info";

        //从价计征
    private static final String SQL_SELECT5 = "select f.forgid,m.fprojectname,m.fentryid from t_tpo_declare_main_tsd f inner join t_tcret_accrual_entry m on f.fid = m.fid where f.ftaxtype = 7 and m.ftaxitem = '%s' and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
        //从价计征得fid
    private static final String SQL_SELECT6 = "select f.fid,f.ftaxpaylimit,f.forg,m.fname from t_tdm_fcs_basic_info f inner join t_tdm_fcs_basic_info_l m on f.fid = m.fid where m.flocaleid = 'zh_CN'";
    //从租计征
    private static final String SQL_SELECT7 = "select f.forgid,m.fprojectname,m.fentryid from t_tpo_declare_main_tsd f inner join t_tcret_accrual_entry m on f.fid = m.fid where f.ftaxtype = 7 and m.ftaxitem = '%s' and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
    //从租计征得fid
    private static final String SQL_SELECT8 = "select f.fid,f.ffcsbyhirelimit,f.forg,m.fbuildingname from t_tdm_house_rental_info f inner join t_tdm_house_rental_info_l m on f.fid = m.fid where m.flocaleid = 'zh_CN'";

    //土地
    private static final String SQL_SELECT9 = "select f.forgid,m.fitemno,m.fentryid from t_tpo_declare_main_tsd f inner join t_tcret_accrual_entry m on f.fid = m.fid where f.ftaxtype = 9 and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
    //土地的fid
    private static final String SQL_SELECT10 = "select fid,ftaxtimelimit,forgid,fnumber from t_tdm_tds_basic_info";
    //土地（按项目名称）
    private static final String SQL_SELECT11 = "select f.forgid,m.fprojectname,m.fentryid from t_tpo_declare_main_tsd f inner join t_tcret_accrual_entry m on f.fid = m.fid where f.ftaxtype = 9 and (m.ftaxsourceid = 0 or m.ftaxsourceid is null)";
    //土地的fid（按名称）
    private static final String SQL_SELECT12 = "select f.fid,f.ftaxtimelimit,f.forgid,m.fname from t_tdm_tds_basic_info f inner join t_tdm_tds_basic_info_l m on f.fid = m.fid where m.flocaleid = 'zh_CN'";
    //更新明细界面的税源fid
    private static final String SQL_UPDATE1 = "update t_tcret_accrual_entry set ftaxsourceid = ?,ftaxlimit = ? where fentryid = ?";
    /**
     * Returns this instance, so the base class calls back into this upgrade.
     */
    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Never throws: update() runs inside a catch of Throwable, so a failure is reported through
     * the returned UpgradeResult instead. On failure, success is false, the log gets currentData
     * and ERROR_INFO, and errorInfo gets the stack trace. logs, currentData and addLog come from
     * the base class.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        boolean success = true;
        String el = SUCCESS_INFO;
        String errorInfo = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            success = false;
            el = currentData + '\n' + ERROR_INFO + '\n';
            errorInfo = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", (System.currentTimeMillis() - startTime)));
        logs.append(el);
        logs.append('\n');
        upgradeResult.setLog(logs.toString());
        upgradeResult.setSuccess(success);
        // El is always set empty, so the el text only reaches the result through the appended log.
        upgradeResult.setEl("");
        upgradeResult.setErrorInfo(errorInfo);
        return upgradeResult;
    }

    /**
     * Each table is matched by number first and by name second. Each pass selects only entries
     * whose ftaxsourceid is still 0 or null, so an entry filled by number is not revisited by the
     * name pass.
     */
    private void update() {

        // 从租计征、从价计征取自基础资料  房产税、土地使用税
        // 从租计征   －》编号-项目名称    t_tpo_declare_main_tsd t_tcret_accrual_entry
        // 从价计征   －》编号-项目名称    t_tpo_declare_main_tsd t_tcret_accrual_entry
        // 房产税、土地 -》 基础资料      t_tcret_accrual_entry

        String czjz = ResManager.loadKDString("从租计征", "FcsAccrualdetailUpgradeService_0", "taxc-tcret-mservice");
        // The labels fill the '%s' placeholder of the by-price and by-rent detail queries. The
        // land passes pass "", and their SQL has no placeholder, so String.format ignores it.
        String cjjz = ResManager.loadKDString("从价计征", "FcsAccrualdetailUpgradeService_1", "taxc-tcret-mservice");

        // Arguments, in order: base table, detail query, item label, base query, base key column,
        // base tax-period column, detail key column, base org column. Column names are upper case
        // because the row maps are read with keys such as "FID" and "FORGID".
        updateTable("t_tdm_fcs_basic_info",SQL_SELECT1,cjjz,SQL_SELECT2,"FNUMBER","FTAXPAYLIMIT","FITEMNO","FORG");

        updateTable("t_tdm_house_rental_info",SQL_SELECT3,czjz,SQL_SELECT4,"FLEASECONTRACTNO","FFCSBYHIRELIMIT","FITEMNO","FORG");

        updateTable("t_tdm_fcs_basic_info",SQL_SELECT5,cjjz,SQL_SELECT6,"FNAME","FTAXPAYLIMIT","FPROJECTNAME","FORG");

        updateTable("t_tdm_house_rental_info",SQL_SELECT7,czjz,SQL_SELECT8,"FBUILDINGNAME","FFCSBYHIRELIMIT","FPROJECTNAME","FORG");

        // The land table keeps its org in FORGID rather than FORG, so the org column differs for
        // the two land passes.
        updateTable("t_tdm_tds_basic_info",SQL_SELECT9,"",SQL_SELECT10,"FNUMBER","FTAXTIMELIMIT","FITEMNO","FORGID");

        updateTable("t_tdm_tds_basic_info",SQL_SELECT11,"",SQL_SELECT12,"FNAME","FTAXTIMELIMIT","FPROJECTNAME","FORGID");
    }

    /**
     * Matches the detail rows from sql1 to the base rows from sql2 on org plus key and queues one
     * update per matched entry. All updates of the pass run as one batch.
     */
    private void updateTable(String tableName, String sql1, String item, String sql2, String fnumber, String ftaxpaylimit, String fitemno, String forgid) {
        //首先判断是表是否存在
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tpo_declare_main_tsd")
                || !DB.exitsTable(DBRoute.of("taxc"), tableName)) {
            // If the declaration table or the base table is missing, the pass does nothing.
            return;
        }
        //查询申报明细数据与税源基础资料
        List<Map<String, Object>> entryRows = DBUtils.query(String.format(sql1, item));
        List<Map<String, Object>> baseRows = DBUtils.query(sql2);
        if(EmptyCheckUtils.isNotEmpty(entryRows)){
            // Key is the org value joined to the code or name as text; for example org 100 with
            // number "A01" gives "100A01". On duplicate keys the first base row wins.
            Map<String, Object> fidMap = baseRows.stream().collect(Collectors.toMap(a -> a.get(forgid)+""+a.get(fnumber)+"", b -> b.get("FID"), (m, n) -> m));
            // The tax period is wrapped in Optional because Collectors.toMap rejects null values;
            // it is unwrapped back to null when the update parameters are built.
            Map<String, Optional<Object>> taxLimitMap = baseRows.stream().collect(Collectors.toMap(a -> a.get(forgid)+""+a.get(fnumber)+"", b -> Optional.ofNullable(b.get(ftaxpaylimit)), (m, n) -> m));
            List<Object[]> paramList = new ArrayList<>(10);
            for (Map<String,Object> map : entryRows){
                // An entry with no base record for its key is left unchanged.
                if(fidMap.get(map.get("FORGID")+""+map.get(fitemno)+"") == null){
                    //说明明细界面的编号对应的基础资料没记录了
                    continue;
                }
                Object taxsourceid = fidMap.get(map.get("FORGID")+""+map.get(fitemno)+"");
                // taxLimitMap has the same keys as fidMap, so this get is non-null once the check
                // above passes.
                Object taxlimit = taxLimitMap.get(map.get("FORGID")+""+map.get(fitemno)+"").orElse(null);
                Object entryid = map.get("FENTRYID");
                // Order matches the SQL_UPDATE1 placeholders: ftaxsourceid, ftaxlimit, fentryid.
                paramList.add(new Object[]{ taxsourceid,taxlimit,entryid});
            }
            // All updates of one pass run in one transaction. A batch failure rolls back only this
            // pass, is logged and rethrown, so the remaining passes do not run.
            try (TXHandle txHandle = TX.required()) {
                try {
                    // When nothing matched, no update is sent, though the transaction is still
                    // opened and closed.
                    if (EmptyCheckUtils.isNotEmpty(paramList)) {
                        DBUtils.executeBatch("taxc",
                                SQL_UPDATE1,
                                paramList);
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
