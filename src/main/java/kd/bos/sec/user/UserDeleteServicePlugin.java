/*
 * Deletes users. It first widens the set of entities whose references to a user are ignored during
 * the delete. Before the transaction, it collects open ids through the base helper and calls
 * delYzjUser with them. It releases the users' licences only when that call succeeds, and cancels
 * the operation otherwise. operateBizPartnerUser overrides the base hook by deleting the matching
 * bos_bizpartneruser rows outright.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class UserDeleteServicePlugin extends UserOperPlugin {
	
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		//忽略这些实体对用户的引用，避免因其他实体下有该用户的记录而删除不了
		String pages = "bos_user_history,bos_userchange,bos_user_director,bos_user_director_history,"
				+ "bos_userposition,bos_userposition_orgview,bos_yzj_user,bos_user_isfirstlogin,t_meta_firstlogin,"
				+ "lic_usergroupdif,log_archive,bos_log_archive,task_creditfiles,bos_log_operation,"
				+ "bos_user_syntoyptfaillog,bas_userdefaultorg,bas_useruitheme,bos_yzj_synctask,"
				+ "bos_user_syntoyptfaillog,bos_portal_current_app,userprivacystmt,userprivacystmthistory,"
				+ "bos_user_privacy_record,bos_privacy_policy,drp_customer_user,bos_bizpartneruser,pur_supuser,"
				+ "scp_supuser";
		// Set through the operation option after super, so the base class's setup runs first. The
		// value is one comma-separated string with no spaces.
		super.getOption().setVariableValue("ignorerefentityids", pages);
	}
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<String> openIds = new ArrayList<>();
        // Passes true and no change list, so only the open ids collected here are used later. The
        // returned array is not kept because no save follows.
        genSelectedUserChangeInfo(e, "3", true, openIds, null);
        if (delYzjUser(e, openIds)) {//删除成功
		  //释放被删除用户占用的许可
            List<ExtendedDataEntity> dataEntityList = e.getValidExtDataEntities();
            Set<Long> userIdSet = new HashSet<Long>(dataEntityList.size());
            for (ExtendedDataEntity obj : dataEntityList) {
                userIdSet.add(obj.getDataEntity().getLong("id"));
            }
			LicenseServiceHelper.deleteUserLic(userIdSet);
        } else {
            // Cancelling here also skips the licence release, so a failed delYzjUser call leaves
            // licences untouched.
            e.cancel = true;
            logger.info(
                e.getOperationKey() + "：人员执行删除操作前，从云之家删除人员失败，取消操作。");
        }
    }
    @Override
    protected void operateBizPartnerUser(List<Long> userIds) {
        QFilter userFilter = new QFilter("user", "in", userIds);
        QFilter[] filters = new QFilter[] {userFilter};
        // Removes the partner rows rather than disabling them, in line with the user itself being
        // deleted.
        DeleteServiceHelper.delete("bos_bizpartneruser", filters);
    }
}
