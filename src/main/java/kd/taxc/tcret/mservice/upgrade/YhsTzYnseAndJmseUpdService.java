/*
 * Recomputes the payable amount (fynse) and the relief amount (fjmse) on yhs ledger rows where
 * either value is zero or null. updateTz reads those rows and loads the deduction type for each
 * referenced deduction code in one query. It computes the payable amount with YhsUtils.calcTzYnse
 * and derives the relief from it and the deduction type. Both values are then batch-written in one
 * transaction. Unlike the other upgrade steps, a failure is rethrown, so no UpgradeResult is
 * returned.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

public class YhsTzYnseAndJmseUpdService extends AbstractUpgradeFormPlugin {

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
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
            // The throwable is wrapped and rethrown, so the end-of-upgrade log and the result
            // below are reached only on success.
            throw new RuntimeException(t);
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
        // A row qualifies if either amount is zero or null, and both amounts are then overwritten,
        // including the one that was already set.
        String exists = "select fid,ftaxation,ftaxrate,fverifyrate,fcalctaxamount,fdeductioncode from t_tcret_yhs_tz where fynse = 0 or fjmse = 0 or fynse is null or fjmse is null;";
        List<Map<String, Object>> existsData = DBUtils.query("taxc", exists);
        //若不存在则退出
        if (existsData.size() == 0) return;
        // 按减免性质代码查询减免类型
        String ids = existsData.stream()
                .map(t -> t.get("FDEDUCTIONCODE") == null ? "0" : t.get("FDEDUCTIONCODE").toString())
                .collect(Collectors.joining(","));
        Map<Object,Object> fdeductiontypeMap = new HashMap<>(4);
        if (ids.length()>0){
            String jmlxsql = String.format("select fid,fdeductiontype from t_tpo_taxdeduction where fid in (%s);", ids);
            List<Map<String, Object>> jmdas = DBUtils.query("taxc", jmlxsql);
            // On a repeated fid the first deduction type is kept.
            fdeductiontypeMap = jmdas.stream().collect(Collectors.toMap(t -> t.get("FID"), t -> t.get("FDEDUCTIONTYPE"),(k1, k2)->k1));
        }
        List<Object[]> paramList = new ArrayList<>(64);
        for (Map<String, Object> row : existsData) {
            Object fid = row.get("FID");
            String ftaxation = row.get("FTAXATION") != null ? (String)row.get("FTAXATION") :"";
            String ftaxrate = row.get("FTAXRATE") != null ? (String)row.get("FTAXRATE") :"";
            // A missing verify rate defaults to 1 and a missing calc amount to 0. A missing
            // taxation or tax rate defaults to an empty string.
            BigDecimal fverifyrate = row.get("FVERIFYRATE") != null ? (BigDecimal)row.get("FVERIFYRATE") : BigDecimal.ONE;
            BigDecimal fcalctaxamount = row.get("FCALCTAXAMOUNT") != null ? (BigDecimal) row.get("FCALCTAXAMOUNT") : BigDecimal.ZERO ;
            // A missing code becomes 0L, which only finds a type if a deduction row with fid 0
            // exists. Otherwise the lookup below falls back to "".
            Long fdeductioncode = row.get("FDEDUCTIONCODE") != null ? (Long) row.get("FDEDUCTIONCODE") : 0L;
            BigDecimal ynse = YhsUtils.calcTzYnse(ftaxation,  fcalctaxamount, fverifyrate, ftaxrate);
            // The lookup hits only when the map's FID key equals this Long value. A miss gives "",
            // which String.valueOf passes on as an empty deduction type.
            Object jmlx = fdeductiontypeMap.getOrDefault(fdeductioncode,"");
            BigDecimal jmse = YhsUtils.calcTzJmse(String.valueOf(jmlx), ynse);
            paramList.add(new Object[]{ynse,jmse,fid});
        }
        String update = "update t_tcret_yhs_tz set fynse=?,fjmse=? where fid=?;";
        try(TXHandle txHandle = TX.required()){
            try{
                if (EmptyCheckUtils.isNotEmpty(paramList)) {
                    DBUtils.executeBatch("taxc", update, paramList);
                }
            }catch (Exception ex){
                // No logging here: the exception is logged by beforeExecuteSqlWithResult before it
                // is wrapped and rethrown.
                txHandle.markRollback();
                throw ex;
            }
        }
    }

}
