/*
 * List plugin for user info-clean schemes that opens related user lists for the selected scheme
 * rows. After any operation it collects the primary keys of the selected rows, then switches on
 * the operation key. One branch opens a new-tab list of clean records for those schemes. The other
 * opens a modal user list built from the schemes' rules, minus users already recorded as cleaned
 * under them. Before the form opens, PermCommonUtil.showMesIfUserIsNotAdmin runs unless the caller
 * passed a special custom parameter.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class UserInfoCleanSchemeListPlugin extends AbstractListPlugin {

    private static final String OPERATION_CLEANEDUSER  = "cleaneduser";
    private static final String OPERATION_TOCLEANUSER  = "tocleanuser";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        // Only the exact string "true" skips the call below; a missing parameter or any other
        // value falls through to it.
        String showFormSpecial=(String)fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if("true".equals(showFormSpecial))
            return;
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        String operateKey = evt.getOperateKey();

        IListView listView = (IListView)this.getView();

        // Ids are gathered for every operation key, including keys the switch below ignores.
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            ids.add(primaryKeyValue);
        }

        switch(operateKey){
            case OPERATION_CLEANEDUSER:
                showCleanedUserList(ids);
                break;
            case OPERATION_TOCLEANUSER://查看待清理用户
                showToCleanUserF7List(ids);
                break;
            default:
                break;
        }
    }

    /**
     * 显示用户F7选择界面
     */
    private void showToCleanUserF7List(List<Object> ids) {
        // Stays null until the first scheme whose rule converts to a filter, and then accumulates
        // the later rules onto it.
        QFilter filter = null;
        //根据规则转换成过滤条件
        Map<Object, DynamicObject> userInfoCleanSchemeObjs = BusinessDataServiceHelper.loadFromCache(ids.toArray(new Object[ids.size()]), "bos_user_infocleanscheme");
        for (Map.Entry<Object, DynamicObject> entry : userInfoCleanSchemeObjs.entrySet()) {
            DynamicObject userInfoCleanSchemeObj = entry.getValue();
            //规则
            String rule = userInfoCleanSchemeObj.getString("rule");
            //转换成过滤条件
            QFilter ruleFilter = UserOperationUtils.convertRule2Filter("bos_user", rule);
            // A rule that yields no filter is skipped, so it adds no users rather than matching
            // all of them.
            if(ruleFilter == null)
                continue;
            if(filter == null)
                filter = ruleFilter;
            else
                filter.or(ruleFilter);
        }
        //转换后的用户
        List<QFilter> filters = new ArrayList<>();
        // With no usable rule, the condition 1 != 1 matches no row, so the dialog shows an empty
        // list instead of every user.
        if(filter == null)
            filter = new QFilter("1", "!=", 1);
        filters.add(filter);
        //已经执行清理的用户
        List<Object> cleanedUserIds = queryHasCleanUserIds(ids);
        // The not-in condition is added only when there is at least one cleaned user.
        if(!CollectionUtils.isEmpty(cleanedUserIds))
            filters.add(new QFilter("id", "not in", cleanedUserIds));

        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", false, 2, true);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setListFilterParameter(new ListFilterParameter(filters, null));
        this.getView().showForm(lsp);
    }

    //查询清理列表
    private void showCleanedUserList(List<Object> ids) {
        // 显示清理列表
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user_clean", false, 2, false);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // Shows only clean records whose scheme id is among the selected rows.
        QFilter filter = new QFilter("userinfocleanschemeid", "in", ids);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        lsp.setListFilterParameter(new ListFilterParameter(filters, null));
        this.getView().showForm(lsp);
    }

    //查询已清理的用户id
    private List<Object> queryHasCleanUserIds(List<Object> ids){
        List<Object> res = new ArrayList<>();
        // Try-with-resources closes the DataSet on every path, including the early return.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserInfoCleanSchemeListPlugin#queryHasCleanUserIds", "bos_user_clean",
                "user", new QFilter[]{new QFilter("userinfocleanschemeid", "in", ids)}, "")) {
            if(!dataSet.hasNext())
                return res;
            for (Row row : dataSet) {
                // One entry per clean record, so a user cleaned under several selected schemes
                // appears more than once.
                res.add(row.get("user"));
            }
        }
        return res;
    }

}
