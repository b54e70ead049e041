/*
 * Drives a left-tree, right-list page for reporting relations. A combo selects the report type.
 * The left tree shows that type's positions as subtrees under an "All" root whose id is the type
 * id, and the list is filtered by whichever node is focused. Tree nodes come from
 * PositionServiceHelper.getAllNodes and are stitched into subtrees by refreshTypeNodeChildren;
 * refreshNode also caches them in the page cache as JSON keyed by type id, which listRowClick
 * later reads to find a row's position in the tree. Toolbar buttons and callbacks add, edit and
 * delete report types, reload the combo through initializeCmbStandardList, and create relations
 * for positions picked from a position list, with permission checks guarding type maintenance, the
 * relation chart and hyperlink edits.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.service.PositionServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * <p description="汇报关系列表界面">
 * 汇报关系列表界面，以左树右单据列表的形式展示汇报关系，左树为当前汇报类型下的岗位树，且支持查看下级。
 * </p>
 */
public class ReportRelationListPlugin extends StandardTreeListPlugin {
    /**
     * Logger used for a debug trace of the tree root and info traces before the combo reload, the
     * relation save and the type delete.
     */
    private static final Log log = LogFactory.getLog(ReportRelationListPlugin.class);

    /**
     * Custom parameter key set to true on the position selection list that showPositionF7 opens.
     */
    private static final String PARAM_IS_ORG_BASE_ADMIN = "isOrgBaseAdmin";

    /**
     * Set by filterContainerSearchClick and read by buildTreeListFilter, which skips its tree
     * filter once and then clears the flag.
     */
    private boolean isFilterContainerSearchClick;

    /**
     * 当前实体中汇报类型的字段
     */
    private static final String REPORT_TYPE = "reporttype";

    /**
     * 汇报类型基础资料
     */
    private static final String BOS_REPORT_TYPE = "bos_reporttype";

    /**
     * 汇报类型基础资料下的“新增”权限
     */
    private static final String NEW_PERM = "47156aff000000ac";

    /**
     * 汇报类型基础资料下的“编辑”权限
     */
    private static final String EDIT_PERM = "4715a0df000000ac";

    /**
     * 汇报类型基础资料下的“删除”权限
     */
    private static final String DELETE_PERM = "4715e1f1000000ac";

    /**
     * Keys of the left-tree toolbar buttons dispatched in treeToolbarClick, each gated by its own
     * report-type permission item.
     */
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";

    /**
     * 预置汇报类型ID
     */
    private static final long PRESET_TYPE_ID = 1690596074244322304L;

    /**
     * 汇报关系实体
     */
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";

    /**
     * Form id of the position relation chart. It is opened in a new main tab and is also the
     * entity checked for the query permission before opening.
     */
    private static final String BOS_POST_RELATIONS_CHART = "bos_postrelationschart";

    /**
     * Operation key intercepted in beforeDoOperation to open the relation chart.
     */
    private static final String REPORT_RELATION_CHART = "reportrelationchart";

    /**
     * 基础资料下的“查询”权限
     */
    private static final String QUERY_PERM = "47150e89000000ac";

    /**
     * 当前实体中上级岗位的字段
     */
    private static final String SUPERIOR_POSITION = "superiorposition";

    /**
     * 汇报类型下拉列表
     */
    private static final String CMBSTANDARDLST = "cmbstandardlst";

    /**
     * 当前实体中岗位的字段
     */
    private static final String POSITION_ID = "position.id";

    /**
     * 岗位实体
     */
    private static final String BOS_POSITION = "bos_position";

    @Override
    public void initialize() {
        super.initialize();
        ((TreeListModel) this.getTreeModel()).setGobackToRoot(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds a click listener for the btnok item on top of the listeners the base plugin
        // registers.
        addItemClickListeners("btnok");
    }

    /**
     * 初始化树节点
     */
    public void initializeTree(EventObject e) {
        // 初始化树节点（根节点）
        TreeNode root = new TreeNode("", String.valueOf(PRESET_TYPE_ID),
                ResManager.loadKDString("全部", "ReportRelationListPlugin_0", "bos-sec-user"));
        // The root starts with an empty child list. Its id is the preset type id, the same value
        // the combo holds for that type, which is how refreshNode and buildTreeListFilter
        // recognise the "All" node.
        root.setChildren(new ArrayList<>());
        root.setIsOpened(true);

        // 根节点加入树模型
        this.getTreeModel().setRoot(root);
        // With the root as the current node, the first list load reaches buildTreeListFilter with
        // the type id and gets only the report-type filter.
        this.treeListView.getTreeModel().setCurrentNodeId(root.getId());
        log.debug("左树根节点ID为：" + root.getId());
    }

    /**
     * 树节点懒加载
     */
    public void refreshNode(RefreshNodeEvent e) {
        // The combo value is the selected type id as text and must parse as a long. Subtrees are
        // rebuilt from the service on every expand; the cache is only written here, never read.
        long typeId = Long.parseLong(this.getModel().getValue(CMBSTANDARDLST).toString());
        List<TreeNode> treeNodeList = refreshTypeNodeChildren(typeId);

        // 缓存树数据
        String treeNodes = this.getPageCache().get(String.valueOf(typeId));
        // Together the two checks write the cache when it is empty or when it differs from the
        // freshly built JSON, so it always ends up holding the latest tree for this type, which
        // listRowClick depends on.
        if (Objects.isNull(treeNodes)) {
            this.getPageCache().put(String.valueOf(typeId), SerializationUtils.toJsonString(treeNodeList));
        }
        // 树数据已有，且和数据库数据不同时，更新缓存
        if (Objects.nonNull(treeNodes) && !SerializationUtils.toJsonString(treeNodeList).equals(treeNodes)) {
            this.getPageCache().put(String.valueOf(typeId), SerializationUtils.toJsonString(treeNodeList));
        }
        // The root "全部" node has the type id as its id. Expanding it returns the top-level
        // subtrees, and any other node returns its own children.
        if (e.getNodeId().equals(this.getModel().getValue(CMBSTANDARDLST))) {
            e.setChildNodes(treeNodeList);
            return;
        }
        // 懒加载：下层树节点
        String currentNodeId = e.getNodeId().toString();
        // Each top-level subtree is searched with getTreeNode, and the children of a matching node
        // become the result. A node found in no subtree gets an empty child list.
        List<TreeNode> childrenNodeList = new ArrayList<>(8);
        for (TreeNode treeNode : treeNodeList) {
            if (treeNode.getTreeNode(currentNodeId) != null) {
                childrenNodeList = treeNode.getTreeNode(currentNodeId).getChildren();
            }
        }
        e.setChildNodes(childrenNodeList);
    }

    /**
     * 根据类型节点id生成该类型下的所有子树
     *
     * @param id 类型节点id
     * @return 以类型节点为第一层的子层树节点，不包含根节点
     */
    private List<TreeNode> refreshTypeNodeChildren(long id) {
        // Only subtree roots go into the result; every other node is reachable through its
        // ancestors' child lists.
        List<TreeNode> result = new ArrayList<>(8);
        PositionServiceHelper positionServiceHelper = new PositionServiceHelper();
        // getAllNodes gives a flat list for the type. getIntegrityNode links children to parents
        // on these same objects, so the loop turns the flat list into the returned subtrees.
        List<TreeNode> allNodes = positionServiceHelper.getAllNodes(id);
        for (TreeNode node : allNodes) {
            // 修复子树
            TreeNode root = getIntegrityNode(allNodes, node);
            // 填充parent为type，根节点无parent
            if (root.getParentid().isEmpty()) {
                // Pointing a subtree root at the type id makes it a child of the "All" node.
                // Because the parent id is then no longer empty, later getIntegrityNode calls that
                // reach this root stop at it, since no position has the type id.
                root.setParentid(String.valueOf(id));
            }
            // Example: nodes A (no parent), B (parent A) and C (parent B) all resolve to A. A is
            // added on the first pass and skipped on the passes for B and C, so the result is [A]
            // with B under A and C under B.
            if (root.isCheckable()) {
                continue;
            }
            // checkable 用作子树已加入结果的标记
            result.add(root);
            root.setCheckable(true);
        }
        return result;
    }

    /**
     * 将节点挂到其父节点下，并返回其所在子树的根节点
     */
    private TreeNode getIntegrityNode(List<TreeNode> nodes, TreeNode node) {
        // The node itself is returned when it has no parent id, or when no node in the list
        // carries its parent id. A node whose parent is missing is therefore treated as the root
        // of its own subtree.
        String pid = node.getParentid();
        if (StringUtils.isEmpty(pid)) {
            return node;
        }
        for (TreeNode parent : nodes) {
            if (pid.equals(parent.getId())) {
                // isExpend marks a node already attached to its parent, so climbing again from a
                // later descendant does not add it to the parent a second time.
                if (!node.isExpend()) {
                    parent.addChild(node);
                    node.setExpend(true);
                }
                // Each recursive call climbs one level; the node where climbing stops is the
                // subtree root handed back to the caller.
                node = getIntegrityNode(nodes, parent);
            }
        }
        return node;
    }

    /**
     * 构建树模型过滤相应的数据
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        // Cancels the default tree filter and adds the report-type and position filters here.
        // The reload right after a filter-container search adds no tree filter; the flag is then
        // reset, so later tree clicks filter the list again.
        evt.setCancel(true);
        if (isFilterContainerSearchClick) {
            isFilterContainerSearchClick = false;
            return;
        }
        // 列表过滤：同一汇报类型
        QFilter reportTypeListFilter = new QFilter(REPORT_TYPE, "=",
                Long.parseLong(this.getModel().getValue(CMBSTANDARDLST).toString()));
        // The node id is parsed before the root check. The root's id is the type id, so it parses
        // too.
        String nodeId = evt.getNodeId().toString();
        long positionId = Long.parseLong(nodeId);
        String typeId = this.getModel().getValue(CMBSTANDARDLST).toString();
        // 点击类型根节点时，显示全部
        if (nodeId.equals(typeId)) {
            evt.addQFilter(reportTypeListFilter);
            return;
        }

        // 勾选包含下级时，列表过滤：岗位或其所有下级岗位
        if (Boolean.parseBoolean(this.getModel().getValue("chkincludechild").toString())) {
            // With include-subordinates checked, the list shows records whose position is the
            // focused position or any position below it in this type's tree. Matching on the
            // superior position is not used in this branch.
            QFilter positionTreeListFilter = getIncludeChildFilter(positionId, Long.parseLong(typeId), nodeId);
            evt.addQFilter(reportTypeListFilter.and(positionTreeListFilter));
            return;
        }
        // Without the checkbox, the list shows records where the focused position is either the
        // position or the superior. That is its own relation plus those of its direct
        // subordinates.
        QFilter positionTreeListFilter = null;
        QFilter sPositionTreeListFilter = null;
        // 列表过滤：岗位本身或上级岗位为该岗位的记录
        if (positionId != 0) {
            positionTreeListFilter = new QFilter(POSITION_ID, "=", positionId);
            sPositionTreeListFilter = new QFilter(SUPERIOR_POSITION, "=", positionId);
        }
        if (positionTreeListFilter != null) {
            evt.addQFilter(positionTreeListFilter.or(sPositionTreeListFilter).and(reportTypeListFilter));
        } else {
            // 根节点时，为同一汇报类型
            evt.addQFilter(reportTypeListFilter);
        }
    }

    /**
     * @param positionId 岗位ID
     * @param typeId     汇报类型ID
     * @param nodeId     左树节点ID
     * @return 岗位及其下级岗位的过滤条件
     */
    private QFilter getIncludeChildFilter(long positionId, long typeId, String nodeId) {
        // The focused position comes first, followed by its subordinates in depth-first order.
        // Example: node 5 with children 7 and 9 (7 listed first), where 7 has child 11, gives [5,
        // 7, 11, 9] and the filter position.id in (5, 7, 11, 9).
        List<Long> positionIds = new ArrayList<>(8);
        // 加入当前岗位
        positionIds.add(positionId);

        // 找其下级岗位：通过树节点的父节点ID确定
        PositionServiceHelper positionServiceHelper = new PositionServiceHelper();
        // Subordinates are found by matching parent ids in the flat list returned by the service;
        // the page cache is not consulted.
        List<TreeNode> allNodes = positionServiceHelper.getAllNodes(typeId);
        getAllSubordinatePositions(allNodes, nodeId, positionIds);
        return new QFilter(POSITION_ID, "in", positionIds);
    }

    /**
     * 递归遍历获取树的所有下级岗位
     *
     * @param treeNodeList 所有树节点
     * @param nodeId       树节点ID
     * @param positionIds  待返回的下级岗位ID
     */
    private void getAllSubordinatePositions(List<TreeNode> treeNodeList, String nodeId, List<Long> positionIds) {
        // Each call scans the whole list for nodes whose parent id equals nodeId and recurses from
        // every match, so the list is scanned once per visited node.
        for (TreeNode treeNode : treeNodeList) {
            if (treeNode.getParentid().equals(nodeId)) {
                positionIds.add(Long.parseLong(treeNode.getId()));
                getAllSubordinatePositions(treeNodeList, treeNode.getId(), positionIds);
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The flag tells the next buildTreeListFilter call to add no tree filter, so a
        // filter-container search is not narrowed by the focused tree node.
        this.isFilterContainerSearchClick = true;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
        // In lookup mode only the base filters apply. Otherwise the list is limited to the
        // selected report type, and nothing is added while the combo is empty.
        boolean lookUp = parameter.isLookUp();
        if (lookUp) {
            return;
        }
        Object reportType = this.getModel().getValue(CMBSTANDARDLST);
        if (ObjectUtils.isEmpty(reportType)) {
            return;
        }
        QFilter qFilter = new QFilter(REPORT_TYPE, "=", Long.parseLong(reportType.toString()));
        e.addCustomQFilter(qFilter);
    }

    /**
     * 展开树形
     */
    public void expendTreeNode(TreeNodeEvent e) {
        this.treeListView.getTreeView().expand(e.getNodeId().toString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (CMBSTANDARDLST.equals(propertyName)) {
            // Changing the report type clears the tree view and builds a new root whose id is the
            // new type id. Its subtrees are loaded immediately here rather than on expand.
            this.treeListView.getTreeView().deleteAllNodes();
            long typeId = Long.parseLong(this.getModel().getValue(CMBSTANDARDLST).toString());
            // 除预置数据外，其他数据可执行新增和删除操作
            this.getView().setVisible(typeId != PRESET_TYPE_ID, "tblnew", "tbldel");
            TreeNode root = new TreeNode("", String.valueOf(typeId),
                    ResManager.loadKDString("全部", "ReportRelationListPlugin_0", "bos-sec-user"));
            List<TreeNode> treeNodeList = refreshTypeNodeChildren(typeId);
            root.setChildren(treeNodeList);
            String rootId = root.getId();
            root.setIsOpened(true);
            this.treeListView.getTreeModel().setRoot(root);
            // The new root becomes the model's current node and the only node added to the view,
            // and refreshTreeView then redraws the tree.
            this.treeListView.getTreeModel().setCurrentNodeId(rootId);
            this.treeListView.getTreeView().addNode(root);
            this.treeListView.refreshTreeView();
        } else {
            // 显示加载动画
            BaseMessageUtils.showLoading(getView(), () -> {
                // “包含下级”选项内容改变
                if ("chkincludechild".equals(propertyName)) {
                    // Re-clicking the focused node with its own parent id reruns
                    // buildTreeListFilter, which now reads the new checkbox value. Nothing happens
                    // when no node is focused. Other property changes still run through the
                    // loading wrapper but do nothing inside it.
                    TreeView tv = this.treeListView.getTreeView();
                    Map<String, Object> focusMap = tv.getTreeState().getFocusNode();
                    if (focusMap != null) {
                        tv.treeNodeClick(String.valueOf(focusMap.get("parentid")), String.valueOf(focusMap.get("id")));
                    }
                }
            });
        }
    }

    /**
     * 汇报类型只允许有一个根岗位
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only the tblnew item is checked. Adding is refused when two things hold together: the
        // type already has a root position, and no position is focused (either no focus or the
        // "All" node). With a position focused, addPosition places the new relations under it.
        if ("tblnew".equals(evt.getItemKey())) {
            // 检查当前汇报类型下是否有根岗位
            Object typeId = this.getModel().getValue(CMBSTANDARDLST);
            PositionServiceHelper positionServiceHelper = new PositionServiceHelper();
            boolean isExistRootPosition = positionServiceHelper.isHasRoot(Long.parseLong((String) typeId));
            boolean isNotSelectedPosition = false;
            // 获取当前左树焦点节点
            Map<String, Object> focusNode = getFocusNode();
            if (focusNode == null) {
                isNotSelectedPosition = true;
            } else {
                Object nodeId = focusNode.get("id");
                // 焦点节点为树根节点（全部）
                if (nodeId.equals(typeId)) {
                    isNotSelectedPosition = true;
                }
            }
            if (isNotSelectedPosition && isExistRootPosition) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("该汇报类型下已存在根岗位，不允许新增根岗位。", "ReportRelationListPlugin_1", "bos-sec-user"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Both handled operations do their work here, before the operation itself runs. The chart
        // opens only when the current user has the query permission on the chart form; otherwise
        // the operation is cancelled.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("openpositionlist".equals(operateKey)) {
            showPositionF7();
        } else if (REPORT_RELATION_CHART.equals(operateKey)) {
            // 点击岗位关系图时，检查权限：基础资料下的“查询”权限
            if (!hasPermission(QUERY_PERM, BOS_POST_RELATIONS_CHART)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("无“岗位关系图”的“查询”权限，请联系管理员。",
                                "ReportRelationListPlugin_2", "bos-sec-user"));
                args.setCancel(true);
                return;
            }
            showPositionRelChart();
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs eventArgs) {
        // 获取操作结果
        final OperationResult operationResult = eventArgs.getOperationResult();
        // After a delete, focus moves to the parent node. A node with an empty parent id is a
        // top-level position, or no focused node, so the type root is used instead.
        if ("delete".equals(eventArgs.getOperateKey()) && operationResult.isSuccess()) {
            Map<String, Object> focusNode = this.getFocusNode();
            // parentid can be absent from the focus map, so both a null value and a missing focus
            // become an empty string before the fallback to the type root.
            String parentId = focusNode == null || focusNode.get("parentid") == null ? "" : focusNode.get("parentid").toString();
            if (parentId.isEmpty()) {
                parentId = String.valueOf(this.getModel().getValue(CMBSTANDARDLST));
            }
            // Clicking the chosen node with an empty parent id reloads the list through
            // buildTreeListFilter for that node, and the tree view is then redrawn.
            this.treeListView.getTreeView().treeNodeClick("", parentId);
            this.treeListView.refreshTreeView();
        }

    }

    /**
     * 显示汇报类型下的岗位关系图
     */
    private void showPositionRelChart() {
        // The chart receives the type id under reporttype and, when a tree node is focused, that
        // node's id under position.
        Object typeId = this.getModel().getValue(CMBSTANDARDLST);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BOS_POST_RELATIONS_CHART);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam(REPORT_TYPE, typeId);
        Map<String, Object> focusNode = getFocusNode();
        if (focusNode != null) {
            String positionId = focusNode.get("id").toString();
            formShowParameter.setCustomParam("position", positionId);
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开岗位列表选择要新增汇报关系的岗位
     */
    private void showPositionF7() {
        String typeId = this.getModel().getValue(CMBSTANDARDLST).toString();

        PositionServiceHelper positionServiceHelper = new PositionServiceHelper();
        // The boolean passed when creating the list form is whether this type already has a root
        // position.
        ListShowParameter listShowParameter =
                ShowFormHelper.createShowListForm(BOS_POSITION, positionServiceHelper.isHasRoot(Long.parseLong(typeId)));
        // Closing the list returns the selected rows to closedCallBack under the action id
        // bos_position, where they go to addPosition.
        listShowParameter.setCustomParam(PARAM_IS_ORG_BASE_ADMIN, true);
        // 定义汇报关系新增行返回时的回调监听
        listShowParameter.setCloseCallBack(new CloseCallBack(this, BOS_POSITION));
        // 将汇报类型作为自定义参数传入
        listShowParameter.setCustomParam(CMBSTANDARDLST, this.getModel().getValue(CMBSTANDARDLST));

        // 排除当前焦点岗位
        Map<String, Object> focusNode = getFocusNode();
        // nodeId defaults to "0", which adds no exclusion. Otherwise the focused node's id is
        // excluded, so a position cannot be picked as its own subordinate.
        Object nodeId = "0";
        if (focusNode != null) {
            nodeId = focusNode.get("id");
        }
        if (StringUtils.isNotBlank(nodeId) && !"0".equals(nodeId)) {
            QFilter qFilter = new QFilter("id", "not in", Long.valueOf(nodeId.toString()));
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * 点击左树工具栏事件
     */
    public void treeToolbarClick(EventObject e) {
        // The selected type id is read up front, but only the edit case uses it.
        Control ctl = (Control) e.getSource();
        String reportTypeId = this.getModel().getValue(CMBSTANDARDLST).toString();
        switch (ctl.getKey()) {
            // Each button checks its own permission item on the report-type entity for the current
            // user and this form's app. Without it, an error is shown and no form opens.
            case BTN_NEW:
                if (hasPermission(NEW_PERM, BOS_REPORT_TYPE)) {
                    treeToolBarAddClick();
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("您没有汇报类型”新增“操作的功能权限，请联系管理员。",
                                    "ReportRelationListPlugin_3", "bos-sec-user"));
                }
                break;
            case BTN_EDIT:
                if (hasPermission(EDIT_PERM, BOS_REPORT_TYPE)) {
                    treeToolBarEditClick(reportTypeId);
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("您没有汇报类型”修改“操作的功能权限，请联系管理员。",
                                    "ReportRelationListPlugin_4", "bos-sec-user"));
                }
                break;
            case BTN_DEL:
                if (hasPermission(DELETE_PERM, BOS_REPORT_TYPE)) {
                    treeToolBarDeleteClick();
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("您没有汇报类型”删除“操作的功能权限，请联系管理员。",
                                    "ReportRelationListPlugin_5", "bos-sec-user"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 新增汇报类型事件
     */
    private void treeToolBarAddClick() {
        // Opens the report-type form modally in add-new mode. On close, the addnew callback
        // rebuilds the combo.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(BOS_REPORT_TYPE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        // 定义汇报类型新增返回时的回调监听
        parameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
        this.getView().showForm(parameter);
    }

    /**
     * 编辑汇报类型事件
     */
    private void treeToolBarEditClick(String reportTypeId) {
        // Opens the currently selected report type modally for editing. On close, the edit
        // callback rebuilds the combo.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(BOS_REPORT_TYPE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setPkId(reportTypeId);
        parameter.setStatus(OperationStatus.EDIT);
        // 定义汇报类型修改返回时的回调监听
        parameter.setCloseCallBack(new CloseCallBack(this, "edit"));
        this.getView().showForm(parameter);
    }

    /**
     * 删除汇报类型事件
     */
    private void treeToolBarDeleteClick() {
        // Deletion happens only after the confirm box returns Yes under the callback id delete.
        // confirmCallBack then applies the preset and non-empty checks.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
        String confirmMsg = ResManager.loadKDString("您确认删除该汇报类型？",
                "ReportRelationListPlugin_6", "bos-sec-user");
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // addnew and edit both rebuild the combo items while keeping the current selection.
        if ("addnew".equals(closedCallBackEvent.getActionId())) {
            // 汇报关系类型的新增回调刷新
            initializeCmbStandardList(this.getModel().getValue(CMBSTANDARDLST).toString());
        } else if ("edit".equals(closedCallBackEvent.getActionId())) {
            // 汇报关系类型的修改回调刷新
            initializeCmbStandardList(this.getModel().getValue(CMBSTANDARDLST).toString());
        } else if (BOS_POSITION.equals(closedCallBackEvent.getActionId())) {
            // Null or an empty collection means nothing was picked, and addPosition then returns
            // at once.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            addPosition(selectedRows);
        }
    }

    /**
     * 删除汇报类型的确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Any other confirm box, or any answer other than Yes, is ignored.
        if (event.getResult() != MessageBoxResult.Yes || !"delete".equals(event.getCallBackId())) {
            return;
        }
        BillList billList = this.getControl("billlistap");
        // The preset type is never deleted. A type is also refused while the bill list, which
        // setFilter limits to the selected type, still has rows.
        if (PRESET_TYPE_ID == Long.parseLong(this.getModel().getValue(CMBSTANDARDLST).toString())) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("预置数据不允许删除。", "ReportRelationListPlugin_7", "bos-sec-user"));
            return;
        } else if (billList.queryBillDataCount() > 0) {
            // 判断当前类型下是否有关联岗位
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该汇报类型下还存在岗位，不能删除。", "ReportRelationListPlugin_8",
                            "bos-sec-user"));
            return;
        }
        // The selected type is removed through the report-type entity's standard delete operation.
        List<Long> ids = new ArrayList<>(1);
        ids.add(Long.parseLong(this.getModel().getValue(CMBSTANDARDLST).toString()));
        log.info("调用汇报类型删除操作");
        OperationResult operationResult = OperationServiceHelper
                .executeOperate("delete", BOS_REPORT_TYPE, ids.toArray(new Long[0]), OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功。", "ReportRelationListPlugin_9", "bos-sec-user"));
            // 刷新下拉列表
            this.getModel().setValue(CMBSTANDARDLST, String.valueOf(PRESET_TYPE_ID));
            // After a successful delete, the combo is pointed back at the preset type and its
            // items are reloaded from the enabled types.
            initializeCmbStandardList(String.valueOf(PRESET_TYPE_ID));
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * 新增汇报关系
     */
    private void addPosition(ListSelectedRowCollection selectedRows) {
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // The focused position, if any, is loaded together with the picked ones. Example: a focus
        // on position 100 with picks 201 and 202 gives [100, 201, 202]. Each new relation then
        // gets position 201 or 202 and superior 100.
        List<Long> positionIdList = new ArrayList<>(selectedRows.size() + 1);
        Map<String, Object> focusNode = getFocusNode();
        // superiorPositionId stays 0 when nothing or the "All" node is focused. The new relations
        // then carry no superior, which makes the picked positions top-level in this type.
        Object superiorPositionId = 0L;
        String typeId = this.getModel().getValue(CMBSTANDARDLST).toString();
        if (focusNode != null && !focusNode.get("id").equals(typeId)) {
            superiorPositionId = focusNode.get("id");
            positionIdList.add(Long.parseLong(superiorPositionId.toString()));
        }
        for (ListSelectedRow row : selectedRows) {
            long positionId = Long.parseLong(row.getPrimaryKeyValue().toString());
            positionIdList.add(positionId);
        }
        Map<Object, DynamicObject> positionObjMap =
                BusinessDataServiceHelper.loadFromCache(positionIdList.toArray(new Object[0]), BOS_POSITION);
        if (positionObjMap.isEmpty()) {
            return;
        }
        // The map is looked up by Long id. With superior 0 nothing is found, and the result is not
        // used in that case.
        DynamicObject superiorPositionObj = positionObjMap.get(Long.parseLong(superiorPositionId.toString()));
        String reportTypeId = this.getModel().getValue(CMBSTANDARDLST).toString();
        DynamicObject reportTypeObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_REPORT_TYPE, new QFilter[]{
                new QFilter("id", "=", Long.parseLong(reportTypeId))});
        // When saving under a focused position, both that position and the report type must load;
        // otherwise nothing is saved.
        if ((focusNode != null && !focusNode.get("id").equals(typeId)) && (superiorPositionObj == null || reportTypeObj == null)) {
            return;
        }
        List<DynamicObject> reportRelationObjList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            DynamicObject positionObj = positionObjMap.get(row.getPrimaryKeyValue());
            DynamicObject reportRelationObj = BusinessDataServiceHelper.newDynamicObject(BOS_REPORT_RELATION);
            reportRelationObj.set(REPORT_TYPE, reportTypeObj);
            reportRelationObj.set("position", positionObj);
            if (focusNode != null && !focusNode.get("id").equals(typeId)) {
                reportRelationObj.set(SUPERIOR_POSITION, superiorPositionObj);
            }
            reportRelationObjList.add(reportRelationObj);
        }

        log.info("调用汇报关系保存操作");
        // All new relations are saved in one save operation, and a failed result is shown to the
        // user. The tree view is refreshed in either case.
        OperationResult operationResult = OperationServiceHelper
                .executeOperate("save", BOS_REPORT_RELATION, reportRelationObjList.toArray(new DynamicObject[0]),
                        OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("新增成功。", "ReportRelationListPlugin_10", "bos-sec-user"));
        } else {
            this.getView().showOperationResult(operationResult);
        }
        this.treeListView.refreshTreeView();
    }

    /**
     * 校验用户权限
     *
     * @param perm       权限
     * @param entityName 当前页面实体名
     * @return 有权限：true；无权限：false
     */
    private boolean hasPermission(String perm, String entityName) {
        // Checks the permission item for the current user against this form's app id and the given
        // entity.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                this.getView().getFormShowParameter().getAppId(), entityName,
                perm);
    }

    /**
     * 获取左树焦点节点
     *
     * @return map
     */
    private Map<String, Object> getFocusNode() {
        // Returns the tree state's focus node map, which callers read by the keys id and parentid,
        // or null when no node is focused.
        TreeView tv = this.treeListView.getTreeView();
        return tv.getTreeState().getFocusNode();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Runs when a row's hyperlink is clicked. It loads only position and superiorposition for
        // the focused row, blocks relations whose superior has no department, and for admins
        // checks org scope.
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Long focusRowPkId = (Long) billList.getFocusRowPkId();
        QFilter idFilter = new QFilter("id", "=", focusRowPkId);
        String selectProperties = "position," + SUPERIOR_POSITION;
        DynamicObject relationObj =
                BusinessDataServiceHelper.loadSingleFromCache(BOS_REPORT_RELATION, selectProperties, new QFilter[]{idFilter});
        if (relationObj == null) {
            return;
        }
        DynamicObject positionObj = relationObj.getDynamicObject("position");
        DynamicObject dptObj = positionObj.getDynamicObject("dpt");
        DynamicObject supPositionObj = relationObj.getDynamicObject(SUPERIOR_POSITION);
        // supDptId stays 0 when there is no superior or the superior has no department. Such a
        // relation is treated as the root and the click is cancelled.
        long supDptId = 0L;
        if (supPositionObj != null) {
            DynamicObject supDptObj = supPositionObj.getDynamicObject("dpt");
            if (supDptObj != null) {
                supDptId = supDptObj.getLong("id");
            }
        }
        if (supDptId == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("根岗位不允许修改。", "ReportRelationListPlugin_11", "bos-sec-user"));
            args.setCancel(true);
            return;
        }
        long dptId = dptObj.getLong("id");
        boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (!isAdmin) {
            // 非管理员不校验管辖范围
            return;
        }
        // For admins, the administrative orgs they are in charge of are fetched, and all-org
        // permission ends the checks. Otherwise both the position's department and the superior's
        // department must be in that set.
        HasPermOrgResult permOrgResult =
                PermissionServiceHelper.getAdminChargeOrgWithParaMap(RequestContext.get().getCurrUserId(), "01", false,
                        null);
        if (permOrgResult.hasAllOrgPerm()) {
            // 管理员拥有所有行政组织管辖权限时不再校验
            return;
        }
        // The case where both are missing is tested first, so it gets the combined message instead
        // of one of the single ones.
        if (!permOrgResult.getHasPermOrgs().contains(dptId) && !permOrgResult.getHasPermOrgs().contains(supDptId)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该岗位及上级岗位不在管理员的行政组织管辖范围内。", "ReportRelationListPlugin_12",
                            "bos-sec-user"));
            args.setCancel(true);
            return;
        }
        // 岗位所在部门不在管辖范围内
        if (!permOrgResult.getHasPermOrgs().contains(dptId)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该岗位不在管理员的行政组织管辖范围内。", "ReportRelationListPlugin_13", "bos-sec-user"));
            args.setCancel(true);
            return;
        }
        // 上级岗位所在部门不在管辖范围内
        if (!permOrgResult.getHasPermOrgs().contains(supDptId)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该上级岗位不在管理员的行政组织管辖范围内。", "ReportRelationListPlugin_14", "bos-sec-user"));
            args.setCancel(true);
        }
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 将汇报类型作为自定义参数传入汇报关系详情界面
        String nodeId = this.getModel().getValue(CMBSTANDARDLST).toString();
        // The relation form opened from the list receives the selected type id under reporttype.
        e.getParameter().setCustomParam(REPORT_TYPE, nodeId);
    }

    public void afterCreateNewData(EventObject e) {
        // On page creation, the combo is filled with enabled types and the preset type is
        // selected. The new and delete items are hidden to match propertyChanged's rule for the
        // preset type.
        initializeCmbStandardList(String.valueOf(PRESET_TYPE_ID));
        this.getView().setVisible(false, "tblnew", "tbldel");
    }


    /**
     * 右侧界面列表行点击事件监听
     */
    public void listRowClick(ListRowClickEvent evt) {
        // The default row click is cancelled. Instead, the row's position is found in the cached
        // tree and focused.
        evt.setCancel(true);
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        if (row == null) {
            return;
        }
        Object id = row.getPrimaryKeyValue();
        DynamicObject reportRelationObj = BusinessDataServiceHelper.loadSingleFromCache(id, BOS_REPORT_RELATION);
        if (reportRelationObj == null) {
            return;
        }
        DynamicObject positionObj = reportRelationObj.getDynamicObject("position");
        if (positionObj == null) {
            return;
        }
        String focusNodeId = positionObj.getString("id");
        String reportTypeId = this.getModel().getValue(CMBSTANDARDLST).toString();
        // The tree is read from the page cache that refreshNode writes for this type. If no expand
        // has run yet for this type, nothing is focused.
        String treeNodes = this.getPageCache().get(reportTypeId);
        if (StringUtils.isEmpty(treeNodes)) {
            return;
        }
        List<TreeNode> treeNodesList = SerializationUtils.fromJsonStringToList(treeNodes, TreeNode.class);
        // 在所有顶层子树中查找岗位节点
        TreeNode focusNode = null;
        // Each top-level subtree is searched and the first match wins. A position that is not in
        // the cached tree leaves the focus unchanged.
        for (TreeNode treeNode : treeNodesList) {
            focusNode = treeNode.getTreeNode(focusNodeId);
            if (focusNode != null) {
                break;
            }
        }
        if (focusNode == null) {
            return;
        }
        // 仅聚焦左树节点，不触发节点点击
        this.treeListView.getTreeView().focusNode(focusNode);
        // Setting the model's current node keeps it in step with the node now focused in the view.
        this.treeListView.getTreeModel().setCurrentNodeId(focusNodeId);
    }

    /**
     * 汇报类型下拉列表初始化：新增、删除、修改操作后需要调用<br>
     * 为下拉列表添加所有可用的汇报类型
     *
     * @param reportTypeId 汇报类型ID
     */
    private void initializeCmbStandardList(String reportTypeId) {
        log.info("初始化下拉列表。");
        // Rebuilds the combo items from all enabled report types, each valued by its id and
        // captioned by its name, then selects reportTypeId.
        ComboEdit combo = this.getControl(CMBSTANDARDLST);
        String selectProperties = "number,name";
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 加载所有可用的汇报类型
        Map<Object, DynamicObject> reportTypeMap = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_TYPE,
                selectProperties, new QFilter[]{enableFilter});
        // Items and value are set between beginInit and endInit, and updateView then sends the
        // combo's new state to the client.
        this.getModel().beginInit();
        List<ComboItem> items = new ArrayList<>(reportTypeMap.size());
        for (DynamicObject reportTypeObj : reportTypeMap.values()) {
            ComboItem item = new ComboItem();
            String id = reportTypeObj.get("id").toString();
            String name = reportTypeObj.get("name").toString();
            item.setValue(id);
            item.setCaption(new LocaleString(name));
            items.add(item);
        }
        // 将汇报类型添加到下拉列表中
        combo.setComboItems(items);
        // 重新为下拉列表控件设值
        this.getModel().setValue(CMBSTANDARDLST, reportTypeId);
        this.getModel().endInit();
        this.getView().updateView(CMBSTANDARDLST);
    }
}
