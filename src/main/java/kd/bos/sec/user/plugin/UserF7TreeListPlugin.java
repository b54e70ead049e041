/*
 * Configures the user lookup list: it installs a data provider whose select-all handling follows a
 * bos_user bill parameter, and appends a filter the caller passes as JSON.
 */
package kd.bos.sec.user.plugin;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 用户F7选择列表插件
 *
 */
public class UserF7TreeListPlugin extends AbstractListPlugin
{
    public static final String PARAM_EXTERNAL_USER_TYPE = "externalUserType";
    public static final String PARAM_IS_ONLY_SHOW_EXTERNAL_USER = "isOnlyShowExternalUser";
    public static final String PARAM_EXTERNAL_USER_TYPE_ALL = "all";
    /**
     * Key of the custom parameter read in setFilter; its value is a QFilter serialized as JSON.
     */
    public static final String CUSTOM_FILTER = "custom_filter";
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args)
    {
        super.beforeCreateListColumns(args);
    }
    
    @Override
    public void setFilter(SetFilterEvent e)
    {
        // 追加调用方通过自定义参数传入的过滤条件
        String customFilterStr = (String) getView().getFormShowParameter().getCustomParam(CUSTOM_FILTER);
        // A blank parameter adds no filter, and a value that deserializes to null is ignored.
        if(StringUtils.isNotBlank(customFilterStr))
        {
            QFilter customFilter = SerializationUtils.fromJsonString(customFilterStr,QFilter.class);
            if(customFilter != null)
            {
                e.getQFilters().add(customFilter);
            }
        }
    }
    
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so the select-all behaviour below applies to this list.
        args.setListDataProvider(new UserListDataProvider());
    }

    private static class UserListDataProvider extends ListDataProvider {
        @Override
        protected boolean isOnlyPK4SelectedAllRows() {
            Object isAllSelected = SystemParamServiceHelper.getBillParameter("bos_user",
                "userselectedallrows");
            // A blank parameter gives false; any other value is cast to boolean, so it must be
            // stored as a Boolean.
            return StringUtils.isNotBlank(isAllSelected) ? (boolean)isAllSelected : false;
        }
    }
}
