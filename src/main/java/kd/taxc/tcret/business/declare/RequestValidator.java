/*
 * Rejects a declaration request with a localized KDBizException at the first missing field,
 * checked in the order organisation, execution time, tax authority and category.
 */
package kd.taxc.tcret.business.declare;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;

/**
 * 申报请求校验
 */
public class RequestValidator {

    /**
     * 组织、执行时间、税务机关与税种必填，否则抛出 KDBizException
     */
    public static void validateDeclareRequest(DeclareRequest request) {
        // Organisation and category are checked with EmptyCheckUtils, while execution time and tax
        // authority are only checked for null.
        if (EmptyCheckUtils.isEmpty(request.getOrgId())) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空。", "RequestValidator_0", "taxc-tcret", new Object[0]));
        }
        if (request.getExecuteTime() == null) {
            throw new KDBizException(ResManager.loadKDString("执行时间不能为空。", "RequestValidator_1", "taxc-tcret", new Object[0]));
        }
        // DeclareServiceHelper.generate filters sources by this authority, so it has to be
        // present.
        if (request.getTaxauthority() == null) {
            throw new KDBizException(ResManager.loadKDString("税务机关不能为空。", "RequestValidator_2", "taxc-tcret", new Object[0]));
        }
        if (EmptyCheckUtils.isEmpty(request.getCategory())) {
            throw new KDBizException(ResManager.loadKDString("税种不能为空。", "RequestValidator_3", "taxc-tcret", new Object[0]));
        }
    }
}
