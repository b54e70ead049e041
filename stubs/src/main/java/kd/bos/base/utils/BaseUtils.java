// Stand-in for the host's BaseUtils: the enabled languages (only zh_CN here).
package kd.bos.base.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseUtils {
    public static Map<String, String> getEnableLangMap() {
        Map<String, String> langs = new LinkedHashMap<>();
        langs.put("zh_CN", "中文");
        return langs;
    }
}
