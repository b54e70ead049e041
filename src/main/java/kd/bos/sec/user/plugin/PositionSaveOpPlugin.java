/*
 * Validates and saves positions, and keeps each position's report relation of the preset type in
 * step with its superior position. onPreparePropertys makes the save load the org structure and
 * main-position fields that PositionSaveValidator reads and fills in. Inside the operation
 * transaction, a position is picked when it is new or when its dirty properties name the superior
 * position. Each picked position gets its relation loaded, or a new one built, and that relation
 * is saved through a separate "save" operation. A picked position whose relation is not saved gets
 * an error on this operation's result and is removed from the entities the operation goes on with.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.service.PositionServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** 岗位保存插件
*/
public class PositionSaveOpPlugin extends AbstractOperationServicePlugIn {
    private static final String IS_MAIN_POSITION = "ismainposition";
    //预定义伴生关系类型
    private static final long PRESET_TYPE_ID = 1690596074244322304L;
    private static final String REPORT_TYPE = "reporttype";
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    private static final String BOS_REPORT_TYPE = "bos_reporttype";
    private static final String SUPERIOR_POSITION = "superiorposition";

    /**
     * PositionSaveValidator reads ismainposition and may set orgstructure, so both fields must be
     * loaded here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("orgstructure");
        e.getFieldKeys().add(IS_MAIN_POSITION);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PositionSaveValidator());
    }

    /**
    * 新增岗位或上级岗位发生变化时处理伴生关系，只剔除处理失败的岗位
    */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<DynamicObject> isChangeDynamicObjects = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            //判断是否为新增岗位
            if (!dynamicObject.getDataEntityState().getFromDatabase()) {
                //新增
                isChangeDynamicObjects.add(dynamicObject);
            } else {
                //已存在的岗位
                String dirtyProperties = dynamicObject.getDataEntityState().GetDirtyProperties(false).toString();
                //判断岗位中的上级岗位字段是否改变
                if (dirtyProperties.contains(SUPERIOR_POSITION)) {
                    // The test is a substring match on the text form of the dirty property list,
                    // so any dirty property whose text contains superiorposition counts.
                    isChangeDynamicObjects.add(dynamicObject);
                }
            }
        }
        //判断有没有进行上级岗位的操作，有进行再处理伴生关系
        if (isChangeDynamicObjects.isEmpty()){
            // With nothing picked, no relation is queried and the operation's entities stay as
            // they are.
            return;
        }
        // Example: A is new, B is existing with its superior unchanged, and C changed its superior
        // but its relation save fails. A and B end up in the final entity list, and C is left out
        // with an error.
        List<DynamicObject> successObjs = new ArrayList<>();
        //预定义类型
        QFilter idFilter = new QFilter("id", "=", PRESET_TYPE_ID);
        // The type object is loaded once and shared by every relation created in the loop below.
        DynamicObject reportTypeObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_REPORT_TYPE, new QFilter[]{idFilter});
        // Only relations of the preset type are matched. The filter is reused for every position.
        QFilter reportTypeListFilter = new QFilter(REPORT_TYPE, "=", PRESET_TYPE_ID);
        //循环处理
        for (DynamicObject dynamicObject : isChangeDynamicObjects) {
            //按岗位过滤
            QFilter positionFilter = new QFilter("position", "=", dynamicObject.getLong("id"));
            // 如果是新增保存，一定为空
            // 如果是修改，获取到伴生关系
            DynamicObject existReportRelationObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_REPORT_RELATION, new QFilter[]{reportTypeListFilter, positionFilter});
            // An existing relation is updated in place, so each position keeps one relation of
            // this type.
            if (existReportRelationObj != null) {
                saveReportRelation(dynamicObject, existReportRelationObj, successObjs);
            } else {
                //新增
                DynamicObject reportRelationObj = BusinessDataServiceHelper.newDynamicObject(BOS_REPORT_RELATION);
                reportRelationObj.set(REPORT_TYPE, reportTypeObj);
                // The relation points at the position object being saved, not at a reloaded copy.
                reportRelationObj.set("position", dynamicObject);
                saveReportRelation(dynamicObject, reportRelationObj, successObjs);
            }
        }
        // Positions that needed no relation work and those whose relation was saved stay in the
        // operation. Failed ones carry an error from addOperationResult instead.
        e.setDataEntities(Arrays.stream(dynamicObjects).filter(o -> !isChangeDynamicObjects.contains(o) || successObjs.contains(o))
                .toArray(DynamicObject[]::new));
    }

    /**
    * @Description 从岗位获取到上级岗位，将上级岗位作为伴生关系的上级岗位并保存伴生关系
    */
    private void saveReportRelation(DynamicObject dynamicObject, DynamicObject reportRelationObj, List<DynamicObject> successObjs) {
        //岗位的上级岗位
        DynamicObject sPositionObj = dynamicObject.getDynamicObject(SUPERIOR_POSITION);
        PositionServiceHelper positionServiceHelper = new PositionServiceHelper();
        // An empty superior position is accepted only when the preset type has no root yet, or
        // when this position's relation is that root. Otherwise the relation is not saved and the
        // position is not added to the success list.
        if (sPositionObj != null) {
            reportRelationObj.set(SUPERIOR_POSITION, sPositionObj);
        } else if (positionServiceHelper.isHasRoot(PRESET_TYPE_ID)
                && !String.valueOf(reportRelationObj.getPkValue()).equals(positionServiceHelper.getRootId())) {
            // The relation is left unsaved, and the position is not added to successObjs, so it is
            // removed from the operation.
            String msg = ResManager.loadKDString("请填写“上级岗位”。", "PositionSaveOpPlugin_0", "bos-sec-user", new Object[0]);
            addOperationResult(msg, dynamicObject);
            return;
        }
        // The relation save runs as its own operation with this plugin's operate option.
        OperationResult result = OperationServiceHelper.executeOperate("save", BOS_REPORT_RELATION, new DynamicObject[]{reportRelationObj}, this.operateOption);
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            // Only the first error or validation message is copied onto the position.
            String msg = result.getAllErrorOrValidateInfo().get(0).getMessage();
            addOperationResult(msg, dynamicObject);
        } else {
            // The position is kept by the filter in beginOperationTransaction, which tests
            // membership with contains.
            successObjs.add(dynamicObject);
        }
    }

    private void addOperationResult(String message, DynamicObject positionObj) {
        // The error has an empty code and Error level, and is keyed by the position's primary key
        // so it is tied to that row.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, positionObj.getPkValue());
        operateErrorInfo.setMessage(message);
        operationResult.addErrorInfo(operateErrorInfo);
    }
}
