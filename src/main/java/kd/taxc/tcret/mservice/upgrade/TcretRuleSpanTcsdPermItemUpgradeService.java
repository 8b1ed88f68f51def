/*
 * After the upgrade SQL, appends the permission item on tcret_yspz_rule_config wherever it is
 * assigned on the two tcsd rule entities. It uses AppendPermBySureAppEntPermItemUtil.upgrade,
 * which is given an application id for both source and target. Progress text collects in
 * pProcessInfo and becomes the error info when the result is not OK; an exception is logged and
 * rethrown as KDBizException.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class TcretRuleSpanTcsdPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(TcretRuleSpanTcsdPermItemUpgradeService.class);
    // 原应用id、原实体标识、原权限项 => 新应用id、新实体标识、新权限项，最后一项为空
    private List<Object[]> old2NewPermMapList = Arrays.asList(new Object[][]
    {
            {"0O65K4HJ9WA2", "tcsd_rule_configs", "47150e89000000ac",
                "0O65K4HJ9WA2", "tcret_yspz_rule_config", "47150e89000000ac",
                null},
            {"0O65K4HJ9WA2", "tcsd_rule_configs_inh", "47150e89000000ac",
                "0O65K4HJ9WA2", "tcret_yspz_rule_config", "47150e89000000ac",
                null}
    });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // Warning is the level reported both on success and on a not-OK result.
        result.setEl("warning");
        try {

            result.setLog(ResManager.loadKDString("追加权限项-升级程序升级开始。","TcretRuleSpanTcsdPermItemUpgradeService_0", "taxc-tcret-mservice",new Object[0]));
            StringBuilder pProcessInfo = new StringBuilder();

            PermResult upgradeResult = AppendPermBySureAppEntPermItemUtil.upgrade(old2NewPermMapList,
                pProcessInfo);

            if(upgradeResult.isOk())
            {
                result.setSuccess(true);
            }else
            {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("追加权限项-升级程序升级执行完毕。","TcretRuleSpanTcsdPermItemUpgradeService_1", "taxc-tcret-mservice",new Object[0]));
            return result;
        } catch (Exception e)
        {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加权限项-升级程序升级执行异常。","TcretRuleSpanTcsdPermItemUpgradeService_2", "taxc-tcret-mservice",new Object[0]);
            logger.error(errorInfo, e);
            // The populated result is dropped here; the caller only gets the KDBizException, whose
            // message appends the stack trace to the localized text.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }

    }

}
