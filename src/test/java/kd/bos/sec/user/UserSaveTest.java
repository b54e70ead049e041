/*
 * Saves bos_user records through the "save" operation with default options and checks what the
 * bound plug-ins leave in the stored record, related entities and error list. newUser, save,
 * reload and errors are the shared helpers the other two test classes import, so their defaults
 * (enabled, type 1, one assignment row under 100000 with position 职员) are the baseline those tests
 * build on. Errors are compared as exact message lists, so an extra message on a failing case
 * breaks these assertions. One test switches the username check off through the bos_user_param
 * form and switches it back in finally.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Saving users through the plug-ins bound to bos_user's save operation. */
class UserSaveTest {

    /**
     * Returns an unsaved object; the phone is passed as given, so callers can supply blank or
     * padded values to reach the licence and normalisation cases.
     */
    static DynamicObject newUser(String number, String name, String phone) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        user.set("name", name);
        user.set("phone", phone);
        user.set("enable", true);
        user.set("usertypes", new Object[] {1L});
        // The single assignment row, which callers address as index 0.
        DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
        row.set("dpt", 100000L);
        row.set("position", "职员");
        return user;
    }

    /**
     * Several users go through one operation call, as the pinyin test does to number two users in
     * a single batch.
     */
    static OperationResult save(DynamicObject... users) {
        return OperationServiceHelper.executeOperate("save", "bos_user", users, OperateOption.create());
    }

    static DynamicObject reload(DynamicObject user) {
        // Returns null for a deleted user, as the delete test asserts.
        return BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
    }

    /**
     * Flattens every error and validation info into its message, keeping order; an empty list
     * means nothing was reported.
     */
    static List<String> errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void newUserGetsPasswordStrategyTypeAndStructure() {
        DynamicObject user = newUser("u-save-1", "张三", "13800138001");
        assertTrue(save(user).isSuccess());
        DynamicObject stored = reload(user);
        assertFalse(stored.getString("password").isEmpty());
        assertEquals(338333884850648064L, stored.getLong("pswstrategy.id"));
        // The type array {1L} is stored as the single string "1"; gender defaults to "0".
        assertEquals("1", stored.getString("usertype"));
        assertEquals("0", stored.getString("gender"));
        assertNotNull(stored.getDynamicObjectCollection("entryentity").get(0).get("orgstructure"));
    }

    @Test
    void saveRecordsChangesAndHistory() {
        DynamicObject user = newUser("u-save-2", "赵六", "13800138002");
        assertTrue(save(user).isSuccess());
        DynamicObject stored = reload(user);
        stored.set("email", "zl@example.com");
        assertTrue(save(stored).isSuccess());
        QFilter[] byUser = new QFilter("user", "=", user.getPkValue()).toArray();
        List<String> types = BusinessDataServiceHelper.loadList("bos_userchange", byUser, "changetype").stream()
            .map(c -> c.getString("changetype")).collect(Collectors.toList());
        // The first save logs "1" and the email edit "2", and the history holds one entry per
        // save.
        assertEquals(List.of("1", "2"), types);
        assertEquals(2, BusinessDataServiceHelper.loadFromCache("bos_user_history", byUser).size());
        assertEquals("zl@example.com", reload(user).getString("email"));
    }

    @Test
    void blankUsernameBecomesUniquePinyin() {
        // Username is left blank; the first user gets "wangfang" and the next two, saved in one
        // batch, get suffixes 1 and 2 in array order.
        DynamicObject first = newUser("u-py-1", "王芳", "13800138011");
        assertTrue(save(first).isSuccess());
        DynamicObject second = newUser("u-py-2", "王芳", "13800138012");
        DynamicObject third = newUser("u-py-3", "王芳", "13800138013");
        assertTrue(save(second, third).isSuccess());
        assertEquals("wangfang", reload(first).getString("username"));
        assertEquals("wangfang1", reload(second).getString("username"));
        assertEquals("wangfang2", reload(third).getString("username"));
    }

    /** Sets the username check on the bill-parameter form and confirms it; the form shows the tip while the check is off. */
    static void usernameCheck(boolean on) {
        FormView form = UserFormsTest.form("bos_user_param", Map.of());
        form.getModel().setValue("enableusernamecheck", on);
        // The tip is expected visible exactly when the check is off.
        assertEquals(!on, form.isVisible("closeusernamechecktips"));
        form.click("btnok");
    }

    @Test
    void usernameRuleFollowsTheBillParameter() {
        DynamicObject user = newUser("u-name-1", "孙七", "13800138021");
        user.set("username", "bad name!");
        // While the check is on, "bad name!" is rejected with M00012.
        assertEquals(List.of("M00012"), errors(save(user)));
        usernameCheck(false);
        try {
            // Reopening the form shows the stored value off before the same user is saved again.
            assertEquals(false, UserFormsTest.form("bos_user_param", Map.of()).getModel().getValue("enableusernamecheck"));
            assertTrue(save(user).isSuccess());
        } finally {
            // Restored in finally; the later save of other proves the rule applies again.
            usernameCheck(true);
        }
        DynamicObject other = newUser("u-name-2", "孙八", "13800138022");
        other.set("username", "bad name!");
        assertEquals(List.of("M00012"), errors(save(other)));
    }

    @Test
    void emailPhoneAndIdCardAreNormalisedAndChecked() {
        // Spaces are stripped: " 138 0013 8031" becomes "+86-13800138031", the email loses its
        // inner and outer spaces, and the id card keeps its trailing X.
        DynamicObject user = newUser("u-fmt-1", "周八", " 138 0013 8031");
        user.set("email", " zb @example.com ");
        user.set("idcard", "11010519491231002 X");
        assertTrue(save(user).isSuccess());
        DynamicObject stored = reload(user);
        assertEquals("zb@example.com", stored.getString("email"));
        assertEquals("+86-13800138031", stored.getString("phone"));
        assertEquals("11010519491231002X", stored.getString("idcard"));

        DynamicObject bad = newUser("u-fmt-2", "吴九", "13800138032");
        bad.set("email", "not-an-email");
        assertTrue(errors(save(bad)).contains("M00016"));
        bad.set("email", "");
        bad.set("idcard", "110105194912310021");
        // With the email emptied, this 18-character id card is still expected to fail the save.
        assertFalse(save(bad).isSuccess());
    }

    @Test
    void phoneOrEmailRequiredWithoutTheLicence() {
        DynamicObject user = newUser("u-lic-1", "郑十", "");
        // No phone and no email gives M00081, and no row with that number is stored.
        assertEquals(List.of("M00081"), errors(save(user)));
        assertTrue(BusinessDataServiceHelper.loadList("bos_user", new QFilter("number", "=", "u-lic-1").toArray(), null).isEmpty());
    }

    @Test
    void avatarIsCreated() {
        DynamicObject user = newUser("u-ava-1", "陈一", "13800138041");
        assertTrue(save(user).isSuccess());
        String picture = reload(user).getString("picturefield");
        // The picture field holds a path the image file service reports as existing.
        assertTrue(FileServiceFactory.getImageFileService().exists(picture));
    }

    @Test
    void errorPathsOfTheSaveRules() {
        DynamicObject blankNumber = newUser("", "甲", "13800138051");
        assertEquals(List.of("M00003"), errors(save(blankNumber)));

        assertTrue(save(newUser("u-dup-1", "乙", "13800138052")).isSuccess());
        // A second user with the same phone but another number is refused with M00031.
        assertEquals(List.of("M00031"), errors(save(newUser("u-dup-2", "丙", "13800138052"))));

        DynamicObject future = newUser("u-bir-1", "丁", "13800138053");
        // The start of tomorrow in the system zone is a future birthday and gives M00017.
        future.set("birthday", Date.from(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        assertEquals(List.of("M00017"), errors(save(future)));
    }
}
