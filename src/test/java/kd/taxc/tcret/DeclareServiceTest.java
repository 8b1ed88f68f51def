/*
 * Exercises the property-and-behaviour tax declaration service. generate takes a JSON request with
 * org, execute time, tax authority, category and an optional taxcatetory, and gathers the sources
 * due. It stores rent, stamp-duty ledger and summary records, then answers with the declared
 * period and an sbbid. getProcessedDeclareData reads the cells back and merges the total table.
 * Every test starts from a fresh TestDb, so bill numbers and record counts are exact.
 */
package kd.taxc.tcret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcret.mservice.api.DeclareService;
import kd.taxc.tcret.servicehelper.ServiceFactory;

public class DeclareServiceTest {

    /**
     * No taxcatetory, so every category is gathered; April 15 follows the first quarter.
     */
    private static final String APRIL = "{\"orgId\":\"1001\",\"executeTime\":\"2024-04-15\",\"taxauthority\":2001,\"category\":\"ccxws\"}";

    private final DeclareService service = (DeclareService) ServiceFactory.getService("DeclareService");

    @Before
    public void setUp() {
        TestDb.reset();
        // Every source uses the after point, so an April run declares the period before April.
        String common = "'org':1001,'enable':'1','taxauthority':2001,'taxtimepoint':'after',";
        TestDb.record("tdm_fcs_basic_info", 1, common + "'number':'FC-01','taxpaylimit':'season','startdate':'2023-01-01','jsyj':1200000,'taxrate':0.012,'jmse':1200");
        TestDb.record("tdm_fcs_basic_info", 2, common + "'number':'FC-02','taxpaylimit':'season','startdate':'2024-02-10','jsyj':600000,'taxrate':0.012");
        TestDb.record("tdm_house_rental_info", 3, common + "'leasecontractno':'HT-07','fcsbyhirelimit':'month','startdate':'2023-06-01','rent':10000,'taxrate':0.12");
        TestDb.record("tdm_tds_basic_info", 4, common + "'number':'TD-01','taxtimelimit':'halfyear','startdate':'2020-01-01','jsyj':5000,'taxrate':6");
        // Non-verified ledger with rate 0.3‰ and relief code 77, which points at the half-relief
        // record below: 500000 × 0.0003 = 150.00 due and 75.00 relieved.
        TestDb.record("tcret_yhs_tax_account", 5, "'org':1001,'skssqq':'2024-03-01','skssqz':'2024-03-31','taxitem':'买卖合同','taxlimit':'month',"
                + "'taxation':'1','calctaxamount':500000,'taxrate':'0.3‰','deductioncode':77");
        // Has no taxrate, so it is numbered but not gathered, and the success message names it.
        TestDb.record("tcret_yhs_tax_account", 6, "'org':1001,'skssqz':'2024-03-20','taxitem':'借款合同','taxlimit':'month','calctaxamount':1000");
        TestDb.record("tpo_taxdeduction", 77, "'deductiontype':'2'");
    }

    private Map<?, ?> generate(String request) {
        return SerializationUtils.fromJsonString(service.generate(request), Map.class);
    }

    private static List<DynamicObject> records(String entity) {
        return BusinessDataServiceHelper.find(entity, null);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> totalRows(Map<String, Object> processed) {
        Map<String, Object> data = (Map<String, Object>) processed.get("data");
        List<Map<String, String>> rows = ((Map<String, List<Map<String, String>>>) data.get("zbData")).get("tcret_ccxws_zb_hb");
        // Rows come in no fixed order; sorting by sm in String order puts 买卖合同 first, then 从价计征,
        // then 从租计征.
        return rows.stream().sorted(Comparator.comparing(row -> row.get("sm"))).collect(Collectors.toList());
    }

    @Test
    public void declarationOfTheSourcesDueInTheMonth() {
        Map<?, ?> response = generate(APRIL);

        assertEquals("200", response.get("code"));
        assertTrue((Boolean) response.get("success"));
        assertEquals("印花税台账tcret_yhs_tax_account-000002未维护税率，未归集。", response.get("message"));
        Map<?, ?> data = (Map<?, ?>) response.get("data");
        assertEquals("2024-01-01", data.get("skssqq"));
        assertEquals("2024-03-31", data.get("skssqz"));
        long sbbid = ((Number) data.get("sbbid")).longValue();
        // The half-yearly land source TD-01 has no entry because April opens no half-year.
        assertEquals(Arrays.asList("fcscz", "fcscj", "yhs"), QueryServiceHelper.query("tcret_declare_main", "entryentity.taxtype as taxtype",
                null).stream().map(entry -> entry.getString("taxtype")).collect(Collectors.toList()));
        // sbbid is the id of the tcvat_nsrxx record, which carries the org.
        assertEquals(1001L, BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx").getLong("org"));
    }

    @Test
    public void processedDeclarationMergesTheTotalTable() {
        long sbbid = ((Number) ((Map<?, ?>) generate(APRIL).get("data")).get("sbbid")).longValue();

        List<Map<String, String>> rows = totalRows(service.getProcessedDeclareData(0L, sbbid));

        assertEquals(3, rows.size());
        assertEquals("买卖合同", rows.get(0).get("sm"));
        assertEquals("150.00", rows.get(0).get("ynse"));
        assertEquals("75.00", rows.get(0).get("jmse"));
        assertEquals("从价计征", rows.get(1).get("sm"));
        // FC-01's 3600.00 plus FC-02's 1200.00; ybse is that total less the 300.00 relief.
        assertEquals("4800.00", rows.get(1).get("ynse"));
        assertEquals("300.00", rows.get(1).get("jmse"));
        assertEquals("4500.00", rows.get(1).get("ybse"));
        assertEquals("2024-01-01 00:00:00", rows.get(1).get("startdate"));
        assertEquals("从租计征", rows.get(2).get("sm"));
        // The monthly rental declares March alone: jsyj 10000.00 and 10000 × 0.12 = 1200.00.
        assertEquals("10000.00", rows.get(2).get("jsyj"));
        assertEquals("1200.00", rows.get(2).get("ynse"));
    }

    @Test
    public void gatheringStoresRentLedgerAndTaxSources() {
        generate(APRIL);
        // A second identical run must not add rows: one rent record and one stamp-duty source
        // remain.
        generate(APRIL);

        List<DynamicObject> rents = records("tcret_house_rent");
        assertEquals(1, rents.size());
        assertEquals(0, new BigDecimal("10000").compareTo(rents.get(0).getBigDecimal("rent")));
        DynamicObject account = BusinessDataServiceHelper.loadSingle(5L, "tcret_yhs_tax_account");
        assertEquals("tcret_yhs_tax_account-000001", account.getString("billno"));
        assertEquals(new BigDecimal("150.00"), account.getBigDecimal("ynse"));
        assertEquals(new BigDecimal("75.00"), account.getBigDecimal("jmse"));
        List<DynamicObject> sources = records("tcret_yhs_tax_source_info");
        assertEquals(1, sources.size());
        // The ledger row points at the source built from it, and that source is tied to a
        // declaration.
        assertEquals(sources.get(0).getPkValue(), account.get("sourceid"));
        assertEquals(0, new BigDecimal("500000").compareTo(sources.get(0).getBigDecimal("jsyj")));
        assertFalse(sources.get(0).getLong("sbbid") == 0L);
        // The ledger row without a rate keeps sourceid 0.
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(6L, "tcret_yhs_tax_account").getLong("sourceid"));
    }

    @Test
    public void requestedCategoryAloneIsGatheredAndDeclared() {
        // taxcatetory 9 limits the run to land use; July opens a half-year, so TD-01 declares
        // January to June and the other categories stay untouched.
        Map<?, ?> data = (Map<?, ?>) generate("{\"orgId\":\"1001\",\"executeTime\":\"2024-07-10\",\"taxauthority\":2001,"
                + "\"category\":\"ccxws\",\"taxcatetory\":\"9\"}").get("data");

        assertEquals("2024-01-01", data.get("skssqq"));
        assertEquals("2024-06-30", data.get("skssqz"));
        assertEquals(1, records("tcret_pbt_tds_sum").size());
        assertTrue(records("tcret_pbt_fcs_price_sum").isEmpty());
        assertTrue(records("tcret_house_rent").isEmpty());
        assertNull(BusinessDataServiceHelper.loadSingle(5L, "tcret_yhs_tax_account").get("billno"));
    }

    @Test
    public void zeroDeclarationGathersZeroSourcesInsteadOfTheLedger() {
        // With zerodeclare on for org 1001, stamp duty is declared from two zero-amount sources,
        // matching the two ledger rows, and no ledger row is numbered.
        TestDb.record("bos_appparameter", 8, "'appid':'tcret','org':1001,'zerodeclare':true");

        generate("{\"orgId\":\"1001\",\"executeTime\":\"2024-04-15\",\"taxauthority\":2001,\"category\":\"ccxws\",\"taxcatetory\":\"10\"}");

        List<DynamicObject> sources = records("tcret_yhs_tax_source_info");
        assertEquals(2, sources.size());
        // assertEquals on BigDecimal also compares scale, so the stored value must be ZERO itself,
        // not 0.00.
        assertEquals(BigDecimal.ZERO, sources.get(0).getBigDecimal("ynse"));
        assertNull(BusinessDataServiceHelper.loadSingle(5L, "tcret_yhs_tax_account").get("billno"));
    }

    @Test
    public void nothingDueGivesEmptyDataAndSavesNothing() {
        // May opens no half-year, so nothing is due: code 200, empty data and no tcvat_nsrxx
        // record.
        Map<?, ?> response = generate("{\"orgId\":\"1001\",\"executeTime\":\"2024-05-15\",\"taxauthority\":2001,\"category\":\"ccxws\",\"taxcatetory\":\"9\"}");

        assertEquals("200", response.get("code"));
        assertTrue(((Map<?, ?>) response.get("data")).isEmpty());
        assertTrue(records("tcvat_nsrxx").isEmpty());
    }

    @Test
    public void badRequestsAnswer400Or500() {
        // A missing taxauthority gives 400, unparsable text gives 500, and neither leaves a
        // declaration record.
        assertEquals("400", generate("{\"orgId\":\"1001\",\"executeTime\":\"2024-04-15\",\"category\":\"ccxws\"}").get("code"));
        assertEquals("500", generate("not json").get("code"));
        assertTrue(records("tcvat_nsrxx").isEmpty());
    }

    @Test
    public void sameRequestRunningElsewhereIsRefused() {
        // The key is org 1001, 2024-04-01, authority 2001 and ccxws run together, so holding it
        // here makes the service see the same task running. try-with-resources releases it
        // afterwards.
        try (DLock running = DLock.create("CCXWS_DECLARESERVICEIMPL_10012024-04-012001ccxws")) {
            assertTrue(running.tryLock(0));
            Map<?, ?> response = generate(APRIL);
            assertEquals("400", response.get("code"));
            assertEquals("财行税申报任务生成失败，已存在相同任务正在执行。", response.get("message"));
        }
        assertTrue(records("tcvat_nsrxx").isEmpty());
    }

    @Test
    public void processedDeclarationRoundsAndEnrichesReliefRows() {
        TestDb.record("tcret_declare_main", 40, "'sbbid':900,'isxxwlqy':'1','entryentity':[{'taxtype':'cztdsys','skssqq':'2024-01-01','skssqz':'2024-06-30'}]");
        TestDb.record("tcvat_nsrxx", 900, "'org':1001,'skssqq':'2024-01-01','skssqz':'2024-06-30'");
        TestDb.record("tpo_taxdeduction", 78, "'number':'0011','name':'小微企业减半','secondcode':'SX01','policyname':'P'");
        // Cell numbers read entity#row#field; rows 1 and 3 are land-use rows with sm A, and rows 2
        // and 4 are stamp-duty rows with sm B.
        String[][] cells = {{"tcret_ccxws_zb_hb#1#taxtype", "城镇土地使用税"}, {"tcret_ccxws_zb_hb#1#sm", "A"},
                {"tcret_ccxws_zb_hb#1#ynse", "12.345"}, {"tcret_ccxws_zb_hb#2#taxtype", "印花税"}, {"tcret_ccxws_zb_hb#2#sm", "B"},
                {"tcret_ccxws_zb_hb#3#taxtype", "城镇土地使用税"}, {"tcret_ccxws_zb_hb#3#sm", "A"}, {"tcret_ccxws_zb_hb#3#ynse", "1"},
                {"tcret_ccxws_zb_hb#4#taxtype", "印花税"}, {"tcret_ccxws_zb_hb#4#sm", "B"},
                {"tcret_cztdsys_jm#1#jmxzdm", "0011小微企业减半"}, {"tcret_cztdsys_jm#1#jmse", "5.555"}, {"nsrmc", "Org"}};
        for (int i = 0; i < cells.length; i++) {
            TestDb.record("tpo_declare_detail_tsd", 100 + i, "'entryid':900,'cellnumber':'" + cells[i][0] + "','value':'" + cells[i][1] + "'");
        }

        Map<String, Object> processed = service.getProcessedDeclareData(0L, 900L);

        List<Map<String, String>> rows = totalRows(processed);
        // Four rows become three: the land-use A rows merge, 12.345 + 1 = 13.345 shown half-up as
        // 13.35, while the two B rows stay apart.
        assertEquals(3, rows.size());
        assertEquals("13.35", rows.get(0).get("ynse"));
        // startdate comes from the land-use skssqq in tcret_declare_main.
        assertEquals("2024-01-01 00:00:00", rows.get(0).get("startdate"));
        assertEquals("B", rows.get(2).get("sm"));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) processed.get("data");
        assertEquals("Org", data.get("nsrmc"));
        assertEquals("1", ((Map<?, ?>) data.get("tcret_declare_main")).get("isxxwlqy"));
        Map<?, ?> relief = (Map<?, ?>) ((List<?>) ((Map<?, ?>) data.get("jmData")).get("tcret_cztdsys_jm")).get(0);
        // The relief code cell 0011小微企业减半 is cut back to the number 0011, and swsxdm is filled
        // from that deduction's secondcode.
        assertEquals("0011", relief.get("jmxzdm"));
        assertEquals("SX01", relief.get("swsxdm"));
        // Relief amounts are not rounded.
        assertEquals("5.555", relief.get("jmse"));
        // An sbbid with no declaration gives empty data.
        assertTrue(((Map<?, ?>) service.getProcessedDeclareData(0L, 901L).get("data")).isEmpty());
    }
}
