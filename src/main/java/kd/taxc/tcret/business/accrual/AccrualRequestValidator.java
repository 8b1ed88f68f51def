/*
 * Checks an accrual calculation request before any draft is generated, rejecting it with a
 * localized KDBizException at the first rule that fails, and otherwise fills in the default tax
 * system.
 */
package kd.taxc.tcret.business.accrual;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

/**
 * 计提请求校验
 */
public class AccrualRequestValidator {

    /**
     * Accepted category codes; AccrualServiceHelper.generate branches on these same three strings.
     */
    private static final List<String> CATEGORIES = Arrays.asList("fcs", "cztdsys", "yhs");

    /**
     * 组织、税种类别（fcs、cztdsys、yhs）与所属期（起不晚于止）必填，否则抛出 KDBizException；税制默认为中国税制
     */
    public static void validateAndSetDefault(AccrualCalcDto accrualCalcDto) {
        if (accrualCalcDto.getOrgId() == null) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空。", "AccrualRequestValidator_0", "taxc-tcret", new Object[0]));
        }
        // A null category is not in the list, so it is rejected here as well.
        if (!CATEGORIES.contains(accrualCalcDto.getCategory())) {
            throw new KDBizException(ResManager.loadKDString("税种类别应为 fcs、cztdsys 或 yhs。", "AccrualRequestValidator_1", "taxc-tcret", new Object[0]));
        }
        // Equal start and end dates pass, because only a start strictly after the end is rejected.
        if (accrualCalcDto.getSkssqq() == null || accrualCalcDto.getSkssqz() == null
                || accrualCalcDto.getSkssqq().after(accrualCalcDto.getSkssqz())) {
            throw new KDBizException(ResManager.loadKDString("税款所属期起止不能为空，且起不能晚于止。", "AccrualRequestValidator_2", "taxc-tcret", new Object[0]));
        }
        if (accrualCalcDto.getTaxsystem() == null) {
            accrualCalcDto.setTaxsystem(AccrualConstant.TAXSYSTEM_CHINA);
        }
    }
}
