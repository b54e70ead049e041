// Stand-in for the host's QFilter: a condition on a property path with and/or nests (changed in place); evaluated in
// memory on loaded objects with SQL join semantics (any row of an entry matches), serialized as JSON.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** True when every non-null filter matches the object. */
    public static boolean matchAll(QFilter[] filters, DynamicObject object) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.match(object)) {
                return false;
            }
        }
        return true;
    }

    /** Evaluates this filter and its nests from left to right. */
    public boolean match(DynamicObject object) {
        boolean result = matchSelf(object);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).match(object);
            result = "AND".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matchSelf(DynamicObject object) {
        List<Object> values = new ArrayList<>();
        collect(object, property.split("\\."), 0, values);
        for (Object left : values) {
            if (test(valueOf(left))) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] path, int index, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                collect(row, path, index, out);
            }
            return;
        }
        if (index == path.length || !(current instanceof DynamicObject)) {
            out.add(index == path.length ? current : null);
            return;
        }
        DynamicObject object = (DynamicObject) current;
        String rest = String.join(".", Arrays.asList(path).subList(index, path.length));
        if (index < path.length - 1 && object.getDynamicObjectType().getProperty(rest) != null) {
            out.add(object.get(rest));
            return;
        }
        DynamicProperty property = object.getDynamicObjectType().getProperty(path[index]);
        if (property == null && "id".equalsIgnoreCase(path[index])) {
            out.add(object.getPkValue());
            return;
        }
        boolean idLeaf = index == path.length - 1 || (index == path.length - 2 && "id".equalsIgnoreCase(path[index + 1]));
        if (property instanceof BasedataProp && idLeaf) {
            // Like the platform's SQL on the stored column: a reference to a row that is gone keeps its id.
            Object stored = object.getStored(property.getName());
            out.add(stored instanceof DynamicObject ? ((DynamicObject) stored).getPkValue() : stored == null ? 0L : stored);
            return;
        }
        collect(object.get(path[index]), path, index + 1, out);
    }

    private boolean test(Object left) {
        switch (cp) {
            case "=": return left != null && value != null && compareValues(left, valueOf(value)) == 0;
            case "!=": case "<>": return left != null && value != null && compareValues(left, valueOf(value)) != 0;
            case "<": return left != null && value != null && compareValues(left, valueOf(value)) < 0;
            case "<=": return left != null && value != null && compareValues(left, valueOf(value)) <= 0;
            case ">": return left != null && value != null && compareValues(left, valueOf(value)) > 0;
            case ">=": return left != null && value != null && compareValues(left, valueOf(value)) >= 0;
            case "in": return left != null && inValues(left);
            case "not in": return left != null && !inValues(left);
            case "like": return left != null && like(left.toString(), String.valueOf(value));
            case "not like": return left != null && !like(left.toString(), String.valueOf(value));
            case "is null": return isNullValue(left);
            case "is not null": return !isNullValue(left);
            default: throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    private static boolean isNullValue(Object left) {
        return left == null || left.toString().trim().isEmpty() || (left instanceof Number && ((Number) left).longValue() == 0);
    }

    private boolean inValues(Object left) {
        for (Object item : asCollection(value)) {
            if (item != null && compareValues(left, valueOf(item)) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toLowerCase().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.toLowerCase().matches(regex.toString());
    }

    /** The comparable form of a value: text of a multi-language value, key of an object, millis of a date. */
    public static Object valueOf(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private JSONObject toMap() {
        JSONObject map = new JSONObject();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value instanceof Date ? ((Date) value).getTime() : value);
        JSONArray nestList = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject item = new JSONObject();
            item.put("op", nest[0]);
            item.put("filter", ((QFilter) nest[1]).toMap());
            nestList.add(item);
        }
        map.put("nests", nestList);
        return map;
    }

    public static QFilter fromSerializedString(String text) {
        return text == null || text.isEmpty() ? null : fromMap(JSON.parseObject(text));
    }

    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("property"), (String) map.get("cp"), map.get("value"));
        JSONArray nestList = (JSONArray) map.get("nests");
        for (int i = 0; nestList != null && i < nestList.size(); i++) {
            JSONObject item = nestList.getJSONObject(i);
            filter.nests.add(new Object[] {item.getString("op"), fromMap(item.getJSONObject("filter"))});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
            .append(value instanceof Collection || value instanceof Object[] ? asCollection(value) : value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.append(')').toString();
    }
}
