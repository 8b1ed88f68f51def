// Stand-in for the platform's base of permission upgrade services.
package kd.bos.permission.servicehelper;

import kd.bos.util.ExceptionUtils;

public class PermUpgradeService {

    public String printMyStatckTrace(Exception e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
