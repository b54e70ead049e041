// Stand-in for the host's BaseUtils: the enabled languages (only zh_CN here); the view a base-data controller event comes from.
package kd.bos.base.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public class BaseUtils {
    public static Map<String, String> getEnableLangMap() {
        Map<String, String> langs = new LinkedHashMap<>();
        langs.put("zh_CN", "中文");
        return langs;
    }

    public static IFormView getFormViewByControllerEvent(BaseDataCustomControllerEvent event) {
        return event.getView();
    }
}
