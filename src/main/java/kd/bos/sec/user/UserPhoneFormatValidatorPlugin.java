/*
 * Registers a validator that runs each non-blank phone through PhoneI18nValidator. The validator
 * writes back the international storage form and reports its error message, if any. Blank phones
 * are left as they are.
 */
package kd.bos.sec.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.util.PhoneI18nValidator;

/**
 * 用户手机号格式校验插件;<br>
 */
public class UserPhoneFormatValidatorPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        UserPhoneFormatValidator validator = new UserPhoneFormatValidator();
        e.addValidator(validator);
    }

    /**
     * 手机号格式校验器，同时将手机号转换为国际化存储格式
     *
     */
    private static class UserPhoneFormatValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject userObj = dataEntity.getDataEntity();
                String phone = userObj.getString("phone");
                if (StringUtils.isBlank(phone)) {
                    continue;
                }

                // 给手机号码加上i18n格式
                PhoneI18nValidator phoneNewValidator = new PhoneI18nValidator(phone, true);
                // The phone is overwritten with the storage form before the error check, so it is
                // replaced even on rows that then get an error.
                userObj.set("phone", phoneNewValidator.getStore());
                String err = phoneNewValidator.getErrorMsg();
                if (StringUtils.isNotBlank(err)) {
                    this.addErrorMessage(dataEntity, err);
                }

            }

        }

    }
}
