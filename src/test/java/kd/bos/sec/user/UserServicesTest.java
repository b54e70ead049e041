/*
 * Exercises several user services end to end through forms, lists and service helpers. Deleting a
 * user type fails while a saved user holds it and succeeds once the user drops it. The history
 * clear task empties bos_user_history, and the scheme permission upgrade appends six items. The
 * expiry warning receiver returns only the user id from the rows it gets, and an event on bos_user
 * ends that user's sessions while an event on another entity does not. The tests rely on helpers
 * in UserSaveTest and UserTypeFormsTest and on stored rows loaded by id, such as user 2 and type
 * 1.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.mvc.list.ListView;
import kd.bos.sec.user.plugin.UserDisableEventKickLoginService;
import kd.bos.sec.user.service.UserAccountExpireWarnCustomReceiver;
import kd.bos.sec.user.task.UserHistoryClearTask;
import kd.bos.sec.user.upgrade.UserInfoCleanSchemePermissionUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** User types, history purge, upgrade, warning receivers and login events. */
class UserServicesTest {

    @Test
    void deletingAUserTypeIgnoresOnlyTheHistory() {
        DynamicObject type = UserTypeFormsTest.newType("t-del");
        DynamicObject user = UserSaveTest.newUser("u-type-1", "褚三", "13800138071");
        // The user holds type 1 besides the new type, so the first delete below must fail while
        // this reference exists.
        user.set("usertypes", new Object[] {1L, type.getPkValue()});
        assertTrue(UserSaveTest.save(user).isSuccess());
        ListView list = UserTypeFormsTest.list();
        // The row stays selected on the list, so the second bar_delete click acts on the same type
        // without selecting it again.
        list.selectRows(type.getPkValue());
        list.clickItem("toolbarap", "bar_delete");
        assertFalse(list.getOperationResult().isSuccess());

        DynamicObject stored = UserSaveTest.reload(user);
        // Keeping only type 1 removes the last reference to the new type, which is what lets the
        // second delete succeed.
        stored.set("usertypes", new Object[] {1L});
        assertTrue(UserSaveTest.save(stored).isSuccess());
        list.clickItem("toolbarap", "bar_delete");
        assertTrue(list.getOperationResult().isSuccess());
        assertEquals(null, BusinessDataServiceHelper.loadSingle(type.getPkValue(), "bos_usertype"));
    }

    @Test
    void historyPurgeClearsTheRegisteredEntity() {
        // Saving a user must leave at least one bos_user_history row, so the list is non-empty
        // before the task runs.
        assertTrue(UserSaveTest.save(UserSaveTest.newUser("u-his-1", "卫四", "13800138072")).isSuccess());
        assertFalse(BusinessDataServiceHelper.loadList("bos_user_history", null, null).isEmpty());
        // The task runs with the current request context and no parameters, and the next line
        // expects every history row to be gone, not just this user's.
        new UserHistoryClearTask().execute(RequestContext.get(), new HashMap<>());
        assertTrue(BusinessDataServiceHelper.loadList("bos_user_history", null, null).isEmpty());
    }

    @Test
    void upgradeAppendsTheSchemePermissionItems() {
        assertTrue(new UserInfoCleanSchemePermissionUpgradeService().afterExecuteSqlWithResult("1", "1", "sys", "x.sql").isSuccess());
        // In each upgrade record, index 2 holds the entity number and index 3 the permission item
        // id. The expected list fixes both the items and the order in which they were appended.
        List<String> items = PermissionServiceHelper.getPermItemUpgrades().stream()
            .filter(r -> "bos_user_infocleanscheme".equals(r[2])).map(r -> (String) r[3]).collect(Collectors.toList());
        assertEquals(List.of("47160c2b000000ac", "47156aff000000ac", "4715e1f1000000ac", "47150e89000000ac",
            "4730fc5d000000ac", "4715a0df000000ac"), items);
    }

    @Test
    void warnedUsersReceiveTheWarning() {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(2L, "bos_user");
        DynamicObject type = BusinessDataServiceHelper.loadSingle(1L, "bos_usertype");
        // The receiver gets a bos_user row and a bos_usertype row and must return only the user's
        // id, 2.
        assertEquals(List.of(2L), new UserAccountExpireWarnCustomReceiver()
            .getReceiverIds(new EarlyWarnContext(), new DynamicObject[] {user, type}));
    }

    @Test
    void userEventEndsTheLoginSessions() {
        SessionComServiceImpl.login("501");
        SessionComServiceImpl.login("502");
        UserDisableEventKickLoginService service = new UserDisableEventKickLoginService();
        // An event on bos_org carrying key 502 must leave 502's session alone, while the bos_user
        // event for 501 must end all of 501's sessions.
        service.handleEvent(new EntityEvent("bos_org", List.of("502")));
        service.handleEvent(new EntityEvent("bos_user", List.of("501")));
        assertTrue(SessionComServiceImpl.getSessions("501").isEmpty());
        assertEquals(1, SessionComServiceImpl.getSessions("502").size());
    }
}
