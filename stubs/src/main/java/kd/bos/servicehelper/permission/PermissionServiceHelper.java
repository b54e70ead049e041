// Stand-in for the host's PermissionServiceHelper: who is an administrator, their charge orgs, permitted orgs, extra
// users and granted permission items come from system properties a run can set (perm.admins, default "1,2,3,10";
// perm.chargeorgs.<user> (with includeSub, their sub-orgs too), perm.orgs.<user>, perm.items.<user>: comma lists,
// default "all"; perm.extrausers.<user>); upgrade grants are kept in memory.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {
    private static final List<Object[]> PERM_ITEM_UPGRADES = Collections.synchronizedList(new ArrayList<>());

    private static List<String> setting(String key, String defaultValue) {
        String value = System.getProperty(key, defaultValue).trim();
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\\s*,\\s*")));
    }

    private static HasPermOrgResult orgs(String key) {
        List<String> values = setting(key, "all");
        if (values.contains("all")) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> ids = new ArrayList<>();
        values.forEach(v -> ids.add(Long.parseLong(v)));
        return new HasPermOrgResult(false, ids);
    }

    public static boolean isAdminUser(long userId) {
        return setting("perm.admins", "1,2,3,10").contains(String.valueOf(userId));
    }

    public static HasPermOrgResult getAdminChargeOrgWithParaMap(long userId, String viewNumber, boolean includeSub,
        Map<String, Object> params) {
        return getAdminChargeOrg(userId, viewNumber, includeSub);
    }

    /** The charge orgs set for the user; with includeSub, their sub-orgs too. */
    public static HasPermOrgResult getAdminChargeOrg(long userId, String viewNumber, boolean includeSub) {
        HasPermOrgResult result = orgs("perm.chargeorgs." + userId);
        if (!includeSub || result.hasAllOrgPerm()) {
            return result;
        }
        List<Long> orgIds = new ArrayList<>(result.getHasPermOrgs());
        orgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(1L, result.getHasPermOrgs(), false));
        return new HasPermOrgResult(false, orgIds);
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        // includeSub is ignored in this stub, unlike the platform, which also returns the sub-orgs
        // of the permitted orgs.
        return orgs("perm.orgs." + userId);
    }

    public static List<Long> getAdminExtraUser(long userId) {
        List<Long> ids = new ArrayList<>();
        setting("perm.extrausers." + userId, "").forEach(v -> ids.add(Long.parseLong(v)));
        return ids;
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        List<String> items = setting("perm.items." + userId, "all");
        return items.contains("all") || items.contains(permItemId);
    }

    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rules, StringBuilder info) {
        PERM_ITEM_UPGRADES.addAll(rules);
        info.append("appended ").append(rules.size()).append(" permission item rules");
        return new PermResult(true);
    }

    /** The permission-item rules appended by upgrades so far. */
    public static List<Object[]> getPermItemUpgrades() {
        return new ArrayList<>(PERM_ITEM_UPGRADES);
    }
}
