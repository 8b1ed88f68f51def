/*
 * Computes a stamp-duty ledger row's payable and relief amounts from its taxation mode, base,
 * verified ratio, rate text and relief type.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

/**
 * 印花税台账计算工具类
 */
public class YhsUtils {

    /**
     * 应纳税额：核定征收（taxation 为 "2"）= 计税金额 × 核定比例 × 税率，否则 = 计税金额 × 税率；
     * 税率可写作 "0.0003"、"0.03%" 或 "0.3‰"，为空时按 0 计
     */
    public static BigDecimal calcTzYnse(String taxation, BigDecimal calctaxamount, BigDecimal verifyrate, String taxrate) {
        // verifyrate is read only in the verified mode "2", so in any other mode it may be null.
        BigDecimal base = "2".equals(taxation) ? calctaxamount.multiply(verifyrate) : calctaxamount;
        // 500000 with rate "0.3‰" gives 500000 × 0.0003 = 150.00; the result always has scale 2.
        return base.multiply(parseRate(taxrate)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 减免税额：减免类型 "1" 免征为应纳税额全额，"2" 减半为应纳税额的一半，其他为 0
     */
    public static BigDecimal calcTzJmse(String deductiontype, BigDecimal ynse) {
        if ("1".equals(deductiontype)) {
            return ynse;
        }
        if ("2".equals(deductiontype)) {
            // Half is rounded to 2 places half-up: 150.00 gives 75.00, and 0.05 gives 0.03.
            return ynse.divide(BigDecimal.valueOf(2), 2, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    private static BigDecimal parseRate(String taxrate) {
        if (StringUtils.isBlank(taxrate)) {
            return BigDecimal.ZERO;
        }
        String rate = taxrate.trim();
        if (rate.endsWith("%")) {
            return new BigDecimal(rate.substring(0, rate.length() - 1).trim()).movePointLeft(2);
        }
        if (rate.endsWith("‰")) {
            return new BigDecimal(rate.substring(0, rate.length() - 1).trim()).movePointLeft(3);
        }
        // A rate with no suffix is read as a plain decimal; text that is not a number throws
        // NumberFormatException from BigDecimal.
        return new BigDecimal(rate);
    }
}
