// Stand-in for the host's BatchImportPlugin: the import engine's plug-in; the engine hands it the parsed rows in beforeSave, then
// saves the rows left through the entity's save operation.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {

    /** The engine's step before saving: gives beforeSave its own list of the rows; those left in it are the ones saved. */
    public List<ImportBillData> importRows(List<ImportBillData> billdatas, ImportLogger logger) {
        List<ImportBillData> rows = new ArrayList<>(billdatas);
        beforeSave(rows, logger);
        return rows;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /**
     * Engine: imports rows into an entity: the plug-ins of the entity's "import" section get them in turn, then the rows left
     * are saved through the entity's save operation; the rows refused by the save are logged and counted failed.
     */
    public static ImportLogger importData(String entityId, List<ImportBillData> billdatas) {
        ImportLogger logger = new ImportLogger();
        JSONObject section = EntityMetadataCache.getMetadata(entityId).getJSONObject("import");
        JSONArray names = section == null ? new JSONArray() : section.getJSONArray("plugins");
        List<ImportBillData> rows = billdatas;
        for (int i = 0; i < names.size(); i++) {
            rows = FormEngine.<BatchImportPlugin>create(names.getString(i)).importRows(rows, logger);
        }
        DynamicObject[] objects = new DynamicObject[rows.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = BusinessDataServiceHelper.newDynamicObject(entityId);
            fill(objects[i], rows.get(i).getData());
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", entityId, objects, OperateOption.create());
        for (int i = 0; i < objects.length; i++) {
            if (!result.getSuccessPkIds().contains(objects[i].getPkValue())) {
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    if (objects[i].getPkValue().equals(info.getPkValue())) {
                        logger.log(rows.get(i).getStartIndex(), info.getMessage());
                    }
                }
                logger.fail();
            }
        }
        return logger;
    }

    /** Sets a row's values: an entry from an array of rows, a base-data value from {importprop, <prop>: value} by that property. */
    private static void fill(DynamicObject object, JSONObject data) {
        for (Map.Entry<String, Object> value : data.entrySet()) {
            DynamicProperty property = object.getDynamicObjectType().getProperty(value.getKey());
            if (value.getValue() instanceof JSONArray) {
                for (Object row : (JSONArray) value.getValue()) {
                    fill(object.getDynamicObjectCollection(value.getKey()).addNew(), (JSONObject) row);
                }
            } else if (value.getValue() instanceof JSONObject) {
                JSONObject reference = (JSONObject) value.getValue();
                String prop = reference.getString("importprop");
                String ref = property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                    : ((BasedataProp) property).getBaseEntityId();
                DynamicObject found = BusinessDataServiceHelper.loadSingleFromCache(ref, "id",
                    new QFilter(prop, "=", reference.get(prop)).toArray());
                Object pk = found == null ? null : found.getPkValue();
                object.set(value.getKey(), property instanceof MulBasedataProp ? new Object[] {pk} : pk);
            } else {
                object.set(value.getKey(), value.getValue());
            }
        }
    }
}
