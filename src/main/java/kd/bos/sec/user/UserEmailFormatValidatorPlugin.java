/*
 * Validates the email of each user entity in the operation. A non-blank value has every space
 * removed and is written back onto the entity. It is then checked with StringUtils.isEmail, and
 * the M00016 message is added on failure. Blank or null emails pass unchanged.
 */
package kd.bos.sec.user;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class UserEmailFormatValidatorPlugin extends AbstractOperationServicePlugIn {
  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    e.addValidator(new UserEmailFormatValidator());
  }
	
	private static class UserEmailFormatValidator extends AbstractValidator {
		
		@Override
		public void validate() {
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject userObj = dataEntity.getDataEntity();
				String email = userObj.getString("email");
				// 「1.电子邮箱」格式校验
				if (StringUtils.isNotBlank(email)) {
					email = email.replaceAll(" ", "");
					userObj.set("email", email);
					if (! StringUtils.isEmail(email)) {
						addErrorMessage(dataEntity, UserMessage.getMessage("M00016"));
					}
				}
			}
		}
	}
}
