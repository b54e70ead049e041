/*
 * Fills in blank usernames on users being saved, running inside the validator-registration hook so
 * the names exist before validation. A first pass gives each blank user its fullpinyin, unless an
 * earlier user in the batch already claimed it (compared ignoring case). It then queries bos_user
 * and clears any name held by a different user id. A second pass sends each user still blank to
 * UserUtils.getUserNameByFullPinyin, along with the shared existsUserNames set of batch and stored
 * names.
 */
package kd.bos.sec.user;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class UsernameAutoAssignServicePlugin extends AbstractOperationServicePlugIn {
    /**
     * The set is shared between the passes so the second one sees names taken in the batch and in
     * storage, which requires this call order.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        Set<String> existsUserNames = new HashSet<>();
        setUsernameByFullPinyin(existsUserNames, e);
        setUserNameSingleByFullPinyin(existsUserNames, e);
    }

    private void setUsernameByFullPinyin(Set<String> existsUserNames, AddValidatorsEventArgs e) {
        DynamicObject[] users = e.getDataEntities();
        Map<String, DynamicObject> map = new CaseInsensitiveMap<>(users.length);

        String userName;
        for (DynamicObject userObj : users) {
            UserUtils.transUserNamePinyin(userObj, existsUserNames, false);
            userName = userObj.getString("username");
            // Example: two blank users with fullpinyin "zhangsan" and "ZhangSan": the first gets
            // "zhangsan", and the second finds that key already present and stays blank for the
            // second pass.
            if (StringUtils.isBlank(userName) && !map.containsKey(userObj.getString("fullpinyin"))) {
                userName = userObj.getString("fullpinyin");
                userObj.set("username", userName);
                map.put(userName, userObj);
                existsUserNames.add(userName);
            }
        }

        if (!map.isEmpty()) {
            QFilter usernameFilter = new QFilter("username", "in", map.keySet());
            QFilter[] filters = new QFilter[]{usernameFilter};
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("UsernameAutoAssignServicePlugin.setUsernameByFullPinyin", "bos_user", "id,username", filters, "")) {
                // usernames already taken by other users are cleared and reassigned later
                for (Row row : dataSet) {
                    userName = row.getString("username");
                    existsUserNames.add(userName);
                    DynamicObject userObj = map.get(userName);
                    // A row whose id equals the batch user's own id is that user's existing
                    // record, so its name is kept. The case-insensitive map also matches stored
                    // names that differ only in case.
                    if (userObj != null && row.getLong("id") != userObj.getLong("id")) {
                        userObj.set("username", "");
                    }
                }
            }
        }

    }

    private void setUserNameSingleByFullPinyin(Set<String> existsUserNames, AddValidatorsEventArgs e) {
        for (DynamicObject userObj : e.getDataEntities()) {
            long userId = userObj.getLong("id");
            String userName;
            if (StringUtils.isBlank(userObj.get("username"))) {
                userName = UserUtils.getUserNameByFullPinyin(userId, userObj.getString("fullpinyin"), existsUserNames);
                userObj.set("username", userName);
            }
        }

    }
}
