// Stand-in for the host's BaseDataCheckRefrence: finds the stored rows of every entity whose reference fields point at a row.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class BaseDataCheckRefrence {

    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String id : EntityMetadataCache.getAllIds()) {
            MainEntityType refType = EntityMetadataCache.getDataEntityType(id);
            if (refType.getTable() != null) {
                collect(id, refType, type.getName(), pk, refs);
            }
        }
        return refs;
    }

    private static void collect(String entity, DynamicObjectType refType, String target, Object pk,
        List<BaseDataRefenceKey> refs) {
        for (DynamicProperty property : refType.getPropertyList()) {
            if (property instanceof EntryProp) {
                collect(entity, ((EntryProp) property).getItemType(), target, pk, refs);
            } else if (property instanceof BasedataProp && target.equals(((BasedataProp) property).getBaseEntityId())) {
                Long count = DB.query(DBRoute.base, "SELECT COUNT(*) FROM " + refType.getTable() + " WHERE "
                    + property.getColumnName() + " = ?", new Object[] {pk}, rs -> rs.next() ? rs.getLong(1) : 0L);
                if (count > 0) {
                    refs.add(new BaseDataRefenceKey(entity, property.getName()));
                }
            }
        }
    }
}
