/*
 * Before positions are deleted, deletes their report-relation records of the preset type and
 * reports each failure against the position it concerns. validateDeleteReportRelation first keeps
 * positions with at most one base-data reference, and validateIsExistOtherRRL then removes any
 * position that also has a relation of another type, changing the set in place. The remaining
 * positions' preset-type relations are loaded and passed to the delete operation of
 * bos_reportrelation. addErrorMsg maps each error back through the relation's position to the
 * entity being validated. Positions dropped from the set get no error here, and their relations
 * are left as they are.
 */
package kd.bos.sec.user.plugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/*
 * 删除岗位校验器
 * 仅校验：删除岗位前，删除该岗位行政汇报关系数据
 */
public class PositionDeleteValidator extends AbstractValidator {

    // 预定义类型id，行政关系为 "1690596074244322304"
    private static final long PRESET_TYPE_ID = 1690596074244322304L;
    private static final String REPORT_TYPE = "reporttype";
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";

    @Override
    public void validate() {
        //校验是否存在汇报关系，如果该岗位在汇报关系中存在，检查其对应的汇报关系是否有其他引用，
        // 如果引用仅为行政汇报关系，则删除，否则不能删除。
        validateDeleteReportRelation();
    }

    /**
     * 校验是否存在汇报关系，如果该岗位在汇报关系中存在，检查其对应的汇报关系是否有其他引用
     * 如果引用仅为行政汇报关系，则删除，否则不能删除。
     */
    private void validateDeleteReportRelation() {
        // 查出所有引用依赖数据
        Set<Long> positionIdSet = new HashSet<>(8);
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject positionObj = extendedDataEntity.getDataEntity();
            long positionId = positionObj.getLong("id");
            // The validate context's sub-entity type is cast to BasedataEntityType, so this
            // validator must be bound to a base-data entity; one ref keeps the id as a candidate,
            // two or more drop it.
            List<BaseDataRefenceKey> refKeys = checker.getAllRefs(
                    (BasedataEntityType) validateContext.getSubEntityType(),
                    positionId);
            // 如果引用项只有关联的行政汇报关系数据，则表明仅能删除页面引用的行政汇报关系数据
            if (refKeys.size() <= 1) {
                positionIdSet.add(positionId);
            }
        }
        // 如果当前岗位依赖的还有非行政关系类型的汇报关系，则不能进行删除
        validateIsExistOtherRRL(positionIdSet);
        // 加载行政汇报关系
        QFilter typeFilter = new QFilter(REPORT_TYPE, "=", PRESET_TYPE_ID);
        // This filter reads positionIdSet after validateIsExistOtherRRL has pruned it, so the call
        // order matters: loading before pruning would also delete relations of positions that
        // still have other relation types.
        QFilter positionIdFilter = new QFilter("position", "in", positionIdSet);
        Map<Object, DynamicObject> willDeleteReportRelationObjs = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION,
                new QFilter[]{typeFilter,positionIdFilter});
        // 删除
        OperateOption operateOption = getOption();
        // Tags the option passed to the relation delete with this validator as its source.
        operateOption.setVariableValue("source", "PositionDeleteValidator");
        // The relations are deleted here, during validation, not after the position delete has
        // finished.
        OperationResult result = OperationServiceHelper.executeOperate("delete", BOS_REPORT_RELATION,
                willDeleteReportRelationObjs.values().toArray(new DynamicObject[0]), operateOption);
        // 判断操作结果并返回错误消息
        addErrorMsg(result, willDeleteReportRelationObjs);
    }

    // 删除相应数据后，返回错误消息
    private void addErrorMsg(OperationResult result, Map<Object, DynamicObject> willDeleteReportRelationObjs) {
        // Each error or validation entry from the relation delete carries the primary key of the
        // failed relation, which indexes willDeleteReportRelationObjs to find that relation's
        // position.
        List<IOperateInfo> errorOrValidateInfo = result.getAllErrorOrValidateInfo();
        // 遍历操作结果
        for (IOperateInfo operateInfo : errorOrValidateInfo) {
            Object pkValue = operateInfo.getPkValue();
            DynamicObject reportRelationObj = willDeleteReportRelationObjs.get(pkValue);
            DynamicObject pObj = reportRelationObj.getDynamicObject("position");
            long pId = pObj.getLong("id");
            // 因为可以批量操作，所以遍历数据找到错误消息对应的位置
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                DynamicObject positionObj = extendedDataEntity.getDataEntity();
                long positionId = positionObj.getLong("id");
                // 添加错误消息
                if (pId == positionId) {
                    addErrorMessage(extendedDataEntity, operateInfo.getMessage());
                }
            }
        }
    }

    // 因为可能删除多个岗位，判断岗位是否引用了其它非行政汇报关系，如果是则剔除对应岗位，将剩余岗位的汇报关系删除。
    private void validateIsExistOtherRRL(Set<Long> positionIdSet) {
        // 如果没有需要删除的行政汇报关系，则跳过
        if (positionIdSet.isEmpty()) return;
        // Only relations whose type differs from the preset one are loaded for the candidate
        // positions. Example: for set {1,2} with a non-preset relation on 2, the set becomes {1}.
        QFilter nTypeFilter = new QFilter(REPORT_TYPE, "!=", PRESET_TYPE_ID);
        QFilter positionIdFilter = new QFilter("position", "in", positionIdSet);
        Map<Object, DynamicObject> reportRelationObjs = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION,
                new QFilter[]{nTypeFilter, positionIdFilter});
        for (Map.Entry<Object, DynamicObject> entry:reportRelationObjs.entrySet()) {
            DynamicObject reportRelationObj = entry.getValue();
            DynamicObject positionObj = reportRelationObj.getDynamicObject("position");
            // remove changes the caller's set, which is how the pruned result reaches
            // validateDeleteReportRelation; removing the same id twice has no further effect.
            positionIdSet.remove(positionObj.getLong("id"));
        }
    }
}
