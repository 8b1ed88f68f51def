// Stand-in for the platform's parameter writer: bill parameters are records of entity bos_billparameter.
package kd.bos.param;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ParameterWriter {

    /** Merges the fields into the parameter record of the form. */
    public static void saveBillParameter(String formId, Map<String, Object> fields) {
        List<DynamicObject> found = BusinessDataServiceHelper.find("bos_billparameter", new QFilter[]{new QFilter("formid", "=", formId)});
        DynamicObject parameter = found.isEmpty() ? BusinessDataServiceHelper.newDynamicObject("bos_billparameter") : found.get(0);
        parameter.set("formid", formId);
        fields.forEach(parameter::set);
        SaveServiceHelper.save(new DynamicObject[]{parameter});
    }
}
