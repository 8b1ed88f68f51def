/*
 * Fills blank tax-limit values (ftaxlimit) on accrual entries whose declaration template type is
 * 'yhs'. beforeExecuteSqlWithResult runs update() and turns any throwable into a failed
 * UpgradeResult instead of propagating it. update() reads the blank entries and the yhs entries.
 * For each accrual entry it looks up candidates with the same org and tax-item name and takes the
 * period of the first candidate whose validity range covers the entry's tax period. Matched values
 * are then batch-written, and in the same transaction every entry still blank is set to 'single'.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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

public class YhsAccrualDetailTaxLimitUpgradeService extends AbstractUpgradeFormPlugin {

    /**
     * 日志处理类
     */
    private static final Log LOGGER = LogFactory.getLog(YhsAccrualDetailTaxLimitUpgradeService.class);
    /**
     * Both a single space and an empty string count as blank, so either form is selected. The org
     * id and period dates come from the declaration header joined on fid.
     */
    private static final String SQL_SELECT_ACCRUAL_ENTRY = "select f.forgid,f.fskssqq,f.fskssqz,m.fentryid,m.ftaxitem from t_tpo_declare_main_tsd f inner join t_tcret_accrual_entry m on f.fid = m.fid where f.ftemplatetype = 'yhs' and (m.ftaxlimit = ' ' or m.ftaxlimit='')";
    /**
     * Only rows with ftaxationsys = 1 and zh_CN names are read, so FNAME is compared as text
     * against the accrual entry's ftaxitem.
     */
    private static final String SQL_SELECT_YHS_ENTRY = "select t3.fname,t2.forgid,t1.fperiod,t1.ftaxrateid,t1.feffectivedate,t1.fexpirydate from t_tctb_yhs_entry t1 inner join t_tctb_tax_main t2 on t1.fid=t2.fid inner join t_tpo_tcsd_taxrateentry_l t3 on t3.fentryid=t1.ftaxrateid where t2.ftaxationsys = 1 and t3.flocaleid='zh_CN'";
    private static final String SQL_UPDATE_ACCRUAL_ENTRY = "update t_tcret_accrual_entry set ftaxlimit = ? where fentryid = ?";
    /**
     * Runs after the batch update, so it only reaches entries that found no matching period.
     */
    private static final String SQL_UPDATE_SINGLE = "update t_tcret_accrual_entry set ftaxlimit = 'single' where (ftaxlimit = ' ' or ftaxlimit = '') and fid in (select fid from t_tpo_declare_main_tsd where ftemplatetype ='yhs');";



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
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO,"DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try{
            update();
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.info(ERROR_INFO, t);
        }
        addLog(INFO,String.format("DATA UPGRADE END,USE TIME(MS)：%S",System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update(){
        // Both schema checks return quietly, so a database without the table or column reports a
        // successful upgrade with nothing changed.
        boolean tableExists = DB.exitsTable(DBRoute.of("taxc"), "t_tpo_declare_main_tsd");
        if (!tableExists) return;
        Set<String> columnNames = DB.getColumnNames(DBRoute.of("taxc"), "t_tctb_tax_main");
        boolean hasField = columnNames.contains("ftaxationsys");
        if (!hasField) return;
        //1 查询t_tpo_declare_main_tsd中ftemplatetype='yhs'且明细ftaxlimit为空的数据
        List<Map<String, Object>> needUpdateDatas = DBUtils.query(SQL_SELECT_ACCRUAL_ENTRY);
        if (!EmptyCheckUtils.isNotEmpty(needUpdateDatas))return;
        //2 查询yhs所有识别明细数据t_tctb_yhs_entry 包含归属期 生效期止
        List<Map<String, Object>> yhsEntrys = DBUtils.query(SQL_SELECT_YHS_ENTRY);
        //按组织+税目名称分组
        Map<Object, List<Map<String, Object>>> taxitemNameIdMap = yhsEntrys.stream().collect(Collectors.groupingBy(t -> t.get("FORGID")+""+t.get("FNAME")));
        //3 赋值
        List<Object[]> paramList = new ArrayList<>(10);
        for (Map<String, Object> row : needUpdateDatas){
            Date skssqq = (Date) row.get("FSKSSQQ");
            Date skssqz = (Date) row.get("FSKSSQZ");
            Object orgid = row.get("FORGID");
            String taxitem = (String)row.get("FTAXITEM");
            List<Map<String, Object>> mapList = taxitemNameIdMap.get(orgid+""+taxitem);
            // An entry with no candidates is skipped here and later gets 'single' from the
            // fallback statement.
            if (EmptyCheckUtils.isEmpty(mapList)) continue;
            // The candidate's range must contain the whole tax period: effective date ≤ period
            // start and expiry date ≥ period end. For example, a period of Jan 1–Mar 31 matches a
            // candidate valid Jan 1–Dec 31 but not one expiring Feb 28. Candidates with null dates
            // never match, and when several match, the first in query order wins.
            Optional<Map<String, Object>> optional = mapList.stream().filter(t -> t.get("FEFFECTIVEDATE") != null && ((Date)t.get("FEFFECTIVEDATE")).compareTo(skssqq)<=0).filter(t -> t.get("FEXPIRYDATE") != null && ((Date)t.get("FEXPIRYDATE")).compareTo(skssqz)>=0).findFirst();
            if (!optional.isPresent()) continue;
            // A matched candidate with an empty FPERIOD is treated as no match.
            if (!EmptyCheckUtils.isNotEmpty(optional.get().get("FPERIOD")))continue;
            Map<String, Object> map = optional.get();
            Object ftaxlimit = map.get("FPERIOD");//归属期
            Object fentryid = row.get("FENTRYID");
            paramList.add(new Object[]{ftaxlimit,fentryid});
        }
        //4 更新
        try(TXHandle txHandle = TX.required()){
            // The batch update and the fallback share one transaction. On error it is marked for
            // rollback, logged and rethrown.
            try{
                if (EmptyCheckUtils.isNotEmpty(paramList)) {
                    DBUtils.executeBatch("taxc", SQL_UPDATE_ACCRUAL_ENTRY, paramList);
                }
                // Runs even when paramList is empty, so unmatched entries are still defaulted.
                DBUtils.execute(SQL_UPDATE_SINGLE);
            }catch (Exception ex){
                txHandle.markRollback();
                LOGGER.error("升级失败",ex);
                throw ex;
            }
        }
    }

}
