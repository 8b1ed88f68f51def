/*
 * Runs each database upgrade service against small H2 tables built per test and checks the rows it
 * leaves behind. Every test seeds tables with TestDb.exec, fetches the service by name through
 * ServiceFactory inside upgrade(), and reads the results back with TestDb.rows or column().
 * Because setUp wipes the database first, tests can reuse a table name with different columns, as
 * t_tctb_declare_main does. Column keys are read in upper case because H2 stores unquoted
 * identifiers and aliases that way.
 */
package kd.taxc.tcret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tcret.servicehelper.ServiceFactory;

/**
 * The upgrade services that rewrite plain tables.
 */
public class SqlUpgradeServicesTest {

    @Before
    public void setUp() {
        TestDb.reset();
    }

    /**
     * The cast holds only for names registered to IUpgradeService implementations; the four
     * arguments are the same in every test, so nothing here shows a service reacting to them.
     */
    static UpgradeResult upgrade(String serviceName) {
        return ((IUpgradeService) ServiceFactory.getService(serviceName)).beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
    }

    /**
     * Meant for one-column SELECTs, where the first value of each row map is its only value, so
     * the map's key order does not matter.
     */
    private static List<Object> column(String sql) {
        return TestDb.rows(sql).stream().map(row -> row.values().iterator().next()).collect(Collectors.toList());
    }

    @Test
    public void accrualEntriesGetTheirTaxSourceByNumberThenByName() {
        // Both declarations belong to org 1001, and each of the six accrual entries probes one
        // rule of the lookup into the fcs, house rental and tds source tables and their _l name
        // tables.
        TestDb.exec("CREATE TABLE t_tpo_declare_main_tsd(fid BIGINT, forgid BIGINT, ftaxtype BIGINT)",
                "CREATE TABLE t_tcret_accrual_entry(fentryid BIGINT, fid BIGINT, fitemno VARCHAR(50), fprojectname VARCHAR(50), ftaxitem VARCHAR(20), ftaxsourceid BIGINT, ftaxlimit VARCHAR(20))",
                "CREATE TABLE t_tdm_fcs_basic_info(fid BIGINT, ftaxpaylimit VARCHAR(20), forg BIGINT, fnumber VARCHAR(50))",
                "CREATE TABLE t_tdm_fcs_basic_info_l(fid BIGINT, fname VARCHAR(50), flocaleid VARCHAR(10))",
                "CREATE TABLE t_tdm_house_rental_info(fid BIGINT, ffcsbyhirelimit VARCHAR(20), forg BIGINT, fleasecontractno VARCHAR(50))",
                "CREATE TABLE t_tdm_house_rental_info_l(fid BIGINT, fbuildingname VARCHAR(50), flocaleid VARCHAR(10))",
                "CREATE TABLE t_tdm_tds_basic_info(fid BIGINT, ftaxtimelimit VARCHAR(20), forgid BIGINT, fnumber VARCHAR(50))",
                "CREATE TABLE t_tdm_tds_basic_info_l(fid BIGINT, fname VARCHAR(50), flocaleid VARCHAR(10))",
                "INSERT INTO t_tpo_declare_main_tsd VALUES (1, 1001, 7), (2, 1001, 9)",
                "INSERT INTO t_tcret_accrual_entry VALUES (11, 1, 'FC-01', 'x', '从价计征', 0, NULL), (12, 1, 'old', 'Office B', '从价计征', NULL, NULL),"
                        + " (13, 1, 'HT-07', 'x', '从租计征', 0, NULL), (14, 2, 'TD-01', 'x', NULL, 0, NULL), (15, 1, 'none', 'none', '从价计征', 0, NULL), (16, 1, 'FC-05', 'x', '从价计征', 0, 'old')",
                "INSERT INTO t_tdm_fcs_basic_info VALUES (101, 'season', 1001, 'FC-01'), (102, 'year', 1001, 'FC-02'), (105, NULL, 1001, 'FC-05')",
                "INSERT INTO t_tdm_fcs_basic_info_l VALUES (101, 'Office A', 'zh_CN'), (102, 'Office B', 'zh_CN')",
                "INSERT INTO t_tdm_house_rental_info VALUES (103, 'month', 1001, 'HT-07')",
                "INSERT INTO t_tdm_house_rental_info_l VALUES (103, 'Shop', 'zh_CN')",
                "INSERT INTO t_tdm_tds_basic_info VALUES (104, 'halfyear', 1001, 'TD-01')",
                "INSERT INTO t_tdm_tds_basic_info_l VALUES (104, 'Plot', 'zh_CN')");

        upgrade("FcsAccrualdetailUpgradeService");

        List<Map<String, Object>> entries = TestDb.rows("SELECT ftaxsourceid, ftaxlimit FROM t_tcret_accrual_entry ORDER BY fentryid");
        // Entry 11 (tax item 从价计征) matches fcs 101 by its item number FC-01 and copies that
        // source's limit 'season'.
        assertEquals(101L, entries.get(0).get("FTAXSOURCEID"));
        assertEquals("season", entries.get(0).get("FTAXLIMIT"));
        // Entry 12's item number 'old' matches nothing, so its project name 'Office B' finds fcs
        // 102 through the _l table; its NULL source id is filled just as a 0 would be.
        assertEquals(102L, entries.get(1).get("FTAXSOURCEID"));
        // Entry 13 is rent-based (从租计征), so it is matched in the house rental table by lease
        // contract number HT-07.
        assertEquals(103L, entries.get(2).get("FTAXSOURCEID"));
        // Entry 14 has no tax item and belongs to declaration 2; its limit 'halfyear' comes from
        // tds 104, found by number TD-01.
        assertEquals("halfyear", entries.get(3).get("FTAXLIMIT"));
        // Entry 15 matches neither a number nor a name, so it keeps its 0.
        assertEquals(0L, entries.get(4).get("FTAXSOURCEID"));
        // Entry 16 already had the limit 'old', yet after matching fcs 105 the limit takes that
        // source's NULL instead of being kept.
        assertEquals(105L, entries.get(5).get("FTAXSOURCEID"));
        assertNull(entries.get(5).get("FTAXLIMIT"));
    }

    @Test
    public void sourceSummaryRowsCopyTheSourceOfTheirTwin() {
        // Rows 1 and 2 share fsbbid, fnumber and period, as do rows 3 and 4; in each pair one row
        // has fisxgm '1' and the other '0'.
        TestDb.exec("CREATE TABLE t_tcret_pbt_tds_sum(fid BIGINT, fsbbid BIGINT, fnumber VARCHAR(20), fskssqq DATE, fskssqz DATE, fsourceid BIGINT, fisxgm VARCHAR(1))",
                "INSERT INTO t_tcret_pbt_tds_sum VALUES (1, 9, 'TD', DATE '2024-01-01', DATE '2024-06-30', 55, '0'),"
                        + " (2, 9, 'TD', DATE '2024-01-01', DATE '2024-06-30', 0, '1'), (3, 9, 'TD', DATE '2024-07-01', DATE '2024-12-31', 0, '1'),"
                        + " (4, 9, 'TD', DATE '2024-07-01', DATE '2024-12-31', NULL, '0')");

        assertTrue(upgrade("FcsTdsSourceDetailUpgradeService").isSuccess());

        // Row 2 (fisxgm '1', source 0) takes 55 from its twin, row 1. Row 3 stays 0 because its
        // twin holds NULL, which also shows that a row of another period never lends its source.
        // Row 4 stays NULL.
        assertEquals(Arrays.asList(55L, 55L, 0L, null), column("SELECT fsourceid FROM t_tcret_pbt_tds_sum ORDER BY fid"));
    }

    @Test
    public void solidWasteIsLinkedToPollutionByNumber() {
        // Row 1's number O'B contains a quote, written '' in SQL, and must still match pollution
        // row 501.
        TestDb.exec("CREATE TABLE t_tdm_solid_waste_info(fid BIGINT, fnumber VARCHAR(20), fpollutiondataid BIGINT)",
                "CREATE TABLE t_tdm_solidwaste_info_tp(fid BIGINT, fnumber VARCHAR(20), fpollutiondataid BIGINT)",
                "CREATE TABLE t_tcret_pollution_basedat(fid BIGINT, fnumber VARCHAR(20))",
                "INSERT INTO t_tdm_solid_waste_info VALUES (1, 'O''B', 0), (2, 'W2', NULL), (3, 'W3', 77)",
                "INSERT INTO t_tdm_solidwaste_info_tp VALUES (4, 'W2', NULL)",
                "INSERT INTO t_tcret_pollution_basedat VALUES (501, 'O''B'), (503, 'W3')");

        upgrade("SolidWasteSourceUpgradeService");

        // Row 2 (W2) has no pollution row and stays NULL, and row 3 keeps its existing 77 although
        // W3 matches 503, so an id that is already set is not overwritten.
        assertEquals(Arrays.asList(501L, null, 77L), column("SELECT fpollutiondataid FROM t_tdm_solid_waste_info ORDER BY fid"));
        // The _tp row's number W2 has no pollution row either, so it stays NULL.
        assertNull(column("SELECT fpollutiondataid FROM t_tdm_solidwaste_info_tp").get(0));
    }

    @Test
    public void resourceTaxDeclarationsGetEntryAndPayableFromTheirSum() {
        // Mains 1 and 3 are szys declarations and main 2 is ccxws. The a_tax rows join on fsbbid
        // as text, and only rows with fewblxh 'sum' count.
        TestDb.exec("CREATE TABLE t_tctb_declare_main(fid BIGINT, fnsrtype VARCHAR(10), fbqybtse DECIMAL(18,2))",
                "CREATE TABLE t_tctb_declare_entry(fentryid BIGINT, fid BIGINT, fynse DECIMAL(18,2), fjmse DECIMAL(18,2), fyjse DECIMAL(18,2), fbqdybtse DECIMAL(18,2))",
                "CREATE TABLE t_tcwat_declare_a_tax(fsbbid VARCHAR(20), fbqynse DECIMAL(18,2), fbqjmse DECIMAL(18,2), fbqyjse DECIMAL(18,2), fbqybtse DECIMAL(18,2), fewblxh VARCHAR(10))",
                "INSERT INTO t_tctb_declare_main VALUES (1, 'szys_a', 0), (2, 'ccxws', 0), (3, 'szys_b', 5)",
                "INSERT INTO t_tcwat_declare_a_tax VALUES ('1', 100, 10, 20, 70, 'sum'), ('2', 5, 0, 0, 5, 'sum'), ('1', 1, 1, 1, 1, 'row'), ('3', 1, 1, 1, NULL, 'sum')");

        // Running the upgrade twice checks that a declaration which already has an entry gets no
        // second one.
        upgrade("SzysDeclareQueryUpgradeService");
        upgrade("SzysDeclareQueryUpgradeService");

        List<Map<String, Object>> entries = TestDb.rows("SELECT fid, fynse, fbqdybtse FROM t_tctb_declare_entry ORDER BY fid");
        // One entry each for mains 1 and 3; the ccxws main 2 gets none even though a 'sum' row
        // exists for it.
        assertEquals(2, entries.size());
        assertEquals(1L, entries.get(0).get("FID"));
        // 70.00 is the 'sum' row's fbqybtse alone; adding main 1's 'row' line would give 71.
        assertEquals(new BigDecimal("70.00"), entries.get(0).get("FBQDYBTSE"));
        // Main 1 takes 70 from its sum row, main 2 is left at 0, and main 3 keeps its 5 while its
        // sum row holds NULL there.
        assertEquals(Arrays.asList(new BigDecimal("70.00"), new BigDecimal("0.00"), new BigDecimal("5.00")), column("SELECT fbqybtse FROM t_tctb_declare_main ORDER BY fid"));
    }

    @Test
    public void declarationInfoGetsThePeriodOfItsTotalRows() {
        TestDb.exec("CREATE TABLE t_tcret_ccxws_info(fid BIGINT, fsbbid BIGINT, fislslf VARCHAR(1), fskssqq DATE, fskssqz DATE)",
                "CREATE TABLE t_tcret_ccxws_zb_hb(fid BIGINT, fsbbid BIGINT, fstartdate DATE, fenddate DATE)",
                "INSERT INTO t_tcret_ccxws_info VALUES (1, 900, '1', NULL, NULL), (2, 901, '0', NULL, NULL), (3, 902, '1', NULL, NULL)",
                "INSERT INTO t_tcret_ccxws_zb_hb VALUES (1, 900, DATE '2024-04-01', DATE '2024-06-30'), (2, 900, DATE '2024-01-01', DATE '2024-03-31'),"
                        + " (3, 901, DATE '2024-01-01', DATE '2024-03-31'), (4, 902, NULL, DATE '2024-03-31')");

        upgrade("TcretCcxwsInfoDateUpgradeService");

        // Casting to VARCHAR compares the dates as text, independent of the Java date type and
        // time zone of the JDBC value.
        List<Map<String, Object>> infos = TestDb.rows("SELECT CAST(fskssqq AS VARCHAR) q, CAST(fskssqz AS VARCHAR) z FROM t_tcret_ccxws_info ORDER BY fid");
        // Info 1 (fislslf '1') spans its two total rows, listed out of order: the earliest start
        // 2024-01-01 and the latest end 2024-06-30.
        assertEquals("2024-01-01", infos.get(0).get("Q"));
        assertEquals("2024-06-30", infos.get(0).get("Z"));
        // Info 2 has fislslf '0' and is left without a period.
        assertNull(infos.get(1).get("Q"));
        // Info 3's only total row has no start date, and its end date is not copied either.
        assertNull(infos.get(2).get("Z"));
    }

    @Test
    public void declareEntriesAreBuiltFromTheTotalTableByTaxAndPeriod() {
        TestDb.exec("CREATE TABLE t_tctb_declare_main(fid BIGINT, fnsrtype VARCHAR(10))",
                "CREATE TABLE t_tcret_declare_entry(fentryid BIGINT, fid BIGINT, ftaxtype VARCHAR(20), fskssqq DATE, fskssqz DATE, fynse DECIMAL(18,2), fjmse DECIMAL(18,2), fyjse DECIMAL(18,2), fbqybtse DECIMAL(18,2))",
                "CREATE TABLE t_tcret_ccxws_zb_hb(fsbbid VARCHAR(20), ftaxtype VARCHAR(20), fstartdate DATE, fenddate DATE, fynse DECIMAL(18,2), fjmse DECIMAL(18,2), fyjse DECIMAL(18,2), fybse DECIMAL(18,2))",
                "INSERT INTO t_tctb_declare_main VALUES (1, 'ccxws'), (2, 'szys_a')",
                "INSERT INTO t_tcret_ccxws_zb_hb VALUES ('1', '房 产税', DATE '2024-01-01', DATE '2024-03-31', 100, 10, 0, 90),"
                        + " ('1', '房产税', DATE '2024-01-01', DATE '2024-03-31', 50, 0, 5, 45), ('1', '未知税', DATE '2024-01-01', DATE '2024-03-31', 1, 0, 0, 1)");

        // The log tells the runs apart: the first builds entries and the second reports nothing to
        // upgrade, and the single entry checked below shows that it added no duplicate.
        assertEquals("Upgrade successfully", upgrade("TcretQueryReportUpgradePlugin").getLog());
        assertEquals("The t_tcret_declare_entry does not need to be upgraded!", upgrade("TcretQueryReportUpgradePlugin").getLog());

        List<Map<String, Object>> entries = TestDb.rows("SELECT fid, ftaxtype, fynse, fbqybtse FROM t_tcret_declare_entry");
        assertEquals(1, entries.size());
        // '房 产税' with a stray space counts as '房产税', stored as 'fcs', and both rows for the same
        // period add up: payable 100 + 50 = 150 and due (fybse) 90 + 45 = 135. The '未知税' row gives
        // no entry, and the szys main 2 gets none.
        assertEquals("fcs", entries.get(0).get("FTAXTYPE"));
        assertEquals(new BigDecimal("150.00"), entries.get(0).get("FYNSE"));
        assertEquals(new BigDecimal("135.00"), entries.get(0).get("FBQYBTSE"));
    }

    @Test
    public void ledgerGetsSourceAndDeclarationOfItsGathering() {
        TestDb.exec("CREATE TABLE t_tcret_sycj_yhsxx(fid BIGINT, fbillno VARCHAR(30), fgathernumber VARCHAR(30), fsbbid BIGINT)",
                "CREATE TABLE t_tcret_yhs_tzfb(fid BIGINT, ftaxsourceno VARCHAR(30), forignalid BIGINT)",
                "CREATE TABLE t_tcret_yhs_tz(fid BIGINT, fsourceid BIGINT, fsbbid BIGINT)",
                "INSERT INTO t_tcret_sycj_yhsxx VALUES (1, 'S1', 'G1', 900)",
                "INSERT INTO t_tcret_yhs_tzfb VALUES (10, 'G1', 20), (11, 'G9', 21)",
                "INSERT INTO t_tcret_yhs_tz VALUES (20, 0, 0), (21, 0, 0)");

        upgrade("YhsAccountUpgradeService");

        List<Map<String, Object>> ledger = TestDb.rows("SELECT fsourceid, fsbbid FROM t_tcret_yhs_tz ORDER BY fid");
        // Ledger 20 is reached through tzfb row 10 (ftaxsourceno G1, forignalid 20); the source
        // info whose fgathernumber is G1 supplies its fid 1 as the source id and its declaration
        // 900.
        assertEquals(1L, ledger.get(0).get("FSOURCEID"));
        assertEquals(900L, ledger.get(0).get("FSBBID"));
        // Ledger 21's tzfb row points to G9, which no source info has, so it stays 0.
        assertEquals(0L, ledger.get(1).get("FSOURCEID"));
    }

    @Test
    public void stampDutyAccrualEntriesGetThePeriodOfTheirTaxItem() {
        // Declaration 1 and tax main 5 share org 1001, which links the accrual entries to the
        // yhs_entry rules of tax main 5; the rules find their tax item through the rate names.
        TestDb.exec("CREATE TABLE t_tpo_declare_main_tsd(fid BIGINT, forgid BIGINT, fskssqq DATE, fskssqz DATE, ftemplatetype VARCHAR(20))",
                "CREATE TABLE t_tcret_accrual_entry(fentryid BIGINT, fid BIGINT, ftaxitem VARCHAR(20), ftaxlimit VARCHAR(20))",
                "CREATE TABLE t_tctb_tax_main(fid BIGINT, forgid BIGINT, ftaxationsys BIGINT)",
                "CREATE TABLE t_tctb_yhs_entry(fid BIGINT, fperiod VARCHAR(20), ftaxrateid BIGINT, feffectivedate DATE, fexpirydate DATE)",
                "CREATE TABLE t_tpo_tcsd_taxrateentry_l(fentryid BIGINT, fname VARCHAR(20), flocaleid VARCHAR(10))",
                "INSERT INTO t_tpo_declare_main_tsd VALUES (1, 1001, DATE '2024-01-01', DATE '2024-03-31', 'yhs')",
                "INSERT INTO t_tcret_accrual_entry VALUES (11, 1, '买卖合同', ''), (12, 1, '借款合同', ' '), (13, 1, '买卖合同', 'year')",
                "INSERT INTO t_tctb_tax_main VALUES (5, 1001, 1)",
                "INSERT INTO t_tctb_yhs_entry VALUES (5, 'season', 61, DATE '2024-01-01', DATE '2024-12-31'), (5, 'month', 62, DATE '2024-02-01', DATE '2024-12-31')",
                "INSERT INTO t_tpo_tcsd_taxrateentry_l VALUES (61, '买卖合同', 'zh_CN'), (62, '借款合同', 'zh_CN')");

        upgrade("YhsAccrualDetailTaxLimitUpgradeService");

        // Entry 11 (limit '') takes 'season' from rate 61 (买卖合同), whose rule covers the whole 2024
        // Q1 period. Entry 12 (limit ' ') matches rate 62, but that rule only takes effect on
        // 2024-02-01, after the period starts, so it gets 'single' rather than 'month'. Entry 13
        // already had 'year' and keeps it.
        assertEquals(Arrays.asList("season", "single", "year"), column("SELECT ftaxlimit FROM t_tcret_accrual_entry ORDER BY fentryid"));
    }

    @Test
    public void blankLedgerAndSourceBillNumbersComeFromTheCodeRuleInCreationOrder() {
        TestDb.exec("CREATE TABLE t_tcret_yhs_tz(fid BIGINT, fbillno VARCHAR(40), fskssqq DATE, fcreatetime TIMESTAMP)",
                "CREATE TABLE t_tcret_sycj_yhsxx(fid BIGINT, fbillno VARCHAR(40), fskssqq DATE, fcreatetime TIMESTAMP)",
                "INSERT INTO t_tcret_yhs_tz VALUES (1, ' ', NULL, TIMESTAMP '2024-02-01 00:00:00'), (2, NULL, NULL, TIMESTAMP '2024-01-01 00:00:00'), (3, 'TZ-9', NULL, NULL)",
                "INSERT INTO t_tcret_sycj_yhsxx VALUES (1, '', NULL, NULL)");

        upgrade("YhsTzSyxxBillnoUpgradeService");

        // Blank numbers (' ' and NULL) are filled with the entity name and a six-digit counter in
        // creation order: ledger 2, created 2024-01-01, gets 000001 ahead of ledger 1 from
        // February. Ledger 3 keeps TZ-9.
        assertEquals(Arrays.asList("tcret_yhs_tax_account-000002", "tcret_yhs_tax_account-000001", "TZ-9"),
                column("SELECT fbillno FROM t_tcret_yhs_tz ORDER BY fid"));
        // The source info entity counts from 000001 on its own, and its '' number also counts as
        // blank.
        assertEquals("tcret_yhs_tax_source_info-000001", column("SELECT fbillno FROM t_tcret_sycj_yhsxx").get(0));
    }

    @Test
    public void ledgerTaxAndReliefAreRecomputedWhereZero() {
        TestDb.exec("CREATE TABLE t_tcret_yhs_tz(fid BIGINT, ftaxation VARCHAR(1), ftaxrate VARCHAR(10), fverifyrate DECIMAL(10,4), fcalctaxamount DECIMAL(18,2), fdeductioncode BIGINT, fynse DECIMAL(18,2), fjmse DECIMAL(18,2))",
                "CREATE TABLE t_tpo_taxdeduction(fid BIGINT, fdeductiontype VARCHAR(1))",
                "INSERT INTO t_tcret_yhs_tz VALUES (1, '2', '0.05%', 0.8, 100000, 77, 0, 0), (2, '1', '0.0003', NULL, 1000, NULL, 9, 9)",
                "INSERT INTO t_tpo_taxdeduction VALUES (77, '2')");

        upgrade("YhsTzYnseAndJmseUpdService");

        List<Map<String, Object>> ledger = TestDb.rows("SELECT fynse, fjmse FROM t_tcret_yhs_tz ORDER BY fid");
        // Ledger 1 has taxation '2', so the verify rate applies: 100000 × 0.8 × 0.05% = 40.00.
        // Deduction 77 has type '2', which halves that to 20.00.
        assertEquals(new BigDecimal("40.00"), ledger.get(0).get("FYNSE"));
        assertEquals(new BigDecimal("20.00"), ledger.get(0).get("FJMSE"));
        // Ledger 2's fynse of 9 is not zero, so it is kept instead of becoming 1000 × 0.0003 =
        // 0.30.
        assertEquals(new BigDecimal("9.00"), ledger.get(1).get("FYNSE"));
    }

    @Test
    public void upgradesThatFailOnTablesOfAnOlderReleaseSaySo() {
        // An upgrade may run before the release's own SQL, on tables still without the columns it reads.
        TestDb.exec("CREATE TABLE t_tpo_declare_main_tsd(fid BIGINT)", "CREATE TABLE t_tdm_fcs_basic_info(fid BIGINT)",
                "CREATE TABLE t_tctb_tax_main(fid BIGINT, ftaxationsys BIGINT)", "CREATE TABLE t_tcret_pbt_tds_sum(fid BIGINT)",
                "CREATE TABLE t_tdm_solid_waste_info(fid BIGINT)", "CREATE TABLE t_tcret_pollution_basedat(fid BIGINT)",
                "CREATE TABLE t_tctb_declare_main(fid BIGINT)", "CREATE TABLE t_tctb_declare_entry(fid BIGINT)",
                "CREATE TABLE t_tcret_ccxws_info(fid BIGINT)", "CREATE TABLE t_tcret_ccxws_zb_hb(fid BIGINT)",
                "CREATE TABLE t_tcret_sycj_yhsxx(fid BIGINT)", "CREATE TABLE t_tcret_yhs_tzfb(fid BIGINT)", "CREATE TABLE t_tcret_yhs_tz(fid BIGINT)");

        for (String service : new String[]{"FcsAccrualdetailUpgradeService", "FcsTdsSourceDetailUpgradeService", "SolidWasteSourceUpgradeService",
                "SzysDeclareDetailTsdUpdateService", "SzysDeclareQueryUpgradeService", "SzysRuleFetchMainUpdateService", "TcretCcxwsInfoDateUpgradeService",
                "YhsAccountUpgradeService", "YhsAccrualDetailTaxLimitUpgradeService", "YhsTzSyxxBillnoUpgradeService"}) {
            // upgrade() has to return for this assertion to run, so each listed service reports
            // the missing columns as an unsuccessful result rather than throwing. The service name
            // is the assertion message, which names the service that breaks this.
            assertFalse(service, upgrade(service).isSuccess());
        }
    }
}
