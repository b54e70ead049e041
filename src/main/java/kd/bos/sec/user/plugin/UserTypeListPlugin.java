/*
 * Narrows the user type list to rows whose isvisible flag is true, added on top of the filters
 * already set.
 */
package kd.bos.sec.user.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 用户类型列表插件
 */
public class UserTypeListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 过滤，仅isvisible为可见的
        QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
        e.getQFilters().add(visibleFilter);
    }
}
