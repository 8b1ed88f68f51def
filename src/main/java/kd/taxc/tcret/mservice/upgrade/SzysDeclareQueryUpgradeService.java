/*
 * Fills in missing declaration entry rows and corrects the payable amount on declaration headers
 * of types szys_a and szys_b. The source for both is the 'sum' rows of t_tcwat_declare_a_tax.
 * beforeExecuteSqlWithResult runs update() first and updateBqybtse() second. If either throws, the
 * throwable becomes a failed UpgradeResult carrying the stack trace and does not escape. Both
 * steps run the same source query, match its fsbbid against the header fid, and write through one
 * batch inside a required transaction.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

@SuppressWarnings("Duplicates")
public class SzysDeclareQueryUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(SzysDeclareQueryUpgradeService.class);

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
        // One catch guards both steps, so a failure in update() means updateBqybtse() never runs,
        // and the result reports failure instead of rethrowing.
        try {
            update();
            updateBqybtse();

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
     * Inserts an entry row for each header that has none, copying payable, relief, prepaid and due
     * amounts from the matching sum row. It returns without writing if either table is missing, if
     * no header lacks entries, or if there are no sum rows.
     */
    private void update() {
        String exists = "select fid from t_tctb_declare_main where fid not in (select fid from t_tctb_declare_entry) and (fnsrtype = 'szys_a' or fnsrtype = 'szys_b')";
        String insertSql = "insert into t_tctb_declare_entry (fentryid,fid,fynse,fjmse,fyjse,fbqdybtse) values (?,?,?,?,?,?)";
        String szysQuerySql = "select fsbbid,fbqynse,fbqjmse,fbqyjse,fbqybtse from t_tcwat_declare_a_tax where fewblxh = 'sum'";
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tctb_declare_main")) {
            return;
        }
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tctb_declare_entry")) {
            return;
        }

        List<Map<String, Object>> existsData = DBUtils.query("taxc", exists);
        if (existsData.size() == 0) {
            return;
        }
        // Only headers that still lack entries are kept here, so sum rows for headers that already
        // have entries are skipped. fsbbid is read as a string and parsed to long before the
        // lookup, so a non-numeric value throws NumberFormatException and fails the whole upgrade.
        Set<Object> ids = existsData.stream().map(m -> m.get("FID")).collect(Collectors.toSet());
        List<Map<String, Object>> szysEntrys = DBUtils.query("taxc", szysQuerySql);

        if (CollectionUtils.isEmpty(szysEntrys)) {
            return;
        } else {
            List<Object[]> paramList = new ArrayList<>(10);
            for (Map<String, Object> szysEntry : szysEntrys) {
                if (!ids.contains(Long.parseLong((String)szysEntry.get("FSBBID")))){
                    continue;
                }
                // A fresh id is drawn for each sum row, so two sum rows with the same fsbbid give
                // that header two entry rows.
                long fentryid = DBUtils.getLongId("t_tctb_declare_entry");
                long fsbbid = Long.parseLong((String) szysEntry.get("FSBBID"));
                Object fynse = szysEntry.get("FBQYNSE");
                Object fjmse = szysEntry.get("FBQJMSE");
                Object fyjse = szysEntry.get("FBQYJSE");
                Object fybse = szysEntry.get("FBQYBTSE");
                paramList.add(new Object[]{fentryid, fsbbid, fynse, fjmse, fyjse, fybse});
            }

            // A failed batch is marked for rollback, logged and rethrown, so the caller does not
            // go on to updateBqybtse().
            try (TXHandle txHandle = TX.required()) {
                try {
                    if (EmptyCheckUtils.isNotEmpty(paramList)) {
                        DBUtils.executeBatch("taxc", insertSql, paramList);
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    LOGGER.error("升级失败", e);
                    throw e;
                }
            }
        }
    }

    /**
     * Sets fbqybtse on each szys header to the value in its matching sum row, writing only where
     * the two differ. Headers with no match, or whose source value is null, are left unchanged.
     */
    private void updateBqybtse() {
        String exists = "select fid,fbqybtse from t_tctb_declare_main where fnsrtype = 'szys_a' or fnsrtype = 'szys_b'";
        String updateSql = "update t_tctb_declare_main set fbqybtse = ? where fid = ?";
        String szysQuerySql = "select fsbbid,fbqynse,fbqjmse,fbqyjse,fbqybtse from t_tcwat_declare_a_tax where fewblxh = 'sum'";
        if (!DB.exitsTable(DBRoute.of("taxc"), "t_tctb_declare_main")) {
            return;
        }
        List<Map<String, Object>> existsData = DBUtils.query("taxc", exists);
        if (existsData.size() == 0) {
            return;
        }
        List<Map<String, Object>> szysEntrys = DBUtils.query("taxc", szysQuerySql);
        // The map is keyed by fsbbid as text so it can be compared with fid.toString(). Rows with
        // a null amount are dropped, and when fsbbid repeats, the first row read wins.
        Map<String, Object> bqybtseMap = szysEntrys.stream().filter(m -> m.get("FBQYBTSE") != null).collect(Collectors.toMap(m -> m.get("FSBBID").toString(), m -> m.get("FBQYBTSE"), (v1, v2) -> v1));

        if (CollectionUtils.isEmpty(szysEntrys)) {
            return;
        } else {
            List<Object[]> paramList = new ArrayList<>(10);
            for (Map<String, Object> mainRow : existsData) {
                if (bqybtseMap.get(mainRow.get("FID").toString()) == null) {
                    continue;
                }
                // compareTo ignores scale, so 12.50 and 12.5 count as equal and produce no update.
                if (((BigDecimal) mainRow.get("FBQYBTSE")).compareTo((BigDecimal) bqybtseMap.get(mainRow.get("FID").toString())) != 0) {
                    Object fid = mainRow.get("FID");
                    Object fbqybtse = bqybtseMap.get(mainRow.get("FID").toString());
                    paramList.add(new Object[]{fbqybtse, fid});
                }

            }

            // Failures are handled the same way as in update(): the rethrown error reaches the
            // catch in beforeExecuteSqlWithResult.
            try (TXHandle txHandle = TX.required()) {
                try {
                    if (EmptyCheckUtils.isNotEmpty(paramList)) {
                        DBUtils.executeBatch("taxc", updateSql, paramList);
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
