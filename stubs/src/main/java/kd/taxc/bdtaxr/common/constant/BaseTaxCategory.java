// Stand-in for the tax base module's tax category ids.
package kd.taxc.bdtaxr.common.constant;

public class BaseTaxCategory {

    public static final Long FCS = 7L;
    public static final Long CZTDSYS = 9L;
    public static final Long YHS = 10L;
}
