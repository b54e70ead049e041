// Stand-in for the host's MainEntityType: an entity's type read from its metadata, with entries, operations and form bindings.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private final JSONObject metadata;

    public MainEntityType(String name, JSONObject metadata) {
        super(name);
        this.metadata = metadata;
        setPrimaryKeyName("id");
    }

    /** The entity's metadata as read from metadata/&lt;id&gt;.json. */
    public JSONObject getMetadata() {
        return metadata;
    }

    public IDataEntityProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (DynamicProperty p : getPropertyList()) {
            if (p instanceof EntryProp && p.getClass() == EntryProp.class) {
                DynamicProperty inEntry = ((EntryProp) p).getItemType().getProperty(name);
                if (inEntry != null) {
                    return inEntry;
                }
            }
        }
        return null;
    }
}
