/*
 * Drives the bos_user list in-process through the form engine and checks which users it shows.
 * Helpers create departments with structure rows and save users through UserSaveTest's save
 * operation, then open the list in normal or lookup mode with custom parameters and read back the
 * row ids. Tests click tree nodes and toolbar items, set model values and inspect child views,
 * then compare the visible ids with the users they created. One test changes a system property and
 * another changes the current user on RequestContext; each restores the value in a finally block,
 * so later tests see the default setup.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormEngine;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The user tree list, its F7s, the bos_user controller and the IP list. */
class UserListsTest {

    /** A department under parent (an admin-view structure row and an org-structure row). */
    static long org(String number, long parent) {
        // The bos_org row is saved first so its primary key exists before the structure rows
        // reference it through "org".
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", number);
        org.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {org});
        // Each department gets one row in each of the two structure entities, both with the same
        // parent, view 1 and long number "root!" plus the department number.
        for (String entity : new String[] {"bos_adminorg_structure", "bos_org_structure"}) {
            DynamicObject structure = BusinessDataServiceHelper.newDynamicObject(entity);
            structure.set("org", org.getPkValue());
            structure.set("parent", parent);
            structure.set("view", 1L);
            structure.set("longnumber", "root!" + number);
            SaveServiceHelper.save(new DynamicObject[] {structure});
        }
        // The id assigned on save; callers pass it as the parent of a sub-department or as a
        // user's dpt.
        return org.getLong("id");
    }

    /**
     * Builds on UserSaveTest.newUser and fails the test at once if the save operation reports any
     * error, so later assertions never run against a missing user.
     */
    static long user(String number, String phone, long dpt, long type) {
        DynamicObject user = UserSaveTest.newUser(number, "用户" + number, phone);
        // Passing a one-element array replaces the default type array {1L} that newUser sets.
        user.set("usertypes", new Object[] {type});
        // newUser adds exactly one entryentity row, so index 0 is that row.
        user.getDynamicObjectCollection("entryentity").get(0).set("dpt", dpt);
        assertTrue(UserSaveTest.save(user).isSuccess());
        return user.getLong("id");
    }

    /**
     * Each map entry becomes a custom parameter before show, so the list already has it when it
     * opens; lookUp true gives the F7 mode used by customFilterNarrowsTheF7.
     */
    static ListView list(boolean lookUp, Map<String, Object> params) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true, 0, lookUp);
        params.forEach(parameter::setCustomParam);
        return FormEngine.show(parameter);
    }

    /**
     * A set drops order and duplicates, so tests compare membership only.
     */
    static Set<Long> ids(ListView list) {
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void treeFiltersTheListByDepartment() {
        // sub hangs under dpt, giving a two-level chain for the include-children check below.
        long dpt = org("o-tree-1", 100000L);
        long sub = org("o-tree-2", dpt);
        long inDpt = user("u-tree-1", "13800138501", dpt, 1L);
        long inSub = user("u-tree-2", "13800138502", sub, 1L);

        ListView list = list(false, Map.of());
        // Only the direct children of the tree root are read; the new department is expected
        // beside the "noOrg" and "externalUserType" nodes.
        List<String> top = list.getTreeModel().getRoot().getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
        assertTrue(top.containsAll(List.of(String.valueOf(dpt), "noOrg", "externalUserType")));
        // The children of externalUserType are loaded before externalUserType2 is looked up
        // beneath it.
        list.loadChildren("externalUserType");
        assertNotNull(list.findNode("externalUserType2"));
        assertFalse(list.isVisible("bar_synding"));
        // Clicking the externalUserType node, with "100000" as its parent, is expected to leave
        // the list empty.
        list.clickTreeNode("100000", "externalUserType");
        assertTrue(ids(list).isEmpty());

        // Without the include-children check, selecting dpt shows inDpt but not inSub, which sits
        // in the child department.
        list.clickTreeNode("100000", String.valueOf(dpt));
        assertTrue(ids(list).contains(inDpt));
        assertFalse(ids(list).contains(inSub));
        // After the checkbox is set through the model, the next ids call sees both users, so the
        // list reacts to the change.
        list.getModel().setValue("chkincludechild", true);
        assertTrue(ids(list).containsAll(List.of(inDpt, inSub)));
    }

    @Test
    void directorOpensForTheFocusedOrgAndRow() {
        long dpt = org("o-dir-1", 100000L);
        long user = user("u-dir-1", "13800138511", dpt, 1L);
        ListView list = list(false, Map.of());
        list.clickTreeNode("100000", String.valueOf(dpt));
        list.selectRows(user);
        list.clickItem("toolbarap", "bar_director");
        // The director form is expected as the list's first child view after the toolbar click.
        FormView director = list.getChildren().get(0);
        assertEquals("bos_user_director", director.getFormShowParameter().getFormId());
        // The org parameter carries the focused tree node's id as a string, while the user
        // parameter carries the selected row's id as a long.
        assertEquals(String.valueOf(dpt), director.getFormShowParameter().getCustomParam("org"));
        assertEquals(user, director.getFormShowParameter().getCustomParam("user"));
    }

    @Test
    void customFilterNarrowsTheF7() {
        long dpt = org("o-f7-1", 100000L);
        long first = user("u-f7-1", "13800138521", dpt, 1L);
        long second = user("u-f7-2", "13800138522", dpt, 1L);
        // Lookup mode with isIncludeAllSub "true" lists both users before any custom filter
        // applies.
        assertTrue(ids(list(true, Map.of("isIncludeAllSub", "true"))).containsAll(List.of(first, second)));
        // The filter travels as the JSON form of a QFilter in the custom_filter parameter; with it
        // only the user numbered u-f7-1 remains.
        String filter = SerializationUtils.toJsonString(new QFilter("number", "=", "u-f7-1"));
        assertEquals(Set.of(first), ids(list(true, Map.of("isIncludeAllSub", "true", "custom_filter", filter))));
    }

    @Test
    void mobileF7MarksPositionsOnce() {
        long dpt = org("o-mob-1", 100000L);
        DynamicObject marked = UserSaveTest.newUser("u-mob-2", "用户u-mob-2", "13800138532");
        // This position already ends in "丨", while u-mob-1 keeps newUser's default "职员"; the
        // expected result adds the mark to the plain one and does not double it on the marked one.
        marked.getDynamicObjectCollection("entryentity").get(0).set("position", "经理丨");
        assertTrue(UserSaveTest.save(marked).isSuccess());
        user("u-mob-1", "13800138531", dpt, 1L);
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user_mobilef7", false);
        // Limiting rows to numbers starting "u-mob-" keeps only the two users; toMap throws if any
        // number appears twice.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("number", "like", "u-mob-%"));
        ListView list = FormEngine.show(parameter);
        Map<String, String> positions = list.getRows().stream()
            .collect(Collectors.toMap(r -> r.getString("number"), r -> r.getString("entryentity.position")));
        assertEquals(Map.of("u-mob-1", "职员丨", "u-mob-2", "经理丨"), positions);
    }

    @Test
    void controllerLimitsAnAdminToChargeOrgsAndAskedTypes() {
        long charged = org("o-ctl-1", 100000L);
        long other = org("o-ctl-2", 100000L);
        long partnerIn = user("u-ctl-1", "13800138541", charged, 2L);
        long partnerOut = user("u-ctl-2", "13800138542", other, 2L);
        long staffIn = user("u-ctl-3", "13800138543", charged, 1L);
        // Asks for external type "2" only, across all sub-departments.
        Map<String, Object> partnersOnly = Map.of("isIncludeAllSub", "true", "externalUserType", "2",
            "isOnlyShowExternalUser", Boolean.TRUE);
        // While this property names the charged department, only partnerIn is expected: partnerOut
        // is outside it, and staffIn has type 1 only, so the type "2" request drops it.
        System.setProperty("perm.chargeorgs.1", String.valueOf(charged));
        try {
            Set<Long> ids = ids(list(false, partnersOnly));
            assertTrue(ids.contains(partnerIn));
            assertFalse(ids.contains(partnerOut));
            assertFalse(ids.contains(staffIn));
        } finally {
            // Cleared in finally so a failed assertion cannot leave the limit in place for other
            // tests.
            System.clearProperty("perm.chargeorgs.1");
        }
        // Without the property both partners show, and the staff user is still excluded by type.
        Set<Long> ids = ids(list(false, partnersOnly));
        assertTrue(ids.containsAll(List.of(partnerIn, partnerOut)));
        assertFalse(ids.contains(staffIn));
    }

    @Test
    void onlyAdminsOpenTheIpList() {
        long user = user("u-ip-1", "13800138551", 100000L, 1L);
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_ipmanagement", false, 0, false);
        // Opened as the default current user, the IP list is expected not to be cancelled.
        ListView admin = FormEngine.show(parameter);
        assertFalse(admin.isCancelled());
        assertFalse(admin.chat());
        // Switching to a freshly saved user with type 1 makes the same open cancel with the
        // non-admin message.
        RequestContext.get().setCurrUserId(user);
        try {
            FormView refused = FormEngine.show(ShowFormHelper.createShowListForm("bos_ipmanagement", false, 0, false));
            assertTrue(refused.isCancelled());
            assertEquals("当前用户不是管理员，不能使用管理员功能。", refused.getCancelMessage());
        } finally {
            // Restores user 1, which every test here and in UserOperationsTest treats as the
            // default current user.
            RequestContext.get().setCurrUserId(1L);
        }
    }
}
