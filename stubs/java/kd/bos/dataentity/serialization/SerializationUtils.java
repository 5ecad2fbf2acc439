// Stand-in for the Cosmic platform's kd.bos.dataentity.serialization.SerializationUtils (written from this project's callers).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** JSON text to and from plain objects and maps. */
public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == java.util.Map.class) {
            // like the platform's Jackson mapper: a Map comes back as a LinkedHashMap (callers cast to it)
            return type.cast(JSON.parseObject(json, java.util.LinkedHashMap.class, com.alibaba.fastjson.parser.Feature.OrderedField));
        }
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
