/*
 * Saves users with the IM sync mode property set to 3 and reads the IM directory through
 * YzjServiceFactory to check what was pushed. A user saved with a phone must be found there by its
 * +86- number, and the directory's openId and eid must come back onto the stored user. The test
 * then changes an email, and in a second case a phone, only on the IM side. After saving the user
 * again, the IM value must survive there and also be copied onto the stored user.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjEmailParam;
import kd.bos.yzj.model.user.YzjPhoneParam;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/** In IM sync mode 3 a saved staff user is pushed to the IM directory. */
class UserSyncYzjTest {

    @BeforeEach
    void pushMode() {
        // The property is set before each test and cleared after it, so the mode holds only within
        // this class's tests.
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
        // The directory is queried by the phone in its +86- form, not by the bare number saved on
        // the user.
        query.setPhone("+86-13800138061");
        List<Map<String, Object>> remote = YzjServiceFactory.getUserService().getUsers(0, List.of(query));
        assertEquals(1, remote.size());
        DynamicObject stored = UserSaveTest.reload(user);
        assertEquals(remote.get(0).get("openId"), stored.getString("useropenid"));
        assertEquals("eid", stored.getString("eid"));

        // A phone or email held only on the IM side stays there when the user is saved again.
        IYzjUserService service = YzjServiceFactory.getUserService();
        service.batchUpdateEmail(List.of(new YzjEmailParam(stored.getString("useropenid"), "qe@example.com")));
        assertTrue(UserSaveTest.save(stored).isSuccess());
        assertEquals("qe@example.com", service.getUsers(0, List.of(query)).get(0).get("email"));
        assertEquals("qe@example.com", UserSaveTest.reload(user).getString("email"));

        // This user has no phone, so it reaches the directory by email only; its openId is then
        // used to add a phone on the IM side.
        DynamicObject mailOnly = UserSaveTest.newUser("u-yzj-2", "孙三", null);
        mailOnly.set("email", "ss@example.com");
        assertTrue(UserSaveTest.save(mailOnly).isSuccess());
        DynamicObject storedMail = UserSaveTest.reload(mailOnly);
        service.batchUpdatePhone(List.of(new YzjPhoneParam(storedMail.getString("useropenid"), "+86-13800138062")));
        assertTrue(UserSaveTest.save(storedMail).isSuccess());
        // The same query model is reused, now looking for the phone that was added only on the IM
        // side.
        query.setPhone("+86-13800138062");
        assertEquals(1, service.getUsers(0, List.of(query)).size());
        assertEquals("+86-13800138062", UserSaveTest.reload(mailOnly).getString("phone"));
    }
}
