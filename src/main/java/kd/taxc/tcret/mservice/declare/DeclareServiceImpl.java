/*
 * Gathers tax sources and generates declaration data behind a JSON request/response API, and
 * reshapes stored declaration results for display. generate parses the request, takes a
 * distributed lock, validates it, runs gatherTaxSource for the month before the execute time, and
 * then delegates to DeclareServiceHelper.generate. All outcomes, including failures, are
 * serialized as an EngineResponse. getProcessedDeclareData loads a stored response and splits it
 * into summary rows merged by tax type and item, relief rows enriched from tpo_taxdeduction, and
 * the declare header's fields. The replaceable declareRequestService and the TAX_LIMITS list are
 * the only instance state.
 */
package kd.taxc.tcret.mservice.declare;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareRequestServiceImpl;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.declare.helper.DeclareCustomParamsHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcret.business.declare.DeclareServiceHelper;
import kd.taxc.tcret.business.declare.RequestValidator;
import kd.taxc.tcret.business.taxsource.HouseRentServiceHelper;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.mservice.api.DeclareService;

import org.apache.commons.lang.StringUtils;

/**
 * <p>公共申报引擎调用接口</p>
 */
public class DeclareServiceImpl implements DeclareService {
    private static Log logger = LogFactory.getLog(DeclareServiceImpl.class);
    /**
     * Used only by getProcessedDeclareData to build the request model from the stored request
     * JSON; setDeclareRequestService can swap it.
     */
    private DeclareRequestService declareRequestService = new DeclareRequestServiceImpl();
    /**
     * Code returned for business exceptions and for lock contention; SERVICE_ERROR is used for
     * every other exception.
     */
    public static final String BAD_REQUEST = "400";
    public static final String SERVICE_ERROR = "500";
    /**
     * Prefix of the distributed lock key, so these locks cannot collide with keys built by other
     * services.
     */
    private static final String CCXWS = "CCXWS_DECLARESERVICEIMPL_";

    /**
     * Period types that gatherTaxSource walks in this order for stamp duty; "count" is handled
     * specially there. The list is public and mutable, so changing it changes which periods are
     * gathered.
     */
    public List<String> TAX_LIMITS = Lists.newArrayList("month", "season", "halfyear", "year", "count");
    /**
     * 生成方法，并返回结果
     */
    @Override
    public String generate(String request) {
        // The response starts as a success and is replaced only on lock contention or on an
        // exception.
        EngineResponse response = EngineResponse.success(ResManager.loadKDString("财行税申报任务生成成功。", "DeclareServiceImpl_1", "taxc-tcret-mservice", new Object[0]), null);
        try {
            DeclareRequest requestVo = SerializationUtils.fromJsonString(request, DeclareRequest.class);
            // Reducing the execute time to the first day of its month means any two runs in the
            // same month share a lock key, for example one on the 3rd and one on the 20th.
            String startdate = DateUtils.format(DateUtils.getFirstDateOfMonth(requestVo.getExecuteTime()));
            // The key joins org, month, tax authority and category with no separators.
            // Try-with-resources releases the lock when the block ends.
            try (DLock lock = DLock.create(CCXWS + requestVo.getOrgId() + startdate + requestVo.getTaxauthority() + requestVo.getCategory())) {
                // Waits up to 30 seconds. If another run with the same key still holds the lock,
                // the request fails with 400 and nothing is gathered.
                if(lock.tryLock(30000L)){
                    // Gathering helpers add warnings to this set. Using a set collapses duplicate
                    // messages.
                    Set<String> messages = new HashSet<>();
                    //入参验证
                    RequestValidator.validateDeclareRequest(requestVo);
                    //归集税源
                    gatherTaxSource(requestVo.getOrgId(), requestVo.getExecuteTime(), requestVo.getTaxcatetory(),requestVo.getTaxauthority(), messages);
                    //生成财行数据
                    Map<String, Object> paramMap = DeclareServiceHelper.generate(requestVo);
                    // Joined warnings, with no separator, replace the default success text, but
                    // the response stays a success and still carries the data.
                    if (messages.size()>0){
                        response.setMessage(StringUtil.join(messages,""));
                    }
                    response.setData(paramMap);
                }else{
                    response = EngineResponse.failByMsgCode(ResManager.loadKDString("财行税申报任务生成失败，已存在相同任务正在执行。", "DeclareServiceImpl_2", "taxc-tcret-mservice", new Object[0]),BAD_REQUEST);
                }
            }
        } catch (KDBizException e) {
            // KDBizException, including validation failures, maps to 400. Any other exception,
            // such as unparseable JSON, maps to 500. Both carry the exception message.
            logger.error(e);
            response = EngineResponse.failByMsgCode(e.getMessage(), BAD_REQUEST);
        } catch (Exception e) {
            logger.error(e);
            response = EngineResponse.failByMsgCode(e.getMessage(), SERVICE_ERROR);
        }
        // Errors are reported inside the returned JSON rather than thrown to the caller.
        return SerializationUtils.toJsonString(response);
    }

    @Override
    public Map<String, Object> getProcessedDeclareData(Long modelId, Long sbbId) {
        // The result map gathers the request data, the raw report data, zbData, jmData and the
        // declare header fields.
        Map<String, Object> result = new HashMap<>();
        TaxResult taxResult = DeclareDataServiceHelper.queryDeclareData(modelId, sbbId);

        //如果申报数据不存在直接返回
        if (taxResult == null || !taxResult.isSuccess() || taxResult.getData() == null) {
            // If no stored data is found, the method still reports success, with an empty map.
            return ServiceResultUtils.returnResultHandler(true, "200","", result);
        }

        DeclareResponseModel declareResponseModel = (DeclareResponseModel) taxResult.getData();

        // The same sbbId keys both the taxpayer-info record and the sbbid filter on
        // tcret_declare_main.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(sbbId, "tcvat_nsrxx");
        DynamicObject tcretMainObject = QueryServiceHelper.queryOne("tcret_declare_main","isxxwlqy,detaildeclare,transregional",
                new QFilter[]{new QFilter("sbbid","=",sbbId)});

        // The helper puts "declareRequestData" into result. That JSON is then parsed, and the key
        // stays in the returned map.
        DeclareCustomParamsHelper.setDeclareRequestData(object, result);
        DeclareRequestModel requestModel = declareRequestService.build((String) result.get("declareRequestData"));

        // Maps each cell key to its field metadata. handlePrecision uses it to find decimal cells.
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, declareResponseModel.getDynRowList());

        // Raw report data sits at the top level of the result next to the reshaped entries added
        // later.
        result.putAll(declareResponseModel.getData());

        List<DynamicRowModel> dynRowList = declareResponseModel.getDynRowList();
        if (CollectionUtils.isEmpty(dynRowList)) {
            // With no dynamic rows, the result has no zbData, jmData or tcret_declare_main keys.
            return ServiceResultUtils.returnResultHandler(true, "200","", result);
        }
        Map<String, Map<String, String>> zbMap = new HashMap<>();
        Map<String, List<Map<String, String>>> jmResult = new HashMap<>();
        for (DynamicRowModel dynamicRowModel : dynRowList) {
            List<Map<String, String>> rowList = dynamicRowModel.getRowList();
            // 处理总表数据
            if ("tcret_ccxws_zb_hb#1".equals(dynamicRowModel.getDynRowNo())) {
                setZbMapData(declareResponseModel, zbMap, dynamicRowModel, rowList);
            } else {
                // 处理减免数据
                if (!CollectionUtils.isEmpty(rowList)) {
                    // Collects the numeric relief codes of one dynamic row so they can be looked
                    // up in a single query.
                    Set<String> jmxzdmList = new HashSet<>(16);
                    List<Map<String, String>> jmList = new ArrayList<>(8);
                    // Set from each cell key, so the list is stored under the prefix of the last
                    // key read.
                    String jmResultKey = null;
                    for (Map<String, String> jmCol : rowList) {
                        //处理精度
                        handlePrecision(jmCol, typeMap);
                        Map<String, String> jmListMap = new HashMap<>(8);
                        for (Map.Entry<String, String> entry : jmCol.entrySet()) {
                            String key = entry.getKey();
                            // Keys look like table#row#field. A key with fewer than three '#'
                            // parts throws ArrayIndexOutOfBoundsException.
                            String[] split = key.split("#");
                            jmResultKey = split[0];
                            // Dropping the row number leaves a map keyed by bare field names.
                            jmListMap.put(split[2], entry.getValue());
                            if ("jmxzdm".equals(split[2])) {
                                // 处理减免性质代码数字部分
                                doSetJmInfo(jmListMap, jmxzdmList, entry.getValue());
                            }
                        }
                        jmList.add(jmListMap);
                    }
                    // Skipped when no code was collected, because jmList is still stored below
                    // without enrichment.
                    DynamicObjectCollection jmObjs = QueryServiceHelper.query("tpo_taxdeduction", "number,secondcode,name,policyname,policycaluse",
                            new QFilter[]{new QFilter("number", "in", jmxzdmList)});

                    if (!CollectionUtils.isEmpty(jmObjs)) {
                        for (Map<String, String> jmCol : jmList) {
                            // A record matches only if both its number equals the numeric code and
                            // its name equals the leftover text. For "123abc" that means number
                            // "123" and name "abc". The first match fills swsxdm, policyname and
                            // policycaluse.
                            jmObjs.stream().filter(j -> j.getString("number").equals(jmCol.get("jmxzdm")) && j.getString("name").equals(jmCol.get("jmxzshowdata"))).findFirst().ifPresent(dynamicObject -> {
                                jmCol.put("swsxdm", dynamicObject.getString("secondcode"));
                                jmCol.put("policyname", dynamicObject.getString("policyname"));
                                jmCol.put("policycaluse", dynamicObject.getString("policycaluse"));
                            });
                        }
                    }
                    // A later relief row with the same prefix replaces the earlier list.
                    jmResult.put(jmResultKey, jmList);
                }
            }
        }
        // 转化总表数据
        List<Map<String, String>> zbList = new ArrayList<>(8);
        Map<String, Object> zbResult = new HashMap<>(8);
        // Each merged summary row is rounded and then rekeyed by bare field name, as the relief
        // rows were.
        for (Map<String, String> zbCol : zbMap.values()) {
            //处理精度
            handlePrecision(zbCol, typeMap);
            Map<String, String> zbListMap = new HashMap<>();
            zbCol.forEach((key, value) -> {
                String[] split = key.split("#");
                zbListMap.put(split[2], value);
            });
            zbList.add(zbListMap);
        }
        // Copies every header property by name. An empty map is stored when no header record
        // exists for sbbId.
        Map<String, Object> tcretMainMap = new HashMap<>(16);
        if(tcretMainObject != null){
            DynamicObjectType dynamicObjectType = tcretMainObject.getDynamicObjectType();
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            for (IDataEntityProperty property : properties) {
                String key = property.getName();
                // Properties whose type can hold a Timestamp are formatted with DateUtils.format.
                // Other values are copied as they are.
                if(property.getPropertyType().isAssignableFrom(Timestamp.class)){
                    tcretMainMap.put(key,DateUtils.format(tcretMainObject.getDate(key)));
                }else{
                    tcretMainMap.put(key,tcretMainObject.get(key));
                }
            }
        }


        // The summary list is wrapped under its table name inside zbData.
        zbResult.put("tcret_ccxws_zb_hb", zbList);
        result.put("zbData", zbResult);
        result.put("jmData", jmResult);
        result.put("tcret_declare_main",tcretMainMap);
        return ServiceResultUtils.returnResultHandler(true, "200","", result);
    }

    /**
     * Lets a subclass or same-package code replace the request service used by
     * getProcessedDeclareData.
     */
    protected void setDeclareRequestService(DeclareRequestService declareRequestService) {
        this.declareRequestService = declareRequestService;
    }
    
    /**
     * For cells whose metadata type is "Decimal", a blank value becomes zero and every value is
     * rounded HALF_UP to two places. For example, "12.345" becomes "12.35" and "" becomes "0.00".
     * A non-numeric value is logged and left unchanged. Cells without metadata are not touched.
     */
    private void handlePrecision(Map<String, String> jmCol, Map<String, EntityField> typeMap) {
        jmCol.forEach((k, v) -> {
            EntityField entityField = typeMap.get(k);
            if (entityField != null && "Decimal".equals(entityField.getFieldType())) {
                try {
                    if (StringUtil.isEmpty(v)) {
                        v = BigDecimal.ZERO.toString();
                    }
                    BigDecimal bd = new BigDecimal(v);
                    bd = bd.setScale(2, RoundingMode.HALF_UP);
                    jmCol.put(k, bd.toPlainString());
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        });
    }

    /**
     * 减免信息
     */
    private void doSetJmInfo(Map<String, String> jmListMap, Set<String> jmxzdmList, String jmxzdm) {
        // An empty code stays as given, and so does a code with no digits. Neither is added to the
        // lookup set, so that row gets no policy data.
        if (StringUtil.isEmpty(jmxzdm)) return;
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(jmxzdm);
        // Takes the first run of digits as the code and keeps the text after that many leading
        // characters as the display name. For example, "123abc" gives "123" and "abc".
        if (m.find()) {
            String dm = m.group();
            jmListMap.put("jmxzdm", dm);
            jmxzdmList.add(dm);
            jmListMap.put("jmxzshowdata", jmxzdm.substring(dm.length()));
        }
    }

    /**
     * Merges summary rows keyed by tax type plus item (sm). The first row for a key also gets its
     * period dates from the matching declare-main entry. Each row must carry a taxtype and an sm
     * value, or concat throws NullPointerException.
     */
    private void setZbMapData(DeclareResponseModel declareResponseModel, Map<String, Map<String, String>> zbMap, DynamicRowModel dynamicRowModel, List<Map<String, String>> rowList) {
        Map<String, Integer> firstKeyRowIndexMap = new HashMap<>(8);
        // Returns one record per declare-main entry row for this declaration. It is searched for
        // each new key.
        DynamicObjectCollection declareQueryCollection = QueryServiceHelper.query("tcret_declare_main", "id, entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz", new QFilter[]{new QFilter("sbbid", "=", declareResponseModel.getId())});
        for (int i = 0; i < rowList.size(); i++) {
            Map<String, String> rowMap = rowList.get(i);
            // Row keys carry their own row number. The merge must read each row under that number,
            // not under the list position.
            int currentRowIndex = getCurrentRowIndex(rowMap, dynamicRowModel.getStartRow().intValue(), rowList.size());
            String taxType = rowMap.get(getZbKey(currentRowIndex, "taxtype"));
            String sm = rowMap.get(getZbKey(currentRowIndex, "sm"));
            String firstKey = taxType.concat(sm);
            // 已存在重复数据处理
            if (zbMap.containsKey(firstKey)) {
                // 印花税的情况，每一行都需要放入到zbMap
                if (DeclareTaxType.YHS.getLocalTaxName().equals(taxType)) {
                    zbMap.put(firstKey + i, rowMap);
                } else {
                    addToFirstKeyRow(zbMap, firstKey, firstKeyRowIndexMap.get(firstKey), rowMap, currentRowIndex);
                }
            } else {
                // Only the first row of each key gets start and end dates, and only if
                // isTaxTypeAndSmMatched finds an entry.
                DynamicObject declareEntry = declareQueryCollection.stream().filter(d -> isTaxTypeAndSmMatched(d.getString("taxtype"), taxType, sm)).findFirst().orElse(null);
                if (declareEntry != null) {
                    rowMap.put(getZbKey(currentRowIndex, "startdate"), declareEntry.getString("skssqq"));
                    rowMap.put(getZbKey(currentRowIndex, "enddate"), declareEntry.getString("skssqz"));
                }
                zbMap.put(firstKey, rowMap);
                firstKeyRowIndexMap.put(firstKey, currentRowIndex);
            }
        }
    }

    /**
     * Matches entry type "fcscj" to FCS with the localized ad valorem item, "fcscz" to FCS with
     * the localized rent-based item, and "cztdsys" to CZTDSYS with any item. Every other
     * combination returns false, so those rows get no dates.
     */
    private boolean isTaxTypeAndSmMatched(String taxSourceTaxType, String declareTaxType, String sm) {
        if ("fcscj".equals(taxSourceTaxType)
                && DeclareTaxType.FCS.getLocalTaxName().equals(declareTaxType)
                && ResManager.loadKDString("从价计征","FcsFetchDataService_2","taxc-tcret", new Object[0]).equals(sm)){
            return true;
        }else if ("fcscz".equals(taxSourceTaxType)
                && DeclareTaxType.FCS.getLocalTaxName().equals(declareTaxType)
                && ResManager.loadKDString("从租计征","FcsFetchDataService_1","taxc-tcret", new Object[0]).equals(sm)){
            return true;
        }else if ("cztdsys".equals(taxSourceTaxType)
                && DeclareTaxType.CZTDSYS.getLocalTaxName().equals(declareTaxType)){
            return true;
        }
        return false;
    }

    /**
     * Checks row numbers startRow through startRow+size-1 for a taxtype key. For example, with
     * startRow 5 and size 3 it checks 5, 6 and 7. It returns 0 when none match.
     */
    private int getCurrentRowIndex(Map<String, String> rowMap, int startRow, int size) {
        for (int i = 0; i < size; i++) {
            if (rowMap.containsKey(getZbKey(startRow + i, "taxtype"))) {
                return startRow + i;
            }
        }
        return 0;
    }

    /**
     * Adds five amount fields into the first row's cells. Each side is read under its own row
     * number. For example, jsyj 100 in row 5 and 50 in row 7 leaves the sum of 150 in row 5's jsyj
     * cell.
     */
    private void addToFirstKeyRow(Map<String, Map<String, String>> zbMap, String key, int firstKeyRowIndex, Map<String, String> rowMap, long currentRowIndex) {
        Map<String, String> originKeyMap = zbMap.get(key);
        originKeyMap.put(getZbKey(firstKeyRowIndex, "jsyj"), BigDecimalUtil.addObject(originKeyMap.get(getZbKey(firstKeyRowIndex, "jsyj")), rowMap.get(getZbKey(currentRowIndex, "jsyj"))).toString());
        originKeyMap.put(getZbKey(firstKeyRowIndex, "ynse"), BigDecimalUtil.addObject(originKeyMap.get(getZbKey(firstKeyRowIndex, "ynse")), rowMap.get(getZbKey(currentRowIndex, "ynse"))).toString());
        originKeyMap.put(getZbKey(firstKeyRowIndex, "jmse"), BigDecimalUtil.addObject(originKeyMap.get(getZbKey(firstKeyRowIndex, "jmse")), rowMap.get(getZbKey(currentRowIndex, "jmse"))).toString());
        originKeyMap.put(getZbKey(firstKeyRowIndex, "yjse"), BigDecimalUtil.addObject(originKeyMap.get(getZbKey(firstKeyRowIndex, "yjse")), rowMap.get(getZbKey(currentRowIndex, "yjse"))).toString());
        originKeyMap.put(getZbKey(firstKeyRowIndex, "ybse"), BigDecimalUtil.addObject(originKeyMap.get(getZbKey(firstKeyRowIndex, "ybse")), rowMap.get(getZbKey(currentRowIndex, "ybse"))).toString());
    }

    /**
     * Builds cell keys such as tcret_ccxws_zb_hb#5#ynse for row 5, field ynse.
     */
    private String getZbKey(long rowIndex, String field) {
        return "tcret_ccxws_zb_hb#" + rowIndex + "#" + field;
    }


    private void gatherTaxSource(String orgId, Date declareMonth,String taxcatetory, Long taxauthority, Set<String> messages){
        // 查询上月时间段进行归集
        Date date = DateUtils.addMonth(declareMonth, -1);
        Date skssqq = DateUtils.getFirstDateOfMonth(date);
        Date skssqz = DateUtils.getLastDateOfMonth1(date);

        //从系统获取零申报参数
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(orgId));

        boolean hasLicense = LicenseCheckServiceHelper.check(orgId, null, "tcret");
        //taxcatetory为null时归集全部税种
        List<String> taxcatetoryList = new ArrayList<>();
        // A null category gathers every tax type. A blank, non-null string leaves the list empty,
        // so nothing is gathered.
        if(StringUtils.isNotBlank(taxcatetory)){
            taxcatetoryList = Arrays.stream(taxcatetory.split(",")).collect(Collectors.toList());
        }

        // House rent data is gathered only for orgs without the tcret license.
        if(((taxcatetory == null || taxcatetoryList.contains(String.valueOf(BaseTaxCategory.FCS)))) && !hasLicense){
            //归集租金申报数据
            HouseRentServiceHelper.gatherHouseRent(orgId, DateUtils.format(skssqq), DateUtils.format(skssqz), taxauthority);
        }
        //印花税
        if(taxcatetory == null || taxcatetoryList.contains(String.valueOf(BaseTaxCategory.YHS))){
            for(String taxLimit : TAX_LIMITS){
                // A null period map, for example for a period that does not end this month, skips
                // that period type.
                Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declareMonth,taxLimit);

                //按次申报取上月最后一天作为所属期
                if ("count".equals(taxLimit) && declareMonth!=null){
                    skssqzMap = new HashMap<>();
                    Date preMonthDate = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(declareMonth,-1));
                    skssqzMap.put( "skssqq",preMonthDate);
                    skssqzMap.put( "skssqz",preMonthDate);
                }
                if(skssqzMap != null){
                    // With zero declaration on, zero sources are gathered for every type except
                    // "count", whatever the license. Otherwise gathering happens only without a
                    // license: accounts are created for every type except "count", and sources are
                    // gathered for all of them.
                    if (zeroDeclare) {
                        if (!"count".equals(taxLimit)){
                            YhsTaxSourceServiceHelper.gatherZeroDeclareTaxSource(Long.parseLong(orgId), skssqzMap.get("skssqq"),skssqzMap.get("skssqz"));
                        }
                    } else {
                        if (!hasLicense) {
                            if (!"count".equals(taxLimit)){
                                YhsAccountServiceHelper.createAccount(Long.parseLong(orgId), skssqzMap.get("skssqq"), skssqzMap.get("skssqz"));
                            }
                            YhsTaxSourceServiceHelper.gatherTaxSource(Long.parseLong(orgId), skssqzMap.get("skssqq"), skssqzMap.get("skssqz"),declareMonth, Lists.newArrayList(), false, messages,taxLimit);
                        }
                    }
                }
            }
        }
    }
}
