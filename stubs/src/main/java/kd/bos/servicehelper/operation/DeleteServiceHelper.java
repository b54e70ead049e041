// Stand-in for the host's DeleteServiceHelper: deletes the matching objects with their entry and link rows.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> objects = BusinessDataServiceHelper.loadList(entity, filters, null);
        for (DynamicObject object : objects) {
            deleteRow(object);
        }
        return objects.size();
    }

    /** Deletes one stored object and its child rows. */
    public static void deleteRow(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        for (DynamicProperty property : type.getPropertyList()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    deleteRow(row);
                }
            }
        }
        DB.execute(DBRoute.base, "DELETE FROM " + type.getTable() + " WHERE "
            + type.getProperty(type.getPrimaryKeyName()).getColumnName() + " = ?", new Object[] {object.getPkValue()});
    }
}
