// Stand-in for the platform's metadata service: field types come from every classpath metadata.properties.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MetadataServiceHelper {

    private static Map<String, Map<String, String>> entities;

    public static DynamicObjectType getDataEntityType(String entityName) {
        return new DynamicObjectType(entityName);
    }

    /** Field name to type (Text, Decimal, Date, Long) of a listed entity, or null when it is not listed. */
    public static synchronized Map<String, String> fieldTypes(String entityName) {
        if (entities == null) {
            entities = new HashMap<>();
            try {
                Enumeration<URL> resources = MetadataServiceHelper.class.getClassLoader().getResources("metadata.properties");
                while (resources.hasMoreElements()) {
                    Properties properties = new Properties();
                    try (InputStream in = resources.nextElement().openStream()) {
                        properties.load(in);
                    }
                    for (String entity : properties.stringPropertyNames()) {
                        Map<String, String> fields = entities.computeIfAbsent(entity, k -> new LinkedHashMap<>());
                        for (String field : properties.getProperty(entity).split(",")) {
                            String[] nameAndType = field.trim().split(":");
                            fields.put(nameAndType[0].trim(), nameAndType[1].trim());
                        }
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return entities.get(entityName);
    }
}
