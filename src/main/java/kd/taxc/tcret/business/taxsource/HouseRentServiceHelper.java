/*
 * Gathers rent for rent-based house tax sources into tcret_house_rent, one record per source and
 * exact period; DeclareServiceHelper later sums these records as the rent tax basis. The date
 * strings are parsed first, and sources are then filtered by organisation, tax authority and
 * overlap with the period. All records are saved in one call.
 */
package kd.taxc.tcret.business.taxsource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * 出租房产租金归集
 */
public class HouseRentServiceHelper {

    private static final String HOUSE_RENT = "tcret_house_rent";

    /**
     * 组织、税务机关下所属期内有效的出租房产，每个税源归集一条租金（月租金 × 有效月份数）；
     * 同一税源同一所属期再次归集时覆盖原记录
     */
    public static void gatherHouseRent(String orgId, String skssqq, String skssqz, Long taxauthority) {
        Date start = parseDate(skssqq);
        Date end = parseDate(skssqz);
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", "1"),
                new QFilter("taxauthority", "=", taxauthority)};
        List<DynamicObject> rents = new ArrayList<>();
        for (DynamicObject source : TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter(FcsTypeEnum.FCS_BY_HIRE.getEntity(), filters)) {
            if (!TdsTaxSourceServiceHelper.isInEffect(source, start, end)) {
                continue;
            }
            // Looks for an existing record with the same source and exactly equal start and end.
            // If one is found it is reused, so a rerun replaces the rent instead of adding a
            // second record.
            DynamicObject[] gathered = BusinessDataServiceHelper.load(HOUSE_RENT, "org,taxauthority,sourceid,skssqq,skssqz,rent", new QFilter[]{
                    new QFilter("sourceid", "=", source.get("id")), new QFilter("skssqq", "=", start), new QFilter("skssqz", "=", end)});
            DynamicObject rent = gathered.length > 0 ? gathered[0] : BusinessDataServiceHelper.newDynamicObject(HOUSE_RENT);
            rent.set("org", Long.valueOf(orgId));
            rent.set("taxauthority", taxauthority);
            rent.set("sourceid", source.get("id"));
            rent.set("skssqq", start);
            rent.set("skssqz", end);
            // The rent is the monthly rent times the months in effect; for example, 1000 per month
            // over three full months gives 3000.00.
            rent.set("rent", TdsTaxSourceServiceHelper.getRent(source, start, end));
            rents.add(rent);
        }
        SaveServiceHelper.save(rents.toArray(new DynamicObject[0]));
    }

    /**
     * Expects yyyy-MM-dd text; a ParseException is rethrown as a KDBizException carrying its
     * message.
     */
    private static Date parseDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
