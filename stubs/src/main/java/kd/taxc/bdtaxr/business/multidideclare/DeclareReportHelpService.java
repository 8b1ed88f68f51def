// Stand-in for the tax base module's report help: field types of report cells from the metadata.
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class DeclareReportHelpService {

    /** For every cell key entity#row#field of the rows, the field's type; Text when the metadata does not list it. */
    public static Map<String, EntityField> getEntityFieldsByMetadata(DeclareRequestModel requestModel, List<DynamicRowModel> dynRowList) {
        Map<String, EntityField> fields = new HashMap<>();
        for (DynamicRowModel dynRow : dynRowList) {
            for (Map<String, String> row : dynRow.getRowList()) {
                for (String key : row.keySet()) {
                    String[] parts = key.split("#");
                    Map<String, String> types = MetadataServiceHelper.fieldTypes(parts[0]);
                    String type = types == null ? null : types.get(parts[parts.length - 1]);
                    fields.put(key, new EntityField(type == null ? "Text" : type));
                }
            }
        }
        return fields;
    }
}
