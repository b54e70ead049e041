/*
 * JUnit tests for report relations (bos_reportrelation) in types other than the admin one. They
 * drive the relation list with its type combo and position tree, the picker that adds relations,
 * the report type add, edit and delete buttons, the save and delete validators, the F7 lookups on
 * the relation form, and the chart form. tree() builds a fresh type holding the chain r ← a ← b
 * through the "save" operation, on positions that were written with PositionTest.stored and so
 * start with no relation. Each test makes its own type with a distinct name, so tests do not see
 * each other's data in the shared database. Charge-org limits are simulated through the
 * perm.chargeorgs.1 system property, which is cleared in a finally block.
 */
package kd.bos.sec.user;

import static kd.bos.sec.user.PositionTest.ADMIN_TYPE;
import static kd.bos.sec.user.PositionTest.ids;
import static kd.bos.sec.user.PositionTest.last;
import static kd.bos.sec.user.PositionTest.relation;
import static kd.bos.sec.user.PositionTest.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormEngine;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Report relations: tree list, position picker, report types, save and delete rules, form F7s, chart. */
class ReportRelationTest {

    /**
     * Written with SaveServiceHelper, with the given text as both number and name; error messages
     * later quote that name.
     */
    static long type(String name) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_reporttype");
        type.set("number", name);
        type.set("name", name);
        type.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {type});
        return type.getLong("id");
    }

    /**
     * A null superior makes the relation a root of its type.
     */
    static DynamicObject relationOf(long type, long position, Long superior) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_reportrelation");
        relation.set("reporttype", type);
        relation.set("position", position);
        relation.set("superiorposition", superior);
        return relation;
    }

    /**
     * Save takes relation objects, while the deletes in these tests pass primary keys.
     */
    static OperationResult run(String operation, Object... relations) {
        return OperationServiceHelper.executeOperate(operation, "bos_reportrelation", relations, OperateOption.create());
    }

    /** A new report type with relations r (root) ← a ← b: {type, r, a, b, their department}. */
    static long[] tree(String name) {
        long dpt = UserListsTest.org("o-" + name, 100000L);
        long[] t = {type(name), stored(name + "-r", dpt), stored(name + "-a", dpt), stored(name + "-b", dpt), dpt};
        // The relations are saved one by one from the root down, so each superior is already in
        // the type when its subordinate is saved.
        assertTrue(run("save", relationOf(t[0], t[1], null)).isSuccess());
        assertTrue(run("save", relationOf(t[0], t[2], t[1])).isSuccess());
        assertTrue(run("save", relationOf(t[0], t[3], t[2])).isSuccess());
        return t;
    }

    static ListView list(Long type) {
        ListView list = FormEngine.show(ShowFormHelper.createShowListForm("bos_reportrelation", false, 0, false));
        if (type != null) {
            // The combo value is the report type id as a string.
            list.getModel().setValue("cmbstandardlst", String.valueOf(type));
        }
        return list;
    }

    static Set<Long> positions(ListView list) {
        return list.getRows().stream().map(r -> r.getLong("position.id")).collect(Collectors.toSet());
    }

    static List<String> captions(ListView list) {
        return ((ComboEdit) list.getControl("cmbstandardlst")).getComboItems().stream()
            .map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    @Test
    void listShowsThePositionTreeOfTheChosenType() {
        long[] t = tree("rr-list");
        ListView list = list(null);
        // The new button stays hidden until a report type is chosen.
        assertFalse(list.isVisible("tblnew"));
        list.getModel().setValue("cmbstandardlst", String.valueOf(t[0]));
        assertTrue(list.isVisible("tblnew"));
        List<TreeNode> top = list.getTreeModel().getRoot().getChildren();
        assertEquals(List.of(String.valueOf(t[1])), top.stream().map(TreeNode::getId).collect(Collectors.toList()));

        list.clickTreeNode(String.valueOf(t[1]), String.valueOf(t[2]));
        // Clicking a lists a together with its subordinate b; the search after it resets the list
        // to the whole type.
        assertEquals(Set.of(t[2], t[3]), positions(list));
        list.searchFilter();
        assertEquals(Set.of(t[1], t[2], t[3]), positions(list));
        list.clickTreeNode(String.valueOf(t[1]), String.valueOf(t[2]));
        assertEquals(Set.of(t[2], t[3]), positions(list));
        list.expandTreeNode(String.valueOf(t[1]));
        List<TreeNode> children = list.findNode(String.valueOf(t[1])).getChildren();
        assertEquals(List.of(String.valueOf(t[2])), children.stream().map(TreeNode::getId).collect(Collectors.toList()));
        list.getModel().setValue("chkincludechild", true);
        // With include-child set, clicking r, whose parent is the type node, lists all three
        // positions.
        list.clickTreeNode(String.valueOf(t[0]), String.valueOf(t[1]));
        assertEquals(Set.of(t[1], t[2], t[3]), positions(list));
    }

    @Test
    void pickedPositionsBecomeRelationsUnderTheFocusedNode() {
        long[] t = tree("rr-pick");
        long c = stored("rr-pick-c", t[4]);
        long d = stored("rr-pick-d", t[4]);
        ListView list = list(t[0]);
        list.clickItem("toolbarap", "tblnew");
        // With no node focused and a root already present, the new button is refused with a tip.
        assertEquals("tip: 该汇报类型下已存在根岗位，不允许新增根岗位。", last(list));
        list.clickTreeNode(String.valueOf(t[1]), String.valueOf(t[2]));
        list.clickItem("toolbarap", "tblnew");
        ListView picker = (ListView) list.getChildren().get(0);
        // The picker leaves out a, which already has a relation in this type.
        assertFalse(ids(picker).contains(t[2]));
        picker.click("btnok");
        assertEquals("tip: 请选择一行数据。", last(picker));
        picker.selectRows(c, d);
        picker.click("btnok");
        assertEquals("success: 新增成功。", last(list));
        // The picked positions are added under the focused node, so d reports to a.
        assertEquals(t[2], relation(t[0], d).getLong("superiorposition.id"));

        long empty = type("rr-pick-empty");
        ListView other = list(empty);
        other.clickItem("toolbarap", "tblnew");
        ListView rootPicker = (ListView) other.getChildren().get(0);
        rootPicker.selectRows(c);
        rootPicker.click("btnok");
        // In a type with no relations, the picked position becomes the root only after
        // confirmation.
        assertTrue(rootPicker.getConfirmMessage().startsWith("新增的岗位是该汇报类型的根岗位"));
        rootPicker.answerConfirm(MessageBoxResult.Yes);
        assertNull(relation(empty, c).get("superiorposition"));
    }

    @Test
    void reportTypesAreAddedEditedAndDeletedOnlyWhenEmptyAndNotPreset() {
        long[] t = tree("rr-type");
        ListView list = list(null);
        list.clickTreeToolbar("btnnew");
        FormView add = list.getChildren().get(0);
        add.getModel().setValue("number", "rr-type-new");
        add.getModel().setValue("name", "rr-type-new");
        add.click("btnsave");
        add.close();
        assertTrue(captions(list).contains("rr-type-new"));
        long added = add.getModel().getDataEntity().getLong("id");
        list.getModel().setValue("cmbstandardlst", String.valueOf(added));
        list.clickTreeToolbar("btnedit");
        FormView edit = list.getChildren().get(1);
        edit.getModel().setValue("name", "rr-type-renamed");
        edit.click("btnsave");
        edit.close();
        assertTrue(captions(list).contains("rr-type-renamed"));

        // The types are deleted in this order: the preset admin type, the type that still has
        // positions, and the new empty type. Only the last delete succeeds, and the combo then
        // falls back to the admin type.
        for (long type : new long[] {ADMIN_TYPE, t[0], added}) {
            list.getModel().setValue("cmbstandardlst", String.valueOf(type));
            list.clickTreeNode("", String.valueOf(type));
            list.clickTreeToolbar("btndel");
            list.answerConfirm(MessageBoxResult.Yes);
        }
        assertNull(BusinessDataServiceHelper.loadSingle(added, "bos_reporttype"));
        assertEquals(String.valueOf(ADMIN_TYPE), list.getModel().getValue("cmbstandardlst"));
        assertEquals(List.of("error: 预置数据不允许删除。", "error: 该汇报类型下还存在岗位，不能删除。", "success: 删除成功。"),
            list.getNotifications());
    }

    @Test
    void relationSaveRefusesSelfSuperiorCyclesSecondRootsAndChanges() {
        long[] t = tree("rr-save");
        long c = stored("rr-save-c", t[4]);
        DynamicObject a = relation(t[0], t[2]);
        a.set("superiorposition", t[3]);
        // Making b, a's subordinate, into a's superior would close a cycle.
        assertEquals(List.of("不能选择下级岗位作为上级。"), UserSaveTest.errors(run("save", a)));
        assertEquals(List.of("rr-save：岗位“rr-save-c”的上级岗位不能是自身。"),
            UserSaveTest.errors(run("save", relationOf(t[0], c, c))));
        assertEquals(List.of("汇报类型“rr-save”下已存在根岗位，不允许新增根岗位。"),
            UserSaveTest.errors(run("save", relationOf(t[0], c, null))));
        long fresh = type("rr-save-2");
        // Two roots in one batch for a type that has no relations are still refused.
        assertEquals(List.of("汇报类型“rr-save-2“下已存在根岗位，不允许新增根岗位。"),
            UserSaveTest.errors(run("save", relationOf(fresh, c, null), relationOf(fresh, t[1], null))));
        long d = stored("rr-save-d", t[4]);
        long second = type("rr-save-3");
        // This batch succeeds: d is a root in two types, and c is placed under d in the same batch
        // that makes d a root.
        assertTrue(run("save", relationOf(type("rr-save-4"), d, null), relationOf(second, c, d), relationOf(second, d, null))
            .isSuccess());
        DynamicObject b = relation(t[0], t[3]);
        b.set("position", c);
        // The position of a saved relation cannot change. b is reloaded before the next check, so
        // that check changes only the report type.
        assertEquals(List.of("不能修改岗位。"), UserSaveTest.errors(run("save", b)));
        b = relation(t[0], t[3]);
        b.set("reporttype", fresh);
        assertEquals(List.of("不能修改汇报类型。"), UserSaveTest.errors(run("save", b)));
    }

    @Test
    void relationDeleteRefusesAdminRowsAndPositionsWithSubordinates() {
        long[] t = tree("rr-del");
        DynamicObject leaf = PositionTest.position("rr-del-adm", t[4], PositionTest.adminRoot());
        assertTrue(PositionTest.save(leaf).isSuccess());
        // Relations of the admin type cannot be deleted from the relation entity.
        assertEquals(List.of("不允许在汇报关系中删除“行政”下的汇报关系。"),
            UserSaveTest.errors(run("delete", relation(ADMIN_TYPE, leaf.getPkValue()).getPkValue())));
        assertEquals(List.of("该岗位存在下级岗位，不允许删除。"),
            UserSaveTest.errors(run("delete", relation(t[0], t[2]).getPkValue())));
        ListView list = list(t[0]);
        list.searchFilter();
        list.selectRows(relation(t[0], t[3]).getPkValue());
        list.clickItem("toolbarap", "tbldel");
        // Deleting the leaf b from the list succeeds, which then makes a deletable because it has
        // no subordinate left.
        assertTrue(list.getOperationResult().isSuccess());
        assertNull(relation(t[0], t[3]));
        assertEquals(Set.of(t[1], t[2]), positions(list));
        assertTrue(run("delete", relation(t[0], t[2]).getPkValue()).isSuccess());
    }

    @Test
    void relationFormF7sExcludeUsedPositionsAndSubordinates() {
        long[] t = tree("rr-f7");
        long free = stored("rr-f7-free", t[4]);
        long outside = stored("rr-f7-out", UserListsTest.org("o-rr-f7-out", 100000L));
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("bos_reportrelation");
        bill.setStatus(OperationStatus.ADDNEW);
        bill.setCustomParam("reporttype", String.valueOf(t[0]));
        FormView form = FormEngine.show(bill);
        // The superior lookup refuses to open until a position is chosen.
        assertNull(form.openF7("superiorposition", 0));
        assertEquals("tip: 请先选择岗位。", last(form));
        // The position lookup offers positions with no relation in this type, from any department,
        // and excludes a.
        Set<Long> choices = ids(FormEngine.show(form.openF7("position", 0)));
        assertTrue(choices.containsAll(Set.of(free, outside)));
        assertFalse(choices.contains(t[2]));
        form.getModel().setValue("position", t[2]);
        choices = ids(FormEngine.show(form.openF7("superiorposition", 0)));
        assertTrue(choices.contains(t[1]));
        // For position a, the superior lookup excludes a itself and its subordinate b.
        assertFalse(choices.contains(t[2]) || choices.contains(t[3]));
        System.setProperty("perm.chargeorgs.1", String.valueOf(t[4]));
        try {
            // With charge orgs limited to the tree's department, the lookup drops the position
            // from the outside department.
            choices = ids(FormEngine.show(form.openF7("position", 0)));
        } finally {
            System.clearProperty("perm.chargeorgs.1");
        }
        assertTrue(choices.contains(free));
        assertFalse(choices.contains(outside) || choices.contains(t[2]));
    }

    @Test
    void chartGetsTreeAndFocusAndListsEveryHolderOfTheClickedPosition() {
        long[] t = tree("rr-chart");
        DynamicObject structure = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
            new QFilter("org", "=", t[4]).toArray());
        // Both users hold position a in the same department; only u2's job row carries that
        // department's org structure.
        for (Object[] holder : new Object[][] {{"rr-chart-u1", null}, {"rr-chart-u2", structure}}) {
            DynamicObject user = UserSaveTest.newUser((String) holder[0], (String) holder[0], "");
            DynamicObject row = user.getDynamicObjectCollection("entryentity").get(0);
            row.set("dpt", t[4]);
            row.set("post", t[2]);
            row.set("orgstructure", holder[1]);
            SaveServiceHelper.save(new DynamicObject[] {user});
        }
        ListView list = list(t[0]);
        list.clickTreeNode(String.valueOf(t[1]), String.valueOf(t[2]));
        list.clickItem("toolbarap", "tblchart");
        FormView chart = list.getChildren().get(0);
        Object[] data = (Object[]) ((CustomControl) chart.getControl("customcontrolap")).getData();
        TreeNode root = ((List<TreeNode>) ((Map<?, ?>) data[0]).get("value")).get(0);
        assertEquals(String.valueOf(t[1]), root.getId());
        assertEquals("2", root.getLongText());
        assertEquals(2, root.getChildren().get(0).getData());
        // The second data entry focuses the chart on a, the node clicked in the list.
        assertEquals(Map.of("methodName", "setPositionFocus", "value", String.valueOf(t[2])), data[1]);

        chart.customEvent("customcontrolap", "clickPosition", String.valueOf(t[2]));
        // Clicking a lists only u2, the holder whose job row has an org structure.
        assertEquals(List.of("rr-chart-u2"), chart.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getString("name")).collect(Collectors.toList()));
    }
}
