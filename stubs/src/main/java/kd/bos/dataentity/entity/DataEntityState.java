// Stand-in for the host's DataEntityState: whether an object came from the database and which properties changed.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityState {
    private boolean fromDatabase;
    final Set<DynamicProperty> dirty = new LinkedHashSet<>();
    final Set<Integer> bizChanged = new LinkedHashSet<>();
    private final DynamicObject owner;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        if (fromDatabase) {
            dirty.clear();
            bizChanged.clear();
        }
    }

    /** The changed properties; with {@code includeBizChanged} also those only marked as changed. */
    public List<DynamicProperty> GetDirtyProperties(boolean includeBizChanged) {
        List<DynamicProperty> result = new ArrayList<>(dirty);
        if (includeBizChanged) {
            for (DynamicProperty p : owner.getDynamicObjectType().getPropertyList()) {
                if (bizChanged.contains(p.getOrdinal()) && !result.contains(p)) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    public boolean isChanged() {
        return !dirty.isEmpty() || !bizChanged.isEmpty();
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }
}
