// Stand-in for the platform's entity type: its name and the properties of a record of it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DynamicObjectType {

    private final String name;
    private final Map<String, Object> values;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, Map<String, Object> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    /**
     * The properties of the record this type was taken from (else the fields the metadata lists),
     * typed by the metadata where it lists the field, else by the value's class, String for null.
     */
    public DataEntityPropertyCollection getProperties() {
        Map<String, String> fieldTypes = MetadataServiceHelper.fieldTypes(name);
        Map<String, Object> fields = values;
        if (fields == null) {
            fields = new LinkedHashMap<>();
            for (String field : fieldTypes == null ? Collections.<String>emptySet() : fieldTypes.keySet()) {
                fields.put(field, null);
            }
        }
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String metaType = fieldTypes == null ? null : fieldTypes.get(field.getKey());
            Class<?> type = metaType != null ? typeOf(metaType) : field.getValue() == null ? String.class : field.getValue().getClass();
            properties.add(new IDataEntityProperty() {
                @Override
                public String getName() {
                    return field.getKey();
                }

                @Override
                public Class<?> getPropertyType() {
                    return type;
                }
            });
        }
        return properties;
    }

    private static Class<?> typeOf(String metaType) {
        switch (metaType) {
            case "Decimal":
                return BigDecimal.class;
            case "Date":
                return Date.class;
            case "Long":
                return Long.class;
            default:
                return String.class;
        }
    }
}
