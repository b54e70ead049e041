// Stand-in for the host's FieldProp: a simple field (text, multi-language, bool, int, long, decimal, date, combo) with its column alias and encryption flag.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private final String fieldType;
    private boolean encrypt;

    public FieldProp(String name, String fieldType) {
        super(name);
        this.fieldType = fieldType;
    }

    public String getFieldType() {
        return fieldType;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    @Override
    public Object newValue(DynamicObject owner) {
        switch (fieldType) {
            case "bool": return Boolean.FALSE;
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "multilang": return new OrmLocaleValue();
            case "date": case "picture": return null;
            default: return "";
        }
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        switch (fieldType) {
            case "bool": return DynamicObject.toBoolean(value);
            case "int": return (int) DynamicObject.toLong(value);
            case "long": return DynamicObject.toLong(value);
            case "decimal": return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "date": return DynamicObject.toDate(value);
            case "multilang":
                OrmLocaleValue text = new OrmLocaleValue();
                if (value instanceof LocaleString) {
                    text.putAll((LocaleString) value);
                } else if (value instanceof ILocaleString) {
                    text.put(LocaleString.LANG, ((ILocaleString) value).getLocaleValue());
                } else if (value != null) {
                    text.put(LocaleString.LANG, value.toString());
                }
                return text;
            default: return value == null ? null : value.toString();
        }
    }

    @Override
    public Object toDbValue(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    @Override
    public Object fromDbValue(Object value) {
        if ("multilang".equals(fieldType)) {
            return convert(null, value);
        }
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        return value == null ? newValue(null) : convert(null, value);
    }

    @Override
    public String getSqlType() {
        switch (fieldType) {
            case "bool": return "BOOLEAN";
            case "int": return "INT";
            case "long": return "BIGINT";
            case "decimal": return "DECIMAL(23,10)";
            case "date": return "TIMESTAMP";
            default: return "VARCHAR";
        }
    }
}
