/*
 * Turns a date, a tax period length and a tax-time point into the start and end of the period
 * being declared.
 */
package kd.taxc.tcret.common.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 财产行为税申报工具类
 */
public class PbtDeclareUtil {

    /**
     * 按纳税期限与征期取所属期：before 为日期所在的期间，after 为其上一期间，n 再向前推 n 个期间；
     * 期限不是 month、season、halfyear、year 时返回空 map
     */
    public static Map<String, Date> getDateMap(Date date, String taxlimit, String taxtimepoint, int n) {
        Map<String, Date> dateMap = new HashMap<>(4);
        int length;
        if ("month".equals(taxlimit)) {
            length = 1;
        } else if ("season".equals(taxlimit)) {
            length = 3;
        } else if ("halfyear".equals(taxlimit)) {
            length = 6;
        } else if ("year".equals(taxlimit)) {
            length = 12;
        } else {
            return dateMap;
        }
        // Zero-based, so month - month % length snaps to the first month of the period that holds
        // the date.
        int month = DateUtils.getMonthOfDate(date) - 1;
        int back = (taxtimepoint != null && taxtimepoint.endsWith("after") ? 1 : 0) + n;
        // For 2024-04-15, season, an "after" point and n = 0: month 3 snaps to 3, back is 1, the
        // offset is 3 - 3 = 0, so skssqq is 2024-01-01 and skssqz the last day of March; a null
        // point counts as before.
        Date skssqq = DateUtils.addMonth(DateUtils.getFirstDateOfYear(date), month - month % length - back * length);
        dateMap.put("skssqq", skssqq);
        dateMap.put("skssqz", DateUtils.getLastDateOfMonth1(DateUtils.addMonth(skssqq, length - 1)));
        return dateMap;
    }
}
