/*
 * Draws a reporting-relationship chart of positions for one report type in the custom control
 * "customcontrolap", and fills the entry "entryentity" with the users holding a chosen position.
 * On bind, the custom params reporttype and position prefill the model and are sent to the control
 * as setData and setPositionFocus calls; the query and refresh toolbar items resend them through
 * postData. showChart loads bos_reportrelation rows, adds a parentless row for each superior that
 * never appears as a position, and buildChildrenNodes with getIntegrityNode links the nodes into
 * trees. The position F7 only offers positions found in relations of the current report type, and
 * clicking a chart node raises clickPosition, which refills the entry.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 岗位关系图。
 */
public class PostRelationChartPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    // view 控件
    private static final String TBL_QUERY = "tblquery";
    private static final String TOOL_BARAP1 = "toolbarap1";
    private static final String TOOL_BARAP = "toolbarap";
    private static final String TBL_REFRESH = "tblrefresh";

    // model 字段
    private static final String REPORT_TYPE = "reporttype";

    // form 属性
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    private static final String POSITION_ID = "position.id";
    private static final String SUPERIOR_POSITION_ID = "superiorposition.id";
    private static final String POSITION_NAME = "position.name";
    private static final String BOS_REPORT_TYPE = "bos_reporttype";
    private static final String BOS_POSITION = "bos_position";

    // 控件调用自定义参数信息 key
    private static final String METHOD_NAME = "methodName";

    /*
        加载界面时对岗位组织控件构建数据
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 获取画像容器
        CustomControl control = (CustomControl) this.getView().getControl("customcontrolap");

        // 构造方法调用参数
        Object[] param = new Object[]{getParams(REPORT_TYPE, BOS_REPORT_TYPE, "setData"),
                getParams("position", BOS_POSITION, "setPositionFocus")};

        // 构建画像数据
        control.setData(param);
    }

    /*
        构造控件画像方法调用参数
        @param customParamKey: 内容参数 key
        @param entityName: 实体名
        @param methodName: 需要调用的方法
     */
    private Map<String, Object> getParams(String customParamKey, String entityName, String methodName) {
        // 构造方法调用参数
        Map<String, Object> params = new HashMap<>(2);

        // 获取内容参数
        if (this.getView().getFormShowParameter().getCustomParam(customParamKey) != null) {
            // 获取控件回显信息
            long id = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam(customParamKey));

            // 查询对应实体
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entityName,
                    new QFilter[]{new QFilter("id", "=", id)});

            // 回显模型
            getModel().setValue(customParamKey, obj);

            // 设置方法调用参数
            params.put(METHOD_NAME, methodName);
            // Only the report type needs a server-built value: it is sent as the whole tree list
            // from showChart, while the position is sent as its id string for the control to
            // highlight.
            if (customParamKey.equals(REPORT_TYPE)) {
                params.put("value", showChart(obj));
            } else {
                params.put("value", String.valueOf(id));
            }
        }
        // When the custom param is absent the map is empty, with no methodName, and is still
        // placed in the array given to the control.
        return params;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners are needed: this one limits the position F7 through beforeF7Select, and
        // the item clicks on both toolbars reach itemClick.
        BasedataEdit position = (BasedataEdit) this.getControl("position");
        position.addBeforeF7SelectListener(this);
        addItemClickListeners(TOOL_BARAP1, TOOL_BARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Both values are read from the model before the branch, so a query and a refresh work on
        // the same current selections.
        DynamicObject reportTypeObj = (DynamicObject) this.getModel().getValue(REPORT_TYPE);
        DynamicObject postObj = (DynamicObject) this.getModel().getValue("position");
        if (TBL_QUERY.equals(itemKey)) {
            if (reportTypeObj == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择汇报类型。", "PostRelationChartPlugin_0", "bos-sec-user", new Object[0]));
                return;
            }
            postData(reportTypeObj, postObj);
        }
        // Unlike the query, a refresh with no report type returns without a tip.
        if (TBL_REFRESH.equals(itemKey)) {
            if (reportTypeObj == null) {
                return;
            }
            postData(reportTypeObj, postObj);
        }
    }

    /*
        刷新组织画像控件
        @param reportTypeObj： 汇报类型
        @param postObj: 岗位
     */
    private void postData(DynamicObject reportTypeObj, DynamicObject postObj) {
        CustomControl control = (CustomControl) this.getView().getControl("customcontrolap");
        // Slot 0 always carries setData; slot 1 stays null when no position is chosen, so then the
        // control gets no focus call.
        Object[] param = new Object[2];
        // 构造组织分类默认展示方法调用参数
        Map<String, Object> treeParams = new HashMap<>(3);
        // 如果选择了岗位数据，会根据岗位选择删选组织数据，并将该岗位进行高亮
        if (postObj != null) {
            Map<String, Object> focusParams = new HashMap<>(2);
            long positionId = postObj.getLong("id");
            // The entry is refilled with the chosen position's users before the focus call is
            // queued, so the list matches the highlighted node.
            getPeopleUnderPosition(positionId);
            focusParams.put(METHOD_NAME, "setPositionFocus");
            focusParams.put("value", String.valueOf(positionId));
            param[1] = focusParams;
        }
        treeParams.put(METHOD_NAME, "setData");
        treeParams.put("value", showChart(reportTypeObj));
        // A new timestamp on each call makes two refreshes of the same tree still send different
        // data.
        treeParams.put("randomKey", new Date());
        param[0] = treeParams;

        control.setData(param);
    }

    /*
        获取岗位下一级人员信息
        @param positionId： 岗位 id
     */
    private void getPeopleUnderPosition(long positionId) {
        // bos_userposition rows link users to a post; this filter keeps only those for the given
        // position.
        QFilter positionIdFilter = new QFilter("post", "=", positionId);
        // i is the row index for setValue; it counts only rows actually created, and the entry is
        // cleared first, so it starts at 0 and matches each new row.
        int i = 0;
        getModel().deleteEntryData("entryentity");
        Map<Object, DynamicObject> userPositionMap = BusinessDataServiceHelper
                .loadFromCache("bos_userposition", new QFilter[]{positionIdFilter});
        for (Map.Entry<Object, DynamicObject> entry : userPositionMap.entrySet()) {
            DynamicObject userObj = entry.getValue().getDynamicObject("user");
            DynamicObject orgObj = entry.getValue().getDynamicObject("org");
            DynamicObject structureObj = entry.getValue().getDynamicObject("orgstructure");
            // An assignment missing its user, org or structure is skipped.
            if (userObj == null || orgObj == null || structureObj == null) {
                continue;
            }
            String name = userObj.getString("name");
            String number = userObj.getString("number");
            String dptName = orgObj.getString("name");
            String dptFullName = structureObj.getString("fullname");

            // The row is appended only after all three objects are present, so skipped records
            // leave no empty row behind.
            getModel().createNewEntryRow("entryentity");
            getModel().setValue("name", name, i);
            getModel().setValue("number", number, i);
            getModel().setValue("dpt", dptName, i);
            getModel().setValue("dptfullname", dptFullName, i);
            i++;
        }
    }

    /*
        岗位 F7 选择事件，下拉岗位列表进行删选，只展示该汇报类型下面所存在的岗位
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 获取当前点击控件信息
        String propName = evt.getProperty().getName();
        // For any property other than position the list stays empty and is still applied as the id
        // filter below.
        List<Long> positionIds = new ArrayList<>(8);
        if ("position".equals(propName)) {
            QFilter[] qFilter = new QFilter[1];
            DynamicObject reportTypeObj = (DynamicObject) this.getModel().getValue(REPORT_TYPE);
            // Without a report type there is nothing to filter by, so the F7 is cancelled rather
            // than opened unfiltered.
            if (reportTypeObj == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择汇报类型。", "PostRelationChartPlugin_0", "bos-sec-user", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Relations are filtered by the report type's id, so only positions from that type's
            // rows reach the list.
            qFilter[0] = new QFilter(REPORT_TYPE, "=", reportTypeObj.getLong("id"));
            positionIds = queryF7Select(qFilter);
        }
        QFilter idFilter = new QFilter("id", "in", positionIds);
        // The cast relies on the F7 form being a list form.
        ListShowParameter listShowPara = (ListShowParameter) evt.getFormShowParameter();
        listShowPara.getListFilterParameter().setFilter(idFilter);
    }

    /*
        岗位下拉删选框现实数据查询
        @param qFilter: 汇报类型
     */
    private List<Long> queryF7Select(QFilter[] qFilter) {
        // Only the position and superior fields are loaded, since only their ids are read below.
        Map<Object, DynamicObject> relationMap = BusinessDataServiceHelper
                .loadFromCache(BOS_REPORT_RELATION, "position,superiorposition", qFilter);
        if (relationMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Both the position and its superior are collected, so a top superior that never appears
        // as a position can still be picked; an id can appear more than once when it sits in
        // several rows.
        List<Long> positionIds = new ArrayList<>(relationMap.size());
        for (DynamicObject relationObj : relationMap.values()) {
            long positionId = relationObj.getLong(POSITION_ID);
            positionIds.add(positionId);
            if (relationObj.get(SUPERIOR_POSITION_ID) != null) {
                positionIds.add(relationObj.getLong(SUPERIOR_POSITION_ID));
            }
        }
        return positionIds;
    }

    /*
        展示组织画像数据
        @param reportTypeObj: 汇报类型分类
     */
    private List<TreeNode> showChart(DynamicObject reportTypeObj) {
        // 构建组织树结构数据
        List<TreeNode> rootNodes = new ArrayList<>(8);
        // 构造要查询的字段
        String selectProperties = "position.id,position.name,superiorposition.id,superiorposition.name";
        // 根据汇报类型过滤数据
        QFilter typeFilter = new QFilter(REPORT_TYPE, "=", reportTypeObj.getLong("id"));

        // 记录所有岗位 id
        Set<String> positionIds = new HashSet<>(10);

        // 记录所有上级岗位 id
        Set<String> sPositionIds = new HashSet<>(10);

        // 根据汇报类型进行删选
        Map<Object, DynamicObject> relationMap = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION,
                selectProperties, new QFilter[]{typeFilter});

        // No relations for this type gives an empty tree.
        if (relationMap.isEmpty()) {
            return new ArrayList<>(0);
        }

        // 获取每一行的岗位信息和岗位所对应的上一级岗位信息
        for (DynamicObject relationObj : relationMap.values()) {
            // Ids are kept as strings because TreeNode ids and parent ids are compared as strings
            // later.
            String pId = relationObj.get(POSITION_ID).toString();
            positionIds.add(pId);
            if (null != relationObj.get(SUPERIOR_POSITION_ID)) {
                String spId = relationObj.get(SUPERIOR_POSITION_ID).toString();
                sPositionIds.add(spId);
            }
        }

        // 由于画像形式是 “雪梨树” 结构，需要有最顶层组织，即记录中存在上级岗位但是不存在岗位的数据
        // 构造虚拟岗位记录信息
        for (String spId : sPositionIds) {
            // Example: rows A under B and B under C give positions {A,B} and superiors {B,C}; C is
            // missing, so a row with C as position and no superior is added, and C becomes the
            // root.
            if (!positionIds.contains(spId)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_REPORT_RELATION);
                DynamicObject positionObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_POSITION,
                        "id,name", new QFilter[]{new QFilter("id", "=", Long.parseLong(spId))});
                dynamicObject.set("position", positionObj);
                dynamicObject.set("superiorposition", null);
                // The virtual row goes into the same map, so buildChildrenNodes builds a node for
                // it with no parent.
                relationMap.put(spId, dynamicObject);
            }
        }

        // 构建 Tree 数据结构
        buildChildrenNodes(relationMap, rootNodes);

        return rootNodes;
    }

    /*
        构建 TreeNode 结构数据
        @param relationMap: 汇报关系 map
        @param rootNodes: TreeNode 数据存储
     */
    private void buildChildrenNodes(Map<Object, DynamicObject> relationMap, List<TreeNode> rootNodes) {
        Collection<DynamicObject> values = relationMap.values();
        List<TreeNode> allNodes = new ArrayList<>(16);
        values.forEach(e -> {
            // Each node takes the position id as id, the superior id as parent id and the position
            // name as text; virtual rows give a null parent id.
            allNodes.add(createTreeNode(e.getString(POSITION_ID), e.getString(SUPERIOR_POSITION_ID),
                    e.getString(POSITION_NAME)));
        });
        for (TreeNode node : allNodes) {
            // The node's data holds the number of distinct users on that position.
            node.setData(getPeopleUnderPositionCount(node.getId()));
            // expend marks a node already attached to its parent by getIntegrityNode; its root was
            // reached when that happened, so it is skipped.
            if (node.isExpend()) {
                continue;
            }
            // Walks up from this node through each parent, attaching nodes on the way, and returns
            // the topmost one.
            TreeNode root = getIntegrityNode(allNodes, node); // 获取根组织
            // checkable marks a root already added, since several starting nodes can lead to the
            // same root.
            if (root.isCheckable()) {
                continue;
            }
            rootNodes.add(root);
            root.setCheckable(true); // 标记为真，避免重复取值
        }
    }

    /*
        根据子节点信息，获取上级父节点信息
        @param nodes: 实体 TreeNode 数据列表
        @param node: 当前 TreeNode 数据
    */
    private TreeNode getIntegrityNode(List<TreeNode> nodes, TreeNode node) {
        // pid and id are read once, so the loop below keeps matching the original parent id even
        // after node is reassigned.
        String pid = node.getParentid();
        String id = node.getId();
        node.setData(getPeopleUnderPositionCount(id));
        // No parent id means this node is a root and ends the upward walk.
        if (StringUtils.isEmpty(pid)) {
            return node;
        }
        for (TreeNode parent : nodes) {
            if (!pid.equals(parent.getId())) {
                continue;
            }
            // longText counts descendants. Example: with A and D under B and B under C, attaching
            // A gives B 1, then B gives C 0+1+1=2; attaching D gives B 1+1+0=2, and since B is
            // already attached C just gets +1, giving 3.
            if (!node.isExpend()) {
                parent.addChild(node);
                parent.setLongText(String.valueOf(Long.parseLong(parent.getLongText()) +
                        1 + Long.parseLong(node.getLongText())));
                node.setExpend(true); // PS: 为防止重复计数，当 Node 下挂到父节点后，将该 Node 的 expend 设置为 true，避免后续重复添加
            } else {
                // The node is already under this parent, so only the one newly attached descendant
                // below it is added.
                parent.setLongText(String.valueOf(Long.parseLong(parent.getLongText()) + 1));
            }
            // Recurses so each ancestor up to the root gets its count updated, and the root is
            // returned.
            node = getIntegrityNode(nodes, parent);
        }
        return node;
    }

    /*
        获取岗位下属人数
        @param positionId: 岗位 id
     */
    private int getPeopleUnderPositionCount(String positionId) {
        // Counts users on the given position by the same post link that getPeopleUnderPosition
        // uses.
        QFilter positionIdFilter = new QFilter("post", "=", Long.parseLong(positionId));
        // A set of user ids means a user with several assignment rows on one post counts once.
        Set<Long> userIds = new HashSet<>(8);
        Map<Object, DynamicObject> userPositionMap = BusinessDataServiceHelper.loadFromCache("bos_userposition",
                "user", new QFilter[]{positionIdFilter});
        for (Map.Entry<Object, DynamicObject> entry : userPositionMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            long userId = dynamicObject.getLong("user.id");
            userIds.add(userId);
        }
        return userIds.size();
    }

    /*
        创建 TreeNode 信息
     */
    private TreeNode createTreeNode(String positionID, String supId, String text) {
        // The superior id goes in first; getIntegrityNode reads it back through getParentid and
        // the position id through getId.
        TreeNode treeNode = new TreeNode(supId, positionID, text);
        // 设置 LongText 类型用于存放下属人员数量
        treeNode.setLongText("0");
        return treeNode;
    }

    /*
        对画像中的组织节点点击监听处理
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Only node clicks from the chart are handled; every other custom event is ignored.
        if (!e.getEventName().equals("clickPosition")) {
            return;
        }

        // The event args are the clicked position's id as a bare number string; empty args are
        // ignored, since parsing them would throw.
        if (e.getEventArgs().isEmpty()) {
            return;
        }

        long positionId = Long.parseLong(e.getEventArgs());
        getPeopleUnderPosition(positionId);
    }

    /*
        当汇报类型发生变化时，将岗位进行清空
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (REPORT_TYPE.equals(propName)) {
            // The position F7 list depends on the report type, so a position chosen under the old
            // type is cleared.
            getModel().setValue("position", "");
        }
    }
}
