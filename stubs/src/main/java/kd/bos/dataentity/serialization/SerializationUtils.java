// Stand-in for the host's SerializationUtils: JSON with fastjson (whole numbers read as longs); a QFilter goes through its own
// serialized form.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;

import kd.bos.orm.query.QFilter;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return value instanceof QFilter ? ((QFilter) value).toSerializedString() : JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        if (type == QFilter.class) {
            return type.cast(QFilter.fromSerializedString(text));
        }
        return JSON.parseObject(text, type, JSONReader.Feature.UseLongForInts);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return JSON.parseArray(text, type, JSONReader.Feature.UseLongForInts);
    }
}
