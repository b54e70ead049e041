/*
 * Validates the user type of rows that come from the database, and only when the operation carries
 * isFrom_bos_user_Page = "1". New rows and operations from elsewhere pass unchecked. Type "7" is
 * accepted only when the modifyAdminUser option is "1". Every other type must be an insider
 * according to UserOperationUtils.isInsider.
 */
package kd.bos.sec.user;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.sec.user.utils.UserOperationUtils;

/**
 * 用户操作校验器
 */
public class UserOperationValidator extends AbstractValidator{
    
    @Override
    public void validate() {
        // 是否从BOS人员列表发起的操作。
        boolean isOperationFromPage =
            "1".equals(getOption().getVariableValue("isFrom_bos_user_Page", "0"));

        // Like the page flag, this defaults to "0" when the variable is absent.
        boolean isModifyAdminUser = "1".equals(getOption().getVariableValue("modifyAdminUser", "0"));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 只校验从 BOS 人员列表发起、且已存在的人员的用户类型。
            if (dataEntity.getDataEntity().getDataEntityState().getFromDatabase() && isOperationFromPage) {
                checkUserType(dataEntity,isModifyAdminUser);
            }
        }
    }

    private void checkUserType(ExtendedDataEntity dataEntity,boolean isModifyAdminUser) {
        DynamicObject userObj = dataEntity.getDataEntity();
        String usertype = userObj.getString("usertype");
        // A blank type fails with M00071 and skips the other checks. The same message is used for
        // a non-insider user.
        if (StringUtils.isBlank(usertype)) {
            this.addErrorMessage(dataEntity, UserMessage.getMessage("M00071"));
            return;
        }

        String errorMsg = "";
        if ("7".equals(usertype)) {
            if (!isModifyAdminUser) {
                // 后台管理员用户类型不能人为设置。
                errorMsg = UserMessage.getMessage("M00029");
            }
        } else {
            if (! UserOperationUtils.isInsider(userObj)) {
                // 非管理员用户必须为内部人员
                errorMsg = UserMessage.getMessage("M00071");
            }
        }
        if (StringUtils.isNotBlank(errorMsg)) {
            this.addErrorMessage(dataEntity, errorMsg);
        }
    }
}
