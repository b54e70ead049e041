// Stand-in for the host's EntityTypeUtil: the columns a filter grid offers for an entity (its fields, entry fields as "entry.field").
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicProperty property : type.getPropertyList()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                for (DynamicProperty field : ((EntryProp) property).getItemType().getPropertyList()) {
                    columns.add(column(property.getName() + "." + field.getName(), field));
                }
            } else {
                columns.add(column(property.getName(), property));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, DynamicProperty property) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", property.getDisplayName().getLocaleValue());
        return column;
    }
}
