/*
 * Drives the Ding, Wxqyh, WeLink and share items of the bos_user list toolbar against directory
 * servers started afresh for each test. The servers' properties are published as system properties
 * before each test and removed after it, together with yzj.url, which only the share test sets.
 * Outcomes are read from the list's notifications or from the progress form that a Ding sync
 * opens. Users saved here and in other test classes share one store, so one test blanks emails and
 * restores them.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.OutsideServers;
import kd.bos.form.FormEngine;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Share, and the Ding, Wxqyh and WeLink syncs from the user list, against the directories' stand-in. */
class UserThirdPartySyncTest {
    /**
     * A fresh instance is created in startDirectories and closed in stopDirectories.
     */
    private OutsideServers servers;

    @BeforeEach
    void startDirectories() throws IOException {
        servers = new OutsideServers(0, 7200);
        // Every server property becomes a system property; stopDirectories removes the same keys
        // afterwards.
        servers.properties().forEach(System::setProperty);
    }

    @AfterEach
    void stopDirectories() {
        servers.close();
        servers.properties().keySet().forEach(System::clearProperty);
        System.clearProperty("yzj.url");
    }

    static ListView userList() {
        return FormEngine.show(ShowFormHelper.createShowListForm("bos_user", true, 0, false));
    }

    /** Polls the progress form that the last Ding sync opened and gives its label. */
    static String dingProgress(ListView list, int expectedPercent) {
        // Each call clicks bar_synding itself and so starts a new sync. The progress form is taken
        // as the list's last child view, which is the one this click opened.
        list.clickItem("toolbarap", "bar_synding");
        FormView progress = (FormView) list.getChildren().get(list.getChildren().size() - 1);
        // The polled percentage is 100 for a completed sync and 0 for a failed one or one with
        // nobody to send, as the tests below expect.
        assertEquals(expectedPercent, ((ProgressBar) progress.getControl("progressbarap")).poll());
        return ((Label) progress.getControl("syn_dingtalk_labelap")).getText();
    }

    @Test
    void dingSyncSendsUsersAndTheProgressFormFollowsIt() {
        DynamicObject first = UserSaveTest.newUser("u-ding-1", "韩七", "13800138091");
        assertTrue(UserSaveTest.save(first).isSuccess());
        ListView list = userList();
        assertEquals("M00057", dingProgress(list, 100));

        DynamicObject left = UserSaveTest.reload(first);
        // The first user is disabled, and a second user with the same phone is saved, so the next
        // sync must fail. Its label names the phone and u-ding-1, which still holds it.
        left.set("enable", false);
        assertTrue(UserSaveTest.save(left).isSuccess());
        assertTrue(UserSaveTest.save(UserSaveTest.newUser("u-ding-2", "韩八", "13800138091")).isSuccess());
        assertEquals("同步失败：+86-13800138091 is held by user u-ding-1", dingProgress(list, 0));
    }

    @Test
    void dingSyncWithNobodyToSendShowsAnError() {
        // The property key is built from the tenant id. With the value email and every email
        // blanked below, the sync must find no user to send.
        String mode = RequestContext.get().getTenantId() + "_dingding_login_type";
        System.setProperty(mode, "email");
        // Users of other tests hold emails: set them aside for this run and give them back after it.
        DB.execute(DBRoute.base, "CREATE TABLE t_held_email AS SELECT fid, femail FROM t_sec_user", null);
        DB.execute(DBRoute.base, "UPDATE t_sec_user SET femail = ''", null);
        try {
            assertEquals("没有需要同步的人员。", dingProgress(userList(), 0));
        } finally {
            System.clearProperty(mode);
            DB.execute(DBRoute.base, "UPDATE t_sec_user u SET femail = (SELECT h.femail FROM t_held_email h WHERE h.fid = u.fid)", null);
            DB.execute(DBRoute.base, "DROP TABLE t_held_email", null);
        }
    }

    @Test
    void wxqyhAndWeLinkSyncsReportSuccess() {
        assertTrue(UserSaveTest.save(UserSaveTest.newUser("u-wx-1", "杨八", "13800138092")).isSuccess());
        ListView list = userList();
        list.clickItem("toolbarap", "bar_synwxqyh");
        list.clickItem("toolbarap", "bar_synwelink");
        // Both clicks add to the same notification list. containsAll ignores order, and the
        // failure message prints the whole list.
        assertTrue(list.getNotifications().containsAll(List.of("success: M00058", "success: M00059")), list.getNotifications().toString());
    }

    @Test
    void shareOpensTheChatOfTheSelectedUsers() {
        DynamicObject user = UserSaveTest.newUser("u-share-1", "朱九", "13800138093");
        user.set("useropenid", "open-share-1");
        assertTrue(UserSaveTest.save(user).isSuccess());
        System.setProperty("yzj.url", "http://127.0.0.1/yzj/");
        ListView list = userList();
        // With no row selected, share only gives a tip.
        list.clickItem("toolbarap", "bar_share");
        assertEquals("tip: M00056", list.getNotifications().get(list.getNotifications().size() - 1));
        list.selectRows(user.getPkValue());
        list.clickItem("toolbarap", "bar_share");
        String url = list.getNotifications().get(list.getNotifications().size() - 1);
        // The URL is yzj.url followed by im/chat and the selected users' open ids.
        assertEquals("url: http://127.0.0.1/yzj/im/chat?openIds=open-share-1", url);
    }
}
