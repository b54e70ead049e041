// Stand-in for the host's ListView: a list (and tree list) view: its rows are the entity's objects that match the list filter
// parameter, the tree node's filters, the plug-ins' setFilter filters and the bound controller's filters, read through a
// ListDataProvider; the user's list and tree actions are its public methods.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.AbstractBasedataController;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormEngine;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final BillList billList = addControl("billlistap", new BillList());
    private final TreeView treeView = addControl("treeview", new TreeView());
    private final TreeListModel treeModel = new TreeListModel();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final AbstractBasedataController controller;
    private ListSelectedRow currentRow;
    private ListDataProvider provider;
    private List<QFilter> filters = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("row"), null);
    private String billFormId;

    /** Engine: a list of the entity; the controller is the section's, else that of the entity's "list" section. */
    public ListView(ListShowParameter parameter, JSONObject section, String entityId, FormView parent) {
        super(parameter, section, entityId, parent);
        this.billFormId = entityId;
        JSONObject meta = EntityMetadataCache.getMetadata(entityId);
        JSONObject list = meta == null ? null : meta.getJSONObject("list");
        String name = section.getString("controller") != null ? section.getString("controller")
            : list == null ? null : list.getString("controller");
        controller = name == null ? null : FormEngine.create(name);
    }

    /**
     * Tree lists: initializeTree, afterCreateNewData; then setFilter, beforeCreateListColumns, beforeCreateListDataProvider, rows;
     * the rows of the parameter's selected row collection are selected.
     */
    @Override
    protected void openData(EventObject event) {
        if (isTree()) {
            fire(StandardTreeListPlugin.class, p -> p.initializeTree(event));
            fire(p -> p.afterCreateNewData(event));
        }
        buildFilters();
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(this);
        fire(AbstractListPlugin.class, p -> p.beforeCreateListColumns(columns));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(AbstractListPlugin.class, p -> p.beforeCreateListDataProvider(args));
        provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        loadRows();
        ListSelectedRowCollection chosen = ((ListShowParameter) getFormShowParameter()).getListSelectedRowCollection();
        if (chosen != null) {
            selectedRows.addAll(chosen);
        }
    }

    /** The list's own fields (filter panel: check boxes, combos) declared under the section's "fields". */
    @Override
    protected DynamicObject newData() {
        DynamicObjectType type = new DynamicObjectType(getFormShowParameter().getFormId() + "_list");
        EntityMetadataCache.addFields(type, section.getJSONObject("fields"));
        DynamicObject data = new DynamicObject(type);
        FormDataModel.applyDefaults(data, section.getJSONObject("fields"));
        return data;
    }

    private boolean isTree() {
        return plugins.stream().anyMatch(p -> p instanceof StandardTreeListPlugin);
    }

    /** The filters of a query: list filter parameter, current tree node (buildTreeListFilter), setFilter, controller. */
    private void buildFilters() {
        ListShowParameter parameter = (ListShowParameter) getFormShowParameter();
        List<QFilter> all = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        all.add(parameter.getListFilterParameter().getFilter());
        if (isTree() && treeModel.getCurrentNodeId() != null) {
            BuildTreeListFilterEvent tree = new BuildTreeListFilterEvent(treeView, treeModel.getCurrentNodeId());
            fire(StandardTreeListPlugin.class, p -> p.buildTreeListFilter(tree));
            all.addAll(tree.getQFilters());
        }
        SetFilterEvent set = new SetFilterEvent(this);
        fire(AbstractListPlugin.class, p -> p.setFilter(set));
        all.addAll(set.getQFilters());
        all.addAll(set.getCustomQFilters());
        if (controller != null) {
            BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(this, parameter, new ArrayList<>(),
                parameter.isLookUp() ? BasedataControllerSourceEnum.F7 : BasedataControllerSourceEnum.LIST);
            controller.buildBaseDataCoreFilter(event);
            all.addAll(event.getQfilters());
        }
        all.removeIf(Objects::isNull);
        filters = all;
    }

    /** Reads the rows through the data provider (section keys "columns", "orderby"); packageData fires for each row. */
    private void loadRows() {
        provider.entityId = entityId;
        provider.columns = section.getString("columns");
        provider.orderBy = section.getString("orderby");
        provider.filters = filters.toArray(new QFilter[0]);
        // All rows are read as one page, where the platform's list reads only the page on screen.
        // So packageData here fires for every matching row.
        rows = provider.getData(0, Integer.MAX_VALUE);
        for (DynamicObject row : rows) {
            PackageDataEvent event = new PackageDataEvent(this, row);
            fire(AbstractMobListPlugin.class, p -> p.packageData(event));
        }
    }

    /** Queries again (new filters, new rows). */
    public void refresh() {
        if (provider != null) {
            buildFilters();
            loadRows();
        }
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The filters of the last query. */
    public List<QFilter> getFilters() {
        return filters;
    }

    public ListDataProvider getListDataProvider() {
        return provider;
    }

    public int getDataCount() {
        return (int) provider.getQueryResult().getDataCount();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The focused row: the last one clicked, else the first selected. */
    public ListSelectedRow getCurrentRow() {
        return currentRow != null ? currentRow : selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** Reloads the children of the root, as the client does when the tree is redrawn. */
    public void refreshTreeView() {
        if (treeModel.getRoot() != null) {
            loadChildren(treeModel.getRoot().getId());
        }
    }

    /** The node of the tree model with that id, or null. */
    public TreeNode findNode(String nodeId) {
        return treeModel.getRoot() == null ? null : treeModel.getRoot().getTreeNode(nodeId);
    }

    /** Engine (TreeView): a node was clicked: it becomes current, plug-ins get treeNodeClick, the list reloads. */
    public void nodeClicked(String parentId, String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(treeView, parentId, nodeId);
        fire(StandardTreeListPlugin.class, p -> p.treeNodeClick(event));
        refresh();
    }

    /** Engine (TreeView): plug-ins give the children of a node in refreshNode; they replace the node's children. */
    public void loadChildren(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(treeView, nodeId);
        fire(StandardTreeListPlugin.class, p -> p.refreshNode(event));
        TreeNode node = findNode(nodeId);
        if (node != null && event.getChildNodes() != null) {
            node.setChildren(event.getChildNodes());
        }
    }

    /** User action: clicks a tree node. */
    public void clickTreeNode(String parentId, String nodeId) {
        treeView.treeNodeClick(parentId, nodeId);
    }

    /** User action: expands a tree node (plug-ins' expendTreeNode). */
    public void expandTreeNode(String nodeId) {
        TreeNode node = findNode(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(treeView, node == null ? null : node.getParentid(), nodeId);
        fire(StandardTreeListPlugin.class, p -> p.expendTreeNode(event));
    }

    /** User action: searches a text in the tree (plug-ins' search). */
    public void searchTree(String text) {
        SearchEnterEvent event = new SearchEnterEvent(treeView, text);
        fire(StandardTreeListPlugin.class, p -> p.search(event));
    }

    /** User action: clicks a button of the tree's toolbar (plug-ins' treeToolbarClick). */
    public void clickTreeToolbar(String key) {
        Control control = getControl(key);
        EventObject event = new EventObject(control != null ? control : addControl(key, new Button()));
        fire(StandardTreeListPlugin.class, p -> p.treeToolbarClick(event));
    }

    /** User action: the search button of the filter panel (plug-ins' filterContainerSearchClick), then the list reloads. */
    public void searchFilter() {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this);
        fire(AbstractListPlugin.class, p -> p.filterContainerSearchClick(args));
        refresh();
    }

    /** User action: selects the rows with these keys (the first row of each key). */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(toSelected(row(pk)));
        }
    }

    /** User action: selects every row; only keys when the data provider says so. */
    public void selectAllRows() {
        selectedRows.clear();
        for (DynamicObject row : rows) {
            selectedRows.add(provider.isOnlyPK4SelectedAllRows() ? new ListSelectedRow(row.getPkValue()) : toSelected(row));
        }
    }

    /** User action: clicks the row with this key (plug-ins' listRowClick); it becomes the focused row. */
    public void clickRow(Object pk) {
        currentRow = toSelected(row(pk));
        ListRowClickEvent event = new ListRowClickEvent(billList, currentRow);
        fire(AbstractListPlugin.class, p -> p.listRowClick(event));
    }

    /** User action: clicks the link of the row with this key (billListHyperLinkClick); unless cancelled its bill opens. */
    public void clickHyperLink(Object pk) {
        currentRow = toSelected(row(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList));
        fire(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(currentRow.getPrimaryKeyValue());
        }
    }

    /** Opens the bill form of a row (EDIT), or a new one for a null key (ADDNEW), after the plug-ins' beforeShowBill. */
    public void showBill(Object pk) {
        showBill(pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
    }

    /** Opens the bill form with a key in a status (ADDNEW with a key: a copy of that row). */
    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(billFormId);
        bill.setPkId(pk);
        bill.setStatus(status);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        fire(AbstractListPlugin.class, p -> p.beforeShowBill(event));
        showForm(bill);
    }

    /** User action: exports the list: its objects, after the plug-ins' afterQueryOfExport. */
    public DynamicObject[] exportRows() {
        DynamicObject[] data = BusinessDataServiceHelper.loadList(entityId, filters.toArray(new QFilter[0]), null)
            .toArray(new DynamicObject[0]);
        AfterQueryOfExportEvent event = new AfterQueryOfExportEvent(this, data);
        fire(AbstractListPlugin.class, p -> p.afterQueryOfExport(event));
        return data;
    }

    /** User action: imports a sheet's rows (one JSON object a row, from row 1) through the import engine; the list reloads. */
    public ImportLogger importData(JSONObject... sheet) {
        List<ImportBillData> rows = new ArrayList<>();
        for (int i = 0; i < sheet.length; i++) {
            rows.add(new ImportBillData(sheet[i], i + 1));
        }
        ImportLogger logger = BatchImportPlugin.importData(entityId, rows);
        refresh();
        return logger;
    }

    /** User action: starts a chat from the list; false when a plug-in cancelled it. */
    public boolean chat() {
        ChatEvent event = new ChatEvent(this);
        fire(AbstractListPlugin.class, p -> p.chat(event));
        return !event.isCancel();
    }

    /** A list's toolbar items reach every plug-in of the list. */
    @Override
    protected List<? extends ItemClickListener> toolbarListeners() {
        return plugins;
    }

    /** A lookup list's OK button returns the data unless bound otherwise. */
    @Override
    protected String boundOperation(String key) {
        String bound = super.boundOperation(key);
        boolean lookUp = ((ListShowParameter) getFormShowParameter()).isLookUp();
        return bound == null && lookUp && "btnok".equals(key) ? "returndata" : bound;
    }

    /** An operation of the entity on the selected rows; the list reloads. */
    @Override
    protected OperationResult execute(String operationKey, OperateOption option) {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : selectedRows) {
            pks.add(row.getPrimaryKeyValue());
        }
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityId, pks.toArray(), option);
        refresh();
        return result;
    }

    /**
     * returndata gives the selected rows to the parent and closes; new opens a new bill, modify the focused row's bill, copy a
     * new bill copied from the focused row.
     */
    @Override
    protected OperationResult formOperation(String operationKey, String type) {
        if ("returndata".equals(operationKey)) {
            ListSelectedRowCollection data = new ListSelectedRowCollection();
            data.addAll(selectedRows);
            returnDataToParent(data);
            close();
        } else if ("new".equals(type)) {
            showBill(null);
        } else if ("modify".equals(type) && getCurrentRow() != null) {
            showBill(getCurrentRow().getPrimaryKeyValue());
        } else if ("copy".equals(type) && getCurrentRow() != null) {
            showBill(getCurrentRow().getPrimaryKeyValue(), OperationStatus.ADDNEW);
        }
        return super.formOperation(operationKey, type);
    }

    private DynamicObject row(Object pk) {
        for (DynamicObject row : rows) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                return row;
            }
        }
        throw new IllegalArgumentException("no row with key " + pk + " in list " + getFormShowParameter().getFormId());
    }

    /** A row as a selected row: key, number, name, and the entry key of a query column "entry.id". */
    private static ListSelectedRow toSelected(DynamicObject row) {
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        selected.setNumber(row.containsProperty("number") ? row.getString("number") : null);
        selected.setName(row.containsProperty("name") ? row.getString("name") : null);
        for (DynamicProperty property : row.getDynamicObjectType().getPropertyList()) {
            if (property.getName().endsWith(".id")) {
                selected.setEntryPrimaryKeyValue(row.get(property.getName()));
            }
        }
        return selected;
    }
}
