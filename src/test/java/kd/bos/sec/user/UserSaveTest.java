package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class UserSaveTest {

    static DynamicObject newUser(String number, String name, String phone) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        user.set("name", name);
        user.set("phone", phone);
        user.set("enable", true);
        user.set("usertypes", new Object[] {1L});
        DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
        row.set("dpt", 100000L);
        row.set("position", "职员");
        return user;
    }

    static OperationResult save(DynamicObject... users) {
        return OperationServiceHelper.executeOperate("save", "bos_user", users, OperateOption.create());
    }

    @Test
    void newUserGetsDefaultsAndRecords() {
        DynamicObject user = newUser("u-save-1", "张三", "13800138001");
        OperationResult result = save(user);
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
        assertFalse(stored.getString("password").isEmpty());
        assertEquals(338333884850648064L, stored.getLong("pswstrategy.id"));
        assertEquals("1", stored.getString("usertype"));
        assertEquals("zhangsan", stored.getString("username"));
        assertEquals("+86-13800138001", stored.getString("phone"));
        assertNotNull(stored.getDynamicObjectCollection("entryentity").get(0).get("orgstructure"));
        QFilter byUser = new QFilter("user", "=", user.getPkValue());
        assertEquals("1", BusinessDataServiceHelper.loadSingleFromCache("bos_userchange", byUser.toArray()).getString("changetype"));
        assertEquals(1, BusinessDataServiceHelper.loadFromCache("bos_user_history", byUser.toArray()).size());

        stored.set("email", "zs@example.com");
        assertTrue(save(stored).isSuccess());
        assertEquals(2, BusinessDataServiceHelper.loadFromCache("bos_userchange", byUser.toArray()).size());
        assertEquals("zs@example.com", BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user").getString("email"));
    }
}
