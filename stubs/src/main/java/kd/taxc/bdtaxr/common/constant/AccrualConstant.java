// Stand-in for the tax base module's accrual constants.
package kd.taxc.bdtaxr.common.constant;

public class AccrualConstant {

    public static final Long TAXSYSTEM_CHINA = 1L;
}
