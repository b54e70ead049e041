/*
 * Registers a validator that rejects users with an empty username, and also usernames whose
 * characters fail USERNAME_REGEX unless the enableusernamecheck bill parameter of bos_user is
 * false.
 */
package kd.bos.sec.user;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class UsernameValidatorServicePlugin extends AbstractOperationServicePlugIn {
    private static final String USERNAME_REGEX = "^(?!_)(?!.*?_$)[a-zA-Z0-9_\\u4e00-\\u9fa5]+$";
    private static final String BOS_USER = "bos_user";
    private static final String BOS_SEC_USER = "bos-sec-user";
    private static final String ENABLE_USER_NAME_CHECK = "enableusernamecheck";

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UsernameValidatorService());
    }

    private static class UsernameValidatorService extends AbstractValidator {
        public void validate() {
            Boolean billParameter = Boolean.TRUE;

            // Any failure reading the parameter, and a null result, leave the character check
            // switched on; only an explicit false turns it off.
            try {
                billParameter = (Boolean)SystemParamServiceHelper.getBillParameter(BOS_USER, ENABLE_USER_NAME_CHECK);
            } catch (Exception e) {
                billParameter = Boolean.TRUE;
            }

            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject userObj = dataEntity.getDataEntity();
                String userName = userObj.getString("username");
                String msg;
                if (userName.isEmpty()) {
                    msg = ResManager.loadKDString("“用户名”不能为空。", "UsernameValidatorServicePlugin_0", BOS_SEC_USER, new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                }

                // A name that failed the empty check is not pattern-checked, so each user gets at
                // most one of the two messages from here.
                if ((billParameter == null || billParameter) && StringUtils.isNotBlank(userName)) {
                    msg = this.verifyCharacter(userName);
                    if (StringUtils.isNotBlank(msg)) {
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }

        }

        private String verifyCharacter(String username) {
            if (StringUtils.isNotBlank(username)) {
                Pattern pattern = Pattern.compile(USERNAME_REGEX);
                Matcher matcher = pattern.matcher(username);
                if (!matcher.matches()) {
                    return UserMessage.getMessage("M00012");
                }
            }

            // An empty string means valid; the caller adds an error only for a non-blank message.
            return "";
        }
    }
}
