// Stand-in for the host's OrgTreeUtils: finds, focuses and clicks nodes of a list's lazy org tree; rebuilds its root.
package kd.bos.org.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgTreeUtils {
    private static final String ROW_CLICK_CACHE = "orgtree_rowclick_nofocus";

    /** Finds the node (by id, else the first org whose name holds the text) in the tree, loading the path to it, and focuses it. */
    public static void searchFromLazyOrgTree(OrgTreeSearchParam param) {
        ListView view = param.getView();
        String nodeId = param.getText();
        if (!param.isSearchById() && view.findNode(nodeId) == null) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                new QFilter("name", "like", "%" + param.getText() + "%").toArray());
            nodeId = org == null ? null : org.getString("id");
        }
        TreeNode node = nodeId == null ? null : find(view, nodeId);
        if (node == null) {
            return;
        }
        view.getTreeView().focusNode(node);
        if (param.isClickNode()) {
            view.clickTreeNode(node.getParentid(), node.getId());
        }
    }

    private static TreeNode find(ListView view, String nodeId) {
        TreeNode node = view.findNode(nodeId);
        if (node != null || !nodeId.matches("\\d+")) {
            return node;
        }
        List<Long> path = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, List.of(Long.parseLong(nodeId)), true);
        if (path.isEmpty()) {
            return null;
        }
        DynamicObject structure = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg_structure",
            new QFilter("org", "=", Long.parseLong(nodeId)).and("view", "=", 1L).toArray());
        String parentId = structure == null || structure.getDynamicObject("parent") == null ? null : structure.getString("parent.id");
        if (parentId == null || find(view, parentId) == null) {
            return null;
        }
        view.loadChildren(parentId);
        return view.findNode(nodeId);
    }

    /** Whether the tree focus follows a clicked list row. */
    public static boolean focusTreeNodeAfterListRowClick(ListRowClickEvent evt, IPageCache pageCache) {
        return !"true".equals(pageCache.get(ROW_CLICK_CACHE));
    }

    public static void removeListRowClickCache(IPageCache pageCache) {
        pageCache.remove(ROW_CLICK_CACHE);
    }

    /** Focuses the org the list was opened on (page cache initOrgId), if any. */
    public static void focusInitOrgTreeNode(ListView view, String viewNumber) {
        String initOrgId = view.getPageCache().get("initOrgId");
        if (initOrgId != null && !initOrgId.isEmpty()) {
            OrgTreeSearchParam param = new OrgTreeSearchParam(initOrgId, view, viewNumber);
            param.setSearchById(true);
            searchFromLazyOrgTree(param);
        }
    }

    /** Rebuilds the tree from the param's root (as ticking "show all orgs" does) and clicks the root. */
    public static void fireClickShowAllOrgCheckBox(ListView view, OrgTreeParam param) {
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (root == null) {
            return;
        }
        view.getTreeModel().setRoot(root);
        view.loadChildren(root.getId());
        view.clickTreeNode("", root.getId());
    }
}
