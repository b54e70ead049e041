// Stand-in for the host's BusinessDataServiceHelper: loads whole objects (entries, multi-base-data, lazily resolved
// references) from their tables and keeps those matching the filters, evaluated in memory.
package kd.bos.servicehelper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(type(entity));
    }

    /**
     * The selectFields argument is ignored, so every field of the entity is loaded. The host's
     * helper loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return loadList(entity, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return byPks(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    /**
     * There is no cache in this stub: each loadFromCache overload reads the tables again on every
     * call. The host's helper serves these calls from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return toMap(loadList(entity, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return toMap(loadList(entity, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        return toMap(loadList(entity, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPks(pks, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * The selectFields argument is ignored here as well, and the whole object is loaded.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> list = loadList(entity, filters, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingleFromCache(entity, filters);
    }

    /** The object with this key, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        if (pk == null) {
            return null;
        }
        MainEntityType type = type(entity);
        List<DynamicObject> rows = readRows(type, " WHERE " + type.getProperty("id").getColumnName() + " = ?",
            new Object[] {keyOf(type, pk)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Map<Object, DynamicObject> byPks(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject object = loadSingle(pk, entity);
            if (object != null) {
                result.put(object.getPkValue(), object);
            }
        }
        return result;
    }

    private static Object keyOf(MainEntityType type, Object pk) {
        Object key = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
        return "text".equals(type.getMetadata().getString("pktype")) ? String.valueOf(key) : DynamicObject.toLong(key);
    }

    private static Map<Object, DynamicObject> toMap(List<DynamicObject> list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : list) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }

    private static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return type;
    }

    /** Every stored object of the entity matching all filters, sorted by orderBy ("field [desc], ..."). */
    public static List<DynamicObject> loadList(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = type(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : readRows(type, "", null)) {
            if (QFilter.matchAll(filters, object)) {
                result.add(object);
            }
        }
        sort(result, orderBy);
        return result;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] parts = orderBy.split(",");
        for (int i = parts.length - 1; i >= 0; i--) {
            String[] words = parts[i].trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            rows.sort((a, b) -> {
                int c = QFilter.compareValues(QFilter.valueOf(a.get(words[0])), QFilter.valueOf(b.get(words[0])));
                return desc ? -c : c;
            });
        }
    }

    private static List<DynamicObject> readRows(DynamicObjectType type, String where, Object[] params) {
        List<DynamicObject> rows = DB.query(DBRoute.base, "SELECT * FROM " + type.getTable() + where
            + " ORDER BY " + (type.getProperty("seq") != null ? "fseq" : type.getProperty(type.getPrimaryKeyName()).getColumnName()),
            params, rs -> {
                List<DynamicObject> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(readObject(type, rs));
                }
                return list;
            });
        for (DynamicProperty property : type.getPropertyList()) {
            if (property instanceof EntryProp && !rows.isEmpty()) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                Map<Object, DynamicObject> byId = new HashMap<>();
                for (DynamicObject row : rows) {
                    byId.put(row.getPkValue(), row);
                }
                String in = rows.size() == 1 ? " WHERE fid = ?" : "";
                Object[] inParams = rows.size() == 1 ? new Object[] {rows.get(0).getPkValue()} : null;
                for (DynamicObject child : readRows(itemType, in, inParams)) {
                    DynamicObject owner = byId.get(child.getStored("fid"));
                    if (owner != null) {
                        DynamicObjectCollection collection = (DynamicObjectCollection) owner.getStored(property.getName());
                        child.setParent(owner);
                        collection.add(child);
                    }
                }
            }
        }
        for (DynamicObject row : rows) {
            row.getDataEntityState().setFromDatabase(true);
        }
        return rows;
    }

    private static DynamicObject readObject(DynamicObjectType type, ResultSet rs) throws Exception {
        DynamicObject object = new DynamicObject(type);
        for (DynamicProperty property : type.getPropertyList()) {
            if (property.getSqlType() != null) {
                object.setLoaded(property.getName(), property.fromDbValue(rs.getObject(property.getColumnName())));
            }
        }
        if (type.getTable() != null && !(type instanceof MainEntityType)) {
            object.setLoaded("fid", rs.getObject("fid"));
        }
        return object;
    }
}
