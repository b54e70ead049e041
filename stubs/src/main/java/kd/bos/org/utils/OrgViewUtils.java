// Stand-in for the host's OrgViewUtils: orgs below given orgs in an org view.
package kd.bos.org.utils;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgViewUtils {
    public static List<Long> getSubOrgIdIncludeGrand(String viewNumber, List<Long> orgIds, boolean includeSelf,
        Map<String, Object> params) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, includeSelf);
    }
}
