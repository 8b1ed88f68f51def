/*
 * Enters stamp-tax account lines for an organisation and period. Lines that already have a number
 * are skipped; the rest get a coded bill number and computed tax due and relief, and all changed
 * lines are saved together. These ynse and jmse values are what accrual drafts copy and what
 * stamp-tax source gathering sums.
 */
package kd.taxc.tcret.business.taxsource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcret.common.utils.YhsUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 印花税台账
 */
public class YhsAccountServiceHelper {

    public static final String YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";

    /**
     * 组织下所属期止在 [skssqq, skssqz] 内、尚无单据编号的台账行入账：按编码规则取单据编号，
     * 按 YhsUtils 计算应纳税额与减免税额（减免类型取自减免性质代码对应的 tpo_taxdeduction）
     */
    public static void createAccount(Long orgId, Date skssqq, Date skssqz) {
        DynamicObject[] accounts = BusinessDataServiceHelper.load(YHS_TAX_ACCOUNT, "billno,verifyrate,taxation,calctaxamount,taxrate,deductioncode,ynse,jmse", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("skssqz", ">=", skssqq), new QFilter("skssqz", "<=", skssqz)});
        List<DynamicObject> entered = new ArrayList<>();
        for (DynamicObject account : accounts) {
            // A non-blank bill number marks a line as already entered, so a rerun leaves both the
            // number and the amounts unchanged.
            if (StringUtils.isNotBlank(account.getString("billno"))) {
                continue;
            }
            account.set("billno", CodeRuleServiceHelper.getNumber(YHS_TAX_ACCOUNT, account, String.valueOf(orgId)));
            // A missing verification rate is treated as 1.
            BigDecimal verifyrate = account.get("verifyrate") == null ? BigDecimal.ONE : account.getBigDecimal("verifyrate");
            BigDecimal ynse = YhsUtils.calcTzYnse(account.getString("taxation"), account.getBigDecimal("calctaxamount"),
                    verifyrate, account.getString("taxrate"));
            // Without a deduction code, no tpo_taxdeduction is loaded and a null deduction type
            // goes to calcTzJmse.
            DynamicObject deduction = account.get("deductioncode") == null ? null
                    : BusinessDataServiceHelper.loadSingle(account.get("deductioncode.id"), "tpo_taxdeduction");
            account.set("ynse", ynse);
            account.set("jmse", YhsUtils.calcTzJmse(deduction == null ? null : deduction.getString("deductiontype"), ynse));
            entered.add(account);
        }
        SaveServiceHelper.save(entered.toArray(new DynamicObject[0]));
    }
}
