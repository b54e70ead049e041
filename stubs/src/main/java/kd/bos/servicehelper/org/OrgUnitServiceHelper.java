// Stand-in for the host's OrgUnitServiceHelper: the admin org tree (view 1) read from bos_adminorg_structure
// (org, parent), root org 100000, name separator "_".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation();
    }

    public static long getRootOrgId() {
        return 100000L;
    }

    /** Org id to parent org id (0 for the root) of the admin view. */
    private static Map<Long, Long> parents() {
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadList("bos_adminorg_structure",
            new QFilter("view", "=", 1L).toArray(), "longnumber")) {
            parents.put(row.getLong("org.id"), row.getLong("parent.id"));
        }
        return parents;
    }

    private static TreeNode node(long parentId, long orgId, Map<Long, Long> parents) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return new TreeNode(parentId == 0 ? "" : String.valueOf(parentId), String.valueOf(orgId),
            org == null ? String.valueOf(orgId) : org.getString("name"), parents.containsValue(orgId));
    }

    private static boolean inRange(long orgId, List<Long> range, Map<Long, Long> parents) {
        if (range == null || range.contains(orgId)) {
            return true;
        }
        for (Map.Entry<Long, Long> entry : parents.entrySet()) {
            if (entry.getValue() == orgId && inRange(entry.getKey(), range, parents)) {
                return true;
            }
        }
        return false;
    }

    /** The node of the param's org (0 = the root org); when the root is built in a range that lacks the org, the node of
     * the one topmost range org below it (null when there are none or several). */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        long orgId = param.getId() == 0 ? getRootOrgId() : param.getId();
        Map<Long, Long> parents = parents();
        List<Long> range = param.getOrgRangeList();
        if (param.isBuildRootNodeInRange() && range != null && !range.contains(orgId)) {
            long asked = orgId;
            List<Long> tops = range.stream().filter(id -> hasAncestorIn(id, List.of(asked), parents)
                && !hasAncestorIn(id, range, parents)).distinct().collect(Collectors.toList());
            orgId = tops.size() == 1 ? tops.get(0) : 0L;
        }
        if (!parents.containsKey(orgId)) {
            return null;
        }
        return node(parents.get(orgId), orgId, parents);
    }

    /** The child org nodes of the param's org that are in the range or lead to it; for id 0 the topmost orgs of the range. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        Map<Long, Long> parents = parents();
        List<Long> range = param.getOrgRangeList();
        List<TreeNode> children = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : parents.entrySet()) {
            long orgId = entry.getKey();
            boolean child = param.getId() == 0 ? range != null && range.contains(orgId) && !hasAncestorIn(orgId, range, parents)
                : entry.getValue() == param.getId() && inRange(orgId, range, parents);
            if (child) {
                children.add(node(param.getId(), orgId, parents));
            }
        }
        return children;
    }

    private static boolean hasAncestorIn(long orgId, List<Long> range, Map<Long, Long> parents) {
        for (Long parent = parents.get(orgId); parent != null && parent != 0; parent = parents.get(parent)) {
            if (range.contains(parent)) {
                return true;
            }
        }
        return false;
    }

    /** Every org below the given ones, with them when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> parentIds, boolean includeSelf) {
        // viewId is ignored in this stub: only the admin view (1) is read, unlike the platform,
        // which reads the view it is given.
        Map<Long, Long> parents = parents();
        List<Long> result = new ArrayList<>();
        for (Long orgId : parents.keySet()) {
            for (Long parent = includeSelf ? orgId : parents.get(orgId); parent != null && parent != 0; parent = parents.get(parent)) {
                if (parentIds.contains(parent)) {
                    result.add(orgId);
                    break;
                }
            }
        }
        return result;
    }

    /** The separators of org names. */
    public static class OrgSeparation {
        public String getFullNameSep() {
            return "_";
        }
    }
}
