/*
 * Runs UserSynToYptTask both through its scheduled execute entry and through executeSynUser with
 * an explicit SynTypeEnum, then reads bos_user_syntoyptfaillog. Each failed attempt adds one log
 * row for the user, with a reason and the sync type. The btn_syn button on the fail-log list
 * retries the selected rows as a manual sync. Users are built, saved and reloaded through
 * UserSaveTest.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormEngine;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.task.SynTypeEnum;
import kd.bos.sec.user.task.UserSynToYptTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The cloud sync stops at the absent product-instance code: one fail log per user. */
class UserCloudSyncTest {

    /**
     * Filters on one user so that rows left by other tests do not change the counts asserted here.
     */
    static List<DynamicObject> failLogs(DynamicObject user) {
        return BusinessDataServiceHelper.loadList("bos_user_syntoyptfaillog",
            new QFilter("user", "=", user.getPkValue()).toArray(), null);
    }

    @Test
    void syncWithoutLicenceLogsEveryUserAsFailed() {
        DynamicObject user = UserSaveTest.newUser("u-ypt-1", "蒋五", "13800138081");
        user.set("isactived", true);
        assertTrue(UserSaveTest.save(user).isSuccess());
        new UserSynToYptTask().execute(RequestContext.get(), new HashMap<>());
        List<DynamicObject> logs = failLogs(user);
        assertEquals(1, logs.size());
        assertEquals("无产品实例码。", logs.get(0).getString("reason"));
        assertEquals(SynTypeEnum.AUTO.getValue(), logs.get(0).getInt("type"));

        // A manual run on the reloaded user fails the same way and returns a summary of zero
        // successes and one failure. It adds a second row, so logs accumulate instead of replacing
        // each other.
        String result = new UserSynToYptTask().executeSynUser(RequestContext.get(),
            List.of(UserSaveTest.reload(user)), SynTypeEnum.MANUAL);
        assertEquals("同步成功0条，失败1条，详情请查看日志。", result);
        assertEquals(2, failLogs(user).size());
    }

    @Test
    void failLogListRetriesTheSelectedUsers() {
        DynamicObject user = UserSaveTest.newUser("u-ypt-2", "沈六", "13800138082");
        assertTrue(UserSaveTest.save(user).isSuccess());
        new UserSynToYptTask().executeSynUser(RequestContext.get(), List.of(UserSaveTest.reload(user)), SynTypeEnum.AUTO);
        ListView list = FormEngine.show(ShowFormHelper.createShowListForm("bos_user_syntoyptfaillog", true, 0, false));
        // With nothing selected the button only asks for a selection. The later count of two shows
        // that this click writes no log.
        list.clickItem("toolbarap", "btn_syn");
        assertEquals("请选择需要同步的数据。", list.getConfirmMessage());

        list.selectRows(failLogs(user).get(0).getPkValue());
        list.clickItem("toolbarap", "btn_syn");
        assertEquals("同步成功0条，失败1条，详情请查看日志。", list.getConfirmMessage());
        // The retry records its row with the MANUAL type although the first attempt was AUTO.
        // Reading get(1) relies on loadList returning the retry's row second.
        list.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(2, failLogs(user).size());
        assertEquals(SynTypeEnum.MANUAL.getValue(), failLogs(user).get(1).getInt("type"));
    }
}
