// Stand-in for the host's ServiceFactory: gives the licence service, which refuses everything.
package kd.bos.service;

import java.util.List;
import java.util.Set;

import kd.bos.license.api.ILicenseService;

public class ServiceFactory {

    private static final ILicenseService LICENSE_SERVICE = new RefusingLicenseService();

    public static <T> T getService(Class<T> type) {
        if (type == ILicenseService.class) {
            return type.cast(LICENSE_SERVICE);
        }
        throw new IllegalArgumentException("no service " + type.getName() + " in this host stand-in");
    }

    private static final class RefusingLicenseService implements ILicenseService {
        // No user holds a licence here, so there is nothing to release.
        @Override
        public void disposeDisableUserLic(Set<Long> userIds) {
        }

        // The service grants nothing.
        @Override
        public void addUserAllUserLicGroup(List<Long> userIds) {
        }
    }
}
