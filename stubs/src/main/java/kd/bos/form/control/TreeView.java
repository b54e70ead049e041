// Stand-in for the host's TreeView: the tree of a tree list; its nodes live in the list's tree model, the focus here.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.list.ListView;

public class TreeView extends Control {
    private Map<String, Object> focus;

    private ListView list() {
        return (ListView) view;
    }

    public void focusNode(TreeNode node) {
        focus = node == null ? null : focus(node.getParentid(), node.getId(), node.getText());
    }

    /** Focuses the node and fires the node click of the tree list (plug-ins' treeNodeClick, then the list reloads). */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = list().findNode(nodeId);
        focus = focus(parentId, nodeId, node == null ? null : node.getText());
        list().nodeClicked(parentId, nodeId);
    }

    public void queryTreeNodeChildren(String parentId, String nodeId) {
        list().loadChildren(nodeId);
    }

    public void expand(String nodeId) {
        list().loadChildren(nodeId);
    }

    public void deleteAllNodes() {
        focus = null;
    }

    /** The nodes are those of the tree model; nothing to send to a client here. */
    public void addNode(TreeNode node) {
    }

    public TreeState getTreeState() {
        return new TreeState(focus);
    }

    private static Map<String, Object> focus(String parentId, String id, String text) {
        Map<String, Object> node = new HashMap<>();
        node.put("parentid", parentId);
        node.put("id", id);
        node.put("text", text);
        return node;
    }

    public static class TreeState {
        private final Map<String, Object> focusNode;

        TreeState(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }
    }
}
