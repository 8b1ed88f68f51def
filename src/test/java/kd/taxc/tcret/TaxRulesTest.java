/*
 * Checks three helpers with worked numbers: which tax time points FcsUtils offers for a month,
 * which period PbtDeclareUtil.getDateMap gives for a date, period type, time point and offset, and
 * the stamp-duty ledger tax and relief from YhsUtils. Dates are parsed and printed as yyyy-MM-dd
 * in the default time zone, so periods compare as text.
 */
package kd.taxc.tcret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import kd.taxc.tcret.common.utils.FcsUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * Tax time points, periods, and stamp-duty ledger tax and relief.
 */
public class TaxRulesTest {

    static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String period(Map<String, Date> dateMap) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(dateMap.get("skssqq")) + "/" + format.format(dateMap.get("skssqz"));
    }

    @Test
    public void taxTimePointsFollowTheMonth() {
        // Month 2 starts no quarter and gets only month points, 10 starts a quarter, and 7 starts
        // both a quarter and a half year.
        assertEquals(Arrays.asList("monthbefore", "monthafter"), FcsUtils.getTaxTimePoints(2));
        assertEquals(Arrays.asList("monthbefore", "monthafter", "seasonbefore", "seasonafter"), FcsUtils.getTaxTimePoints(10));
        assertEquals(Arrays.asList("monthbefore", "monthafter", "seasonbefore", "seasonafter", "halfyearbefore", "halfyearafter"),
                FcsUtils.getTaxTimePoints(7));
    }

    @Test
    public void periodOfATimePoint() {
        Date may = date("2024-05-15");
        // From 15 May, a 'before' point gives the period that contains the date and an 'after'
        // point gives the one just ended. The last argument steps back that many further periods,
        // for example from Q1 2024 to Q4 2023.
        assertEquals("2024-04-01/2024-06-30", period(PbtDeclareUtil.getDateMap(may, "season", "seasonbefore", 0)));
        assertEquals("2024-01-01/2024-03-31", period(PbtDeclareUtil.getDateMap(may, "season", "seasonafter", 0)));
        assertEquals("2023-10-01/2023-12-31", period(PbtDeclareUtil.getDateMap(may, "season", "seasonafter", 1)));
        // The month before March 2024 ends on the leap day.
        assertEquals("2024-02-01/2024-02-29", period(PbtDeclareUtil.getDateMap(date("2024-03-01"), "month", "monthafter", 0)));
        assertEquals("2024-01-01/2024-06-30", period(PbtDeclareUtil.getDateMap(may, "halfyear", "halfyearbefore", 0)));
        assertEquals("2023-01-01/2023-12-31", period(PbtDeclareUtil.getDateMap(may, "year", "yearafter", 0)));
        // An unknown period type gives an empty map, not an exception.
        assertTrue(PbtDeclareUtil.getDateMap(may, "count", "countbefore", 0).isEmpty());
    }

    @Test
    public void ledgerTaxByTaxationAndRateForm() {
        BigDecimal amount = new BigDecimal("100000");
        BigDecimal half = new BigDecimal("0.5");
        // Taxation '1' ignores the verify rate (100000 × 0.03% = 30.00), while '2' applies it
        // (100000 × 0.5 × 0.3‰ = 15.00). A bare decimal is used as the rate, and a blank rate
        // gives zero, compared with compareTo so that its scale is not fixed.
        assertEquals(new BigDecimal("30.00"), YhsUtils.calcTzYnse("1", amount, half, "0.03%"));
        assertEquals(new BigDecimal("15.00"), YhsUtils.calcTzYnse("2", amount, half, "0.3‰"));
        assertEquals(new BigDecimal("50.00"), YhsUtils.calcTzYnse("1", amount, half, "0.0005"));
        assertEquals(0, BigDecimal.ZERO.compareTo(YhsUtils.calcTzYnse("1", amount, half, " ")));
    }

    @Test
    public void ledgerReliefByDeductionType() {
        BigDecimal ynse = new BigDecimal("1.25");
        assertEquals(ynse, YhsUtils.calcTzJmse("1", ynse));
        // Type '1' relieves the whole amount, '2' half rounded to two places (0.625 gives 0.63),
        // and '3' nothing, as a zero of scale 0.
        assertEquals(new BigDecimal("0.63"), YhsUtils.calcTzJmse("2", ynse));
        assertEquals(BigDecimal.ZERO, YhsUtils.calcTzJmse("3", ynse));
    }
}
