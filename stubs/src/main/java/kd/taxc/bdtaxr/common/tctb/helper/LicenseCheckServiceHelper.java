// Stand-in for the tax base module's licence check: no licence server is reachable here, so it always refuses.
package kd.taxc.bdtaxr.common.tctb.helper;

public class LicenseCheckServiceHelper {

    public static boolean check(String orgId, String taxAuthority, String appId) {
        return false;
    }
}
