// Stand-in for the host's BaseAppParameterServiceHelper: app parameters from system properties "appparam.<key>".
package kd.bos.common;

import java.util.HashMap;
import java.util.Map;

public class BaseAppParameterServiceHelper {
    public static Map<String, Object> getParameterFromCache() {
        Map<String, Object> params = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("appparam.")) {
                params.put(name.substring(9), System.getProperty(name));
            }
        }
        return params;
    }
}
