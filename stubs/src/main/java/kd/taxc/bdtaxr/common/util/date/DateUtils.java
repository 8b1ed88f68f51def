// Stand-in for the tax base module's date utilities; null in gives null out.
package kd.taxc.bdtaxr.common.util.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtils {

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date getFirstDateOfMonth(Date date) {
        return date == null ? null : day(date, 0, false);
    }

    public static Date getLastDateOfMonth1(Date date) {
        return date == null ? null : day(date, 0, true);
    }

    public static Date addMonth(Date date, int months) {
        return date == null ? null : add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return date == null ? null : add(date, Calendar.YEAR, years);
    }

    /** 1 to 12. */
    public static int getMonthOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH) + 1;
    }

    public static Date getFirstDateOfYear(Date date) {
        return date == null ? null : day(date, -(getMonthOfDate(date) - 1), false);
    }

    public static Date getLastDateOfYear(Date date) {
        return date == null ? null : day(date, 12 - getMonthOfDate(date), true);
    }

    /**
     * The period of the limit that falls due in the declare month: month gives the previous
     * month; season the previous quarter in months 1, 4, 7, 10; halfyear the previous half in 1
     * and 7; year the previous year in 1; otherwise null.
     */
    public static Map<String, Date> getSkssqzMap(Date declareDate, String taxLimit) {
        if (declareDate == null) {
            return null;
        }
        int length;
        if ("month".equals(taxLimit)) {
            length = 1;
        } else if ("season".equals(taxLimit)) {
            length = 3;
        } else if ("halfyear".equals(taxLimit)) {
            length = 6;
        } else if ("year".equals(taxLimit)) {
            length = 12;
        } else {
            return null;
        }
        if ((getMonthOfDate(declareDate) - 1) % length != 0) {
            return null;
        }
        Map<String, Date> map = new HashMap<>(4);
        map.put("skssqq", day(declareDate, -length, false));
        map.put("skssqz", day(declareDate, -1, true));
        return map;
    }

    /** The first or last day, at midnight, of the month that lies the given months from the date's month. */
    private static Date day(Date date, int months, boolean last) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, months);
        if (last) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        return calendar.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
