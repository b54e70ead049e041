/*
 * Checks a batch of reporting relations before deletion, running three passes over every entity:
 * relations of the preset report type are refused unless a source is set, relations whose position
 * or superior lies outside an admin user's administrative org range get a fatal error, and
 * positions that still have subordinates in their report type are refused. Messages from all
 * passes add up on the entities. The subordinate check loads each distinct report type's nodes
 * from PositionServiceHelper once and reuses them for the whole batch.
 */
package kd.bos.sec.user.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.service.PositionServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 删除汇报关系校验。
 */
public class RepRelDeleteValidator extends AbstractValidator {

    private static final String SUPERIOR_POSITION = "superiorposition";
    private static final String REPORT_TYPE = "reporttype";
    private static final long PRESET_TYPE_ID = 1690596074244322304L; // 预置的“行政”汇报类型 id

    /**
     * Stays null unless RepRelDeleteOpPlugin sets it from the operation's source variable.
     */
    private String source = null;
    public void setSource(String source) {
        this.source = source;
    }
    public String getSource() {
        return this.source;
    }

    /**
     * Every pass runs even when an earlier one has already flagged an entity.
     */
    @Override
    public void validate() {
        //校验是否删除的是预置汇报类型下的汇报关系
        validateIsPositionDelete();
        //校验当前用户是否在用户的行政组织管控范围内
        validateIsInAdminOrgCharge();
        //校验是否存在下级岗位
        validateIsExistSubordinatePositions();
    }

    /*
       校验是否删除的是预置汇报类型下的汇报关系
   */
    private void validateIsPositionDelete() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject relationObj = extendedDataEntity.getDataEntity();
            DynamicObject reportTypeObj = relationObj.getDynamicObject(REPORT_TYPE);
            if (reportTypeObj == null) {
                continue;
            }
            // The block applies only when no source is given.
            if (this.getSource() == null &&
                    PRESET_TYPE_ID == reportTypeObj.getLong("id")) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("不允许在汇报关系中删除“行政”下的汇报关系。", "RepRelDeleteValidator_2", "bos-sec-user", new Object[0]));
            }
        }
    }

    /*
        校验当前用户是否在用户的行政组织管控范围内
    */
    private void validateIsInAdminOrgCharge() {
        // The org-range check applies only to admin users; others leave this pass at once.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (!isAdmin) {
            return;
        }
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAdminChargeOrgWithParaMap(RequestContext.get().getCurrUserId(),
                "01", false, null);
        // An admin with rights on all orgs needs no per-entity check.
        if (permOrgResult.hasAllOrgPerm()) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject relationObj = extendedDataEntity.getDataEntity();
            DynamicObject supPositionObj = relationObj.getDynamicObject(SUPERIOR_POSITION);
            DynamicObject supDptObj = null;
            if (supPositionObj != null) {
                supDptObj = supPositionObj.getDynamicObject("dpt");
            }
            // 0 stands for no superior or a superior without a department, in which case only the
            // position's department is checked.
            long supDptId = 0L;
            if (supDptObj != null) {
                supDptId = supDptObj.getLong("id");
            }
            DynamicObject positionObj = relationObj.getDynamicObject("position");
            DynamicObject dptObj = positionObj.getDynamicObject("dpt");
            long dptId = dptObj.getLong("id"); //变更的岗位所属组织信息
            // The position's department is checked first, and the superior is reported only when
            // that passes, so each entity gets at most one message here.
            if (!permOrgResult.getHasPermOrgs().contains(dptId)) {
                errorMsg(extendedDataEntity, positionObj);
            } else if (supDptId != 0L && !permOrgResult.getHasPermOrgs().contains(supDptId)) {
                errorMsg(extendedDataEntity, supPositionObj);
            }
        }
    }

    private void errorMsg(ExtendedDataEntity extendedDataEntity, DynamicObject positionObj) {
        // The message names the position by its number.
        this.addFatalErrorMessage(extendedDataEntity,
                String.format(ResManager.loadKDString("岗位%1$s不在管理员的行政组织管辖范围内。", "RepRelDeleteValidator_1", "bos-sec-user", new Object[0]), positionObj.getString("number")));
    }

    /*
        校验是否存在下级岗位
     */
    private void validateIsExistSubordinatePositions() {
        PositionServiceHelper positionServiceHelper = new PositionServiceHelper();
        // Keyed by report type id, so getAllNodes runs once per distinct type in the batch.
        Map<Long, List<TreeNode>> typeNodesMap = new HashMap<>(8);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject relationObj = extendedDataEntity.getDataEntity();
            DynamicObject reportTypeObj = relationObj.getDynamicObject(REPORT_TYPE);
            if (reportTypeObj == null) {
                continue;
            }
            long typeId = reportTypeObj.getLong("id");
            typeNodesMap.computeIfAbsent(typeId, k -> {
                return positionServiceHelper.getAllNodes(typeId);
            });
        }
        validateIsExistSubordinatePositions(typeNodesMap);
    }

    private void validateIsExistSubordinatePositions(Map<Long, List<TreeNode>> typeNodesMap) {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject relationObj = extendedDataEntity.getDataEntity();
            DynamicObject reportTypeObj = relationObj.getDynamicObject(REPORT_TYPE);
            DynamicObject positionObj = relationObj.getDynamicObject("position");
            if (reportTypeObj == null) {
                continue;
            }
            long typeId = reportTypeObj.getLong("id");
            // The id is taken as a string to compare with the tree nodes' parent ids.
            String positionId = positionObj.getString("id");
            List<TreeNode> treeNodeList = typeNodesMap.get(typeId);
            if (CollectionUtils.isEmpty(treeNodeList)) {
                continue;
            }
            //判断该岗位是否存在下属岗位
            for (TreeNode treeNode : treeNodeList) {
                // Any node whose parent is this position means it still has a subordinate.
                if (treeNode.getParentid().equals(positionId)) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("该岗位存在下级岗位，不允许删除。", "RepRelDeleteValidator_0", "bos-sec-user", new Object[0]));
                    // One subordinate is enough, so the scan stops after one message per entity.
                    break;
                }
            }
        }
    }
}
