/*
 * Tests user-info clean schemes: the scheme form with its field picker, filter grid and copy; the
 * scheme list's cleaned-user and to-clean-user views and its admin check; the userinfoclean
 * operation on bos_user; and UserInfoCleanTask. Schemes are saved with a number-prefix rule and a
 * 30-day retention. Users are saved and then backdated through modifytime. bos_user_clean records
 * which users each scheme has cleaned, and cleanedUsers reads it back for the assertions.
 */
package kd.bos.sec.user;

import static kd.bos.sec.user.UserSaveTest.errors;
import static kd.bos.sec.user.UserSaveTest.newUser;
import static kd.bos.sec.user.UserSaveTest.reload;
import static kd.bos.sec.user.UserSaveTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormEngine;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.task.UserInfoCleanTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** User-info clean schemes: form, list, the userinfoclean operation and the task. */
class UserInfoCleanTest {

    /**
     * Builds a one-row JSON filter rule that matches numbers starting with prefix. For example,
     * numberLike("cln43-") gives a like condition on "cln43-%", which matches cln43-3 but not
     * cln43x-4.
     */
    static String numberLike(String prefix) {
        return "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"like\",\"value\":\"" + prefix + "%\"}]}";
    }

    /**
     * Every scheme gets a 30-day retention and one fieldentry row per field name. Passing an empty
     * rule is how the tests make a scheme without a condition.
     */
    static DynamicObject scheme(String number, boolean enable, String rule, String... fields) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bos_user_infocleanscheme");
        scheme.set("number", number);
        scheme.set("enable", enable);
        scheme.set("rule", rule);
        scheme.set("retainday", 30);
        for (String field : fields) {
            scheme.getDynamicObjectCollection("fieldentry").addNew().set("fieldnumber", field);
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme;
    }

    /** A saved user last changed that many days ago. */
    static DynamicObject user(String number, String phone, int daysAgo) {
        // The number doubles as the name. The email and the extra contact row give the schemes
        // more fields to clear.
        DynamicObject user = newUser(number, number, phone);
        user.set("email", number + "@example.com");
        DynamicObject contact = user.getDynamicObjectCollection("contactentity").addNew();
        contact.set("contacttype", 2L);
        contact.set("contact", number + "@qq.com");
        assertEquals(List.of(), errors(save(user)));
        DynamicObject stored = reload(user);
        // modifytime is backdated after the first save and saved again. With daysAgo 60 against a
        // retainday of 30 the user qualifies for cleaning; with 0 the operation refuses it on
        // retention.
        stored.set("modifytime", Utils.getDate(-daysAgo));
        SaveServiceHelper.save(new DynamicObject[] {stored});
        return stored;
    }

    /**
     * The scheme id reaches the operation only as the string option variable
     * userinfocleanschemeid.
     */
    static OperationResult clean(Object schemeId, Object... users) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("userinfocleanschemeid", String.valueOf(schemeId));
        return OperationServiceHelper.executeOperate("userinfoclean", "bos_user", users, option);
    }

    /**
     * Lists the user keys recorded in bos_user_clean for one scheme, that is, the users that
     * scheme has already cleaned.
     */
    static List<Object> cleanedUsers(DynamicObject scheme) {
        return BusinessDataServiceHelper.loadList("bos_user_clean",
            new QFilter("userinfocleanschemeid", "=", scheme.getPkValue()).toArray(), null).stream()
            .map(r -> r.getDynamicObject("user").getPkValue()).collect(Collectors.toList());
    }

    static List<Object> entry(FormView form, String field) {
        return form.getModel().getEntryEntity("fieldentry").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /** Opens the field picker: it lists the fields with the chosen ones selected; OK returns the selection. */
    static ListView picker(FormView form) {
        form.clickItem("advcontoolbarap", "baritem_choosefield");
        // The picker is taken as the newest child of the form, and it is expected to offer ten
        // fields.
        ListView picker = (ListView) form.getChildren().get(form.getChildren().size() - 1);
        assertEquals(10, picker.getRows().size());
        return picker;
    }

    static ListView schemeList() {
        return FormEngine.show(ShowFormHelper.createShowListForm("bos_user_infocleanscheme", true, 0, false));
    }

    @Test
    void schemeFormKeepsFieldsAndConditionAndCopies() {
        ListView list = schemeList();
        list.clickItem("toolbarap", "bar_new");
        FormView form = list.getChildren().get(0);
        form.getModel().setValue("number", "cln41");
        ListView picker = picker(form);
        // Picker rows are keyed as the field number, two bars, then the display name.
        picker.selectRows("phone||手机号码", "picturefield||头像");
        picker.click("btnok");
        assertEquals(Set.of("phone", "picturefield"), Set.copyOf(entry(form, "fieldnumber")));
        // Reopening the picker shows the two chosen fields preselected, and confirming again does
        // not duplicate the entry rows.
        picker = picker(form);
        assertEquals(2, picker.getSelectedRows().size());
        picker.click("btnok");
        assertEquals(2, entry(form, "fieldnumber").size());

        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(List.of(Map.of("fieldName", "number", "compareType", "like", "value", "cln41-%")));
        ((FilterGrid) form.getControl("filtergridap")).SetValue(condition);
        form.clickItem("advcontoolbarap", "bar_save");
        assertTrue(form.getOperationResult().isSuccess());

        // The source scheme stores its rule as numberLike JSON. The copy below shows that JSON in
        // the grid as the same filter row that was built by hand above.
        DynamicObject source = scheme("cln41-src", false, numberLike("cln41-"), "phone", "email");
        list.refresh();
        list.clickRow(source.getPkValue());
        list.clickItem("toolbarap", "bar_copy");
        FormView copy = list.getChildren().get(1);
        // Copying clears the number but keeps the field rows, with their display names filled.
        assertEquals("", copy.getModel().getValue("number"));
        assertEquals(List.of("手机号码", "电子邮箱"), entry(copy, "fieldname"));
        FilterGrid grid = copy.getControl("filtergridap");
        assertEquals(condition.getFilterRow(), grid.getFilterGridState().getFilterCondition().getFilterRow());
        copy.getModel().setValue("number", "cln41-copy");
        // Emptying the grid before saving stores an empty rule while the copied field rows keep
        // their order.
        grid.SetValue(new FilterCondition());
        copy.clickItem("advcontoolbarap", "bar_save");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(copy.getModel().getDataEntity().getPkValue(),
            "bos_user_infocleanscheme");
        assertNotEquals(source.getPkValue(), stored.getPkValue());
        assertEquals("", stored.getString("rule"));
        assertEquals(List.of("phone", "email"), stored.getDynamicObjectCollection("fieldentry").stream()
            .map(r -> r.getString("fieldnumber")).collect(Collectors.toList()));
    }

    @Test
    void schemeListShowsCleanedAndToCleanUsersToAdminsOnly() {
        DynamicObject cleaned = user("cln42-1", "13800138421", 0);
        DynamicObject pending = user("cln42-2", "13800138422", 0);
        DynamicObject withRule = scheme("cln42-a", false, numberLike("cln42-"));
        DynamicObject noRule = scheme("cln42-b", false, "");
        // A cleaned record is written by hand for cleaned only, so pending remains a user still to
        // clean.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_user_clean");
        record.set("userinfocleanschemeid", withRule.getPkValue());
        record.set("user", cleaned.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {record});

        ListView list = schemeList();
        // With both schemes selected, the cleaned-user list shows just the hand-made record. The
        // to-clean lookup shows pending but not the already cleaned user.
        list.selectRows(withRule.getPkValue(), noRule.getPkValue());
        list.clickItem("toolbarap", "bar_cleaneduser");
        ListView cleanedList = (ListView) list.getChildren().get(0);
        assertEquals(List.of(record.getPkValue()), cleanedList.getRows().stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList()));
        list.clickItem("toolbarap", "bar_tocleanuser");
        assertEquals(List.of(pending.getPkValue()), toClean(list.getChildren().get(1)));
        // With only the rule-less scheme selected, the to-clean lookup's filters match no user at
        // all.
        list.selectRows(noRule.getPkValue());
        list.clickItem("toolbarap", "bar_tocleanuser");
        assertEquals(List.of(), toClean(list.getChildren().get(2)));

        // While perm.admins is set, the plain scheme list opens cancelled, but the same list with
        // FormShowParam_ShowForSpecialUser opens. The finally block clears the property so that
        // later tests see the default.
        System.setProperty("perm.admins", "2");
        try {
            assertTrue(schemeList().isCancelled());
            ListShowParameter special = ShowFormHelper.createShowListForm("bos_user_infocleanscheme", true, 0, false);
            special.setCustomParam("FormShowParam_ShowForSpecialUser", "true");
            assertFalse(FormEngine.show(special).isCancelled());
        } finally {
            System.clearProperty("perm.admins");
        }
    }

    /**
     * Runs the QFilters the to-clean lookup was opened with directly against bos_user, so the
     * check covers exactly what that list would show.
     */
    static List<Object> toClean(FormView userList) {
        ListShowParameter parameter = (ListShowParameter) userList.getFormShowParameter();
        assertTrue(parameter.isLookUp());
        return BusinessDataServiceHelper.loadList("bos_user", parameter.getListFilterParameter().getQFilters()
            .toArray(new QFilter[0]), null).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void cleaningClearsTheSchemeFieldsOfExpiredUsers() {
        DynamicObject scheme = scheme("cln43", true, numberLike("cln43-"), "phone", "email", "picturefield", "contact");
        DynamicObject old = user("cln43-1", "13800138431", 60);
        DynamicObject recent = user("cln43-2", "13800138432", 0);
        // The picture file is checked to exist first, so that its later absence shows the clean
        // deleted the file as well.
        String picture = old.getString("picturefield");
        assertTrue(FileServiceFactory.getImageFileService().exists(picture));

        // A single call covers both outcomes: the 60-day-old user succeeds, and the fresh user is
        // refused with a retention error naming the scheme.
        OperationResult result = clean(scheme.getPkValue(), old.getPkValue(), recent.getPkValue());
        assertEquals(List.of(old.getPkValue()), result.getSuccessPkIds());
        assertEquals(List.of("数据不符合方案cln43留存天数。"), errors(result));
        DynamicObject stored = reload(old);
        // Fields are cleared by kind. Text becomes empty, the picture becomes null and its file is
        // removed, and the contact entry is emptied. The fresh user keeps its email.
        assertEquals("", stored.getString("email"));
        assertNull(stored.get("picturefield"));
        assertEquals("", stored.getDynamicObjectCollection("contactentity").get(0).getString("contact"));
        assertFalse(FileServiceFactory.getImageFileService().exists(picture));
        assertEquals("cln43-2@example.com", reload(recent).getString("email"));
        // The cleaned user's history rows are blanked too, including phone, which the check on the
        // user itself does not cover.
        List<DynamicObject> history = BusinessDataServiceHelper.loadList("bos_user_history",
            new QFilter("user", "=", old.getPkValue()).toArray(), null);
        assertFalse(history.isEmpty());
        for (DynamicObject row : history) {
            assertEquals("", row.getString("email"));
            assertEquals("", row.getString("phone"));
            assertEquals("", row.getDynamicObjectCollection("contactentity").get(0).getString("contact"));
        }
        assertEquals(List.of(old.getPkValue()), cleanedUsers(scheme));
        DynamicObject record = BusinessDataServiceHelper.loadList("bos_user_clean",
            new QFilter("userinfocleanschemeid", "=", scheme.getPkValue()).toArray(), null).get(0);
        // The clean record names the current user as cleaner and carries a clean time.
        assertEquals(RequestContext.get().getCurrUserId(), record.getDynamicObject("cleaner").getPkValue());
        assertTrue(record.getDate("cleantime") != null);
    }

    @Test
    void cleaningRefusesBadSchemesAndUsersOutsideTheRule() {
        DynamicObject user = user("cln43-3", "13800138433", 60);
        DynamicObject stranger = user("cln43x-4", "13800138434", 60);
        // A blank scheme id throws instead of returning a failed result. Each later bad scheme
        // yields exactly one error in the OperationResult.
        KDBizException blank = assertThrows(KDBizException.class, () -> clean("", user.getPkValue()));
        assertEquals("请添加人员信息管理方案参数。", blank.getMessage());
        DynamicObject gone = scheme("cln43-gone", true, numberLike("cln43-"), "email");
        // Deleting the scheme leaves an id that no longer resolves to a scheme.
        DeleteServiceHelper.delete("bos_user_infocleanscheme", new QFilter("id", "=", gone.getPkValue()).toArray());
        assertEquals(List.of("人员个人信息清除方案不存在。"), errors(clean(gone.getPkValue(), user.getPkValue())));
        DynamicObject disabled = scheme("cln43-off", false, numberLike("cln43-"), "email");
        assertEquals(List.of("人员个人信息清除方案cln43-off未启用。"), errors(clean(disabled.getPkValue(), user.getPkValue())));
        DynamicObject noRule = scheme("cln43-none", true, "", "email");
        assertEquals(List.of("人员个人信息清除方案cln43-none未设置条件规则。"), errors(clean(noRule.getPkValue(), user.getPkValue())));
        DynamicObject ruled = scheme("cln43-rule", true, numberLike("cln43-"), "email");
        // stranger is 60 days old, but cln43x-4 does not match the cln43-% rule, so it is refused
        // and keeps its email.
        assertEquals(List.of("数据不存在或者数据不符合人员个人信息清除方案cln43-rule的条件规则。"),
            errors(clean(ruled.getPkValue(), stranger.getPkValue())));
        assertEquals("cln43x-4@example.com", reload(stranger).getString("email"));
        // Schemes outlive the test. Disabling these two enabled ones keeps a later
        // UserInfoCleanTask run from picking them up.
        noRule.set("enable", false);
        ruled.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {noRule, ruled});
    }

    @Test
    void taskRunsEveryEnabledSchemePastAnEmptyRule() {
        // The enabled rule-less scheme is expected to be passed over without stopping the run, so
        // the ruled scheme still cleans the 60-day-old user.
        DynamicObject empty = scheme("cln44-a", true, "", "email");
        DynamicObject ruled = scheme("cln44-b", true, numberLike("cln44-"), "email");
        DynamicObject user = user("cln44-1", "13800138441", 60);
        new UserInfoCleanTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("", reload(user).getString("email"));
        assertEquals(List.of(user.getPkValue()), cleanedUsers(ruled));
        // A second run records nothing new for the already cleaned user, and the rule-less scheme
        // still records nobody.
        new UserInfoCleanTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(List.of(user.getPkValue()), cleanedUsers(ruled));
        assertEquals(List.of(), cleanedUsers(empty));
    }
}
