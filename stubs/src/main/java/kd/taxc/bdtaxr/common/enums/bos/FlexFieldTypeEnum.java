// Stand-in for the tax base module's flex field types.
package kd.taxc.bdtaxr.common.enums.bos;

public enum FlexFieldTypeEnum {
    FLEXPROP
}
