/*
 * Validates a batch of positions before they are saved: it fills in a missing org structure from
 * the department, checks that position numbers are unique, and allows at most one enabled main
 * position per department. validate first builds a map from number to the first entity with that
 * number, and fillOrgStructure runs at the start of that step. The main-position checks and the
 * database number check both work from that map only, so a later entity with a repeated number is
 * checked only against the first one. Every failure is reported with addErrorMessage on the entity
 * concerned.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PositionSaveValidator extends AbstractValidator {
    /**
     * The same path is read from stored query rows and from the entity being saved.
     */
    private static final String DPT_NUMBER = "dpt.number";
    private static final String DPT = "dpt";
    private static final String BOS_POSITION = "bos_position";
    private static final String IS_MAIN_POSITION = "ismainposition";

    @Override
    public void validate() {
        Map<String, ExtendedDataEntity> positionMap = new HashMap<>();
        validateData(positionMap);
        validateIsMainPositionBase(positionMap);
        validateDataBase(positionMap);
    }

    private void validateData(Map<String, ExtendedDataEntity> positionMap) {
        fillOrgStructure();
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject positionObj = extendedDataEntity.getDataEntity();
            String number = positionObj.getString("number");
            // When a number repeats in the batch, the later entity is compared with the first. If
            // their ids differ, the later one gets the error and the first stays in the map.
            ExtendedDataEntity dataEntity = positionMap.get(number);
            if (dataEntity != null) {
                DynamicObject existsOrgDutyObj = dataEntity.getDataEntity();
                validateUnique(extendedDataEntity, existsOrgDutyObj);
            } else {
                positionMap.put(number, extendedDataEntity);
            }
        }
    }

    /**
     * 根据部门填写所属行政组织结构
     **/
    private void fillOrgStructure() {
        List<Long> dptIds = new ArrayList<>(this.dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject positionObj = extendedDataEntity.getDataEntity();
            DynamicObject dptObj = positionObj.getDynamicObject(DPT);
            if (dptObj == null) {
                continue;
            }
            dptIds.add(dptObj.getLong("id"));
        }
        QFilter idQFilter = new QFilter("org", "in", dptIds);
        // A department finds its structure only if some loaded structure row in this view has that
        // department as its org.
        QFilter viewQFilter = new QFilter("view", "=", 1L);
        Map<Object, DynamicObject> orgObjsMap = BusinessDataServiceHelper.loadFromCache("bos_adminorg_structure", new QFilter[]{idQFilter, viewQFilter});
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject positionObj = extendedDataEntity.getDataEntity();
            DynamicObject dptObj = positionObj.getDynamicObject(DPT);
            // An org structure already set on the position is kept, not overwritten; a position
            // without department gets none.
            if (positionObj.get("orgstructure") != null || dptObj == null) {
                continue;
            }
            // Every loaded structure is scanned for each position. If more than one matches the
            // department, the last one iterated is the one set.
            for (Map.Entry<Object, DynamicObject> entry : orgObjsMap.entrySet()) {
                DynamicObject orgStructureObj = entry.getValue();
                DynamicObject orgObj = orgStructureObj.getDynamicObject("org");
                if (dptObj.getLong("id") == orgObj.getLong("id")) {
                    positionObj.set("orgstructure", orgStructureObj);
                }
            }
        }
    }

    /**
     * 该部门下没有主负责岗，且当前没有主负责岗
     **/
    private void validateIsMainPositionBase(Map<String, ExtendedDataEntity> positionMap) {
        // The map is empty only when the batch itself is empty.
        if (positionMap.isEmpty()) {
            return;
        }
        // The map holds department id → the single enabled main position kept from this batch.
        // Rejected entries are already reported.
        Map<Long, ExtendedDataEntity> isMainPositionMap = validateIsMainPositionData(positionMap);
        if (isMainPositionMap.isEmpty()) {
            return;
        }
        QFilter isMainPositionFilter = new QFilter(IS_MAIN_POSITION, "=", true);
        QFilter dptFilter = new QFilter(DPT, "in", isMainPositionMap.keySet());
        QFilter[] filters = {isMainPositionFilter, dptFilter};
        String selectFields = "id,dpt";
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(BOS_POSITION, selectFields, filters);
        if (dynamicObjectMap.isEmpty()) {
            return;
        }
        for (DynamicObject orgDutyObj : dynamicObjectMap.values()) {
            // Rows were filtered to these departments, so each row's department is a key of the
            // map.
            ExtendedDataEntity extendedDataEntity = isMainPositionMap.get(orgDutyObj.getLong("dpt.id"));
            // A stored main position with the entity's own id is skipped, so re-saving an existing
            // main position passes. Example: department 10 has stored main position id 5. A batch
            // entity with id 7 marked main in department 10 gets the error, but the entity with id
            // 5 does not.
            if (!orgDutyObj.get("id").equals(extendedDataEntity.getValue("id"))) {
                String msg = String.format(ResManager.loadKDString("部门%1$s：该部门下已存在主负责岗。", "PositionSaveValidator_0", "bos-sec-user", new Object[0]), extendedDataEntity.getDataEntity().getString(DPT_NUMBER));
                addErrorMessage(extendedDataEntity, msg);
            }
        }
    }

    private Map<Long, ExtendedDataEntity> validateIsMainPositionData(Map<String, ExtendedDataEntity> positionMap) {
        Map<Long, ExtendedDataEntity> isMainPositionMap = new HashMap<>(8);
        for (Map.Entry<String, ExtendedDataEntity> entry : positionMap.entrySet()) {
            DynamicObject positionObj = entry.getValue().getDataEntity();
            boolean isMainPosition = positionObj.getBoolean(IS_MAIN_POSITION);
            if (!isMainPosition) {
                continue;
            }
            DynamicObject dptObj = positionObj.getDynamicObject(DPT);
            if (dptObj == null) {
                continue;
            }
            // A disabled position marked as main is rejected and never enters the map, so it
            // cannot block another position in the same department.
            boolean enable = positionObj.getBoolean("enable");
            if (!enable) {
                String msg = ResManager.loadKDString("禁用的岗位不能设为主岗。", "PositionSaveValidator_2", "bos-sec-user", new Object[0]);
                addErrorMessage(entry.getValue(), msg);
                continue;
            }
            // The first enabled main position seen for a department is kept. Any later one for the
            // same department gets the error, in HashMap iteration order.
            ExtendedDataEntity mainPositionEntity = isMainPositionMap.computeIfAbsent(dptObj.getLong("id"), k -> entry.getValue());
            if (!entry.getValue().equals(mainPositionEntity)) {
                String msg = String.format(ResManager.loadKDString("部门%1$s：该部门下已存在主负责岗。", "PositionSaveValidator_0", "bos-sec-user", new Object[0]), dptObj.getString("number"));
                addErrorMessage(entry.getValue(), msg);
                continue;
            }
            isMainPositionMap.put(dptObj.getLong("id"), entry.getValue());
        }
        return isMainPositionMap;
    }

    /**
     * 岗位编码不能与已有岗位重复
     **/
    private void validateDataBase(Map<String, ExtendedDataEntity> positionMap) {
        if (positionMap.isEmpty()) {
            return;
        }
        // Only numbers of the first entity per number are queried, so one query covers the whole
        // batch.
        QFilter positionFilter = new QFilter("number", "in", positionMap.keySet());
        QFilter[] filters = {positionFilter};
        String selectFields = "id,dpt.number,number,name";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(BOS_POSITION, selectFields, filters);
        for (DynamicObject orgDutyObj : dynamicObjectCollection) {
            // Every returned row's number is a key of the map, so the lookup finds an entity.
            ExtendedDataEntity extendedDataEntity = positionMap.get(orgDutyObj.getString("number"));
            validateUnique(extendedDataEntity, orgDutyObj);
        }
    }

    private void validateUnique(ExtendedDataEntity extendedDataEntity, DynamicObject existsOrgDutyObj) {
        long existsId = existsOrgDutyObj.getLong("id");
        // Matching ids mean the stored row is the entity itself, so updating a position with its
        // own number is allowed.
        long id = extendedDataEntity.getDataEntity().getLong("id");
        if (existsId != id) {
            Object existsDptNumber = existsOrgDutyObj.get(DPT_NUMBER);
            Object positionNumber = existsOrgDutyObj.get("number");
            // The message names the stored position's number and department number, not those of
            // the entity being saved.
            String msg = String.format(ResManager.loadKDString("已存在岗位“%1$s”在部门“%2$s”下。", "PositionSaveValidator_1", "bos-sec-user", new Object[0]), positionNumber, existsDptNumber);
            addErrorMessage(extendedDataEntity, msg);
        }
    }
}
