/*
 * Carries the inputs for building one accrual draft: on top of the request fields inherited from
 * AccrualRequest it holds a tax system id, a bill number, the draft DynamicObject and a
 * CodeRuleRecycleDto. Every accessor is a plain get or set with no checks, so each field stays
 * null until a caller sets it.
 */
package kd.taxc.tcret.common.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.CodeRuleRecycleDto;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;

/**
 * 计提底稿生成参数：请求内容（组织、所属期、税种类别）、税制、底稿单据及其编号
 */
public class AccrualCalcDto extends AccrualRequest {

    private Long taxsystem;
    private String billNo;
    private DynamicObject draft;
    private CodeRuleRecycleDto codeRuleRecycleDto;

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
