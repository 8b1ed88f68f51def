// Stand-in for the tax base module's org mapping: each dimension type keeps its value id as the flex value.
package kd.taxc.bdtaxr.common.helper.tctb.orgmapping;

import java.util.HashMap;
import java.util.Map;

public class TaxOrgMappingFlexHelper {

    public Map<String, Object> getFlexValueByMetaId(Map<String, Object> metaValues) {
        return new HashMap<>(metaValues);
    }
}
