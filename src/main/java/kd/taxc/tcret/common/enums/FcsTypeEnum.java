/*
 * Binds each kind of property-tax or land-use-tax source to the names a caller needs to read and
 * summarise it: the source entity, the field holding its tax period, the fields that serve as its
 * number and name, a tax type code, the summary entity and the declaring tax type. Callers pick a
 * constant and read these through the getters instead of branching on the kind, and getTaxItem
 * adds the localised label used as the collection method.
 */
package kd.taxc.tcret.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;

/**
 * 房产税、城镇土地使用税税源类型：税源实体、纳税期限字段、编号与名称字段、申报税种代码及税源明细实体
 */
public enum FcsTypeEnum {
    /**
     * 从价计征
     */
    FCS_BY_PRICE("tdm_fcs_basic_info", "taxpaylimit", "number", "name", "fcscj", "tcret_pbt_fcs_price_sum", DeclareTaxType.FCS),
    /**
     * 从租计征
     */
    FCS_BY_HIRE("tdm_house_rental_info", "fcsbyhirelimit", "leasecontractno", "buildingname", "fcscz", "tcret_pbt_fcs_hire_sum", DeclareTaxType.FCS),
    /**
     * 城镇土地使用税
     */
    TDS("tdm_tds_basic_info", "taxtimelimit", "number", "name", "cztdsys", "tcret_pbt_tds_sum", DeclareTaxType.CZTDSYS);

    private final String entity;
    private final String limitField;
    private final String numberField;
    private final String nameField;
    /**
     * The only per-constant value that tells the two property-tax kinds apart, since FCS_BY_PRICE
     * and FCS_BY_HIRE share DeclareTaxType.FCS.
     */
    private final String taxTypeCode;
    private final String sumEntity;
    private final DeclareTaxType declareTaxType;

    FcsTypeEnum(String entity, String limitField, String numberField, String nameField, String taxTypeCode, String sumEntity, DeclareTaxType declareTaxType) {
        this.entity = entity;
        this.limitField = limitField;
        this.numberField = numberField;
        this.nameField = nameField;
        this.taxTypeCode = taxTypeCode;
        this.sumEntity = sumEntity;
        this.declareTaxType = declareTaxType;
    }

    public String getEntity() {
        return entity;
    }

    public String getLimitField() {
        return limitField;
    }

    public String getNumberField() {
        return numberField;
    }

    public String getNameField() {
        return nameField;
    }

    public String getTaxTypeCode() {
        return taxTypeCode;
    }

    public String getSumEntity() {
        return sumEntity;
    }

    public DeclareTaxType getDeclareTaxType() {
        return declareTaxType;
    }

    /**
     * 征收方式（总表的说明列、计提明细的税目）
     */
    public String getTaxItem() {
        switch (this) {
            case FCS_BY_PRICE:
                return ResManager.loadKDString("从价计征", "FcsFetchDataService_2", "taxc-tcret", new Object[0]);
            case FCS_BY_HIRE:
                return ResManager.loadKDString("从租计征", "FcsFetchDataService_1", "taxc-tcret", new Object[0]);
            // Reached by TDS; any constant added without its own case would also be labelled as
            // land-use tax.
            default:
                return ResManager.loadKDString("城镇土地使用税", "FcsTypeEnum_0", "taxc-tcret", new Object[0]);
        }
    }
}
