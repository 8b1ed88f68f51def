// Stand-in for the platform's code rules: numbers <entity>-<6-digit serial>, recycled ones first; state in entity bos_coderule.
package kd.bos.servicehelper.coderule;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    /**
     * The data and orgId arguments are ignored in this stub, so all records and orgs of an entity
     * share one serial, unlike the platform, whose code rules can depend on both.
     */
    public static synchronized String getNumber(String entityName, DynamicObject data, String orgId) {
        DynamicObject rule = rule(entityName);
        TreeSet<String> recycled = recycled(rule);
        String number = recycled.pollFirst();
        if (number == null) {
            long serial = rule.getLong("serial") + 1;
            rule.set("serial", serial);
            number = String.format("%s-%06d", entityName, serial);
        }
        rule.set("recycled", String.join(",", recycled));
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return number;
    }

    /**
     * The data and orgId arguments are ignored here too, so a recycled number goes back to the
     * entity's one shared pool.
     */
    public static synchronized void recycleNumber(String entityName, DynamicObject data, String orgId, String number) {
        DynamicObject rule = rule(entityName);
        TreeSet<String> recycled = recycled(rule);
        recycled.add(number);
        rule.set("recycled", String.join(",", recycled));
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    private static DynamicObject rule(String entityName) {
        List<DynamicObject> rules = BusinessDataServiceHelper.find("bos_coderule", new QFilter[]{new QFilter("entity", "=", entityName)});
        if (!rules.isEmpty()) {
            return rules.get(0);
        }
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bos_coderule");
        rule.set("entity", entityName);
        rule.set("serial", 0L);
        return rule;
    }

    private static TreeSet<String> recycled(DynamicObject rule) {
        String text = rule.getString("recycled");
        TreeSet<String> numbers = new TreeSet<>();
        if (text != null && !text.isEmpty()) {
            numbers.addAll(Arrays.asList(text.split(",")));
        }
        return numbers;
    }
}
