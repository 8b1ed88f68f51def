// Stand-in for the tax base module's app parameters: records of entity bos_appparameter {appid, org, <key>}.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamUtil {

    /** True when the parameter is true, "1" or "true". */
    public static boolean getZeroDeclareParameter(String appId, String key, Long orgId) {
        DynamicObject parameter = QueryServiceHelper.queryOne("bos_appparameter", key,
                new QFilter[]{new QFilter("appid", "=", appId), new QFilter("org", "=", orgId)});
        String value = parameter == null ? null : parameter.getString(key);
        return "1".equals(value) || "true".equals(value);
    }
}
