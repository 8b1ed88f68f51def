/*
 * Builds and saves an accrual draft of entity tpo_declare_main_tsd for one organisation, category
 * and tax period. buildAccrualCalcDto copies the request into an AccrualCalcDto, creates the draft
 * object and reserves its bill number. generate must then be called with that same dto, because it
 * fills in the header and detail lines of the draft the dto carries and saves it in one call.
 * Detail lines come either from stamp-tax account lines or from house and land tax sources, whose
 * amounts TdsTaxSourceServiceHelper computes.
 */
package kd.taxc.tcret.business.accrual;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.CodeRuleRecycleDto;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * 计提底稿生成
 */
public class AccrualServiceHelper {

    private static final String DECLARE_MAIN = "tpo_declare_main_tsd";

    /**
     * 复制请求内容，为新的底稿单据按编码规则取单据编号，并记下失败时回收编号所需的信息
     */
    public static AccrualCalcDto buildAccrualCalcDto(AccrualRequest request) {
        AccrualCalcDto accrualCalcDto = new AccrualCalcDto();
        accrualCalcDto.setOrgId(request.getOrgId());
        accrualCalcDto.setSkssqq(request.getSkssqq());
        accrualCalcDto.setSkssqz(request.getSkssqz());
        accrualCalcDto.setCategory(request.getCategory());
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject(DECLARE_MAIN);
        // String.valueOf would turn a null orgId into the text "null", so the null case is passed
        // on as null instead.
        String orgId = request.getOrgId() == null ? null : String.valueOf(request.getOrgId());
        String billNo = CodeRuleServiceHelper.getNumber(DECLARE_MAIN, draft, orgId);
        draft.set("billno", billNo);
        accrualCalcDto.setDraft(draft);
        accrualCalcDto.setBillNo(billNo);
        accrualCalcDto.setCodeRuleRecycleDto(new CodeRuleRecycleDto(DECLARE_MAIN, draft, orgId, billNo));
        return accrualCalcDto;
    }

    /**
     * 保存计提底稿，每个所属期内有效的税源一行明细：
     * fcs 为从价与从租房产，cztdsys 为土地，yhs 为所属期内的印花税台账行
     */
    public static void generate(AccrualCalcDto accrualCalcDto) {
        Date skssqq = accrualCalcDto.getSkssqq();
        Date skssqz = accrualCalcDto.getSkssqz();
        DynamicObject draft = accrualCalcDto.getDraft();
        draft.set("org", accrualCalcDto.getOrgId());
        draft.set("skssqq", skssqq);
        draft.set("skssqz", skssqz);
        draft.set("templatetype", accrualCalcDto.getCategory());
        draft.set("taxsystem", accrualCalcDto.getTaxsystem());
        draft.set("createtime", new Date());
        // New lines are appended to the draft's entryentity collection, which is never cleared
        // here.
        DynamicObjectCollection entries = draft.getDynamicObjectCollection("entryentity");
        if ("yhs".equals(accrualCalcDto.getCategory())) {
            draft.set("taxtype", BaseTaxCategory.YHS);
            // Account lines are selected by organisation and by their period end falling inside
            // [skssqq, skssqz], inclusive at both ends. Each line's own bill number, tax item,
            // limit and amounts are copied, and the tax item also serves as the project name.
            for (DynamicObject account : BusinessDataServiceHelper.load(YhsAccountServiceHelper.YHS_TAX_ACCOUNT, "billno,taxitem,taxlimit,calctaxamount,ynse,jmse", new QFilter[]{
                    new QFilter("org", "=", accrualCalcDto.getOrgId()), new QFilter("skssqz", ">=", skssqq), new QFilter("skssqz", "<=", skssqz)})) {
                DynamicObject entry = entries.addNew();
                entry.set("itemno", account.getString("billno"));
                entry.set("taxitem", account.getString("taxitem"));
                entry.set("projectname", account.getString("taxitem"));
                entry.set("taxsourceid", account.getPkValue());
                entry.set("taxlimit", account.getString("taxlimit"));
                entry.set("jsyj", account.getBigDecimal("calctaxamount"));
                entry.set("ynse", account.getBigDecimal("ynse"));
                entry.set("jmse", account.getBigDecimal("jmse"));
            }
        } else if ("fcs".equals(accrualCalcDto.getCategory())) {
            // Ad valorem house tax lines come first, then rent-based ones, because entries are
            // appended in call order.
            draft.set("taxtype", BaseTaxCategory.FCS);
            addEntries(entries, FcsTypeEnum.FCS_BY_PRICE, accrualCalcDto);
            addEntries(entries, FcsTypeEnum.FCS_BY_HIRE, accrualCalcDto);
        } else {
            draft.set("taxtype", BaseTaxCategory.CZTDSYS);
            addEntries(entries, FcsTypeEnum.TDS, accrualCalcDto);
        }
        SaveServiceHelper.save(new DynamicObject[]{draft});
    }

    /**
     * Adds one entry for each enabled source of the organisation that overlaps the period. Unlike
     * declaration, no tax-authority filter is applied.
     */
    private static void addEntries(DynamicObjectCollection entries, FcsTypeEnum fcsTypeEnum, AccrualCalcDto accrualCalcDto) {
        Date skssqq = accrualCalcDto.getSkssqq();
        Date skssqz = accrualCalcDto.getSkssqz();
        for (DynamicObject source : TdsTaxSourceServiceHelper.queryFcsTdsTaxSourceByFilter(fcsTypeEnum.getEntity(),
                new QFilter[]{new QFilter("org", "=", accrualCalcDto.getOrgId()), new QFilter("enable", "=", "1")})) {
            if (!TdsTaxSourceServiceHelper.isInEffect(source, skssqq, skssqz)) {
                continue;
            }
            // The rent basis comes directly from the source's monthly rent times its months in
            // effect, not from gathered tcret_house_rent records. Other kinds pass zero, which
            // calcTax does not use for them.
            BigDecimal rentBasis = fcsTypeEnum == FcsTypeEnum.FCS_BY_HIRE ? TdsTaxSourceServiceHelper.getRent(source, skssqq, skssqz) : BigDecimal.ZERO;
            Map<String, BigDecimal> tax = TdsTaxSourceServiceHelper.calcTax(source, fcsTypeEnum, skssqq, skssqz, rentBasis);
            DynamicObject entry = entries.addNew();
            entry.set("itemno", source.getString(fcsTypeEnum.getNumberField()));
            entry.set("taxitem", fcsTypeEnum.getTaxItem());
            entry.set("projectname", source.getString(fcsTypeEnum.getNameField()));
            entry.set("taxsourceid", source.get("id"));
            entry.set("taxlimit", source.getString(fcsTypeEnum.getLimitField()));
            // Copies the jsyj, ynse and jmse values that calcTax put into the map onto the entry
            // fields of the same names.
            tax.forEach(entry::set);
        }
    }
}
