/*
 * Opens the bos_usertype list and form through FormEngine and checks when the category field is
 * editable and which types the list shows. The helpers list and newType are also used by
 * UserServicesTest to create and delete types. A type counts as used here once a saved user holds
 * it, which is set up through UserSaveTest.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormEngine;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The user-type form and list. */
class UserTypeFormsTest {

    static ListView list() {
        return FormEngine.show(ShowFormHelper.createShowListForm("bos_usertype", false, 0, false));
    }

    /** A type added from the list's new item and saved from its form; as stored. */
    static DynamicObject newType(String number) {
        ListView list = list();
        list.clickItem("toolbarap", "bar_new");
        // The new item opens the form as the list's first child view, so this relies on a freshly
        // shown list having no other child.
        FormView form = list.getChildren().get(0);
        form.getModel().setValue("number", number);
        form.getModel().setValue("name", number);
        form.getModel().setValue("category", "1");
        form.getModel().setValue("isvisible", true);
        form.clickItem("tbmain", "bar_save");
        assertTrue(form.getOperationResult().isSuccess());
        // The type is reloaded by the pk the form got on save, so the caller gets the stored row
        // rather than the form's model.
        return BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), "bos_usertype");
    }

    static FormView open(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("bos_usertype");
        bill.setPkId(pk);
        // A null pk opens a blank form in ADDNEW status; any other pk opens that row in EDIT.
        bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return FormEngine.show(bill);
    }

    @Test
    void categoryIsLockedForPresetAndUsedTypes() {
        DynamicObject unused = newType("t-lock-1");
        DynamicObject used = newType("t-lock-2");
        DynamicObject user = UserSaveTest.newUser("u-type-lock", "蒋五", "13800138391");
        // Only the second type goes to the user, so the first stays unused and must keep its
        // category editable.
        user.set("usertypes", new Object[] {1L, used.getPkValue()});
        assertTrue(UserSaveTest.save(user).isSuccess());

        // Type 1, which the user above also holds, must have its category locked.
        assertFalse(open(1L).isEnabled("category"));
        assertFalse(open(used.getPkValue()).isEnabled("category"));
        assertTrue(open(unused.getPkValue()).isEnabled("category"));
        // A new, unsaved type must have its category enabled.
        assertTrue(open(null).isEnabled("category"));
    }

    @Test
    void listShowsVisibleTypesOnly() {
        // Rows are compared by pk value through equals, so a pk must be a Long to match 1L or 7L.
        List<Object> ids = list().getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(ids.contains(1L));
        assertFalse(ids.contains(7L));
    }
}
