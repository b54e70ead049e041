// Stand-in for the host's SaveServiceHelper: writes objects with their entries and multi-base-data rows to their tables.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.EntryProp;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        if (dataEntities == null) {
            return new Object[0];
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : dataEntities) {
            ids.add(write(object, null));
        }
        return ids.toArray();
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }

    /** Inserts or replaces one row and, recursively, its child rows; returns its key. */
    private static Object write(DynamicObject object, Object parentId) {
        DynamicObjectType type = object.getDynamicObjectType();
        String pkName = type.getPrimaryKeyName();
        Object pk = object.getPkValue();
        if (DynamicObject.isEmptyValue(pk) || "0".equals(pk.toString())) {
            pk = DB.genLongId();
            object.setLoaded(pkName, pk);
        }
        DB.execute(DBRoute.base, "DELETE FROM " + type.getTable() + " WHERE "
            + type.getProperty(pkName).getColumnName() + " = ?", new Object[] {pk});
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        int seq = 0;
        if (object.getParent() instanceof DynamicObject && object.containsProperty("seq")) {
            DynamicObjectCollection siblings = findCollection((DynamicObject) object.getParent(), object);
            seq = siblings == null ? 0 : siblings.indexOf(object) + 1;
            object.setLoaded("seq", seq);
        }
        for (DynamicProperty property : type.getPropertyList()) {
            if (property.getSqlType() != null) {
                columns.add(property.getColumnName());
                values.add(property.toDbValue(object.getStored(property.getName())));
            }
        }
        DB.execute(DBRoute.base, "INSERT INTO " + type.getTable() + " (" + String.join(", ", columns) + ") VALUES ("
            + "?, ".repeat(columns.size() - 1) + "?)", values.toArray());
        for (DynamicProperty property : type.getPropertyList()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                DB.execute(DBRoute.base, "DELETE FROM " + itemType.getTable() + " WHERE fid = ?", new Object[] {pk});
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    row.setParent(object);
                    write(row, pk);
                }
            }
        }
        return pk;
    }

    private static DynamicObjectCollection findCollection(DynamicObject parent, DynamicObject row) {
        for (DynamicProperty property : parent.getDynamicObjectType().getPropertyList()) {
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) parent.getStored(property.getName());
                if (rows != null && rows.contains(row)) {
                    return rows;
                }
            }
        }
        return null;
    }
}
