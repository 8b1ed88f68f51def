/*
 * Queries house-tax and land-tax sources and supplies the rules for whether a source is due or in
 * effect and how much tax it owes for a period. The filters match a source's tax limit and
 * collection point against a time point string. isInEffect and getMonthsInEffect measure a
 * source's overlap with a period, and getRent and calcTax turn that overlap into amounts with two
 * decimal places. Accrual and declaration both use these same calculations.
 */
package kd.taxc.tcret.business.taxsource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * 房产税（从价、从租）与城镇土地使用税税源
 */
public class TdsTaxSourceServiceHelper {

    /**
     * 过滤与计税用到的字段；某类税源没有的字段取值为空
     */
    private static final String SOURCE_FIELDS = "id,number,name,leasecontractno,buildingname,org,enable,taxauthority,"
            + "taxpaylimit,fcsbyhirelimit,taxtimelimit,taxtimepoint,declaremonth,startdate,enddate,jsyj,rent,taxrate,jmse";

    /**
     * Only the fields in SOURCE_FIELDS are returned, so every field a caller reads, including
     * those named by FcsTypeEnum, has to be listed there.
     */
    public static DynamicObjectCollection queryFcsTdsTaxSourceByFilter(String entity, QFilter[] filters) {
        return QueryServiceHelper.query(entity, SOURCE_FIELDS, filters);
    }

    /**
     * 纳税期限 + 征期等于 taxtimepoint，所属期内有效，且 taxauthority 为空或与税源一致
     */
    public static boolean filterFcsTdsObjects(DynamicObject source, FcsTypeEnum fcsTypeEnum, String taxtimepoint, int month,
                                              Date skssqq, Date skssqz, Long taxauthority) {
        // For example, a source whose limit field holds year and whose taxtimepoint is before
        // matches the time point yearbefore.
        return taxtimepoint.equals(source.getString(fcsTypeEnum.getLimitField()) + source.getString("taxtimepoint"))
                && isInEffect(source, skssqq, skssqz)
                && (taxauthority == null || taxauthority == source.getLong("taxauthority"));
    }

    /**
     * 按年申报：纳税期限为 year，纳税期限 + 征期等于 taxtimepoint，申报月份等于 month，且该年度内有效
     */
    public static boolean filterFcsTdsObjectsByYear(DynamicObject source, FcsTypeEnum fcsTypeEnum, String taxtimepoint, int month,
                                                    Date skssqq, Date skssqz) {
        String taxlimit = source.getString(fcsTypeEnum.getLimitField());
        return "year".equals(taxlimit)
                && taxtimepoint.equals(taxlimit + source.getString("taxtimepoint"))
                && month == source.getLong("declaremonth")
                && isInEffect(source, skssqq, skssqz);
    }

    /**
     * 税源在 [skssqq, skssqz] 内有效：起始日期不晚于 skssqz，终止日期为空或不早于 skssqq
     */
    public static boolean isInEffect(DynamicObject source, Date skssqq, Date skssqz) {
        Date startdate = source.getDate("startdate");
        Date enddate = source.getDate("enddate");
        // A null start or end date leaves that side open. Boundaries count as in effect, so a
        // source ending on the period's first day still qualifies.
        return (startdate == null || !startdate.after(skssqz)) && (enddate == null || !enddate.before(skssqq));
    }

    /**
     * 所属期内税源有效的月份数
     */
    public static int getMonthsInEffect(DynamicObject source, Date skssqq, Date skssqz) {
        int months = 0;
        // Steps month by month from the first day of skssqq's month until a month start passes
        // skssqz, counting each calendar month that overlaps the source. For example, over a
        // three-month period, a source ending in the middle of the second month counts 2 months.
        for (Date month = DateUtils.getFirstDateOfMonth(skssqq); !month.after(skssqz); month = DateUtils.addMonth(month, 1)) {
            if (isInEffect(source, month, DateUtils.getLastDateOfMonth1(month))) {
                months++;
            }
        }
        return months;
    }

    /**
     * 出租房产所属期内的租金：月租金 × 有效月份数
     */
    public static BigDecimal getRent(DynamicObject source, Date skssqq, Date skssqz) {
        return source.getBigDecimal("rent").multiply(BigDecimal.valueOf(getMonthsInEffect(source, skssqq, skssqz)))
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 税源所属期内的计税依据 jsyj、应纳税额 ynse、减免税额 jmse：
     * 从租计征 ynse = 租金计税依据 rentBasis × 税率；
     * 从价计征与土地 ynse = 有效月份数 × jsyj × 税率 / 12，jmse = 有效月份数 × 年减免税额 / 12
     */
    public static Map<String, BigDecimal> calcTax(DynamicObject source, FcsTypeEnum fcsTypeEnum, Date skssqq, Date skssqz, BigDecimal rentBasis) {
        Map<String, BigDecimal> tax = new HashMap<>(4);
        BigDecimal taxrate = source.getBigDecimal("taxrate");
        if (fcsTypeEnum == FcsTypeEnum.FCS_BY_HIRE) {
            tax.put("jsyj", rentBasis);
            // For example, a basis of 3000 and a rate of 0.12 give 360.00, with no relief.
            tax.put("ynse", rentBasis.multiply(taxrate).setScale(2, RoundingMode.HALF_UP));
            tax.put("jmse", BigDecimal.ZERO);
            return tax;
        }
        BigDecimal months = BigDecimal.valueOf(getMonthsInEffect(source, skssqq, skssqz));
        BigDecimal twelve = BigDecimal.valueOf(12);
        tax.put("jsyj", source.getBigDecimal("jsyj"));
        // Multiplying before the single division keeps full precision until the final half-up
        // rounding. For example, 6 months with basis 1200000 and rate 0.012 give 7200.00, and a
        // yearly relief of 2400 gives 1200.00.
        tax.put("ynse", months.multiply(source.getBigDecimal("jsyj")).multiply(taxrate).divide(twelve, 2, RoundingMode.HALF_UP));
        tax.put("jmse", months.multiply(source.getBigDecimal("jmse")).divide(twelve, 2, RoundingMode.HALF_UP));
        return tax;
    }
}
