// Stand-in for the tax base module's record of a number to give back to its code rule.
package kd.taxc.bdtaxr.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleRecycleDto {

    private final String entityId;
    private final DynamicObject dataInfo;
    private final String orgId;
    private final String number;

    public CodeRuleRecycleDto(String entityId, DynamicObject dataInfo, String orgId, String number) {
        this.entityId = entityId;
        this.dataInfo = dataInfo;
        this.orgId = orgId;
        this.number = number;
    }

    public String getEntityId() {
        return entityId;
    }

    public DynamicObject getDataInfo() {
        return dataInfo;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getNumber() {
        return number;
    }
}
