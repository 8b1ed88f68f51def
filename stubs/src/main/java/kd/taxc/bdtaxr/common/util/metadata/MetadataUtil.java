// Stand-in for the tax base module's metadata lookup: an entity the metadata does not list is an error.
package kd.taxc.bdtaxr.common.util.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MetadataUtil {

    public static DynamicObjectType getEntityById(String entityName) {
        if (MetadataServiceHelper.fieldTypes(entityName) == null) {
            throw new KDBizException("metadata not found: " + entityName);
        }
        return MetadataServiceHelper.getDataEntityType(entityName);
    }
}
