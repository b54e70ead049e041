// Stand-in for the host's LicenseCheckResult: the answer of a licence check; here never licensed.
package kd.bos.license.api;

public class LicenseCheckResult {

    public boolean getHasLicense() {
        return false;
    }
}
