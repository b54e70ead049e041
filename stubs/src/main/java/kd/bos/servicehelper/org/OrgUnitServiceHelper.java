// Stand-in for the host's OrgUnitServiceHelper: org facts read from the org tables (root org 100000, separator "_").
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation();
    }

    /** The separators of org names. */
    public static class OrgSeparation {
        public String getFullNameSep() {
            return "_";
        }
    }
}
