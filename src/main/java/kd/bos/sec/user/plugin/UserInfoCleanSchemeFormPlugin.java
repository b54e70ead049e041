/*
 * Edits a cleanup scheme over bos_user records. Its fieldentry entry lists the chosen bos_user
 * fields by property name (fieldnumber) and display name (fieldname), and a filter grid supplies a
 * condition stored as JSON in the rule field. The choose-field toolbar item opens the
 * bos_user_choosefield list with the current rows preselected. Its close callback parses the
 * returned keys, and fillFieldPermListBySelField then deletes and adds entry rows to match.
 * Display names are rebuilt after load or copy, and the grid's condition goes back into rule
 * before each save.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 数据清理方案
 */
public class UserInfoCleanSchemeFormPlugin extends AbstractBillPlugIn implements ItemClickListener {

    /**
     * Key of the filter grid control, read both at bind time and when saving.
     */
    private static final String CONTROL_FILTERGRIDAP = "filtergridap";

    /**
     * Key of the toolbar item that opens the field chooser.
     */
    private static final String ITEM_CHOOSEFIELD = "baritem_choosefield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on advcontoolbarap routes that toolbar's clicks, including
        // baritem_choosefield, to itemClick.
        Toolbar toolBar = this.getControl("advcontoolbarap");
        toolBar.addItemClickListener(this);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.setFieldEntry(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loaded data and copied data both get their display names recalculated, so fieldname
        // follows the current bos_user metadata.
        this.setFieldEntry(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setFilterGridBeforeBindData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setFilterGridAfterBindData();
    }

    private void setFieldEntry(EventObject e) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_user");
        int rowCount = this.getModel().getEntryRowCount("fieldentry");
        // The modified flag is captured before any setValue and reset at the end if it was false,
        // so refreshing the names alone does not flag the scheme as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        getModel().beginInit();
        // 用于拼接分录字段的显示名称
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rowCount; i++) {
            Object field = this.getModel().getValue("fieldnumber", i);
            if (field == null) {
                continue;
            }
            // Property names that no longer exist on bos_user, or that have no parent type, keep
            // their stored fieldname.
            IDataEntityProperty property = dataEntityType.findProperty(field.toString());
            // 严谨:对于控制面板等非IDataEntityType无名称
            if (property == null || property.getParent() == null) {
                continue;
            }
            IDataEntityType parentEntityType = property.getParent();
            String localeFieldName;
            // Entry fields are shown as the entry name, a dot, then the field name; entry "A" with
            // field "B" gives "A.B", and a missing display name becomes an empty part, as in "A.".
            if (parentEntityType instanceof EntryType) {
                LocaleString parentDisplayName = parentEntityType.getDisplayName();
                LocaleString displayName = property.getDisplayName();
                sb.append(parentDisplayName == null ? "" : parentDisplayName.getLocaleValue());
                sb.append(".");
                sb.append(displayName == null ? "" : displayName.getLocaleValue());
                localeFieldName = sb.toString();
                // The builder is reset so that names do not accumulate across entry rows.
                sb.setLength(0);
            } else {
                // 主实体类型
                LocaleString displayName = property.getDisplayName();
                localeFieldName = displayName == null ? "" : displayName.getLocaleValue();
            }
            getModel().setValue("fieldname", localeFieldName, i);
        }
        getModel().endInit();
        getView().updateView("fieldentry");
        if (!dataChanged) {
            this.setDataChanged(false);
        }
    }

    private void setDataChanged(boolean changed) {
        this.getModel().setDataChanged(changed);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (ITEM_CHOOSEFIELD.equals(itemKey)) {
            // 获取已选的字段
            Set<String> idSet = new HashSet<>();
            int listRowCount = this.getModel().getEntryRowCount("fieldentry");
            ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
            for (int index = 0; index < listRowCount; index++) {
                String id = (String) this.getModel().getValue("fieldnumber", index);
                String name = (String) this.getModel().getValue("fieldname", index);
                // Each preselected row uses "number||name" as its key, the same format that
                // closedCallBack splits.
                ListSelectedRow listSelectedRow = new ListSelectedRow(id + "||" + name, Boolean.FALSE);
                listSelectedRow.setName(name);
                listSelectedRow.setNumber(id);
                listSelectedRowCollection.add(listSelectedRow);
                // Empty property names are kept out of the already-selected set but still appear
                // as preselected rows.
                if (!StringUtils.isEmpty(id)) {
                    idSet.add(id);
                }
            }
            ListShowParameter fsp =
                    ShowFormHelper.createShowListForm("bos_user_choosefield", true, 0, true);
            // This action id is the one closedCallBack checks, which is how the returned selection
            // comes back to this plugin.
            fsp.setCloseCallBack(new CloseCallBack(this, "bos_user_choosefield"));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // 当前实体名称
            fsp.setCustomParam("paramEntityName", "bos_user");
            // 当前实体下所有已选择的字段的属性名
            fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
            fsp.setListSelectedRowCollection(listSelectedRowCollection);
            fsp.setShowTitle(true);
            fsp.setHasRight(true);
            getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // 选择字段框 回调
        if ("bos_user_choosefield".equals(actionId)) {
            Object retData = e.getReturnData();
            // 用户未选择
            if (retData == null) {
                return;
            }
            // Return data of any other type is ignored, and the entry is left untouched.
            if (!(retData instanceof ListSelectedRowCollection)) {
                return;
            }
            Map<String, Object> map = new HashMap<>();
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) retData;
            Set<String> ids = new HashSet<>();
            Map<String, String> propInfo = new HashMap<>();
            for (ListSelectedRow listSelectedRow : returnData) {
                // 得到id||name格式的主键
                String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
                // id||name:分隔符||
                int index = id2Name.indexOf("||", 0);
                String fieldNum = id2Name.substring(0, index);
                String fieldName = id2Name.substring(index + 2);
                // Because ids is a set, a property returned twice yields one entry row, named from
                // its last occurrence.
                ids.add(fieldNum);
                propInfo.put(fieldNum, fieldName);
            }
            map.put("returnDataResult", "returnDataSave");
            map.put("returnDataSelectedFieldIdArray", ids);
            map.put("returnDataSelectedFieldInfo", propInfo);
            // 根据选择字段 填充或删减分录
            this.fillFieldPermListBySelField(map);
        }
    }

    protected void fillFieldPermListBySelField(Map<String, Object> map) {
        // The casts rely on closedCallBack having stored a Set and a Map under these keys; an
        // override or other caller must pass the same shape.
        Set<String> selFieldIdSet = (Set<String>) map.get("returnDataSelectedFieldIdArray");
        Map<String, String> selFieldInfo = (Map<String, String>) map.get("returnDataSelectedFieldInfo");
        DynamicObjectCollection entry = this.getModel().getEntryEntity("fieldentry");
        // 需要删除的分录行索引
        List<Integer> delIndexList = new ArrayList<>();
        // 遍历非控制面板字段分录-满足删除:判断字段在当前选中字段列表中是否存在值
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            String fieldNum = row.getString("fieldnumber");
            boolean ifFound = false;
            for (String selFieldNum : selFieldIdSet) {
                if (fieldNum.equals(selFieldNum)) {
                    ifFound = true;
                    break;
                }
            }
            // For example, rows {a, b} with selection {b, c} mark a for deletion here and add c
            // below, leaving b's row and its values untouched.
            if (!ifFound) {
                delIndexList.add(i);
            }
        }
        int[] delIndexArr = null;
        // 删除非包含字段分录
        if (delIndexList != null && delIndexList.size() > 0) {
            delIndexArr = new int[delIndexList.size()];
            for (int i = 0; i < delIndexList.size(); i++) {
                delIndexArr[i] = delIndexList.get(i);
            }
            // Indexes are collected first and deleted in one call, so positions do not shift while
            // the loop is still reading entry.
            this.getModel().deleteEntryRows("fieldentry", delIndexArr);
        }
        // 遍历选中的字段，如果没有分录就添加
        for (String selFieldId : selFieldIdSet) {
            String selFieldName = selFieldInfo.get(selFieldId);
            boolean ifFound = false;
            for (int j = 0; j < entry.size(); j++) {
                DynamicObject row = entry.get(j);
                String fieldNum = row.getString("fieldnumber");
                if (fieldNum.equals(selFieldId)) {
                    ifFound = true;
                    break;
                }
            }
            if (!ifFound) {
                // Each new row is created and filled inside beginInit/endInit, and the entry view
                // is refreshed once after the loop.
                getModel().beginInit();
                // 在分录创建字段的信息-插入新的分录
                int curIndex = this.getModel().createNewEntryRow("fieldentry");
                this.getModel().setValue("fieldnumber", selFieldId, curIndex);
                this.getModel().setValue("fieldname", selFieldName, curIndex);
                getModel().endInit();
            }
        }
        getView().updateView("fieldentry");
    }

    /**
     * 设置FilterGrid面板绑定之前数据
     */
    private void setFilterGridBeforeBindData() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(CONTROL_FILTERGRIDAP);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        //获取人员实体
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bos_user");
        // The grid's columns come from bos_user metadata, so the condition is built over bos_user
        // fields.
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
        filterGrid.setEntityNumber("bos_user");
        filterGrid.setFilterColumns(filterColumns);
    }

    /**
     *
     * 设置FilterGrid面板绑定之后数据
     */
    private void setFilterGridAfterBindData() {
        String filter = getModel().getDataEntity().getString("rule");

        FilterCondition filterCondition = null;
        // A blank rule leaves the grid as it is; otherwise the JSON written by saveFilterToText is
        // turned back into a FilterCondition and shown.
        if (!StringUtils.isBlank(filter)) {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        if (filterCondition != null) {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(CONTROL_FILTERGRIDAP);
            filterGrid.SetValue(filterCondition);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        FormOperate operate = (FormOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        // Only save is intercepted; other operations pass through without touching rule.
        switch (operateKey) {
            // rule is set before the save proceeds, so the saved record carries the grid's current
            // condition.
            case "save":
                // 保存操作 保存过滤条件
                this.beforeSaveOperation(evt);
                break;

            default:
                break;
        }
    }

    /**
     * 保存过滤条件
     * 
     * @param evt
     */
    private void beforeSaveOperation(BeforeDoOperationEventArgs evt) {
        FilterCondition filterCondition = getFilter();
        this.saveFilterToText(filterCondition);
    }

    /**
     * 保存filterCondition到filter对象中
     * 
     * @param filterCondition
     */
    private void saveFilterToText(FilterCondition filterCondition) {
        String filter = "";
        // A null condition, or one without filter rows, stores an empty string; this clears any
        // earlier rule, and the next bind skips it.
        if (filterCondition != null && !CollectionUtils.isEmpty(filterCondition.getFilterRow())) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        getModel().setValue("rule", filter);
    }

    /**
     *
     * 获取FilterGrid最新查询条件--FilterCondition
     */
    private FilterCondition getFilter() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(CONTROL_FILTERGRIDAP);
        // Reads the grid's current state, so the condition reflects what the user has entered
        // since the form was bound.
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        return filterCondition;
    }
}
