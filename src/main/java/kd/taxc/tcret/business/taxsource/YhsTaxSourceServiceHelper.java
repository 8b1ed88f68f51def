/*
 * Gathers stamp-tax account lines into stamp-tax source records, one per tax item, and can create
 * a zero-amount record for a period that has none. Each new source gets a coded number, and its id
 * is written into the sourceid of the account lines it gathers. Sources are saved before the
 * account lines that point at them. DeclareServiceHelper later declares these sources and stamps
 * them with a declaration id.
 */
package kd.taxc.tcret.business.taxsource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 印花税税源采集
 */
public class YhsTaxSourceServiceHelper {

    /**
     * DeclareServiceHelper loads this entity when it looks for undeclared stamp-tax sources.
     */
    public static final String YHS_TAX_SOURCE = "tcret_yhs_tax_source_info";

    /**
     * 归集组织下纳税期限为 taxLimit、所属期止在 skssqq 当月第一天至 skssqz 之间的台账行
     * （未归集的，regather 时含已归集的；accountIds 非空时只取这些行）：未维护税率的行不归集并记入 messages，
     * 其余按税目各生成一条税源采集信息，台账行记下其 id
     */
    public static void gatherTaxSource(Long orgId, Date skssqq, Date skssqz, Date declareMonth, List<Long> accountIds,
                                       boolean regather, Set<String> messages, String taxLimit) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("taxlimit", "=", taxLimit));
        // The lower bound is moved back to the first day of skssqq's month, so a line ending
        // earlier in that month is still included.
        filters.add(new QFilter("skssqz", ">=", DateUtils.getFirstDateOfMonth(skssqq)));
        filters.add(new QFilter("skssqz", "<=", skssqz));
        if (accountIds != null && !accountIds.isEmpty()) {
            filters.add(new QFilter("id", "in", accountIds));
        }
        Map<String, List<DynamicObject>> accountsByTaxItem = new LinkedHashMap<>();
        for (DynamicObject account : BusinessDataServiceHelper.load(YhsAccountServiceHelper.YHS_TAX_ACCOUNT, "sourceid,taxrate,billno,taxitem,calctaxamount,ynse,jmse", filters.toArray(new QFilter[0]))) {
            // Without regather, lines already linked to a source (non-zero sourceid) are skipped.
            // With regather, they are grouped again and relinked to a newly created source.
            if (!regather && account.getLong("sourceid") != 0L) {
                continue;
            }
            // Lines with a blank rate are reported by bill number and left unlinked.
            if (StringUtils.isBlank(account.getString("taxrate"))) {
                messages.add(String.format(ResManager.loadKDString("印花税台账%s未维护税率，未归集。", "YhsTaxSourceServiceHelper_0",
                        "taxc-tcret", new Object[0]), account.getString("billno")));
                continue;
            }
            // The LinkedHashMap keeps tax items in the order their first line was read, which is
            // also the order in which sources are numbered and saved.
            accountsByTaxItem.computeIfAbsent(account.getString("taxitem"), k -> new ArrayList<>()).add(account);
        }
        List<DynamicObject> sources = new ArrayList<>();
        List<DynamicObject> accounts = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> taxItem : accountsByTaxItem.entrySet()) {
            BigDecimal jsyj = BigDecimal.ZERO;
            BigDecimal ynse = BigDecimal.ZERO;
            BigDecimal jmse = BigDecimal.ZERO;
            DynamicObject source = newTaxSource(orgId, skssqq, skssqz);
            for (DynamicObject account : taxItem.getValue()) {
                // For example, two lines of one tax item with calctaxamount 100 and 200 give a
                // source with jsyj 300.
                jsyj = jsyj.add(account.getBigDecimal("calctaxamount"));
                ynse = ynse.add(account.getBigDecimal("ynse"));
                jmse = jmse.add(account.getBigDecimal("jmse"));
                // The new source's primary key value is written onto each line, so the links are
                // saved together with the lines below.
                account.set("sourceid", source.getPkValue());
                accounts.add(account);
            }
            source.set("taxitem", taxItem.getKey());
            source.set("taxlimit", taxLimit);
            source.set("jsyj", jsyj);
            source.set("ynse", ynse);
            source.set("jmse", jmse);
            sources.add(source);
        }
        // When nothing is found, both save calls still run, with empty arrays.
        SaveServiceHelper.save(sources.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));
    }

    /**
     * 零申报：组织在该所属期没有税源采集信息时，生成一条金额为零的税源
     */
    public static void gatherZeroDeclareTaxSource(Long orgId, Date skssqq, Date skssqz) {
        // Only an exact match of start and end counts as existing, so a source with different
        // period bounds does not prevent the zero record.
        DynamicObject[] exists = BusinessDataServiceHelper.load(YHS_TAX_SOURCE, "id", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz)});
        if (exists.length > 0) {
            return;
        }
        // The zero record carries no tax item or tax limit.
        DynamicObject source = newTaxSource(orgId, skssqq, skssqz);
        source.set("jsyj", BigDecimal.ZERO);
        source.set("ynse", BigDecimal.ZERO);
        source.set("jmse", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{source});
    }

    private static DynamicObject newTaxSource(Long orgId, Date skssqq, Date skssqz) {
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject(YHS_TAX_SOURCE);
        // One coded number serves as both the bill number and the gather number.
        String number = CodeRuleServiceHelper.getNumber(YHS_TAX_SOURCE, source, String.valueOf(orgId));
        source.set("billno", number);
        source.set("gathernumber", number);
        source.set("org", orgId);
        source.set("skssqq", skssqq);
        source.set("skssqz", skssqz);
        return source;
    }
}
