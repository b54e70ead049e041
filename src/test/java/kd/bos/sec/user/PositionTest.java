/*
 * JUnit tests for positions (bos_position) that drive the position list, its org tree, the edit
 * form and the save and delete operations against a shared database. They check how each action
 * keeps the position's relation in the ADMIN_TYPE report type (bos_reportrelation). Positions made
 * through the "save" operation get that relation, while stored() writes with SaveServiceHelper and
 * gives none, so tests pick whichever setup they need. adminRoot() finds or creates the single
 * root relation of that type, and the first test deletes every relation of the type so that its
 * form save meets the first-root confirmation. Permission limits are simulated through the system
 * properties perm.chargeorgs.1 and perm.items.1, which are always cleared in finally blocks.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormEngine;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.service.PositionServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Positions: edit form, save, delete, org tree list, main position and export. */
class PositionTest {
    /**
     * Id of the report type whose relations the position save keeps; messages and confirmations
     * call it “行政”.
     */
    static final long ADMIN_TYPE = 1690596074244322304L;

    static DynamicObject position(String number, long dpt, Object superior) {
        DynamicObject position = BusinessDataServiceHelper.newDynamicObject("bos_position");
        position.set("number", number);
        position.set("name", number);
        position.set("dpt", dpt);
        position.set("enable", true);
        // The superior may be a position object, an id or null. Null is used for a root and for
        // the missing-superior case.
        position.set("superiorposition", superior);
        return position;
    }

    static OperationResult save(DynamicObject... positions) {
        // Runs the full save operation, so validators and relation upkeep apply, unlike stored().
        return OperationServiceHelper.executeOperate("save", "bos_position", positions, OperateOption.create());
    }

    /** A position stored without the save operation (so without report relation). */
    static long stored(String number, long dpt) {
        DynamicObject position = position(number, dpt, null);
        SaveServiceHelper.save(new DynamicObject[] {position});
        // The id is read after the save, because the save is what assigns it.
        return position.getLong("id");
    }

    static DynamicObject load(Object position) {
        return BusinessDataServiceHelper.loadSingle(position, "bos_position");
    }

    /** The relation of a position in a report type, or null. */
    static DynamicObject relation(long type, Object position) {
        // Returns null when the position has no relation in that type, which several asserts rely
        // on.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_reportrelation",
            new QFilter[] {new QFilter("reporttype", "=", type), new QFilter("position", "=", position)});
    }

    /** The root position of the "行政" type, saved first when there is none. */
    static long adminRoot() {
        PositionServiceHelper helper = new PositionServiceHelper();
        if (helper.isHasRoot(ADMIN_TYPE)) {
            // The root is found through its relation row, so the position id comes from that row's
            // position.id.
            return BusinessDataServiceHelper.loadSingle(helper.getRootId(), "bos_reportrelation").getLong("position.id");
        }
        // A generated number keeps repeated runs from clashing. The root is saved under org
        // 100000, the same node the list tree uses as the parent of department nodes.
        DynamicObject root = position("p-root-" + DB.genLongId(), 100000L, null);
        assertTrue(save(root).isSuccess());
        return root.getLong("id");
    }

    static ListView list() {
        return FormEngine.show(ShowFormHelper.createShowListForm("bos_position", true, 0, false));
    }

    static Set<Long> ids(ListView list) {
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    static String last(FormView view) {
        // Throws when the view has no notification yet, so only call it after an action that shows
        // one.
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    @Test
    void formPrefillsTheDepartmentAndConfirmsTheFirstRoot() {
        // Leaves no root in the admin type, so the save below is the first root and must ask for
        // confirmation.
        DeleteServiceHelper.delete("bos_reportrelation", new QFilter("reporttype", "=", ADMIN_TYPE).toArray());
        long dpt = UserListsTest.org("o-pos-form", 100000L);
        ListView list = list();
        // Clicking a department node makes the new form prefill that department as dpt.
        list.clickTreeNode("100000", String.valueOf(dpt));
        list.showBill(null);
        FormView form = list.getChildren().get(0);
        assertEquals(dpt, ((DynamicObject) form.getModel().getValue("dpt")).getLong("id"));
        assertFalse(form.isEnabled("superiorposition"));
        form.click("btnsave");
        // The missing number stops the save with one tip before any root confirmation.
        assertEquals(List.of("tip: 请填写“编码”。"), form.getNotifications());
        form.getModel().setValue("number", "p-form-1");
        form.getModel().setValue("name", "总经理");
        form.click("btnsave");
        assertTrue(form.getConfirmMessage().startsWith("新增的岗位是“行政”汇报类型的根岗位"));
        // The save waits on the confirm and gives no operation result until it is answered.
        assertNull(form.getOperationResult());
        form.answerConfirm(MessageBoxResult.Yes);
        Object pk = form.getModel().getDataEntity().getPkValue();
        assertNotNull(load(pk));
        assertNull(relation(ADMIN_TYPE, pk).get("superiorposition"));
        assertEquals(pk, adminRoot());
    }

    @Test
    void saveKeepsTheAdminRelationAndRefusesBadPositions() {
        long root = adminRoot();
        long dpt = UserListsTest.org("o-pos-save", 100000L);
        DynamicObject a = position("p-save-a", dpt, root);
        DynamicObject b = position("p-save-b", dpt, root);
        DynamicObject main = position("p-save-c", dpt, root);
        main.set("ismainposition", true);
        // The three positions are saved in one batch, and only the third is marked main.
        assertTrue(save(a, b, main).isSuccess());
        assertEquals(root, relation(ADMIN_TYPE, a.getPkValue()).getLong("superiorposition.id"));
        DynamicObject storedB = load(b.getPkValue());
        storedB.set("superiorposition", a);
        // Changing a stored position's superior moves its admin relation from root to a.
        assertTrue(save(storedB).isSuccess());
        assertEquals(a.getLong("id"), relation(ADMIN_TYPE, b.getPkValue()).getLong("superiorposition.id"));
        // an edited position saved along with a new one keeps its edit; a position may have no department
        DynamicObject storedA = load(a.getPkValue());
        storedA.set("name", "岗位甲");
        DynamicObject noDpt = position("p-save-g", dpt, root);
        noDpt.set("dpt", null);
        assertTrue(save(storedA, position("p-save-h", dpt, root)).isSuccess());
        assertEquals("岗位甲", load(a.getPkValue()).getString("name"));
        assertTrue(save(noDpt).isSuccess());
        assertNotNull(relation(ADMIN_TYPE, noDpt.getPkValue()));

        DynamicObject second = position("p-save-d", dpt, root);
        second.set("ismainposition", true);
        DynamicObject disabled = position("p-save-e", dpt, root);
        disabled.set("ismainposition", true);
        disabled.set("enable", false);
        // One batch holds four refusals: a number already used in the department, a second main
        // position (main is already main), a disabled main position, and a missing superior. The
        // errors are compared as a set, so their order is not tested.
        OperationResult refused = save(position("p-save-a", dpt, root), second, disabled, position("p-save-f", dpt, null));
        assertEquals(Set.of("已存在岗位“p-save-a”在部门“o-pos-save”下。", "部门o-pos-save：该部门下已存在主负责岗。",
            "禁用的岗位不能设为主岗。", "请填写“上级岗位”。"), new HashSet<>(UserSaveTest.errors(refused)));

        // the root position itself may stay without superior
        DynamicObject storedRoot = load(root);
        storedRoot.set("superiorposition", a);
        // The superior is set and then cleared, so the saved root ends with a changed but null
        // superior.
        storedRoot.set("superiorposition", null);
        assertTrue(save(storedRoot).isSuccess());
    }

    @Test
    void deleteTakesTheAdminRelationAlongUnlessThePositionIsUsedElsewhere() {
        long root = adminRoot();
        long dpt = UserListsTest.org("o-pos-del", 100000L);
        DynamicObject free = position("p-del-1", dpt, root);
        DynamicObject held = position("p-del-2", dpt, root);
        assertTrue(save(free, held).isSuccess());
        DynamicObject user = UserSaveTest.newUser("u-pos-del", "岗位人", "13800138601");
        // Setting held as the post of the user's first job row makes held in use elsewhere.
        user.getDynamicObjectCollection("entryentity").get(0).set("post", held.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {user});

        ListView list = list();
        list.clickTreeNode("100000", String.valueOf(dpt));
        list.selectRows(free.getPkValue(), held.getPkValue());
        list.clickItem("toolbarap", "tbldel");
        // Both rows are selected, but only free is deleted. Held stays, and so does its relation.
        assertEquals(List.of(free.getPkValue()), list.getOperationResult().getSuccessPkIds());
        assertNull(load(free.getPkValue()));
        assertNull(relation(ADMIN_TYPE, free.getPkValue()));
        assertNotNull(relation(ADMIN_TYPE, held.getPkValue()));
    }

    @Test
    void orgTreeFiltersPositionsAndOpensReportRelations() {
        long dpt = UserListsTest.org("o-pos-tree", 100000L);
        long sub = UserListsTest.org("o-pos-tree-sub", dpt);
        // Positions written with stored() have no relation, so only the org tree decides where
        // they appear.
        long inDpt = stored("p-tree-1", dpt);
        long inSub = stored("p-tree-2", sub);
        ListView list = list();
        list.clickTreeNode("100000", String.valueOf(dpt));
        // Without include-child, a department node lists only its own positions.
        assertEquals(Set.of(inDpt), ids(list));
        list.getModel().setValue("chkincludechild", true);
        assertEquals(Set.of(inDpt, inSub), ids(list));
        // Clicking a row moves the tree focus to that row's department.
        list.clickRow(inSub);
        assertEquals(String.valueOf(sub), list.getTreeModel().getCurrentNodeId());
        ListView charged;
        // With charge orgs limited to dpt, the list opened inside this block roots its tree at
        // dpt, and sub is still reachable by expanding it.
        System.setProperty("perm.chargeorgs.1", String.valueOf(dpt));
        try {
            charged = list();
            TreeNode root = charged.getTreeModel().getRoot();
            assertEquals(String.valueOf(dpt), root.getId());
            charged.expandTreeNode(root.getId());
            assertNotNull(charged.findNode(String.valueOf(sub)));
            charged.getModel().setValue("chkincludechild", true);
            charged.clickTreeNode(root.getParentid(), root.getId());
            assertEquals(Set.of(inDpt), ids(charged));
        } finally {
            System.clearProperty("perm.chargeorgs.1");
        }

        // The report-relation list opens as a child page whose page id is the parent's page id
        // followed by the entity name.
        charged.clickItem("toolbarap", "reportingrelationship");
        assertEquals(charged.getPageId() + "bos_reportrelation", charged.getChildren().get(0).getPageId());
        // With the "none" item permission, the second click shows a permission error and opens no
        // second child.
        System.setProperty("perm.items.1", "none");
        try {
            charged.clickItem("toolbarap", "reportingrelationship");
        } finally {
            System.clearProperty("perm.items.1");
        }
        assertEquals("error: 无“汇报关系”的“查询”权限，请联系管理员。", last(charged));
        assertEquals(1, charged.getChildren().size());
    }

    @Test
    void setMainPositionConfirmsReplaceAndCancel() {
        long dpt = UserListsTest.org("o-pos-main", 100000L);
        long first = stored("p-main-1", dpt);
        long second = stored("p-main-2", dpt);
        ListView list = list();
        list.clickTreeNode("100000", String.valueOf(dpt));
        list.selectRows(first, second);
        // Two selected rows give the "only one row" tip and change nothing. The later clicks set
        // first as main, replace it with second after confirmation, and then cancel second after
        // another confirmation.
        list.clickItem("toolbarap", "tblsetmainposition");
        list.selectRows(first);
        list.clickItem("toolbarap", "tblsetmainposition");
        assertTrue(load(first).getBoolean("ismainposition"));
        list.selectRows(second);
        list.clickItem("toolbarap", "tblsetmainposition");
        assertEquals("该部门下已经有主负责岗，确认替换？", list.getConfirmMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        assertFalse(load(first).getBoolean("ismainposition"));
        assertTrue(load(second).getBoolean("ismainposition"));
        list.clickItem("toolbarap", "tblsetmainposition");
        assertEquals("该岗位已是主岗，是否取消主岗？", list.getConfirmMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        assertFalse(load(second).getBoolean("ismainposition"));
        assertEquals(List.of("tip: 只能选择一条数据设为主岗。", "success: 设为主岗成功。", "success: 设为主岗成功。",
            "success: 取消主岗成功。"), list.getNotifications());
    }

    @Test
    void exportTakesTheSuperiorFromTheAdminRelation() {
        long root = adminRoot();
        long dpt = UserListsTest.org("o-pos-export", 100000L);
        DynamicObject related = position("p-exp-1", dpt, root);
        assertTrue(save(related).isSuccess());
        long loose = stored("p-exp-2", dpt);
        // The superiors are swapped with a plain save that bypasses the operation, so related's
        // relation keeps root and loose still has no relation.
        for (Object[] pair : new Object[][] {{related.getPkValue(), loose}, {loose, related.getPkValue()}}) {
            DynamicObject position = load(pair[0]);
            position.set("superiorposition", pair[1]);
            SaveServiceHelper.save(new DynamicObject[] {position});
        }
        ListView list = list();
        list.clickTreeNode("100000", String.valueOf(dpt));
        Map<Long, Long> superiors = Arrays.stream(list.exportRows())
            .collect(Collectors.toMap(r -> r.getLong("id"), r -> r.getLong("superiorposition.id")));
        // The export takes the superior from the admin relation: root for related, and 0 for
        // loose, which has none.
        assertEquals(Map.of(related.getLong("id"), root, loose, 0L), superiors);
    }
}
