/*
 * Runs after the upgrade SQL and asks the platform permission service to extend permission
 * authorizations as listed in oldEntPerItem2NewMapList. A not-ok PermResult gives a failed result
 * carrying the text the service wrote into the StringBuilder. An exception is logged and rethrown
 * as KDBizException with its stack trace.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TcretCjfcyzPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(TcretCjfcyzPermItemUpgradeService.class);

    // 升级权限规则
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[]{"tcret_cjfcyzft_info", "47156aff000000ac", "tcret_cjfcyzft_info", "4715a0df000000ac", null},
            new Object[]{}
    );



    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // The level stays "warning" on both success and failure.
        result.setEl("warning");

        try {
            result.setLog(ResManager.loadKDString("追加权限项-升级程序升级开始。",
                    "TcretRulePermItemUpgradeService_0", "taxc-tcret-mservice", new Object[0]));

            StringBuilder pProcessInfo = new StringBuilder();
            // 标准接口 追加权限项的权限控制
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("追加权限项-升级程序升级执行完毕。",
                    "TcretRulePermItemUpgradeService_1", "taxc-tcret-mservice", new Object[0]));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加权限项-升级程序升级执行异常。",
                    "TcretRulePermItemUpgradeService_2", "taxc-tcret-mservice", new Object[0]);
            logger.error(errorInfo, e);
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
