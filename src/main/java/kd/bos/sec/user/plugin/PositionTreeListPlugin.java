/*
 * Drives a position list paired with a lazily loaded organization tree. The tree root comes from
 * the custom parameters initRootOrgId and initOrgId, and each node's children are fetched within
 * the org range from UserOperationUtils.getAdminChargeOrgs. Focusing a node rebuilds the list
 * filter in buildTreeListFilter, further narrowed by the admin's permitted organizations, while
 * clicking a list row moves the tree focus to that position's department. The set-main-position
 * operation runs setMainPosition, which either writes at once or raises a confirm box. The box's
 * answer returns through confirmCallBack to updateMainPosition or cancelMainPosition, and the
 * focused node is re-clicked to reload the list.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 岗位树插件.
 * Left tree of organizations; the list shows positions whose "dpt" lies in the focused
 * organization, or in its subtree when "chkincludechild" is ticked.
 */
public class PositionTreeListPlugin extends StandardTreeListPlugin implements ListRowClickListener {

	private static final Log log = LogFactory.getLog(PositionTreeListPlugin.class);
	/**
	 * Set once a filter-container search runs; from then on buildTreeListFilter returns without
	 * adding a tree-node condition, so search results are not narrowed to the focused
	 * organization. Nothing in this class sets it back to false.
	 */
	private boolean isFilterContainerSearchClick;
	// 组织id
	private static final String DPT = "dpt";
	// 岗位实体
	private static final String BOS_POSITION = "bos_position";
	// 查询权限点
	private static final String QUERY_PERM = "47150e89000000ac";
	// 汇报关系标签
	private static final String REPORTING_RELATIONSHIP = "reportingrelationship";
	//汇报关系实体标识
	private static final String BOS_REPORT_RELATION = "bos_reportrelation";
	// 列表控件标识
	public static final String BILLLISTAP = "billlistap";
	// 设为主岗操作
	private static final String SET_MAIN_POSITION = "setmainposition";
	// 是否为主岗
	private static final String IS_MAIN_POSITION = "ismainposition";

	@Override
	public void initialize() {
		super.initialize();
		((TreeListModel) this.getTreeModel()).setGobackToRoot(false);
	}

	@Override
	public void initializeTree(EventObject e) {
		// Parameters come from whoever opened the list; a null map is swapped for an empty one so
		// initRootNode can call get without null checks.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		log.info("【岗位查询】初始化参数：" + customParams);
		if (customParams == null) {
			customParams = new HashMap<>(0);
		}
		this.initRootNode(customParams);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Focusing the root after data creation makes the list show the root organization's
		// positions on open; root is null when initRootNode built no node.
		TreeNode root = this.getTreeModel().getRoot();
		if (root != null) {
			this.getTreeListView().getTreeView().focusNode(root);
		}
	}


	/**
	 * 根据组织id 构建岗位过滤条件（左树）.
	 * @param e 树节点事件对象
	 */
	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		// 取消默认过滤条件 替换为自定义过滤条件
		e.setCancel(true);
		// 过滤检索后不再按树节点过滤
		if (isFilterContainerSearchClick) {
			// Returning before any addQFilter leaves only the search container's conditions in
			// force, because the default tree filter was already cancelled above.
			return;
		}
		String nodeId = e.getNodeId().toString();
		QFilter treeListFilter = null;
		// Tree node ids are organization ids held as text; a non-numeric id would throw
		// NumberFormatException here.
		long orgId = Long.parseLong(nodeId);
		// 判断是否勾选包含下级组织
		if (Boolean.parseBoolean(this.getModel().getValue("chkincludechild").toString())) {
			// For the global root with children included, no node filter is built and
			// treeListFilter stays null, since every organization lies below it; for any other
			// node the filter covers the ids from getNotRootNodeFilter.
			if (OrgUnitServiceHelper.getRootOrgId() != orgId) {
				treeListFilter = getNotRootNodeFilter(orgId);
			}
		} else {
			// 根据组织id 过滤数据
			treeListFilter = new QFilter(DPT, "=", orgId);
		}
		// Only admins get the permission narrowing below; other users receive the node filter as
		// it is.
		boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		// 非管理员只按树节点过滤
		if (!isAdmin) {
			e.addQFilter(treeListFilter);
			return;
		}
		// 获取行政组织过滤条件
		HasPermOrgResult permOrgResult = PermissionServiceHelper.getAdminChargeOrgWithParaMap(RequestContext.get().getCurrUserId(), "01", false, null);
		// The permitted-organization condition is used only when hasAllOrgPerm is false.
		QFilter idFilter = new QFilter(DPT, "in", permOrgResult.getHasPermOrgs());
		// 合并条件
		if(treeListFilter != null) {
			// Example: node 100 without include-child and limited permission gives dpt = 100 AND
			// dpt in (permitted ids); with all-org permission only dpt = 100 is added.
			if (!permOrgResult.hasAllOrgPerm()) {
				QFilter treeListFilters = treeListFilter.and(idFilter);
				e.addQFilter(treeListFilters);
			} else {
				e.addQFilter(treeListFilter);
			}
		} else if (!permOrgResult.hasAllOrgPerm()) {
			// No node filter (root with children included) and limited permission: only the
			// permitted-organization condition applies.
			e.addQFilter(idFilter);
	 	}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// The flag is set after super runs, so it takes effect on the next buildTreeListFilter
		// call.
		isFilterContainerSearchClick = true;
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		Object nodeId = e.getNodeId();
		// Clicking a node asks the tree to query that node's children, passing parent id and node
		// id as strings.
		treeListView.getTreeView().queryTreeNodeChildren(String.valueOf(e.getParentNodeId()), String.valueOf(nodeId));
	}


	@Override
	public void refreshNode(RefreshNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		// A fresh OrgTreeParam per refresh applies the current admin org range to every child
		// load.
		e.setChildNodes(this.refreshNodeChildren(nodeId, this.getOrgUnitTreeParam()));
	}

	@Override
	public void expendTreeNode(TreeNodeEvent e) {
		this.treeListView.getTreeView().expand(e.getNodeId().toString());
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		if (StringUtils.isBlank(searchEnterEvent.getText())) {
			return;
		}
		// Blank text is ignored; otherwise the lazy org tree is searched by text, and with
		// clickNode set the matching node is clicked, which reloads the list.
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(searchEnterEvent.getText(), (ListView) this.getView(), "01");
		searchParam.setClickNode(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		// Default row-click handling is cancelled; OrgTreeUtils.focusTreeNodeAfterListRowClick
		// decides, using the page cache, whether the tree should follow this click.
		evt.setCancel(true);
		if (!OrgTreeUtils.focusTreeNodeAfterListRowClick(evt, this.getPageCache())) {
			return;
		}
		ListSelectedRow row = evt.getCurrentListSelectedRow();
		// 根据id 加载岗位
		QFilter pkFilter = new QFilter("id", "=", row.getPrimaryKeyValue());
		// 岗位实体
		DynamicObject positionObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_POSITION, new QFilter[]{pkFilter});
		// 获取岗位所在组织
		DynamicObject dptObj = positionObj.getDynamicObject(DPT);
		// A position without a department leaves the tree focus unchanged.
		if (dptObj == null) {
			return;
		}
		// 根据组织id 定位到所在的组织节点
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(dptObj.getString("id"), (ListView) this.getView(), "01");
		// Searching by id rather than by text locates the department's node in the lazily loaded
		// tree.
		searchParam.setSearchById(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();
		// For chkincludechild the focused node is re-clicked inside a loading mask, which rebuilds
		// the list filter so ticking or clearing the box applies at once; other properties run an
		// empty action.
		BaseMessageUtils.showLoading(this.getView(), () -> {
			// 勾选包含下级组织
			if ("chkincludechild".equals(proName)) {
				TreeView tv = this.treeListView.getTreeView();
				Map<String, Object> focusMap = tv.getTreeState().getFocusNode();
				// 当有焦点(点击)节点时
				if (focusMap != null) {
					// 根据焦点树节点 刷新岗位列表
					tv.treeNodeClick(String.valueOf(focusMap.get("parentid")), String.valueOf(focusMap.get("id")));
				}
			}
		});
	}

	/**
	 * 非根节点通过组织ID 获取数据过滤条件.
	 *
	 * @param orgId 组织id
	 * @return 过滤条件
	 */
	private QFilter getNotRootNodeFilter(long orgId) {
		// The single org id is wrapped in a list because OrgViewUtils.getSubOrgIdIncludeGrand
		// takes several ids; its result becomes a dpt "in" condition.
		List<Long> orgIds = new ArrayList<>(1);
		orgIds.add(orgId);
		// true  -->包含下级
		List<Long> orgIncludeSubs = OrgViewUtils.getSubOrgIdIncludeGrand("01", orgIds, true, null);
		QFilter treeListFilter = new QFilter(DPT, "in", orgIncludeSubs);
		return treeListFilter;
	}

	/**
	 * 初始化根节点.
	 *
	 * @param customParams 自定义参数
	 */
	private void initRootNode(Map<String, Object> customParams) {
		// Zero means build from the default root; it changes only when initRootOrgId is present
		// and differs from the global root org, which then becomes a virtual root.
		long rootOrgId = 0;
		Object paramInitRootOrgId = customParams.get("initRootOrgId");
		if (StringUtils.isNotBlank(paramInitRootOrgId)) {
			long initRootOrgId = Long.parseLong(paramInitRootOrgId.toString());
			// root Id和initRootOrgId不相等，把initRootOrgId作为虚根节点
			if (OrgUnitServiceHelper.getRootOrgId() != initRootOrgId) {
				rootOrgId = initRootOrgId;
			}
		}
		// 打开时，定位需要选中的目标组织
		Object initOrgId = customParams.get("initOrgId");
		// initOrgId is cached for later focusing only when it differs from initRootOrgId, since an
		// equal value is already the root.
		if (StringUtils.isNotBlank(initOrgId) && !initOrgId.equals(paramInitRootOrgId)) {
			this.getPageCache().put("initOrgId", initOrgId.toString());
		}
		OrgTreeParam param = this.getOrgUnitTreeParam();
		param.setId(rootOrgId);
		param.setBuildRootNodeInRange(true);
		TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
		// If the requested virtual root yields no node, the default root with id 0 is tried once;
		// a null result then leaves the tree without a root.
		if (root == null && rootOrgId != 0) {
			param.setId(0L);
			root = OrgUnitServiceHelper.getTreeRootNodeById(param);
		}
		this.initRootNode(root);
	}


	/**
	 * 初始化根节点.
	 *
	 * @param root 树根节点
	 */
	private void initRootNode(TreeNode root) {
		if (root == null) {
			return;
		}
		// An empty child list on an opened node lets children load lazily through refreshNode, and
		// setCurrentNodeId makes the root the node the list filters on.
		root.setChildren(new ArrayList<TreeNode>());
		root.setIsOpened(true);
		this.getTreeModel().setRoot(root);
		this.getTreeModel().setCurrentNodeId(root.getId());
		log.debug("左树根节点ID为：" + root.getId());
	}

	private List<TreeNode> refreshNodeChildren(String nodeId, OrgTreeParam param) {
		// getOrgUnitTreeParam always returns a new object, so the empty-list branch is not reached
		// from refreshNode.
		if(param == null) {
			return Collections.emptyList();
		}
		param.setId(Long.parseLong(nodeId));
		return OrgUnitServiceHelper.getTreeChildren(param);
	}

	/**
	 * 获取根/子 组织树 参数.
	 *
	 * @return 树结构参数
	 */
	private OrgTreeParam getOrgUnitTreeParam() {
		// Each call builds a new parameter limited to the admin-charge orgs for this list's show
		// parameter, with the page cache passed along; callers set the id afterwards.
		OrgTreeParam param = new OrgTreeParam();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// 组织维护权限的交集
		param.setOrgRangeList(UserOperationUtils.getAdminChargeOrgs(listShowParameter, this.getPageCache()));
		return param;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// 根据汇报关系标签获取 标签点击事件
		if (REPORTING_RELATIONSHIP.equals(evt.getItemKey())) {
			// Opening the report-relation list needs the QUERY_PERM permission on
			// bos_reportrelation within this form's app; without it an error notification is
			// shown.
			boolean hasQueryPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(),
					BOS_REPORT_RELATION, QUERY_PERM);
			if (hasQueryPerm) {
				ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(BOS_REPORT_RELATION, true, 0, false);
				// The page id joins this page's id with the report-relation form id.
				listShowParameter.setPageId(this.getView().getPageId() + listShowParameter.getBillFormId());
				this.getView().showForm(listShowParameter);
			} else {
				String msg = ResManager.loadKDString("无“汇报关系”的“查询”权限，请联系管理员。", "PositionTreeListPlugin_0", "bos-sec-user");
				this.getView().showErrorNotification(msg);
			}
		}
	}

	/**
	 * 打开岗位单据时，组织id 默认带出.
	 *
	 * @param e 表单显示参数对象
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// 当前选中的树节点
		String nodeId = this.treeListView.getTreeModel().getCurrentNodeId().toString();
		// 岗位单据 带出组织
		e.getParameter().setCustomParam(DPT, nodeId);
		// The current tree node id is passed as dpt so the opened position form gets that
		// organization, and pkId is copied as id.
		e.getParameter().setCustomParam("id", e.getParameter().getPkId());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// setMainPosition runs in the before-operation phase; args is not cancelled here.
		FormOperate operate = (FormOperate) args.getSource();
		// 设为主岗
		if (SET_MAIN_POSITION.equals(operate.getOperateKey())) {
			this.setMainPosition();
		}
	}

	/**
	 * 设为主岗.
	 *
	 */
	private void setMainPosition(){
		BillList billList = this.getView().getControl(BILLLISTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// An empty selection does nothing, and more than one row only shows a tip, so exactly one
		// row reaches the checks below.
		if (rows.isEmpty()){
			return;
		}
		if (rows.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据设为主岗。", "PositionTreeListPlugin_1", "bos-sec-user"));
			return;
		}
		// 当前选中部门id
		long dutyId = Long.parseLong(this.getTreeModel().getCurrentNodeId().toString());

		// 选中岗位为主岗的岗位ID
		Object mainPositionId = rows.get(0).getPrimaryKeyValue();
		// 选中岗位id 加载岗位实体
		DynamicObject positionObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(mainPositionId.toString()), BOS_POSITION);
		// 获取选中岗位enable 如果岗位禁用 则不能改为主岗
		boolean enable = positionObj.getBoolean("enable");
		// Disabled positions are rejected before any lookup or write.
		if(!enable) {
			this.getView().showTipNotification(ResManager.loadKDString("禁用的岗位不能设为主岗。", "PositionTreeListPlugin_6", "bos-sec-user"));
			return;
		}
		// 部门组织ID且为主岗
		QFilter[] qFilters = {new QFilter(DPT, "=", positionObj.getLong("dpt.id")),new QFilter(IS_MAIN_POSITION, "=", "1")};
		// 部门ID select id
		Map<Object, DynamicObject> mainPositionMap = BusinessDataServiceHelper.loadFromCache(BOS_POSITION, "id", qFilters);

		// The lookup finds main positions in the selected position's own department (dpt.id), not
		// in the tree node; if there is none, the position is set directly without confirmation.
		if (mainPositionMap.isEmpty()) {
			//如果主岗为空则直接设置选中岗位为主岗
			updateMainPosition(positionObj);
			return;
		}
		// 如果不为空则弹窗提示 以下是弹窗
		if (mainPositionMap.get(mainPositionId) != null) {
			// If the selected id is among the found main positions, the user is asked whether to
			// cancel it (callback confirmCancle); otherwise whether to replace the department's
			// current one (confirmOverride).
			this.getView().showConfirm(ResManager.loadKDString("该岗位已是主岗，是否取消主岗？", "PositionTreeListPlugin_2", "bos-sec-user"), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("confirmCancle", this));
		}else {
			this.getView().showConfirm(ResManager.loadKDString("该部门下已经有主负责岗，确认替换？", "PositionTreeListPlugin_3", "bos-sec-user"), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("confirmOverride", this));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		// The selection is read again when the box closes, so this relies on the same single row
		// still being selected; answers other than Yes do nothing.
		super.confirmCallBack(mbce);
		BillList billList = this.getView().getControl(BILLLISTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		String callBackId = mbce.getCallBackId();
		if ("confirmOverride".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
			// The position is reloaded by its id before updateMainPosition replaces the
			// department's main position.
			Object mainPositionId = rows.get(0).getPrimaryKeyValue();
			DynamicObject positionObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(mainPositionId.toString()), BOS_POSITION);
			updateMainPosition(positionObj);
		} else if ("confirmCancle".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
			this.cancelMainPosition(Long.parseLong(rows.get(0).getPrimaryKeyValue().toString()));
			// After the flag is cleared, the list is refreshed and its selection cleared so the
			// old row is not acted on again.
			billList.refresh();
			billList.clearSelection();
		}
	}

	/**
	 * 更新部门与岗位-设为主岗
	 *
	 * @param positionObj 岗位
	 */
	private void updateMainPosition(DynamicObject positionObj) {
		long mainPositionId = positionObj.getLong("id");
		DynamicObject dptObj = positionObj.getDynamicObject(DPT);
		// The service maps department id to new main position id and returns one message per
		// department; e.g. {200 -> 5001} is sent and result.get(200) yields the message.
		Map<Long, Long> mainPositionIds = new HashMap<>(1);
		mainPositionIds.put(dptObj.getLong("id"), mainPositionId);
		Map<Long, String> result = UserServiceHelper.setMainPositionByDptIds(mainPositionIds);
		String msg = result.get(dptObj.getLong("id"));
		// Success is recognised only by equality with the localized "save成功。" text; any other
		// message is shown as a tip.
		if (ResManager.loadKDString("save成功。", "PositionTreeListPlugin_7", "bos-sec-user").equals(msg)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("设为主岗成功。", "PositionTreeListPlugin_4", "bos-sec-user"));
		} else {
			this.getView().showTipNotification(msg);
		}
		// Re-clicking the focused node reloads the list so the changed main-position flag shows.
		Map<String, Object> focusNode = this.getFocusNode();
		Object orgDutyId = focusNode.get("id");
		this.treeListView.getTreeView().treeNodeClick(String.valueOf(focusNode.get("parentid")), String.valueOf(orgDutyId));
	}

	/**
	 * 取消主岗.
	 *
	 * @param cancelMainPositionId 取消主岗岗位ID
	 */
	private void cancelMainPosition(long cancelMainPositionId) {
		// 加载岗位
		DynamicObject cancelMainPositionObj = BusinessDataServiceHelper.loadSingleFromCache(cancelMainPositionId, BOS_POSITION);
		// 设置为主岗=0
		cancelMainPositionObj.set(IS_MAIN_POSITION, false);
		// The flag is cleared by a plain update of the loaded object, and success is reported
		// without checking a result.
		SaveServiceHelper.update(cancelMainPositionObj);
		this.getView().showSuccessNotification(ResManager.loadKDString("取消主岗成功。", "PositionTreeListPlugin_5", "bos-sec-user"));
	}

	/**
	 * 获取树控件焦点节点.
	 *
	 * @return 树控件焦点节点
	 */
	private Map<String, Object> getFocusNode() {
		// Callers read the "id" and "parentid" keys from this map to re-click the node.
		return this.treeListView.getTreeView().getTreeState().getFocusNode();
	}
}
