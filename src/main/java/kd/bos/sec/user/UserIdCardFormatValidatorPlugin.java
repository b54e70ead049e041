/*
 * Validates the idcard of each user entity in the operation. A non-blank value has its spaces
 * removed and is written back to the entity. IDCardCommonUtil then parses it, and any non-blank
 * error message it returns becomes the entity's error. Blank or null values pass unchecked.
 */
package kd.bos.sec.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.util.IDCardCommonUtil;

public class UserIdCardFormatValidatorPlugin extends AbstractOperationServicePlugIn {
  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    e.addValidator(new UserIdCardFormatValidator());
  }
	
	private static class UserIdCardFormatValidator extends AbstractValidator {
		
		@Override
		public void validate() {
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject userObj = dataEntity.getDataEntity();
				String idCard = userObj.getString("idcard");
				// 证件号格式校验
				if (StringUtils.isNotBlank(idCard)) {
					idCard = idCard.replaceAll(" ", "");
					// The cleaned number is written back even when the parse below fails, so later
					// steps see the value without spaces.
					userObj.set("idcard", idCard);
					
					IDCardCommonUtil idCardUtil = new IDCardCommonUtil(idCard);
					String errorMsg = idCardUtil.getErrorMsg();
					if (StringUtils.isNotBlank(errorMsg)) {
					  addErrorMessage(dataEntity, errorMsg);
					}
				}
			}
		}
	}
}
