/*
 * Runs a user list page, which can also open as a lookup, with an organization tree on the left,
 * and turns the focused tree node into filters on the user list. The tree holds administrative
 * organizations, a synthetic unassigned-department node and an external-user-type branch.
 * initializeTree reads the form's custom parameters and writes its choices to the page cache, then
 * builds the root node. afterCreateNewData sets toolbar visibility, may tick the include-children
 * checkbox and clicks the root. After that, refreshNode loads children lazily, buildTreeListFilter
 * and setFilter add department and user-type filters, and list row clicks move the tree focus to
 * the clicked user's department or type node.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.EntityOperate;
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
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.task.SynDingTalkTask;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * <pre>
 * UserTreeListPlugin
 *
 * 描述：人员查询插件
 * 
 * </pre>
 */
public class UserTreeListPlugin extends StandardTreeListPlugin implements ListRowClickListener {
	private static final Log log = LogFactory.getLog(UserTreeListPlugin.class);

	/**
	 * Id of the synthetic node for users without a department; refreshNode gives it no children
	 * and buildTreeListFilter maps it to a null-department filter.
	 */
	private static final String NO_ORG = "noOrg";

	private String NODE_NAME_UNKNOWN = ResManager.loadKDString("未分配部门", "UserTreeListPlugin_0", "bos-sec-user");
	
	/**
	 * Id of the external-user branch; each child type node uses this string followed by the user
	 * type id, so startsWith tests match both the branch and its children, e.g. type id 5 gives
	 * "externalUserType5".
	 */
	public static final String NODE_ID_EXTERNAL_USER_TYPE = "externalUserType";
	
	/**
	 * Custom-parameter key under which buildTreeListFilter records the clicked external node id.
	 */
	public static final String EXTERNAL_NODE_ID = "buildTreeListFilter_External_nodeId";
	
	/**
	 * Custom-parameter key for the user type id list chosen for the current node; the stored value
	 * may be null or empty.
	 */
	public static final String BUILD_TREE_USERTYPE_FILTER = "buildTreeUserTypeFilter";

	private static final String CACHE_CHARGE_USER = "cache_charge_user";

	private static final String PARAM_IS_INCLUDE_ALLSUB = "isIncludeAllSub";
	private static final String CHK_INCLUDE_CHILD = "chkincludechild";


	/**
	 * F7 style value that makes the tree build its root within the org range and further narrows
	 * that range by the lookup's list filters.
	 */
	private static final int F7_STYLE_CONTROLLED = 3;
	/**
	 * Page-cache key for a JSON map from the concatenated text of the list filters to the
	 * department ids they select.
	 */
	private static final String F7_STYLE_CONTROLLED_FILTER_CACHE = "F7_STYLE_CONTROLLED_FILTER_CACHE";
	
	private static final String BTN_BAR_SHARE = "bar_share";

	private static final String PROP_ENTRY_ENTITY_DPT = "entryentity.dpt";
	/**
	 * Only filterContainerSearchClick assigns this; once it is true, buildTreeListFilter adds no
	 * tree filter.
	 */
	private boolean isFilterContainerSearchClick;

	@Override
	public void initialize() {
		super.initialize();
		TreeListModel treeModel = (TreeListModel) this.getTreeModel();
		treeModel.setGobackToRoot(false);
	}

	public void initializeTree(EventObject e) {
		// The parameter map may be null, so an empty map takes its place and the later get calls
		// cannot fail.
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		log.info("【人员查询】初始化参数：" + customParams);
		if (customParams == null) {
			customParams = new HashMap<String, Object>(0);
		}
		//设置外部用户类型过滤项
		parseCustomParams(customParams);

		//只显示商务伙伴人员时，根节点为商务伙伴人员节点
		if(isOnlyShowExternalUser(customParams)){
			//初始化根节点：商务伙伴人员
			initExternalUserRootTreeNode();
		}else{
			// The administrative organization tree is the default root whenever only-external mode
			// is off.
			initAdminOrgRootTreeNode(customParams);
		}
	}

	// 在树节点创建后事件afterCreateNewData中将根节点展开
	@Override
	public void afterCreateNewData(EventObject e) {
		//按系统参数控制增加的相关按钮的可隐藏或隐藏
		initButtonBySystemParam();

		//根据全局参数，设置包含下级的Checkbox
		parseIncludeSubAllParam();
		
		// Clicking the root loads its children and the list for it; nothing is clicked when no
		// root was set.
		TreeNode root = this.getTreeModel().getRoot();
		if (root != null) {
			getTreeListView().getTreeView().treeNodeClick("", root.getId());
		}
	}

	// 根据系统参数，初始化部分操作的控制
	private void initButtonBySystemParam() {
		// Each missing or blank flag in the cached system parameters hides its toolbar button.
		Map<String,Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
		Object syncmode = paramMap.get("syncmode");
		// A blank syncmode or "1" hides the share button; any other value leaves its visibility
		// alone and only sets whether it is enabled.
		if (StringUtils.isBlank(syncmode) || "1".equals(syncmode.toString())) {
			//同步模式为空或为1时，不显示共享按钮
			this.getView().setVisible(false,new String[]{BTN_BAR_SHARE});
		} else {
			String loginUserId = RequestContext.get().getUserId();
			if ("1".equals(loginUserId)) { // 用户ID为1时禁用共享按钮
				this.getView().setEnable(false, new String[] { BTN_BAR_SHARE });
			} else {
				this.getView().setEnable(true, new String[] { BTN_BAR_SHARE });
			}
		}

		Object isenableding = paramMap.get("isenableding");
		// A flag keeps its button only when its value parses as true, ignoring case, so "yes" or
		// "1" hides the button.
		if(StringUtils.isBlank(isenableding)||!Boolean.parseBoolean(isenableding.toString())){
			this.getView().setVisible(false,new String[]{"bar_synding"});
		}

		Object isenablewxqyh = paramMap.get("isenablewxqyh");
		if(StringUtils.isBlank(isenablewxqyh)||!Boolean.parseBoolean(isenablewxqyh.toString())){
			this.getView().setVisible(false,new String[]{"bar_synwxqyh"});
		}

		Object isenablewelink = paramMap.get("isenablewelink");
		if(StringUtils.isBlank(isenablewelink)||!Boolean.parseBoolean(isenablewelink.toString())){
			this.getView().setVisible(false,new String[]{"bar_synwelink"});
		}
	}

	private void parseCustomParams(Map<String, Object> customParams) {
		// isOnlyShowExternalUser also writes the only-external flag to the page cache, so this
		// call fills three cache entries before the root is built.
		boolean isOnlyShowExternalUser = isOnlyShowExternalUser(customParams);
		//解析外部用户类型参数
		parseExternalUserTypeParam(customParams, isOnlyShowExternalUser);
	}

	/**
	 * An explicit isIncludeAllSub parameter wins; without one, the checkbox is ticked only in
	 * galaxy mode. This method only ever ticks the checkbox and never clears it.
	 */
	private void parseIncludeSubAllParam() {
		boolean isIncludeAllSub = false;
		Object isIncludeAllSubObj =this.getView().getFormShowParameter().getCustomParam(PARAM_IS_INCLUDE_ALLSUB);
		if(StringUtils.isBlank(isIncludeAllSubObj)){
			//如果当前未传递，集团模式下默认包含下级
			if(RunModeServiceHelper.isGalaxyMode()){
				isIncludeAllSub = true;
			}
		}else{
		    // Any value other than "true", ignoring case, yields false.
		    isIncludeAllSub = Boolean.parseBoolean(isIncludeAllSubObj.toString());
		}

		//包含下级时勾选“包含子级”
		if(isIncludeAllSub){
			this.getModel().setValue(CHK_INCLUDE_CHILD, Boolean.TRUE);
			getView().updateView(CHK_INCLUDE_CHILD);
		}
	}

	/**
	 * Decision table: for a non-lookup page the type branch shows with "all"; for a lookup with an
	 * externalUserType parameter it shows with that value; for a lookup without one it shows with
	 * "all" only in only-external mode. Otherwise the cache key is removed, which makes
	 * getExternalUserTypeFilter return null and the branch empty.
	 */
	private void parseExternalUserTypeParam(Map<String, Object> customParams, boolean isOnlyShowExternalUser) {
		boolean isShowOtherTypeNode = false;
		Object externalUserType = "all";
		if (isUserF7()) {
			Object externalUserTypeParam = customParams.get("externalUserType");
			if (StringUtils.isBlank(externalUserTypeParam)) {
				if (isOnlyShowExternalUser) {
					isShowOtherTypeNode = true;
				}
			} else {
				isShowOtherTypeNode = true;
				externalUserType = externalUserTypeParam.toString();
			}
		} else {
			isShowOtherTypeNode = true;
		}

		if (isShowOtherTypeNode) {
			this.getPageCache().put("externalUserType", externalUserType.toString().trim());
		} else {
			this.getPageCache().remove("externalUserType");
		}
		//设置其他用户类型
		this.getPageCache().put("isShowOtherTypeNode", Boolean.toString(isShowOtherTypeNode));
	}

	private boolean isOnlyShowExternalUser(Map<String, Object> customParams) {
		//解析只展示商务伙伴的过滤项
		boolean isOnlyShowExternalUser = false;
		Object isOnlyShowExternalUserParam = customParams.get("isOnlyShowExternalUser");
		if(StringUtils.isNotBlank(isOnlyShowExternalUserParam)){
			// The value is cast to Boolean, so a non-blank value of another type throws
			// ClassCastException.
			isOnlyShowExternalUser = (Boolean) isOnlyShowExternalUserParam;
		}
		//设置只展示商务伙伴用户的缓存
		this.getPageCache().put("isOnlyShowExternalUser", Boolean.toString(isOnlyShowExternalUser));
		return isOnlyShowExternalUser;
	}

	/**
	 * 初始化节点：商务伙伴人员及其子节点
	 */
	private void initExternalUserRootTreeNode() {
		// The branch node itself becomes the root, with an empty parent id.
		TreeNode root = new TreeNode("", NODE_ID_EXTERNAL_USER_TYPE, getExternalUserTypeNodeName(),true);
		root.setIsOpened(true);
		//商务伙伴人员
		initRootNode(root, true, null);
		//置入外部用户
		root.setChildren(getOtherUserTypeNode());
	}

	private String getExternalUserTypeNodeName() {
		return ResManager.loadKDString("商务伙伴人员", "UserTreeListPlugin_1", "bos-sec-user", new Object[0]);
	}

	// 初始化树形节点
	private void initAdminOrgRootTreeNode(Map<String, Object> customParams) {
		// 初始化树形节点
		boolean isHideShowAllOrgCheckbox = true;
		// 0 leaves the choice of root to the org service.
		long rootOrgId = 0L;
		Object paramInitRootOrgId = customParams.get("initRootOrgId");
		if (StringUtils.isNotBlank(paramInitRootOrgId)) {
			long initRootOrgId = Long.parseLong(paramInitRootOrgId.toString());
			// An initRootOrgId equal to the system root counts as absent, so the show-all-org
			// checkbox stays hidden; a non-numeric value throws NumberFormatException.
			if (OrgUnitServiceHelper.getRootOrgId() != initRootOrgId) {
				isHideShowAllOrgCheckbox = false;
				rootOrgId = initRootOrgId;
			}
		}
		//设置初始化根ID
		Object initOrgId = customParams.get("initOrgId");
		// initOrgId is cached only when it differs from initRootOrgId as an object; when cached,
		// initRootNode gives the root an empty child list.
		if(StringUtils.isNotBlank(initOrgId) && !initOrgId.equals(paramInitRootOrgId)){
			getPageCache().put("initOrgId", initOrgId.toString());
		}
		OrgTreeParam param = getAdminOrgTreeParam();
		param.setId(rootOrgId);
		TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
		if (root == null && rootOrgId != 0L) {// 指定的根组织取不到时，改用默认根节点
			isHideShowAllOrgCheckbox = true;
			param.setId(0L);
			root = OrgUnitServiceHelper.getTreeRootNodeById(param);
		}
		//初始化根节点
		initRootNode(root, isHideShowAllOrgCheckbox, param);
	}

	private void initRootNode(TreeNode root, boolean isHideShowAllOrgCheckbox, OrgTreeParam param) {
		if (root == null) {// 无根节点时创建“全部”节点
			// The fallback root has id "0", so refreshNodeChildren asks the service for the
			// children of org 0.
			root = new TreeNode("", "0", ResManager.loadKDString("全部", "UserTreeListPlugin_2", "bos-sec-user"));
			root.setChildren(refreshNodeChildren(root.getId(), param, true));
			root.setIsOpened(true);
		} else {
			//没设置组织id则返回子级组织，否直接返回空
			String initOrgIdCache = getPageCache().get("initOrgId");
			// The root gets its real children only when no initOrgId was cached.
			if(StringUtils.isBlank(initOrgIdCache)){
				root.setChildren(refreshNodeChildren(root.getId(), param, true));
			}else{
				root.setChildren(new ArrayList<>());
			}

		}
		String rootId = root.getId();
		// refreshNode later compares node ids with this root id to decide where to append the
		// synthetic nodes.
		getTreeModel().setRoot(root);
		getTreeModel().setCurrentNodeId(rootId);
		log.debug("左树根节点ID为：" + rootId);
		// 控制【显示全部组织】的可见性
		if (isHideShowAllOrgCheckbox) {
			getView().setVisible(Boolean.FALSE, "showallorg");
		} else {
			getView().setVisible(Boolean.TRUE, "showallorg");
			// Cached "1" is the switch that lets addSubOrgFilter restrict the list to the initial
			// root's subordinate orgs.
			getPageCache().put("showallorg", "1");
		}
	}

	/**
	 * 刷新子节点
	 */
	private List<TreeNode> refreshNodeChildren(String nodeId, OrgTreeParam param, boolean isRootNode) {
		if (param == null) { // 商务伙伴人员
			// Returns null rather than an empty list; callers pass it straight to setChildren.
			return null;
		}
		// nodeId must be numeric; refreshNode screens out the synthetic ids before calling.
		param.setId(Long.parseLong(nodeId));
		// 取子部门
		List<TreeNode> treeNodes = OrgUnitServiceHelper.getTreeChildren(param);
		if (isRootNode) {// 根节点增加“未分配部门”
			TreeNode noOrgNode = new TreeNode(nodeId, NO_ORG, NODE_NAME_UNKNOWN, false);
			// Adding here needs the service to return a mutable list; the unassigned node always
			// comes before the type branch.
			treeNodes.add(noOrgNode);

			boolean isShowOtherTypeNode = false;
			String isShowOtherTypeNodeCache = getPageCache().get("isShowOtherTypeNode");
			if (StringUtils.isNotBlank(isShowOtherTypeNodeCache)) {
				isShowOtherTypeNode = Boolean.parseBoolean(isShowOtherTypeNodeCache);
			}
			if (isShowOtherTypeNode) {
				TreeNode otherTypeNode = new TreeNode(nodeId, NODE_ID_EXTERNAL_USER_TYPE, getExternalUserTypeNodeName(),
						true);
				treeNodes.add(otherTypeNode);
			}
		}
		return treeNodes;
	}

	/**
	 * Unassigned nodes get no children set, the branch root gets its type nodes, type nodes get
	 * nothing, and any other id is an org id whose children are loaded; only the root's id also
	 * receives the synthetic nodes.
	 */
	public void refreshNode(RefreshNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		if (NO_ORG.equalsIgnoreCase(nodeId)) {
			return;
		}
		if (nodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
			if (NODE_ID_EXTERNAL_USER_TYPE.equals(nodeId)) {
				e.setChildNodes(getOtherUserTypeNode());
			}
			return;
		}
		e.setChildNodes(refreshNodeChildren(nodeId, getAdminOrgTreeParam(), nodeId.equals(getTreeModel().getRoot().getId())));
	}

	private OrgTreeParam getAdminOrgTreeParam() {
		// A new param is built on each call, so each tree load reads the current charge orgs and
		// list filters again.
		OrgTreeParam param = new OrgTreeParam();
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		param.setOrgRangeList(UserOperationUtils.getAdminChargeOrgs(listShowParameter, getPageCache()));

		addOrgByListFilterParameter(param);
		//非F7或可控制选择模式时，根节点按组织范围构建
		boolean buildRootNodeInRange = !listShowParameter.isLookUp() || F7_STYLE_CONTROLLED == listShowParameter.getF7Style();
		param.setBuildRootNodeInRange(buildRootNodeInRange);
		return param;
	}

    /**
     * 如果是可控制选择模式，则把基础资料过滤项中的相关内容也过滤出来
     * @param param
     */
	private void addOrgByListFilterParameter(OrgTreeParam param) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (F7_STYLE_CONTROLLED != listShowParameter.getF7Style()) {
            return;
        }

        Set<Long> orgIds = getOrgByListFilterParameter(param, listShowParameter.getListFilterParameter().getQFilters());
        if (orgIds == null) {
            return;
        }

        // A null range means no restriction, so the filter orgs become the range; otherwise the
        // existing list is narrowed in place. Example: range [10, 20, 30] and filter orgs {20, 40}
        // give [20].
        List<Long> orgRangeList = param.getOrgRangeList();
        if (null == orgRangeList) {
            param.setOrgRangeList(new ArrayList<>(orgIds));
        } else {
            orgRangeList.retainAll(orgIds);
        }
    }

	/**
	 * 根据过滤项加载所有的BOS组织
	 *
	 * @param param       过滤过的父级组织
	 * @param listFilters 过滤项列表
	 * @return 本次过滤的组织集合，如果过滤项为空（表明没过滤）或过滤项就是启用与状态（意味着没过滤）就返回null
	 */
    private Set<Long> getOrgByListFilterParameter(OrgTreeParam param, List<QFilter> listFilters) {
		if(listFilters == null || listFilters.isEmpty()){
			return null;
		}

		// Filters on enable or status alone select no particular department, so in that case null
		// is returned and the range is left as it is.
		boolean hasCustomFilter = false;
		String proName = "";
		StringBuilder filterCacheKey = new StringBuilder();
		for (QFilter filter : listFilters) {
			// The cache key keeps the filters' order, so the same filters in another order miss
			// the cache.
			filterCacheKey.append(filter.toString());
			proName = filter.getProperty();
			//启用与状态的过滤项不算作自定义过滤项
			if (!"enable".equals(proName) && !"status".equals(proName)) {
				hasCustomFilter = true;
			}
		}

		if (!hasCustomFilter) {
			return null;
		}

        String filterCache = this.getPageCache().get(F7_STYLE_CONTROLLED_FILTER_CACHE);
        if (filterCache != null) {
            Map<String, Set<Long>> filterOrgIdMap = (Map<String, Set<Long>>)SerializationUtils.fromJsonString(filterCache, Map.class);
            Collection<Long> orgIds = filterOrgIdMap.get(filterCacheKey.toString());
            if (orgIds != null) {
                return new HashSet<>(orgIds);
            }
        }

		List<QFilter> filters = new ArrayList<>(listFilters);
		// With a parent org set, only users in its subordinate orgs count; no subordinates returns
		// an empty set, which empties the org range.
		if (param.getId() > 0) {
			//根据过滤出来的组织进行过滤,保证过滤后的组织在指定父组织内
			List<Long> parentIds = new ArrayList<>(1);
			parentIds.add(param.getId());
            List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, parentIds, false);
            if (CollectionUtils.isEmpty(subOrgIds)) {
                return new HashSet<>(0);
            }
            QFilter dptFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "in", subOrgIds);
            filters.add(dptFilter);
		}

        Set<Long> orgIds = new HashSet<>(64);
        // Reads the department of every user entry that matches the filters; the set drops
        // duplicate department ids.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserTreeListPlugin.getOrgByListFilterParameter", "bos_user", PROP_ENTRY_ENTITY_DPT, filters.toArray(new QFilter[filters.size()]), "")) {
            for (Row row : dataSet) {
                orgIds.add(row.getLong(PROP_ENTRY_ENTITY_DPT));
            }
        }
        // The cached map is replaced, not merged, so it holds only the latest filter combination.
        Map<String, Set<Long>> filterOrgIdMap = new HashMap<>(1);
        filterOrgIdMap.put(filterCacheKey.toString(), orgIds);
        this.getPageCache().put(F7_STYLE_CONTROLLED_FILTER_CACHE, SerializationUtils.toJsonString(filterOrgIdMap));
        return orgIds;
    }

	// 其它类型用户节点：根据pageCache中externalUserType标识来加载节点
	private List<TreeNode> getOtherUserTypeNode() {
		// No type filter means no type nodes; otherwise the enabled, visible user types are loaded
		// and ordered by number, and each becomes a child of the branch with id prefix plus type
		// id.
		QFilter externalUserTypeFilter = getExternalUserTypeFilter();
		if (externalUserTypeFilter == null) {
			return new ArrayList<>();
		}
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
		QFilter[] filters = new QFilter[] { enableFilter, visibleFilter, externalUserTypeFilter };

		Map<Object, DynamicObject> typeMap = BusinessDataServiceHelper.loadFromCache("bos_usertype",
				"id,number,name", filters, "number");
		if (typeMap == null || typeMap.isEmpty()) {
			return new ArrayList<>();
		}

		List<TreeNode> typeNodes = new ArrayList<>(typeMap.size());
		for (DynamicObject typeObj : typeMap.values()) {
			TreeNode typeNode = new TreeNode(NODE_ID_EXTERNAL_USER_TYPE,
					NODE_ID_EXTERNAL_USER_TYPE + typeObj.getString("id"), typeObj.getString("name"));
			typeNodes.add(typeNode);
		}
		return typeNodes;
	}

	// 根据externalUserType构造用户类型Filter
	private QFilter getExternalUserTypeFilter() {
		QFilter idFilter = null;
		// "all" selects every type whose category is "2"; any other cached text is handed to
		// UserOperationUtils, and each id it returns must parse as a long or Long.valueOf throws.
		String externalUserType = this.getPageCache().get("externalUserType");
		if (StringUtils.isBlank(externalUserType)) {
			return idFilter;
		}
		if ("all".equalsIgnoreCase(externalUserType)) {
			idFilter = new QFilter("category", "=", "2");
		} else {
			Set<String> userTypeSet = UserOperationUtils.getExternalUserTypeSet(externalUserType);
			if (userTypeSet.isEmpty()) {
				return idFilter;
			}
			List<Long> ids = new ArrayList<>(userTypeSet.size());
			for (String userTypeId : userTypeSet) {
				ids.add(Long.valueOf(userTypeId));
			}
			idFilter = new QFilter("id", "in", ids);
		}
		return idFilter;
	}

	/**
	 * A null list allows any node; otherwise each element's text is compared with nodeId. Example:
	 * [100L] with "100" is true, and an empty list is always false.
	 */
	private boolean isOrgInCharge(List<Long> chargeOrgList, String nodeId) {
		if (chargeOrgList == null) {
			return true;
		}
		boolean isInitDepartment = false;
		int max = chargeOrgList.size();
		for (int i = 0; i < max; i++) {
			Object orgId = chargeOrgList.get(i);
			if (nodeId.equals(orgId.toString())) {
				isInitDepartment = true;
				break;
			}
		}
		return isInitDepartment;
	}

	// 是否为F7用户选择界面
	private boolean isUserF7() {
		return ((ListShowParameter) getView().getFormShowParameter()).isLookUp();
	}

	public void expendTreeNode(TreeNodeEvent e) {
		// Expands the node, then moves focus to the initial org node for view "01".
		treeListView.getTreeView().expand(e.getNodeId().toString());

		OrgTreeUtils.focusInitOrgTreeNode((ListView) this.getView(), "01");
	}

	/**
	 * 查询所点击节点的子节点
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// String.valueOf turns a missing parent id into the text "null".
		treeListView.getTreeView().queryTreeNodeChildren(
				String.valueOf(e.getParentNodeId()), String.valueOf(e.getNodeId()));
	}

	// 根据树节点构造单据列表查询条件
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		//取消默认的树形单据过滤方式，由此处自行添加过滤项
		e.setCancel(true);
		// 如果当前单据搜索导致刷新，则单据不做左部树形的过滤
		if (isFilterContainerSearchClick) {
			return;
		}

		// Four cases follow: unassigned, the external branch root, an external type node, and a
		// real department.
		String nodeId = e.getNodeId().toString();
		QFilter treeListFilter = null;
		List<Long> userTypeIds = null;
		if (NO_ORG.equals(nodeId)) { // 未分配部门
			treeListFilter = QFilter.isNull(PROP_ENTRY_ENTITY_DPT);
			userTypeIds = UserUtils.getUserTypeByCategory("1");
		} else if (nodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {// 外部用户类型节点
			getView().getFormShowParameter().setCustomParam(EXTERNAL_NODE_ID, nodeId);
			if (NODE_ID_EXTERNAL_USER_TYPE.equals(nodeId)) {// 外部用户
				// The checkbox value is cast to Boolean, so it must be non-null here.
				if ((Boolean) this.getModel().getValue(CHK_INCLUDE_CHILD)) {
					// 选择了“包含子级”，查所有外部用户
					userTypeIds = UserUtils.getUserTypeByCategory("2");
				} else {
					// 没有选择“包含子级”，外部用户下无数据
					userTypeIds = new ArrayList<Long>(0);
				}
			} else {// 外部用户类型节点
				// Example: "externalUserType5" gives "5"; a blank suffix leaves userTypeIds null.
				String userTypeId = StringUtils.substringAfterLast(nodeId, NODE_ID_EXTERNAL_USER_TYPE);
				if (StringUtils.isNotBlank(userTypeId)) {
					userTypeIds = new ArrayList<Long>(1);
					userTypeIds.add(Long.valueOf(userTypeId));
				}
			}
		} else { // 其它真部门
			long orgId = Long.parseLong(nodeId);
			if (Boolean.parseBoolean(this.getModel().getValue(CHK_INCLUDE_CHILD).toString())) {
				// For the system root with children included, no department filter is added, so
				// all departments show.
				if (OrgUnitServiceHelper.getRootOrgId() != orgId) {// 总部不过滤
					treeListFilter = getNotRootNodeFilter(orgId);
				}
			} else {
				treeListFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "=", orgId);
			}
		}

		//缓存树形节点最终确定的用户类型
		getView().getFormShowParameter().setCustomParam(BUILD_TREE_USERTYPE_FILTER, userTypeIds);

		// The user-type filter may be null; whichever filter exists is used, and both are ANDed.
		// Example: org 100 with children unchecked and no user types gives only entryentity.dpt =
		// 100.
		QFilter userTypesFilter = UserUtils.getUserTypesLikeFilter(userTypeIds);
		if (treeListFilter == null) {
			treeListFilter = userTypesFilter;
		} else if (userTypesFilter != null) {
			treeListFilter = treeListFilter.and(userTypesFilter);
		}

		// With both filters null nothing is added; since the default tree filter was cancelled,
		// the list is then not restricted by the tree.
		if(treeListFilter != null){
			e.addQFilter(treeListFilter);
		}
	}

	private QFilter getNotRootNodeFilter(long orgId) {
		List<Long> orgIds = new ArrayList<>(1);
		orgIds.add(orgId);
		List<Long> orgIncludeSubs = OrgViewUtils.getSubOrgIdIncludeGrand("01", orgIds, true, null);

		// A null result becomes an empty list, giving an "in" filter with no values.
		if (Objects.isNull(orgIncludeSubs)) {
			orgIncludeSubs = Collections.emptyList();
		}

		QFilter treeListFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "in", orgIncludeSubs);
		return treeListFilter;
	}

	/**
	 * 单据方案搜索按钮事件处理，不按树形过滤
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// 开启标识，单据列表过滤时，树形不作处理
		this.isFilterContainerSearchClick = true;
		// The base search runs first, then the cached list-row-click state is cleared.
		super.filterContainerSearchClick(args);
		// 清除列表行点击的缓存
		OrgTreeUtils.removeListRowClickCache(this.getPageCache());
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		//追加下级组织过滤项
		List<QFilter> filters = e.getQFilters();
		// New filters are added to the event's own list, so they apply to this query.
		addSubOrgFilter(filters);
	}

	/**
	 * Adds a filter only when show-all-org is unticked, the focus is not an external node, an
	 * initRootOrgId parameter exists and initRootNode showed the checkbox; the subordinate filter
	 * is built once per page and then read back from JSON.
	 */
	private void addSubOrgFilter(List<QFilter> filters) {
		//勾选了显示全部组织，则直接返回
		if((Boolean) this.getModel().getValue("showallorg")){
			return;
		}
		//当前聚焦节点有两种情况，商务伙伴人员节点及其子节点“externalUserType”,非商务伙伴人员（entryentity.dpt）
		String focusNodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
		if(!StringUtils.isBlank(focusNodeId) && focusNodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)){
			return;
		}

		//有初始化参数时才有处理必要，否则直接返回
		Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object initRootOrgId = customParams.get("initRootOrgId");
		if(StringUtils.isBlank(initRootOrgId)){
			return;
		}

		//显示全部组织复选框可见时，才有进行过滤的必要
		Object showallorgCache = this.getPageCache().get("showallorg");
		if(!"1".equals(showallorgCache)){
			return;
		}
		String cacheKey = "initRootOrgId_subOrgQFilter";
		String subOrgQFilterCache = this.getPageCache().get(cacheKey);
		QFilter subOrgFilter;
		if(StringUtils.isBlank(subOrgQFilterCache)){
            List<Long> subOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(Long.valueOf(initRootOrgId.toString())), true);
            subOrgFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "in", subOrgList);
            this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(subOrgFilter));
		}else {
            subOrgFilter = SerializationUtils.fromJsonString(subOrgQFilterCache, QFilter.class);
        }

		//需考虑到未分配部门的用户
		subOrgFilter = subOrgFilter.or(QFilter.isNull(PROP_ENTRY_ENTITY_DPT));
		filters.add(subOrgFilter);
	}

	// 复选框切换：包含子级、显示全部组织
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The property name is read before the loading callback and captured for it.
		final String proName = e.getProperty().getName();
		BaseMessageUtils.showLoading(this.getView(), () ->{
			if (CHK_INCLUDE_CHILD.equals(proName)) {
				TreeView tv = treeListView.getTreeView();
				Map<String, Object> focusMap = tv.getTreeState().getFocusNode();
				if (focusMap != null) {
					// Clicking the focused node again reruns buildTreeListFilter with the new
					// checkbox value.
					tv.treeNodeClick(String.valueOf(focusMap.get("parentid")), String.valueOf(focusMap.get("id")));
				}
			} else if ("showallorg".equals(proName)) {
				showAllOrg();
			}
		});
	}

	/**
	 * Does nothing without an initRootOrgId parameter; ticked means root 0, which lets the service
	 * choose the root, and unticked means the initial root org; OrgTreeUtils then rebuilds the
	 * tree from the param.
	 */
	private void showAllOrg() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object paramInitRootOrgId = customParams.get("initRootOrgId");
		if (paramInitRootOrgId == null) {
			return;
		}
		long rootOrgId = 0;
		if (!(Boolean) this.getModel().getValue("showallorg")) {// 未勾选时以初始根组织为根
			rootOrgId = Long.parseLong(paramInitRootOrgId.toString());
		}

		OrgTreeParam param = getAdminOrgTreeParam();
		param.setId(rootOrgId);
		OrgTreeUtils.fireClickShowAllOrgCheckBox((ListView) this.getView(), param);
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter parameter = (BillShowParameter) e.getParameter();

		// 新增界面处理，如果树节点选择的不是控制范围之内的部门，界面部门不设缺省值
		beforeShowAddNewPage(parameter);
	}

	private void beforeShowAddNewPage(BillShowParameter parameter) {
		// A new bill is detected either by the status enum or by its int value; only then is the
		// cached charge user removed.
		if (BillOperationStatus.ADDNEW.equals(parameter.getBillStatus()) || BillOperationStatus.ADDNEW.getValue() == parameter.getBillStatusValue().intValue()) {
			this.getPageCache().remove(CACHE_CHARGE_USER);
		}

		// Without a focused node the root id is used instead.
		String nodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
		if (StringUtils.isBlank(nodeId)) {
			TreeNode rootNode = treeListView.getTreeModel().getRoot();
			nodeId = rootNode.getId();
		}
		boolean isInitDepartment = false;
		// Synthetic nodes never give a default department; an org node does only when it is in the
		// admin charge orgs.
		if (!NO_ORG.equalsIgnoreCase(nodeId) && !nodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
			isInitDepartment = isOrgInCharge(UserOperationUtils
					.getAdminChargeOrgs((ListShowParameter) this.getView().getFormShowParameter(), this.getPageCache()),
					nodeId);
		}
		if (isInitDepartment) {
			parameter.setCustomParam("orgId", nodeId);
		} else {
			parameter.setCustomParam("orgId", "");
		}
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Every toolbar click puts "syncToYzj" = "1" in the page cache, whatever the item.
		this.getPageCache().put("syncToYzj", "1");
		switch (evt.getItemKey()) {
		case BTN_BAR_SHARE:
			chatYZJ(evt);
			break;
		default:
			break;
		}
	}

	/**
	 * Needs at least one selected row and shows a tip otherwise; each primary key is cast to Long.
	 * The click is cancelled in both paths, so the item's default handling does not run.
	 */
	private void chatYZJ(BeforeItemClickEvent evt) {
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection listSelect = billList.getSelectedRows();
		if (Utils.isListEmpty(listSelect)) {
			this.getView().showTipNotification(UserMessage.getMessage("M00056"));
			evt.setCancel(true);
			return;
		}

		int count = listSelect.size();
		List<Long> lstUserId = new ArrayList<>(count);
		for (ListSelectedRow row : listSelect) {
			long userId = (Long) row.getPrimaryKeyValue();
			lstUserId.add(userId);
		}

		UserOperationUtils.chatYZJ(getView(), lstUserId);
		evt.setCancel(true);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "bar_director":// 组织负责人
			showOrgDirectorForm();
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
			case "dingtalksynchronization":
				// The task runs once in the background with the request context, and the progress
				// form opens right away without waiting for it.
				ThreadPools.executeOnceIncludeRequestContext("syn-dingding", new SynDingTalkTask());
				this.showSynProgress();
				break;
			case "wechatsynchronization":
				// The success message appears only when the sync helper returns true.
				if(UserOperationUtils.synWxqyh(this.getView())){
					this.getView().showSuccessNotification(UserMessage.getMessage("M00058"));
				}
				break;
			case "hwwelinksynchronization":
				if(UserOperationUtils.synWeLink(this.getView())){
					this.getView().showSuccessNotification(UserMessage.getMessage("M00059"));
				}
				break;
			default:
				break;
		}
	}

	private void showOrgDirectorForm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_user_director");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 设置org参数,当前组织id
		formShowParameter.setCustomParam("org", this.getTreeListView().getTreeView().getTreeState().getFocusNodeId());
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRow row = billList.getCurrentSelectedRowInfo();
		// The user parameter is set only when a row is current.
		if (row != null) {
			// 选中一行
			formShowParameter.setCustomParam("user", row.getPrimaryKeyValue());
		}
		this.getView().showForm(formShowParameter);
	}

	// 处理绑定部门
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		// Default row-click handling is cancelled; OrgTreeUtils decides from the page cache
		// whether the tree should follow this click.
		evt.setCancel(true);
		if (!OrgTreeUtils.focusTreeNodeAfterListRowClick(evt, this.getPageCache())) {
			return;
		}

		ListSelectedRow row = evt.getCurrentListSelectedRow();
		Object entityId = row.getEntryPrimaryKeyValue();
		// No entry key means the row has no department entry, so the focus is left as it is.
		if (entityId == null) {// 未知部门
			return;
		}

		Object userId = row.getPrimaryKeyValue();
		// entityId is cast to long, so it must be a Long.
		Object[] userInfo = getListRowClickOrgId(userId, (long) entityId);

		// A missing user type is treated as "1".
		String userType = userInfo[1] == null ? "1" : userInfo[1].toString();
		// 首先按当前界面属性类型
		String focusNodeId = getDefaultFocusNodeIdByUserType(userType);

		// 如果没有保持原类别，重新选择焦点节点到用户类型节点
		if (StringUtils.isBlank(focusNodeId)) {
			// Org id 0 means the clicked entry has no department, so a node is picked by user type
			// instead.
			long orgId = (long) userInfo[0];
			if (orgId == 0) {// 未置用户部门
				focusNodeId = getFocusNodeIdByUserType(userType);
			} else {
				// 定位到用户部门
				focusNodeId = Long.toString(orgId);
			}
		}
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(focusNodeId, (ListView) this.getView(), "01");
		// The search matches the node id, not its name.
		searchParam.setSearchById(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	/**
	 * Keeps the current focus only when it is a type node whose suffix equals one of the
	 * comma-separated types. Example: focus "externalUserType5" and types "3,5" keep the focus;
	 * anything else returns "".
	 */
	private String getDefaultFocusNodeIdByUserType(String userType) {
		TreeView treeView = this.getTreeListView().getTreeView();
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		if (focusNodeId != null && focusNodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
			// 判断选中的节点，是否还有此类型，如果有，定位，否则再重定位
			if (!focusNodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
				return "";
			}
			String[] userTypes = userType.split(",");
			for (String type : userTypes) {
				if (focusNodeId.equals(NODE_ID_EXTERNAL_USER_TYPE + type)) {
					return focusNodeId;
				}
			}
			return "";
		}

		return "";
	}

	// 根据用户类型确定焦点节点
	private String getFocusNodeIdByUserType(String userType) {
		String focusUserTypeNodeId = null;
		List<String> userTypeNodeIds = new ArrayList<>(16);
		if ("1".equals(userType) || "6".equals(userType)) {
			userTypeNodeIds.add(NO_ORG);
		} else { // 其它类型用户
			// This call also rewrites the only-external flag in the page cache.
			boolean onlyShowExternalUser = isOnlyShowExternalUser(this.getView().getFormShowParameter().getCustomParams());
			String[] userTypeArr = userType.split(",");
			for (String type : userTypeArr) {
				if (!StringUtils.isBlank(type)) {
					if ("1".equals(type)) {
						if (!onlyShowExternalUser) {
							userTypeNodeIds.add(NO_ORG);
						}
					} else {
						String userTypeNodeId = NODE_ID_EXTERNAL_USER_TYPE + type;
						if (focusUserTypeNodeId == null) {
							focusUserTypeNodeId = userTypeNodeId;
						}
						userTypeNodeIds.add(userTypeNodeId);
					}
				}
			}
		}

		TreeView treeView = this.getTreeListView().getTreeView();
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		if (userTypeNodeIds.contains(focusNodeId)) {
			return focusNodeId;
		}

		TreeNode rootNode = this.getTreeModel().getRoot();
		if (rootNode == null) {// 无根节点，按原始值处理
			return focusNodeId;
		}

		if (userTypeNodeIds.contains(NO_ORG)) {
			focusNodeId = NO_ORG;
		} else {
			focusNodeId = focusUserTypeNodeId;
		}

		return focusNodeId;
	}

	// 取用户已绑定的部门及用户类型
	private Object[] getListRowClickOrgId(Object userId, long entityId) {
		long orgId = 0;
		QFilter idFilter = new QFilter("id", "=", userId);
		QFilter[] filters = new QFilter[] { idFilter };
		DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
				"usertype,entryentity.dpt", filters);
		if (userObj == null) {
			return new Object[] { orgId, "1" };
		}

		DynamicObjectCollection posEntryColObj = userObj.getDynamicObjectCollection("entryentity");
		if (Utils.isListEmpty(posEntryColObj)) {
			return new Object[] { orgId, userObj.getString("usertype") };
		}

		for (DynamicObject posEntryObj : posEntryColObj) {
			if (entityId != posEntryObj.getLong("id")) {
				continue;
			}

			DynamicObject orgObj = posEntryObj.getDynamicObject("dpt");
			if (orgObj != null) {
				orgId = orgObj.getLong("id");
			}
			break;
		}

		return new Object[] { orgId, userObj.getString("usertype") };
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof EntityOperate) {
			EntityOperate opService = (EntityOperate) source;
			OperateOption op = opService.getOption();
			// Entity operations started from this list carry "isFrom_bos_user_Page" = "1" as an
			// option variable.
			op.setVariableValue("isFrom_bos_user_Page", "1");
		}
	}

	public void search(SearchEnterEvent evt) {
		// Blank search text is ignored; a found node is clicked, which reloads the list for it.
		if (StringUtils.isBlank(evt.getText())) {
			return;
		}
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(evt.getText(), (ListView) this.getView(), "01");
		searchParam.setClickNode(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	/**
	 * 展示同步进度
	 */
	private void showSynProgress() {
		// Opens the progress form as a modal with isOpenNewTab set to true.
		FormShowParameter para = new FormShowParameter();
		//设置弹出式
		para.getOpenStyle().setShowType(ShowType.Modal);
		//设置表单id
		para.setFormId("bos_user_syn_third_app");
		//设置自定义参数
		para.setCustomParam("isOpenNewTab",Boolean.TRUE);

		this.getView().showForm(para);
	}
}
