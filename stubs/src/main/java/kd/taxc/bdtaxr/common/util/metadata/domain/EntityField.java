// Stand-in for the tax base module's field description.
package kd.taxc.bdtaxr.common.util.metadata.domain;

public class EntityField {

    private final String fieldType;

    public EntityField(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldType() {
        return fieldType;
    }
}
