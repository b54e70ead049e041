/*
 * Registers a validator on the user operation that gathers every entity being validated and hands
 * them to UserUtils.createAvatar in one call. The validator adds no error messages of its own, so
 * it acts only through that call.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class UserAvatarServicePlugin  extends AbstractOperationServicePlugIn {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new UserAvatarValidatorService());
	}
	
	private static class UserAvatarValidatorService extends AbstractValidator {
		
		public void validate() {
			// Capacity is the entity count, since each entity contributes exactly one user object.
			List<DynamicObject> userObjList = new ArrayList<>(this.dataEntities.length);
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				userObjList.add(dataEntity.getDataEntity());
			}
			UserUtils.createAvatar(userObjList);
		}
	}
}
