// Stand-in for the host's DynamicProperty: a property of a type; subclasses convert and resolve its values.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private int ordinal;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String alias;

    public DynamicProperty(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The table column of this property: its alias, else "f" + name. */
    public String getColumnName() {
        return alias != null && !alias.isEmpty() ? alias : "f" + name;
    }

    /** The value of a new object. */
    public Object newValue(DynamicObject owner) {
        return null;
    }

    /** Converts a value given to set() into the stored form. */
    public Object convert(DynamicObject owner, Object value) {
        return value;
    }

    /** Turns a stored value into the value get() returns (references resolve here). */
    public Object read(Object stored) {
        return stored;
    }

    /** The value written to the database column. */
    public Object toDbValue(Object value) {
        return value;
    }

    /** Converts a database column value into the stored form. */
    public Object fromDbValue(Object value) {
        return value;
    }

    /** The SQL type of the column, or null when the property has no column of its own. */
    public String getSqlType() {
        return null;
    }

    /** Properties held by the object itself, not stored in a table column. */
    public boolean isComplex() {
        return false;
    }

    @Override
    public String toString() {
        return getColumnName();
    }
}
