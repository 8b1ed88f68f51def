// Stand-in for the tax base module's base of upgrade services: log text and common checks.
package kd.taxc.bdtaxr.common.upgrade;

import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;

public abstract class AbstractUpgradeFormPlugin implements IUpgradeService {

    protected static final String SUCCESS_INFO = "SUCCESS";
    protected static final String ERROR_INFO = "ERROR";
    protected static final String INFO = "INFO";

    protected String currentData = "";
    protected StringBuilder logs = new StringBuilder();

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    protected void addLog(String level, String text) {
        logs.append(level).append(": ").append(text).append('\n');
        getLogger().info(text);
    }

    protected String getStackTraceMessage(Throwable t) {
        return ExceptionUtils.getExceptionStackTraceMessage(t);
    }

    protected Boolean metaIsExist(String entityName) {
        return MetadataServiceHelper.fieldTypes(entityName) != null;
    }
}
