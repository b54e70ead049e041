/*
 * Decides, after data binding, whether the category field of a user type form may be edited. A
 * record loaded from the database is locked when it is preset or when its id appears in
 * t_sec_usertypes; new records are never locked.
 */
package kd.bos.sec.user.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 用户类型编辑插件
 */
public class UserTypeEditPlugin extends AbstractFormPlugin {

    private static final String CHECK_USER_TYPE = "select top 1 fid from t_sec_usertypes where fbasedataid = ?";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        lockCategory();
    }

    /**
     * 如果类型是预置或已被归属到安全分类下，不允许编辑分类
     */
    private void lockCategory() {
        DynamicObject dataEntity = getModel().getDataEntity();

        boolean lock = false;
        if (dataEntity.getDataEntityState().getFromDatabase()) {
            // 是否预置
            if (dataEntity.getBoolean("ispreset")) {
                lock = true;
            }
            // 是否已被归属到安全分类下
            else {
                // resultSet.next() is true when at least one row exists, so any assignment of this
                // type to a security category locks the field.
                lock = DB.query(DBRoute.base, CHECK_USER_TYPE, new Object[] {dataEntity.getPkValue()},
                    resultSet -> resultSet.next());
            }
        }

        if (lock) {
            getView().setEnable(Boolean.FALSE, "category");
        }
    }

}
