/*
 * Serves the tax source (税源) API for property and behaviour taxes. One method returns source
 * details for a declaration id, and another returns the ids of enabled source records for the
 * given orgs and tax authority that apply on a declare date. The query picks base tables by
 * category: "fcs" queries a by-price table and a by-rent table, and "cztdsys" queries a land
 * table. filterIdsByDeclareDate then keeps records that the helper accepts for each period window
 * of the declare month, plus two whole-year windows. Results are wrapped by ServiceResultUtils
 * with code "200", or "400" when parameters are missing.
 */
package kd.taxc.tcret.mservice.taxsource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcret.business.taxsource.CcxwsTaxSourceDetailServiceHelper;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.FcsUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;
import kd.taxc.tcret.mservice.api.CcxwsTaxSourceDetailService;

/**
 * @description：财产行为税api
 */
public class CcxwsTaxSourceServiceImpl implements CcxwsTaxSourceDetailService {

    private static final Log logger = LogFactory.getLog(CcxwsTaxSourceServiceImpl.class);

    /**
     * Year-based time points for the second loop of filterIdsByDeclareDate: for a declare date in
     * year Y, "yearbefore" covers Y and "yearafter" covers Y-1.
     */
    private static final List<String> TAX_TIME_POINTS_LIST_BY_YEAR = Lists.newArrayList("yearbefore", "yearafter");

    @Override
    public Map<String, Object> getTaxSourceDetailBySbbId(Long sbbId) {

        // The helper does all the work; its map is wrapped with a success flag, code "200" and an
        // empty message.
        Map<String, List<Map<String, Object>>> data = CcxwsTaxSourceDetailServiceHelper.getTaxSourceDetailBySbbId(sbbId);

        return ServiceResultUtils.returnResultHandler(true, "200", "", data);
    }

    /**
     * 按申报日期查询组织、税务机关下适用的税源id
     */
    @Override
    public Map<String, Object> queryFcsIdsByDeclareDate(List<Long> orgList, Date declareDate, String category, Long taxAuthorityId) {

        logger.info("查询税源信息，组织={}，税种={}, 税务机关={}", orgList, category, taxAuthorityId);

        List<Object> result = new ArrayList<>(16);

        // Any null or empty argument fails with "400" and null data before a query runs.
        if (EmptyCheckUtils.isEmpty(orgList) || EmptyCheckUtils.isEmpty(declareDate)
                || EmptyCheckUtils.isEmpty(category) || EmptyCheckUtils.isEmpty(taxAuthorityId)) {
            return ServiceResultUtils.returnResultHandler(false, "400", ResManager.loadKDString("参数不能为空", "CcxwsTaxSourceServiceImpl_0", "taxc-tcret-mservice"), null);
        }

        // These three filters go into every query below, so each candidate must belong to one of
        // the orgs, be enabled and match the tax authority.
        QFilter orgQFilter = new QFilter("org", "in", orgList);
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter authorityQFilter = new QFilter("taxauthority", "=", taxAuthorityId);

        // A category other than "fcs" or "cztdsys" matches no branch, so the call still reports
        // success with an empty list.
        if ("fcs".equals(category)) {
            // 从价
            DynamicObjectCollection fcscjObjects = TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter("tdm_fcs_basic_info", new QFilter[]{orgQFilter, enableQFilter, authorityQFilter});

            List<Object> fcscjIds = filterIdsByDeclareDate(FcsTypeEnum.FCS_BY_PRICE, declareDate, fcscjObjects);
            logger.info("查询税源信息-从价，总计id={}，符合条件id={}", fcscjObjects.size(), fcscjIds.size());
            // By-price and by-rent ids share one result list; an id accepted by several windows is
            // added once per window.
            result.addAll(fcscjIds);

            // 从租
            DynamicObjectCollection fcsczObjects = TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter("tdm_house_rental_info", new QFilter[]{orgQFilter, enableQFilter, authorityQFilter});
            List<Object> fcsczIds = filterIdsByDeclareDate(FcsTypeEnum.FCS_BY_HIRE, declareDate, fcsczObjects);
            logger.info("查询税源信息-从租，总计id={}，符合条件id={}", fcsczObjects.size(), fcsczIds.size());
            result.addAll(fcsczIds);

        } else if ("cztdsys".equals(category)) {
            // 土地税
            DynamicObjectCollection tdsObjects = TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter("tdm_tds_basic_info", new QFilter[]{orgQFilter, enableQFilter, authorityQFilter});
            List<Object> tdsIds = filterIdsByDeclareDate(FcsTypeEnum.TDS, declareDate, tdsObjects);
            result.addAll(tdsIds);
            logger.info("查询税源信息-土地税，总计id={}，符合条件id={}", tdsObjects.size(), tdsIds.size());
        }

        return ServiceResultUtils.returnResultHandler(true, "200", "", result);
    }

    /**
     * Builds the period windows for declareDate and collects the "id" of every object the helper
     * accepts for each window, in window order. Per-month windows come from
     * FcsUtils.getTaxTimePoints, and two whole-year windows follow.
     */
    private List<Object> filterIdsByDeclareDate(FcsTypeEnum fcsTypeEnum, Date declareDate, DynamicObjectCollection dynamicObjects) {

        List<Object> idList = new ArrayList<>();

        // Returns an immutable empty list, which callers only pass to addAll.
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            return Collections.emptyList();
        }

        int month = DateUtils.getMonthOfDate(declareDate);
        // 征期
        List<String> taxTimePoints = FcsUtils.getTaxTimePoints(month);

        //征期
        for (String taxtimepoint : taxTimePoints) {
            // Stripping the suffix gives the period key passed as taxlimit; for example
            // "yearafter" would become "year".
            String taxlimit = taxtimepoint.replace("before", "").replace("after", "");
            Map<String, Date> dateMap = PbtDeclareUtil.getDateMap(declareDate, taxlimit, taxtimepoint, 0);
            Date skssqq = dateMap.get("skssqq");
            Date skssqz = dateMap.get("skssqz");
            // A window whose date map lacks either bound is skipped rather than matched
            // open-ended.
            if (skssqq == null || skssqz == null) {
                continue;
            }


            List<DynamicObject> fcsTdsObjects = dynamicObjects.stream().filter(s ->
                    TdsTaxSourceServiceHelper.filterFcsTdsObjects(s, fcsTypeEnum, taxtimepoint, month, skssqq, skssqz, null)).collect(Collectors.toList());

            if (EmptyCheckUtils.isNotEmpty(fcsTdsObjects)) {
                idList.addAll(fcsTdsObjects.stream().map(s -> s.get("id")).collect(Collectors.toList()));
            }
        }

        //年份
        for (String taxtimepoint : TAX_TIME_POINTS_LIST_BY_YEAR) {

            Date skssqq = null;
            Date skssqz = null;

            if ("yearbefore".equals(taxtimepoint)) {
                skssqq = DateUtils.getFirstDateOfYear(declareDate);
                skssqz = DateUtils.getLastDateOfYear(declareDate);
            } else if ("yearafter".equals(taxtimepoint)) {
                Date lastYear = DateUtils.addYear(declareDate, -1);
                skssqq = DateUtils.getFirstDateOfYear(lastYear);
                skssqz = DateUtils.getLastDateOfYear(lastYear);
            }

            if (skssqq == null || skssqz == null) {
                continue;
            }

            // The lambda needs effectively final copies because skssqq and skssqz are assigned in
            // the branches above.
            Date finalSkssqq = skssqq;
            Date finalSkssqz = skssqz;
            List<DynamicObject> fcsTdsObjectsByYear = dynamicObjects.stream().filter(s ->
                    TdsTaxSourceServiceHelper.filterFcsTdsObjectsByYear(s, fcsTypeEnum, taxtimepoint, month, finalSkssqq, finalSkssqz)).collect(Collectors.toList());

            if (EmptyCheckUtils.isNotEmpty(fcsTdsObjectsByYear)) {
                idList.addAll(fcsTdsObjectsByYear.stream().map(s -> s.get("id")).collect(Collectors.toList()));
            }
        }

        return idList;
    }

}
