// Stand-in for the host's SystemParamServiceHelper: bill parameters kept in memory, defaults from the entity's "billparameters" metadata.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class SystemParamServiceHelper {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    public static Object getBillParameter(String formId, String paramKey) {
        Object value = VALUES.get(formId + "." + paramKey);
        if (value != null) {
            return value;
        }
        JSONObject meta = EntityMetadataCache.getMetadata(formId);
        JSONObject defaults = meta == null ? null : meta.getJSONObject("billparameters");
        return defaults == null ? null : defaults.get(paramKey);
    }

    /** Stores a bill parameter, as the bill-parameter form does when it is saved. */
    public static void saveBillParameter(String formId, String paramKey, Object value) {
        VALUES.put(formId + "." + paramKey, value);
    }
}
