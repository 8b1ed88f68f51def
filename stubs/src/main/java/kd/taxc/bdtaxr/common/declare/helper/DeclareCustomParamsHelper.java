// Stand-in for the tax base module's declaration parameters.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

public class DeclareCustomParamsHelper {

    /** Puts declareRequestData, the JSON of the declaration's id, org, period and category. */
    public static void setDeclareRequestData(DynamicObject nsrxx, Map<String, Object> result) {
        Map<String, Object> request = new HashMap<>(8);
        if (nsrxx != null) {
            request.put("id", nsrxx.getPkValue());
            request.put("org", nsrxx.get("org.id"));
            request.put("skssqq", nsrxx.getDate("skssqq"));
            request.put("skssqz", nsrxx.getDate("skssqz"));
            request.put("category", nsrxx.getString("category"));
        }
        result.put("declareRequestData", SerializationUtils.toJsonString(request));
    }
}
