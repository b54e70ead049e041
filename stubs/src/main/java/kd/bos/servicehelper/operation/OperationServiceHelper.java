// Stand-in for the host's OperationServiceHelper: runs an operation of an entity through the plug-ins bound to it in the
// metadata (new objects of a save get their keys first): onPreparePropertys, onAddValidators, the validators (and a delete's
// reference check), beforeExecuteOperationTransaction, beginOperationTransaction, the operation's own work (save, delete,
// enable, disable, donothing), endOperationTransaction, afterExecuteOperationTransaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, Object[] dataEntities,
        OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONObject operations = type.getMetadata().getJSONObject("operations");
        JSONObject operation = operations == null ? null : operations.getJSONObject(operationKey);
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        DynamicObject[] objects = toObjects(dataEntities, type);
        if (operation != null && "save".equals(operation.getString("type"))) {
            // As on the platform, new objects get their keys before the plug-ins and validators run.
            for (DynamicObject object : objects) {
                if (!EntityMetadataCache.isTextKey(entity) && DynamicObject.toLong(object.getPkValue()) == 0) {
                    object.setLoaded(type.getPrimaryKeyName(), DB.genLongId());
                }
            }
        }

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray pluginNames = operation == null ? null : operation.getJSONArray("plugins");
        for (int i = 0; pluginNames != null && i < pluginNames.size(); i++) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class
                    .forName(pluginNames.getString(i)).getDeclaredConstructor().newInstance();
                plugin.initialize(operateOption, result);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + pluginNames.getString(i), e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(objects);
        plugins.forEach(p -> p.onAddValidators(addValidators));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i], i);
        }
        ValidateContext context = new ValidateContext(type, result.getValidateResult());
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setValidateContext(context);
            validator.setOption(operateOption);
            validator.setDataEntities(extended);
            validator.validate();
        }
        Set<Integer> errors = result.getValidateResult().getErrorDataIndexs();
        boolean fatal = result.getValidateResult().hasFatalError();
        boolean delete = operation != null && "delete".equals(operation.getString("type"));
        Set<String> ignored = new HashSet<>(Arrays.asList(operateOption.getVariableValue("ignorerefentityids", "").split(",")));
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity item : extended) {
            if (!errors.contains(item.getDataEntityIndex()) && !fatal && (!delete || unreferenced(type, item, ignored, result))) {
                valid.add(item);
            }
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }

        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.cancel) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
        }
        DynamicObject[] work = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        // The platform opens a database transaction before beginOperationTransaction and commits
        // it only after endOperationTransaction. This stub opens none, so writes from the
        // operation's work stay in place even if a later step, such as an end handler, throws.
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(work);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(begin);
            if (begin.isCancelOperation()) {
                result.setSuccess(false);
                return result;
            }
        }
        work = doWork(operation == null ? "donothing" : operation.getString("type"), type, begin.getDataEntities());
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, work);
        plugins.forEach(p -> p.endOperationTransaction(end));

        List<DynamicObject> done = Arrays.asList(work);
        List<ExtendedDataEntity> selected = new ArrayList<>();
        for (ExtendedDataEntity item : valid) {
            if (done.contains(item.getDataEntity())) {
                selected.add(item);
            }
        }
        for (DynamicObject object : work) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, work, selected);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    /** The delete's reference check, a validation: false, with an error, when other data (not ignored) refers to the object. */
    private static boolean unreferenced(MainEntityType type, ExtendedDataEntity item, Set<String> ignored, OperationResult result) {
        List<String> refs = new ArrayList<>();
        for (BaseDataRefenceKey key : new BaseDataCheckRefrence().getAllRefs((BasedataEntityType) type, item.getDataEntity().getPkValue())) {
            if (!ignored.contains(key.getRefEntityKey()) && !key.getRefEntityKey().equals(type.getName())) {
                refs.add(key.toString());
            }
        }
        if (!refs.isEmpty()) {
            result.addErrorInfo(new OperateErrorInfo("数据已被引用，不能删除：" + refs, ErrorLevel.Error, item.getDataEntity().getPkValue()));
        }
        return refs.isEmpty();
    }

    private static DynamicObject[] toObjects(Object[] dataEntities, MainEntityType type) {
        List<DynamicObject> objects = new ArrayList<>();
        List<Object> pks = new ArrayList<>();
        for (Object item : dataEntities == null ? new Object[0] : dataEntities) {
            if (item instanceof DynamicObject) {
                objects.add((DynamicObject) item);
            } else {
                pks.add(item);
            }
        }
        if (!pks.isEmpty()) {
            objects.addAll(Arrays.asList(BusinessDataServiceHelper.load(pks.toArray(), type)));
        }
        return objects.toArray(new DynamicObject[0]);
    }

    private static DynamicObject[] doWork(String operationType, MainEntityType type, DynamicObject[] objects) {
        switch (operationType) {
            case "save":
                for (DynamicObject object : objects) {
                    if (type.getProperty("modifytime") != null) {
                        object.set("modifytime", new java.util.Date());
                    }
                }
                SaveServiceHelper.save(objects);
                return objects;
            case "enable": case "disable":
                boolean enable = "enable".equals(operationType);
                DynamicProperty status = type.getProperty("enable");
                boolean bool = status instanceof FieldProp && "bool".equals(((FieldProp) status).getFieldType());
                // Only the status column is written, as on the platform: what the plug-ins saved stays.
                String update = "UPDATE " + type.getTable() + " SET " + status.getColumnName() + " = ? WHERE "
                    + type.getProperty("id").getColumnName() + " = ?";
                for (DynamicObject object : objects) {
                    object.set("enable", bool ? (Object) enable : enable ? "1" : "0");
                    DB.execute(DBRoute.base, update, new Object[] {status.toDbValue(object.get("enable")), object.getPkValue()});
                }
                return objects;
            case "delete":
                for (DynamicObject object : objects) {
                    DeleteServiceHelper.deleteRow(object);
                }
                return objects;
            default:
                return objects;
        }
    }
}
