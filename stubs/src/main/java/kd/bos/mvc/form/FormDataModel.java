// Stand-in for the host's form data model: the values of the view's object and its entries (current row per entry); a value set
// outside beginInit/endInit that really changes fires the plug-ins' propertyChanged, a new entry row their afterAddRow.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public FormDataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    /** Engine: the object loaded for the view. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(entryOf(key)));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(entryOf(key)));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        int index = entryOf(key) == null ? 0 : row;
        DynamicObject target = target(key, index);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (initDepth > 0 || String.valueOf(norm(old)).equals(String.valueOf(norm(now)))) {
            return;
        }
        dataChanged = true;
        DynamicProperty property = findProperty(data.getDynamicObjectType(), key);
        PropertyChangedArgs args = new PropertyChangedArgs(property == null ? new DynamicProperty(key) : property,
            new ChangeData[] {new ChangeData(index, target, old, now)});
        view.fire(p -> p.propertyChanged(args));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return Math.min(currentRows.getOrDefault(entry, 0), getEntryRowCount(entry) - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObject row = getEntryEntity(entry).addNew();
        JSONObject meta = EntityMetadataCache.getMetadata(view.getEntityId());
        JSONObject entryMeta = meta == null || meta.getJSONObject("entries") == null ? null
            : meta.getJSONObject("entries").getJSONObject(entry);
        applyDefaults(row, entryMeta == null ? null : entryMeta.getJSONObject("fields"));
        int index = getEntryRowCount(entry) - 1;
        currentRows.put(entry, index);
        if (initDepth == 0) {
            dataChanged = true;
            AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) data.getDynamicObjectType().getProperty(entry),
                new RowDataEntity[] {new RowDataEntity(index, row)});
            view.fire(p -> p.afterAddRow(args));
        }
        return index;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        dataChanged |= initDepth == 0;
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            getEntryEntity(entry).remove(sorted[i]);
        }
        dataChanged |= initDepth == 0;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    private int currentRow(String entry) {
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : getEntryRowEntity(entry, row);
    }

    /** The entry holding this field, or null for a field of the object itself. */
    public String entryOf(String key) {
        DynamicProperty property = findProperty(data.getDynamicObjectType(), key);
        return property == null || property.getParent() == data.getDynamicObjectType() ? null
            : property.getParent().getName();
    }

    /** A field of the type itself or of one of its entries. */
    public static DynamicProperty findProperty(DynamicObjectType type, String key) {
        DynamicProperty property = type.getProperty(key);
        for (DynamicProperty entry : type.getPropertyList()) {
            if (property == null && entry instanceof EntryProp && !(entry instanceof MulBasedataProp)) {
                property = ((EntryProp) entry).getItemType().getProperty(key);
            }
        }
        return property;
    }

    /** Sets the "default" values of the metadata fields on a new object or row. */
    public static void applyDefaults(DynamicObject object, JSONObject fields) {
        for (String name : fields == null ? new ArrayList<String>() : fields.keySet()) {
            Object value = fields.getJSONObject(name).get("default");
            if (value != null) {
                object.set(name, value);
            }
        }
    }

    /** The comparable form of a value: keys for references, the referenced keys for multi-base-data rows. */
    private static Object norm(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(QFilter.valueOf(row.getStored("fbasedataid")));
            }
            return ids;
        }
        return QFilter.valueOf(value);
    }
}
