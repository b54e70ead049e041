// Stand-in for the host's ILicenseService: the licence service's user-licence calls.
package kd.bos.license.api;

import java.util.List;
import java.util.Set;

public interface ILicenseService {

    void disposeDisableUserLic(Set<Long> userIds);

    void addUserAllUserLicGroup(List<Long> userIds);
}
