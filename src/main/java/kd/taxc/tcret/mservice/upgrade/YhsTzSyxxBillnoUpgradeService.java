/*
 * Gives bill numbers from the code-rule service to yhs ledger rows and to yhs tax-source info rows
 * that have none. beforeExecuteSqlWithResult calls updateTz and then updateSyxx. Each method reads
 * the unnumbered rows oldest first and generates one number per row from a new in-memory entity
 * holding only the period start. It then batch-updates the rows. Each step returns without changes
 * when it has no such rows or its entity metadata cannot be loaded. Any failure ends in a failed
 * UpgradeResult rather than an exception.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class YhsTzSyxxBillnoUpgradeService extends AbstractUpgradeFormPlugin {

    /**
     * 日志处理类
     */
    private static final Log LOGGER = LogFactory.getLog(YhsTzSyxxBillnoUpgradeService.class);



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
            updateTz();
            updateSyxx();
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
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

    private void updateTz(){
        // A bill number of a space, an empty string or null counts as missing. Ordering by
        // creation time makes numbers get generated in the order the rows were created.
        String exists = "select fid,fskssqq from t_tcret_yhs_tz where (fbillno = ' ' or fbillno = '' or fbillno is null) order by fcreatetime";
        String updateSql = "update t_tcret_yhs_tz set fbillno = ? where fid = ?";
        List<Map<String, Object>> existsData = DBUtils.query("taxc",exists);

        //若不存在则退出
        if (existsData.size() == 0)return;
        //判断元数据是否存在 不存在则退出
        Boolean isMetadata = metaIsExist("tcret_yhs_tax_account");
        if (!isMetadata)return;

        List<Object[]> paramList = new ArrayList<>(64);
        for (Map<String, Object> row : existsData) {
            Object fid = row.get("FID");
            // The entity is never saved. It only supplies skssqq so the code rule can use the
            // period start when it builds the number.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcret_yhs_tax_account");
            dynamicObject.set("skssqq",row.get("FSKSSQQ"));
            String number = CodeRuleServiceHelper.getNumber("tcret_yhs_tax_account", dynamicObject, null);
            paramList.add(new Object[]{number,fid});
        }
        // All numbers are generated before this block, and the batch is one statement set inside
        // it, so on failure it is marked for rollback and rethrown.
        try(TXHandle txHandle = TX.required()){
            try{
                if (EmptyCheckUtils.isNotEmpty(paramList)) {
                    DBUtils.executeBatch("taxc", updateSql, paramList);
                }
            }catch (Exception ex){
                // The error is logged, rolled back and rethrown, so updateSyxx does not run after
                // a failure here.
                txHandle.markRollback();
                LOGGER.error("升级失败",ex);
                throw ex;
            }
        }
    }

    private void updateSyxx(){
        // Same pattern as updateTz, applied to the tax-source info table and its own entity and
        // code rule.
        String exists = "select fid,fskssqq from t_tcret_sycj_yhsxx where (fbillno = ' ' or fbillno = '' or fbillno is null) order by fcreatetime";
        String updateSql = "update t_tcret_sycj_yhsxx set fbillno = ? where fid = ?";
        List<Map<String, Object>> existsData = DBUtils.query("taxc", exists);

        if (existsData.size() == 0) return;

        Boolean isMetadata = metaIsExist("tcret_yhs_tax_source_info");
        if (!isMetadata)return;

        List<Object[]> paramList = new ArrayList<>(64);
        for (Map<String, Object> row : existsData) {
            Object fid = row.get("FID");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcret_yhs_tax_source_info");
            dynamicObject.set("skssqq",row.get("FSKSSQQ"));
            String number = CodeRuleServiceHelper.getNumber("tcret_yhs_tax_source_info", dynamicObject, null);
            paramList.add(new Object[]{number,fid});
        }
        // A failure here arrives at beforeExecuteSqlWithResult after updateTz's block has already
        // finished.
        try(TXHandle txHandle = TX.required()){
            try{
                if (EmptyCheckUtils.isNotEmpty(paramList)) {
                    DBUtils.executeBatch("taxc", updateSql, paramList);
                }
            }catch (Exception ex){
                txHandle.markRollback();
                LOGGER.error("升级失败",ex);
                throw ex;
            }
        }
    }

    @Override
    protected Boolean metaIsExist(String entityName) {
        try {
            MetadataUtil.getEntityById(entityName);
            return Boolean.TRUE;
        } catch (Exception e) {
            LOGGER.error(e);
            return Boolean.FALSE;
        }
    }
}
