/*
 * Checks the tax-source detail service in two ways: the rows of each summary entity for one
 * declaration id, and the ids of sources due on a declare date for a list of orgs, a category and
 * a tax authority. Results come back as maps with a code and a data entry.
 */
package kd.taxc.tcret;

import static kd.taxc.tcret.TaxRulesTest.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.taxc.tcret.mservice.api.CcxwsTaxSourceDetailService;
import kd.taxc.tcret.servicehelper.ServiceFactory;

public class CcxwsTaxSourceServiceTest {

    private final CcxwsTaxSourceDetailService service = (CcxwsTaxSourceDetailService) ServiceFactory.getService("CcxwsTaxSourceDetailService");

    @Before
    public void setUp() {
        TestDb.reset();
    }

    private static void source(String entity, long id, String limitField, String limit, String point, String more) {
        // more is appended after startdate and must begin with a comma; a key repeated there, as
        // taxauthority is for source 6, has to replace the default for that source to be filtered
        // out.
        TestDb.record(entity, id, "'org':1001,'enable':'1','taxauthority':2001,'" + limitField + "':'" + limit + "','taxtimepoint':'" + point
                + "','startdate':'2023-01-01'" + more);
    }

    @Test
    public void taxSourceRowsOfADeclaration() {
        TestDb.record("tcret_pbt_fcs_price_sum", 1, "'sbbid':500,'number':'FC-01','sourceid':11,'ynse':3600.00");
        // Belongs to declaration 501, so it must not appear under 500.
        TestDb.record("tcret_pbt_fcs_price_sum", 2, "'sbbid':501,'number':'FC-02'");
        TestDb.record("tcret_pbt_tds_sum", 3, "'sbbid':500,'number':'TD-01'");

        Map<String, Object> result = service.getTaxSourceDetailBySbbId(500L);

        assertEquals("200", result.get("code"));
        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) result.get("data");
        assertEquals(1, data.get("tcret_pbt_fcs_price_sum").size());
        assertEquals("FC-01", data.get("tcret_pbt_fcs_price_sum").get(0).get("number"));
        assertEquals("TD-01", data.get("tcret_pbt_tds_sum").get(0).get("number"));
        // Every summary entity gets a key, with an empty list when nothing matches.
        assertEquals(0, data.get("tcret_pbt_fcs_hire_sum").size());
    }

    @Test
    public void sourceIdsDueOnTheDeclareDate() {
        source("tdm_fcs_basic_info", 1, "taxpaylimit", "month", "after", "");
        source("tdm_fcs_basic_info", 2, "taxpaylimit", "season", "before", "");
        source("tdm_fcs_basic_info", 3, "taxpaylimit", "year", "after", ",'declaremonth':3");
        source("tdm_fcs_basic_info", 4, "taxpaylimit", "year", "after", ",'declaremonth':4");
        source("tdm_fcs_basic_info", 5, "taxpaylimit", "month", "after", ",'enddate':'2024-01-31'");
        source("tdm_fcs_basic_info", 6, "taxpaylimit", "month", "after", ",'taxauthority':2002");
        source("tdm_house_rental_info", 7, "fcsbyhirelimit", "month", "before", "");
        source("tdm_tds_basic_info", 8, "taxtimelimit", "halfyear", "after", "");

        // March opens no quarter or half-year, so only monthly points and yearly sources declaring
        // in month 3 qualify. Sources 1 and 7 are monthly, and 3 declares in March. Source 2 is
        // quarterly, 4 declares in April, 5's February period falls after its end date 2024-01-31,
        // and 6 belongs to authority 2002.
        Map<String, Object> march = service.queryFcsIdsByDeclareDate(Collections.singletonList(1001L), date("2024-03-10"), "fcs", 2001L);
        assertEquals(Arrays.asList(1L, 3L, 7L), march.get("data"));
        assertEquals(Collections.emptyList(), service.queryFcsIdsByDeclareDate(Collections.singletonList(1001L), date("2024-03-10"), "cztdsys", 2001L).get("data"));
        // July opens a half-year, so the half-yearly land source 8 is due then but not in March.
        assertEquals(Arrays.asList(8L), service.queryFcsIdsByDeclareDate(Collections.singletonList(1001L), date("2024-07-10"), "cztdsys", 2001L).get("data"));
    }

    @Test
    public void missingArgumentAnswers400() {
        Map<String, Object> result = service.queryFcsIdsByDeclareDate(Collections.emptyList(), date("2024-03-10"), "fcs", 2001L);
        assertEquals("400", result.get("code"));
        // An empty org list yields 400 with no data entry.
        assertNull(result.get("data"));
    }
}
