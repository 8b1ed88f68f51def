// Stand-in for the platform's JSON serialization, done by Jackson.
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN, true)
            .setDateFormat(new SimpleDateFormat(DynamicObject.DATE_TIME))
            .registerModule(new SimpleModule().addDeserializer(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                    if (parser.currentToken().isNumeric()) {
                        return new Date(parser.getLongValue());
                    }
                    Date date = DynamicObject.toDate(parser.getText());
                    if (date == null) {
                        return (Date) context.handleWeirdStringValue(Date.class, parser.getText(), "expected yyyy-MM-dd or yyyy-MM-dd HH:mm:ss");
                    }
                    return date;
                }
            }));

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
