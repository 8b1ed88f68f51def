/*
 * Lists the tax-time points that fall due in a given declaring month.
 */
package kd.taxc.tcret.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 房产税、城镇土地使用税工具类
 */
public class FcsUtils {

    /**
     * 申报月份对应的征期：每月有 monthbefore、monthafter；1、4、7、10月加季度；1、7月加半年
     */
    public static List<String> getTaxTimePoints(int month) {
        List<String> points = new ArrayList<>(6);
        points.add("monthbefore");
        points.add("monthafter");
        // Months 1, 4, 7 and 10 leave remainder 1; month 4 gives four points, month 7 gives all
        // six.
        if (month % 3 == 1) {
            points.add("seasonbefore");
            points.add("seasonafter");
        }
        if (month % 6 == 1) {
            points.add("halfyearbefore");
            points.add("halfyearafter");
        }
        return points;
    }
}
