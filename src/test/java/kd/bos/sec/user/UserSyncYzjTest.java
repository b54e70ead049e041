package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/** In IM sync mode 3 a saved staff user is pushed to the IM directory (J45). */
class UserSyncYzjTest {

    @BeforeEach
    void pushMode() {
        System.setProperty("yzj.syncmode", "3");
    }

    @AfterEach
    void noSync() {
        System.clearProperty("yzj.syncmode");
    }

    @Test
    void staffUserIsAddedToTheDirectory() {
        DynamicObject user = UserSaveTest.newUser("u-yzj-1", "钱二", "13800138061");
        assertTrue(UserSaveTest.save(user).isSuccess());
        YzjUserModel query = new YzjUserModel();
        query.setPhone("+86-13800138061");
        List<Map<String, Object>> remote = YzjServiceFactory.getUserService().getUsers(0, List.of(query));
        assertEquals(1, remote.size());
        DynamicObject stored = UserSaveTest.reload(user);
        assertEquals(remote.get(0).get("openId"), stored.getString("useropenid"));
        assertEquals("eid", stored.getString("eid"));
    }
}
