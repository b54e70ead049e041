/*
 * Builds a position tree from the bos_reportrelation entity and finds the root relation of a
 * report type. getAllNodes reads the cached relations for one or more report types and turns each
 * one into a TreeNode for its position under its superior position. isHasRoot looks for relations
 * whose superior position id is 0 and stores one key in rootId, which getRootId then returns.
 * isHasRoot must therefore run first, on the same instance.
 */
package kd.bos.sec.user.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PositionServiceHelper {
    private static final String REPORT_TYPE_ID = "reporttype.id";
    private static final String POSITION_ID = "position.id";
    private static final String SUPERIOR_POSITION_ID = "superiorposition.id";
    private static final String POSITION_NAME = "position.name";
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    /**
     * Only isHasRoot sets this, and it does not clear it when it returns false, so a later failed
     * lookup leaves the previous root key in place.
     */
    private String rootId = null;

    public List<TreeNode> getAllNodes(long typeId) {
        List<Long> typeIds = new ArrayList<>(1);
        typeIds.add(typeId);
        return getAllNodes(typeIds);
    }

    /**
     * With no matching relation the list comes back empty; otherwise it holds one node per cached
     * relation, in map iteration order.
     */
    public List<TreeNode> getAllNodes(List<Long> typeIds) {
        List<TreeNode> allNodes = new ArrayList<>(16);
        String selectProperties = "position,superiorposition";
        QFilter typeFilter = new QFilter(REPORT_TYPE_ID, "in", typeIds);
        Map<Object, DynamicObject> relationMap = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION, selectProperties, new QFilter[]{typeFilter});
        if (CollectionUtils.isEmpty(relationMap)) {
            return allNodes;
        }
        Collection<DynamicObject> values = relationMap.values();
        values.forEach(e -> allNodes.add(createTreeNode(e.getString(POSITION_ID), e.getString(SUPERIOR_POSITION_ID),
                e.getString(POSITION_NAME))));
        return allNodes;
    }

    /**
     * The superior id goes to TreeNode before the position id, which is the reverse of this
     * method's parameter order.
     */
    private TreeNode createTreeNode(String positionID, String supId, String text) {
        return new TreeNode(supId, positionID, text);
    }


    public boolean isHasRoot(long reportTypeId) {
        QFilter typeFilter = new QFilter(REPORT_TYPE_ID, "=", reportTypeId);
        // A relation whose superior position id is 0 has no superior, so it counts as a root.
        QFilter SPFilter = new QFilter(SUPERIOR_POSITION_ID, "=", 0L);
        Map<Object, DynamicObject> relationMap = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION, "id",
                new QFilter[]{typeFilter, SPFilter});
        if (relationMap.isEmpty()) {
            return false;
        }
        // With several roots, the loop leaves rootId holding the key of the last entry iterated.
        for (Map.Entry<Object, DynamicObject> entry : relationMap.entrySet()) {
            rootId = entry.getKey().toString();
        }
        return true;
    }

    public String getRootId() {
        return rootId;
    }
}
