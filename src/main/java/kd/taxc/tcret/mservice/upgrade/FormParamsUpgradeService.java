/*
 * Sets a form parameter on a fixed set of forms during an upgrade. The flexpropgroups parameter is
 * saved with the value 2 for each form in FLEX_FIELD_FORMS through
 * ParameterWriter.saveBillParameter. An error is caught, logged and returned as a failed
 * UpgradeResult with the stack trace.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterWriter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;

/**
 * @description: 表单参数升级类
 **/
public class FormParamsUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(FormParamsUpgradeService.class);
    /**
     * 更新涉及的单据
     */
    private static final List<String> FLEX_FIELD_FORMS = Arrays.asList("tcret_yhs_tax_account", "tcret_yhs_tax_source_info", "tcret_yhs_tax_source_info_tp", "bdtaxr_pay_record");
    /**
     * The parameter key and its value are written together as the single entry of the map passed
     * to saveBillParameter.
     */
    private static final String FLEX_FIELD = "flexpropgroups";
    private static final int FLEX_FIELD_VALUE = 2;

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // 是否更新成功
        boolean success = true;
        // 更新日志
        String log = SUCCESS_INFO;
        // 更新报错信息
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            // The map holds only the flexpropgroups entry. Its initial capacity of 16 has no
            // effect on what is saved.
            Map<String, Object> fields = new HashMap<>(16);
            fields.put(FLEX_FIELD, FLEX_FIELD_VALUE);
            /**
             * 参数设置
             */
            for (String form : FLEX_FIELD_FORMS) {
                // One fields map is reused for every form. If saving fails for one form, the forms
                // after it are not saved, and the result reports the failure.
                ParameterWriter.saveBillParameter(form,fields);
            }
        } catch (Throwable t) {
            // 更新中断出错了，给false
            success = false;
            // 文本内容换行
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        // The elapsed time is logged after the save loop whether or not it succeeded. The shared
        // logs buffer then gets the success or error text and is copied into the result.
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));

        logs.append(log);
        logs.append('\n');

        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);

        return result;
    }

}
