// Stand-in for the tax base module's provision share plans: records of entity tctb_provision_share_plan.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ProvisionSharePlanDataServiceHelper {

    /** The plans of the orgs, category and tax system whose dates overlap the range. */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long categoryId, Long taxsystem, Date startDate, Date endDate) {
        DynamicObjectCollection plans = QueryServiceHelper.query("tctb_provision_share_plan",
                "ruleentity.rule, ruleentity.rule.businessdimension.fbasedataid.id", new QFilter[]{
                        new QFilter("org", "in", orgIds), new QFilter("taxcategory", "=", categoryId),
                        new QFilter("taxsystem", "=", taxsystem), new QFilter("startdate", "<=", endDate),
                        new QFilter("enddate", ">=", startDate)});
        return new TaxResult<>(true, plans);
    }
}
