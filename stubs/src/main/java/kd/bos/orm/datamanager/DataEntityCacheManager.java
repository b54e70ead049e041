// Stand-in for the host's DataEntityCacheManager: nothing is cached here (the "FromCache" loads read the database), so removing is a no-op.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {
    private final DynamicObjectType type;

    public DataEntityCacheManager(DynamicObjectType type) {
        this.type = type;
    }

    public void removeByDt() {
        // no cache of type's rows to drop
    }
}
