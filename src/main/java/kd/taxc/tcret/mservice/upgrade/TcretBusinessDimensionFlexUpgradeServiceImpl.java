/*
 * Fills the empty business-dimension flexfield on tax bills. It reads every row of six header
 * tables and two entry tables, keeps rows whose FBUSDIMENSION is empty or zero and whose
 * fbizdimensionid parses to a non-zero number, and handles them in batches of 1000. For each
 * batch, getJtdTaxplan finds a group calculation rule whose business dimensions match the row's
 * dimension type, and rows without a rule are dropped. FlexFieldBusiness.saveFlexValue stores the
 * rest and returns a flex row id per "fid_fentryid" key, and one batch UPDATE writes that id and
 * the rule id back. Rows travel between the methods as the eight-slot array built by getRowData.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.bos.FlexFieldBusiness;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.bos.FlexFieldTypeEnum;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxOrgMappingFlexHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description 更新业务单据业务维度弹性域数据
 * 1、更新弹性域数据
 * 2、更新单据FBUSDIMENSION、FBUSDIMENSIONMAP数据
 */
public class TcretBusinessDimensionFlexUpgradeServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(TcretBusinessDimensionFlexUpgradeServiceImpl.class);

    /**
     * Header tables carry org and tax period on the row itself, so they are read here directly; %s
     * is replaced by each name in TABLES.
     */
    private static final String SQL_QUERYALL_FID = "select fid,fbizdimensiontype,fbizdimensionid," +
            "FBUSDIMENSION,forgid,fskssqq,fskssqz from %s";

    /**
     * Entry tables are read without org or period; getRowData fetches those from the declaration
     * header by fid.
     */
    private static final String SQL_QUERYALL_ENTRYID = "select fid,fentryid,fbizdimensiontype,fbizdimensionid," +
            "FBUSDIMENSION from %s";

    /**
     * The parameter order is flex row id, rule id, key; batchUpdate builds each parameter array in
     * exactly this order.
     */
    private static final String SQL_UPDATE_FID = "update %s set FBUSDIMENSION=?,FBUSDIMENSIONMAP=? where fid=?";

    private static final String SQL_UPDATE_ENTRYID = "update %s set FBUSDIMENSION=?,FBUSDIMENSIONMAP=? where fentryid=?";


    /**
     * FBUSDIMENSION字段为空，根据业务信息查询评估方案，再根据评估方案查询映射关系，确定元素，再根据元素+元素id确定要在什么字段上builder，
     * 然后调用：FlexFieldBusiness.saveFlexValue(需要存入值的mapEntity,自定义切面key); 需要对所有主表数据的需要按主表生成map集合
     * 上面这个接口的第一个参数，需要是一个Map，其中key是一个单据数据的唯一标识（对应一个弹性域数据）；其中value就是这条单据数据要存入的值，里面的key就是元素id，value就是存入到的值
     * 里面每个单据数据如果存多个弹性域数据，这里的value就是一个标准的Map
     * 这里存储好之后，会返回给一个Map集合，里面的key就是上面map的key，value就是存储的弹性域数据的rowId
     * 最终更新业务单据，FBUSDIMENSION字段值更新为弹性域数据的rowId，FBUSDIMENSIONMAP字段值更新为计算规则id
     */
    TaxOrgMappingFlexHelper taxOrgMappingFlexHelper = new TaxOrgMappingFlexHelper();
    /**
     * Header tables keyed by fid; for these, getRowData sets the entry id equal to the fid, so
     * rule lookups and the update both use fid.
     */
    private static final List<String> TABLES = Arrays.asList("T_TCRET_YHS_TZFB",
            "T_TCRET_SYCJ_YHSXX",
            "T_TCRET_SYCJ_YHSXX_TP",
            "T_TCRET_YHS_TZ",
            "T_TCRET_SYCJ_YHSQSMX",
            "T_TCRET_YHS_SJJT_DETAIL");

    /**
     * Entry tables keyed by fentryid; rule lookups and the update use the entry id, while the flex
     * key still combines fid and fentryid.
     */
    private static final List<String> ENTRYTABLES = Arrays.asList("T_TCRET_ACCRUAL_ENTRY",
            "T_TCRET_COMPARE_ENTRY");


    /**
     * Qualifying rows are flushed to batchUpdate every 1000 rows, which bounds the rule queries
     * and the size of one executeBatch call.
     */
    private static final int BATCH_SIZE = 1000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {


        UpgradeResult result = new UpgradeResult();

        try {
            // Sum of rows actually written across all eight tables, reported in the log on
            // success.
            int count = 0;

            // Tables run one after another; an exception in any table ends the loop, so later
            // tables are not processed and the result carries the stack trace instead of the
            // count.
            for (String table : TABLES) {
                //查询表里所有数据
                String querySql = String.format(SQL_QUERYALL_FID, table);

                String updateSql = String.format(SQL_UPDATE_FID, table);

                count = count + this.doUpgrade(querySql, updateSql, false);

            }
            for (String table : ENTRYTABLES) {
                //查询表里所有数据
                String querySql = String.format(SQL_QUERYALL_ENTRYID, table);

                String updateSql = String.format(SQL_UPDATE_ENTRYID, table);

                count = count + this.doUpgrade(querySql, updateSql, true);
            }


            result.setLog("update success,count:" + count);
            result.setSuccess(true);

        } catch (Exception e) {

            result.setLog("update fail");
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setSuccess(false);

        }

        return result;

    }


    /**
     * Streams the query result and returns the number of rows written by batchUpdate. This can be
     * smaller than the number of qualifying rows, because rows without a matching rule are
     * dropped; both numbers go to the info log.
     */
    public int doUpgrade(String querySql, String updateSql, boolean isentryId) {

        //查询表里所有数据
        DataSet ds = DB.queryDataSet("TcretBusinessDimensionFlexUpgradeServiceImpl", DBRoute.of("taxc"), querySql);
        try {

            List<Object[]> batchData = new ArrayList<>(BATCH_SIZE);

            int count = 0;
            int realCount = 0;
            //需要更新的入参
            while (ds.hasNext()) {
                Row row = ds.next();
                //初始化数据
                Object[] rowData = getRowData(row, isentryId);
                //已有弹性域数据的不更新
                Long flexDataId = (Long) rowData[4];
                // Slot 4 is the existing FBUSDIMENSION; a non-zero value means the row already has
                // flex data, so rerunning the upgrade skips finished rows.
                if (flexDataId == null || flexDataId == 0L) {
                    //维度值为空的不执行
                    Long metaValueId = (Long) rowData[3];
                    // Slot 3 is 0 when fbizdimensionid was missing or not numeric, so such rows
                    // are never sent on.
                    if (metaValueId != null && metaValueId != 0L) {
                        //需要更新的总记录数
                        count += 1;
                        //批量更新数据
                        batchData.add(rowData);
                        if (batchData.size() == BATCH_SIZE) {
                            //更新真实记录数
                            realCount += this.batchUpdate(batchData, updateSql, isentryId);
                            // batchUpdate removes unmatched rows from this same list, and clearing
                            // it here starts the next batch empty.
                            batchData.clear();
                        }
                    }
                }

            }
            //不够1000也执行更新
            if (batchData.size() > 0) {
                //更新真实记录数
                realCount += this.batchUpdate(batchData, updateSql, isentryId);
            }
            String logPattern = "querySize：%1s realSize：%2s";
            logger.info(String.format(logPattern, count, realCount));
            return realCount;

        } finally {
            // The DataSet is closed even when a batch throws, and the exception still reaches
            // beforeExecuteSqlWithResult.
            if (ds != null)
                ds.close();
        }


    }

    /**
     * Handles one batch in four steps: find a rule per row, drop rows without one, save flex
     * values, then batch-update the table. Returns one count per key that saveFlexValue returned.
     */
    private int batchUpdate(List<Object[]> rowDataList, String updateSql, boolean isentryId) {
        //根据业务id查询租户计算规则
        //表的业务单据id
        Map<Long, Long> jtdTaxplan = getJtdTaxplan(rowDataList);

        //过滤掉没有配集团规则的数据
        List<Object> noTaxplanTobeRemove = new ArrayList<>(10);

        for (Object[] item : rowDataList) {
            //主表id
            Long entryId;
            //分录id
            if (isentryId) {
                // For entry tables slot 1 is fentryid; for header tables slot 1 equals slot 0.
                // getJtdTaxplan keys its map by slot 1, so both branches look up the key it
                // stored.
                entryId = (Long) item[1];
            } else {
                entryId = (Long) item[0];
            }

            //根据单据id查询对应的集团计算规则
            Long jtdTaxplanId = jtdTaxplan.get(entryId);
            if (jtdTaxplanId == null) {
                //移除没有匹配到的数据
                noTaxplanTobeRemove.add(item);
            }
        }
        // Removal matches on array identity, so exactly the collected arrays are dropped; this
        // also shrinks the caller's batch list.
        rowDataList.removeAll(noTaxplanTobeRemove);

        // Returns before saveFlexValue is called when no row in the batch had a rule.
        if (rowDataList.size() == 0) {
            return 0;
        }

        //按dataKey拼接map数据，dataKey为fid_fentryid
        Map<String, Map<String, Object>> billFlexData = new HashMap<>(8);

        for (Object[] rowData : rowDataList) {
            Map<String, Object> flexData = buildFlexData(rowData);
            String dataKey = getDataKey(rowData);
            // Rows sharing a fid_fentryid key merge their flex values into one map, so they
            // receive a single flex row id.
            Map<String, Object> dimValue = billFlexData.computeIfAbsent(dataKey, k -> new HashMap<>(8));
            dimValue.putAll(flexData);
        }

        //保存弹性域,返回：{“fid_entryid”:id}
        Map<String, Long> flexDataIdMap = FlexFieldBusiness.saveFlexValue(billFlexData, FlexFieldTypeEnum.FLEXPROP);


        List<Object[]> params = new ArrayList<>(10);
        for (Map.Entry<String, Long> entry : flexDataIdMap.entrySet()) {
            //主表id和分录id的key是 主表id_分录id
            String dataKey = entry.getKey();
            //分录id
            Long entryId;
            if (isentryId) {
                // Example: the entry-table key "100_7" gives 7, matching fentryid in the WHERE
                // clause; a header row with fid 100 has the key "100_100" and gives 100.
                entryId = parseDataKey(dataKey)[1];
            } else {
                entryId = parseDataKey(dataKey)[0];
            }

            //弹性域ID
            Long dataId = entry.getValue();
            //根据单据id查询租户规则
            Long taxPlanId = jtdTaxplan.get(entryId);
            //封装更新sql语句的入参
            params.add(new Object[]{dataId, taxPlanId, entryId});
        }
        DB.executeBatch(DBRoute.of("taxc"), updateSql, params);
        return params.size();
    }

    //封装更新需要的业务单据信息
    private Object[] getRowData(Row row, boolean isentryId) {
        // Builds the layout used everywhere else: 0 fid, 1 entry id, 2 dimension type, 3 dimension
        // value id, 4 existing FBUSDIMENSION, 5 org, 6 period start, 7 period end.
        Long billId = row.getLong("fid");
        Long entryId = 0L;
        Long forgid = 0L;
        // These defaults remain for entry rows whose header is not found: org 0 and the current
        // time as both period bounds.
        Date fskssqq = new Date();
        Date fskssqz = new Date();

        if (isentryId) {
            entryId = row.getLong("fentryid");
            //查询主表数据
            String querySql = "select fid,forgid,fskssqq,fskssqz from t_tpo_declare_main_tsd where fid = %s";
            // Runs one header query per entry row; the fid is put into the SQL text by
            // String.format rather than bound as a parameter.
            List<Map<String, Object>> query = DBUtils.query(String.format(querySql, billId));
            if (!CollectionUtils.isEmpty(query)) {
                Map<String, Object> mainData = query.get(0);
                // Going through String.valueOf parses the column whatever its numeric Java type; a
                // null value makes the parse throw.
                forgid = Long.valueOf(String.valueOf(mainData.get("FORGID")));
                fskssqq = (Date) mainData.get("FSKSSQQ");
                fskssqz = (Date) mainData.get("FSKSSQZ");
            }
        } else {
            // Header rows use their own fid as entry id, which is why the header branch keys the
            // rule map and the update by fid.
            entryId = billId;
            forgid = row.getLong("forgid");
            fskssqq = row.getDate("fskssqq");
            fskssqz = row.getDate("fskssqz");
        }

        String metaTypeId = row.getString("fbizdimensiontype");
        String metaValueIdStr = row.getString("fbizdimensionid");
        // fbizdimensionid为空或不是数字时使用默认值0，避免后续空指针
        Long metaValueId = 0L;
        // Example: "12345" gives 12345; null or "abc" throws, the exception is swallowed, and 0
        // remains, which doUpgrade treats as no dimension.
        try {
            metaValueId = Long.parseLong(metaValueIdStr);
        } catch (Exception e) {

        }

        Long fbusdimension = row.getLong("fbusdimension");

        return new Object[]{billId, entryId, metaTypeId, metaValueId, fbusdimension, forgid, fskssqq, fskssqz};
    }


    /*
    从业务单据行数据中获取业务单据ID集合
     */
    private List<Long> getJtdIdsFromRow(List<Object[]> rowDataList) {
        List<Long> ids = new ArrayList<>(10);
        for (Object[] array : rowDataList) {
            Long id = (Long) array[0];
            ids.add(id);
        }
        return ids;
    }

    /*
    从业务单据行数据中获取分录ID与业务单据ID的映射
     */
    private Map<Long, Long> getJtdEntryIdFromRow(List<Object[]> rowDataList) {
        Map<Long, Long> entryIdMap = new HashMap<>(8);
        for (Object[] array : rowDataList) {
            Long id = (Long) array[0];
            Long entryid = (Long) array[1];
            entryIdMap.put(entryid, id);
        }
        return entryIdMap;
    }

    /*
    获取计算规则
     */
    private Map<Long, Long> getJtdTaxplan(List<Object[]> rowDataList) {
        Map<Long, Long> jtTaxplan = new HashMap<>(rowDataList.size());
        for (Object[] array : rowDataList) {

            Long org = (Long) array[5];
            Date skssqq = (Date) array[6];
            Date skssqz = (Date) array[7];
            TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper
                    .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(org),
                            BaseTaxCategory.YHS, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
            if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                //计算规则
                Long taxPlan = taxResult.getData().get(0).getLong("ruleentity.rule");

                //获取规则的业务维度
                List<Long> dimensionList = new ArrayList<>();
                for (DynamicObject dimension : taxResult.getData()) {
                    dimensionList.add(dimension.getLong("ruleentity.rule.businessdimension.fbasedataid.id"));

                }

                //匹配分录的类型与给定分录的类型，如果相同则执行
                DynamicObjectCollection mapEntities = QueryServiceHelper.query("tctb_orgmapentity",
                        "mapobjectnew.valuesource.number as number",
                        new QFilter[]{new QFilter("id", "in", dimensionList)});

                for (DynamicObject mapEntity : mapEntities) {
                    //找到对应的元素类型

                    String metaTypeId = (String) array[2];
                    if (metaTypeId != null && metaTypeId.equals(mapEntity.getString("number"))) {
                        //维度元数据编码和单据的维度类型相同且基础资料存在时，记录单据对应的计算规则

                        Long metaValueId = (Long) array[3];
                        // The dimension type string is used as an entity number, so a value id
                        // missing from that entity leaves the row without a rule, and it is
                        // dropped.
                        boolean existBaseData = QueryServiceHelper.exists(metaTypeId, metaValueId);
                        if (existBaseData) {
                            jtTaxplan.put((Long) array[1], taxPlan);

                        }
                    }
                }
            }
        }
        return jtTaxplan;
    }

    /*
    构建动态属性值
     */
    private Map<String, Object> buildFlexData(Object[] rowData) {
        // Makes a one-entry map from dimension type to value id and lets the helper turn it into
        // the flexfield values that are saved.
        String metaTypeId = (String) rowData[2];
        Long metaValueId = (Long) rowData[3];
        //根据元素和id创建map数据
        Map<String, Object> metaValueMap = new HashMap<>(2);
        metaValueMap.put(metaTypeId, metaValueId);

        return taxOrgMappingFlexHelper.getFlexValueByMetaId(metaValueMap);
    }

    /**
     * Replaces the helper created with the instance, which buildFlexData then uses.
     */
    public void setTaxOrgMappingFlexHelper(TaxOrgMappingFlexHelper taxOrgMappingFlexHelper) {
        this.taxOrgMappingFlexHelper = taxOrgMappingFlexHelper;
    }

    /**
     * Key format "fid_entryid"; parseDataKey splits it back on "_".
     */
    private String getDataKey(Object[] rowData) {
        return rowData[0] + "_" + rowData[1] + "";
    }

    private String getDataKey(Long mainDataId, Long entryId) {
        return mainDataId + "_" + entryId;
    }

    //弹性域的key解析
    private Long[] parseDataKey(String dataKey) {
        // Empty keys, or keys without exactly two parts, give {0, 0}; a part that is not a number
        // makes Long.parseLong throw.
        if (StringUtil.isEmpty(dataKey))
            return new Long[]{0L, 0L};
        String[] strs = dataKey.split("_");
        if (strs.length != 2)
            return new Long[]{0L, 0L};
        return new Long[]{Long.parseLong(strs[0]), Long.parseLong(strs[1])};
    }


}
