/*
 * Each test seeds platform records or raw tables in TestDb, runs one named upgrade service and
 * reads the records back. The service runs either through upgrade from SqlUpgradeServicesTest or
 * through afterExecuteSqlWithResult. Several tests run a service twice and check counts, so the
 * services are expected to leave no duplicates on a rerun.
 */
package kd.taxc.tcret;

import static kd.taxc.tcret.SqlUpgradeServicesTest.upgrade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcret.servicehelper.ServiceFactory;

/**
 * The upgrade services that rewrite platform records: parameters, rule fetches, flex values and
 * permission grants.
 */
public class RecordUpgradeServicesTest {

    @Before
    public void setUp() {
        TestDb.reset();
    }

    private static List<DynamicObject> records(String entity) {
        return BusinessDataServiceHelper.find(entity, null);
    }

    private static UpgradeResult afterSql(String serviceName) {
        // The version, module and script arguments are fixed; the tests only look at what the
        // service changes.
        return ((IUpgradeService) ServiceFactory.getService(serviceName)).afterExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
    }

    private static long grants(String role, String entity, String permitem) {
        // Counts rather than tests presence, so a duplicate grant shows up as 2.
        return records("perm_roleperm").stream().filter(g -> role.equals(g.getString("role")) && entity.equals(g.getString("entity"))
                && permitem.equals(g.getString("permitem"))).count();
    }

    @Test
    public void flexFieldFormsGetTheirParameter() {
        TestDb.record("bos_billparameter", 1, "'formid':'tcret_yhs_tax_account','flexpropgroups':1,'other':'kept'");

        upgrade("FormParamsUpgradeService");

        List<DynamicObject> parameters = records("bos_billparameter");
        // The seeded parameter plus three more; all end with flexpropgroups 2, and the first keeps
        // its other field, so the existing record is updated in place.
        assertEquals(4, parameters.size());
        assertTrue(parameters.stream().allMatch(p -> p.getLong("flexpropgroups") == 2L));
        assertEquals("kept", parameters.get(0).getString("other"));
    }

    @Test
    public void reliefDetailGetsTheSumOfItsPayableCells() {
        // Only draft 300 has the relief-detail template; draft 301 is yhs, and its cell must be
        // ignored.
        TestDb.exec("CREATE TABLE t_tpo_declare_main_tsd(fid BIGINT, ftemplatetype VARCHAR(30))",
                "INSERT INTO t_tpo_declare_main_tsd VALUES (300, 'tcret_szyssbjmmxb'), (301, 'yhs')");
        TestDb.record("tcret_szys_sbjmmx_list", 300, "'entryentity':[{'id':1,'ybtse':0},{'id':2,'ybtse':7}]");
        TestDb.record("tpo_declare_detail_tsd", 1, "'entryid':300,'cellnumber':'x#1#ybtse','value':'100.00'");
        TestDb.record("tpo_declare_detail_tsd", 2, "'entryid':300,'cellnumber':'x#2#ybtse','value':'-30.50'");
        // A ynse cell is not a payable cell and stays out of the sum.
        TestDb.record("tpo_declare_detail_tsd", 3, "'entryid':300,'cellnumber':'x#1#ynse','value':'999'");
        TestDb.record("tpo_declare_detail_tsd", 4, "'entryid':301,'cellnumber':'x#1#ybtse','value':'5'");

        upgrade("SzysDeclareDetailTsdUpdateService");

        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(300L, "tcret_szys_sbjmmx_list").getDynamicObjectCollection("entryentity");
        // 100.00 + (-30.50) = 69.50 lands in the entry that held 0; the entry already holding 7 is
        // left as it was.
        assertEquals(new BigDecimal("69.50"), entries.get(0).getBigDecimal("ybtse"));
        assertEquals(7L, entries.get(1).getLong("ybtse"));
    }

    @Test
    public void draftsGetOneRuleFetchAndOneSummaryPerChangedCell() {
        TestDb.exec("CREATE TABLE t_tpo_declare_main_tsd(fid BIGINT, ftemplatetype VARCHAR(30))",
                "INSERT INTO t_tpo_declare_main_tsd VALUES (400, 'tcret_szysjtdg')");
        TestDb.record("tpo_declare_main_tsd", 400, "'org':{'id':1001},'skssqq':'2024-01-01','skssqz':'2024-03-31','templateid':9,"
                + "'creator':5,'createtime':'2024-04-02 09:00:00','draftpurpose':'1','taxsystem':1,'taxareagroup':2");
        // Two edits of cell c1: 100 to 150 by user 5, then 150 to 180 by user 6.
        TestDb.record("tctb_declare_his", 1, "'sbbid':'400','cellid':'c1','modifytype':'1','originalvalue':100,'targetvalue':150,"
                + "'remark':'first','modifierfield':5,'modifydatefield':'2024-04-03 10:00:00'");
        TestDb.record("tctb_declare_his", 2, "'sbbid':'400','cellid':'c1','modifytype':'1','originalvalue':150,'targetvalue':180,"
                + "'remark':'second','modifierfield':6,'modifydatefield':'2024-04-04 10:00:00'");
        // c2's rows lack modifytype, and the second also lacks a modifier and a date; the service
        // logs ERROR: c2 for it on each run.
        TestDb.record("tctb_declare_his", 3, "'sbbid':'400','cellid':'c2','originalvalue':1,'targetvalue':2,'modifydatefield':'2024-04-04 10:00:00'");
        TestDb.record("tctb_declare_his", 4, "'sbbid':'400','cellid':'c2','originalvalue':2,'targetvalue':3");

        upgrade("SzysRuleFetchMainUpdateService");
        // The service runs twice, yet one main remains, so a draft already fetched is not fetched
        // again.
        assertTrue(upgrade("SzysRuleFetchMainUpdateService").getLog().contains("ERROR: c2"));

        List<DynamicObject> mains = records("bdtaxr_rule_fetch_main");
        assertEquals(1, mains.size());
        assertEquals(1001L, mains.get(0).getLong("org"));
        assertEquals(400L, mains.get(0).getLong("draftid"));
        List<DynamicObject> summaries = records("bdtaxr_rule_fetch_summary");
        assertEquals(1, summaries.size());
        DynamicObject summary = summaries.get(0);
        assertEquals(mains.get(0).getPkValue(), summary.get("rulefetchmainid"));
        // amount is the last target, 180; adjustamount is 180 - 150 = 30, taken from the last edit
        // alone.
        assertEquals(0, new BigDecimal("180").compareTo(summary.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("30").compareTo(summary.getBigDecimal("adjustamount")));
        assertEquals(1, summary.getDynamicObjectCollection("cardentryentity").size());
        // One edit entry per history row, in order, so the second carries user 6.
        assertEquals(2, summary.getDynamicObjectCollection("editentryentity").size());
        assertEquals(6L, summary.getDynamicObjectCollection("editentryentity").get(1).getLong("creator"));
    }

    @Test
    public void stampDutyBillsGetFlexValueAndRuleOfTheirDimension() {
        String mainColumns = "(fid BIGINT, fbizdimensiontype VARCHAR(30), fbizdimensionid VARCHAR(20), fbusdimension BIGINT, fbusdimensionmap BIGINT, forgid BIGINT, fskssqq DATE, fskssqz DATE)";
        String entryColumns = "(fid BIGINT, fentryid BIGINT, fbizdimensiontype VARCHAR(30), fbizdimensionid VARCHAR(20), fbusdimension BIGINT, fbusdimensionmap BIGINT)";
        for (String table : new String[]{"T_TCRET_YHS_TZFB", "T_TCRET_SYCJ_YHSXX", "T_TCRET_SYCJ_YHSXX_TP", "T_TCRET_YHS_TZ", "T_TCRET_SYCJ_YHSQSMX", "T_TCRET_YHS_SJJT_DETAIL"}) {
            TestDb.exec("CREATE TABLE " + table + mainColumns);
        }
        // Bill 1 names bd_project 55, which has a record; bill 2 has the non-numeric id x, bill 3
        // names 56, which has no record, and bill 4 has no dimension type. Draft 10 covers bill
        // 1's month for org 1001, so its accrual entry for the same bd_project 55 is rewritten as
        // well.
        TestDb.exec("CREATE TABLE T_TCRET_ACCRUAL_ENTRY" + entryColumns, "CREATE TABLE T_TCRET_COMPARE_ENTRY" + entryColumns,
                "CREATE TABLE t_tpo_declare_main_tsd(fid BIGINT, forgid BIGINT, fskssqq DATE, fskssqz DATE)",
                "INSERT INTO T_TCRET_YHS_TZ VALUES (1, 'bd_project', '55', 0, 0, 1001, DATE '2024-01-01', DATE '2024-01-31'),"
                        + " (2, 'bd_project', 'x', 0, 0, 1001, DATE '2024-01-01', DATE '2024-01-31'), (3, 'bd_project', '56', 0, 0, 1001, DATE '2024-01-01', DATE '2024-01-31'),"
                        + " (4, NULL, '55', 0, 0, 1001, DATE '2024-01-01', DATE '2024-01-31')",
                "INSERT INTO t_tpo_declare_main_tsd VALUES (10, 1001, DATE '2024-01-01', DATE '2024-03-31')",
                "INSERT INTO T_TCRET_ACCRUAL_ENTRY VALUES (10, 11, 'bd_project', '55', NULL, NULL)");
        TestDb.record("bd_project", 55, "'number':'P55'");
        // Share plan for org 1001 over 2024 whose rule 700 has dimension 800, which maps to
        // bd_project below; it supplies fbusdimensionmap.
        TestDb.record("tctb_provision_share_plan", 60, "'org':1001,'taxcategory':10,'taxsystem':1,'startdate':'2024-01-01','enddate':'2024-12-31',"
                + "'ruleentity':[{'rule':{'id':700,'businessdimension':[{'fbasedataid':800}]}}]");
        TestDb.record("tctb_orgmapentity", 800, "'mapobjectnew':{'valuesource':{'number':'bd_project'}}");

        UpgradeResult result = upgrade("TcretBusinessDimensionFlexUpgradeService");

        // Two rows are updated: bill 1 and accrual entry 11, the rows asserted to receive the flex
        // value.
        assertEquals("update success,count:2", result.getLog());
        List<DynamicObject> flexValues = records("bos_flexdata");
        // Both rows share one flex value, since they name the same bd_project 55.
        assertEquals(1, flexValues.size());
        assertEquals(55L, flexValues.get(0).getLong("bd_project"));
        List<Map<String, Object>> bills = TestDb.rows("SELECT fbusdimension, fbusdimensionmap FROM T_TCRET_YHS_TZ ORDER BY fid");
        assertEquals(flexValues.get(0).getPkValue(), bills.get(0).get("FBUSDIMENSION"));
        assertEquals(700L, bills.get(0).get("FBUSDIMENSIONMAP"));
        // Bill 3 keeps 0 because bd_project 56 was never recorded.
        assertEquals(0L, bills.get(2).get("FBUSDIMENSION"));
        assertEquals(flexValues.get(0).getPkValue(), TestDb.rows("SELECT fbusdimension FROM T_TCRET_ACCRUAL_ENTRY").get(0).get("FBUSDIMENSION"));
    }

    @Test
    public void holdersOfTheOldRuleItemGetTheNewOne() {
        // The same old item sits on tcret_house_rule_configs and tcret_house_rule_conf_inh; r1
        // holds it twice and r2 once.
        TestDb.record("perm_roleperm", 1, "'role':'r1','app':'tcret','entity':'tcret_house_rule_configs','permitem':'47150e89000000ac'");
        TestDb.record("perm_roleperm", 2, "'role':'r2','app':'tcret','entity':'tcret_house_rule_conf_inh','permitem':'47150e89000000ac'");
        TestDb.record("perm_roleperm", 3, "'role':'r1','app':'tcret','entity':'tcret_house_rule_conf_inh','permitem':'47150e89000000ac'");

        assertTrue(afterSql("TcretRulePermItemUpgradeService").isSuccess());

        // r1 held the old item on both old entities, yet gets a single grant.
        assertEquals(1, grants("r1", "tcret_zj_rule_group", "47150e89000000ac"));
        assertEquals(1, grants("r2", "tcret_zj_rule_group", "47150e89000000ac"));
    }

    @Test
    public void holdersOfTheOldSharePlanItemGetTheNewOneOnce() {
        // Seeded once; the service runs twice below to show that a rerun adds nothing.
        TestDb.record("perm_roleperm", 1, "'role':'r1','app':'tcret','entity':'tcret_cjfcyzft_info','permitem':'47156aff000000ac'");
        TestDb.record("perm_roleperm", 2, "'role':'r2','app':'tcret','entity':'tcret_cjfcyzft_info','permitem':'other'");

        afterSql("TcretCjfcyzPermItemUpgradeService");
        UpgradeResult result = afterSql("TcretCjfcyzPermItemUpgradeService");

        assertTrue(result.isSuccess());
        // The rerun still succeeds but reports warning through getEl, and adds no second grant.
        assertEquals("warning", result.getEl());
        assertEquals(1, grants("r1", "tcret_cjfcyzft_info", "4715a0df000000ac"));
        // r2 holds another item, so it gets nothing.
        assertEquals(0, grants("r2", "tcret_cjfcyzft_info", "4715a0df000000ac"));
    }

    @Test
    public void holdersOfTheTaxRuleItemInItsAppGetTheNewEntity() {
        // Only grants in the app named on this line move over; r2's grant in app other does not.
        TestDb.record("perm_roleperm", 1, "'role':'r1','app':'0O65K4HJ9WA2','entity':'tcsd_rule_configs','permitem':'47150e89000000ac'");
        TestDb.record("perm_roleperm", 2, "'role':'r2','app':'other','entity':'tcsd_rule_configs_inh','permitem':'47150e89000000ac'");

        assertTrue(afterSql("TcretRuleSpanTcsdPermItemUpgradeService").isSuccess());

        assertEquals(1, grants("r1", "tcret_yspz_rule_config", "47150e89000000ac"));
        assertEquals(0, grants("r2", "tcret_yspz_rule_config", "47150e89000000ac"));
    }
}
