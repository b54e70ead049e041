/*
 * Disables ordinary users. A validator rejects four built-in ids. Before the transaction, the base
 * helper gathers open ids and delYzjUser is called with them. Only on success are the licences of
 * the valid entities released and the users saved; otherwise the operation is cancelled.
 * operateBizPartnerUser overrides the base hook by marking the users' partner rows disabled, with
 * the operator and the time, instead of deleting them.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.license.api.ILicenseService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserDisableServicePlugin extends UserOperPlugin {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new UserDisableValidatorService());
	}
	
	private static class UserDisableValidatorService extends AbstractValidator {
		
		public void validate() {
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject userObj = dataEntity.getDataEntity();
				long userId = userObj.getLong("id");
				// Ids 1, 2, 3 and 10 are fixed here. In a batch holding ids 2 and 50, only the
				// entity with id 2 gets the error.
				if ((userId == 1L) || (userId == 2L) || (userId == 3L) || (userId == 10L)) {
					String msg = ResManager.loadKDString("预置的管理员不允许禁用。", "UserDisableServicePlugin_0",
							"bos-sec-user", new Object[0]);
					addErrorMessage(dataEntity, msg);
				}
			}
		}
	}
	
	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<String> openIds = new ArrayList<>();
        // The "4" code and the true flag go to the base helper. The returned array is what gets
        // saved, while the licence ids are taken from the valid entities instead.
        DynamicObject[] userArr =
            this.genSelectedUserChangeInfo(e, "4", true, openIds, null);

        if (delYzjUser(e, openIds)) {
            List<ExtendedDataEntity> dataEntityList = e.getValidExtDataEntities();
            Set<Long> userIdSet = new HashSet<Long>(dataEntityList.size());
            for (ExtendedDataEntity obj : dataEntityList) {
                userIdSet.add(obj.getDataEntity().getLong("id"));
            }
            // Licences are released before the save, and both steps happen only on the success
            // path.
            ILicenseService service = ServiceFactory.getService(ILicenseService.class);
            service.disposeDisableUserLic(userIdSet);
            SaveServiceHelper.save(userArr);
        } else {
            e.cancel = true;
            logger.info(
                e.getOperationKey() + "：人员执行禁用操作前，从云之家删除人员失败，取消操作。");
        }
    }
	@Override
	protected void operateBizPartnerUser(List<Long> userIds) {
		String selectFields = "enable,disabler,disabledate";
		QFilter userFilter = new QFilter("user", "in", userIds);
		QFilter[] filters = new QFilter[] {userFilter};
		DynamicObject[] partnerObjArr = BusinessDataServiceHelper.load("bos_bizpartneruser", selectFields, filters);
		// Returns early when no partner rows match, so no empty save is issued.
		if (partnerObjArr == null || partnerObjArr.length == 0) {
			return;
		}
		long currUserId = RequestContext.get().getCurrUserId();
		// One timestamp is shared by every row, so the whole batch records the same disable date.
		Date date = new Date();
		for (DynamicObject partnerObj : partnerObjArr) {
			// enable is stored as the string "0" to mark the row disabled; the enable plugin
			// writes "1".
			partnerObj.set("enable", "0");
			partnerObj.set("disabler", currUserId);
			partnerObj.set("disabledate", date);
		}
		SaveServiceHelper.save(partnerObjArr);
	}
}
