// Stand-in for the host's LocaleString: a map of language to text; the current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(LANG, value);
    }

    @Override
    public String getDefaultItem() {
        return get(LANG);
    }

    @Override
    public String getLocaleValue() {
        return get(LANG);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
