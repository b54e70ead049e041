/*
 * Prepares a user entity for saving and records one change entry for it: "2" when the entity was
 * loaded from the database and "1" when it is new. The one-argument overload also saves the change
 * list through UserOperationUtils.saveUserChange when the message is blank. The two-argument
 * overload only appends to a list the caller supplies, so the caller saves it. needActiveUser is
 * computed once, in the constructor, from the license service.
 */
package kd.bos.sec.user.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 保存阶段使用如下对象执行操作
 *
 */
public class UserOperationExecutor {

    /**
     * True only when the public tenant type string parses as true and the license is temporary;
     * users are then saved as registered and activated.
     */
    private boolean needActiveUser;

    public UserOperationExecutor(){
        this.needActiveUser = Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType()) && LicenseServiceHelper.isTemporaryLicense();
    }

    /**
     * 保存前处理用户数据并生成用户变更记录，处理成功后保存变更记录
     *
     * @param user
     * @return
     */
    public String beforeSaveOperation(DynamicObject user){
        List<Map<String, Object>> userChangeList = new ArrayList<>();
        String msg = beforeSaveOperation(user, userChangeList);
        // The two-argument overload always returns "", so the change list is always saved here.
        if (StringUtils.isBlank(msg))
            UserOperationUtils.saveUserChange(user, userChangeList);
        return msg;
    }

    public String beforeSaveOperation(DynamicObject user, List<Map<String, Object>> userChangeList) {
        prepareUserObj(user);
        if(user.getDataEntityState().getFromDatabase()) {
            userChangeList.add(UserOperationUtils.genUserChange(user, "2"));
        }else {
            userChangeList.add(UserOperationUtils.genUserChange(user, "1"));
        }
        return "";
    }

    /**
     * 保存之前为用户的空值字段设置默认值
     *
     * @param user
     */
    private void prepareUserObj(DynamicObject user) {
        // Blank fields get defaults before save: fuid becomes 0 and gender becomes "0".
        if (StringUtils.isBlank(user.get("fuid"))) {
            user.set("fuid", 0);
        }
        if (needActiveUser) {
            user.set("isregisted", Boolean.TRUE);
            user.set("isactived", Boolean.TRUE);
        }
        String idCard = (String) user.get("idcard");
        // An idcard that is not empty but only whitespace is replaced by a single space, so "   "
        // becomes " ".
        if(null != idCard && idCard.length() > 0 && StringUtils.isBlank(idCard)) {
            user.set("idcard", " ");
        }

        if (StringUtils.isBlank(user.get("gender"))) {
            user.set("gender", "0");
        }
    }
}
