package kd.taxc.tcret.common.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.CodeRuleRecycleDto;

/**
 * 计提底稿生成参数：请求内容、底稿单据及其编号
 */
public class AccrualCalcDto {

    private Long orgId;
    private Date skssqq;
    private Date skssqz;
    private String category;
    private Long taxsystem;
    private String billNo;
    private DynamicObject draft;
    private CodeRuleRecycleDto codeRuleRecycleDto;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Long getTaxsystem() {
        return taxsystem;
    }

    public void setTaxsystem(Long taxsystem) {
        this.taxsystem = taxsystem;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public DynamicObject getDraft() {
        return draft;
    }

    public void setDraft(DynamicObject draft) {
        this.draft = draft;
    }

    public CodeRuleRecycleDto getCodeRuleRecycleDto() {
        return codeRuleRecycleDto;
    }

    public void setCodeRuleRecycleDto(CodeRuleRecycleDto codeRuleRecycleDto) {
        this.codeRuleRecycleDto = codeRuleRecycleDto;
    }
}
