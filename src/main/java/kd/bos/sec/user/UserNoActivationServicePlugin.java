/*
 * Blocks the operation for users that have neither a phone nor an email while the license check
 * for group G_CRI reports no license, adding a fatal error to each such entity.
 */
package kd.bos.sec.user;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * <p>
 * 用户无需激活子账号的特性控制插件
 */
public class UserNoActivationServicePlugin extends AbstractOperationServicePlugIn {
    protected static Log logger = LogFactory.getLog(UserNoActivationServicePlugin.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UserNoActivationValidator());
    }

    /**
     * 用户无需激活子账号的特性控制校验过滤器
     */
    private static class UserNoActivationValidator extends AbstractValidator{
        @Override
        public void validate() {
            // 未取得 G_CRI 许可时，手机号和邮箱均为空的用户不允许操作
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("G_CRI");
            // The license is checked once per validation run, and its result applies to every
            // entity.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject userObj = dataEntity.getDataEntity();
                String phone = userObj.getString("phone");
                String email = userObj.getString("email");
                // Blank covers null, empty and whitespace-only values, so a user with a space-only
                // phone and no email also fails.
                if (StringUtils.isBlank(phone) && StringUtils.isBlank(email) && !checkResult.getHasLicense()) {
                    addFatalErrorMessage(dataEntity, UserMessage.getMessage("M00081"));
                }
            }
        }
    }
}
