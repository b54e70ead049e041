/*
 * Enables subscriber users before the operation transaction. Change models built by the base-class
 * helper are sent to the Yzj user service, and failures are logged. Any use-end date already in
 * the past is pushed out, and the users are saved. Unlike the disable path, no check is made on
 * the operator's own id.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.org.utils.Utils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;

public class SubscriberEnableServicePlugin extends UserOperPlugin {
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		IYzjUserService userService = getYzjUserService();
		userService.getConfig();
		List<String> openIds = new ArrayList<>();
		List<YzjUserModel> changeUserList = new ArrayList<>();
		DynamicObject[] userArr = genSelectedUserChangeInfo(e, "12", false, openIds, changeUserList);
		if (userArr == null) {
			logger.info("没有查询到人员信息。");
			return;
        }
		if (!CollectionUtils.isEmpty(changeUserList)) {
			userService.update(changeUserList);
		}
		for (YzjUserModel userModel : changeUserList) {
			if (!userModel.isOperSuccess()) {
				logger.info(e.getOperationKey() + userModel.getName() + userModel.getOperMsg());
			}
		}
		
		// Holds the start of the current day. A use-end date of yesterday is before it and is
		// replaced by Utils.getEndDate(). A date of today, or a null date, is left as is.
		Date currDateStartTime = Utils.getDate(0);
		for (DynamicObject userObj : userArr) {
			//启用人员时如果之前使用期限截止到今天之前，启用后，将使用期限变更为默认的截止日期。
			if(userObj.getDate("useenddate") != null && userObj.getDate("useenddate").compareTo(currDateStartTime) < 0){
				userObj.set("useenddate", Utils.getEndDate());
			}
		}
		
		SaveServiceHelper.save(userArr);
	}
}
