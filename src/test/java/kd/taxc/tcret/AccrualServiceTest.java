/*
 * Drives the accrual service end to end through JSON. Each test seeds source records into TestDb
 * and posts a request naming an org, a category and a period. It then decodes the JSON answer and
 * loads the resulting tpo_declare_main_tsd draft by its bill number, checking header fields and
 * one entry per source. Draft numbers run from -000001 in a fresh store, so the tests also check
 * that rejected or failed requests leave no gap in that sequence.
 */
package kd.taxc.tcret;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcret.mservice.api.AccrualService;
import kd.taxc.tcret.servicehelper.ServiceFactory;

public class AccrualServiceTest {

    private final AccrualService service = (AccrualService) ServiceFactory.getService("AccrualService");

    @Before
    public void setUp() {
        // Every test looks drafts up as -000001 or -000002, which only holds on an empty store.
        TestDb.reset();
        TestDb.record("tdm_fcs_basic_info", 1, "'number':'FC-01','name':'Office A','org':1001,'enable':'1','taxpaylimit':'season',"
                + "'startdate':'2023-01-01','jsyj':1200000,'taxrate':0.012,'jmse':1200");
        TestDb.record("tdm_fcs_basic_info", 2, "'number':'FC-02','name':'Office B','org':1001,'enable':'1','taxpaylimit':'season',"
                + "'startdate':'2024-02-10','jsyj':600000,'taxrate':0.012");
        TestDb.record("tdm_house_rental_info", 3, "'leasecontractno':'HT-07','buildingname':'Shop','org':1001,'enable':'1',"
                + "'fcsbyhirelimit':'month','startdate':'2023-06-01','rent':10000,'taxrate':0.12");
        TestDb.record("tdm_tds_basic_info", 4, "'number':'TD-01','name':'Plot','org':1001,'enable':'1','taxtimelimit':'halfyear',"
                + "'startdate':'2024-02-15','jsyj':5000,'taxrate':6,'jmse':1200");
        TestDb.record("tcret_yhs_tax_account", 5, "'billno':'TZ-1','org':1001,'skssqz':'2024-03-31','taxitem':'买卖合同','taxlimit':'month',"
                + "'calctaxamount':500000,'ynse':150.00,'jmse':75.00");
    }

    /**
     * Builds the request text by concatenation, so category and dates must not contain quotes.
     */
    private static Map<?, ?> generate(String category, String skssqq, String skssqz) {
        return SerializationUtils.fromJsonString(((AccrualService) ServiceFactory.getService("AccrualService")).generate(
                "{\"orgId\":1001,\"category\":\"" + category + "\",\"skssqq\":\"" + skssqq + "\",\"skssqz\":\"" + skssqz + "\"}"), Map.class);
    }

    private static DynamicObject draft(String billno) {
        // Takes the first match; with no draft of that number the array is empty and the test
        // fails with an index error.
        return BusinessDataServiceHelper.load("tpo_declare_main_tsd", "id", new QFilter[]{new QFilter("billno", "=", billno)})[0];
    }

    private static void assertEntry(DynamicObject entry, String itemno, String taxitem, String jsyj, String ynse, String jmse) {
        assertEquals(itemno, entry.getString("itemno"));
        assertEquals(taxitem, entry.getString("taxitem"));
        // compareTo ignores scale, so "1200" matches 1200.00, while itemno and taxitem are
        // compared as exact strings.
        assertEquals(0, new BigDecimal(jsyj).compareTo(entry.getBigDecimal("jsyj")));
        assertEquals(0, new BigDecimal(ynse).compareTo(entry.getBigDecimal("ynse")));
        assertEquals(0, new BigDecimal(jmse).compareTo(entry.getBigDecimal("jmse")));
    }

    @Test
    public void propertyTaxDraftHasOneEntryPerSourceInEffect() {
        Map<?, ?> response = generate("fcs", "2024-01-01", "2024-03-31");

        assertEquals("200", response.get("code"));
        assertEquals("2024-01-01", ((Map<?, ?>) response.get("data")).get("skssqq"));
        DynamicObject draft = draft("tpo_declare_main_tsd-000001");
        assertEquals(7L, draft.getLong("taxtype"));
        assertEquals(1L, draft.getLong("taxsystem"));
        assertEquals("fcs", draft.getString("templatetype"));
        DynamicObjectCollection entries = draft.getDynamicObjectCollection("entryentity");
        assertEquals(3, entries.size());
        // Quarterly price-based tax: 1,200,000 × 0.012 / 4 = 3600.00, and the yearly jmse 1200 / 4
        // = 300.00.
        assertEntry(entries.get(0), "FC-01", "从价计征", "1200000", "3600.00", "300.00");
        // FC-02 starts on 2024-02-10, so only February and March count: 600,000 × 0.012 / 12 × 2 =
        // 1200.00.
        assertEntry(entries.get(1), "FC-02", "从价计征", "600000", "1200.00", "0");
        // Rent-based: 10,000 a month over three months gives jsyj 30000, and 30000 × 0.12 =
        // 3600.00.
        assertEntry(entries.get(2), "HT-07", "从租计征", "30000", "3600.00", "0");
        assertEquals(3L, entries.get(2).getLong("taxsourceid"));
    }

    @Test
    public void landAndStampDutyDrafts() {
        generate("cztdsys", "2024-01-01", "2024-03-31");
        generate("yhs", "2024-01-01", "2024-03-31");

        DynamicObject land = draft("tpo_declare_main_tsd-000001");
        assertEquals(9L, land.getLong("taxtype"));
        // TD-01 starts in February: 5000 × 6 / 12 × 2 = 5000.00 due and 1200 / 12 × 2 = 200.00
        // relief for the quarter.
        assertEntry(land.getDynamicObjectCollection("entryentity").get(0), "TD-01", "城镇土地使用税", "5000", "5000.00", "200.00");
        DynamicObject yhs = draft("tpo_declare_main_tsd-000002");
        assertEquals(10L, yhs.getLong("taxtype"));
        // The expected 150 and 75 are the ynse and jmse stored on ledger TZ-1, which carries no
        // rate of its own.
        assertEntry(yhs.getDynamicObjectCollection("entryentity").get(0), "TZ-1", "买卖合同", "500000", "150", "75");
    }

    @Test
    public void invalidRequestsAnswer400AndGiveTheirNumberBack() {
        // A request with no orgId, one with the unknown category zys, and one whose start falls
        // after its end are each rejected with 400.
        assertEquals("400", SerializationUtils.fromJsonString(service.generate("{\"category\":\"fcs\",\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-03-31\"}"), Map.class).get("code"));
        assertEquals("400", generate("zys", "2024-01-01", "2024-03-31").get("code"));
        assertEquals("400", generate("fcs", "2024-03-01", "2024-01-31").get("code"));

        // The first accepted draft still gets -000001, so the three rejections took no number.
        assertEquals("200", generate("fcs", "2024-01-01", "2024-03-31").get("code"));
        assertEquals(3, draft("tpo_declare_main_tsd-000001").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void failedGenerationAnswers500AndGivesItsNumberBack() {
        // The non-numeric taxrate six makes land-use generation fail with 500.
        TestDb.record("tdm_tds_basic_info", 6, "'number':'TD-02','org':1001,'enable':'1','startdate':'2024-01-01','jsyj':1,'taxrate':'six'");
        assertEquals("500", generate("cztdsys", "2024-01-01", "2024-03-31").get("code"));

        assertEquals("200", generate("fcs", "2024-01-01", "2024-03-31").get("code"));
        // Number -000001 now belongs to the fcs draft, so the failed draft's number was handed
        // back for reuse.
        assertEquals("fcs", draft("tpo_declare_main_tsd-000001").getString("templatetype"));
    }
}
