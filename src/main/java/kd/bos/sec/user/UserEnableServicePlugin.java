/*
 * Enables users and, when the Yzj sync mode is 3, adds them to Yzj and writes the returned
 * identifiers back. onPreparePropertys loads the fields read by the uniqueness validator and by
 * the phone/email matching. Before the transaction, the base helper fills addUserList; if it is
 * empty or the mode differs, the method returns without saving. Otherwise the successful adds are
 * re-read through getUsers and matched to local users by phone or email. operateBizPartnerUser
 * re-enables the users' partner rows and clears the disabler and the date.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public class UserEnableServicePlugin extends UserOperPlugin {
  /**
   * 加载校验和同步所需的用户字段.
   */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    e.getFieldKeys().add("number"); // 编号
    e.getFieldKeys().add("idcard"); // 证件号
    e.getFieldKeys().add("username"); // 用户名
    e.getFieldKeys().add("email"); // 邮箱
    e.getFieldKeys().add("phone");//手机
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		ArrayList<String> propertyList = new ArrayList<String>(5);
		propertyList.add("number"); // 编号
		propertyList.add("idcard"); // 证件号
		propertyList.add("phone");//手机
		propertyList.add("email"); // 邮箱

		// Each entity's number, idcard, phone and email are checked for uniqueness; username is
		// loaded above but not passed here.
		UserPropertyUniquenessValidator uniquenessValidator = new UserPropertyUniquenessValidator(propertyList);
		e.addValidator(uniquenessValidator);
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		IYzjUserService userService = getYzjUserService();
		List<String> openIds = new ArrayList<>();
		List<YzjUserModel> addUserList = new ArrayList<>();
		// The returned array holds the local user objects that are later matched and saved. The
		// "5" code and the false flag go to the base helper unchanged.
		DynamicObject[] userArr = genSelectedUserChangeInfo(e, "5", false, openIds, addUserList);
		// 没有需要新增到云之家的人员则不处理
		if (addUserList.isEmpty()) {
			return;
		}
		// The config is read only once there is something to add. Any mode other than 3 ends the
		// method with nothing sent or saved.
		YzjConfig yzjConfig = userService.getConfig();
		if (3 != yzjConfig.getSyncMode()) {
			// 仅同步模式为 3 时执行此逻辑
			return;
		}
		
		userService.add(addUserList);
		//把云之家返回的用户标识回写到本系统的人员上。
		List<YzjUserModel> successList = new ArrayList<>(addUserList.size());
		for (YzjUserModel userModel : addUserList) {
			if (userModel.isOperSuccess()) {
				successList.add(userModel);
			}
		}
		List<Map<String, Object>> yzjUserList = userService.getUsers(1, successList);
		for (Map<String, Object> yzjUser : yzjUserList) {
			for (DynamicObject userObj : userArr) {
				String phone = userObj.getString("phone");
				String email = userObj.getString("email");
				// A blank local phone or email never matches, so two users with empty phones are
				// not paired by that field.
				boolean isSamePhone = StringUtils.isNotBlank(phone) && phone.equals(yzjUser.get("phone"));
				boolean isSameEmail = StringUtils.isNotBlank(email) && email.equals(yzjUser.get("email"));
				// break stops at the first local user matching this Yzj record. If two local users
				// share a phone, only the earlier one in userArr gets the ids.
				if (isSamePhone || isSameEmail) {
					userObj.set("eid",yzjConfig.getEid());
					userObj.set("tid",yzjConfig.getEid());
					userObj.set("fuid",yzjUser.get("uid"));
					userObj.set("useropenid",yzjUser.get("openId"));
					break;
				}
			}
		}
		// Every entry in userArr is saved, whether it was matched or not.
		SaveServiceHelper.save(userArr);
	}

	@Override
	protected void operateBizPartnerUser(List<Long> userIds) {
		String selectFields = "enable,disabler,disabledate";
		QFilter userFilter = new QFilter("user", "in", userIds);
		QFilter[] filters = new QFilter[] {userFilter};
		DynamicObject[] partnerObjArr = BusinessDataServiceHelper.load("bos_bizpartneruser", selectFields, filters);
		if (partnerObjArr == null || partnerObjArr.length == 0) {
			return;
		}
		for (DynamicObject partnerObj : partnerObjArr) {
			partnerObj.set("enable", "1");
			// A disabler id of 0 and a null date reverse what the disable plugin writes.
			partnerObj.set("disabler", 0L);
			partnerObj.set("disabledate", null);
		}
		SaveServiceHelper.save(partnerObjArr);
	}
}
