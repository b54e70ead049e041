/*
 * Runs the other bos_user operations as a list user would and checks stored records, related
 * entities, change logs and directory entries. Helpers create partner users, click toolbar items
 * in the bos_user list, add related rows, write stored values past the save rules and query
 * YzjServiceFactory's user service by phone. Tests that expect directory pushes or removals set
 * the yzj.syncmode system property to "3", and the AfterEach hook clears it so no test inherits
 * it. Changes are checked as ordered lists of changetype codes that begin with "1" from the first
 * save. Tests that switch the current user restore it to 1 in finally.
 */
package kd.bos.sec.user;

import static kd.bos.sec.user.UserSaveTest.errors;
import static kd.bos.sec.user.UserSaveTest.newUser;
import static kd.bos.sec.user.UserSaveTest.reload;
import static kd.bos.sec.user.UserSaveTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.mvc.list.ListView;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.task.UserAccountDisableTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/** The other bos_user operations, started from the user list, the expiry task and the import. */
class UserOperationsTest {

    @AfterEach
    void noSync() {
        // Runs after every test even when an assertion fails, so a mode set mid-test never reaches
        // the next test.
        System.clearProperty("yzj.syncmode");
    }

    /** A saved staff user that is also a business partner (types 1 and 2). */
    static DynamicObject partner(String number, String phone, boolean enable) {
        // The number doubles as the name; enable is applied before save, so disabled partners are
        // stored disabled from the start.
        DynamicObject user = newUser(number, number, phone);
        user.set("usertypes", new Object[] {1L, 2L});
        user.set("enable", enable);
        assertTrue(save(user).isSuccess());
        return user;
    }

    /** Selects these users in the bos_user list and clicks the toolbar item of an operation; its result. */
    static OperationResult click(String key, Object... ids) {
        // A fresh list with no parameters is opened per click, so each click sees current data;
        // several ids can be selected, and the result covers all of them.
        ListView list = UserListsTest.list(false, Map.of());
        list.selectRows(ids);
        // The toolbar key is "bar_" plus the operation key, e.g. "subscriberdisable" becomes
        // "bar_subscriberdisable".
        list.clickItem("toolbarap", "bar_" + key);
        return list.getOperationResult();
    }

    static void add(String entity, DynamicObject user, String field, Object value) {
        // The related row is linked to the user's primary key through "user" and saved with
        // SaveServiceHelper, not through an operation.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("user", user.getPkValue());
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    static List<DynamicObject> rows(String entity, DynamicObject user) {
        return BusinessDataServiceHelper.loadList(entity, new QFilter("user", "=", user.getPkValue()).toArray(), null);
    }

    static List<String> changes(DynamicObject user) {
        // Codes keep the order loadList returns, and tests compare them with ordered lists such as
        // ["1", "5"].
        return rows("bos_userchange", user).stream().map(c -> c.getString("changetype")).collect(Collectors.toList());
    }

    static List<Map<String, Object>> inDirectory(String phone) {
        YzjUserModel query = new YzjUserModel();
        // The directory is queried with the "+86-" prefix, the same form save gives a phone
        // (UserSaveTest expects "+86-13800138031" from " 138 0013 8031").
        query.setPhone("+86-" + phone);
        // An empty result means no directory user has that phone; tests use this to check pushes
        // and removals.
        return YzjServiceFactory.getUserService().getUsers(0, List.of(query));
    }

    /** Sets fields as stored data, past the save rules (e.g. an end date already gone). */
    static void store(DynamicObject user, Object... fieldsAndValues) {
        // Reloading first keeps every other stored field; arguments are read as name/value pairs
        // from index 0, so an odd count throws on the last name.
        DynamicObject stored = reload(user);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            stored.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {stored});
    }

    @Test
    void enableChecksUniquenessAndPushesStaffInMode3() {
        DynamicObject holder = partner("u-en-1", "13800138101", true);
        // twin shares holder's number and phone but is stored disabled, so the clash only matters
        // once twin is enabled.
        DynamicObject twin = partner("u-en-1", "13800138101", false);
        store(holder, "email", "en@example.com", "idcard", "110105198001011238");
        store(twin, "email", "en@example.com", "idcard", "110105198001011238");
        // Both users got the same email and id card through store, and enabling twin is expected
        // to report four codes, each suffixed with the number, in this order.
        assertEquals(List.of("M00076:u-en-1", "M00080:u-en-1", "M00078:u-en-1", "M00079:u-en-1"),
            errors(click("enable", twin.getPkValue())));

        DynamicObject user = partner("u-en-2", "13800138102", false);
        // The partner row starts with enable "0"; after a successful enable it is expected to read
        // "1".
        add("bos_bizpartneruser", user, "enable", "0");
        // Stored as if disabled earlier by user 2; enable must clear disabledate.
        store(user, "disabler", 2L, "disabledate", new Date());
        System.setProperty("yzj.syncmode", "3");
        assertTrue(click("enable", user.getPkValue()).isSuccess());
        DynamicObject stored = reload(user);
        assertTrue(stored.getBoolean("enable"));
        assertNull(stored.get("disabledate"));
        // The stored open id equals the directory entry's openId, so enable in mode "3" pushed the
        // user into the directory.
        assertEquals(inDirectory("13800138102").get(0).get("openId"), stored.getString("useropenid"));
        assertEquals("1", rows("bos_bizpartneruser", user).get(0).getString("enable"));
        // The first save logs "1" and enable adds "5".
        assertEquals(List.of("1", "5"), changes(user));
    }

    @Test
    void disableRefusesPresetAdminsAndRemovesImUsers() {
        // Called directly through OperationServiceHelper with four ids; one preset-admin message
        // is expected per id.
        OperationResult admins = OperationServiceHelper.executeOperate("disable", "bos_user", new Object[] {1L, 2L, 3L, 10L},
            OperateOption.create());
        assertEquals(4, errors(admins).stream().filter("预置的管理员不允许禁用。"::equals).count());

        // The mode is set before the partner is saved, so the save already places the user in the
        // directory, as the next check confirms.
        System.setProperty("yzj.syncmode", "3");
        DynamicObject user = partner("u-dis-1", "13800138111", true);
        add("bos_bizpartneruser", user, "enable", "1");
        assertFalse(inDirectory("13800138111").isEmpty());
        assertTrue(click("disable", user.getPkValue()).isSuccess());
        DynamicObject stored = reload(user);
        assertFalse(stored.getBoolean("enable"));
        // The disabler is the current user, 1.
        assertEquals(1L, stored.getLong("disabler.id"));
        assertNotNull(stored.get("disabledate"));
        // The open id is cleared to an empty string rather than null.
        assertEquals("", stored.getString("useropenid"));
        assertTrue(inDirectory("13800138111").isEmpty());
        DynamicObject partnerRow = rows("bos_bizpartneruser", user).get(0);
        assertEquals("0", partnerRow.getString("enable"));
        assertNotNull(partnerRow.get("disabledate"));
        assertEquals(List.of("1", "4"), changes(user));
    }

    @Test
    void deleteRemovesUserPartnerRowsAndLogsUnlessReferenced() {
        DynamicObject user = partner("u-del-1", "13800138121", true);
        add("bos_bizpartneruser", user, "enable", "1");
        add("bos_user_syntoyptfaillog", user, "reason", "timeout");
        // Run without sync mode: the user, partner rows and fail-log rows go, while the change log
        // keeps "1" and "3" after the user is removed.
        assertTrue(click("delete", user.getPkValue()).isSuccess());
        assertNull(reload(user));
        assertTrue(rows("bos_bizpartneruser", user).isEmpty());
        assertTrue(rows("bos_user_syntoyptfaillog", user).isEmpty());
        assertEquals(List.of("1", "3"), changes(user));

        System.setProperty("yzj.syncmode", "3");
        DynamicObject kept = partner("u-del-2", "13800138122", true);
        DynamicObject gone = partner("u-del-3", "13800138123", true);
        // A test_userref row whose user field points at kept blocks kept's deletion.
        add("test_userref", kept, "user", kept.getPkValue());
        // In a mixed batch kept is refused with a message naming entity.field, while gone still
        // succeeds and is the only success id.
        OperationResult result = click("delete", kept.getPkValue(), gone.getPkValue());
        assertEquals(List.of("数据已被引用，不能删除：[test_userref.user]"), errors(result));
        assertEquals(List.of(gone.getPkValue()), result.getSuccessPkIds());
        assertNotNull(reload(kept));
        // The refused user stays in the directory and logs no change beyond "1"; the deleted one
        // is removed from it.
        assertFalse(inDirectory("13800138122").isEmpty());
        assertEquals(List.of("1"), changes(kept));
        assertTrue(inDirectory("13800138123").isEmpty());
    }

    @Test
    void forbidIsCancelledWhenTheCurrentUserIsSelected() {
        System.setProperty("yzj.syncmode", "3");
        DynamicObject first = partner("u-fb-1", "13800138131", true);
        DynamicObject second = partner("u-fb-2", "13800138132", true);
        // With first as the current user, the whole batch is expected to be refused with one
        // message for first.
        RequestContext.get().setCurrUserId(first.getLong("id"));
        try {
            assertEquals(List.of("u-fb-1：不能禁用自己。"), errors(click("subscriberdisable", first.getPkValue(), second.getPkValue())));
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
        assertFalse(reload(first).getBoolean("isforbidden"));
        // Directory status "1" for both phones shows the refused batch pushed nothing.
        assertEquals("1", inDirectory("13800138131").get(0).get("status"));
        assertEquals("1", inDirectory("13800138132").get(0).get("status"));

        // Back as user 1 the same two-user click succeeds.
        assertTrue(click("subscriberdisable", first.getPkValue(), second.getPkValue()).isSuccess());
        DynamicObject stored = reload(second);
        assertTrue(stored.getBoolean("isforbidden"));
        assertEquals(RequestContext.get().getCurrUserId(), stored.getLong("userdisablerid.id"));
        assertNotNull(stored.get("userdisabletime"));
        // Forbid logs "13" after the first save's "1".
        assertEquals(List.of("1", "13"), changes(second));
    }

    @Test
    void unforbidClearsAndResetsAPastEndDate() {
        DynamicObject user = partner("u-ufb-1", "13800138141", true);
        // Forbidden with an end date two days ago; unforbid is expected to clear the flag and the
        // disable time and reset the end date to Utils.getEndDate().
        store(user, "isforbidden", true, "useenddate", Utils.getDate(-2));
        assertTrue(click("subscriberenable", user.getPkValue()).isSuccess());
        DynamicObject stored = reload(user);
        assertFalse(stored.getBoolean("isforbidden"));
        assertNull(stored.get("userdisabletime"));
        assertEquals(Utils.getEndDate(), stored.getDate("useenddate"));
        assertEquals(List.of("1", "12"), changes(user));
    }

    @Test
    void expiryTaskForbidsUsersWhoseEndDatePassed() {
        DynamicObject expired = partner("u-exp-1", "13800138151", true);
        DynamicObject current = partner("u-exp-2", "13800138152", true);
        // Only expired gets an end date in the past (yesterday); current keeps the one its save
        // set.
        store(expired, "useenddate", Utils.getDate(-1));
        // The task runs directly with the request context and an empty parameter map.
        new UserAccountDisableTask().execute(RequestContext.get(), new HashMap<>());
        assertTrue(reload(expired).getBoolean("isforbidden"));
        assertFalse(reload(current).getBoolean("isforbidden"));
        // The task logs the same "13" code as the forbid operation.
        assertEquals(List.of("1", "13"), changes(expired));
    }

    /**
     * usertypes is a nested object whose "importprop" names the key that identifies the type;
     * row("imp-3", …, "id", "99") gives {"importprop":"id","id":"99"}.
     */
    static JSONObject row(String number, String phone, String prop, Object value) {
        JSONObject types = new JSONObject();
        types.put("importprop", prop);
        types.put(prop, value);
        JSONObject data = new JSONObject();
        data.put("number", number);
        data.put("name", number);
        data.put("phone", phone);
        data.put("usertypes", types);
        return data;
    }

    @Test
    void importSavesRowsWithStaffTypesAndLogsTheOthers() {
        // Four rows identify the type by number "1", number "6", id "99" and name "职员".
        ImportLogger logger = UserListsTest.list(false, Map.of()).importData(row("imp-1", "13800138171", "number", "1"),
            row("imp-2", "13800138172", "number", "6"), row("imp-3", "13800138173", "id", "99"),
            row("imp-4", "13800138174", "name", "职员"));
        // Messages are keyed by one-based row position: rows 2 and 3 fail, each with its number
        // and code.
        assertEquals(Map.of(2, "imp-2:M00072", 3, "imp-3:M00070"), logger.getMessages());
        assertEquals(2, logger.getFailed());
        List<DynamicObject> users = BusinessDataServiceHelper.loadList("bos_user", new QFilter("number", "like", "imp-%").toArray(), "number");
        // Loaded ordered by number, so imp-4 is index 1; the row identified by name is stored with
        // usertype "1".
        assertEquals(List.of("imp-1", "imp-4"), users.stream().map(u -> u.getString("number")).collect(Collectors.toList()));
        assertEquals("1", users.get(1).getString("usertype"));
    }

    /**
     * Reads the raw columns with SQL, bypassing the entity; returns null when no row matches.
     */
    static Object[] encrypted(DynamicObject user) {
        return DB.query(DBRoute.base, "SELECT FPHONE_ENP, FIDCARD_ENP FROM t_sec_user WHERE fid = ?",
            new Object[] {user.getPkValue()}, rs -> rs.next() ? new Object[] {rs.getString(1), rs.getString(2)} : null);
    }

    @Test
    void encryptOperationsFillTheEnpColumns() {
        DynamicObject user = partner("u-enc-1", "13800138161", true);
        store(user, "idcard", "110105198505053212");
        DynamicObject noIdcard = partner("u-enc-2", "13800138162", true);
        // With no id card, its encrypted column is expected to stay null.
        store(noIdcard, "idcard", null);
        assertTrue(click("encryptphone", user.getPkValue()).isSuccess());
        assertTrue(click("encryptidcard", user.getPkValue()).isSuccess());
        Object[] values = encrypted(user);
        // Only checks that the plaintext is absent, with no assumption about the cipher format.
        assertFalse(values[0].toString().contains("13800138161"));
        assertFalse(values[1].toString().contains("110105198505053212"));
        assertNull(encrypted(noIdcard)[1]);

        // Dropping the column makes the id-card encryption report the missing-column message.
        DB.execute(DBRoute.base, "ALTER TABLE t_sec_user DROP COLUMN FIDCARD_ENP", null);
        try {
            assertEquals(List.of("请在人员表添加“身份证号”对应的加密字段“FIDCARD_ENP”。"),
                errors(click("encryptidcard", user.getPkValue())));
        } finally {
            // Re-added in finally so later tests still find the column.
            DB.execute(DBRoute.base, "ALTER TABLE t_sec_user ADD COLUMN FIDCARD_ENP VARCHAR", null);
        }
    }
}
