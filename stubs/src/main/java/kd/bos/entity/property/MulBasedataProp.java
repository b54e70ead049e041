// Stand-in for the host's multi-base-data property: rows {pkid, fbasedataid} kept in a link table (fid, fpkid, fbasedataid).
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId, String table) {
        super(name, itemType(name, baseEntityId, table));
        this.baseEntityId = baseEntityId;
    }

    private static DynamicObjectType itemType(String name, String baseEntityId, String table) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.setTable(table);
        type.setPrimaryKeyName("pkid");
        FieldProp pk = new FieldProp("pkid", "long");
        pk.setAlias("fpkid");
        type.registerProperty(pk);
        BasedataProp ref = new BasedataProp("fbasedataid", "basedata", baseEntityId);
        ref.setAlias("fbasedataid");
        type.registerProperty(ref);
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
            : value instanceof Collection ? (Collection<?>) value
            : value == null ? Collections.emptyList() : Collections.singletonList(value);
        DynamicObjectCollection rows = new DynamicObjectCollection(getItemType(), owner);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == getItemType()) {
                rows.add((DynamicObject) item);
            } else {
                rows.addNew().set("fbasedataid", item);
            }
        }
        return rows;
    }
}
