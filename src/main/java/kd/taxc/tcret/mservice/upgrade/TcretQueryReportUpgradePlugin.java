/*
 * Fills the declaration entry table t_tcret_declare_entry for 'ccxws' declarations in
 * t_tctb_declare_main that have no entry rows yet, as a step run before the upgrade SQL. update()
 * finds those declaration ids and reads their report rows from t_tcret_ccxws_zb_hb. It groups the
 * rows by declaration, tax type and period, totals four amounts per group and inserts one entry
 * per group in a single batch inside a transaction. taxTypeMap turns each tax type name into a
 * short code, and the outcome comes back as a log string.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TcretQueryReportUpgradePlugin implements IUpgradeService {

    private static final String SEPARATOR = "_";
    /**
     * Maps tax type names to the short codes stored in ftaxtype. Keys are the strings ResManager
     * returns when the class is initialised, so a row's tax type only matches if its normalised
     * text equals one of them.
     */
    private static final Map<String, String> taxTypeMap = new HashMap<String, String>(){
        {
            put(ResManager.loadKDString("城镇土地使用税","TcretQueryReportUpgradePlugin_0", "taxc-tcret",new Object[0]),"cztdsys");
            put(ResManager.loadKDString("印花税","TcretQueryReportUpgradePlugin_1", "taxc-tcret",new Object[0]),"yhs");
            put(ResManager.loadKDString("房产税","TcretQueryReportUpgradePlugin_2", "taxc-tcret",new Object[0]),"fcs");
            put(ResManager.loadKDString("环境保护税","TcretQueryReportUpgradePlugin_3", "taxc-tcret",new Object[0]),"hbs");
            put(ResManager.loadKDString("车船税","TcretQueryReportUpgradePlugin_4", "taxc-tcret",new Object[0]),"ccs");
            put(ResManager.loadKDString("契税","TcretQueryReportUpgradePlugin_5", "taxc-tcret",new Object[0]),"qs");
            put(ResManager.loadKDString("耕地占用税","TcretQueryReportUpgradePlugin_6", "taxc-tcret",new Object[0]), "gdzys");
            put(ResManager.loadKDString("资源税","TcretQueryReportUpgradePlugin_7", "taxc-tcret",new Object[0]),"zys");
            put(ResManager.loadKDString("土地增值税","TcretQueryReportUpgradePlugin_8", "taxc-tcret",new Object[0]),"tdzzs");
            put(ResManager.loadKDString("烟叶税","TcretQueryReportUpgradePlugin_9", "taxc-tcret",new Object[0]),"yys");
        }
    };

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Success is set before the work runs and never changed, so a failed update still reports
        // success and its message shows only in the log.
        result.setSuccess(true);

        String log = update();

        result.setLog(log);
        return result;
    }

    private String update() {
        try {
            // Picks 'ccxws' declarations with no rows in t_tcret_declare_entry yet, so a second
            // run skips ids already filled.
            String exists = "select fid from t_tctb_declare_main where fid not in (select fid from t_tcret_declare_entry) and fnsrtype = 'ccxws'";
            String insertSql = "insert into t_tcret_declare_entry (fentryid,fid,ftaxtype,fskssqq,fskssqz,fynse,fjmse,fyjse,fbqybtse) values (?,?,?,?,?,?,?,?,?)";
            String tcretQuerySql = "select fsbbid,ftaxtype,fstartdate,fenddate,fynse,fjmse,fyjse,fybse from t_tcret_ccxws_zb_hb where fsbbid in (%s)";
            if (DB.exitsTable(DBRoute.of("taxc"), "t_tctb_declare_main")) {
                StringBuilder stringBuilder = new StringBuilder();
                // 先查询需要更新的数据
                List<Map<String, Object>> needUpdateDatas = DBUtils.query(exists);
                if (EmptyCheckUtils.isNotEmpty(needUpdateDatas)) {
                    // Ids are joined with "','" and the caller adds the outer quotes, so ids 11
                    // and 12 become '11','12' in the IN clause.
                    String fsbbidStr = needUpdateDatas.stream().map(row -> String.valueOf(row.get("FID")))
                            .collect(Collectors.joining("','"));
                    // 查询报表数据，按照申报id、税种、税款所属期起止分组
                    List<Map<String, Object>> tcretEntrys = DBUtils.query("taxc", String.format(tcretQuerySql, "'" + fsbbidStr + "'"));
                    if (EmptyCheckUtils.isNotEmpty(tcretEntrys)) {
                        // The key is declaration id, normalised tax type, start and end joined by
                        // underscores, e.g. 11_<type>_<start>_<end>; rows sharing all four become
                        // one entry.
                        Map<Object, List<Map<String, Object>>> tcretEntrysMap = tcretEntrys.stream().collect(Collectors.groupingBy(row -> String.valueOf(row.get("FSBBID")) + SEPARATOR + StringUtil.formatStringNoBlank(String.valueOf(row.get("FTAXTYPE"))) + SEPARATOR + String.valueOf(row.get("FSTARTDATE")) + SEPARATOR + String.valueOf(row.get("FENDDATE"))));
                        List<Object[]> paramList = new ArrayList<>(10);
                        for (Map.Entry<Object, List<Map<String, Object>>> entry : tcretEntrysMap.entrySet()) {
                            if (EmptyCheckUtils.isNotEmpty(entry.getValue())) {
                                List<Map<String, Object>> list = entry.getValue();
                                // 解析数据
                                String taxtype = StringUtil.formatStringNoBlank(String.valueOf(list.get(0).get("FTAXTYPE")));
                                // A group whose type has no code in taxTypeMap inserts nothing.
                                if (taxTypeMap.get(taxtype) == null) {
                                    stringBuilder.append(taxtype).append("\n");
                                    continue;
                                }

                                long fentryid = DBUtils.getLongId("t_tcret_declare_entry");
                                // FSBBID is cast to String before parsing, so it must come back as
                                // text; id, type and period come from the first row since every
                                // row of the group shares them.
                                long fsbbid = Long.parseLong((String) list.get(0).get("FSBBID"));
                                Object ftaxtype = taxTypeMap.get(taxtype);
                                Object fskssqq = list.get(0).get("FSTARTDATE");
                                Object fskssqz = list.get(0).get("FENDDATE");
                                BigDecimal fynse = BigDecimal.ZERO;
                                BigDecimal fjmse = BigDecimal.ZERO;
                                BigDecimal fyjse = BigDecimal.ZERO;
                                BigDecimal fybse = BigDecimal.ZERO;
                                // Sums each amount over the group, e.g. fynse 100 and 50 give 150.
                                // A null amount makes add throw, which ends the run through the
                                // outer catch.
                                for (Map<String, Object> objectMap : list) {
                                    fynse = fynse.add((BigDecimal) objectMap.get("FYNSE"));
                                    fjmse = fjmse.add((BigDecimal) objectMap.get("FJMSE"));
                                    fyjse = fyjse.add((BigDecimal) objectMap.get("FYJSE"));
                                    fybse = fybse.add((BigDecimal) objectMap.get("FYBSE"));
                                }
                                // Order must match the insertSql columns; the summed fybse fills
                                // fbqybtse.
                                paramList.add(new Object[]{fentryid, fsbbid, ftaxtype, fskssqq, fskssqz, fynse, fjmse, fyjse, fybse});
                            }
                        }
                        // The batch runs in one transaction; on an exception it is marked for
                        // rollback and the message is returned instead of the success text.
                        TXHandle txHandle = TX.required();
                        try {
                            if (EmptyCheckUtils.isNotEmpty(paramList)) {
                                DBUtils.executeBatch("taxc", insertSql, paramList);
                            }
                        } catch (Exception ex) {
                            txHandle.markRollback();
                            return ex.getLocalizedMessage();
                        } finally {
                            txHandle.close();
                        }
                        return "Upgrade successfully";
                    }
                }
                return String.format("The %s does not need to be upgraded!", "t_tcret_declare_entry");
            } else {
                return String.format("The %s is not exist!", "t_tctb_declare_main");
            }
        } catch (Exception e) {
            // Any other failure, such as a failed query or an unparsable id, becomes the returned
            // log text instead of being thrown.
            return e.getLocalizedMessage();
        }
    }
}
