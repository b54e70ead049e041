/*
 * Handles the subscriber disable operation before its transaction. It builds change models for the
 * selected users, sends them through the Yzj user service and logs any that failed. It then either
 * rejects the whole batch or releases licences and saves the users.
 * beforeExecuteOperationTransaction gathers the data and decides whether to send. disableUser
 * repeats the check on the operator's own id and owns the rejection path, so sending is skipped
 * exactly when disableUser will cancel.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.license.api.ILicenseService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;

/**
 * Disables subscriber users. It sends the change to the Yzj user service first, then releases
 * their licences and saves, unless the current user is among those selected: then nothing is sent
 * or saved.
 */
public class SubscriberDisableServicePlugin extends UserOperPlugin {
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		IYzjUserService userService = getYzjUserService();
		userService.getConfig();
		List<String> openIds = new ArrayList<>();
		List<YzjUserModel> changeUserList = new ArrayList<>();
		// The "13" code and the false flag go to the base-class helper unchanged. A null result
		// means no users were found, so the method returns before any remote call and without
		// saving or cancelling.
		DynamicObject[] userArr = genSelectedUserChangeInfo(e, "13", false, openIds, changeUserList);
		if (userArr == null) {
			logger.info("没有查询到人员信息。");
			return;
        }
		// The operator among the selected users cancels the batch in disableUser, so nothing is sent.
		long currentUserId = RequestContext.get().getCurrUserId();
		// Compares each selected user's id with the operator's; a single match is enough to skip
		// the remote update.
		boolean selfSelected = Arrays.stream(userArr).anyMatch(user -> user.getLong("id") == currentUserId);
		if (!selfSelected && !CollectionUtils.isEmpty(changeUserList)) {
			userService.update(changeUserList);
		}
		
		// Failures are only logged, with the operation key, user name and message; they do not
		// stop the local disable below.
		for (YzjUserModel yzjUserModel : changeUserList) {
			if (!yzjUserModel.isOperSuccess()) {
				logger.info(e.getOperationKey() + yzjUserModel.getName() + yzjUserModel.getOperMsg());
			}
		}
		
		disableUser(userArr, e);
	}
	
	/**
	 * Cancels the operation with a fatal validation error when the operator is among the users;
	 * otherwise releases the licences of all their ids and saves the array. The id set removes
	 * duplicates, so a user selected twice is released once.
	 */
	private void disableUser(DynamicObject[] users, BeforeOperationArgs e) {
		Set<Long> userIdSet = new HashSet<Long>(users.length);
		for (DynamicObject userObj : users) {
			userIdSet.add(userObj.getLong("id"));
		}
		Long currentUserId = RequestContext.get().getCurrUserId();
		if (userIdSet.contains(currentUserId)) {
			// Loads only the number field of the operator, which names them in the error text.
			Map<Object, DynamicObject> numberObj = BusinessDataServiceHelper.loadFromCache("bos_user", "number",
					new QFilter[] {new QFilter("id", "=", currentUserId)});
			// 验证不通过
			OperationResult operationResults = this.getOperationResult();
			List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(1);
			OperateErrorInfo errorInfo = new OperateErrorInfo();
			// FatalError, together with setSuccess(false) below, marks the check as failed rather
			// than as a warning.
			errorInfo.setLevel(ErrorLevel.FatalError);
			errorInfo.setMessage(
					String.format(
							ResManager.loadKDString("%1$s：不能禁用自己。", "SubscriberDisableServicePlugin_0",
									"bos-sec-user", new Object[0]),
							numberObj.get(currentUserId).get("number")));
			operateErrorInfos.add(errorInfo);

			ValidateResultCollection validateResultCollection = operationResults.getValidateResult();
			ValidateResult validateResult = new ValidateResult();
			validateResult.setValidatorKey(
					ResManager.loadKDString("用户禁用。", "SubscriberDisableServicePlugin_1", "bos-sec-user",
							new Object[0]));
			validateResult.setSuccess(false);
			validateResult.setAllErrorInfo(operateErrorInfos);
			// The same localized text serves as the validator key and as the collection key, so
			// the error is grouped under the user-disable heading.
			validateResultCollection.addValidateError(
					ResManager.loadKDString("用户禁用。", "SubscriberDisableServicePlugin_1", "bos-sec-user",
							new Object[0]),
					validateResult);
			this.getOperationResult().setValidateResult(validateResultCollection);
			// Cancelling before the licence and save steps leaves every selected user unsaved, not
			// only the operator.
			e.setCancel(true);
			return;
		}

		// Licence release runs only on the non-cancelled path, and it runs before the users are
		// saved.
		ILicenseService service = ServiceFactory.getService(ILicenseService.class);
		service.disposeDisableUserLic(userIdSet);

		SaveServiceHelper.save(users);
	}
}
