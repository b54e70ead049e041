// Stand-in for the host's BasedataProp: a reference to another entity's row; stored as its id and loaded on first read.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicProperty {
    private final String fieldType;
    private final String baseEntityId;

    public BasedataProp(String name, String fieldType, String baseEntityId) {
        super(name);
        this.fieldType = fieldType;
        this.baseEntityId = baseEntityId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public Object getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public String getColumnName() {
        return getAlias() != null && !getAlias().isEmpty() ? getAlias() : "f" + getName() + "id";
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        return fromDbValue(value);
    }

    @Override
    public Object read(Object stored) {
        if (stored == null || stored instanceof DynamicObject) {
            return stored;
        }
        return BusinessDataServiceHelper.loadSingle(stored, baseEntityId);
    }

    @Override
    public Object toDbValue(Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return id == null ? (isTextKey() ? "" : 0L) : id;
    }

    @Override
    public Object fromDbValue(Object value) {
        if (isTextKey()) {
            return value == null || value.toString().isEmpty() ? null : value.toString();
        }
        String text = value == null ? "" : value.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        return DynamicObject.toLong(text);
    }

    private boolean isTextKey() {
        return EntityMetadataCache.isTextKey(baseEntityId);
    }

    @Override
    public String getSqlType() {
        return isTextKey() ? "VARCHAR" : "BIGINT";
    }
}
