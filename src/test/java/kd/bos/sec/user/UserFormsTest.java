/*
 * Drives the user form and the small forms around it through FormEngine, the way a user would. It
 * covers a new user created from a department node of the user list, field-change reactions
 * (pinyin, username, user type, ID card, post), the user period dialog, and the personal-settings
 * link that opens the current user's own record. The org, list, save, reload and change-history
 * helpers come from the sibling test classes.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormEngine;
import kd.bos.form.FormShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The user form and the small forms around it. */
class UserFormsTest {

    /**
     * Gives midnight in the system zone, fromToday days from today. Using the start of the day
     * lets it equal the end dates the period form stores, as the day(30) assertions require.
     */
    static Date day(int fromToday) {
        return Date.from(LocalDate.now().plusDays(fromToday).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static FormView form(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Each map entry becomes a custom parameter, so an empty map opens the form with none.
        params.forEach(parameter::setCustomParam);
        return FormEngine.show(parameter);
    }

    static long position(long dpt) {
        DynamicObject position = BusinessDataServiceHelper.newDynamicObject("bos_position");
        // System.nanoTime keeps the number unique when the loop below creates several positions
        // for the same department.
        position.set("number", "p-" + dpt + "-" + System.nanoTime());
        position.set("name", "岗位");
        position.set("dpt", dpt);
        SaveServiceHelper.save(new DynamicObject[] {position});
        return position.getLong("id");
    }

    @Test
    void newUserFromADepartmentIsFilledAndSavedThroughTheToolbar() {
        long dpt = UserListsTest.org("o-edit-1", 100000L);
        long other = UserListsTest.org("o-edit-2", 100000L);
        ListView list = UserListsTest.list(false, Map.of());
        // Selecting the department tree node before bar_new is what gives the new form its default
        // dpt and orgstructure.
        list.clickTreeNode("100000", String.valueOf(dpt));
        list.clickItem("toolbarap", "bar_new");
        FormView form = list.getChildren().get(0);
        IDataModel model = form.getModel();
        assertEquals(dpt, ((DynamicObject) model.getValue("dpt", 0)).getLong("id"));
        assertNotNull(model.getValue("orgstructure", 0));
        assertEquals("1", model.getValue("usertype"));

        model.setValue("number", "u-edit-1");
        // A save with only the number set must fail with M00004 and leave the id at 0.
        form.clickItem("tbmain", "bar_save");
        assertTrue(UserSaveTest.errors(form.getOperationResult()).contains("M00004"));
        assertEquals(0L, model.getDataEntity().getLong("id"));
        model.setValue("name", "上官婉");
        assertEquals("shangguanwan", model.getValue("fullpinyin"));
        assertEquals("sgw", model.getValue("simplepinyin"));
        assertEquals("shangguanwan", model.getValue("username"));
        model.setValue("phone", "13800138601");
        model.setValue("position", "职员", 0);
        // The two new rows plus the default first row make three entry rows, which the loop fills
        // and the stored record later shows.
        model.createNewEntryRow("entryentity");
        model.createNewEntryRow("entryentity");
        for (int row = 0; row < 3; row++) {
            model.setValue("dpt", dpt, row);
            model.setValue("position", "职员" + row, row);
            model.setValue("post", position(dpt), row);
        }
        assertTrue((Boolean) model.getValue("ispartjob", 2));
        // Keeping row 0 as the current row shows that changing row 2's department clears only that
        // row's post.
        model.setEntryCurrentRowIndex("entryentity", 0);
        model.setValue("dpt", other, 2);
        assertNull(model.getValue("post", 2));
        assertNotNull(model.getValue("post", 0));

        form.clickItem("tbmain", "bar_save");
        assertTrue(form.getOperationResult().isSuccess(), String.valueOf(form.getOperationResult()));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), "bos_user");
        assertEquals("shangguanwan", stored.getString("username"));
        assertEquals(3, stored.getDynamicObjectCollection("entryentity").size());
        // A second save after an email change is expected to leave the user's change list at the
        // two entries "1" and "2".
        form.getModel().setValue("email", "sgw@example.com");
        form.clickItem("tbmain", "bar_save");
        assertEquals(List.of("1", "2"), UserOperationsTest.changes(stored));

        // The list holds cache_admin_charge_user only while the child form is open, and drops it
        // when the form closes.
        assertNotNull(list.getPageCache().get("cache_admin_charge_user"));
        form.close();
        assertNull(list.getPageCache().get("cache_admin_charge_user"));
    }

    @Test
    void postNeedsADepartmentRobotTypeClearsPositionsAndIdCardFillsGenderAndBirthday() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bos_user");
        parameter.setCustomParam("orgId", "100000");
        FormView form = FormEngine.show(parameter);
        IDataModel model = form.getModel();
        model.createNewEntryRow("entryentity");
        // The new row has no department yet, so the post picker does not open and a single tip is
        // shown instead.
        assertNull(form.openF7("post", 1));
        assertEquals(List.of("tip: 请先选择部门。"), form.getNotifications());
        // Choosing type 6 in the multi-select usertypes is mirrored into the single usertype
        // value, and it removes every entry row, including the one just added.
        model.setValue("usertypes", new Object[] {6L});
        assertEquals("6", model.getValue("usertype"));
        assertEquals(0, model.getEntryRowCount("entryentity"));

        // Setting the ID card strips the inner space, and gender and birthday are then expected to
        // be derived from the number.
        model.setValue("idcard", "110105 19491231002X");
        assertEquals("11010519491231002X", model.getValue("idcard"));
        assertEquals("2", model.getValue("gender"));
        assertEquals(Date.from(LocalDate.of(1949, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant()),
            model.getValue("birthday"));
    }

    @Test
    void periodFormSetsTheEndDateAndRefusesPastDatesAndForbiddenUsers() {
        DynamicObject user = UserSaveTest.newUser("u-period-1", "用户甲", "13800138611");
        DynamicObject forbidden = UserSaveTest.newUser("u-period-2", "用户乙", "13800138612");
        forbidden.set("isforbidden", true);
        assertTrue(UserSaveTest.save(user, forbidden).isSuccess());

        // With a single user the dialog opens with an end date already filled. OK saves it, closes
        // the dialog, returns a successful OperationResult and writes an app log entry.
        FormView one = form("bos_usergroup_userperiod", Map.of("userids", user.getPkValue().toString()));
        assertNotNull(one.getModel().getValue("useenddate"));
        one.getModel().setValue("useenddate", day(30));
        one.click("btnok");
        assertTrue(one.isClosed());
        assertTrue(((OperationResult) one.getReturnData()).isSuccess());
        assertEquals(day(30), UserSaveTest.reload(user).getDate("useenddate"));
        assertTrue(LogServiceHelper.getLogs().stream().map(AppLogInfo::getOpDescription)
            .anyMatch("编号u-period-1，用户时效设置成功。"::equals));

        // With two users, one of them forbidden, no default date is shown. OK on the empty date
        // only shows a tip and keeps the dialog open.
        FormView both = form("bos_usergroup_userperiod", Map.of("userids", user.getPkValue() + "," + forbidden.getPkValue()));
        assertNull(both.getModel().getValue("useenddate"));
        both.click("btnok");
        assertEquals(List.of("tip: 请填写“使用系统结束时间”。"), both.getNotifications());
        assertFalse(both.isClosed());
        // A past date produces one date error per user plus one error for the forbidden user. The
        // first user still holds day(30), so this failed run writes no new date for that user.
        both.getModel().setValue("useenddate", day(-1));
        both.click("btnok");
        List<String> errors = UserSaveTest.errors((OperationResult) both.getReturnData());
        assertEquals(List.of("使用系统结束时间需大于当前日期。", "使用系统结束时间需大于当前日期。",
            "“用户禁用”为否的记录才能设置用户时效。"), errors);
        assertEquals(day(30), UserSaveTest.reload(user).getDate("useenddate"));
    }

    @Test
    void clickingTheUserNameOpensMyRecordReadOnlyAndLogsIt() {
        DynamicObject me = UserSaveTest.newUser("u-info-1", "用户丙", "13800138621");
        assertTrue(UserSaveTest.save(me).isSuccess());
        // The current user is switched so that the link opens this user's record. The finally
        // block restores user id 1 even if an assertion fails.
        RequestContext.get().setCurrUserId(me.getLong("id"));
        try {
            FormView portal = form("bos_personalsettings", Map.of());
            portal.click("labeluserinfo");
            FormView record = portal.getChildren().get(0);
            assertEquals(OperationStatus.VIEW, record.getFormShowParameter().getStatus());
            assertEquals(me.getPkValue(), record.getModel().getDataEntity().getPkValue());
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
        // Takes the first log entry for bos_personalsettings and expects it to carry the portal
        // app id and the query description.
        AppLogInfo log = LogServiceHelper.getLogs().stream().filter(l -> "bos_personalsettings".equals(l.getBizObjID()))
            .findFirst().orElseThrow();
        assertEquals("portal", log.getBizAppID());
        assertEquals("个人信息查询", log.getOpDescription());
    }
}
