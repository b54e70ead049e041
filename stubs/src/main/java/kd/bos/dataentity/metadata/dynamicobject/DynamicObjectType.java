// Stand-in for the host's DynamicObjectType: an ordered, case-insensitive set of properties (entity, entry or query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private LocaleString displayName;
    private String table;
    private String primaryKeyName;
    private final List<DynamicProperty> propertyList = new ArrayList<>();
    private final Map<String, DynamicProperty> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public void registerProperty(DynamicProperty property) {
        property.setOrdinal(propertyList.size());
        property.setParent(this);
        propertyList.add(property);
        properties.put(property.getName(), property);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name);
    }

    public Map<String, DynamicProperty> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public List<DynamicProperty> getPropertyList() {
        return propertyList;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    @Override
    public String toString() {
        return name;
    }
}
