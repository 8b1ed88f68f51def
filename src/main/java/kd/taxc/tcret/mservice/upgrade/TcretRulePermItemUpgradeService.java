/*
 * After the upgrade SQL runs, grants the permission item on tcret_zj_rule_group wherever the same
 * item is already assigned on two older house rule entities. The mapping list goes to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, which writes progress into a StringBuilder. A
 * result that is not OK marks the upgrade failed with that text as error info, and an exception is
 * logged and rethrown as KDBizException.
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

/**
 * 根据原实体权限项的分配情况，为新实体追加对应的权限项。
 */
public class TcretRulePermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(TcretRulePermItemUpgradeService.class);
    // 老的实体标识及其权限项 => 新的实体标识及其权限项
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]
    {
            {
                "tcret_house_rule_configs", "47150e89000000ac",
                "tcret_zj_rule_group", "47150e89000000ac",
                null},

            {
                "tcret_house_rule_conf_inh", "47150e89000000ac",
                "tcret_zj_rule_group", "47150e89000000ac",
                null}
    });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // The level stays warning whether the call succeeds or fails.
        result.setEl("warning");
        try {

            result.setLog(ResManager.loadKDString("追加权限项-升级程序升级开始。","TcretRulePermItemUpgradeService_0", "taxc-tcret-mservice",new Object[0]));
            StringBuilder pProcessInfo = new StringBuilder();

            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,
                pProcessInfo);

            if(upgradeResult.isOk())
            {
                result.setSuccess(true);
            }else
            {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("追加权限项-升级程序升级执行完毕。","TcretRulePermItemUpgradeService_1", "taxc-tcret-mservice",new Object[0]));
            return result;
        } catch (Exception e)
        {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加权限项-升级程序升级执行异常。","TcretRulePermItemUpgradeService_2", "taxc-tcret-mservice",new Object[0]);
            logger.error(errorInfo, e);
            // Throwing means the result built above is never returned; the exception text carries
            // the stack trace from printMyStatckTrace.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }

    }

}
