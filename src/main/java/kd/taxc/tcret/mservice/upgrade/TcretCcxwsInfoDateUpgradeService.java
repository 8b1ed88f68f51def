/*
 * Fills the empty tax period on t_tcret_ccxws_info rows where fislslf is '1' and both period dates
 * are null. It matches them on fsbbid to t_tcret_ccxws_zb_hb, taking the earliest child fstartdate
 * as fskssqq and the latest fenddate as fskssqz. beforeExecuteSqlWithResult wraps update with
 * timing logs and turns any throwable into a failed result. update writes all changes in one batch
 * inside a transaction.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
 * 主表中“税款所属期起”和“税款所属期止”为空的数据，更新为子表中对应sbbid的fstartdate最小值和fenddate最大值
 */
public class TcretCcxwsInfoDateUpgradeService extends AbstractUpgradeFormPlugin {

    //配置初始化日志对象
    private static final Log LOGGER = LogFactory.getLog(TcretCcxwsInfoDateUpgradeService.class);

    //查询主表中需要更新数据的sql
    private static final String SQL_SELECT_CCXWS_INFO = "select fid,fsbbid,fskssqq,fskssqz from t_tcret_ccxws_info where fislslf = '1' and fskssqq is null and fskssqz is null";

    //查询子表中，主表下对应sbbid的datetime数据
    private static final String SQL_SELECT_CCXWS_ZB = "select fid,fsbbid,fstartdate,fenddate from t_tcret_ccxws_zb_hb where fsbbid in (%s)";
    //更新sql
    private static final String SQL_UPDATE = "update t_tcret_ccxws_info set fskssqq = ?,fskssqz = ? where fid = ?";

    /**
     * Supplies this object to AbstractUpgradeFormPlugin; getLogger below supplies the class
     * logger.
     */
    protected IUpgradeService getService() {
        return this;
    }

    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;

        String info = SUCCESS_INFO;

        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();

        // A failure in update, including the exception rethrown after rollback, is caught here, so
        // the method returns a result rather than throwing.
        try {
            //升级主表数据
            update();
        } catch (final Throwable t) {
            success = false;
            // currentData, logs and the message constants are inherited from
            // AbstractUpgradeFormPlugin.
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log).append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);

        return result;
    }


    private void update() {
        //先判断表是否存在
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tcret_ccxws_zb_hb") || !DB.exitsTable(DBRoute.of("taxc"), "t_tcret_ccxws_info")) {
            return;
        }
        //获取主表中需要更新的数据
        List<Map<String, Object>> needUpdateDatas =DBUtils.query(SQL_SELECT_CCXWS_INFO);
        if (EmptyCheckUtils.isNotEmpty(needUpdateDatas)) {
            //需要更新的sbbid
            List<Object> sbbIds = needUpdateDatas.stream().map(s -> s.get("FSBBID")).map(s -> ("'" + s + "'")).collect(Collectors.toList());
            List<Map<String, Object>> declareMainDatas = DBUtils.query(String.format(SQL_SELECT_CCXWS_ZB, StringUtils.join(sbbIds.toArray(), ",")));
            //分组，key为sbbid
            Map<Object, List<Map<String, Object>>> sbbidMap = declareMainDatas.stream().collect(Collectors.groupingBy(a -> a.get("FSBBID") + ""));
            //每个sbbid对应的起止日期
            Map<Object,Map<String,Object>> sbbidDateMap= new HashMap<>(10);
            //获取每个sbbid的最小StartDATETIME和最大EndDATETIME
            for (Map.Entry<Object, List<Map<String, Object>>> entry : sbbidMap.entrySet()) {
                Map<String,Object> dateMap = new HashMap<>(10);
                // Null child dates are filtered out before taking min and max; example: start
                // dates null, A and B, with A earlier, give A.
                List<Date> startDates = entry.getValue().stream().filter(a -> a.get("FSTARTDATE") != null).map(a -> (Date) a.get("FSTARTDATE")).collect(Collectors.toList());
                List<Date> endDates = entry.getValue().stream().filter(a -> a.get("FENDDATE") != null).map(a -> (Date) a.get("FENDDATE")).collect(Collectors.toList());

                // If every child row of an sbbid has a null start (or end) date, that declaration
                // keeps its null period.
                if (startDates.isEmpty() || endDates.isEmpty()) {
                    continue;
                }
                dateMap.put("FSTARTDATE",Collections.min(startDates));
                dateMap.put("FENDDATE",Collections.max(endDates));
                sbbidDateMap.put(entry.getKey(),dateMap);
            }
            List<Object[]> paramList = new ArrayList<>(10);
            for(Map<String,Object> row:needUpdateDatas){
                // Both sides key on the string form of FSBBID. Rows with no child data keep their
                // null dates.
                if(sbbidDateMap.get(row.get("FSBBID")+"")==null){
                    continue;
                }
                Object fid = row.get("FID");
                Object fskssqq = sbbidDateMap.get(row.get("FSBBID") + "").get("FSTARTDATE");
                Object fskssqz = sbbidDateMap.get(row.get("FSBBID") + "").get("FENDDATE");
                paramList.add(new Object[]{fskssqq, fskssqz, fid});
            }
            //批量更新
            TXHandle txHandle = TX.required();
            try {
                if(EmptyCheckUtils.isNotEmpty(paramList)){
                    DBUtils.executeBatch("taxc", SQL_UPDATE, paramList);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                LOGGER.error("升级失败", e);
                throw e;
            } finally {
                txHandle.close();
            }
        }
    }


}
