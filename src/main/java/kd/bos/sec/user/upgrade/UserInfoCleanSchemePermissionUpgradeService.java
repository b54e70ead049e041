/*
 * Supplies the permission-upgrade mapping rows for the bos_user_infocleanscheme entity, and the
 * base class hands them to the permission helper. Each of the six rows has the same layout: two
 * null slots, the entity ID, a permission item ID string, and a one-element Long array holding
 * PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID.
 */
package kd.bos.sec.user.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.constant.PermApiConst;

/**
 * 用户信息清理方案权限点升级
 */
public class UserInfoCleanSchemePermissionUpgradeService extends AbstractUserPermissionUpgradeService{

    /**
     * 新实体ID
     */
    private static final String NEWENTITYID = "bos_user_infocleanscheme";

    /**
     * Builds a new list on every call, so the caller may change it without affecting later calls.
     */
    @Override
    protected List<Object[]> buildOldEntPerItem2NewMapList(){
        List<Object[]> res = new ArrayList<>();

        // Row layout by index: 0 and 1 null, 2 the entity ID, 3 the permission item ID, 4 the Long
        // array. Only the item ID at index 3 differs between rows.
        res.add(new Object[]{
                null,
                null,
                NEWENTITYID,
                "47160c2b000000ac",
                new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
        });

        res.add(new Object[]{
                null,
                null,
                NEWENTITYID,
                "47156aff000000ac",
                new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
        });

        res.add(new Object[]{
                null,
                null,
                NEWENTITYID,
                "4715e1f1000000ac",
                new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
        });

        res.add(new Object[]{
                null,
                null,
                NEWENTITYID,
                "47150e89000000ac",
                new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
        });

        res.add(new Object[]{
                null,
                null,
                NEWENTITYID,
                "4730fc5d000000ac",
                new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
        });

        res.add(new Object[]{
                null,
                null,
                NEWENTITYID,
                "4715a0df000000ac",
                new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
        });
        // Rows keep the order in which they were added.
        return res;
    }
}
