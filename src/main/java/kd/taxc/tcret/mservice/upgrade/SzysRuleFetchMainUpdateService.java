/*
 * Builds rule-fetch main records and per-cell summary records for drafts of the two szys template
 * types, rebuilding their amounts from the declaration change history. beforeExecuteSqlWithResult
 * calls updateMainAndSummary and turns any throwable into a failed UpgradeResult. For each draft,
 * updateMainAndSummary reuses the main record linked by draftid, or creates one, and fills it with
 * setrulefetchMain. It then groups the draft's history rows by cellid and passes each group to
 * setrulefetchSum on a reused or new summary record. All mains are saved in one call, then all
 * summaries.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class SzysRuleFetchMainUpdateService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(SzysRuleFetchMainUpdateService.class);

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
        String errorInfo = SUCCESS_INFO;
        String logContent = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long start = System.currentTimeMillis();
        // Per-cell errors are caught inside, but anything else thrown here, such as a failed save,
        // marks the whole upgrade as failed.
        try {
            updateMainAndSummary();
        } catch (Throwable e) {
            success = false;
            logContent = currentData + '\n' + ERROR_INFO + '\n';
            errorInfo = currentData + '\n' + getStackTraceMessage(e);
            LOGGER.error(ERROR_INFO, e);
        }

        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - start));
        logs.append(logContent);
        logs.append('\n');

        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(errorInfo);
        return result;
    }

    /**
     * Works through every draft in memory and saves only at the end, so a failure before the two
     * save calls leaves nothing written by this method.
     */
    private void updateMainAndSummary() {
        String szysQuerySql = "SELECT fid FROM t_tpo_declare_main_tsd WHERE ftemplatetype IN ('tcret_szyssbjmmxb','tcret_szysjtdg')";
        List<Map<String, Object>> needUpdateFidList = DBUtils.query(szysQuerySql);
        if (CollectionUtils.isNotEmpty(needUpdateFidList)) {
            List<Object> updateMainIds = needUpdateFidList.stream().map(m -> m.get("FID")).collect(Collectors.toList());
            DynamicObject[] declareMainTsds = BusinessDataServiceHelper.load(updateMainIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("tpo_declare_main_tsd"));
            List<DynamicObject> ruleFetchMainList = new ArrayList<>(declareMainTsds.length);
            List<DynamicObject> ruleFetchSumList = new ArrayList<>();
            for (DynamicObject rowData : declareMainTsds) {
                DynamicObject rulefetchMain = null;
                // setrulefetchMain stores the draft id in draftid, so this lookup finds a main
                // record written by an earlier run. A rerun therefore updates that record instead
                // of adding another.
                QFilter qFilter = new QFilter("draftid", "=", rowData.getPkValue());
                DynamicObjectCollection query = QueryServiceHelper.query("bdtaxr_rule_fetch_main",
                        "id", qFilter.toArray());
                if (CollectionUtils.isNotEmpty(query)) {
                    rulefetchMain = BusinessDataServiceHelper.loadSingle(query.get(0).getString("id"),
                            MetadataServiceHelper.getDataEntityType("bdtaxr_rule_fetch_main"));
                } else {
                    rulefetchMain = BusinessDataServiceHelper.newDynamicObject("bdtaxr_rule_fetch_main");
                }
                setrulefetchMain(rowData, rulefetchMain);
                ruleFetchMainList.add(rulefetchMain);

                // The filter compares sbbid with the string form of the draft's primary key.
                QFilter hisFilter = new QFilter("sbbid", "=", String.valueOf(rowData.getPkValue()));
                DynamicObjectCollection declareHis = QueryServiceHelper.query("tctb_declare_his",
                        "sbbid,cellid,modifytype,originalvalue,targetvalue,remark,modifierfield.id,modifydatefield",
                        hisFilter.toArray());
                if (CollectionUtils.isEmpty(declareHis)) {
                    continue;
                }
                // There is one group per report cell, and groupingBy never yields an empty list,
                // so setrulefetchSum always has a latest row to read.
                Map<String, List<DynamicObject>> groupedRows = declareHis.stream().collect(Collectors.groupingBy(e -> e.getString("cellid")));
                for (Map.Entry<String, List<DynamicObject>> entry : groupedRows.entrySet()) {
                    List<DynamicObject> changeRows = entry.getValue();
                    DynamicObject rulefetchSum = null;
                    // A summary is matched on both the main record's key and the cell, and when
                    // several match, the first id returned is reused.
                    QFilter sumqFilter = new QFilter("rulefetchmainid", "=", rulefetchMain.getPkValue());
                    sumqFilter.and("reportitem", "=", entry.getKey());
                    DynamicObjectCollection sumquery = QueryServiceHelper.query("bdtaxr_rule_fetch_summary",
                            "id", sumqFilter.toArray());
                    if (CollectionUtils.isNotEmpty(sumquery)) {
                        rulefetchSum = BusinessDataServiceHelper.loadSingle(sumquery.get(0).getString("id"),
                                MetadataServiceHelper.getDataEntityType("bdtaxr_rule_fetch_summary"));
                    } else {
                        rulefetchSum = BusinessDataServiceHelper.newDynamicObject("bdtaxr_rule_fetch_summary");
                    }
                    // A failure on one cell, for example a null date or amount in its history, is
                    // logged, and that cell's summary is left out of the save while the other
                    // cells continue.
                    try {
                        setrulefetchSum(rulefetchSum, changeRows, rulefetchMain);
                    } catch (Exception e) {
                        addLog(ERROR_INFO, entry.getKey() + '\n' + getStackTraceMessage(e));
                        continue;
                    }
                    ruleFetchSumList.add(rulefetchSum);
                }
            }
            // Mains are saved before summaries. The summary list can be empty when no draft has
            // history, which is why its save is guarded by the size check.
            SaveServiceHelper.save(ruleFetchMainList.toArray(new DynamicObject[0]));
            if (ruleFetchSumList.size() > 0) {
                SaveServiceHelper.save(ruleFetchSumList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Copies organisation, tax period, template, creator, purpose, tax system and area group from
     * the draft, reducing reference fields to their ids. datastatus is always set to "1".
     */
    private void setrulefetchMain(DynamicObject rowData, DynamicObject rulefetchMain) {
        rulefetchMain.set("org", rowData.get("org.id"));
        rulefetchMain.set("skssqq", rowData.get("skssqq"));
        rulefetchMain.set("skssqz", rowData.get("skssqz"));
        rulefetchMain.set("templateid", rowData.get("templateid.id"));
        rulefetchMain.set("creater", rowData.get("creator.id"));
        rulefetchMain.set("createtime", rowData.get("createtime"));
        rulefetchMain.set("purpose", rowData.get("draftpurpose"));
        rulefetchMain.set("datastatus", "1");
        rulefetchMain.set("taxsystem", rowData.get("taxsystem.id"));
        rulefetchMain.set("taxareagroup", rowData.get("taxareagroup.id"));
        rulefetchMain.set("draftid", rowData.get("id"));
    }

    /**
     * Header amounts come from the history row with the latest modifydatefield, while the edit
     * entries record every change. Example: if the latest row went from 100 to 130, amount and
     * lastamount are 130, originamount is 100 and adjustamount is 30.
     */
    private void setrulefetchSum(DynamicObject rulefetchSum,
                                 List<DynamicObject> changeRows,
                                 DynamicObject rulefetchMain) {
        // orElse(null) is reached only for an empty list, which the caller never passes. A null
        // modifydatefield makes the comparator throw.
        DynamicObject lastRow = changeRows.stream().max(Comparator.comparing(changeRow -> changeRow.getDate("modifydatefield"))).orElse(null);
        BigDecimal originalvalue = lastRow.getBigDecimal("originalvalue");
        BigDecimal targetvalue = lastRow.getBigDecimal("targetvalue");
        BigDecimal adjustAmount = targetvalue.subtract(originalvalue);
        String cellid = lastRow.getString("cellid");
        rulefetchSum.set("org", rulefetchMain.get("org"));
        rulefetchSum.set("skssqq", rulefetchMain.get("skssqq"));
        rulefetchSum.set("skssqz", rulefetchMain.get("skssqz"));
        rulefetchSum.set("amount", targetvalue);
        rulefetchSum.set("originamount", originalvalue);
        rulefetchSum.set("adjustamount", adjustAmount);
        rulefetchSum.set("lastamount", targetvalue);
        rulefetchSum.set("rulefetchmainid", rulefetchMain.get("id"));
        rulefetchSum.set("creater", rulefetchMain.get("creater"));
        rulefetchSum.set("createtime", rulefetchMain.get("createtime"));
        rulefetchSum.set("reportitem", cellid);
        // Both entry collections are cleared first, so a reused summary is rebuilt rather than
        // appended to. The card collection ends with exactly one row, which mirrors the header
        // amounts.
        DynamicObjectCollection cardentryentity = rulefetchSum.getDynamicObjectCollection("cardentryentity");
        cardentryentity.clear();
        DynamicObject cardRow = cardentryentity.addNew();
        cardRow.set("cardname", ResManager.loadKDString("手工录入调整金额", "SzysRuleFetchMainUpdateService_0", "taxc-tcret-mservice", new Object[0]));
        cardRow.set("cardamount", targetvalue);
        cardRow.set("cardadjustamount", adjustAmount);
        cardRow.set("cardtotalamount", targetvalue);
        DynamicObjectCollection editentryentity = rulefetchSum.getDynamicObjectCollection("editentryentity");
        editentryentity.clear();
        // Adds one edit row per history row, in the order the query returned them, each with its
        // own difference. For example, a change from 80 to 100 gives an editadjustamount of 20.
        for (DynamicObject changeRow : changeRows) {
            String remark = changeRow.getString("remark");
            BigDecimal preAdjust = changeRow.getBigDecimal("originalvalue");
            BigDecimal postAdjust = changeRow.getBigDecimal("targetvalue");
            BigDecimal editAdjustAmount = postAdjust.subtract(preAdjust);
            Long modifierfield = changeRow.getLong("modifierfield.id");
            Date modifydatefield = changeRow.getDate("modifydatefield");
            String modifytype = changeRow.getString("modifytype");
            DynamicObject editRow = editentryentity.addNew();
            editRow.set("adjusttype", modifytype);
            editRow.set("preadjust", preAdjust);
            editRow.set("editadjustamount", editAdjustAmount);
            editRow.set("postadjust", postAdjust);
            editRow.set("editadjustexplain", remark);
            editRow.set("creator", modifierfield);
            editRow.set("modifytime", modifydatefield);
        }
    }


}
