// Stand-in for the host's QueryServiceHelper: flat rows of the selected fields ("path [alias]") of the matching
// objects, one row per entry row when a field goes through an entry; a reference yields its key.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy, int top) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = rows(entity, selectFields, filters, orderBy, top, names);
        return new ListDataSet(names, rows);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = rows(entity, selectFields, filters, null, -1, names);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String name : names) {
            type.registerProperty(new FieldProp(name, "object"));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : rows) {
            DynamicObject object = new DynamicObject(type);
            for (int i = 0; i < names.size(); i++) {
                object.setLoaded(names.get(i), row[i]);
            }
            result.add(object);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<Object[]> rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top,
        List<String> names) {
        List<String> paths = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                paths.add(words[0]);
                names.add(words[words.length - 1]);
            }
        }
        String entry = null;
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (String path : paths) {
            DynamicProperty head = type.getProperty(path.split("\\.")[0]);
            if (head instanceof EntryProp && path.contains(".")) {
                entry = head.getName();
            }
        }
        List<Object[]> rows = new ArrayList<>();
        // orderBy sorts whole objects before their entry rows are expanded. Rows of one object
        // therefore keep their stored entry order and cannot be ordered by an entry field, unlike
        // the host, which orders the joined rows in its SQL query.
        for (DynamicObject object : BusinessDataServiceHelper.loadList(entity, filters, orderBy)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(object.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Object[] row = new Object[paths.size()];
                for (int i = 0; i < row.length; i++) {
                    String path = paths.get(i);
                    boolean inEntry = entry != null && path.startsWith(entry + ".");
                    Object value = inEntry ? (entryRow == null ? null : entryRow.get(path.substring(entry.length() + 1)))
                        : object.get(path);
                    row[i] = value instanceof Date ? value : QFilter.valueOf(value);
                }
                rows.add(row);
                if (top > 0 && rows.size() >= top) {
                    return rows;
                }
            }
        }
        return rows;
    }
}
