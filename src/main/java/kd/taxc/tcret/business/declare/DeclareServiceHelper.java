/*
 * Produces one property and behaviour tax declaration for an organisation and execution month.
 * generate collects summary rows in a fixed order: rent-based house tax, ad valorem house tax,
 * land tax, then stamp tax. addDueRows supplies the house and land rows together with matching
 * source-detail objects, and the stamp-tax rows come from undeclared stamp-tax sources. All rows
 * then become summary cells and declaration-main lines that share one sbbid, and everything is
 * saved in a single SaveServiceHelper call. The sbbid written onto details and stamp-tax sources
 * is how later runs and CcxwsTaxSourceDetailServiceHelper find them.
 */
package kd.taxc.tcret.business.declare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.FcsUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * 财产行为税申报数据生成
 */
public class DeclareServiceHelper {

    private static final String ZB = "tcret_ccxws_zb_hb";
    /**
     * Each name yields one cell per row, so this list decides which nine cells every summary row
     * produces.
     */
    private static final List<String> ZB_FIELDS = Arrays.asList("taxtype", "sm", "jsyj", "ynse", "jmse", "yjse", "ybse", "startdate", "enddate");

    /**
     * 按请求的税种（taxcatetory 为空时全部）取执行月份应申报的从租、从价房产与土地税源，以及执行月份之前结束、
     * 尚未申报的印花税税源，每个生成一行总表数据；没有应申报数据时返回空 map，不保存任何数据。
     * 否则生成申报表 id（sbbid），保存纳税人信息 tcvat_nsrxx、申报主表 tcret_declare_main、总表单元格、
     * 房产与土地税源明细，并在印花税税源上记下 sbbid；返回 sbbid 与所属期起止
     */
    public static Map<String, Object> generate(DeclareRequest request) {
        // The list is split without trimming, so each part must exactly equal the string form of a
        // BaseTaxCategory constant. A null list selects all three taxes.
        List<String> categories = request.getTaxcatetory() == null ? null : Arrays.asList(request.getTaxcatetory().split(","));
        List<Map<String, Object>> rows = new ArrayList<>();
        List<DynamicObject> details = new ArrayList<>();
        if (categories == null || categories.contains(String.valueOf(BaseTaxCategory.FCS))) {
            addDueRows(FcsTypeEnum.FCS_BY_HIRE, request, rows, details);
            addDueRows(FcsTypeEnum.FCS_BY_PRICE, request, rows, details);
        }
        if (categories == null || categories.contains(String.valueOf(BaseTaxCategory.CZTDSYS))) {
            addDueRows(FcsTypeEnum.TDS, request, rows, details);
        }
        List<DynamicObject> yhsSources = new ArrayList<>();
        if (categories == null || categories.contains(String.valueOf(BaseTaxCategory.YHS))) {
            // Stamp-tax sources qualify when their period ended before the first day of the
            // execution month. The check below drops those already stamped with a non-zero sbbid,
            // so each source is declared only once.
            for (DynamicObject source : BusinessDataServiceHelper.load(YhsTaxSourceServiceHelper.YHS_TAX_SOURCE, "sbbid,taxitem,skssqq,skssqz,jsyj,ynse,jmse", new QFilter[]{
                    new QFilter("org", "=", request.getOrgId()),
                    new QFilter("skssqz", "<", DateUtils.getFirstDateOfMonth(request.getExecuteTime()))})) {
                if (source.getLong("sbbid") != 0L) {
                    continue;
                }
                yhsSources.add(source);
                rows.add(newRow("yhs", DeclareTaxType.YHS, source.getString("taxitem"), source.getDate("skssqq"), source.getDate("skssqz"),
                        source.getBigDecimal("jsyj"), source.getBigDecimal("ynse"), source.getBigDecimal("jmse")));
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        if (rows.isEmpty()) {
            return result;
        }
        DynamicObject nsrxx = BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx");
        // This primary key is reused as the declaration id on the main record, every cell, every
        // detail and every stamp-tax source.
        Object sbbid = nsrxx.getPkValue();
        // The declared period spans all rows, from the earliest start to the latest end. For
        // example, rows for one quarter and for a whole year give the year's start and whichever
        // end is later.
        Date skssqq = rows.stream().map(row -> (Date) row.get("startdate")).min(Date::compareTo).orElse(null);
        Date skssqz = rows.stream().map(row -> (Date) row.get("enddate")).max(Date::compareTo).orElse(null);
        Long orgId = Long.valueOf(request.getOrgId());
        nsrxx.set("org", orgId);
        nsrxx.set("taxauthority", request.getTaxauthority());
        nsrxx.set("skssqq", skssqq);
        nsrxx.set("skssqz", skssqz);
        nsrxx.set("category", request.getCategory());

        DynamicObject declareMain = BusinessDataServiceHelper.newDynamicObject("tcret_declare_main");
        declareMain.set("sbbid", sbbid);
        declareMain.set("org", orgId);
        declareMain.set("skssqq", skssqq);
        declareMain.set("skssqz", skssqz);
        Map<String, DynamicObject> entries = new LinkedHashMap<>();
        List<DynamicObject> records = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            // Rows with the same tax code and identical start and end dates share one main line,
            // which is created the first time that key appears in row order; their amounts are
            // summed below. For example, two land-tax sources due for the same quarter give one
            // line with the combined ynse.
            DynamicObject entry = entries.computeIfAbsent(row.get("code") + "_" + row.get("startdate") + "_" + row.get("enddate"), key -> {
                DynamicObject newEntry = declareMain.getDynamicObjectCollection("entryentity").addNew();
                newEntry.set("taxtype", row.get("code"));
                newEntry.set("skssqq", row.get("startdate"));
                newEntry.set("skssqz", row.get("enddate"));
                return newEntry;
            });
            entry.set("ynse", entry.getBigDecimal("ynse").add((BigDecimal) row.get("ynse")));
            entry.set("jmse", entry.getBigDecimal("jmse").add((BigDecimal) row.get("jmse")));
            entry.set("yjse", entry.getBigDecimal("yjse").add((BigDecimal) row.get("yjse")));
            // The row's ybse, which is ynse minus jmse, accumulates into the line's bqybtse field.
            entry.set("bqybtse", entry.getBigDecimal("bqybtse").add((BigDecimal) row.get("ybse")));
            for (String field : ZB_FIELDS) {
                DynamicObject cell = BusinessDataServiceHelper.newDynamicObject("tpo_declare_detail_tsd");
                cell.set("entryid", sbbid);
                // Cell numbers use the 1-based row position, so the second row's tax due is
                // tcret_ccxws_zb_hb#2#ynse. Changing the order in which rows are collected
                // renumbers the cells.
                cell.set("cellnumber", ZB + "#" + (i + 1) + "#" + field);
                cell.set("value", toCellValue(row.get(field)));
                records.add(cell);
            }
        }
        // The id is stamped only after all rows exist, because it is created only when there is
        // something to declare.
        for (DynamicObject detail : details) {
            detail.set("sbbid", sbbid);
        }
        for (DynamicObject source : yhsSources) {
            source.set("sbbid", sbbid);
        }
        records.add(nsrxx);
        records.add(declareMain);
        records.addAll(details);
        records.addAll(yhsSources);
        // Cells, taxpayer info, main record, details and stamp-tax sources are all saved together
        // in one call.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));

        result.put("sbbid", sbbid);
        result.put("skssqq", DateUtils.format(skssqq));
        result.put("skssqz", DateUtils.format(skssqz));
        return result;
    }

    /**
     * 执行月份应申报的税源：先按当月的征期，再按年度征期（yearbefore 为当年，yearafter 为上年）；
     * 每个应申报的税源及所属期生成一行总表数据和一条税源明细
     */
    private static void addDueRows(FcsTypeEnum fcsTypeEnum, DeclareRequest request, List<Map<String, Object>> rows, List<DynamicObject> details) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", request.getOrgId()), new QFilter("enable", "=", "1"),
                new QFilter("taxauthority", "=", request.getTaxauthority())};
        DynamicObjectCollection sources = TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter(fcsTypeEnum.getEntity(), filters);
        Date executeTime = request.getExecuteTime();
        int month = DateUtils.getMonthOfDate(executeTime);
        // The time points are copied into a new list so that appending the two yearly points
        // leaves FcsUtils' list untouched.
        List<String> taxTimePoints = new ArrayList<>(FcsUtils.getTaxTimePoints(month));
        taxTimePoints.addAll(Arrays.asList("yearbefore", "yearafter"));
        for (String taxtimepoint : taxTimePoints) {
            // Removing before and after yields the tax limit; for example, yearbefore and
            // yearafter both give year, which selects the yearly filter below.
            String taxlimit = taxtimepoint.replace("before", "").replace("after", "");
            Map<String, Date> dateMap = PbtDeclareUtil.getDateMap(executeTime, taxlimit, taxtimepoint, 0);
            Date skssqq = dateMap.get("skssqq");
            Date skssqz = dateMap.get("skssqz");
            for (DynamicObject source : sources) {
                // A source can qualify under several time points, and it then produces one row and
                // one detail for each.
                boolean due = "year".equals(taxlimit)
                        ? TdsTaxSourceServiceHelper.filterFcsTdsObjectsByYear(source, fcsTypeEnum, taxtimepoint, month, skssqq, skssqz)
                        : TdsTaxSourceServiceHelper.filterFcsTdsObjects(source, fcsTypeEnum, taxtimepoint, month, skssqq, skssqz, request.getTaxauthority());
                if (!due) {
                    continue;
                }
                // Rent-based sources use rent already gathered into tcret_house_rent for this
                // period, so gatherHouseRent has to run first or the basis stays zero.
                BigDecimal rentBasis = fcsTypeEnum == FcsTypeEnum.FCS_BY_HIRE ? gatheredRent(source, skssqq, skssqz) : BigDecimal.ZERO;
                Map<String, BigDecimal> tax = TdsTaxSourceServiceHelper.calcTax(source, fcsTypeEnum, skssqq, skssqz, rentBasis);
                rows.add(newRow(fcsTypeEnum.getTaxTypeCode(), fcsTypeEnum.getDeclareTaxType(), fcsTypeEnum.getTaxItem(), skssqq, skssqz,
                        tax.get("jsyj"), tax.get("ynse"), tax.get("jmse")));
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(fcsTypeEnum.getSumEntity());
                detail.set("number", source.getString(fcsTypeEnum.getNumberField()));
                detail.set("skssqq", skssqq);
                detail.set("skssqz", skssqz);
                detail.set("sourceid", source.get("id"));
                detail.set("isxgm", "0");
                tax.forEach(detail::set);
                details.add(detail);
            }
        }
    }

    /**
     * 从租计征的计税依据：所属期内归集的租金之和
     */
    private static BigDecimal gatheredRent(DynamicObject source, Date skssqq, Date skssqz) {
        // Only records lying entirely inside the period count: their start is not before skssqq
        // and their end is not after skssqz. If none are found, the result is zero.
        BigDecimal rent = BigDecimal.ZERO;
        for (DynamicObject houseRent : BusinessDataServiceHelper.load("tcret_house_rent", "rent", new QFilter[]{
                new QFilter("sourceid", "=", source.get("id")), new QFilter("skssqq", ">=", skssqq), new QFilter("skssqz", "<=", skssqz)})) {
            rent = rent.add(houseRent.getBigDecimal("rent"));
        }
        return rent;
    }

    /**
     * yjse is always zero and ybse is ynse minus jmse; for example, 120.00 tax due and 20.00
     * relief give 100.00.
     */
    private static Map<String, Object> newRow(String code, DeclareTaxType declareTaxType, String sm, Date startdate, Date enddate,
                                              BigDecimal jsyj, BigDecimal ynse, BigDecimal jmse) {
        Map<String, Object> row = new HashMap<>(16);
        row.put("code", code);
        // taxtype holds the declare tax type's localized name, while code keeps the key used to
        // group main lines.
        row.put("taxtype", declareTaxType.getLocalTaxName());
        row.put("sm", sm);
        row.put("startdate", startdate);
        row.put("enddate", enddate);
        row.put("jsyj", jsyj);
        row.put("ynse", ynse);
        row.put("jmse", jmse);
        row.put("yjse", BigDecimal.ZERO);
        row.put("ybse", ynse.subtract(jmse));
        return row;
    }

    /**
     * Dates go through DateUtils.format, decimals are written without an exponent (1E+3 becomes
     * 1000), and null becomes an empty string.
     */
    private static String toCellValue(Object value) {
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return Objects.toString(value, "");
    }
}
