// Stand-in for the host's LicenseServiceHelper: the licence service always refuses; no group is licensed and nothing is granted.
package kd.bos.servicehelper.license;

import java.util.Set;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult();
    }

    // No user holds a licence here, so there is nothing to release.
    public static void deleteUserLic(Set<Long> userIds) {
    }

    // The service grants nothing.
    public static void addUsers2LicGroupDif(Set<Long> userIds) {
    }

    // Not a public-cloud tenant (the caller parses this as a boolean).
    public static String getPubTenantType() {
        return "false";
    }

    public static boolean isTemporaryLicense() {
        return false;
    }
}
